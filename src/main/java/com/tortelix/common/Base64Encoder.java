/*
 * Decodes Base64 text with the MIME decoder, which ignores line breaks.
 */
package com.tortelix.common;

/**
 * Decodes Base64 text.
 */
public class Base64Encoder {

    public static byte[] decode(String encoded) {
        return java.util.Base64.getMimeDecoder().decode(encoded);
    }
}
