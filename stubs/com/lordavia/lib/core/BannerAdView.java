// Stand-in for the ad SDK's banner view: an empty view that loads nothing and takes no room.
package com.lordavia.lib.core;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerAdView extends FrameLayout {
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
