package com.valbeza.runtime;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Quoted parts stay one argument without their quotes; backslashes of Windows paths stay. */
    @Test
    public void splitKeepsQuotedPartsTogether() {
        String command = Exec.quoteArg("/opt/my app/run") + "  -x 'a b' C:\\dir\\x.exe \"\"";
        assertEquals(Arrays.asList("/opt/my app/run", "-x", "a b", "C:\\dir\\x.exe", ""), Exec.getCommandArgs(command));
        assertEquals("\"a b\"", Exec.quoteArg("\"a b\""));
    }

    /** runCommand runs a program whose path has a space and returns when it has finished. */
    @Test
    public void runCommandRunsAQuotedPathAndWaits() throws Exception {
        File dir = temp.newFolder("my tools");
        File tool = new File(dir, "tool.sh");
        File out = new File(dir, "out.txt");
        Files.write(tool.toPath(), ("#!/bin/sh\nsleep 1\necho \"$1\" > \"" + out.getPath() + "\"\n").getBytes("UTF-8"));
        tool.setExecutable(true);

        Exec.runCommand(Exec.quoteArg(tool.getPath()) + " \"x  y\"");

        assertEquals("x  y\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    /** The installer's JVM self-extractor line holds a redirect, which only a shell carries out. */
    @Test
    public void launchCommandRedirectsThroughAShell() throws Exception {
        File dir = temp.newFolder("jvm dir");

        Exec.launchCommand("echo expanded >results.log", dir.getPath());

        assertEquals("expanded\n", new String(Files.readAllBytes(new File(dir, "results.log").toPath()), "UTF-8"));
    }
}
