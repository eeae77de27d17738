// Stand-in for the GDT (Tencent) ad SDK's interstitial service; no ads are served.
package com.lordavia.gdt.ad.impl;

import android.app.Application;

import com.lordavia.adbase.service.InterstitialAdService;

public class GdtInterstitialAdService implements InterstitialAdService {
    public GdtInterstitialAdService(boolean debug, Application application, String appId) {
    }
}
