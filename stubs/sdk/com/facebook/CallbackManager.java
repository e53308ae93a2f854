// Stand-in for the Facebook SDK's callback manager, which cannot be had here: no Facebook dialog
// ever runs, so it only logs the activity results passed to it.
package com.facebook;

import android.content.Intent;
import android.util.Log;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    Log.i("CallbackManager", "onActivityResult " + requestCode + " " + resultCode);
                    return false;
                }
            };
        }
    }
}
