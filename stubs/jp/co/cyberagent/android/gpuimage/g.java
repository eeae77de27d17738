// Stand-in for the GPU image library's renderer (GPUImageRenderer, shipped obfuscated as
// jp.co.cyberagent.android.gpuimage.g), which draws a MediaPlayer's frames through a filter. This
// one keeps what it is given and draws nothing.
package jp.co.cyberagent.android.gpuimage;

import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class g implements GLSurfaceView.Renderer {

    public c filter;
    public o rotation;
    public MediaPlayer player;
    public int outputWidth;
    public int outputHeight;

    public g(c filter) {
        this.filter = filter;
    }

    /**
     * Sets the filter.
     */
    public void a(c filter) {
        this.filter = filter;
    }

    /**
     * Sets the rotation.
     */
    public void a(o rotation) {
        this.rotation = rotation;
    }

    /**
     * Sets the player whose frames are drawn.
     */
    public void a(MediaPlayer player) {
        this.player = player;
    }

    /**
     * Sets the output size.
     */
    public void a(int width, int height) {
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
