package com.lordavia.videoedit.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * A filter that leaves the picture as it is; it leads every filter group of the preview.
 */
public class NoOpFilter extends GPUImageFilter {
}
