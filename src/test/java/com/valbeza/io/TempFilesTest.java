package com.valbeza.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TempFilesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The installer registers its temp directory, then the files unpacked in it by relative name;
     * at exit delete() must clear them but leave the directory while the logs still lie in it.
     */
    @Test
    public void deleteRemovesRegisteredFilesLastFirstAndKeepsADirectoryStillInUse() throws Exception {
        File tempDir = temp.newFolder("tmpjex01");
        File metaInf = new File(tempDir, "META-INF");
        metaInf.mkdirs();
        File manifest = new File(metaInf, "MANIFEST.MF");
        manifest.createNewFile();
        File log = new File(tempDir, "errors.log");
        log.createNewFile();
        File other = temp.newFolder("other");

        TempFiles.setDefaultDirectory(tempDir);
        try {
            TempFiles.add(tempDir.getPath());
            TempFiles.add(other);
            TempFiles.add("META-INF");
            TempFiles.add("META-INF/MANIFEST.MF");
            TempFiles.delete();
        } finally {
            TempFiles.setDefaultDirectory((File) null);
        }

        assertFalse(manifest.exists());
        assertFalse(metaInf.exists());
        assertFalse(other.exists());
        assertTrue(log.exists());
    }
}
