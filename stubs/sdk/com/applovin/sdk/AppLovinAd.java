// Stand-in for the AppLovin ad SDK's ad type, which cannot be had here.
package com.applovin.sdk;

public interface AppLovinAd {
}
