/*
 * Encodes bytes as standard padded Base64 text with java.util.Base64's basic encoder.
 */
package com.android.trivialdrivesample.util;

/**
 * Standard Base64 (with padding, no line breaks).
 */
public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
