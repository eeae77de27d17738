// Stand-in for the GPU image library's rotation enum (Rotation, shipped obfuscated as
// jp.co.cyberagent.android.gpuimage.o).
package jp.co.cyberagent.android.gpuimage;

public enum o {
    ROTATION_90, ROTATION_270
}
