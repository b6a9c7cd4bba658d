package com.valbeza.JExpress.Updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.valbeza.WizardDriver;

import stubs.LoopbackWebServer;

/**
 * For the updater's tests: the sample package (stubs.SamplePackage, downloadUrl on a loopback
 * server), its update site (stubs.SampleUpdateSite) served by stubs.LoopbackWebServer, and the
 * application installed from the package with JExpressInstaller -q. Every program runs as a
 * child java, as its users start it.
 */
class InstalledSample {

    final File dir;
    final File app;
    final LoopbackWebServer server;

    InstalledSample(File dir, String... packageOptions) throws Exception {
        this.dir = dir;
        app = new File(dir, "app");
        server = LoopbackWebServer.start(0, new File(dir, "site"));
        List<String> args = new ArrayList<>(List.of("pkg", "--url", "http://127.0.0.1:" + server.getPort() + "/app"));
        args.addAll(List.of(packageOptions));
        assertEquals(0, java(dir, jar(), "stubs.SamplePackage", args));
        assertEquals(0, java(dir, jar(), "stubs.SampleUpdateSite", List.of("pkg", "site")));
        assertEquals(0, java(new File(dir, "pkg"), jar(), "com.valbeza.JExpress.Installer.JExpressInstaller", List.of("-q", app.getPath())));
    }

    /** Runs JExpressUpdater from the installed JExpress/JExpressUpdater.jar; returns its exit code. */
    int update(String... args) throws Exception {
        return java(app, "JExpress/JExpressUpdater.jar", "com.valbeza.JExpress.Updater.JExpressUpdater", List.of(args));
    }

    /** Runs JExpressUpdater with no argument, as the update launcher does, under WizardDriver playing steps. */
    int updateWizard(String... steps) throws Exception {
        List<String> args = new ArrayList<>(List.of(steps));
        args.addAll(List.of("--", "com.valbeza.JExpress.Updater.JExpressUpdater"));
        return java(app, WizardDriver.classpath("JExpress/JExpressUpdater.jar"), WizardDriver.class.getName(), args);
    }

    /** The file of the release on the update site. */
    File release(String name) {
        return new File(dir, "site/app/updates/" + name);
    }

    File app(String name) {
        return new File(app, name);
    }

    /** Adds a setting to the installed JExpress/update.control. */
    void setUpdateControl(String name, String value) throws Exception {
        File control = app("JExpress/update.control");
        Files.writeString(control.toPath(), read(control) + name + "=" + value + "\n");
    }

    /**
     * Names as fullAutoUpdateName, the second stage of a two-stage update, a launcher that only
     * leaves the file it returns.
     */
    File secondStageMarker() throws Exception {
        File launcher = app("second-stage");
        Files.writeString(launcher.toPath(), "#!/bin/sh\necho started >\"" + app("second-stage.txt") + "\"\n");
        launcher.setExecutable(true);
        setUpdateControl("fullAutoUpdateName", launcher.getPath());
        return app("second-stage.txt");
    }

    /** Waits up to 60 s for the file a started program writes. */
    boolean waitFor(File file) throws Exception {
        for (int i = 0; i < 600 && !file.isFile(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        return file.isFile();
    }

    static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    private static String jar() {
        return System.getProperty("jexpress.jar");
    }

    private int java(File workDir, String classpath, String mainClass, List<String> args) throws Exception {
        File home = new File(dir, "home");
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", classpath, mainClass));
        command.addAll(args);
        ProcessBuilder pb = new ProcessBuilder(command).directory(workDir).inheritIO();
        pb.environment().put("HOME", home.getPath());
        Process p = pb.start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail(command + " still running");
        }
        return p.exitValue();
    }
}
