package com.valbeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * Directories searched for data files before the class path, such as the installer's temp and
 * start directories.
 */
public class DataFinder {

    /**
     * Searched in the order added, so a directory added earlier wins over later ones.
     */
    private static final Vector directories = new Vector();

    public static synchronized void addDirectory(String directory) {
        // Null and repeated directories are ignored, so each is searched once, at its first place.
        if (directory != null && !directories.contains(directory)) {
            directories.addElement(directory);
        }
    }

    /** Returns a stream on the named file in the first directory that holds it, else null. */
    public static synchronized InputStream getStream(String name) {
        Iterator i = directories.iterator();
        while (i.hasNext()) {
            File file = new File((String) i.next(), name);
            // Only a regular file counts; a directory of that name is passed over.
            if (file.isFile()) {
                try {
                    // The caller gets an open stream and must close it.
                    return new FileInputStream(file);
                }
                catch (IOException e) {
                    // try the next directory
                }
            }
        }
        return null;
    }
}
