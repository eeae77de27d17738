// Stand-in for the ad SDK's BannerAdService (com.lordavia.adbase); no ads are served.
package com.lordavia.adbase.service;

import android.view.View;

import com.lordavia.adbase.service.model.AdSlot;

public interface BannerAdService {
    void addSlot(AdSlot slot);

    interface Listener {
        boolean onAdLoaded(View adView);

        void onAdFailed();
    }
}
