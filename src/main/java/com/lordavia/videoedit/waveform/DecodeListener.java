package com.lordavia.videoedit.waveform;

/**
 * Handed along by AudioDecoder's decoding methods; they call nothing on it.
 */
public interface DecodeListener {
}
