// Stand-in for the GPU image library's filter factory and its filter types (shipped obfuscated as
// jp.co.cyberagent.android.gpuimage.a.a and its enum). The filters it makes keep their type and
// draw nothing.
package jp.co.cyberagent.android.gpuimage.a;

import jp.co.cyberagent.android.gpuimage.c;

public class a_2 {

    public enum a_3 {
        NORMAL, FILTER_1, FILTER_2, FILTER_3, FILTER_4, FILTER_5, FILTER_6, FILTER_7, FILTER_8, FILTER_9,
        FILTER_10, FILTER_11, FILTER_12, FILTER_13, FILTER_14, FILTER_15, FILTER_16, FILTER_17
    }

    /**
     * Makes the filter of the given type.
     */
    public static c a(a_3 type) {
        c filter = new c();
        filter.type = type;
        return filter;
    }
}
