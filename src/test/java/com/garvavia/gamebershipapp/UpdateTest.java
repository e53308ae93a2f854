/*
 * Tests of the version checks that run when MainActivity starts. A higher version code from the
 * version server brings an update dialog, which downloads the APK into external storage and starts
 * the installer. A lower "Version" in the Versioner preferences runs upgrade steps. The assertions
 * take 12 as the app's own version code: the stored value becomes 12, and an answer of 12 offers
 * nothing.
 */
package com.garvavia.gamebershipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.garvavia.gamebershipapp.utils.VersionUpdater;
import com.garvavia.gamebershipapp.utils.Versioner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppTestBase {

	/** The version the last answer of the version server gave (VersionUpdater's own record). */
	static int answeredVersion() {
		try {
			Field field = VersionUpdater.class.getDeclaredField("server_version");
			field.setAccessible(true);
			return field.getInt(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static SharedPreferences versionPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Versioner.PREFERENCES, Context.MODE_PRIVATE);
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		// 13 is above the app's 12, so an update must be offered.
		server.setVersionCode(13);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.startsWith(main.getString(R.string.common_update_message)));
		// Version code 13 appears in the message as "ver. 1.13".
		assertTrue(message, message.endsWith("ver. 1.13"));

		// The signup screen starts first, under the dialog; taking its intent here leaves the
		// installer's intent as the next one.
		assertEquals(SignupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent installer = shadowOf(main).getNextStartedActivity();
		File apk = new File(Environment.getExternalStorageDirectory(), "Gamebership/com.garvavia.gamebershipapp.apk");
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The downloaded file is opened as a zip, and its text entry must name version 13, which
		// ties the file to the answer given.
		try (ZipFile zip = new ZipFile(apk); InputStream in = zip.getInputStream(zip.getEntry("stand-in.txt"))) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("gamebership-13"));
		}
	}

	@Test
	public void sameVersionOffersNothing() throws Exception {
		// Resetting the field to 0 means that waiting for 12 proves a fresh answer arrived, not a
		// value left from another test.
		setStatic(VersionUpdater.class, "server_version", 0);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> answeredVersion() == 12);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void upgradeFromBefore7EndsTheSession() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("Logged", true).putString("Token", "old").commit();
		// A stored version of 5, below 7, makes start-up end the signed-in session.
		versionPrefs().edit().putInt("Version", 5).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("Logged", true));
		next(main, SignupActivity.class);
		// After the upgrade steps the stored version is raised to 12.
		assertEquals(12, versionPrefs().getInt("Version", 0));
	}

	@Test
	public void upgradeFromBefore12RemovesTheOldGamesFileAndKeepsTheSession() throws Exception {
		signUp(newMail());
		// The old file name is used exactly as the upgrade step looks for it.
		File old = new File(Environment.getExternalStorageDirectory(), "Gamebership/intalledGames");
		old.getParentFile().mkdirs();
		assertTrue(old.createNewFile());
		// 10 lies between 7 and 12, so the old file goes but the session stays.
		versionPrefs().edit().putInt("Version", 10).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(old.exists());
		assertEquals(12, versionPrefs().getInt("Version", 0));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("Logged", false));
		// A signed-in user stays on MainActivity, so no other activity is started.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
