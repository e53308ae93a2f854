/*
 * Covers sign-up, starting while signed in, sign-up validation, an address already taken, logout,
 * request retries, renewal of an expired token, and the offline start. settle and count read the
 * server's request log: count tallies one exact request line, and settle waits until the log stops
 * growing for half a second, so that counts taken afterwards do not race calls still in flight.
 */
package com.garvavia.gamebershipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.garvavia.gamebershipapp.managers.OfflineGameManager;
import com.garvavia.gamebershipapp.managers.ProfileManager;
import com.garvavia.gamebershipapp.managers.SessionManager;
import com.garvavia.gamebershipapp.popups.ShareGamebership;
import com.garvavia.gamebershipapp.server.ServerWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends AppTestBase {

	@Test
	public void newUserSignsUpAndSeesTheGames() {
		String mail = newMail();
		MainActivity main = signUp(mail);
		assertEquals("Lucía", ProfileManager.mName);
		assertFalse(ProfileManager.mPremium);
		// The referral code offered for sharing is the one the server stored for this user.
		assertEquals(server.users().get(mail).get("referralCode"), ShareGamebership.referralCode);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof TodosFragment);
	}

	@Test
	public void signedInStartShowsTheGamesTabs() {
		String mail = newMail();
		signUp(mail);
		// Cleared so the wait below can end only when the new MainActivity sets it again from the
		// stored session.
		ProfileManager.mMail = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> mail.equals(ProfileManager.mMail));
		// No activity was started: a signed-in user stays on MainActivity instead of going to
		// sign-up.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof TodosFragment);
	}

	@Test
	public void emptyFieldGetsTheErrorMarkAndNothingIsSent() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SignupActivity signup = next(main, SignupActivity.class);
		// Request count before submitting; an unchanged count shows nothing was sent.
		int before = server.requests().size();
		submitSignup(signup, "", "x@mail.example", "secreto");
		assertNotNull(((EditText) signup.findViewById(R.id.txtFirstName)).getError());
		assertFalse(signup.isFinishing());
		assertEquals(before, server.requests().size());
	}

	@Test
	public void takenMailGetsItsToast() {
		String mail = newMail();
		signUp(mail);
		// another device, where nobody is signed in
		SessionManager.getInstance().EndSession(RuntimeEnvironment.getApplication());
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		submitSignup(next(again, SignupActivity.class), "Otra", mail, "otra");
		waitFor(() -> "El correo ya a sido registrado".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.users().values().stream().filter(u -> u.get("email").equals(mail)).count());
	}

	@Test
	public void logOutReturnsToSignUp() {
		MainActivity main = signUp(newMail());
		int tokens = server.tokens().size();
		main.findViewById(R.id.btnLogout).performClick();
		// Logout removes one token on the server; the activity start is awaited separately because
		// it can come later.
		waitFor(() -> server.tokens().size() == tokens - 1);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		next(main, SignupActivity.class);
		// Start returns false once no session remains.
		assertFalse(SessionManager.getInstance().Start(main));
	}

	/** Runs the main looper until no request has reached the stand-in for a while. */
	static void settle() {
		// -1 never equals a size, so the loop runs at least once.
		int seen = -1;
		while (seen != server.requests().size()) {
			seen = server.requests().size();
			// Each pass waits 500 ms and the loop ends when a pass sees no new request: sizes read
			// as 10, then 12, then 12 give two waits before exit.
			long end = System.currentTimeMillis() + 500;
			waitFor(() -> System.currentTimeMillis() > end);
		}
	}

	static long count(String request) {
		return server.requests().stream().filter(request::equals).count();
	}

	@Test
	public void aFailedRequestIsResentWithItsOwnBodyAFewTimesThenDropped() throws Exception {
		String mail = newMail();
		signUp(mail);
		settle();
		ServerWrapper wrapper = new ServerWrapper(RuntimeEnvironment.getApplication());
		wrapper.ServerRequest(ServerWrapper.ServerCall.GET_GAME, "com.garvavia.none");
		waitFor(() -> count("GET /app/game/com.garvavia.none") == 1);
		// One queued failure: the invite is sent again and reaches the server, as its invite
		// record shows.
		server.failNext(1);
		wrapper.ServerRequest(ServerWrapper.ServerCall.INVITE_FRIEND, new JSONObject().put("email", "amiga@mail.example"));
		waitFor(() -> server.invites().stream().anyMatch(i -> mail.equals(i.get("_user"))));
		settle();

		long before = count("GET /app/me");
		// With 100 failures queued every attempt fails; the call is dropped after four GET /app/me
		// requests, and settle makes sure no fifth arrives.
		server.failNext(100);
		wrapper.ServerRequest(ServerWrapper.ServerCall.GET_USER);
		waitFor(() -> count("GET /app/me") >= before + 4);
		settle();
		assertEquals(before + 4, count("GET /app/me"));
	}

	@Test
	public void anExpiredTokenOffTheMainThreadLogsInAgainAndResendsTheCall() throws Exception {
		signUp(newMail());
		settle();
		// An invalid token makes the next call fail; the wrapper logs in again and resends GET
		// /app/me, so the log grows by two.
		ServerWrapper.SetToken("expired");
		long before = count("GET /app/me");
		// The call runs on its own thread so the renewal happens off the main thread; join caps
		// the wait at 15 seconds.
		Thread call = new Thread(() -> new ServerWrapper(RuntimeEnvironment.getApplication())
				.ServerRequest(ServerWrapper.ServerCall.GET_USER));
		call.start();
		call.join(15000);
		assertEquals(before + 2, count("GET /app/me"));
	}

	@Test
	public void offlineStartListsTheSavedGamesAndOpensOne() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		JSONObject game = new JSONObject().put("name", "Soul Gate").put("identifier", "com.garvavia.soulgate")
				.put("intentRunner", "com.garvavia.soulgate/.MainActivity").put("downloadURL", "x")
				.put("iconId", "i").put("stores", "gamebership").put("developerName", "D")
				.put("description", "d").put("banners", new org.json.JSONArray().put("b1"));
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = "com.garvavia.soulgate";
		shadowOf(context.getPackageManager()).installPackage(info);
		new OfflineGameManager(context);
		OfflineGameManager.AddGame(context, game);
		// Clearing the cached array makes the next reader load the saved games again, as a fresh
		// start would.
		setStatic(OfflineGameManager.class, "m_jsonArray", null);

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, MainActivity takes the offline path and shows offlineList.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.offlineList);
		// ListView rows are normally created only on layout; populateItems builds them so that
		// count and click work.
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		assertEquals("Soul Gate", list.getItemAtPosition(0));
		shadowOf(list).performItemClick(0);
		GamePreviewActivity preview = next(main, GamePreviewActivity.class);
		assertEquals("Soul Gate", ((android.widget.TextView) preview.findViewById(R.id.txtName)).getText().toString());
	}
}
