// Stand-in for the ad SDK's banner view: an empty view that loads nothing.
package com.lordavia.lib.core;

import android.content.Context;
import android.view.View;

public class BannerAdView extends View {
    public BannerAdView(Context context) {
        super(context);
    }

    public void loadAd() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
