// Stand-in for the Facebook SDK's share dialog, which cannot be had here: it can always "show",
// which logs the link content and keeps the last one shown for the tests.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    /** The content of the last show() call, or null. */
    public static volatile ShareLinkContent lastShown;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void show(ShareLinkContent content) {
        lastShown = content;
        Log.i("ShareDialog", "show " + content + " from " + activity);
    }

    /**
     * Dropped; the SDK reports each share's result to it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
    }
}
