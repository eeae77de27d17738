// Plays the host's part: Robolectric's MediaExtractor made to behave as a device's does.
package com.lordavia.videoedit;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * As on a device: selecting the selected track again changes nothing (AudioDecoder selects its
 * track twice), each sample goes at the offset however far the buffer was filled, and a sample of
 * 16-bit PCM (what the host's pass-through codec decodes) has its time.
 */
@Implements(MediaExtractor.class)
public class DeviceExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void selectTrack(int index) {
        if (index != getSampleTrackIndex()) super.selectTrack(index);
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        buffer.clear();
        return super.readSampleData(buffer, offset);
    }

    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        if (track < 0) return -1;
        MediaFormat format = getTrackFormat(track);
        if (!format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) return 0;
        int[] read = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        return read[track] * 1000000L / (2 * format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
    }
}
