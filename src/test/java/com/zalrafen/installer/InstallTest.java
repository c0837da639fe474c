/*
 * Robolectric tests that drive Install through its server check, download and installer-session
 * flow. They run against a local HTTP server process that is started once for the whole class and
 * serves files from a temp folder. Install's services are not run by the framework, so
 * runNextService runs them one at a time in start order: first the check, then the download. The
 * bytes Install writes to the PackageInstaller session are recorded by the CapturingSession
 * shadow. The installer's status is simulated by passing installerResult intents to the activity
 * through newIntent.
 */
package com.zalrafen.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallTest.CapturingSession.class)
public class InstallTest {

	/**
	 * Written into the server's folder before each test. Later it is compared with both the
	 * downloaded file and the bytes written to the session.
	 */
	private static final byte[] BUILD = "device build bytes".getBytes(StandardCharsets.UTF_8);
	/**
	 * The action Install is expected to put on the installer's callback. The tests deliver their
	 * simulated results with this same action.
	 */
	private static final String INSTALLED_ACTION = "com.zalrafen.installer.SESSION_API_PACKAGE_INSTALLED";

	/**
	 * These three are static and shared by every test, because the server process is started once
	 * per class.
	 */
	private static Process server;
	private static String serverUrl;
	private static File db;

	/** Keeps what Install writes to a PackageInstaller session. */
	@Implements(PackageInstaller.Session.class)
	public static class CapturingSession extends ShadowPackageInstaller.ShadowSession {
		/**
		 * Static because Robolectric creates the shadow instances itself. It is cleared in
		 * fillDatabase, so it holds only the current test's bytes.
		 */
		static ByteArrayOutputStream written = new ByteArrayOutputStream();

