/*
 * Exercises GamePreviewActivity for the game whose package is GAME: reaching it from the games
 * list, showing details and banners, downloading the APK and handing it to the installer,
 * launching the installed game, offering the rating once, and the uninstall and update buttons.
 * The helpers build on one another: preview signs up, optionally as a member, and opens the
 * preview from the list; playAndReturn presses Play and cycles the activity as if the user came
 * back; played combines them for a member with version 3 installed. The nested request shadow
 * makes public-directory download destinations resolve under the external storage root.
 */
package com.garvavia.gamebershipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.managers.OfflineGameManager;
import com.garvavia.gamebershipapp.managers.ProfileManager;
import com.garvavia.gamebershipapp.popups.BuyMembership;
import com.garvavia.gamebershipapp.popups.RateGame;
import com.garvavia.gamebershipapp.server.ServerWrapper;
import com.garvavia.gamebershipapp.services.GameTimeHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import pl.polidea.coverflow.CoverFlow;

/**
 * Registers the nested shadow for every test in this class.
 */
@Config(shadows = PreviewTest.LegacyStorageRequest.class)
public class PreviewTest extends AppTestBase {
	static final String GAME = "com.garvavia.soulgate";
	final Application app = RuntimeEnvironment.getApplication();
	final String mail = newMail();
	/**
	 * Folder that downloads land in; the rating marker file is checked here too.
	 */
	final File folder = new File(Environment.getExternalStorageDirectory(), "Gamebership");

	/** As Android has it for targetSdk 22 (Robolectric's follows 29+, resolves "/x" to the disk's root). */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
		/**
		 * The request being shadowed, returned so calls can chain as on the real method.
		 */
		@RealObject DownloadManager.Request request;

