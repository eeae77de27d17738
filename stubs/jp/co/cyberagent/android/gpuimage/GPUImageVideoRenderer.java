// Stand-in for the GPU image library's video renderer, which draws a MediaPlayer's frames through
// a filter (the library served here, GPUImage 2, has no renderer for a player). This one keeps
// what it is given and draws nothing.
package jp.co.cyberagent.android.gpuimage;

import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

public class GPUImageVideoRenderer implements GLSurfaceView.Renderer {

    public GPUImageFilter filter;
    public Rotation rotation;
    public MediaPlayer player;
    public int outputWidth;
    public int outputHeight;

    public GPUImageVideoRenderer(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    /**
     * Sets the player whose frames are drawn.
     */
    public void setMediaPlayer(MediaPlayer player) {
        this.player = player;
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
