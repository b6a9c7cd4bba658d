package com.valbeza.util;

/**
 * Base64 text of bytes, as HTTP authorization headers and manifest digests use it.
 */
public class Base64 {

    /**
     * Standard alphabet with '=' padding and no line breaks; three bytes give four characters.
     */
    public static String toString(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
