package com.valbeza.JExpress.Uninstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbeza.io.Log;
import com.valbeza.ui.LocaleTranslator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JUninstall's interpreter, run silently as the wizard's UninstallPanel runs it. */
public class JUninstallTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private boolean uninstall(File dir, String commands) throws Exception {
        // newFile fails when the name exists, so this helper can run only once per test.
        File list = tmp.newFile("uninstall");
        Files.writeString(list.toPath(), commands);
        // true makes the run silent, as the wizard runs it. The list file lies outside dir.
        JUninstall interpreter = new JUninstall(dir.getPath(), list.getPath(), true, new LocaleTranslator(".resources"), new Log("juninstall"));
        // uninstall runs only when the list parses.
        return interpreter.parseCommands() && interpreter.uninstall();
    }

    private static void write(File dir, String name, String text) throws Exception {
        Files.writeString(new File(dir, name).toPath(), text);
    }

    // a note shown in a silent uninstall would wait for a click that never comes
    @Test(timeout = 60000)
    public void missingManifestLeavesTheOtherCommandsRunning() throws Exception {
        File app = tmp.newFolder("app");
        write(app, "extra.txt", "listed");
        write(app, "notes.txt", "not listed");
        // app has no manifest for delmanifest, but the later delfile must still run and the call
        // must still return true.
        assertTrue(uninstall(app, "title\tDemo\ncustomclasses\t\ndelmanifest\t[$AppDir]\ndelfile\t[$AppDir]/extra.txt\n"));
        assertArrayEquals(new String[] {"notes.txt"}, app.list());
    }

    @Test
    public void renameAndCopyKeepAnExistingTarget() throws Exception {
        File app = tmp.newFolder("app");
        write(app, "a.bak", "backup");
        write(app, "a.txt", "user's");
        write(app, "c.txt", "user's");
        // Both targets exist, so renfile and copyfile must leave the targets and the source
        // untouched.
        assertTrue(uninstall(app, "renfile\t[$AppDir]/a.bak\t[$AppDir]/a.txt\ncopyfile\t[$AppDir]/a.bak\t[$AppDir]/c.txt\n"));
        assertEquals("backup", Files.readString(new File(app, "a.bak").toPath()));
        assertEquals("user's", Files.readString(new File(app, "a.txt").toPath()));
        assertEquals("user's", Files.readString(new File(app, "c.txt").toPath()));
    }
}
