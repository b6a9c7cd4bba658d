package com.valbeza.io;

/**
 * Names shared by the pack200 classes.
 */
public interface Pack200Constants {
}
