/*
 * Robolectric tests of Main's splash. After 5 s it either starts Install and finishes, or, when
 * the unknown-sources setting is not 1, shows a dialog. The dialog's positive button opens
 * application settings for a result, and its negative button finishes Main. The settings result
 * triggers a fresh check of the setting.
 */
package com.zalrafen.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private static void allowUnknownSources() {
		// A value of 1 is what Main treats as allowing installs from unknown sources.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
	}

	private static void assertStartedInstall(Main main) {
		// Consumes the next started intent; Main must also be finishing once it has handed over to
		// Install.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Install.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void splashStartsInstallAfterFiveSecondsWhenUnknownSourcesAllowed() {
		allowUnknownSources();
		Main main = Robolectric.setupActivity(Main.class);
		// At 4.9 s nothing has started. Another 100 ms reaches 5 s exactly and Install starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(shadowOf(main).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertStartedInstall(main);
	}

	@Test
	public void unknownSourcesDialogNoFinishesAndYesOpensSettingsThenChecksAgain() {
		// The setting is not seeded here, so the 5 s check shows the dialog.
		Main main = Robolectric.setupActivity(Main.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Zalrafen Mobile", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_SETTINGS, settings.intent.getAction());
		assertFalse(main.isFinishing());

		allowUnknownSources();
		// The setting is changed before the result arrives, so the re-check after returning from
		// settings passes.
		shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertStartedInstall(main);

		Main refused = Robolectric.setupActivity(Main.class);
		// Set to 0 after the previous part set it to 1, before the 5 s check, so this activity
		// shows the dialog again.
		Settings.Secure.putInt(refused.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(refused.isFinishing());
	}
}
