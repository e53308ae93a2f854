// Stand-in for the AppLovin ad SDK's display listener, which cannot be had here.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
