package com.garvavia.gamebershipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.popups.GameVote;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

public class CatalogTest extends AppTestBase {
	/**
	 * Its "title" values fill the vote list, and the appId of the matching entry is the id the
	 * vote event must carry.
	 */
	static final String VOTES = "src/main/assets/Json/games100.json";

	@Test
	public void todosListsAllFeaturedAndVoteGamesAndOpensAPreview() throws Exception {
		MainActivity main = signUp(newMail());
		View all = main.findViewById(R.id.listview), featured = main.findViewById(R.id.listviewfeatured);
		Set<String> catalog = values(read(StandInServer.CATALOG.getPath()), "name");
		// Compared as sets, so the list must end up showing exactly the catalog's names, with
		// order and duplicates ignored.
		waitFor(() -> names(items(all)).equals(catalog));
		waitFor(() -> iconsSet(items(all)));
		assertEquals(Set.of("Soul Gate", "Dragon City", "Space Wars", "Xibalba", "Rox"), names(items(featured)));
		waitFor(() -> iconsSet(items(featured)));
		View vote = main.findViewById(R.id.listview2);
		assertEquals(values(read(VOTES), "title"), names(items(vote)));
		waitFor(() -> iconsSet(items(vote)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_free).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ll_member).getVisibility());

		opensPreview(main, items(all).get(15));
		opensPreview(main, items(featured).get(4));
		// Tapping the item's first child, its icon button, must open the same preview as tapping
		// the whole item.
		opensPreview(main, items(all).get(3), ((ViewGroup) items(all).get(3)).getChildAt(0));
	}

	@Test
	public void popularDiscoverCategoryShowCappedGridsAndOpenAPreview() throws Exception {
		MainActivity main = signUp(newMail());
		Set<String> catalog = values(read(StandInServer.CATALOG.getPath()), "name");
		// The catalog has 19 games.
		int[][] tabs = { { R.id.tabPopular, 18 }, { R.id.tabDiscover, 12 }, { R.id.tabCategory, 12 } };
		// Each pair is a tab button and its expected grid size.
		for (int[] tab : tabs) {
			main.findViewById(tab[0]).performClick();
			// Waits for both the count and every icon, since icons arrive after the rows.
			waitFor(() -> grid(main).size() == tab[1] && iconsSet(grid(main)));
			assertEquals(tab[1], names(grid(main)).size());
			assertTrue(catalog.containsAll(names(grid(main))));
			// Taps the last cell, index size-1, so the grid's end is checked as well as its count.
			opensPreview(main, grid(main).get(tab[1] - 1));
		}
	}

	@Test
	public void categoryShowsACatalogOfFewerThanTwelveWhole() {
		// With only 5 games served, Category shows all 5 rather than a fixed 12.
		server.setGameLimit(5);
		MainActivity main = signUp(newMail());
		main.findViewById(R.id.tabCategory).performClick();
		waitFor(() -> grid(main).size() == 5);
	}

	@Test
	public void searchShowsTheMatchingGamesOrNone() throws Exception {
		MainActivity main = signUp(newMail());
		// Static search state, cleared so the results come from this search and not from an
		// earlier test.
		BuscarFragment.m_gameManager.Clear();
		main.findViewById(R.id.tabBuscar).performClick();
		// Fragment transactions are committed asynchronously, so the search field is looked up
		// only once the fragment is in the container.
		waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof BuscarFragment);
		EditText field = main.findViewById(R.id.fldSearch);
		field.setText("space");
		main.findViewById(R.id.btnSearch).performClick();
		// The query "space" matches exactly two catalog games.
		waitFor(() -> names(grid(main)).equals(Set.of("Space Wars", "Space Rocks")) && iconsSet(grid(main)));
		opensPreview(main, grid(main).get(1));

		field.setText("zzz");
		main.findViewById(R.id.btnSearch).performClick();
		// No match leaves an empty grid rather than the previous results.
		waitFor(() -> grid(main).isEmpty());
	}

	@Test
	public void aStoppedSearchTabOpensNoPreviewForAnotherScreensTap() throws Exception {
		MainActivity main = signUp(newMail());
		// A second MainActivity on the search tab is then paused and stopped. It must not react to
		// a tap on the first activity's list.
		ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
		other.get().findViewById(R.id.tabBuscar).performClick();
		waitFor(() -> other.get().getFragmentManager().findFragmentById(R.id.container) instanceof BuscarFragment);
		other.pause().stop();
		View all = main.findViewById(R.id.listview);
		waitFor(() -> !items(all).isEmpty());
		opensPreview(main, items(all).get(0));
		// Null means the stopped search tab started nothing.
		assertNull(shadowOf(other.get()).getNextStartedActivity());
	}

	@Test
	public void voteListGameOpensGameVoteWhichLogsTheVoteAndCloses() throws Exception {
		MainActivity main = signUp(newMail());
		View vote = main.findViewById(R.id.listview2);
		waitFor(() -> items(vote).size() == 5);
		View item = items(vote).get(2);
		String name = name(item);
		item.performClick();
		waitFor(() -> main.getFragmentManager().findFragmentByTag("dialog") instanceof GameVote);
		GameVote popup = (GameVote) main.getFragmentManager().findFragmentByTag("dialog");
		// A vote-list tap opens the dialog, not a preview.
		assertNull(shadowOf(main).getNextStartedActivity());
		View v = popup.getDialog().findViewById(R.id.txtVoteName);
		assertEquals(name, ((TextView) v).getText().toString());
		waitFor(() -> ((ImageView) popup.getDialog().findViewById(R.id.imgVote)).getDrawable() != null);

		popup.getDialog().findViewById(R.id.btnVote).performClick();
		waitFor(() -> !popup.isAdded());
		String id = null;
		// Finds the appId of the tapped title in the vote file; it must be the id in the last
		// Flurry event.
		for (JSONObject g : read(VOTES))
			if (g.getString("title").equals(name))
				id = g.getString("appId");
		int last = FlurryAgent.events.size() - 1;
		assertEquals("GameVote", FlurryAgent.events.get(last));
		assertEquals(id, FlurryAgent.eventParams.get(last).get("id"));
	}

	/** Taps a game; the preview must open on that game's JSON from the backend. */
	static void opensPreview(MainActivity main, View item) throws Exception {
		opensPreview(main, item, item);
	}

	/**
	 * item supplies the expected name, while tapped is what gets clicked, which may be a child of
	 * item.
	 */
	static void opensPreview(MainActivity main, View item, View tapped) throws Exception {
		String name = name(item);
		tapped.performClick();
		// peek leaves the intent queued, so getNextStartedActivity can take it on the next line.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GamePreviewActivity.class.getName(), intent.getComponent().getClassName());
		JSONObject game = new JSONObject(intent.getStringExtra("json"));
		assertEquals(name, game.getString("name"));
		assertEquals(game.getString("identifier"), intent.getStringExtra("identifier"));
		assertFalse(game.getString("description").isEmpty());
	}

	/** The games of a list or grid: its children's children (HorizontalListView's row, a grid's rows). */
	static List<View> items(View root) {
		List<View> items = new ArrayList<>();
		ViewGroup group = (ViewGroup) root;
		for (int i = 0; i < group.getChildCount(); i++) {
			// Every child is cast to ViewGroup, so a root may hold only row containers.
			ViewGroup row = (ViewGroup) group.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++)
				items.add(row.getChildAt(j));
		}
		return items;
	}

	static List<View> grid(MainActivity main) {
		Fragment tab = main.getFragmentManager().findFragmentById(R.id.container);
		// Empty while the tab has no view yet, so waitFor keeps polling instead of failing.
		return tab.getView() == null ? List.of() : items(tab.getView().findViewById(R.id.ServerGames));
	}

	static String name(View item) {
		// The name is the first child of the item's second child; the icon is child 0, as iconsSet
		// reads it.
		return ((TextView) ((ViewGroup) ((ViewGroup) item).getChildAt(1)).getChildAt(0)).getText().toString();
	}

	static Set<String> names(List<View> items) {
		// Collected into a set, so two items with the same name count once.
		return items.stream().map(CatalogTest::name).collect(Collectors.toSet());
	}

	static boolean iconsSet(List<View> items) {
		// allMatch is true for an empty list, so callers also check the size or the names.
		return items.stream().allMatch(i -> ((ImageButton) ((ViewGroup) i).getChildAt(0)).getDrawable() != null);
	}

	/** A JSON array file's objects (lines starting with // skipped). */
	static List<JSONObject> read(String path) throws Exception {
		// Lines starting with // are dropped before parsing, since JSON has no comments.
		JSONArray array = new JSONArray(Files.readAllLines(Paths.get(path)).stream()
				.filter(l -> !l.trim().startsWith("//")).collect(Collectors.joining("\n")));
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			out.add(array.getJSONObject(i));
		return out;
	}

	static Set<String> values(List<JSONObject> games, String key) {
		// A missing key gives "", which then appears as a value in the set.
		return games.stream().map(g -> g.optString(key)).collect(Collectors.toSet());
	}
}
