// Stand-in for the ad helper's AdManager: no ads are loaded or shown; a banner is an empty view.
package com.lordavia.common.adhelper;

import android.app.Activity;
import android.content.Context;

import com.lordavia.adbase.service.AdSettings;
import com.lordavia.lib.core.BannerAdView;
import com.lordavia.lib.core.ad.AdSize;

public class AdManager {
    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public void registerActivity(Activity activity) {
    }

    public void addListener(Activity activity, AdSettings.Listener listener) {
    }

    public void removeListener(Activity activity, AdSettings.Listener listener) {
    }

    public void preloadAds(Context context) {
    }

    public void showAd(Activity activity) {
    }

    public BannerAdView createBanner(Activity activity, AdSize size, String placementId) {
        return new BannerAdView(activity);
    }
}
