/*
 * Turns millisecond lengths and epoch times into display text: hours:minutes:seconds,
 * minutes:seconds, or a year/month/day date.
 */
package com.lordavia.videoformatconversion.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
    public static String formatDuration(int duration) {
        // duration is given in milliseconds
        duration = duration / 1000;
        int ss = duration % 60;
        int mm = (duration / 60) % 60;
        int hh = (duration / 60) / 60;

        String formatTime = "";
        if (ss < 10) {
            formatTime = "0" + ss;
        } else {
            formatTime = "" + ss;
        }

        if (mm < 10) {
            formatTime = "0" + mm + ":" + formatTime;
        } else {
            formatTime = "" + mm + ":" + formatTime;
        }

        if (hh < 10) {
            formatTime = "0" + hh + ":" + formatTime;
        } else {
            formatTime = "" + hh + ":" + formatTime;
        }
        return formatTime;
    }

    public static String formatDate(long time) {
        // Uses the device's default locale and time zone, so the same time can print as a
        // different day on another device.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        return format.format(new Date(time));
    }

    /**
     * Milliseconds as "mm:ss"; minutes are not capped, so 75 minutes print as "75:00".
     */
    public static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatTime(long millis) {
        return format(millis);
    }

    /**
     * As format(long), but a length that is not positive gives emptyText.
     */
    public static String format(long millis, String emptyText) {
        return millis > 0 ? format(millis) : emptyText;
    }

    public static String formatDuration(int duration, String emptyText) {
        // Widens to long and goes through format, so the result is "mm:ss", such as "62:05" for
        // 3725000, not the three-part form of formatDuration(int).
        return format(duration, emptyText);
    }
}
