// Stand-in for the Appboy SDK's in-app message manager, which cannot be had here: keeps the
// registered activity and logs each call.
package com.appboy.ui.inappmessage;

import android.app.Activity;
import android.util.Log;

public class AppboyInAppMessageManager {
    private static final String TAG = "AppboyInAppMessageMgr";
    private static final AppboyInAppMessageManager INSTANCE = new AppboyInAppMessageManager();

    private Activity registeredActivity;

    public static AppboyInAppMessageManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerInAppMessageManager(Activity activity) {
        registeredActivity = activity;
        Log.i(TAG, "register " + activity);
    }

    public synchronized void unregisterInAppMessageManager(Activity activity) {
        if (registeredActivity == activity)
            registeredActivity = null;
        Log.i(TAG, "unregister " + activity);
    }

    public synchronized Activity getRegisteredActivity() {
        return registeredActivity;
    }
}
