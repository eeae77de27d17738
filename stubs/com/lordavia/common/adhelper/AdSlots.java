// Stand-in for the ad helper's AdSlots: the app's ad positions (set by AdServiceFactory); never an ad.
package com.lordavia.common.adhelper;

import android.view.View;

import com.lordavia.adbase.service.BannerAdService;
import com.lordavia.adbase.service.model.AdSlot;

public class AdSlots {
    public static AdSlot fixedSlot;
    public static AdSlot largeSlot;
    public static AdSlot smallSlot;
    public static AdSlot exitSlot;

    private static final AdSlots instance = new AdSlots();

    public static AdSlots getInstance() {
        return instance;
    }

    /**
     * No ad: null, and the listener is never called.
     */
    public View getAdView(AdSlot slot, BannerAdService.Listener listener) {
        return null;
    }
}
