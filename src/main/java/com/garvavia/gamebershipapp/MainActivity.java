/*
 * Starts the app's managers, listens on the local broadcast bus for AddUser, Login, Logout and
 * WrongUser, and then takes one of two paths. With no network it lists the offline games;
 * otherwise it runs the version check and wires the tab buttons to fragments shown in the
 * container. When SessionManager.Start returns true the user loads at once. Otherwise
 * SignupActivity opens, and the user loads later, when the Login broadcast reaches the receiver.
 * TrackingManager is told of each lifecycle step.
 */
package com.garvavia.gamebershipapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.CallbackManager;
import com.garvavia.gamebershipapp.managers.DownloadApkManager;
import com.garvavia.gamebershipapp.managers.OfflineGameManager;
import com.garvavia.gamebershipapp.managers.ProfileManager;
import com.garvavia.gamebershipapp.managers.SessionManager;
import com.garvavia.gamebershipapp.managers.SoundManager;
import com.garvavia.gamebershipapp.managers.TrackingManager;
import com.garvavia.gamebershipapp.notifications.LocalNotification;
import com.garvavia.gamebershipapp.server.ServerWrapper;
import com.garvavia.gamebershipapp.utils.ConnectionDetector;
import com.garvavia.gamebershipapp.utils.LOG;
import com.garvavia.gamebershipapp.utils.VersionUpdater;
import com.garvavia.gamebershipapp.utils.Versioner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The start: sets the app's managers going, sends a new user to sign up, and shows the games tabs,
 * or, with no network, the games saved for offline play.
 */
public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";

	/** The activity that VersionUpdater's dialogs show on. */
	public static Activity aParent;
	public static CallbackManager callbackManager;

	private ServerWrapper m_server;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		aParent = this;
		// Created before any activity result can arrive, because onActivityResult forwards every
		// result to it.
		callbackManager = CallbackManager.Factory.create();
		m_server = new ServerWrapper(this);

		new Versioner(this);
		SoundManager.Init(this);
		ProfileManager.Start(this);
		DownloadApkManager.Load(this);
		new OfflineGameManager(this);
		LocalNotification.SetRememberPush(this);

		// Registered before the network check, so the receiver is live on the offline path too;
		// onDestroy removes it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("AddUser");
		filter.addAction("Login");
		filter.addAction("Logout");
		filter.addAction("WrongUser");
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

		// With no network only the offline list is set up: no version check, no tab listeners and
		// no session start.
		if (!ConnectionDetector.isConnectingToInternet(this)) {
			ShowOfflineGames();
			return;
		}
		new VersionUpdater(this).Update();

		SetTab(R.id.tabTodos, TodosFragment.class);
		SetTab(R.id.tabPopular, CategoriesScreenFragmentPopular.class);
		SetTab(R.id.tabDiscover, CategoriesScreenFragmentDiscover.class);
		SetTab(R.id.tabCategory, CategoryFragment.class);
		SetTab(R.id.tabBuscar, BuscarFragment.class);
		// The search button and the search tab both open a fresh BuscarFragment.
		SetTab(R.id.btnSearch, BuscarFragment.class);
		SetTab(R.id.tabFeed, FeedFragmentActivity.class);
		findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_server.ServerRequest(ServerWrapper.ServerCall.LOGOUT);
			}
		});

		// True loads the user now; false opens sign-up, and loading then waits for the Login
		// broadcast.
		if (SessionManager.getInstance().Start(this)) {
			LoadUser();
		} else {
			startActivity(new Intent(this, SignupActivity.class));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		TrackingManager.getInstance().OnStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackingManager.getInstance().OnResume(this);
	}

	@Override
	protected void onPause() {
		TrackingManager.getInstance().OnPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		TrackingManager.getInstance().OnStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so a destroyed activity is not called by later
		// broadcasts.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/** The profile and the referral code of the signed-in user, and the games tab afresh. */
	void LoadUser() {
		m_server.ServerRequest(ServerWrapper.ServerCall.GET_USER);
		m_server.ServerRequest(ServerWrapper.ServerCall.GET_REFERRAL);
		ShowTab(new TodosFragment());
	}

	/**
	 * Each click builds a new fragment through Class.newInstance, so every class passed needs an
	 * accessible no-argument constructor. A failure is only logged, and the shown tab stays as it
	 * was.
	 */
	void SetTab(int buttonId, final Class<? extends Fragment> tab) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ShowTab(tab.newInstance());
				} catch (Exception e) {
					LOG.e(TAG, e.toString());
				}
			}
		});
	}

	void ShowTab(Fragment tab) {
		// commitAllowingStateLoss lets the swap go through even after the activity's state has
		// been saved, as when LoadUser runs from a broadcast. That transaction may then be lost on
		// restore.
		getFragmentManager().beginTransaction().replace(R.id.container, tab).commitAllowingStateLoss();
	}

	/**
	 * Hides the tab bar and shows the saved games by name. List position i maps to
	 * OfflineGameManager index i, which the click handler relies on.
	 */
	void ShowOfflineGames() {
		findViewById(R.id.tabs).setVisibility(View.GONE);
		findViewById(R.id.offlineTitle).setVisibility(View.VISIBLE);
		ListView list = (ListView) findViewById(R.id.offlineList);
		list.setVisibility(View.VISIBLE);

		List<String> names = new ArrayList<String>();
		for (int i = 0; i < OfflineGameManager.GetArray().length(); i++) {
			// A game without a name gets "" from optString, so it still has a row and the
			// positions stay aligned.
			names.add(OfflineGameManager.GetIndex(i).optString("name"));
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The preview gets the saved game's full JSON plus its identifier as a separate
				// extra.
				JSONObject game = OfflineGameManager.GetIndex(position);
				Intent intentGame = new Intent(MainActivity.this, GamePreviewActivity.class);
				intentGame.putExtra("json", game.toString());
				intentGame.putExtra("identifier", game.optString("identifier"));
				startActivity(intentGame);
			}
		});
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// AddUser logs the new account in with the session's JSON and Login loads the user.
			// Any other action, Logout or WrongUser, sends the user back to sign-up.
			String action = intent.getAction();
			LOG.i(TAG, "Received " + action);
			if (action.equals("AddUser")) {
				m_server.ServerRequest(ServerWrapper.ServerCall.LOGIN,
						SessionManager.getInstance().GetJson());
			} else if (action.equals("Login")) {
				LoadUser();
			} else {
				startActivity(new Intent(MainActivity.this, SignupActivity.class));
			}
		}
	};
}
