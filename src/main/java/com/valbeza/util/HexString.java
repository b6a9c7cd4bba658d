/*
 * Turns each byte into two lowercase hex digits, high half first, and reads that text back two
 * digits at a time.
 */
package com.valbeza.util;

/**
 * Hexadecimal text of bytes and back.
 */
public class HexString {

    private static final String Digits = "0123456789abcdef";

    public static String bytesToHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that the shift brings in, so byte -1 gives "ff".
            hex.append(Digits.charAt((bytes[i] >> 4) & 0xf));
            hex.append(Digits.charAt(bytes[i] & 0xf));
        }
        return hex.toString();
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
