/*
 * Shows three horizontal game lists and opens a game preview when a game's details arrive.
 * onCreateView asks the server for the game list; the broadcast receiver, registered in onStart
 * and unregistered in onStop, fills the main and featured lists from a "GetGames" reply plus a
 * vote-only list from a bundled asset, and opens GamePreviewActivity on a "GetGame" reply. Tapping
 * a downloadable game requests its details and stores the id and download flag in fields that the
 * "GetGame" handler later reads; tapping a vote-only game opens a vote dialog. onResume toggles
 * the membership panels and handles a pending game id left in the static loadGame.
 */
package com.garvavia.gamebershipapp;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.adapter.ImageAvatarAdapter;
import com.garvavia.gamebershipapp.games.GameAvatar;
import com.garvavia.gamebershipapp.games.GameInformation;
import com.garvavia.gamebershipapp.games.GamesList;
import com.garvavia.gamebershipapp.managers.ProfileManager;
import com.garvavia.gamebershipapp.managers.SoundManager;
import com.garvavia.gamebershipapp.popups.BuyMembership;
import com.garvavia.gamebershipapp.popups.GameVote;
import com.garvavia.gamebershipapp.popups.InsertReferalCode;
import com.garvavia.gamebershipapp.server.ServerWrapper;
import com.garvavia.gamebershipapp.utils.DownloadImageTask;
import com.garvavia.gamebershipapp.utils.HorizontalListView;
import com.garvavia.gamebershipapp.utils.JsonUtil;
import com.garvavia.gamebershipapp.utils.LOG;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodosFragment extends Fragment 
{
	private static final String TAG = "TodosFragment";
	/**
	 * Holds the id of the last requested game so the "GetGame" reply can be passed on with it; a
	 * later tap overwrites it before an earlier reply arrives.
	 */
	private String m_indentifier;
	private Boolean m_canDownload = true;
	/**
	 * Static, so it is shared by every instance and replaced each time onCreateView runs; the
	 * click listeners and onResume use whichever server was created last.
	 */
	private static ServerWrapper m_server = null;
	private LinearLayout ll_member;
	private LinearLayout ll_free;
	
	/**
	 * Any non-null value is consumed on the next onResume, which requests that game once and then
	 * clears it.
	 */
	public static String loadGame = null;
	
	private HorizontalListView listview;
	private HorizontalListView listviewVote;
	private HorizontalListView listviewFeatured;
	
	public TodosFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_todos, container, false);
		
		m_server = new ServerWrapper(getActivity());
		
		listview = (HorizontalListView) rootView.findViewById(R.id.listview);
		listviewVote = (HorizontalListView) rootView.findViewById(R.id.listview2);
		listviewFeatured = (HorizontalListView) rootView.findViewById(R.id.listviewfeatured);
		
		ll_member = (LinearLayout)rootView.findViewById(R.id.ll_member);
		ll_free = (LinearLayout)rootView.findViewById(R.id.ll_free);
		ll_free.setClickable(true);
		// Tapping the free-user panel opens the membership purchase dialog.
		ll_free.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) 
			{
				DialogFragment newFragment = new BuyMembership();
				newFragment.show(getFragmentManager(), "dialog");	
			}
		});

		// The answer is handled in mMessageReceiver under the "GetGames" action, which fills all
		// three lists.
		m_server.ServerRequest(ServerWrapper.ServerCall.GET_GAMES);
		
		return rootView;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// When the flag is off, both panels keep the visibility set in the layout; when on,
		// premium users see ll_member and others see ll_free.
		if( Constants.showBuyMembership )
		{
			ll_member.setVisibility( ProfileManager.mPremium ? View.VISIBLE : View.GONE);
			ll_free.setVisibility( !ProfileManager.mPremium ? View.VISIBLE : View.GONE);
		}
		
		if (loadGame != null)
		{
			// Send the request
			m_server.ServerRequest(ServerWrapper.ServerCall.GET_GAME, loadGame);
			m_indentifier = loadGame;
			// Games opened this way are always treated as downloadable, unlike vote-only entries.
			m_canDownload = true;
			loadGame = null;
		}
		
		// The referral dialog appears on every resume for as long as this flag stays true.
		if (ProfileManager.mShowReferral)
		{
			DialogFragment newFragment = new InsertReferalCode();
			newFragment.show(getFragmentManager(), "dialog");
		}
    }
	
	@Override
	public void onStart() 
	{
		super.onStart();

		//Register mMessageReceiver to receive messages.
		IntentFilter filter = new IntentFilter();
		 filter.addAction("GetGames");
		 filter.addAction("GetGame");

		if (getActivity() == null)
			LOG.e(TAG, "RAGGGEEEE");
		// LocalBroadcastManager delivers only in-process broadcasts, and since the receiver is
		// removed in onStop, replies that arrive while the fragment is stopped are dropped.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
	}

	@Override
	public void onStop() 
	{
		//Unregister mMessageReceiver.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onStop();
	}
	
	boolean ShowRedirectionPopUp()
	{
        return false;
	}
	
	/**
	 * Each listener is bound to one game and a download flag fixed at construction, so one list
	 * can mix behaviors only by mixing listeners.
	 */
	public class CustomOnClickListener implements View.OnClickListener 
	{
		GameAvatar avatar;
		Boolean canDownload;
		public CustomOnClickListener(GameAvatar t, Boolean canDown)
		{
			avatar = t;
			canDownload = canDown;
		}
		@Override
		public void onClick(View v)
		{
			// Downloadable games request their details and record the id and flag for the
			// "GetGame" handler; others open the vote dialog. The click sound plays in both cases.
			if(canDownload)
			{
				m_server.ServerRequest(ServerWrapper.ServerCall.GET_GAME, avatar.GetGameId());
				m_indentifier = avatar.GetGameId();
				m_canDownload = canDownload;
			}
			else
			{
				DialogFragment newFragment = new GameVote(avatar);
				newFragment.show(getFragmentManager(), "dialog");
			}
			SoundManager.Play(SoundManager.e_sfx.BUTTON_CLICK);
		}
	}
	
	// Our handler for received Intents.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// This check must come before the "GetGame" one, because "GetGames" also contains
			// "GetGame" and would otherwise be taken for a single-game reply.
			if(intent.getAction().contains("GetGames"))
			{
				/*******************Games*********************/
				String jsonString = intent.getStringExtra("json");

				GamesList<GameAvatar> m_gameManager = new GamesList<GameAvatar>(GameAvatar.class);
				GamesList<GameAvatar> m_gameManagerFeatured = new GamesList<GameAvatar>(GameAvatar.class);
				try 
				{
					m_gameManager.Clear();

					JSONObject json = new JSONObject(jsonString);
					m_gameManager.ParseJson(json);
					
					List<CustomOnClickListener> clicker = new ArrayList<CustomOnClickListener>();
					List<CustomOnClickListener> clicker2 = new ArrayList<CustomOnClickListener>();
					// Each parsed game gets a downloadable listener, in the same order as the
					// list, so adapter positions line up with listeners; featured ids also get a
					// second listener. For 10 games with 2 featured ids, the main list gets 10
					// listeners and the featured list 2.
					for(int i = 0; i < m_gameManager.Size(); ++i)
					{
						clicker.add(new CustomOnClickListener(m_gameManager.GetGame(i), true));

						if (isFeatured(m_gameManager.GetGame(i).GetGameId()))
						{
							clicker2.add(new CustomOnClickListener(m_gameManager.GetGame(i), true));
							m_gameManagerFeatured.Add(m_gameManager.GetGame(i));
						}
					}
					
					// Add all the items you want to be displayed
			        listview.setClicker(clicker);
					ImageAvatarAdapter adapter = new ImageAvatarAdapter(m_gameManager, clicker);
					listview.setAdapter(adapter);
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							LOG.i(TAG, "Press item pos)" + position);
						}
					});
					
			        listviewFeatured.setClicker(clicker2);
					ImageAvatarAdapter adapterFeatured = new ImageAvatarAdapter(m_gameManagerFeatured, clicker2);
					listviewFeatured.setAdapter(adapterFeatured);
					listviewFeatured.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							LOG.i(TAG, "Press item pos)" + position);
						}
					});
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				/**************Hardcoded***************/
				m_gameManager = new GamesList<GameAvatar>(GameAvatar.class);

				try 
				{
					m_gameManager.Clear();
					String myJson = JsonUtil.loadJSONFromAsset(getActivity() ,"Json/games100.json");
					LOG.e(TAG, myJson.length() + myJson);
					JSONArray json = new JSONArray(myJson);
					m_gameManager.ParseJson(json);

					List<CustomOnClickListener> clicker = new ArrayList<CustomOnClickListener>();
					for(int i = 0; i < m_gameManager.Size(); ++i)
					{
						clicker.add(new CustomOnClickListener(m_gameManager.GetGame(i), false));
					}
					
					// Add all the items you want to be displayed
					listviewVote.setClicker(clicker);
					ImageAvatarAdapter adapter = new ImageAvatarAdapter(m_gameManager, clicker);
					listviewVote.setAdapter(adapter);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			else if(intent.getAction().contains("GetGame"))
			{
				// The pack name is logged to Flurry as a "Menu_Preview" event; if parsing fails,
				// only the event is skipped and the preview still opens with the raw JSON.
				GameInformation info = new GameInformation();
				try 
				{
					JSONObject jsonO = new JSONObject(intent.getStringExtra("json"));
					info.ParseJson(jsonO);
					Map<String,String> tmpMap = new Hashtable<String,String>();
					tmpMap.put("name",info.GetPackName());
					FlurryAgent.logEvent("Menu_Preview",tmpMap);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				LOG.i(TAG, "Get game received");
				Intent intentGame = new Intent(getActivity(), GamePreviewActivity.class);
				intentGame.putExtra("json", intent.getStringExtra("json"));
				// The id and flag come from the last tap or pending loadGame, not from the reply
				// itself.
				intentGame.putExtra("identifier", m_indentifier);
				intentGame.putExtra("canDownload", m_canDownload);
				startActivity(intentGame);
			}
		}
	};
	
	/**
	 * Only these seven package ids count as featured; any other id returns false, and a null id
	 * would throw NullPointerException from the string switch.
	 */
	private Boolean isFeatured(String id)
	{
		switch(id)
		{
			case "com.garvavia.soulgate": 
				return true;
			case "com.garvavia.dragoncityfull": 
				return true;
			case "com.zamaroht.libgdx.spaceships": 
				return true;
			case "com.kimbombagames.gametosespandroid": 
				return true;
			case "com.garvavia.rox": 
				return true;
			case "com.kimbombagames.xibalba1en": 
				return true; 
			case "com.tkogamestudios.marcofabian":
				return true;
		}
		
		return false;
	}
	
	/**
	 * Clears the layout and adds one icon per game, each with a listener carrying the given flag;
	 * a null list leaves the layout untouched.
	 */
	void PopulateLayout(LinearLayout layout, GamesList<GameAvatar> games, Boolean canDownload)
	{
		if(games != null)
		{
			layout.removeAllViewsInLayout();
			for(int i = 0; i < games.Size(); ++i)
			{
				CreateIcon(layout, new CustomOnClickListener(games.GetGame(i), canDownload), games.GetGame(i));
			}
		}
	}
	
	void PopulateLayout(GamesList<GameAvatar> games){}

	@SuppressLint("InflateParams")
	private void CreateIcon(LinearLayout layout, View.OnClickListener callback, GameAvatar avatar)
	{
		// The icon layout is inflated without a parent, which the suppression covers, and its
		// first child must be the ImageButton cast below.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.avatar_game, null);
		ImageButton button = (ImageButton) ll.getChildAt(0);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels, so icons are spaced 20 px apart from the left regardless of
		// screen density.
		params.setMargins(20, 0, 0, 0);

		// The icon image is fetched asynchronously into the button, so the button is added before
		// its image has loaded.
		new DownloadImageTask(getActivity(), button, avatar.GetIconId()).execute();
		button.setOnClickListener(callback);

		layout.addView(ll, params);
	}
}
