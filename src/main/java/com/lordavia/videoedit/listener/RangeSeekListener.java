package com.lordavia.videoedit.listener;

import com.lordavia.videoedit.view.RangeSeekBarView;

/**
 * Told about the thumbs of a RangeSeekBarView. index is the thumb (0 left, 1 right) and value its
 * position as a percentage of the bar.
 */
public interface RangeSeekListener {

    void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value);
}
