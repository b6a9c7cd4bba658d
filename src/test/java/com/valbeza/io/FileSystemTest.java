package com.valbeza.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The updater copies JExpress/updates over the program directory with copyDirectory. */
    @Test
    public void copyDirectoryMergesIntoAnExistingTree() throws Exception {
        File program = temp.newFolder("program");
        write(new File(program, "lib/app.jar"), "old jar");
        write(new File(program, "lib/keep.jar"), "kept");
        File updates = temp.newFolder("updates");
        write(new File(updates, "lib/app.jar"), "new jar");
        write(new File(updates, "docs/new/readme.txt"), "added");

        FileSystem.copyDirectory(updates.getPath(), program.getPath());

        assertEquals("new jar", read(new File(program, "lib/app.jar")));
        assertEquals("kept", read(new File(program, "lib/keep.jar")));
        assertEquals("added", read(new File(program, "docs/new/readme.txt")));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