		@Implementation
		@Override
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			// File(parent, child) joins child under parent even when child starts with a slash, so
			// the destination stays inside external storage.
			File dir = new File(Environment.getExternalStorageDirectory(), dirType);
			// Creates the folder before the destination is set from it; when the folder already
			// exists, mkdirs just returns false.
			dir.mkdirs();
			setDestinationFromBase(dir, subPath);
			return request;
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void install(int versionCode) {
		// Registers package GAME with the given version code; the tests below show version 2 gets
		// an update button and version 3 does not.
		PackageInfo info = new PackageInfo();
		info.packageName = GAME;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Signs up (a member: the profile reloaded), taps Soul Gate in TodosFragment's list. */
	ActivityController<GamePreviewActivity> preview(boolean member) {
		MainActivity main = signUp(mail);
		if (member) {
			server.giveMembership(mail, 30);
			// Asks for the user again so the profile can take up the membership just granted; the
			// wait ends once ProfileManager reports premium.
			new ServerWrapper(main).ServerRequest(ServerWrapper.ServerCall.GET_USER);
			waitFor(() -> ProfileManager.mPremium);
		}
		ViewGroup items = (ViewGroup) ((ViewGroup) main.findViewById(R.id.listview)).getChildAt(0);
		waitFor(() -> items.getChildCount() > 0);
		// Clicks every row titled "Soul Gate"; the title is the first TextView in the row's second
		// child.
		for (int i = 0; i < items.getChildCount(); i++) {
			ViewGroup item = (ViewGroup) items.getChildAt(i);
			if (((TextView) ((ViewGroup) item.getChildAt(1)).getChildAt(0)).getText().equals("Soul Gate"))
				item.performClick();
		}
		// The click starts the preview asynchronously; peek waits without consuming the intent,
		// and get then removes it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GamePreviewActivity.class.getName(), intent.getComponent().getClassName());
		// The preview is built from the captured intent, because Robolectric records started
		// activities instead of launching them.
		return Robolectric.buildActivity(GamePreviewActivity.class, intent).setup();
	}

	/** Play launches the game; the user leaves it and is back on the preview. */
	ActivityController<GamePreviewActivity> playAndReturn(ActivityController<GamePreviewActivity> c) {
		c.get().findViewById(R.id.btnPlay).performClick();
		// Play must start the MainActivity inside the game's own package.
		assertEquals(new ComponentName(GAME, GAME + ".MainActivity"), shadowOf(app).getNextStartedActivity().getComponent());
		// Drops the services started so far, so the next recorded service is the one started on
		// return.
		shadowOf(app).clearStartedServices();
		// Pause, stop, restart and resume mimic coming back from the game; the dialogs the tests
		// check are shown on this return.
		c.pause().stop().restart().resume();
		idle();
		return c;
	}

	/** A member plays the installed game (downloaded to Gamebership/, so that folder is there). */
	ActivityController<GamePreviewActivity> played() {
		install(3);
		folder.mkdirs();
		return playAndReturn(preview(true));
	}

	static DialogFragment dialog(ActivityController<GamePreviewActivity> c) {
		// Dialogs are looked up by the tag "dialog"; the result is null when none is added.
		return (DialogFragment) c.get().getFragmentManager().findFragmentByTag("dialog");
	}

	DownloadManager.Request onlyDownload() {
		DownloadManager dm = app.getSystemService(DownloadManager.class);
		// Exactly one request must be queued; its id is read from the first row of an unfiltered
		// query.
		assertEquals(1, shadowOf(dm).getRequestCount());
		Cursor c = dm.query(new DownloadManager.Query());
		c.moveToFirst();
		DownloadManager.Request r = shadowOf(dm).getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
		// The APK URL is the backend URL followed by "/apk/" and the package name with ".apk".
		assertEquals(server.backendUrl() + "/apk/" + GAME + ".apk", shadowOf(r).getUri().toString());
		return r;
	}

	static String text(GamePreviewActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void previewShowsTheGameAndABannerOpensTheViewer() {
		GamePreviewActivity preview = preview(false).get();
		assertEquals("Soul Gate", text(preview, R.id.txtName));
		assertEquals("Estudio Portal Azul", text(preview, R.id.txtDeveloper));
		assertTrue(text(preview, R.id.txtDescription).startsWith("Cruza el portal"));
		waitFor(() -> ((ImageView) preview.findViewById(R.id.iconImage)).getDrawable() != null);
		CoverFlow coverflow = preview.findViewById(R.id.coverflow);
		waitFor(() -> coverflow.getAdapter() != null && coverflow.getAdapter().getCount() == 3);
		// Position 1 is the second banner; the viewer must open on the same index.
		coverflow.performItemClick(null, 1, 1);
		ViewPager pager = next(preview, ImageViewerActivity.class).findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Each page gets its banner name in the "msg" argument; the second one is GAME followed by
		// "_b2".
		assertEquals(GAME + "_b2", ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1).getArguments().getString("msg"));
	}

	@Test
	public void aGameWithoutBannersIsShownAndLeft() throws Exception {
		// JSON with only a name: no banners, identifier or other fields.
		Intent intent = new Intent(app, GamePreviewActivity.class).putExtra("json", new JSONObject().put("name", "Rox").toString());
		ActivityController<GamePreviewActivity> c = Robolectric.buildActivity(GamePreviewActivity.class, intent).setup();
		assertEquals("Rox", text(c.get(), R.id.txtName));
		// Leaving through pause, stop and destroy checks that the missing fields cause no failure
		// on the way out.
		c.pause().stop().destroy();
	}

	@Test
	public void playOnAGameNotInstalledDownloadsItAndTheInstallerOpens() throws Exception {
		GamePreviewActivity preview = preview(false).get();
		preview.findViewById(R.id.btnPlay).performClick();
		DownloadManager.Request request = onlyDownload();
		assertEquals(View.VISIBLE, preview.findViewById(R.id.progressBar1).getVisibility());
		// the DownloadManager writes the APK where the request says, then tells the app
		File apk = new File(folder, GAME + ".apk");
		assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());
		// Writes a small file at the request's destination, as the download manager would after
		// fetching the APK.
		Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
		// The status is set before the completion broadcast, which carries this request's id, so
		// the finished download reads as successful.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
		idle();
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk.getPath(), installer.getData().getPath());
	}

	@Test
	public void memberPlaysTheInstalledGameAndItsTimeIsReported() throws Exception {
		ActivityController<GamePreviewActivity> c = played();
		assertTrue(dialog(c) instanceof RateGame);
		// The played game is saved to the offline list at index 0.
		assertEquals(GAME, OfflineGameManager.GetArray().getJSONObject(0).getString("identifier"));
		assertEquals(GameTimeHandler.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// GameTimeHandler is run by hand with one start command; the wait then looks for a move
		// from this user for GAME.
		Robolectric.buildService(GameTimeHandler.class).create().startCommand(0, 1);
		waitFor(() -> server.gameMoves().stream().anyMatch(m -> mail.equals(m.get("_user")) && GAME.equals(m.get("identifier"))));
	}

	@Test
	public void rateIsOfferedOnceAGame() {
		ActivityController<GamePreviewActivity> c = played();
		// Dismissing the rating without answering is enough for the marker file to be written, and
		// the next return shows no dialog.
		dialog(c).dismiss();
		idle();
		assertTrue(new File(folder, "GameRate.gms").isFile());
		assertNull(dialog(playAndReturn(c)));
	}

	@Test
	public void withoutMembershipPlayOffersTheMembershipInstead() {
		install(3);
		ActivityController<GamePreviewActivity> c = preview(false);
		c.get().findViewById(R.id.btnPlay).performClick();
		idle();
		assertTrue(dialog(c) instanceof BuyMembership);
		assertEquals(c.get().getString(R.string.s_member_offline), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aFullAnswerIsLoggedAndTheRatingCloses() {
		DialogFragment rate = dialog(played());
		View v = rate.getView();
		v.findViewById(R.id.llAlegria).performClick();
		((RatingBar) v.findViewById(R.id.ratingBar2)).setRating(4);
		v.findViewById(R.id.btnRate).performClick();
		idle();
		// The last event is the rating, and its parameters sit at the same index.
		int last = FlurryAgent.events.size() - 1;
		assertEquals("RateGame", FlurryAgent.events.get(last));
		assertEquals(Map.of("mood", "Alegría", "rate", "4.0", "place", "Casa"), FlurryAgent.eventParams.get(last));
		assertFalse(rate.isAdded());
	}

	@Test
	public void ratingNeedsAMoodAndOtroNeedsAPlace() {
		DialogFragment rate = dialog(played());
		View v = rate.getView();
		v.findViewById(R.id.btnRate).performClick();
		idle();
		assertEquals("Como te sentiste?", ShadowToast.getTextOfLatestToast());
		v.findViewById(R.id.llMiedo).performClick();
		((Spinner) v.findViewById(R.id.spnMood)).setSelection(4);
		idle();
		assertEquals(View.VISIBLE, v.findViewById(R.id.txtPlace).getVisibility());
		v.findViewById(R.id.btnRate).performClick();
		idle();
		assertEquals("En que otro lugar?", ShadowToast.getTextOfLatestToast());
		// The dialog stays open and no rating event is logged.
		assertTrue(rate.getDialog().isShowing());
		assertFalse(FlurryAgent.events.contains("RateGame"));
	}

	@Test
	public void deleteOpensTheUninstallerAndAnOlderVersionIsUpdated() {
		// Version 2 is below the game's version, so an update is offered.
		install(2);
		GamePreviewActivity preview = preview(false).get();
		preview.findViewById(R.id.btnUnInstall).performClick();
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + GAME, uninstall.getDataString());
		View update = preview.findViewById(R.id.btnUpdate);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		onlyDownload();
		// The update button hides once its download is queued.
		assertEquals(View.GONE, update.getVisibility());
	}

	@Test
	public void theGamesOwnVersionIsNotUpdated() {
		install(3);
		GamePreviewActivity preview = preview(false).get();
		assertEquals(View.VISIBLE, preview.findViewById(R.id.btnUnInstall).getVisibility());
		assertEquals(View.GONE, preview.findViewById(R.id.btnUpdate).getVisibility());
	}
}
