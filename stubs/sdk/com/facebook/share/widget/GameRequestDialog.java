// Stand-in for the Facebook SDK's game request dialog, which cannot be had here: no request is
// ever sent, so a callback registered on it is never called.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public class GameRequestDialog {
    public static class Result {
    }

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
    }
}
