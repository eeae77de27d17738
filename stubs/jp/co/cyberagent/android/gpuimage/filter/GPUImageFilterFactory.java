// Stand-in for the GPU image library's filter factory and its filter types (not in the library
// served here, GPUImage 2). The filters it makes keep their type and draw as the library's plain
// filter does.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageFilterFactory {

    public enum FilterType {
        NORMAL, FILTER_1, FILTER_2, FILTER_3, FILTER_4, FILTER_5, FILTER_6, FILTER_7, FILTER_8, FILTER_9,
        FILTER_10, FILTER_11, FILTER_12, FILTER_13, FILTER_14, FILTER_15, FILTER_16, FILTER_17
    }

    /**
     * A plain filter that keeps the type it was made for.
     */
    public static class TypedFilter extends GPUImageFilter {
        public final FilterType type;

        TypedFilter(FilterType type) {
            this.type = type;
        }
    }

    /**
     * Makes the filter of the given type.
     */
    public static GPUImageFilter createFilter(FilterType type) {
        return new TypedFilter(type);
    }
}
