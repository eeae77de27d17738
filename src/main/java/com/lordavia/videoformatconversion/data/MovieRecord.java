/*
 * Holds the columns of one saved row. The three-argument constructor leaves id at 0, and the
 * four-argument one chains to it and then sets id.
 */
package com.lordavia.videoformatconversion.data;

/**
 * One saved work: a row of video_info.
 */
public class MovieRecord {
    private int id;
    private String loadUrl;
    private String formatTime;
    private String videoDuration;

    public MovieRecord(String loadUrl, String formatTime, String videoDuration) {
        this.loadUrl = loadUrl;
        this.formatTime = formatTime;
        this.videoDuration = videoDuration;
    }

    public MovieRecord(int id, String loadUrl, String formatTime, String videoDuration) {
        this(loadUrl, formatTime, videoDuration);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getLoadUrl() {
        return loadUrl;
    }

    public String getFormatTime() {
        return formatTime;
    }

    public String getVideoDuration() {
        return videoDuration;
    }
}
