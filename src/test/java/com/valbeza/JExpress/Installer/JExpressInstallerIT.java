/*
 * Runs the installer end to end in child JVMs. Each test builds a sample package, installs it
 * silently with -q or -s, or through WizardDriver clicking and typing into the wizard, then checks
 * the files, launchers and errors.log left behind. Every child runs in the package folder with
 * user.home and HOME set to a temp home, so menu and desktop entries land there.
 */
package com.valbeza.JExpress.Installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valbeza.WizardDriver;

/**
 * The installer started as its users start it, a child java in the sample package's
 * folder (stubs.SamplePackage), installing silently with -q or through its wizard (WizardDriver).
 */
public class JExpressInstallerIT {

    /**
     * TemporaryFolder makes fresh folders before each test and deletes them after, so no test sees
     * another's package, app or home entries.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String Installer = "com.valbeza.JExpress.Installer.JExpressInstaller";

    private File home;
    private File pkg;

    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        // The menu and desktop folders exist up front; the tests look for the installer's .desktop
        // entries in them.
        new File(home, ".local/share/applications").mkdirs();
        new File(home, "Desktop").mkdirs();
        pkg = tmp.newFolder("pkg");
    }

    @Test
    public void silentInstallLaysOutTheApplicationItsLaunchersAndUninstaller() throws Exception {
        // Left uncreated, so the install has to make it.
        File app = new File(tmp.getRoot(), "app");
        makePackage();
        assertEquals(0, install("-q", app.getPath()));

        for (String name : new String[] {"sample.jar", "data.txt", "JExpress/META-INF/MANIFEST.MF", "JExpress/created.txt",
                "JExpress/JExpressUpdater.jar", "JExpress/uninstaller/JExpressUninstaller.jar", "JExpress/update.control"}) {
            assertTrue(name, new File(app, name).isFile());
        }
        assertTrue(read(new File(app, "JExpress/uninstaller/uninstall.control")).contains("promptUserBeforeUninstalling=true"));
        // The uninstall script must hold a delmanifest line for the app directory, tab and newline
        // included, as this matches that exact text.
        assertTrue(read(new File(app, "JExpress/uninstaller/uninstall")).contains("delmanifest\t[$AppDir]\n"));
        assertTrue(read(new File(app, "uninstall")).contains("JExpressUninstaller.jar com.valbeza.JExpress.Uninstaller.JExpressUninstaller"));
        assertTrue(read(new File(home, ".local/share/applications/SampleApp.desktop")).contains("Exec=" + app.getPath() + "/sampleapp"));
        assertTrue(new File(home, "Desktop/SampleApp.desktop").isFile());

        // Runs the installed launcher itself, whose sample app writes started.txt with a first
        // line of from-menu.
        assertEquals(0, waitFor(new ProcessBuilder(new File(app, "sampleapp").getPath())));
        assertTrue(read(new File(app, "started.txt")).startsWith("from-menu\n"));
    }

    @Test
    public void platformsJvmArgsBeforeTheMenusAddsTheLibraryPathToTheLauncher() throws Exception {
        File app = new File(tmp.getRoot(), "app");
        // A custom panel class passed as a package option makes the launcher carry a
        // java.library.path setting.
        makePackage("--custom", "customAfterFilesInstalledWizardPanelClass=PlatformsJvmArgs");
        assertEquals(0, install("-q", app.getPath()));

        assertTrue(read(new File(app, "sampleapp")).contains(" -Djava.library.path=./shared_libs/linux -cp sample.jar stubs.SampleApp"));
        assertTrue(new File(app, "JExpress/update.control").isFile());
        assertEquals(0, waitFor(new ProcessBuilder(new File(app, "sampleapp").getPath())));
        assertTrue(read(new File(app, "started.txt")).contains("java.library.path=./shared_libs/linux\n"));
    }

    @Test
    public void wizardInstallsIntoTheDirectoryTypedOnItsDirectoryPanel() throws Exception {
        File app = new File(tmp.getRoot(), "app");
        makePackage();
        // WizardDriver takes its steps in order (Next, type the directory, Install, Finished);
        // what follows -- is the main class it drives.
        assertEquals(0, java(WizardDriver.class.getName(), List.of("click:Next", "type:" + app, "click:Install", "click:Finished", "--", Installer)));

        for (String name : new String[] {"sample.jar", "data.txt", "sampleapp", "uninstall", "JExpress/update.control",
                "JExpress/uninstaller/uninstall", "JExpress/uninstaller/uninstall.control", "JExpress/uninstaller/JExpressUninstaller.jar"}) {
            assertTrue(name, new File(app, name).isFile());
        }
        assertTrue(new File(home, ".local/share/applications/SampleApp.desktop").isFile());
        assertTrue(new File(home, "Desktop/SampleApp.desktop").isFile());
    }

    @Test
    public void trialInstallerAnsweredNoInstallsNothingEvenSilently() throws Exception {
        File app = new File(tmp.getRoot(), "app");
        // With this custom class before the install, answering No and then OK must stop even a -q
        // install, while the process still exits 0.
        makePackage("--custom", "customBeforeInstallWizardPanelClass=com.valbeza.JExpress.Installer.JExpressCustomClass");
        assertEquals(0, java(WizardDriver.class.getName(), List.of("click:No", "click:OK", "--", Installer, "-q", app.getPath())));

        assertFalse(app.exists());
        assertFalse(new File(home, "Desktop/SampleApp.desktop").exists());
    }

    @Test
    public void silentInstallFromAPropertiesFileInstallsIntoItsDirectory() throws Exception {
        File app = new File(tmp.getRoot(), "app");
        File settings = new File(tmp.getRoot(), "silent.properties");
        Files.writeString(settings.toPath(), "applicationDirectory=" + app.getPath() + "\n");
        makePackage();
        assertEquals(0, install("-s", settings.getPath()));

        assertTrue(new File(app, "sample.jar").isFile());
        assertTrue(new File(app, "JExpress/update.control").isFile());
    }

    @Test
    public void silentInstallWithADirectoryAndAPropertiesFileWithoutOneInstallsIntoTheDirectory() throws Exception {
        File app = new File(tmp.getRoot(), "app");
        File settings = new File(tmp.getRoot(), "silent.properties");
        // This file names no directory, so -q supplies it while the file's setting still reaches
        // uninstall.control.
        Files.writeString(settings.toPath(), "promptUserBeforeUninstalling=false\n");
        makePackage();
        assertEquals(0, install("-q", app.getPath(), "-s", settings.getPath()));

        assertTrue(new File(app, "sample.jar").isFile());
        assertTrue(read(new File(app, "JExpress/uninstaller/uninstall.control")).contains("promptUserBeforeUninstalling=false"));
    }

    @Test
    public void silentInstallIntoAnExistingDirectoryKeepsItsFiles() throws Exception {
        File app = tmp.newFolder("app");
        Files.writeString(new File(app, "notes.txt").toPath(), "kept");
        makePackage();
        assertEquals(0, install("-q", app.getPath()));

        assertEquals("kept", read(new File(app, "notes.txt")));
        assertTrue(new File(app, "sample.jar").isFile());
    }

    @Test
    public void directoryThatCannotBeWrittenGetsNothingAndItsError() throws Exception {
        makePackage();
        // /proc takes no new folders, so the install fails; only errors.log in the package folder
        // is checked, not the exit code.
        install("-q", "/proc/sampleapp");

        assertTrue(read(new File(pkg, "errors.log")).contains("Unable to install into this directory."));
    }

    @Test
    public void missingControlFileEndsWithItsErrorAndMinusOne() throws Exception {
        File app = new File(tmp.getRoot(), "app");
        // No makePackage call, so the package folder has no control file; -1 as a process exit
        // status reads back as 255.
        assertEquals(255, install("-q", app.getPath()));

        assertFalse(app.exists());
        assertTrue(read(new File(pkg, "errors.log")).contains("Unable to load properties for installer"));
    }

    /**
     * The package folder path comes first, then any options, as stubs.SamplePackage's arguments.
     */
    private void makePackage(String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of(pkg.getPath()));
        args.addAll(List.of(options));
        assertEquals(0, java("stubs.SamplePackage", args));
    }

    private int install(String... args) throws Exception {
        return java(Installer, List.of(args));
    }

    private int java(String mainClass, List<String> args) throws Exception {
        // The child uses this JVM's java, the temp home as user.home, and a class path built from
        // the jexpress.jar system property.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", WizardDriver.classpath(System.getProperty("jexpress.jar")), mainClass));
        command.addAll(args);
        // Relative files such as errors.log land in the package folder, where every child starts.
        return waitFor(new ProcessBuilder(command).directory(pkg));
    }

    private int waitFor(ProcessBuilder pb) throws Exception {
        // HOME is set as well as user.home, so child processes that read the environment also see
        // the temp home.
        pb.environment().put("HOME", home.getPath());
        // inheritIO sends the child's output to the test's console, so no unread pipe can fill and
        // block it.
        Process p = pb.inheritIO().start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail(pb.command() + " still running");
        }
        return p.exitValue();
    }

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }
}
