package com.lordavia.videoedit.audio.pcm;

/**
 * Layout of the 16-bit PCM the decoders give.
 */
public class PcmFormat {

    /**
     * Byte order of a 16-bit sample: true for big-endian. Codecs give little-endian PCM.
     */
    public static final boolean SAMPLE_ORDER = false;
}
