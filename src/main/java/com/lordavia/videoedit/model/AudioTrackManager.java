package com.lordavia.videoedit.model;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's sound: the video's own level (set on the video's player) and the music items
 * played along with it.
 */
public class AudioTrackManager {
    private final MediaPlayer videoPlayer;
    private final String sourcePath;
    private final List<MusicItem> musicItems = new ArrayList<>();
    private float bgmVolume = 1f;

    public AudioTrackManager(Context context, MediaPlayer videoPlayer, String sourcePath) {
        this.videoPlayer = videoPlayer;
        this.sourcePath = sourcePath;
    }

    public List<MusicItem> getMusicItems() {
        return musicItems;
    }

    public void addTrack(MusicItem item) {
        musicItems.add(item);
    }

    /**
     * Starts the music at ms, or where each item stands when ms is -1.
     */
    public void start(int ms) {
        for (MusicItem item : musicItems) {
            if (ms >= 0) item.seekTo(ms);
            item.start();
        }
    }

    public void pause() {
        for (MusicItem item : musicItems) item.pause();
    }

    public void seekTo(int ms) {
        for (MusicItem item : musicItems) item.seekTo(ms);
    }

    public void release() {
        for (MusicItem item : musicItems) {
            item.stop();
            item.release();
        }
        musicItems.clear();
    }

    public float getBgmVolume() {
        return bgmVolume;
    }

    public void setBgmVolume(float volume) {
        bgmVolume = volume;
        videoPlayer.setVolume(volume, volume);
    }

    public String getSourcePath() {
        return sourcePath;
    }
}
