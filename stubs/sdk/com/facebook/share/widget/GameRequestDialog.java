// Stand-in for the Facebook SDK's game request dialog, which cannot be had here: it only
// records the callback it is given.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public class GameRequestDialog {
    public static class Result {
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        if (callbackManager instanceof CallbackManager.Recording)
            ((CallbackManager.Recording) callbackManager).register(callback);
    }
}
