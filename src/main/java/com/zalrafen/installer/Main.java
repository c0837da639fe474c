/*
 * Shows a splash layout, then after five seconds checks whether installing from unknown sources is
 * allowed. If it is, the installer screen opens and this activity finishes; if not, the user is
 * asked to open the application settings and the check runs again when they return.
 */
package com.zalrafen.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;

public class Main extends Activity {

	private static final int REQUEST_UNKNOWN_SOURCES = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		final Runnable r = new Runnable() {
			public void run() {
				launchScreen();
			}
		};

		Handler h = new Handler();
		// The Handler is created on the main thread in onCreate, so launchScreen runs there after
		// 5000 ms.
		h.postDelayed(r, 5000);
	}

	private void launchScreen() {

		// A setting that cannot be read falls back to 0, which is treated as not allowed.
		int nonMarketApps = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		if (nonMarketApps == 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("The option to install \"unknown sources\" must be checked in order to continue.\n\nDo you wish to set this option now?");
			builder.setTitle("Zalrafen Mobile");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					Intent i = new Intent();
					i.setAction(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
					// Returning from settings reaches onActivityResult, which repeats the check,
					// so the prompt keeps coming back until the setting is on or the user answers
					// No.
					startActivityForResult(i, REQUEST_UNKNOWN_SOURCES);
					
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
			
		} else {
		
			Intent i = new Intent(Main.this, Install.class);
			startActivity(i);
			// Finishing here keeps Back from the installer screen from returning to the splash.
			finish();
		}

	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_UNKNOWN_SOURCES) {
			launchScreen();
		}
		
		super.onActivityResult(requestCode, resultCode, data);		

	}

}
