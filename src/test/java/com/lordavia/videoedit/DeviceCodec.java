// Plays the host's part: Robolectric's MediaCodec made to keep a device's end of stream.
package com.lordavia.videoedit;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/** As on a device: once input with the end-of-stream flag is queued, no more input is taken. */
@Implements(MediaCodec.class)
public class DeviceCodec extends ShadowMediaCodec {
    private boolean ended;

    @Implementation
    @Override
    protected void native_queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
        if (ended) throw new IllegalStateException("input queued after end of stream");
        ended = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        super.native_queueInputBuffer(index, offset, size, timeUs, flags);
    }
}
