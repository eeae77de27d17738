package com.lordavia.videoedit.model;

/**
 * A decoded PCM file and the volume it is mixed at.
 */
public class PcmTrack {
    private final String path;
    private final float volume;

    public PcmTrack(String path, float volume) {
        this.path = path;
        this.volume = volume;
    }

    public String getPath() {
        return path;
    }

    public float getVolume() {
        return volume;
    }
}
