// Stand-in for the ad SDK's AdSize: a banner size in pixels.
package com.lordavia.lib.core.ad;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private int width;
    private int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
