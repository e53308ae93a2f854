/*
 * Shows one vote-list game's name and icon in a dialog. Its button logs a Flurry "GameVote" event
 * carrying the game's id, then dismisses the dialog.
 */
package com.garvavia.gamebershipapp.popups;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.R;
import com.garvavia.gamebershipapp.games.GameAvatar;
import com.garvavia.gamebershipapp.utils.DownloadImageTask;

import java.util.Hashtable;
import java.util.Map;

/**
 * Shows a coming game of the vote list; its button logs the vote as a Flurry "GameVote" event.
 */
@SuppressLint("InflateParams")
public class GameVote extends DialogFragment {

	/**
	 * Given at construction and read only when the dialog is built.
	 */
	GameAvatar m_avatar;

	public GameVote(GameAvatar avatar) {
		m_avatar = avatar;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View v = getActivity().getLayoutInflater().inflate(R.layout.popup_game_vote, null);
		builder.setView(v);

		((TextView) v.findViewById(R.id.txtVoteName)).setText(m_avatar.GetName());
		ImageView icon = (ImageView) v.findViewById(R.id.imgVote);
		// Loads the icon on a background task, so the dialog shows before the image arrives.
		new DownloadImageTask(getActivity(), icon, m_avatar.GetIconId()).execute();

		v.findViewById(R.id.btnVote).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Flurry takes event parameters as a string map; here it holds only the game id.
				Map<String, String> tmpMap = new Hashtable<String, String>();
				tmpMap.put("id", m_avatar.GetGameId());
				FlurryAgent.logEvent("GameVote", tmpMap);
				dismiss();
			}
		});
		return builder.create();
	}
}
