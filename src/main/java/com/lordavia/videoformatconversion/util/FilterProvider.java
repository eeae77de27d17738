package com.lordavia.videoformatconversion.util;

import com.music.xpt.videos.videomaker.R;

import jp.co.cyberagent.android.gpuimage.a.a_2.a_3;

/**
 * Fixed list of camera filters, built on the first call and then reused.
 */
public class FilterProvider {

    private static FilterItem[] filters;

    /**
     * Every call returns the same array and the same FilterItem objects. A change to selected on
     * an item is therefore seen by all later callers.
     */
    public static FilterItem[] getFilters() {
        if (filters == null) {
            // Array order is the order callers iterate. Each entry pairs a name string, an icon
            // and a filter type, and all entries start unselected.
            filters = new FilterItem[]{
                    new FilterItem(R.string.camera_filter_ambient, R.drawable
                            .camera_filter_ambient, a_3.FILTER_1, false),
                    new FilterItem(R.string.camera_filter_summer, R.drawable
                            .camera_filter_summer, a_3.FILTER_2, false),
                    new FilterItem(R.string.camera_filter_sunset, R.drawable
                            .camera_filter_sunset, a_3.FILTER_3, false),
                    new FilterItem(R.string.camera_filter_fresh, R.drawable
                            .camera_filter_fresh, a_3.FILTER_4, false),
                    new FilterItem(R.string.camera_filter_beautiful, R.drawable
                            .camera_filter_beautiful, a_3.FILTER_5, false),
                    new FilterItem(R.string.camera_filter_delicious, R.drawable
                            .camera_filter_delicious, a_3.FILTER_6, false),
                    new FilterItem(R.string.camera_filter_country, R.drawable
                            .camera_filter_country, a_3.FILTER_7, false),
                    new FilterItem(R.string.camera_filter_soft, R.drawable
                            .camera_filter_soft, a_3.FILTER_8, false),
                    new FilterItem(R.string.camera_filter_moonlight, R.drawable
                            .camera_filter_moonlight, a_3.FILTER_9, false),
                    new FilterItem(R.string.camera_filter_romantic, R.drawable
                            .camera_filter_romantic, a_3.FILTER_10, false),
                    new FilterItem(R.string.camera_filter_noir, R.drawable
                            .camera_filter_noir, a_3.FILTER_11, false),
                    new FilterItem(R.string.camera_filter_glamorous, R.drawable
                            .camera_filter_glamorous, a_3.FILTER_12, false),
                    new FilterItem(R.string.camera_filter_dawn, R.drawable
                            .camera_filter_dawn, a_3.FILTER_13, false),
                    new FilterItem(R.string.camera_filter_transfer, R.drawable
                            .camera_filter_transfer, a_3.FILTER_14, false),
                    new FilterItem(R.string.camera_filter_instant, R.drawable
                            .camera_filter_instant, a_3.FILTER_15, false),
                    new FilterItem(R.string.camera_filter_colorful, R.drawable
                            .camera_filter_colorful, a_3.FILTER_16, false),
                    new FilterItem(R.string.camera_filter_mocha, R.drawable
                            .camera_filter_mocha, a_3.FILTER_17, false),
            };
        }

        return filters;
    }

    /**
     * Plain holder with public, mutable fields. Nothing here keeps more than one item selected at
     * a time.
     */
    public static class FilterItem {
        public int nameResId;
        public int iconResId;
        public a_3 filterType;
        public boolean selected;

        public FilterItem(int nameResId, int iconResId, a_3 filterType, boolean selected) {
            this.nameResId = nameResId;
            this.iconResId = iconResId;
            this.filterType = filterType;
            this.selected = selected;
        }
    }

}
