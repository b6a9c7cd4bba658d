package com.valbeza.JExpress.Uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JUninstall -q in a directory holding the sample list stubs/sample/uninstall. */
public class JUninstallIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void removesTheListedAndManifestFilesAndKeepsTheOthers() throws Exception {
        File home = tmp.newFolder("home");
        File app = tmp.newFolder("app");
        // Files the sample list names, plus notes.txt and a manifest of the program's own.
        for (String name : new String[] {"sample", "docs/guide.txt", "lib/sample.jar", "bin/run.sh", "notes.txt", "META-INF/MANIFEST.MF"}) {
            File f = new File(app, name);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), name);
        }
        // The list and the package manifest go under JExpress in the directory JUninstall runs in.
        new File(app, "JExpress/META-INF").mkdirs();
        Files.copy(new File("stubs/sample/uninstall").toPath(), new File(app, "JExpress/uninstall").toPath());
        Files.copy(new File("stubs/sample/MANIFEST.MF").toPath(), new File(app, "JExpress/META-INF/MANIFEST.MF").toPath());

        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("jexpress.jar"),
                "com.valbeza.JExpress.Uninstaller.JUninstall", "-q");
        // Runs in app so the list's relative paths resolve there; HOME points at the test folder.
        pb.directory(app).inheritIO().environment().put("HOME", home.getPath());
        Process p = pb.start();
        assertTrue("uninstaller still running", p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());

        // the user's notes and the program's own manifest are not in the list
        assertTrue(new File(app, "notes.txt").exists());
        assertTrue(new File(app, "META-INF/MANIFEST.MF").exists());
        // Only notes.txt and META-INF remain; the emptied folders and JExpress must be gone too.
        assertEquals(2, app.list().length);
    }
}
