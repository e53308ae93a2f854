/*
 * Tests of what the app keeps on the device: the saved card list, the list of offline games and
 * the JSON round trip of a games list. A restart is imitated by clearing a manager's static state
 * with setStatic and building or loading it again, so the values can only come from storage.
 * Packages are installed through Robolectric's PackageManager shadow, since the offline list is
 * filtered by what is installed.
 */
package com.garvavia.gamebershipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.garvavia.gamebershipapp.games.GameInformation;
import com.garvavia.gamebershipapp.games.GamesList;
import com.garvavia.gamebershipapp.managers.CardManager;
import com.garvavia.gamebershipapp.managers.OfflineGameManager;
import com.garvavia.gamebershipapp.utils.CardInformation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StorageTest extends AppTestBase {
	final Context context = RuntimeEnvironment.getApplication();

	/** The app starts again: the card list is read back from storage. */
	CardManager restartCards() throws Exception {
		// With the singleton cleared, getInstance builds a new manager, and Load must read the
		// cards back from storage rather than from memory.
		setStatic(CardManager.class, "instance", null);
		CardManager cards = CardManager.getInstance();
		cards.Load(context);
		return cards;
	}

	/** The app starts again: the offline list is read back from storage and filtered. */
	void restartOffline() throws Exception {
		// Nulling the static array makes the constructor rebuild the list from storage.
		setStatic(OfflineGameManager.class, "m_jsonArray", null);
		new OfflineGameManager(context);
	}

	void install(String pack) {
		PackageInfo info = new PackageInfo();
		info.packageName = pack;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	static JSONObject game(String pack) throws Exception {
		// intentRunner is "package/.Main"; the round-trip test expects GetIntent() to return only
		// ".Main", the part after the slash.
		return new JSONObject().put("name", pack).put("identifier", pack).put("intentRunner", pack + "/.Main");
	}

	@Test
	public void savedCardsAreKeptAcrossARestart() throws Exception {
		CardManager cards = CardManager.getInstance();
		cards.AddCard(context, "4111111111111111", "Ana Ruiz", "04", "2027");
		cards.AddCard(context, new CardInformation("5500000000000004", "Ana Ruiz", "11", "2029"));
		cards.AddCard(context, "340000000000009", "Ana Ruiz", "01", "2030");
		// Get(2) is the third card added, so it is the one missing after the restart.
		cards.RemoveCard(context, cards.Get(2));

		cards = restartCards();
		assertEquals(2, cards.Size());
		assertTrue(cards.Contain("4111111111111111"));
		assertTrue(cards.Contain("5500000000000004"));
		assertFalse(cards.Contain("340000000000009"));
		// Index 1 is still the second card, so the order survives the reload.
		assertEquals("2029", cards.Get(1).GetJson().getString("year"));
	}

	@Test
	public void aCardNumberIsKeptOnce() throws Exception {
		CardManager cards = CardManager.getInstance();
		cards.AddCard(context, "4111111111111111", "Ana Ruiz", "04", "2027");
		// The same number is offered again through both AddCard overloads; the first entry stays,
		// as the name check after the restart shows.
		cards.AddCard(context, "4111111111111111", "Otra", "05", "2028");
		cards.AddCard(context, new CardInformation("4111111111111111", "Otra", "06", "2029"));
		assertEquals(1, cards.Size());
		cards = restartCards();
		assertEquals(1, cards.Size());
		assertEquals("Ana Ruiz", cards.Get(0).GetJson().getString("name"));
	}

	@Test
	public void aSavedGamesListReadsBackWhole() throws Exception {
		GamesList<GameInformation> saved = new GamesList<GameInformation>(GameInformation.class);
		saved.Add(game("com.garvavia.rox").put("downloadURL", "http://apk.example/rox.apk")
				.put("iconId", "rox_icon").put("stores", "gamebership"));
		GamesList<GameInformation> loaded = new GamesList<GameInformation>(GameInformation.class);
		// The list is written with GetJSON and read back with ParseJson into a fresh list.
		loaded.ParseJson(saved.GetJSON());
		GameInformation game = loaded.GetGame(0);
		assertEquals("com.garvavia.rox", game.GetPackName());
		assertEquals(".Main", game.GetIntent());
		assertEquals("http://apk.example/rox.apk", game.GetUrl());
		assertEquals("rox_icon", game.GetIconId());
	}

	@Test
	public void savedGamesStayWhileInstalledUntilRemovedOrUninstalled() throws Exception {
		// The packages are installed first, because the reload filter drops games that are not
		// installed.
		install("com.garvavia.one");
		install("com.garvavia.two");
		install("com.garvavia.three");
		// The manager is built once before the static AddGame calls.
		new OfflineGameManager(context);
		OfflineGameManager.AddGame(context, game("com.garvavia.one"));
		OfflineGameManager.AddGame(context, game("com.garvavia.two"));
		OfflineGameManager.AddGame(context, game("com.garvavia.three"));
		restartOffline();
		assertEquals(3, OfflineGameManager.GetArray().length());

		// Uninstalling "one" drops it on the next reload: 3 becomes 2.
		shadowOf(context.getPackageManager()).removePackage("com.garvavia.one");
		restartOffline();
		assertEquals(2, OfflineGameManager.GetArray().length());
		// An explicit removal of "three" leaves only "two" after the reload.
		OfflineGameManager.RemoveGame(context, "com.garvavia.three");
		restartOffline();
		assertEquals(1, OfflineGameManager.GetArray().length());
		assertEquals("com.garvavia.two", OfflineGameManager.GetIndex(0).getString("identifier"));
	}
}
