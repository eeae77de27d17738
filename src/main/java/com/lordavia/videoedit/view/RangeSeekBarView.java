package com.lordavia.videoedit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lordavia.videoedit.listener.RangeSeekListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A range selector with two thumbs over a strip of frames. Thumb values are percentages of the
 * strip: the left thumb's right edge marks the start, the right thumb's left edge the end. Dragging
 * a thumb moves it (never past the other one) and tells the listeners.
 */
public class RangeSeekBarView extends View {

    private final List<Thumb> thumbs;
    private final List<RangeSeekListener> listeners = new ArrayList<>();
    private final Paint shadowPaint = new Paint();
    private final int thumbWidth;
    /**
     * Pixels between 0 and 100 percent: the view width less both thumbs.
     */
    private float pixelRange;
    private int currentThumb = -1;

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbs = Thumb.createThumbs(getResources());
        thumbWidth = Thumb.getThumbWidth(thumbs);
        thumbs.get(1).setValue(100);
        shadowPaint.setColor(Color.argb(150, 0, 0, 0));
    }

    public List<Thumb> getThumbs() {
        return thumbs;
    }

    public void addOnRangeSeekBarListener(RangeSeekListener listener) {
        listeners.add(listener);
    }

    /**
     * Places a thumb at a percentage of the strip; refresh() redraws.
     */
    public void setThumbValue(int index, float value) {
        thumbs.get(index).setValue(value);
        thumbs.get(index).setPos(value * pixelRange / 100f);
    }

    /**
     * Places both thumbs from their values and redraws.
     */
    public void refresh() {
        for (Thumb thumb : thumbs) {
            thumb.setPos(thumb.getValue() * pixelRange / 100f);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        int height = resolveSizeAndState(getPaddingTop() + getPaddingBottom() + Thumb.getThumbHeight(thumbs), heightMeasureSpec, 1);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pixelRange = Math.max(0, w - 2 * thumbWidth);
        refresh();
        for (Thumb thumb : thumbs) {
            for (RangeSeekListener listener : listeners) {
                listener.onCreate(this, thumb.getIndex(), thumb.getValue());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Thumb left = thumbs.get(0);
        Thumb right = thumbs.get(1);
        // The parts of the strip outside the range are shaded.
        canvas.drawRect(thumbWidth, 0, left.getPos() + thumbWidth, getHeight(), shadowPaint);
        canvas.drawRect(right.getPos() + thumbWidth, 0, getWidth() - thumbWidth, getHeight(), shadowPaint);
        canvas.drawBitmap(left.getBitmap(), left.getPos(), 0, null);
        canvas.drawBitmap(right.getBitmap(), right.getPos() + thumbWidth, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentThumb = closestThumb(x);
                Thumb touched = thumbs.get(currentThumb);
                touched.setLastTouchX(x);
                for (RangeSeekListener listener : listeners) {
                    listener.onSeekStart(this, currentThumb, touched.getValue());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (currentThumb < 0 || pixelRange <= 0) {
                    return false;
                }
                Thumb thumb = thumbs.get(currentThumb);
                float pos = thumb.getPos() + x - thumb.getLastTouchX();
                thumb.setLastTouchX(x);
                // The left thumb stays at or before the right one and the right at or after the left.
                float min = currentThumb == 0 ? 0 : thumbs.get(0).getPos();
                float max = currentThumb == 0 ? thumbs.get(1).getPos() : pixelRange;
                pos = Math.max(min, Math.min(max, pos));
                thumb.setPos(pos);
                thumb.setValue(pos * 100f / pixelRange);
                invalidate();
                for (RangeSeekListener listener : listeners) {
                    listener.onSeek(this, currentThumb, thumb.getValue());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentThumb < 0) {
                    return false;
                }
                int index = currentThumb;
                currentThumb = -1;
                for (RangeSeekListener listener : listeners) {
                    listener.onSeekStop(this, index, thumbs.get(index).getValue());
                }
                return true;
        }
        return false;
    }

    /**
     * The thumb whose drawn middle is nearest to x.
     */
    private int closestThumb(float x) {
        float leftMiddle = thumbs.get(0).getPos() + thumbWidth / 2f;
        float rightMiddle = thumbs.get(1).getPos() + thumbWidth * 1.5f;
        return Math.abs(x - leftMiddle) <= Math.abs(x - rightMiddle) ? 0 : 1;
    }
}
