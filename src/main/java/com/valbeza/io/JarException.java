package com.valbeza.io;

/**
 * A manifest that can't be parsed.
 */
public class JarException extends Exception {

    /**
     * Only the message is kept; no cause is attached.
     */
    public JarException(String message) {
        super(message);
    }
}
