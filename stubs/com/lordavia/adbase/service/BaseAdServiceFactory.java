// Stand-in for the ad SDK's BaseAdServiceFactory (com.lordavia.adbase); no ads are served.
package com.lordavia.adbase.service;

import android.app.Application;

public interface BaseAdServiceFactory {
    enum AdPlatform {
        Default, GDT
    }

    void init(Application application);

    BaseAdService getAdService(AdPlatform platform);

    AdSettings getAdSettings(AdPlatform platform);

    SplashAdService getSplashAdService(AdPlatform platform);

    InterstitialAdService getInterstitialAdService(AdPlatform platform);

    BannerAdService getBannerAdService(AdPlatform platform);
}
