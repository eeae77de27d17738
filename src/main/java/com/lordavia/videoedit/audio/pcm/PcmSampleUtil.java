package com.lordavia.videoedit.audio.pcm;

/**
 * 16-bit PCM sample helpers; bigEndian tells the byte order of the two bytes.
 */
public class PcmSampleUtil {

    public static short toShort(byte first, byte second, boolean bigEndian) {
        return bigEndian ? (short) ((first << 8) | (second & 0xff)) : (short) ((second << 8) | (first & 0xff));
    }

    public static short toSample(byte first, byte second, boolean bigEndian) {
        return toShort(first, second, bigEndian);
    }

    public static byte[] toBytes(short sample, boolean bigEndian) {
        return bigEndian ? new byte[]{(byte) (sample >> 8), (byte) sample} : new byte[]{(byte) sample, (byte) (sample >> 8)};
    }

    /**
     * The mean of two samples (first two bytes and last two bytes), as two bytes.
     */
    public static byte[] mixSamples(byte a1, byte a2, byte b1, byte b2, boolean bigEndian) {
        return toBytes((short) ((toShort(a1, a2, bigEndian) + toShort(b1, b2, bigEndian)) / 2), bigEndian);
    }
}