		@Override
		@Implementation
		protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
			// Wraps the real shadow stream, so the session still gets the data. FilterOutputStream
			// routes its array writes through write(int), so this override sees every byte
			// whichever write method Install calls.
			return new FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
				@Override
				public void write(int b) throws IOException {
					written.write(b);
					super.write(b);
				}
			};
		}
	}

	@BeforeClass
	public static void startServer() throws IOException {
		// This folder is the server's database; a file present here is what the server offers.
		db = Files.createTempDirectory("zalrafen-db").toFile();
		String java = System.getProperty("java.home") + "/bin/java";
		// Port "0" lets the server take any free port. The source path is resolved against the
		// working directory of the test run.
		server = new ProcessBuilder(java, "stubs/ZalrafenServer.java", "0", db.getPath()).start();
		// readLine blocks until the server prints its URL, which it does only after it has
		// started, so no test runs before the port is bound. The server uses only the last path
		// segment, so the "zalrafen/" prefix is harmless.
		serverUrl = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine() + "zalrafen/";
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void fillDatabase() throws IOException {
		// Rewritten before each test, because some tests delete the build to force a failure.
		Files.write(new File(db, "ZalrafenMobile.apk").toPath(), BUILD);
		CapturingSession.written.reset();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private ActivityController<Install> continueWith(String url) {
		ActivityController<Install> controller = Robolectric.buildActivity(Install.class).setup();
		((EditText) controller.get().findViewById(R.id.txtServerURL)).setText(url);
		// The click is what validates and saves the URL and starts the first service, as
		// continueRequiresUrlThenSavesItAndChecksServer asserts.
		controller.get().findViewById(R.id.cmdContinue).performClick();
		return controller;
	}

	/** Runs the service that Install started last, as the host would, until its broadcast reached Install. */
	private Intent runNextService() throws InterruptedException {
		// Each call takes the next intent off the queue, so successive calls step through the
		// services in start order.
		Intent intent = shadowOf(app).getNextStartedService();
		InstallHelperService service = Robolectric.buildService(InstallHelperService.class, intent)
				.create().startCommand(0, 0).get();
		// Polls until the service stops itself. If it never does, the method returns after 40 s
		// and the assertions that follow fail.
		long deadline = System.currentTimeMillis() + 40000;
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		// Runs the queued main-thread work, so the service's broadcast reaches Install and its
		// dialogs update before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
	}

	private static String progressMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Fails when the latest dialog has already been dismissed, so a stale dialog's message
		// cannot satisfy the check.
		assertTrue(alert.isShowing());
		return shadowOf(alert).getMessage().toString();
	}

	private ActivityController<Install> downloaded() throws InterruptedException {
		ActivityController<Install> controller = continueWith(serverUrl);
		// Works on a copy so the live configuration is untouched. Rotating before the check
		// service runs tests that the flow survives a configuration change.
		Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		// The first service is the server check. If it passes, Install starts the download, which
		// the second call runs.
		runNextService();
		assertEquals("Downloading device build...", progressMessage());
		Intent download = runNextService();
		assertEquals(InstallHelperService.DownloadFile, download.getIntExtra("CurrentOperation", -1));
		assertEquals(serverUrl + "ZalrafenMobile.apk", download.getStringExtra("DeviceURL"));
		return controller;
	}

	private File apk() {
		return new File(app.getFilesDir(), "ZalrafenMobile.apk");
	}

	/**
	 * Builds the same status extras PackageInstaller puts on its callback intent. The message may
	 * be null.
	 */
	private static Intent installerResult(int status, String message) {
		Intent intent = new Intent(INSTALLED_ACTION);
		intent.putExtra(PackageInstaller.EXTRA_STATUS, status);
		intent.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
		return intent;
	}

	@Test
	public void opensWithCustomTitleAndSavedUrl() throws IOException {
		// The saved preference is seeded first. Later, URL.txt is written and is expected to win
		// over the preference.
		app.getSharedPreferences("URLPref", Context.MODE_PRIVATE).edit().putString("URL", "http://saved/").commit();
		Install install = Robolectric.setupActivity(Install.class);
		// title_container is a platform view id looked up by name; its first child is the custom
		// title's TextView.
		int titleContainer = install.getResources().getIdentifier("title_container", "id", "android");
		TextView title = (TextView) ((ViewGroup) install.findViewById(titleContainer)).getChildAt(0);
		assertEquals("Zalrafen Mobile", title.getText().toString());
		assertEquals("http://saved/", ((EditText) install.findViewById(R.id.txtServerURL)).getText().toString());

		try (OutputStream out = app.openFileOutput("URL.txt", Context.MODE_PRIVATE)) {
			out.write("http://fromfile/".getBytes(StandardCharsets.UTF_8));
		}
		install = Robolectric.setupActivity(Install.class);
		assertEquals("http://fromfile/", ((EditText) install.findViewById(R.id.txtServerURL)).getText().toString());
	}

	@Test
	public void continueRequiresUrlThenSavesItAndChecksServer() throws IOException {
		// A URL made only of whitespace counts as empty, so an alert is shown and no service
		// starts.
		continueWith("  ");
		assertEquals("Server URL is required", alertMessage());
		assertNull(shadowOf(app).getNextStartedService());

		continueWith("127.0.0.1:8080");
		assertEquals("http://127.0.0.1:8080/",
				app.getSharedPreferences("URLPref", Context.MODE_PRIVATE).getString("URL", ""));
		assertEquals("http://127.0.0.1:8080/", new String(Files.readAllBytes(new File(app.getFilesDir(), "URL.txt").toPath())));
		// Install's receiver must be registered as not exported.
		assertTrue((shadowOf(app).getRegisteredReceivers().get(0).flags & Context.RECEIVER_NOT_EXPORTED) != 0);
		Intent check = shadowOf(app).getNextStartedService();
		assertEquals(InstallHelperService.class.getName(), check.getComponent().getClassName());
		assertEquals(InstallHelperService.CheckInstall, check.getIntExtra("CurrentOperation", -1));
		assertEquals("http://127.0.0.1:8080/", check.getStringExtra("URL"));
		assertEquals("Verifying server connection...", progressMessage());
	}

	@Test
	public void availableDatabaseDownloadsBuildAndInstallsItInASession() throws Exception {
		ActivityController<Install> controller = downloaded();
		assertArrayEquals(BUILD, Files.readAllBytes(apk().toPath()));
		assertEquals("Installing Zalrafen Mobile...", progressMessage());
		// The session received exactly the downloaded bytes, in order.
		assertArrayEquals(BUILD, CapturingSession.written.toByteArray());

		// Lets the session commit post its status, which is expected to come back to Install as an
		// activity start carrying INSTALLED_ACTION.
		shadowOf(Looper.getMainLooper()).idle();
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(INSTALLED_ACTION, back.getAction());
		assertEquals(Install.class.getName(), back.getComponent().getClassName());
		// Install stays open while it waits for the installer's final status.
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void databaseUnavailableOrNoServerOrBuildGoneAlerts() throws Exception {
		// Without the build, the check reports it unavailable.
		new File(db, "ZalrafenMobile.apk").delete();
		continueWith(serverUrl);
		runNextService();
		assertEquals("Server database unavailable", alertMessage());

		int freePort;
		// Opening and then closing a socket yields a port that nothing listens on, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		continueWith("127.0.0.1:" + freePort);
		runNextService();
		assertEquals("Unable to connect to server", alertMessage());

		// Restores the build so the check passes. It is deleted between the check and the
		// download, so the download gets a 404.
		fillDatabase();
		continueWith(serverUrl);
		runNextService();
		new File(db, "ZalrafenMobile.apk").delete();
		runNextService();
		assertTrue(alertMessage().startsWith("Error downloading device build - "));
	}

	@Test
	public void userActionStartsConfirmation() throws Exception {
		ActivityController<Install> controller = downloaded();
		shadowOf(app).clearNextStartedActivities();
		Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		// STATUS_PENDING_USER_ACTION carries the confirmation intent in EXTRA_INTENT, and Install
		// is expected to start it as given.
		Intent result = installerResult(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
		result.putExtra(Intent.EXTRA_INTENT, confirm);
		controller.newIntent(result);
		assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void successLaunchesInstalledAppWithUrl() throws Exception {
		// A package with a launcher activity is registered so that Install can resolve a launch
		// intent for it after success.
		PackageInfo zalrafen = new PackageInfo();
		zalrafen.packageName = "com.zalrafen";
		shadowOf(app.getPackageManager()).installPackage(zalrafen);
		ComponentName launcher = new ComponentName("com.zalrafen", "com.zalrafen.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		ActivityController<Install> controller = downloaded();
		shadowOf(app).clearNextStartedActivities();
		controller.newIntent(installerResult(PackageInstaller.STATUS_SUCCESS, null));
		assertFalse(apk().exists());
		assertTrue(controller.get().isFinishing());
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(launcher, launched.getComponent());
		// The installed app is started with the server URL that the user confirmed.
		assertEquals(serverUrl, launched.getStringExtra("URL"));
	}

	@Test
	public void failureDeletesBuildAndAlerts() throws Exception {
		ActivityController<Install> controller = downloaded();
		controller.newIntent(installerResult(PackageInstaller.STATUS_FAILURE, "boom"));
		assertFalse(apk().exists());
		// STATUS_FAILURE is 1, so status 1 with message "boom" yields "... Failed 1 boom".
		assertEquals("Installation of Zalrafen Mobile Failed 1 boom", alertMessage());
	}

	@Test
	public void beforeQViewsBuildThroughFileProvider() throws Exception {
		// API 28 sends Install down the path that views the APK with an intent instead of a
		// session. The finally block sets the static back to VANILLA_ICE_CREAM for the other
		// tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
		// Granted so that, at this API level, Install's receiver still gets the services'
		// broadcasts.
		shadowOf(app).grantPermissions("com.zalrafen.installer.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
		try {
			ActivityController<Install> controller = downloaded();
			Intent view = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("application/vnd.android.package-archive", view.getType());
			assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			// Reading through the content resolver proves the URI resolves and serves the
			// downloaded bytes.
			try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
				assertArrayEquals(BUILD, in.readAllBytes());
			}
			// Any result from the viewer, including code 0, is expected to make Install delete the
			// downloaded APK.
			shadowOf(controller.get()).receiveResult(view, 0, null);
			assertFalse(apk().exists());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
		}
	}
}
