/*
 * Draws a strip of square video frames side by side across the view's width. When the width
 * changes, a background task from TaskScheduler opens the video given to setVideo, samples evenly
 * spaced frames, scales each to the frame height and publishes the growing set through setFrames,
 * which signals the handler given to setHandler. onDraw paints whichever set was published last.
 * setVideo and setHandler must both be called before the first layout, since extraction starts
 * from onSizeChanged.
 */
package com.lordavia.videoedit.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.View;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.videoedit.media.TaskScheduler;

public class TimeLineView extends View {

    private Uri videoUri;
    private int frameHeight;
    /**
     * volatile so a set published by the background task is seen by the UI thread; each published
     * set is a fresh copy that this class does not change afterwards.
     */
    private volatile LongSparseArray<Bitmap> frames = null;
    private Handler handler;
    private Context context;

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFrameSize();
        this.context = context;
    }

    /**
     * Set the "frame" size; frames are square, so only the height is read
     */
    private void initFrameSize() {
        Resources resources = getContext().getResources();
        frameHeight = resources.getDimensionPixelOffset(R.dimen.frames_video_height);
    }


    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is only padding plus the suggested minimum unless the parent asks for more; height
        // is one frame plus vertical padding.
        int width = resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        int height = resolveSizeAndState(getPaddingBottom() + getPaddingTop() + frameHeight, heightMeasureSpec, 1);
        setMeasuredDimension(width, height);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Also runs on the first layout, where oldw is 0; a change of height alone does not
        // resample.
        if (w != oldw) {
            extractFrames(w);
        }
    }


    private void extractFrames(final int parentWidth) {
        TaskScheduler.submit(new TaskScheduler.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    LongSparseArray<Bitmap> thumbnailList = new LongSparseArray<>();
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(TimeLineView.this.getContext(), videoUri);
                    String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // getFrameAtTime expects microseconds
                    long videoLengthInUs = Integer.parseInt(duration) * 1000L;
                    int frameW = frameHeight;
                    int frameH = frameHeight;
                    // Enough squares to cover the width, rounded up: width 1080 with frame height
                    // 120 gives 9, and 45,000,000 µs / 9 gives an interval of 5,000,000 µs, so
                    // frames are taken at 0 s, 5 s, up to 40 s.
                    int numThumbs = (int) Math.ceil(((float) parentWidth) / frameW);
                    final long interval = videoLengthInUs / numThumbs;

                    for (int i = 0; i < numThumbs; ++i) {
                        // OPTION_CLOSEST_SYNC returns the nearest key frame, so the picture may
                        // sit a little off the requested time.
                        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(i * interval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        // If scaling fails, for example because no frame came back, the unscaled
                        // result is stored as it is; onDraw skips null entries.
                        try {
                            bitmap = Bitmap.createScaledBitmap(bitmap, frameW, frameH, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        thumbnailList.put(i, bitmap);
                        // A copy of the growing array is published after each frame, so thumbnails
                        // appear one by one and drawing never reads the array being grown.
                        setFrames(thumbnailList.clone());
                    }
                    mediaMetadataRetriever.release();
                } catch (final Throwable e) {
                    // Any failure, including errors such as running out of memory, is passed to
                    // the process's default uncaught-exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });

    }

    private void setFrames(LongSparseArray<Bitmap> thumbnailList) {
        this.frames = thumbnailList;
        // Runs on the background thread, so the view is not redrawn here; message 1 goes to the
        // handler from setHandler, which must not be null.
        handler.sendEmptyMessage(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (frames != null) {
            canvas.save();
            int x = 0;
            // Keys run from 0 to n-1, so position i and key i match. Frames are laid left to
            // right, each starting where the previous one ended, and a null frame is skipped
            // without leaving a gap.
            for (int i = 0; i < frames.size(); i++) {
                Bitmap bitmap = frames.get(i);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, x, 0f, null);
                    x = x + bitmap.getWidth();
                }
            }
        }
    }

    /**
     * Takes effect only at the next extraction, which the next width change starts.
     */
    public void setVideo(Uri videoUri) {
        this.videoUri = videoUri;
    }
}
