/*
 * Drives MainActivity through Robolectric to check that the analytics sessions are open after
 * sign-up, that tapping a game in the list logs a preview event with that game's identifier and
 * starts an activity carrying the game's JSON, and that the news tab opens and closes its
 * engagement session as the user switches tabs.
 */
package com.garvavia.gamebershipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appboy.Appboy;
import com.flurry.android.FlurryAgent;

import org.json.JSONObject;
import org.junit.Test;

public class FeedTest extends AppTestBase {

	/**
	 * Clicks the tab, then idles the main looper so the fragment transaction it posted commits
	 * before the container is read; without the idle, the previous fragment could still be
	 * returned.
	 */
	static Fragment tap(MainActivity main, int tab) {
		main.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void feedTabShowsTheNewsAndTracksSessionsAndEvents() throws Exception {
		MainActivity main = signUp(newMail());
		Appboy appboy = Appboy.getInstance(main);
		assertTrue(FlurryAgent.sessionOpen);
		assertTrue(appboy.isSessionOpen());

		// a tap on a game reaches the analytics
		ViewGroup games = (ViewGroup) ((ViewGroup) main.findViewById(R.id.listview)).getChildAt(0);
		// The list fills asynchronously, so the first row is read only once it exists.
		waitFor(() -> games.getChildCount() > 0);
		ViewGroup first = (ViewGroup) games.getChildAt(0);
		String name = ((TextView) ((ViewGroup) first.getChildAt(1)).getChildAt(0)).getText().toString();
		first.performClick();
		waitFor(() -> FlurryAgent.events.contains("Menu_Preview"));
		JSONObject game = new JSONObject(shadowOf(main).getNextStartedActivity().getStringExtra("json"));
		assertEquals(name, game.getString("name"));
		// The "name" parameter of the event holds the game's identifier, not its display name; the
		// event's index in the list also selects its parameter map.
		assertEquals(game.getString("identifier"),
				FlurryAgent.eventParams.get(FlurryAgent.events.indexOf("Menu_Preview")).get("name"));

		// the news tab shows its layout; leaving it closes its session, coming back opens a new
		// one with one refresh of the in-app messages
		Fragment feed = tap(main, R.id.tabFeed);
		assertTrue(feed instanceof FeedFragmentActivity);
		assertEquals("No hay noticias por ahora", ((TextView) ((ViewGroup) feed.getView()).getChildAt(0)).getText().toString());
		assertTrue(appboy.isSessionOpen());
		// Baseline taken here, so coming back to the tab must add exactly one refresh whatever
		// happened before.
		int refreshes = appboy.getInAppMessageRefreshCount();
		assertTrue(tap(main, R.id.tabTodos) instanceof TodosFragment);
		assertFalse(appboy.isSessionOpen());
		assertTrue(tap(main, R.id.tabFeed) instanceof FeedFragmentActivity);
		assertTrue(appboy.isSessionOpen());
		assertEquals(refreshes + 1, appboy.getInAppMessageRefreshCount());
	}
}
