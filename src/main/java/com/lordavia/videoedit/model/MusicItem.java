package com.lordavia.videoedit.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * An added music file, played alongside the video with its own player.
 */
public class MusicItem {
    private final String path;
    private final MediaPlayer player = new MediaPlayer();
    private float volume = 1f;
    // False when the file could not be opened, or once stopped; the player is then left alone.
    private boolean ready;

    public MusicItem(String path, Context context) {
        this.path = path;
        try {
            player.setDataSource(path);
            player.prepare();
            ready = true;
        } catch (Exception ex) {
            Log.w("MusicItem", "cannot open " + path, ex);
        }
    }

    public String getPath() {
        return path;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        player.setVolume(volume, volume);
    }

    public void start() {
        if (ready) player.start();
    }

    public void pause() {
        if (ready && player.isPlaying()) player.pause();
    }

    public void seekTo(int ms) {
        if (ready) player.seekTo(ms);
    }

    public void stop() {
        if (ready) player.stop();
        ready = false;
    }

    public void release() {
        player.release();
    }
}
