/*
 * Shows the Appboy feed layout and ties an Appboy session to the fragment's lifecycle. onStart
 * opens a session and, when openSession returns true, flags a refresh. onResume registers the
 * in-app message manager and then requests at most one refresh per flagged start. onPause
 * unregisters the manager, and onStop closes the session.
 */
package com.garvavia.gamebershipapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appboy.Appboy;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;

public class FeedFragmentActivity extends Fragment {

	protected static final String TAG = FeedFragmentActivity.class.getSimpleName();
	private boolean mRefreshData;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.com_appboy_feed_activity, container, false);			

		return rootView;
	}
	
    @Override
    public void onStart() {
        super.onStart();
        if(Appboy.getInstance(getActivity()).openSession(getActivity())) {
            mRefreshData = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(getActivity());
        // Cleared after one request, so a later resume without a new session does not refresh
        // again.
        if(mRefreshData) {
            Appboy.getInstance(getActivity()).requestInAppMessageRefresh();
            mRefreshData = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        Appboy.getInstance(getActivity()).closeSession(getActivity());
    }

}
