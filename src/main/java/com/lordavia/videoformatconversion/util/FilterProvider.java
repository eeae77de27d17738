/*
 * Supplies the camera filter list as one lazily built, shared array of seventeen entries, each
 * pairing a name string, an icon drawable and a GPUImage filter type. The array is built on the
 * first getFilters call, and every later call returns the same array and the same FilterItem
 * objects, so a selected flag changed by one caller is seen by all others.
 */
package com.lordavia.videoformatconversion.util;

import com.music.xpt.videos.videomaker.R;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterFactory.FilterType;

public class FilterProvider {

    /**
     * Null until the first getFilters call; nothing in this class assigns it again afterwards.
     */
    private static FilterItem[] filters;

    public static FilterItem[] getFilters() {
        if (filters == null) {
            // Order is the display order: index 0 holds FILTER_1 and index 16 holds FILTER_17, and
            // every entry starts unselected.
            filters = new FilterItem[]{
                    new FilterItem(R.string.camera_filter_ambient, R.drawable
                            .camera_filter_ambient, FilterType.FILTER_1, false),
                    new FilterItem(R.string.camera_filter_summer, R.drawable
                            .camera_filter_summer, FilterType.FILTER_2, false),
                    new FilterItem(R.string.camera_filter_sunset, R.drawable
                            .camera_filter_sunset, FilterType.FILTER_3, false),
                    new FilterItem(R.string.camera_filter_fresh, R.drawable
                            .camera_filter_fresh, FilterType.FILTER_4, false),
                    new FilterItem(R.string.camera_filter_beautiful, R.drawable
                            .camera_filter_beautiful, FilterType.FILTER_5, false),
                    new FilterItem(R.string.camera_filter_delicious, R.drawable
                            .camera_filter_delicious, FilterType.FILTER_6, false),
                    new FilterItem(R.string.camera_filter_country, R.drawable
                            .camera_filter_country, FilterType.FILTER_7, false),
                    new FilterItem(R.string.camera_filter_soft, R.drawable
                            .camera_filter_soft, FilterType.FILTER_8, false),
                    new FilterItem(R.string.camera_filter_moonlight, R.drawable
                            .camera_filter_moonlight, FilterType.FILTER_9, false),
                    new FilterItem(R.string.camera_filter_romantic, R.drawable
                            .camera_filter_romantic, FilterType.FILTER_10, false),
                    new FilterItem(R.string.camera_filter_noir, R.drawable
                            .camera_filter_noir, FilterType.FILTER_11, false),
                    new FilterItem(R.string.camera_filter_glamorous, R.drawable
                            .camera_filter_glamorous, FilterType.FILTER_12, false),
                    new FilterItem(R.string.camera_filter_dawn, R.drawable
                            .camera_filter_dawn, FilterType.FILTER_13, false),
                    new FilterItem(R.string.camera_filter_transfer, R.drawable
                            .camera_filter_transfer, FilterType.FILTER_14, false),
                    new FilterItem(R.string.camera_filter_instant, R.drawable
                            .camera_filter_instant, FilterType.FILTER_15, false),
                    new FilterItem(R.string.camera_filter_colorful, R.drawable
                            .camera_filter_colorful, FilterType.FILTER_16, false),
                    new FilterItem(R.string.camera_filter_mocha, R.drawable
                            .camera_filter_mocha, FilterType.FILTER_17, false),
            };
        }

        // The returned array is not a copy, so writing a slot or a field through it changes the
        // list for every caller.
        return filters;
    }

    /**
     * nameResId and iconResId hold Android resource ids; filterType is the GPUImageFilterFactory
     * type the entry stands for; all fields are public and can be changed by any caller.
     */
    public static class FilterItem {
        public int nameResId;
        public int iconResId;
        public FilterType filterType;
        public boolean selected;

        public FilterItem(int nameResId, int iconResId, FilterType filterType, boolean selected) {
            this.nameResId = nameResId;
            this.iconResId = iconResId;
            this.filterType = filterType;
            this.selected = selected;
        }
    }

}
