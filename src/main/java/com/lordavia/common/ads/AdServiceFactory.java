/*
 * Lazily created singleton that builds one set of Gdt ad services when init receives the
 * Application, then hands them out by platform. Each getter returns its service only for the
 * Default and GDT platforms; for any other platform it logs a warning and returns null. init must
 * run before any getter, or the services are still null. It creates the interstitial, banner and
 * splash services, then setupAdUnits sizes four native slots from the screen height, stores them
 * in the static AdSlots fields and registers each one with the banner service.
 */
package com.lordavia.common.ads;

import android.app.Application;
import android.util.DisplayMetrics;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.adbase.service.AdSettings;
import com.lordavia.adbase.service.BannerAdService;
import com.lordavia.adbase.service.BaseAdService;
import com.lordavia.adbase.service.BaseAdServiceFactory;
import com.lordavia.adbase.service.InterstitialAdService;
import com.lordavia.lib.util.Logger;
import com.lordavia.adbase.service.SplashAdService;
import com.lordavia.adbase.service.model.AdSlot;
import com.lordavia.common.adhelper.AdSlots;
import com.lordavia.gdt.ad.impl.GdtAdService;
import com.lordavia.gdt.ad.impl.GdtBannerAdService;
import com.lordavia.gdt.ad.impl.GdtInterstitialAdService;
import com.lordavia.gdt.ad.impl.GdtSplashAdService;

public class AdServiceFactory implements BaseAdServiceFactory {
    private Application application;
    private static BaseAdServiceFactory instance;

    private AdServiceFactory() {
    }

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized BaseAdServiceFactory getInstance() {
        if (instance == null) {
            instance = new AdServiceFactory();
        }
        return instance;
    }

    private BaseAdService defaultAdService;
    private AdSettings adSettings;
    private InterstitialAdService interstitialAd;
    private BannerAdService bannerAd;
    private SplashAdService splashAd;

    @Override
    public void init(Application application) {
        // Stored first because setupAdUnits reads resources through it.
        this.application = application;
        defaultAdService = new GdtAdService();
        interstitialAd = new GdtInterstitialAdService(false, application, "YOUR_GDT_APP_ID");
        // The banner and splash services share this app id.
        String bannerAppId = "YOUR_GDT_APP_ID";
        bannerAd = new GdtBannerAdService(false, application, bannerAppId);
        splashAd = new GdtSplashAdService(bannerAppId, "YOUR_GDT_SPLASH_POS_ID");
        // Must follow the bannerAd creation, because the slots are added to it.
        setupAdUnits();
    }

    @Override
    public BaseAdService getAdService(BaseAdServiceFactory.AdPlatform platform) {
        // Any platform other than Default or GDT gets a warning and null, so callers must check
        // for null.
        if (platform == BaseAdServiceFactory.AdPlatform.Default || platform == BaseAdServiceFactory.AdPlatform.GDT) {
            return defaultAdService;
        }
        Logger.warn(platform + " unsupported in this AdServiceFactory");
        return null;
    }

    @Override
    public AdSettings getAdSettings(BaseAdServiceFactory.AdPlatform platform) {
        if (platform == BaseAdServiceFactory.AdPlatform.Default || platform == BaseAdServiceFactory.AdPlatform.GDT) {
            return adSettings;
        }
        Logger.warn(platform + " unsupported in this AdServiceFactory");
        return null;
    }

    @Override
    public SplashAdService getSplashAdService(BaseAdServiceFactory.AdPlatform platform) {
        if (platform == BaseAdServiceFactory.AdPlatform.Default || platform == BaseAdServiceFactory.AdPlatform.GDT) {
            return splashAd;
        }
        Logger.warn(platform + " unsupported in this AdServiceFactory");
        return null;
    }

    @Override
    public InterstitialAdService getInterstitialAdService(BaseAdServiceFactory.AdPlatform platform) {
        if (platform == BaseAdServiceFactory.AdPlatform.Default || platform == BaseAdServiceFactory.AdPlatform.GDT) {
            return interstitialAd;
        }
        Logger.warn(platform + " unsupported in this AdServiceFactory");
        return null;
    }

    @Override
    public BannerAdService getBannerAdService(BaseAdServiceFactory.AdPlatform platform) {
        if (platform == BaseAdServiceFactory.AdPlatform.Default || platform == BaseAdServiceFactory.AdPlatform.GDT) {
            return bannerAd;
        }
        Logger.warn(platform + " unsupported in this AdServiceFactory");
        return null;
    }

    /**
     * 添加广告源
     */
    private void setupAdUnits() {
        DisplayMetrics dm = application.getResources().getDisplayMetrics();
        // Screen height minus twice video_item_padding and 5 more pixels, converted to dip and
        // rounded. For example, 1920 px with 30 px padding at density 3 gives (1920 - 60 - 5) / 3
        // + 0.5 = 618.8, which truncates to 618.
        int heightDip = (int) ((dm.heightPixels
                - application.getResources().getDimensionPixelSize(R.dimen.video_item_padding) * 2
                - 5) / dm.density + 0.5);
        // Clamped to the range 280..1200 dip before any slot uses it.
        if (heightDip < 280) {
            heightDip = 280;
        }
        if (heightDip > 1200) {
            heightDip = 1200;
        }
        // The fixed slot takes constant sizes that do not depend on the screen; the large slot
        // below reuses its position id.
        AdSlots.fixedSlot = new AdSlot("YOUR_GDT_NATIVE_POS_ID_1",
                AdSlot.Type.TYPE_GDTUnion, 280, 305);
        bannerAd.addSlot(AdSlots.fixedSlot);
        // In the 618 example this slot gets 610, and the small and exit slots get 618.
        AdSlots.largeSlot = new AdSlot("YOUR_GDT_NATIVE_POS_ID_1",
                AdSlot.Type.TYPE_GDTUnion, heightDip - 8, 300);
        bannerAd.addSlot(AdSlots.largeSlot);
        AdSlots.smallSlot = new AdSlot("YOUR_GDT_NATIVE_POS_ID_2",
                AdSlot.Type.TYPE_GDTUnion, heightDip, 100);
        bannerAd.addSlot(AdSlots.smallSlot);
        AdSlots.exitSlot = new AdSlot("YOUR_GDT_NATIVE_POS_ID_3",
                AdSlot.Type.TYPE_GDTUnion, heightDip, 100);
        bannerAd.addSlot(AdSlots.exitSlot);
    }
}
