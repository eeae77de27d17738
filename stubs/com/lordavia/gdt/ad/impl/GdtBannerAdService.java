// Stand-in for the GDT (Tencent) ad SDK's banner service; no ads are served, slots are ignored.
package com.lordavia.gdt.ad.impl;

import android.app.Application;

import com.lordavia.adbase.service.BannerAdService;
import com.lordavia.adbase.service.model.AdSlot;

public class GdtBannerAdService implements BannerAdService {
    public GdtBannerAdService(boolean debug, Application application, String appId) {
    }

    @Override
    public void addSlot(AdSlot slot) {
    }
}
