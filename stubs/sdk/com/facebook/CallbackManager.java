// Stand-in for the Facebook SDK's callback manager, which cannot be had here: the one made by
// Factory.create() records the callbacks registered on it and the activity results passed to it.
package com.facebook;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Recording();
        }
    }

    /** The implementation handed out by Factory.create(). */
    class Recording implements CallbackManager {
        public final List<FacebookCallback<?>> callbacks = new ArrayList<FacebookCallback<?>>();
        public int activityResults;

        public void register(FacebookCallback<?> callback) {
            callbacks.add(callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            activityResults++;
            Log.i("CallbackManager", "onActivityResult " + requestCode + " " + resultCode);
            return false; // no Facebook dialog ever runs here, so no result is ours
        }
    }
}
