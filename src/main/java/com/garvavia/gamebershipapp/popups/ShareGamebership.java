/*
 * Shows a dialog with two buttons for sharing an invite text built from the s_social_share string.
 * In that string "**" is replaced by the static referralCode and "$$" by the name given to
 * SetText. The Facebook button opens a Facebook ShareDialog with link content. The other button
 * starts an ACTION_SEND intent whose text ends with the store link. Both report INVITE_FRIEND to
 * the server and do nothing while referralCode is null. Facebook callbacks are registered on
 * MainActivity.callbackManager, and onActivityResult forwards results to it.
 */
package com.garvavia.gamebershipapp.popups;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.garvavia.gamebershipapp.MainActivity;
import com.garvavia.gamebershipapp.R;
import com.garvavia.gamebershipapp.server.ServerWrapper;
import com.garvavia.gamebershipapp.utils.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareGamebership extends DialogFragment implements
		DialogInterface.OnDismissListener {

	String TAG = "ShareGamebership";
	View v;
	String mtext = "";
	public static String referralCode = null;
	GameRequestDialog requestDialog;
	ShareDialog shareDialog;

	/**
	 * Without this call mtext stays "", so "$$" is simply removed; SetText("X") yields "X y ".
	 */
	public void SetText(String name) {
		mtext = name + " y ";
	}

	public String CreateText(Boolean isFacebook) {
		String sharetxt = getActivity().getResources().getString(
				R.string.s_social_share);

		// add referral code
		sharetxt = sharetxt.replace("**", referralCode);
		sharetxt = sharetxt.replace("$$", mtext);

		// Facebook content carries the store link as its URL, so the link is appended only to
		// plain-text shares.
		if (!isFacebook)
			sharetxt += " \n\n "
					+ getActivity().getResources().getString(
							R.string.s_shope_link);

		return sharetxt;
	}

	private View.OnClickListener FacebookShare = new View.OnClickListener() {
		public void onClick(View v) {

			if (referralCode == null)
				return;

			// If the share dialog cannot be shown, the click does nothing and no INVITE_FRIEND
			// request is sent.
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				ShareLinkContent linkContent = new ShareLinkContent.Builder()
						.setContentTitle("Gamebership")
						.setContentDescription(CreateText(true))
						.setContentUrl(
								Uri.parse(getActivity().getResources()
										.getString(R.string.s_shope_link)))
						.build();

				shareDialog.show(linkContent);

				// Sent as soon as the dialog opens, whether or not the user completes the share;
				// the share callbacks only log.
				ServerWrapper sw = new ServerWrapper(getActivity());
				JSONObject json = new JSONObject();
				try {
					json.put("source", "Facebook");
					json.put("referralCode", ShareGamebership.referralCode);

					sw.ServerRequest(ServerWrapper.ServerCall.INVITE_FRIEND, json);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	};

	private View.OnClickListener OthersShare = new View.OnClickListener() {
		public void onClick(View v) {
			LOG.i(TAG, "OthersShare");

			if (referralCode == null)
				return;

			ServerWrapper sw = new ServerWrapper(getActivity());
			JSONObject json = new JSONObject();
			try {
				json.put("source", "Facebook");
				json.put("referralCode", ShareGamebership.referralCode);

				sw.ServerRequest(ServerWrapper.ServerCall.INVITE_FRIEND, json);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The intent is built after the server request is issued, whether or not building the
			// JSON succeeded.
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_TEXT, CreateText(false));
			getActivity().startActivity(i);
		}
	};

	public ShareGamebership() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Keeps this fragment instance, and thus mtext, across configuration changes.
		setRetainInstance(true);

		v = inflater.inflate(R.layout.popup_sharegamebership, container, false);
		Button Facebook, Others;

		Facebook = (Button) v.findViewById(R.id.btnfacebook);
		Others = (Button) v.findViewById(R.id.btnothers);
		Facebook.setOnClickListener(FacebookShare);
		Others.setOnClickListener(OthersShare);

		// Recreated on each onCreateView, so it is tied to the current activity.
		shareDialog = new ShareDialog(getActivity());

		shareDialog.registerCallback(MainActivity.callbackManager,
				new FacebookCallback<Sharer.Result>() {

					@Override
					public void onCancel() {
						LOG.i(TAG, "FacebookShare cancel");
					}

					@Override
					public void onError(FacebookException error) {
						LOG.i(TAG, "FacebookShare" + error.getMessage());
					}

					@Override
					public void onSuccess(Sharer.Result result) {
						LOG.i(TAG, "FacebookShare" + result.toString());
					}

				});

		requestDialog = new GameRequestDialog(getActivity());
		requestDialog.registerCallback(MainActivity.callbackManager,
				new FacebookCallback<GameRequestDialog.Result>() {

					@Override
					public void onSuccess(GameRequestDialog.Result result) {
					}

					@Override
					public void onError(FacebookException error) {
					}

					@Override
					public void onCancel() {
					}
				});

		return v;
	}

	/**
	 * Returns -1 when the base show throws IllegalStateException, which is swallowed.
	 */
	public int show(FragmentTransaction transaction, String tag) {
		int bResult = -1;
		try {
			bResult = super.show(transaction, tag);
		} catch (IllegalStateException e) {
		}
		return bResult;
	}

	public void show(FragmentManager manager, String tag) {
		try {
			super.show(manager, tag);
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding is needed for the Facebook callbacks registered in onCreateView to receive
		// results.
		MainActivity.callbackManager.onActivityResult(requestCode, resultCode,
				data);
	}

}
