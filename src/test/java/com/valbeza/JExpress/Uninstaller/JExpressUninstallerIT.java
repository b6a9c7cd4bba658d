package com.valbeza.JExpress.Uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J7: install the sample package silently, then run the <appDir>/uninstall script it wrote. */
public class JExpressUninstallerIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;

    @Test
    public void uninstallScriptRemovesWhatTheInstallerPutInPlace() throws Exception {
        home = tmp.newFolder("home");
        for (String menuDir : new String[] {".gnome-desktop", ".kde/share/applnk", "Desktop"}) {
            new File(home, menuDir).mkdirs();
        }
        File pkg = tmp.newFolder("pkg");
        File app = new File(tmp.getRoot(), "app");
        run(pkg, "stubs.SamplePackage", pkg.getPath());
        run(pkg, "com.valbeza.JExpress.Installer.JExpressInstaller", "-q", app.getPath());

        List<Path> installed = files(app.toPath());
        installed.addAll(files(home.toPath()));
        assertTrue(installed.toString(), installed.contains(app.toPath().resolve("uninstall")));
        assertTrue(installed.toString(), installed.stream().anyMatch(p -> p.toString().endsWith(".desktop")));

        // as an installer set up for a silent uninstall writes it; and what saveInstallEnvironment keeps
        File control = new File(app, "JExpress/uninstaller/uninstall.control");
        Files.writeString(control.toPath(), Files.readString(control.toPath()).replace("silentUninstall=false", "silentUninstall=true"));
        File store = new File(home, ".jexpress/Sample App.properties");
        store.getParentFile().mkdirs();
        Files.writeString(store.toPath(), "packageVersion=1.0\n");
        Files.writeString(new File(app, "mynotes.txt").toPath(), "the user's own file");

        ProcessBuilder pb = new ProcessBuilder(new File(app, "uninstall").getPath()).directory(app).inheritIO();
        pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home);
        assertEquals(0, waitFor(pb));

        assertEquals("[mynotes.txt]", java.util.Arrays.toString(app.list()));
        List<Path> left = files(home.toPath());
        left.retainAll(installed);
        assertEquals("[]", left.toString());
        assertFalse(store.exists());
    }

    private void run(File dir, String mainClass, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("jexpress.jar"), mainClass));
        command.addAll(List.of(args));
        assertEquals(0, waitFor(new ProcessBuilder(command).directory(dir).inheritIO()));
    }

    private int waitFor(ProcessBuilder pb) throws Exception {
        pb.environment().put("HOME", home.getPath());
        Process p = pb.start();
        assertTrue("still running", p.waitFor(120, TimeUnit.SECONDS));
        return p.exitValue();
    }

    private static List<Path> files(Path dir) throws Exception {
        return Files.walk(dir).filter(Files::isRegularFile).filter(p -> !p.toString().contains("/.java/"))
                .collect(Collectors.toList());
    }
}
