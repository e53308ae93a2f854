/*
 * Search screen that sends the typed query to the server and lays out the returned games as
 * tappable icons in wrapping rows. Results arrive as local broadcasts. A Search broadcast refills
 * the shared static game list and redraws it, and a GetGame broadcast opens the preview activity.
 * Tapping an icon requests that game's details, which come back through the same receiver. onStart
 * must run before any redraw, because it looks up the row container and wires up the search field
 * and button.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.games.GameAvatar;
import com.garvavia.gamebershipapp.games.GameInformation;
import com.garvavia.gamebershipapp.games.GamesList;
import com.garvavia.gamebershipapp.server.ServerWrapper;
import com.garvavia.gamebershipapp.utils.DownloadImageTask;
import com.garvavia.gamebershipapp.utils.LOG;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuscarFragment extends Fragment {

    private static final String TAG = "BuscarFragment";
    private ServerWrapper m_server;

    /**
     * Static, so the last search results outlive this fragment instance and are drawn again by
     * onResume when the screen comes back.
     */
    static GamesList<GameAvatar> m_gameManager = new GamesList<GameAvatar>(GameAvatar.class);

    private LinearLayout m_layout;

    /**
     * Registered in onStart and unregistered in onStop, so a stopped search tab does not open a
     * preview for a game tapped on another screen.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched with contains, so any action string containing Search takes this
            // branch, and it is tested before GetGame.
            if (intent.getAction().contains("Search")) {
                // Get extra data included in the Intent
                String message = intent.getStringExtra("json");
                try {
                    // Emptied before parsing so the shared list reflects only this response; on
                    // malformed JSON the catch skips the redraw and the screen keeps its old
                    // icons.
                    m_gameManager.Clear();
                    JSONObject json = new JSONObject(message);
                    m_gameManager.ParseJson(json);

                    PopulateLayout(m_gameManager);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().contains("GetGame")) {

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
                // Runs whether or not parsing succeeded, because it sits outside the try; the raw
                // JSON is forwarded unchanged and the identifier comes from the parsed info.
                Intent intentGame = new Intent(getActivity(), GamePreviewActivity.class);
                intentGame.putExtra("json", intent.getStringExtra("json"));
                intentGame.putExtra("identifier", info.GetGameId());
                startActivity(intentGame);
            }
        }
    };

    ImageButton btnSearch;

    EditText editText;

    View.OnClickListener searchHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Search();
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        // A new wrapper per created view; Search and the icon click handlers both use it, so they
        // only work after onCreateView.
        m_server = new ServerWrapper(getActivity());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws from the static list, so returning to the tab shows the previous results without
        // a new request; m_layout is already set because onStart precedes onResume.
        PopulateLayout(m_gameManager);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("Search");
        filter.addAction("GetGame");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

        m_layout = (LinearLayout) getView().findViewById(R.id.ServerGames);

        // The search field and button are looked up on the activity, not on this fragment's root
        // view, so they must exist in the hosting activity's layout.
        editText = (EditText) getActivity().findViewById(R.id.fldSearch);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Returning true for the send action marks it as consumed, so the keyboard's
                // default handling is skipped; every other action returns false.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    handled = true;
                }

                return handled;
            }
        });

        btnSearch = (ImageButton) getActivity().findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(searchHandler);
    }

    @Override
    public void onStop() {
        // Removed before super.onStop, pairing with the registration in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onStop();
    }

    /**
     * Same as Search(); the view argument is ignored.
     */
    public void Search(View v) {
        Search();
    }

    public void Search() {
        try {
            // The query is URL-encoded as UTF-8, so typing red car sends ?q=red+car; the screen
            // only changes when a Search broadcast later reaches the receiver.
            m_server.ServerRequest(ServerWrapper.ServerCall.SEARCH,
                    "?q=" + URLEncoder.encode(editText.getText().toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the container from scratch, counting each icon as 120 dp and closing a row once the
     * total passes the screen width in dp minus 120. On a 1080 px screen at density 3, dpWidth is
     * 360 and the limit 240, so the third icon brings the total to 360 and closes the row, giving
     * three icons per row. A null list leaves the screen as it is.
     */
    void PopulateLayout(GamesList<GameAvatar> list) {

        if (list != null) {

            m_layout.removeAllViewsInLayout();

            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
            int totalW = 0;

            LinearLayout row = new LinearLayout(getActivity());
            for (int i = 0; i < list.Size(); i++) {

                CreateIcon(list.GetGame(i), row);
                totalW += 120;
                if (totalW > dpWidth - (120)) {
                    totalW = 0;
                    LOG.i(TAG, "Creating new row");
                    m_layout.addView(row);
                    row = new LinearLayout(getActivity());
                    // Later rows get WRAP_CONTENT params here; the first row has none, so the
                    // container's defaults apply when it is added inside the loop.
                    row.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }

            }
            // The last row is always added, so an empty list, or a count that exactly fills the
            // rows, leaves one empty row at the end.
            m_layout.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

        }

    }

    /**
     * Inflates one avatar_game view, starts its icon download, labels it and adds it to the given
     * row. The button must stay child 0, and a layout holding the label must stay child 1, since
     * both are fetched by index and cast. Returns 110 dp in pixels, rounded by adding 0.5 and
     * truncating: density 1.5 gives 165.5, so 165.
     */
    @SuppressLint("InflateParams")
    private int CreateIcon(final GameAvatar avatar, ViewGroup layout) {

        // Inflated without a parent, so the root's own layout attributes are dropped and the
        // params built below apply when it is added.
        LinearLayout gameLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.avatar_game, null);
        ImageButton gameButton = (ImageButton) gameLayout.getChildAt(0);
        LinearLayout textLayout = (LinearLayout) gameLayout.getChildAt(1);
        TextView bottomText = (TextView) textLayout.getChildAt(0);

        float scale = getActivity().getResources().getDisplayMetrics().density;
        int pixelsW = (int) (110 * scale + 0.5f);
        @SuppressWarnings("unused")
        int pixelsH = (int) (160 * scale + 0.5f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, not dp: 20 px on the left only.
        params.setMargins(20, 0, 0, 0);

        // The icon loads asynchronously into the button, while the name is set immediately below.
        new DownloadImageTask(getActivity(), gameButton, avatar.GetIconId()).execute(avatar.GetIconId());

        bottomText.setText(avatar.GetName());

        // Set the event
        gameLayout.setOnClickListener(new View.OnClickListener() {
            // Only requests the game; the preview opens later, in the receiver's GetGame branch,
            // when that broadcast arrives.
            public void onClick(View arg0) {
                // Send signal to server
                m_server.ServerRequest(ServerWrapper.ServerCall.GET_GAME, avatar.GetGameId());
            }
        });

        layout.addView(gameLayout, params);

        return pixelsW;
    }

}
