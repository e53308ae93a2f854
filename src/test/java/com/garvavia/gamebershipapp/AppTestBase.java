package com.garvavia.gamebershipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.appboy.Appboy;
import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.managers.CardManager;
import com.garvavia.gamebershipapp.managers.OfflineGameManager;
import com.garvavia.gamebershipapp.managers.ProfileManager;
import com.garvavia.gamebershipapp.popups.ShareGamebership;
import com.garvavia.gamebershipapp.server.ServerWrapper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/**
 * The host's part for tests and the launcher: the stand-in servers on 127.0.0.1 with the app's
 * address settings pointed at them, sound files Robolectric can open, and the app's static state
 * as a fresh start has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static StandInServer server;
	static int users = 0;

	@BeforeClass
	public static void startServer() {
		// This runs once per JVM, so later test classes reuse the server and the properties.
		if (server == null) {
			server = StandInServer.start();
			System.setProperty("gamebership.backend", server.backendUrl());
			System.setProperty("gamebership.version", server.versionUrl());
			System.setProperty("gamebership.compropago", server.chargesUrl());
		}
	}

	@Before
	public void freshStart() throws Exception {
		// Robolectric's MediaPlayer needs media info for every source: a 100 ms duration and no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Each test resets the server: version 12, three packs, no game limit and no failing
		// requests.
		server.setVersionCode(12);
		server.setPackCount(3);
		server.setGameLimit(Integer.MAX_VALUE);
		server.failNext(0);
		ServerWrapper.SetToken(null);
		ShareGamebership.referralCode = null;
		ProfileManager.mShowReferral = false;
		ProfileManager.mMail = null;
		// Clearing these singletons makes each test build them anew.
		setStatic(OfflineGameManager.class, "m_jsonArray", null);
		setStatic(CardManager.class, "instance", null);
		// a new process: earlier tests' activities stay registered on the old instance
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		Appboy.reset();
		FlurryAgent.reset();
	}

	static void setStatic(Class<?> klass, String name, Object value) throws Exception {
		Field field = klass.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds (the app's requests answered). */
	static void waitFor(BooleanSupplier condition) {
		// There is a 15 s limit. Each pass idles the main looper so posted callbacks, such as
		// request answers, run.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				// The 20 ms sleep gives background threads time between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// This also consumes the started intent, so the next call sees the following one.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static String newMail() {
		// The counter plus nanoTime keep mails unique across tests and runs on the shared server.
		return "user" + (++users) + "-" + System.nanoTime() + "@mail.example";
	}

	/** A new user signs up from the app's start and ends signed in with the profile loaded. */
	static MainActivity signUp(String mail) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		submitSignup(next(main, SignupActivity.class), "Lucía", mail, "secreto");
		// Both GET_USER (the mail) and GET_REFERRAL (the code) from LoadUser must have answered.
		waitFor(() -> mail.equals(ProfileManager.mMail) && ShareGamebership.referralCode != null);
		return main;
	}

	/** Fills the sign-up form and taps Registrarse. */
	static void submitSignup(SignupActivity signup, String name, String mail, String password) {
		((EditText) signup.findViewById(R.id.txtFirstName)).setText(name);
		((EditText) signup.findViewById(R.id.txtCorreo)).setText(mail);
		((EditText) signup.findViewById(R.id.txtPassword)).setText(password);
		// The button's handler is called directly, with no view.
		signup.Signup(null);
	}
}
