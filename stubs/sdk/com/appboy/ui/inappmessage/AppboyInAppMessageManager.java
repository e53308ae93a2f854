// Stand-in for the Appboy SDK's in-app message manager, which cannot be had here: logs each
// call.
package com.appboy.ui.inappmessage;

import android.app.Activity;
import android.util.Log;

public class AppboyInAppMessageManager {
    private static final String TAG = "AppboyInAppMessageMgr";
    private static final AppboyInAppMessageManager INSTANCE = new AppboyInAppMessageManager();

    public static AppboyInAppMessageManager getInstance() {
        return INSTANCE;
    }

    public void registerInAppMessageManager(Activity activity) {
        Log.i(TAG, "register " + activity);
    }

    public void unregisterInAppMessageManager(Activity activity) {
        Log.i(TAG, "unregister " + activity);
    }
}
