// Stand-in for the GDT (Tencent) ad SDK's splash service; no ads are served.
package com.lordavia.gdt.ad.impl;

import com.lordavia.adbase.service.SplashAdService;

public class GdtSplashAdService implements SplashAdService {
    public GdtSplashAdService(String appId, String posId) {
    }
}
