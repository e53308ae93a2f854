/*
 * Robolectric tests of the referral flow: sharing a game from its preview with the user's referral
 * code, and typing a friend's code into the popup shown to a new user. Each test first signs up
 * through the shared helpers and then opens the preview, the share popup or the code popup. It
 * then checks the share content, the send intent and what the inherited server recorded.
 * ShareGamebership.referralCode, ProfileManager.mShowReferral and ShareDialog.lastShown are
 * static, so the tests set or clear them before they act.
 */
package com.garvavia.gamebershipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.garvavia.gamebershipapp.managers.ProfileManager;
import com.garvavia.gamebershipapp.managers.SessionManager;
import com.garvavia.gamebershipapp.popups.InsertReferalCode;
import com.garvavia.gamebershipapp.popups.ShareGamebership;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ShareReferralTest extends AppTestBase {

	@Test
	public void shareCarriesTheReferralCodeAndSendsInvites() {
		String mail = newMail();
		GamePreviewActivity preview = openPreview(signUp(mail));
		// Read after signUp, since the test relies on sign-up having filled the static code.
		String code = ShareGamebership.referralCode;
		String link = preview.getString(R.string.s_shope_link);
		// The share text is expected to hold the game's name followed by " y ", so that exact
		// piece is matched.
		String game = ((TextView) preview.findViewById(R.id.txtName)).getText() + " y ";
		ShareGamebership share = shareDialog(preview);
		// Invites are counted first, so the later checks see only new ones: invites + 1 after the
		// Facebook button and invites + 2 after the other one.
		int invites = server.invites().size();
		// Cleared so that content from an earlier share cannot satisfy the assertions below.
		ShareDialog.lastShown = null;

		share.getView().findViewById(R.id.btnfacebook).performClick();
		ShareLinkContent content = ShareDialog.lastShown;
		assertTrue(content.getContentDescription().contains(code));
		assertTrue(content.getContentDescription().contains(game));
		assertEquals(link, content.getContentUrl().toString());
		// The invite reaches the server asynchronously, so the test polls instead of asserting at
		// once.
		waitFor(() -> server.invites().size() == invites + 1);

		share.getView().findViewById(R.id.btnothers).performClick();
		// getNextStartedActivity consumes the intent, so a later call would not see it again.
		Intent send = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The link must come last in the text, after the code and the game name.
		assertTrue(text.contains(code) && text.contains(game) && text.endsWith(link));
		waitFor(() -> server.invites().size() == invites + 2);
		// Index invites + 1 is the second new invite, the one sent by the other-apps button.
		assertEquals(code, server.invites().get(invites + 1).get("referralCode"));
		assertEquals(mail, server.invites().get(invites + 1).get("_user"));
	}

	@Test
	public void shareDoesNothingBeforeTheCodeIsKnown() throws Exception {
		GamePreviewActivity preview = openPreview(signUp(newMail()));
		// A null code models a code that is not yet known, and both buttons must then do nothing.
		ShareGamebership.referralCode = null;
		ShareDialog.lastShown = null;
		ShareGamebership share = shareDialog(preview);
		int requests = server.requests().size();

		share.getView().findViewById(R.id.btnfacebook).performClick();
		share.getView().findViewById(R.id.btnothers).performClick();
		// There is no event to wait for when nothing should happen, so the main looper is idled
		// ten times with 30 ms sleeps, about 300 ms, before absence is asserted.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		assertNull(ShareDialog.lastShown);
		assertNull(shadowOf(preview).getNextStartedActivity());
		// Only requests made after the count taken above are searched for the invite POST.
		assertFalse(server.requests().subList(requests, server.requests().size()).contains("POST /app/invite"));
	}

	@Test
	public void codeOfAnotherUserIsAccepted() {
		signUp(newMail());
		// Kept now, because the second sign-up replaces the static code.
		String friendCode = ShareGamebership.referralCode;
		String mail = newMail();
		MainActivity main = signUpOnAnotherDevice(mail);
		assertTrue(ProfileManager.mShowReferral);

		enterCode(main, friendCode);
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.s_popup_ref_correct)));
		assertEquals(friendCode, server.users().get(mail).get("referredBy"));
		assertFalse(ProfileManager.mShowReferral);
		main.findViewById(R.id.tabTodos).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the code is accepted, a new visit to the tab must not bring the popup back.
		assertFalse(main.getFragmentManager().findFragmentByTag("dialog") instanceof InsertReferalCode);
	}

	@Test
	public void unknownCodeShowsThePopupAgain() {
		String mail = newMail();
		MainActivity main = signUp(mail);
		InsertReferalCode first = enterCode(main, "NOPE99");
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.s_popup_ref_wrong)));
		waitFor(() -> main.getFragmentManager().findFragmentByTag("dialog") instanceof InsertReferalCode);
		InsertReferalCode again = (InsertReferalCode) main.getFragmentManager().findFragmentByTag("dialog");
		// The wrong code yields a new popup instance rather than keeping the first one open.
		assertNotSame(first, again);
		// The user record keeps an empty referredBy when the code is refused.
		assertEquals("", server.users().get(mail).get("referredBy"));

		// closed with back: it does not come back with the tab
		again.getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ProfileManager.mShowReferral);
		main.findViewById(R.id.tabTodos).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.getFragmentManager().findFragmentByTag("dialog") instanceof InsertReferalCode);
	}

	/** Another device, nobody signed in there yet. */
	static MainActivity signUpOnAnotherDevice(String mail) {
		// Ending the session and resetting both statics makes the next signUp start like a device
		// where nobody has signed in.
		SessionManager.getInstance().EndSession(RuntimeEnvironment.getApplication());
		ShareGamebership.referralCode = null;
		ProfileManager.mShowReferral = false;
		return signUp(mail);
	}

	/** The Todos tab afresh shows the new user's popup; the code is typed and OK tapped. */
	static InsertReferalCode enterCode(MainActivity main, String code) {
		main.findViewById(R.id.tabTodos).performClick();
		// The popup is shown asynchronously under the tag "dialog", so the helper waits for it.
		waitFor(() -> main.getFragmentManager().findFragmentByTag("dialog") instanceof InsertReferalCode);
		InsertReferalCode popup = (InsertReferalCode) main.getFragmentManager().findFragmentByTag("dialog");
		((EditText) popup.getDialog().findViewById(R.id.txtReferral)).setText(code);
		popup.getDialog().findViewById(R.id.btnOk).performClick();
		return popup;
	}

	/** A tap on the first game of the Todos tab opens its preview. */
	static GamePreviewActivity openPreview(MainActivity main) {
		// The list's first child is the group holding the game rows, and it fills only after the
		// games load.
		ViewGroup items = (ViewGroup) ((ViewGroup) main.findViewById(R.id.listview)).getChildAt(0);
		waitFor(() -> items.getChildCount() > 0);
		items.getChildAt(0).performClick();
		// peek leaves the intent in place so that next() can take it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return next(main, GamePreviewActivity.class);
	}

	static ShareGamebership shareDialog(Activity preview) {
		preview.findViewById(R.id.btn_share).performClick();
		// Idling commits the dialog's fragment transaction before it is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		return (ShareGamebership) preview.getFragmentManager().findFragmentByTag("dialog");
	}
}
