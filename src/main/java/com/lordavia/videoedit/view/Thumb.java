/*
 * Holds the two draggable handles of a range selector: index 0 with the left-thumb drawable and
 * index 1 with the right-thumb drawable. Each keeps a value, a screen position and the last touch
 * x, all set by the caller, and caches its width and height from the bitmap. Instances come only
 * from createThumbs, through the private constructor.
 */
package com.lordavia.videoedit.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.music.xpt.videos.videomaker.R;

import java.util.List;
import java.util.Vector;

public class Thumb {
    private int mIndex;
    private int height, width;

    private float mVal = 0;
    private float mPos = 0;

    private float mLastTouchX;
    private Bitmap bitmap;

    private Thumb() {

    }

    @Override
    public String toString() {
        return "Thumb{" +
                "mIndex=" + mIndex +
                ", mVal=" + mVal +
                ", mPos=" + mPos +
                ", mLastTouchX=" + mLastTouchX +
                '}';
    }

    public int getIndex() {
        return mIndex;
    }

    private void setIndex(int index) {
        this.mIndex = index;
    }


    public float getValue() {
        return mVal;
    }

    public float getPos() {
        return mPos;
    }

    public void setValue(float val) {
        mVal = val;
    }

    public void setPos(float pos) {
        this.mPos = pos;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Caches the bitmap's size here, so getWidth and getHeight do not read the bitmap later.
     */
    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }


    /**
     * Returns a Vector, a synchronized list, of exactly two thumbs in index order, so list
     * position equals getIndex.
     */
    public static List<Thumb> createThumbs(Resources resources) {
        List<Thumb> thumbs = new Vector<>();
        for (int i = 0; i < 2; i++) {
            Thumb th = new Thumb();
            th.setIndex(i);
            if (i == 0) {
                th.setBitmap(BitmapFactory.decodeResource(resources, R.drawable.thumb_left));
            } else {
                th.setBitmap(BitmapFactory.decodeResource(resources, R.drawable.thumb_right));
            }
            thumbs.add(th);
        }
        return thumbs;
    }

    /**
     * Reads only the left thumb at position 0; the list must not be empty.
     */
    public static int getThumbWidth(List<Thumb> thumbs) {
        return thumbs.get(0).getWidth();
    }

    /**
     * Same rule as getThumbWidth: the height comes from the left thumb.
     */
    public static int getThumbHeight(List<Thumb> thumbs) {
        return thumbs.get(0).getHeight();
    }

    public float getLastTouchX() {
        return mLastTouchX;
    }

    public void setLastTouchX(float lastTouchX) {
        this.mLastTouchX = lastTouchX;
    }

    public int getWidth() {
        return width;
    }

    private int getHeight() {
        return height;
    }
}
