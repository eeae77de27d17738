/*
 * A GLSurfaceView that plays a MediaPlayer's video through a GPUImage renderer so filters can be
 * applied. The constructor sets up an OpenGL ES 2 context, a filter group of NoOpFilter followed
 * by a plain GPUImageFilter, the rotation and the player, then installs the renderer. Later calls
 * replace the filter or set the output size on that same renderer.
 */
package com.lordavia.videoedit.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import com.lordavia.videoedit.filter.NoOpFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageVideoRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

public class VideoSurfaceView extends GLSurfaceView {


    GPUImageVideoRenderer renderer;
    private MediaPlayer player = null;
    private Context context;
    private OnSurfaceReadyListener listener;

    public VideoSurfaceView(Context context, MediaPlayer player, String rotation) {
        super(context);
        this.context = context;
        // Must come before setRenderer, as GLSurfaceView requires.
        setEGLContextClientVersion(2);
        this.player = player;
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
        filterGroup.addFilter(new NoOpFilter());
        filterGroup.addFilter(new GPUImageFilter());
        renderer = new GPUImageVideoRenderer(filterGroup);
        // Only "90" and "270" change the rotation; null or any other string keeps the renderer's
        // default.
        if (null != rotation) {
            switch (rotation) {
                case "90":
                    renderer.setRotation(Rotation.ROTATION_90);
                    break;
                case "270":
                    renderer.setRotation(Rotation.ROTATION_270);
                    break;
            }
        }
        renderer.setMediaPlayer(player);
        setRenderer(renderer);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("VideoSurfaceView", "surfaceCreated: ");
        // The listener is told before the surface is passed on to GLSurfaceView; it must be set
        // before the surface is created, or this call is missed.
        if (listener != null) {
            listener.onReady();
        }
        super.surfaceCreated(holder);
    }


    public void setListener(OnSurfaceReadyListener listener) {
        this.listener = listener;
    }

    public void setFilter(GPUImageFilter filter) {
        renderer.setFilter(filter);
    }

    public void setOutputSize(int width, int height) {
        renderer.setOutputSize(width, height);
    }

    public interface OnSurfaceReadyListener {
        void onReady();
    }
}
