/*
 * Checks UnixCommands.chmod and MakeDirs.mkdirs against real POSIX permissions, read back with
 * Files.getPosixFilePermissions, so the tests need a file system that supports them. Both calls
 * return true on success, and chmod returns false for a missing target with both symbolic and
 * octal modes.
 */
package com.valbeza.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valbeza.io.MakeDirs;

public class UnixCommandsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** "-R 0755" (the installed JVM's tree) reaches the files below the directory. */
    @Test
    public void recursiveOctalModeReachesTheTree() throws Exception {
        File dir = temp.newFolder("jvm");
        File bin = new File(dir, "bin");
        bin.mkdir();
        File java = new File(bin, "java");
        Files.write(java.toPath(), new byte[0]);
        // Starting from rw------- means rwxr-xr-x is reached only if chmod sets the whole mode,
        // execute bits included, on a file nested two levels down.
        Files.setPosixFilePermissions(java.toPath(), PosixFilePermissions.fromString("rw-------"));

        assertTrue(UnixCommands.chmod("-R 0755", dir.getPath()));

        assertEquals(PosixFilePermissions.fromString("rwxr-xr-x"), Files.getPosixFilePermissions(java.toPath()));
    }

    /** MakeDirs gives a new directory the octal mode asked for. */
    @Test
    public void mkdirsSetsTheMode() throws Exception {
        // Neither a nor b exists yet, so mkdirs must create both levels; only the mode of the leaf
        // b is asserted.
        File dir = new File(temp.getRoot(), "a/b");

        assertTrue(new MakeDirs().mkdirs(dir.getPath(), "0700"));

        assertEquals(PosixFilePermissions.fromString("rwx------"), Files.getPosixFilePermissions(dir.toPath()));
    }

    @Test
    public void missingFileReportsFailure() {
        File missing = new File(temp.getRoot(), "missing");

        assertFalse(UnixCommands.chmod("+x", missing.getPath()));
        assertFalse(UnixCommands.chmod("755", missing.getPath()));
    }
}
