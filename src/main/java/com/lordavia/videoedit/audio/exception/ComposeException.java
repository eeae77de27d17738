package com.lordavia.videoedit.audio.exception;

/**
 * Thrown when decoding or composing audio fails.
 */
public class ComposeException extends Exception {

    public ComposeException(String message) {
        super(message);
    }
}
