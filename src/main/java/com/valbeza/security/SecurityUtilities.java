package com.valbeza.security;

import com.valbeza.util.Base64;

import java.security.MessageDigest;

/**
 * Security helpers.
 */
public class SecurityUtilities {

    /**
     * Digests text the way the manifests digest files: SHA of the UTF-8 bytes, in Base64.
     * Only the digest of a password is kept; typed text is digested and compared with it.
     *
     * @param text text to digest
     * @return the Base64 SHA digest of text
     */
    public static String toDigestString(String text) {
        try {
            // SHA is the standard Java name for SHA-1, so the digest is always 20 bytes before
            // Base64 encoding.
            MessageDigest sha = MessageDigest.getInstance("SHA");
            // Fixed UTF-8 keeps the digest independent of the platform's default charset. Null
            // text ends in the RuntimeException below.
            return Base64.toString(sha.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            // SHA and UTF-8 are in every JVM
            throw new RuntimeException(e);
        }
    }
}
