/*
 * Popular tab that requests the game list on every resume and shows at most 18 games as tappable
 * icons in wrapping rows. Replies come back as local broadcasts. GetGames rebuilds the grid from a
 * newly parsed list, and GetGame logs a preview event and starts the preview activity. Tapping an
 * icon sends a GET_GAME request, plays a click sound and stores the tapped id for that preview.
 * The receiver lives between onStart and onStop, and onStart also finds the row container, so it
 * must run before any redraw.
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

public class CategoriesScreenFragmentPopular extends Fragment {

	private static final String TAG = "CategoryPopularFragment";
	
	private LinearLayout m_layout;
	
	/**
	 * Shared by all instances and replaced by each onCreateView, so click handlers use the wrapper
	 * created last.
	 */
	private static ServerWrapper m_server = null;
	
	/**
	 * Id of the last tapped game, passed to the preview instead of anything from the response;
	 * null until an icon is tapped.
	 */
	private String m_indentifier;
	
	  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	// Must be tested before GetGame, because contains matches GetGame inside GetGames
	        	// as well.
	        	if(intent.getAction().contains("GetGames"))
	        	{
	                // Get extra data included in the Intent
	                String message = intent.getStringExtra("json");
	                
	                // Built anew for each reply; if the JSON is malformed, the catch skips the
	                // redraw and the previous icons remain.
	                GamesList<GameAvatar> m_gameManager =  new GamesList<GameAvatar>(GameAvatar.class);
	                
	                try {
	                    m_gameManager.Clear();
	                    JSONObject json = new JSONObject(message);
	                    m_gameManager.ParseJson(json);

		                PopulateLayout(m_gameManager);
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	        	}else if(intent.getAction().contains("GetGame"))
	        	{
                    GameInformation info = new GameInformation();
                    try {
                        JSONObject jsonO = new JSONObject(intent.getStringExtra("json"));
                        info.ParseJson(jsonO);
                        
                        Map<String, String> tmpMap = new Hashtable<String, String>();
                        tmpMap.put("name", info.GetPackName());
                        FlurryAgent.logEvent("Menu_Preview", tmpMap);
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } 
	                LOG.i(TAG, "Get game received");
		                // Outside the try, so the preview starts even when the reply could not be
		                // parsed.
		                Intent intentGame = new Intent(getActivity(), GamePreviewActivity.class);
		                intentGame.putExtra("json", intent.getStringExtra("json"));
		                intentGame.putExtra("identifier", m_indentifier);
		                startActivity(intentGame);
		                
	        	}
	        }
	    };
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_categories_screen_popular, container, false);
        
		m_server = new ServerWrapper(getActivity());
		
		return rootView;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Every resume triggers a new fetch; the grid is redrawn only when the GetGames broadcast
	    // arrives.
	    m_server.ServerRequest(ServerWrapper.ServerCall.GET_GAMES);
	}

	@Override
	public void onStart() {
	    super.onStart();
	    
        IntentFilter filter = new IntentFilter();
        filter.addAction("GetGames");
        filter.addAction("GetGame");
        if(getActivity() == null)
        {
            LOG.e(TAG, "Activity Null");
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
               filter);
	    
	    // PopulateLayout writes into this container, so it has to be found before the first
	    // broadcast is handled.
	    m_layout = (LinearLayout) getView().findViewById(R.id.ServerGames);
	}
	
    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }
	
	//Draw the games on the screen
	void PopulateLayout(GamesList<GameAvatar> list)
	{
		
		if(list != null)
		{
	        
	        m_layout.removeAllViewsInLayout();
        	
        	DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        	float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        	int totalW = 0;
        	
        	LinearLayout row = new LinearLayout(getActivity());
    		// Caps the grid at 18 games, so a list of 20 shows only the first 18. With a 360 dp
    		// wide screen the limit is 240, so the third icon reaches 360 and closes each row; 18
    		// games give six full rows plus an empty row added after the loop.
    		for(int i = 0; i < 18 && i < list.Size(); i++)
    		{
    			
    			CreateIcon(list.GetGame(i), row);
    			totalW += 120;
    			if(totalW > dpWidth - (120))
    			{
    				totalW = 0;
    				LOG.i(TAG, "Creating new row");
    				m_layout.addView(row);
    				row = new LinearLayout(getActivity());
    				row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    			}

    		}
    		m_layout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
		}
		
	}
	
	  //Add a game to the screen (download the icon, set the name, build the click callback)
    @SuppressLint("InflateParams")
    private int CreateIcon(final GameAvatar avatar, ViewGroup layout) {
        
        // Fetched by index and cast, so avatar_game must keep the button first and the label's
        // layout second; inflated without a parent so the params below take effect.
        LinearLayout gameLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(
                R.layout.avatar_game, null);
        ImageButton gameButton = (ImageButton) gameLayout.getChildAt(0);
        LinearLayout textLayout = (LinearLayout) gameLayout.getChildAt(1);
        TextView bottomText = (TextView) textLayout.getChildAt(0);

        float scale = getActivity().getResources().getDisplayMetrics().density;
        // 110 dp converted to pixels with half-up rounding, for example 165 at density 1.5; this
        // is what the method returns.
        int pixelsW = (int) (110 * scale + 0.5f);
        @SuppressWarnings("unused")
        int pixelsH = (int) (160 * scale + 0.5f);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // In pixels: 20 on the left and 20 below each icon.
        params.setMargins(20, 0, 0, 20);

        new DownloadImageTask(getActivity(), gameButton, avatar.GetIconId())
                .execute(avatar.GetIconId());

        bottomText.setText(avatar.GetName());

        // Set the event
        gameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Send signal to server
                m_server.ServerRequest(ServerWrapper.ServerCall.GET_GAME, avatar.GetGameId());
                // Read later by the GetGame branch as the preview identifier, so it tracks the
                // most recent tap.
                m_indentifier = avatar.GetGameId();
                SoundManager.Play(SoundManager.e_sfx.BUTTON_CLICK);
            }
        });

        layout.addView(gameLayout, params);

        return pixelsW;
    }
}
