/*
 * Supplies the cells for an adapter view backed by a GamesList of GameAvatar entries. Each cell
 * shows the avatar's name, loads its icon in the background through DownloadImageTask, and sends
 * button clicks to the listener at the same index in the click list. The two lists are paired by
 * position, so the click list must hold at least as many listeners as there are avatars.
 */
package com.garvavia.gamebershipapp.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvavia.gamebershipapp.R;
import com.garvavia.gamebershipapp.TodosFragment;
import com.garvavia.gamebershipapp.games.GameAvatar;
import com.garvavia.gamebershipapp.games.GamesList;
import com.garvavia.gamebershipapp.utils.DownloadImageTask;

import java.util.List;

public class ImageAvatarAdapter extends BaseAdapter {
	GamesList<GameAvatar> avatarList;

	/**
	 * Listeners kept in step with avatarList; getView attaches the one at the cell's own position.
	 */
	List<TodosFragment.CustomOnClickListener> click;

	public ImageAvatarAdapter(final GamesList<GameAvatar> list,
			final List<TodosFragment.CustomOnClickListener> click) {
		this.avatarList = list;
		this.click = click;
	}

	@Override
	public int getCount() {

		return this.avatarList.Size();
	}

	@Override
	public Object getItem(final int arg0) {
		return null;
	}

	@Override
	public long getItemId(final int arg0) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		// A new view is inflated on each call. The layout root must be a LinearLayout whose child
		// 0 is the ImageButton and whose child 1 is a LinearLayout holding the name TextView
		// first.
		final View retval = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.avatar_game, null);
		final ImageButton gameButton = (ImageButton) ((LinearLayout) retval)
				.getChildAt(0);

		final LinearLayout bottomLayout = ((LinearLayout) ((LinearLayout) retval)
				.getChildAt(1));
		final TextView bottomText = (TextView) bottomLayout.getChildAt(0);

		final GameAvatar avatar = this.avatarList.GetGame(position);
		new DownloadImageTask(parent.getContext(), gameButton,
				avatar.GetIconId()).execute();

		bottomText.setText(avatar.GetName());
		gameButton.setOnClickListener(this.click.get(position));

		return retval;
	}

}
