/*
 * Shows a grid of game tiles and opens a preview screen when one is tapped. onResume asks
 * ServerWrapper for the game list, and the answer comes back as a local broadcast with a "json"
 * extra. The receiver parses it into a GamesList and hands it to PopulateLayout, which builds rows
 * of tiles through CreateIcon. Tapping a tile requests that game's details and records its id; the
 * matching broadcast then starts GamePreviewActivity with the JSON and that id. Broadcasts are
 * handled only between onStart and onStop, where the receiver is registered and unregistered.
 */
package com.garvavia.gamebershipapp;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.games.GameAvatar;
import com.garvavia.gamebershipapp.games.GameInformation;
import com.garvavia.gamebershipapp.games.GamesList;
import com.garvavia.gamebershipapp.managers.SoundManager;
import com.garvavia.gamebershipapp.server.ServerWrapper;
import com.garvavia.gamebershipapp.utils.DownloadImageTask;
import com.garvavia.gamebershipapp.utils.LOG;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {
	private static final String TAG = "CategoryFragment";
	/**
	 * Static, so every instance shares it; each onCreateView replaces it, and the tile click
	 * listeners use whichever is current.
	 */
	private static ServerWrapper m_server = null;
	/**
	 * Id of the most recently tapped game, set in the tile click handler and passed as
	 * "identifier" when the "GetGame" answer arrives.
	 */
	private String  m_indentifier;
	private LinearLayout m_layout;

	/**
	 * A receiver to get previews and categories needed to be displayed
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The plural check must come first: "GetGames" also contains "GetGame", so swapping
			// the branches would send list replies down the preview path.
			if(intent.getAction().contains("GetGames"))
			{ 
				// called when a category is received 
				String jsonString = intent.getStringExtra("json");

				// A fresh list is built for every reply, so the Clear call below runs on an empty
				// list.
				GamesList<GameAvatar> m_gameManager =new GamesList<GameAvatar>(GameAvatar.class);
				JSONObject json;
				try 
				{
					m_gameManager.Clear();
					json = new JSONObject(jsonString);
					m_gameManager.ParseJson(json);
					PopulateLayout(m_gameManager);
				} 
				catch (JSONException e) 
				{
					// On malformed JSON nothing is redrawn and the previous tiles stay on screen.
					e.printStackTrace();
				}
			}
			else if(intent.getAction().contains("GetGame"))
			{
				// called when a game preview is received
				GameInformation info = new GameInformation();
				
				try 
				{
					JSONObject jsonO = new JSONObject(intent.getStringExtra("json"));
					
					info.ParseJson(jsonO);
					Map<String, String> tmpMap = new Hashtable<String, String>();
					tmpMap.put("name",info.GetPackName());
					// FlurryAgent tracker
					FlurryAgent.logEvent("Menu_Preview", tmpMap);
				}
				catch (JSONException e) 
				{

					e.printStackTrace();
				}

				// This runs even if parsing failed above; only the analytics event is skipped, and
				// the preview still receives the raw JSON string.
				LOG.i(TAG,"Get game received");
				Intent intentGame = new Intent(getActivity(), GamePreviewActivity.class);
				intentGame.putExtra("json", intent.getStringExtra("json"));
				intentGame.putExtra("identifier", m_indentifier);
				startActivity(intentGame);
			}
		}
	};

	/** 
	 * Initialization of fragment when called after tab has been Clicked
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/** 
		 * Inflates the fragment_category to be displayed 
		 */
		View rootView = inflater.inflate(R.layout.fragment_categories, container, false);

		/** 
		 * Initializing the ServerWrapper to forward requests
		 */
		m_server = new ServerWrapper(getActivity());
		return rootView;
	}

	@Override
	public void onResume()
	{		
		super.onResume();
		// Runs on every resume, so returning to the fragment reloads the list from the server.
		m_server.ServerRequest(ServerWrapper.ServerCall.GET_GAMES);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		IntentFilter filter = new IntentFilter();
		filter.addAction("GetGames");
		filter.addAction("GetGame");

		if(getActivity() == null)
		{
			LOG.e(TAG, "Activity Null");
		}

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
		// The row container is looked up here rather than in onCreateView, so PopulateLayout
		// depends on onStart having run first.
		m_layout=(LinearLayout) getView().findViewById(R.id.ServerGames);
	}

	@Override
	public void onStop()
	{
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onStop();
	}

	/**
	 * Creates the detailed icons in rows according to the screen width
	 * @param list
	 */
	void PopulateLayout(GamesList<GameAvatar> list)
	{
		if(list != null)
		{
			// Clears the previous tiles so a repeated refresh does not append duplicates.
			m_layout.removeAllViewsInLayout();

			DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
			// Screen width converted from pixels to dp, the unit of the fixed tile budget below.
			float dpWidth  = displayMetrics.widthPixels / displayMetrics.density;
			int totalW = 0;

			LinearLayout row = new LinearLayout(getActivity());
			// At most 12 tiles are shown, however many games the list holds.
			for(int i = 0; i < 12 && i < list.Size(); i++)
			{
				CreateIcon(list.GetGame(i),row);
				// Each tile is counted as 120 dp; CreateIcon's return value is not used for this.
				int tmp = 120;

				totalW+=tmp;
				// A row closes after a tile once the running width passes the screen width minus
				// one tile. For a 360 dp screen: 120 and 240 do not exceed 240, but 360 does, so
				// rows hold three tiles.
				if(totalW > dpWidth -tmp)
				{
					totalW = 0;
					LOG.i(TAG, "Creating new row");
					m_layout.addView(row);
					row = new LinearLayout(getActivity());
					row.setLayoutParams( new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
			// Adds the last row, which is empty if the final tile had just closed a row.
			m_layout.addView(row, new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/***
	 * Creates a single icon from avatar inflater and fills it with data
	 * @param avatar
	 * @param layout
	 * @return
	 */
	@SuppressLint("InflateParams")
	private int CreateIcon(final GameAvatar avatar, ViewGroup layout)
	{
		// The casts below expect avatar_game to hold an ImageButton first and then a LinearLayout
		// whose first child is a TextView; reordering the layout breaks them.
		LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.avatar_game, null);
		ImageButton child =  (ImageButton)ll.getChildAt(0);
		LinearLayout textLayout = (LinearLayout)ll.getChildAt(1);
		TextView txtCategory = (TextView)textLayout.getChildAt(0);

		// Specify the layout size
		float scale = getActivity().getResources().getDisplayMetrics().density;
		// Converts dp to pixels, rounding to the nearest pixel. For example, at density 2.0, 110
		// dp becomes 220.5, which is truncated to 220.
		int pixelsW = (int) (110 * scale + 0.5f);
		int pixelsH = (int) (160 * scale + 0.5f);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels, not dp, so the gaps shrink on dense screens.
		params.setMargins(20, 0, 0, 20);

		/** Setup the bitmap */
		DownloadImageTask b = new DownloadImageTask(getActivity(), child, avatar.GetIconId());
		// Loads the icon into the button in the background; the tile appears before the image
		// does.
		b.execute(avatar.GetIconId());

		txtCategory.setText(avatar.GetName());

		ll.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				// The reply arrives later as a "GetGame" broadcast; the id stored next is what the
				// receiver forwards with it.
				m_server.ServerRequest(ServerWrapper.ServerCall.GET_GAME,avatar.GetGameId());
				m_indentifier = avatar.GetGameId();
				SoundManager.Play(SoundManager.e_sfx.BUTTON_CLICK);
			}
		});

		layout.addView(ll, params);
		return pixelsW;
	}
}
