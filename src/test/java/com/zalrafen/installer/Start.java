/*
 * Prints what a user would see once the splash ends, for a host that runs this test and reads its
 * output. It launches Main through the package's launch intent and advances the main looper 5 s.
 * If a dialog is showing, it prints the dialog's title, message and button labels. Otherwise it
 * opens the Install activity Main started and prints its title and server URL. Setting the system
 * property unknown.sources to "1" allows unknown sources first.
 */
package com.zalrafen.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's part: launches Main as the launcher does and prints what the screen shows after the splash. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Only the exact value "1" changes the setting; otherwise it is left at its default.
		if ("1".equals(System.getProperty("unknown.sources"))) {
			Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		}
		// Resolved from the manifest's launcher entry, as the launcher would start the app.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, launch).setup();
		// Five seconds is the splash delay shown in MainTest, after which Main decides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog here means unknown sources are not allowed, and Main has not started Install.
		if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			System.out.println(shadowOf(dialog).getMessage());
			System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
					+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
			return;
		}
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		// Built from the intent Main actually started, so Install sees the same extras it would on
		// a device.
		Install install = Robolectric.buildActivity(Install.class, next).setup().get();
		int titleContainer = install.getResources().getIdentifier("title_container", "id", "android");
		TextView title = (TextView) ((ViewGroup) install.findViewById(titleContainer)).getChildAt(0);
		System.out.println("Install: " + title.getText());
		// The brackets make an empty URL field visible in the output.
		System.out.println("Server URL: [" + ((TextView) install.findViewById(R.id.txtServerURL)).getText() + "]");
	}
}
