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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valbeza.WizardDriver;

/**
 * Install the sample package silently, then run the <appDir>/uninstall script it wrote,
 * through the uninstall wizard (WizardDriver answering it) or silently.
 */
public class JExpressUninstallerIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String Uninstaller = "com.valbeza.JExpress.Uninstaller.JExpressUninstaller";

    private File home;
    private File app;
    private List<Path> installed;

    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        // Every folder a menu entry might go in exists, so anything the installer puts there is
        // recorded and must go.
        for (String menuDir : new String[] {".gnome-desktop", ".kde/share/applnk", ".local/share/applications", "Desktop"}) {
            new File(home, menuDir).mkdirs();
        }
        File pkg = tmp.newFolder("pkg");
        app = new File(tmp.getRoot(), "app");
        run(pkg, "stubs.SamplePackage", pkg.getPath());
        run(pkg, "com.valbeza.JExpress.Installer.JExpressInstaller", "-q", app.getPath());

        // A snapshot of what the install made, in app and home; the uninstall must remove all of
        // it.
        installed = files(app.toPath());
        installed.addAll(files(home.toPath()));
        // These guard against a test that would pass vacuously: the script and at least one
        // .desktop entry must exist.
        assertTrue(installed.toString(), installed.contains(app.toPath().resolve("uninstall")));
        assertTrue(installed.toString(), installed.stream().anyMatch(p -> p.toString().endsWith(".desktop")));
    }

    @Test
    public void wizardAsksThenRemovesWhatTheInstallerPutInPlace() throws Exception {
        // the script the installer wrote, its java running the uninstaller under WizardDriver
        String jar = "JExpress/uninstaller/JExpressUninstaller.jar";
        // Only the uninstaller's java command is rewritten, to start WizardDriver answering Yes
        // then Finished. The rest of the script runs as written.
        String script = Files.readString(new File(app, "uninstall").toPath()).replace(jar + " " + Uninstaller,
                WizardDriver.classpath(jar) + " " + WizardDriver.class.getName() + " click:Yes click:Finished -- " + Uninstaller);
        // Fails if the script's command changed and the replace matched nothing.
        assertTrue(script, script.contains(WizardDriver.class.getName()));
        // The script path becomes $0, as when the script is run from its file.
        assertUninstalls(new ProcessBuilder("sh", "-c", script, new File(app, "uninstall").getPath()));
    }

    @Test
    public void uninstallScriptRemovesWhatTheInstallerPutInPlace() throws Exception {
        // as an installer set up for a silent uninstall writes it; and what saveInstallEnvironment keeps
        File control = new File(app, "JExpress/uninstaller/uninstall.control");
        Files.writeString(control.toPath(), Files.readString(control.toPath()).replace("silentUninstall=false", "silentUninstall=true"));
        // The name keeps its space, as the package title has it; the uninstall must delete this
        // file.
        File store = new File(home, ".jexpress/Sample App.properties");
        store.getParentFile().mkdirs();
        Files.writeString(store.toPath(), "packageVersion=1.0\n");

        assertUninstalls(new ProcessBuilder(new File(app, "uninstall").getPath()).directory(app));
        assertFalse(store.exists());
    }

    /** Runs the uninstall script in pb with a file of the user's own in app: only that file is left. */
    private void assertUninstalls(ProcessBuilder pb) throws Exception {
        // Written after the snapshot, so it is not in installed and must survive.
        Files.writeString(new File(app, "mynotes.txt").toPath(), "the user's own file");
        // The script starts its own java. JAVA_TOOL_OPTIONS is read by every JVM at start, so
        // user.home reaches it.
        pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home);
        assertEquals(0, waitFor(pb.inheritIO()));

        // The application directory must remain, holding only the user's file.
        assertEquals("[mynotes.txt]", java.util.Arrays.toString(app.list()));
        List<Path> left = files(home.toPath());
        // Only files the install made count; anything else under home is not checked.
        left.retainAll(installed);
        assertEquals("[]", left.toString());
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
        // Leaves out the Java preferences store under .java, which the JVM writes on its own.
        return Files.walk(dir).filter(Files::isRegularFile).filter(p -> !p.toString().contains("/.java/"))
                .collect(Collectors.toList());
    }
}
