/*
 * Collects a server URL, saves it, and drives a two-step background job. It first asks the helper
 * service whether the server's database is available, then has it download the device build, and
 * finally installs the downloaded package. Results come back as broadcasts caught by the inner
 * receiver, which is registered only between onResume and onPause; the URL field, the progress
 * dialog and the APK file are shared across these callbacks. On Android Q and later the package is
 * streamed into a PackageInstaller session whose status comes back through onNewIntent; older
 * versions hand a URI to the system installer and resume in onActivityResult. Either way cleanUp
 * deletes the file, dismisses the dialog, and then finishes or reports failure.
 */
package com.zalrafen.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zalrafen.installer.ZalrafenWebServiceDB.ZalrafenAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class Install extends Activity implements View.OnClickListener {

	private Button cmdContinue;
	private EditText txtServerURL;
	private ProgressDialog pdialog;
	/**
	 * Normalized server base URL, set when Continue is pressed; the receiver builds the download
	 * address from it and launchApp passes it on, so it must keep its trailing slash.
	 */
	private String URL = "";
	/**
	 * A single instance, so the object registered in onResume is the same one unregistered in
	 * onPause.
	 */
	private InstallBroadcastReceiver brInstall = new InstallBroadcastReceiver();
	/**
	 * Kept so cleanUp can delete the downloaded file once installing ends, whether it succeeded or
	 * not.
	 */
	private File apkFile;

	private static final int REQUEST_INSTALL = 1;
	/**
	 * Marks the intent the install session sends back to this activity; onNewIntent ignores
	 * intents without this action.
	 */
	private static final String PACKAGE_INSTALLED_ACTION = "com.zalrafen.installer.SESSION_API_PACKAGE_INSTALLED";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView; setFeatureInt below
		// then applies the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.install);
		
		cmdContinue = this.findViewById(R.id.cmdContinue);
		txtServerURL = this.findViewById(R.id.txtServerURL);
		
		cmdContinue.setOnClickListener(this);
		
		FileInputStream fIn;
		String dbURL = "";
		InputStreamReader isr ;
		BufferedReader inputReader = null;
		
		/* Check for previous URL */
		try {
			
			// Reads the first line of URL.txt from app-private storage; a missing file throws and
			// is caught below.
			fIn = this.openFileInput("URL.txt");
			if (fIn != null) {
				    isr = new InputStreamReader(fIn);
				    inputReader = new BufferedReader(isr);
				    dbURL = inputReader.readLine();
				    try {
				    	inputReader.close();
				    	isr.close();
				    	fIn.close();
				    } catch (Exception e) {
				    	/* Failed to close, keep the URL that was read */
				    }
			}
		
		} catch (Exception e) {
			// Any read failure, including an absent file, leaves an empty value so the
			// SharedPreferences fallback runs.
			dbURL = "";
		}

		// SharedPreferences holds a second copy of the URL, written together with URL.txt in
		// onClick.
		if ((dbURL.trim().equals(""))) {
			SharedPreferences settings = getSharedPreferences("URLPref", MODE_PRIVATE);
			dbURL = settings.getString("URL", "");
		}

		txtServerURL.setText(dbURL);
		
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
	}
	
	protected void onPause() {
		super.onPause();
		
		// Pairs with the registration in onResume, so broadcasts that arrive while the activity is
		// paused are not received.
		unRegisterBroadcastReceivers();
	}
	
	protected void onResume() {
		super.onResume();
		
		registerBroadcastReceivers();
	}
	
	private void registerBroadcastReceivers() {
		IntentFilter filter = new IntentFilter(ZalrafenAction.SERVICE_FAIL);
		filter.addAction(ZalrafenAction.SERVICE_SUCCESS);
		// One filter covers both replies from the helper service; RECEIVER_NOT_EXPORTED keeps
		// broadcasts from other apps out.
		ContextCompat.registerReceiver(this, brInstall, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	private void unRegisterBroadcastReceivers() {
		unregisterReceiver(brInstall);
	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.cmdContinue) {

			URL = txtServerURL.getText().toString().trim();
			if (URL.equals("")) {		
				showAlert("Zalrafen Mobile", "Server URL is required");
				txtServerURL.requestFocus();
				return;
			}
			
			/* If this is not an http:// or https:// URL, add http:// */
			if ((!URL.toLowerCase().trim().startsWith("http://"))
						&& (!URL.toLowerCase().trim().startsWith("https://"))) {
					URL = "http://" + URL.trim();
			}

			
			/* Ensure we have a trailing / */
			if (!URL.trim().endsWith("/"))
				URL = URL.trim() + "/";
			
			/* Save this url */
			try {
				FileOutputStream fOut;
				OutputStreamWriter osw;
				
				// Overwrites URL.txt with the normalized URL; a write failure is ignored because
				// the SharedPreferences copy below also stores it.
				fOut = this.openFileOutput("URL.txt", Context.MODE_PRIVATE);
				osw = new OutputStreamWriter(fOut);
				osw.write(URL);
				osw.close();
				fOut.close();
			} catch (Exception e) {
				/* Failed to write */
			}			
			
			/* Save this url */
			SharedPreferences settings = getSharedPreferences("URLPref", MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putString("URL", URL);
			// commit writes synchronously, so the value is stored before the service starts.
			edit.commit();
			
			/* Check the connection with the URL */
			pdialog = ProgressDialog.show(this, "", "Verifying server connection...", true);
			Intent myIntent = new Intent(Install.this, InstallHelperService.class);
			// CheckInstall makes the service call the server's check method and reply with a
			// DatabaseAvailable flag.
			myIntent.putExtra("CurrentOperation", InstallHelperService.CheckInstall);
			myIntent.putExtra("URL", URL);

			Install.this.startService(myIntent);

			
		}
		
	}
	
	/**
	 * The OK button has no action beyond closing the dialog.
	 */
	private void showAlert(String aTitle, String aMessage) {
		AlertDialog alertDialog;
		
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(aTitle);
		alertDialog.setMessage(aMessage);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   
		   }
		});
		alertDialog.show();
	}
	
	/**
	 * Chains the steps: a successful check starts the download, and a successful download starts
	 * the install. Any failure dismisses the dialog, shows an alert and returns focus to the URL
	 * field.
	 */
	public class InstallBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String message = "";
			Bundle extras = intent.getExtras();
			// The service copies CurrentOperation into every reply, so this shows which step
			// answered.
			int operation = extras.getInt("CurrentOperation");

			if (intent.getAction().equals(ZalrafenAction.SERVICE_SUCCESS)) {
				// Successful service call
				switch(operation) {
				case InstallHelperService.CheckInstall:
					boolean available = extras.getBoolean("DatabaseAvailable");
					if (available) {
						/* Continue */						
						String deviceLocation = URL + "ZalrafenMobile.apk";
						pdialog.setMessage("Downloading device build...");
						Intent DeviceIntent = new Intent(Install.this, InstallHelperService.class);
						DeviceIntent.putExtra("CurrentOperation", InstallHelperService.DownloadFile);
						DeviceIntent.putExtra("URL", URL);
						DeviceIntent.putExtra("DeviceURL", deviceLocation);
						Install.this.startService(DeviceIntent);		
						
					} else {
						pdialog.dismiss();
						message = "Server database unavailable";
						showAlert("Zalrafen Mobile", message);	
						txtServerURL.requestFocus();
					}
					break;
				case InstallHelperService.DownloadFile:
					/* File downloaded, perform an install */
					String APKLocation = extras.getString("APKLocation");
					if ((APKLocation == null) || APKLocation.trim().equals("")) {
						pdialog.dismiss();
						message = "Unable to download device build";
						showAlert("Zalrafen Mobile", message);	
						txtServerURL.requestFocus();
					} else {
						apkFile = new File(APKLocation);
						// The path is checked again here, so a reported but missing file counts as
						// a failed download.
						if (apkFile.exists()) {
							/* Located the installation, attempt to install */
							pdialog.setMessage("Installing Zalrafen Mobile...");
							InstallAPK(APKLocation);
						} else {
							pdialog.dismiss();
							message = "Unable to download device build";
							showAlert("Zalrafen Mobile", message);	
							txtServerURL.requestFocus();
						}
					}
					break;
				}
			} else {
				// Failed service call
				String failMessage = extras.getString("ErrorMessage");
				if (failMessage == null)
					failMessage = "";
				failMessage = failMessage.trim();
				switch(operation) {
				case InstallHelperService.CheckInstall:
					pdialog.dismiss();
					message = "Unable to connect to server";
					showAlert("Zalrafen Mobile", message);	
					txtServerURL.requestFocus();
					break;
				case InstallHelperService.DownloadFile:
					pdialog.dismiss();
					if (failMessage.equals("")) {
						message = "Unable to download device build";
						showAlert("Zalrafen Mobile", message);	
					} else {
						showAlert("Zalrafen Mobile", failMessage);
					}
					txtServerURL.requestFocus();
					break;
				}
			}
		}
	}

	/**
	 * On Q and later this uses the PackageInstaller session API; below Q it launches the system
	 * installer with a view intent.
	 */
	public void InstallAPK(String aLocation) {

		/* Open a stream of the file */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
			PackageInstaller.Session session = null;
			try {
				PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
				int sessionId = packageInstaller.createSession(params);
				session = packageInstaller.openSession(sessionId);

				File file = new File(aLocation);

				OutputStream out = null;
				try {
					// Writes the whole file into the session as one entry named "package"; a
					// length of -1 means the size is not declared.
					out = session.openWrite("package", 0, -1);
					InputStream in = null;
					try {
						in = new FileInputStream(file);
						byte[] buffer = new byte[16384];
						int n;
						// Copies 16 KB at a time until read returns -1 at end of stream.
						while ((n = in.read(buffer)) >= 0) {
							out.write(buffer, 0, n);
						}
					} finally {
						if (in != null) {
							in.close();
						}
					}
				} finally {
					if (out != null) {
						out.close();
					}
				}

				// The session result is sent as an intent back to this activity carrying
				// PACKAGE_INSTALLED_ACTION and is handled in onNewIntent.
				Intent intent = new Intent(this, Install.class);
				intent.setAction(PACKAGE_INSTALLED_ACTION);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
				// commit only hands the session to the system; the outcome arrives later and
				// asynchronously.
				session.commit(pendingIntent.getIntentSender());
			} catch (IOException e) {
				if (session != null) {
					session.abandon();
				}
				// I/O failures abandon the session and are reported through cleanUp; runtime
				// exceptions also abandon it but are rethrown.
				cleanUp(true, "", e.getMessage() + "");
			} catch (RuntimeException e) {
				if (session != null) {
					session.abandon();
				}
				throw e;
			}
		} else {
			File file = new File(aLocation);
			Intent iInstall = new Intent(Intent.ACTION_VIEW);
			Uri uri;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				// From N on, a content URI from the FileProvider with authority "<package
				// name>.provider" is required; older versions accept a plain file URI.
				uri = FileProvider.getUriForFile(this,  getApplicationContext().getPackageName() + ".provider" , file);
			} else {
				uri = Uri.fromFile(file);
			}
			iInstall.setDataAndType(uri, "application/vnd.android.package-archive");
			// Lets the installer read the content URI it is given.
			iInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(iInstall, REQUEST_INSTALL);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		Bundle bundle = intent.getExtras();

		if (PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
			int status = bundle.getInt(PackageInstaller.EXTRA_STATUS);
			String message = bundle.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
			switch (status) {
				case PackageInstaller.STATUS_PENDING_USER_ACTION:
					// The user has to confirm the install.
					Intent confirmIntent = (Intent) bundle.get(Intent.EXTRA_INTENT);
					startActivity(confirmIntent);
					break;
				case PackageInstaller.STATUS_SUCCESS:
					// cleanUp finishes the activity when the target package is present, and the
					// launch below still runs because finish only schedules closing.
					cleanUp(false, "", "");
					if (isAppInstalled("com.zalrafen")) {
						launchApp("com.zalrafen");
					}
					break;
				case PackageInstaller.STATUS_FAILURE:
				case PackageInstaller.STATUS_FAILURE_BLOCKED:
				case PackageInstaller.STATUS_FAILURE_ABORTED:
				case PackageInstaller.STATUS_FAILURE_CONFLICT:
				case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
				case PackageInstaller.STATUS_FAILURE_INVALID:
				case PackageInstaller.STATUS_FAILURE_STORAGE:
					cleanUp(true, Integer.toString(status), message + "");
					break;
				default:
					// Every status not handled above, named failure or unknown value, is reported
					// with its numeric code; appending "" turns a null message into text so
					// cleanUp's equals check cannot throw.
					cleanUp(true, Integer.toString(status), message + "");
					break;
			}

		}
	}

	/**
	 * With failed false and the target package present it finishes quietly; in every other case it
	 * shows a failure alert, so a cancelled install on the pre-Q path also reports failure.
	 */
	private void cleanUp(boolean failed, String code, String message) {
		try {
			if (apkFile != null) {
				if (apkFile.exists())
					apkFile.delete();
			}
		} catch (Exception e) {
			/* Clean up didn't work */
		}
		pdialog.dismiss();

		try {
			if (!failed){
				if (isAppInstalled("com.zalrafen")) {
					finish();
					return;
				}
			}
			// Example: an empty code and message give the bare alert; code "1" with message "x"
			// gives the same text followed by " 1 x".
			if (code.equals("") && (message.equals(""))) {
				showAlert("Zalrafen Mobile", "Installation of Zalrafen Mobile Failed");
			} else {
				showAlert("Zalrafen Mobile", "Installation of Zalrafen Mobile Failed " + code + " " + message);
			}
		} catch (Exception e) {
			// Any exception here is shown to the user and the activity then closes.
			showAlert("Zalrafen Mobile", e.getMessage());
			finish();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == REQUEST_INSTALL) {
			// The pre-Q installer's resultCode is not checked; cleanUp decides the outcome by
			// whether the package is now installed.
			cleanUp(false, "", "");		
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	private boolean isAppInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		boolean installed = true;
		try {
			// getPackageInfo throwing NameNotFoundException is the only sign used that the package
			// is absent.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	private void launchApp(String packageName) {
		PackageManager manager = getPackageManager();
		try {
			Intent i = manager.getLaunchIntentForPackage(packageName);
			// A null launch intent is treated like a missing package, and the exception is
			// swallowed so nothing is launched.
			if (i == null) {
				throw new PackageManager.NameNotFoundException();
			}
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			// Hands the normalized server URL to the installed app.
			i.putExtra("URL", URL);
			startActivity(i);
		} catch (PackageManager.NameNotFoundException e) {

		}
	}
}
