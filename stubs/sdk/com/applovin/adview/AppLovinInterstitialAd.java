// Stand-in for the AppLovin ad SDK's interstitial ads, which cannot be had here: no ad is ever
// ready, so the dialog's show() displays nothing and never calls its listener.
package com.applovin.adview;

import android.content.Context;
import android.util.Log;

import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    private static final String TAG = "AppLovinInterstitialAd";

    public static boolean isAdReadyToDisplay(Context context) {
        return false;
    }

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog() {
            @Override
            public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
                Log.i(TAG, "setAdDisplayListener (never called back: no ads here)");
            }

            @Override
            public void show() {
                Log.i(TAG, "show: no ad to display");
            }
        };
    }
}
