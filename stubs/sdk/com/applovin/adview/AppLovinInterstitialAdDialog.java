// Stand-in for the AppLovin ad SDK's interstitial dialog, which cannot be had here.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAdDisplayListener;

public interface AppLovinInterstitialAdDialog {
    void setAdDisplayListener(AppLovinAdDisplayListener listener);

    void show();
}
