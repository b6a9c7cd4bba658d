package com.valbeza.runtime;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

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

    /** A launcher's properties file holds getExecutable and getArguments: together they are the whole command. */
    @Test
    public void executableAndArgumentsMakeTheCommand() throws Exception {
        File dir = temp.newFolder("my app");
        UnixMenusTest.compileHello(dir);
        String prefix = JRE.getCommandPrefix("", dir.getPath(), "-Dx=1", false);

        String exec = JRE.getExecutable(dir.getPath(), true, false, prefix, "Hello");
        String args = JRE.getArguments(dir.getPath(), true, false, prefix, "Hello", "one \"two three\"");

        List command = Exec.getCommandArgs(args);
        command.add(0, exec);
        assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
        assertEquals("one|two three", new String(Files.readAllBytes(new File(dir, "ran.txt").toPath()), "UTF-8"));
    }
}
