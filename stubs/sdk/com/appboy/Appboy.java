// Stand-in for the Appboy engagement SDK, which cannot be had here: one instance that keeps the
// session state, the number of in-app message refreshes and the current user, and logs each call.
package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Appboy {
    private static final String TAG = "Appboy";
    private static Appboy instance;

    private boolean sessionOpen;
    private int inAppMessageRefreshCount;
    private AppboyUser currentUser = new AppboyUser(null);

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null)
            instance = new Appboy();
        return instance;
    }

    /** For tests: drop the instance so the next getInstance starts afresh. */
    public static synchronized void reset() {
        instance = null;
    }

    public synchronized boolean openSession(Activity activity) {
        boolean opened = !sessionOpen;
        sessionOpen = true;
        Log.i(TAG, "openSession " + activity + " -> " + opened);
        return opened;
    }

    public synchronized boolean closeSession(Activity activity) {
        boolean closed = sessionOpen;
        sessionOpen = false;
        Log.i(TAG, "closeSession " + activity + " -> " + closed);
        return closed;
    }

    public synchronized void requestInAppMessageRefresh() {
        inAppMessageRefreshCount++;
        Log.i(TAG, "requestInAppMessageRefresh #" + inAppMessageRefreshCount);
    }

    public synchronized boolean changeUser(String userId) {
        Log.i(TAG, "changeUser " + userId);
        if (userId != null && userId.equals(currentUser.getUserId()))
            return false;
        currentUser = new AppboyUser(userId);
        return true;
    }

    public synchronized AppboyUser getCurrentUser() {
        return currentUser;
    }

    public synchronized boolean isSessionOpen() {
        return sessionOpen;
    }

    public synchronized int getInAppMessageRefreshCount() {
        return inAppMessageRefreshCount;
    }
}
