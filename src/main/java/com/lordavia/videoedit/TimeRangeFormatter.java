/*
 * Joins the formatted start and end times with " ~ ", so a range reads as two TimeFormatter
 * strings separated by a tilde.
 */
package com.lordavia.videoedit;

import com.lordavia.videoformatconversion.util.TimeFormatter;

/**
 * 在start和end时间之间用~连接起来
 */
public class TimeRangeFormatter {
    public static String formatRange(long startMillis, long endMillis) {
        StringBuilder sb = new StringBuilder();
        sb.append(TimeFormatter.formatTime(startMillis));
        sb.append(" ~ ");
        sb.append(TimeFormatter.formatTime(endMillis));
        return sb.toString();
    }
}
