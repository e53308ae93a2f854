/*
 * Forwards Activity lifecycle events to the Flurry and Appboy SDKs through one lazily created
 * instance. OnStart and OnStop open and close the analytics sessions. OnResume and OnPause
 * register and unregister Appboy's in-app message display for that Activity.
 */
package com.garvavia.gamebershipapp.managers;

import android.app.Activity;
import android.content.Context;

import com.appboy.Appboy;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.Constants;
import com.garvavia.gamebershipapp.utils.LOG;

public class TrackingManager {

    private static TrackingManager instance = null;
    public static TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }

        return instance;
    }

    /**
     * pContext must be an Activity, because every method casts it and any other Context throws
     * ClassCastException.
     */
    public void OnStart(Context pContext) {
        FlurryAgent.setLogEnabled(LOG.LOG_ENABLED);
        // Flurry is initialised again on every OnStart, using the key from Constants.
        FlurryAgent.init(pContext, Constants.FLURRY_KEY);
        FlurryAgent.onStartSession(pContext);
        Appboy.getInstance(pContext).openSession((Activity) pContext);
    }

    public void OnStop(Context pContext) {
        FlurryAgent.onEndSession(pContext);
        Appboy.getInstance(pContext).closeSession((Activity) pContext);
    }

    public void OnResume(Context pContext) {
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager((Activity) pContext);
    }

    public void OnPause(Context pContext) {
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager((Activity) pContext);
    }
}
