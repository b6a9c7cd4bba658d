package com.valbeza.runtime;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JRETest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The updater's program start: a new JVM runs the class with its arguments in the program directory. */
    @Test
    public void execAppRunsTheClassInANewJvmAndWaits() throws Exception {
        File dir = temp.newFolder("program dir");
        UnixMenusTest.compileHello(dir);

        JRE.execApp("Hello", "", "Hello a \"b c\"", ".", "-Dx=1", dir, false);

        assertEquals("a|b c", new String(Files.readAllBytes(new File(dir, "ran.txt").toPath()), "UTF-8"));
    }
}
