package com.gallavio.util;

/**
 * Base64 encoding with the standard alphabet, padded and without line breaks, so that the result
 * can go in an HTTP header.
 */
public class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        // NO_WRAP keeps the padded output on one line, as an HTTP header needs.
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }
}
