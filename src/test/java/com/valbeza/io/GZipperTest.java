package com.valbeza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valbeza.util.HexString;

public class GZipperTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The installer unpacks the package's tree with saveFilePermissions: names and modes must survive. */
    @Test
    public void roundTripKeepsUtf8NamesAndStoredPermissions() throws Exception {
        File tree = temp.newFolder("tree");
        File lib = new File(tree, "lib");
        lib.mkdirs();
        byte[] text = "Grüße\n".getBytes("UTF-8");
        Files.write(new File(tree, "Übersicht.txt").toPath(), text);
        File tool = new File(lib, "tool.run");
        Files.write(tool.toPath(), "#!/bin/sh\n".getBytes("UTF-8"));
        Files.setPosixFilePermissions(tool.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        File archive = new File(temp.getRoot(), "appJex.tar.gz");

        new GZipper().archiveDirectory(tree, archive, true);
        File out = temp.newFolder("out");
        GZipper unzipper = new GZipper();
        unzipper.setModeFlag(true);
        unzipper.unarchiveAllFiles(archive.getPath(), out);

        assertArrayEquals(text, Files.readAllBytes(new File(out, "Übersicht.txt").toPath()));
        assertTrue(Files.getPosixFilePermissions(new File(out, "lib/tool.run").toPath())
            .equals(PosixFilePermissions.fromString("rwxr-x---")));
        assertFalse(Files.getPosixFilePermissions(new File(out, "Übersicht.txt").toPath())
            .contains(PosixFilePermission.OWNER_EXECUTE));
    }

    @Test
    public void entryOutsideTheTargetIsRefused() throws Exception {
        File archive = new File(temp.getRoot(), "evil.tar.gz");
        TarOutputStream tout = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(archive)));
        byte[] data = "x".getBytes("UTF-8");
        TarEntry entry = new TarEntry("__utf8__" + HexString.bytesToHex("../escaped.txt".getBytes("UTF-8")));
        entry.setSize(data.length);
        tout.putNextEntry(entry);
        tout.write(data, 0, data.length);
        tout.closeEntry();
        tout.close();
        File out = temp.newFolder("out");

        try {
            new GZipper().unarchiveAllFiles(archive.getPath(), out);
            fail("an entry outside the target was unpacked");
        } catch (IOException expected) {
        }
        assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
    }
}
