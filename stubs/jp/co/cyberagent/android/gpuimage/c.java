// Stand-in for the GPU image library's base filter (GPUImageFilter, shipped obfuscated as
// jp.co.cyberagent.android.gpuimage.c). It keeps the type it was made for and draws nothing.
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.a.a_2;

public class c {

    /**
     * The type the filter factory made this filter for; null for a plain filter.
     */
    public a_2.a_3 type;
}
