/*
 * Stand-in for the package builder's output: the builder is another program and is not rebuilt
 * here. This assembles a sample package from the tiny application stubs.SampleApp into <outDir>:
 *   jex.control  the installer's control properties: package name and version, sizes, one Java
 *                menu in the nested list "menus", the update settings (downloadUrl from --url,
 *                an update-on-demand launcher) and the uninstaller settings
 *   install.jar  holds SampleAppJex.tar.gz, the tree the installer unpacks: sample.jar (SampleApp),
 *                data.txt, JExpress/jex.control (the update settings the installed updater reads),
 *                JExpress/created.txt, JExpress/META-INF/MANIFEST.MF (SHA and MD5 digests of the
 *                application's files), JExpress/JExpressUpdater.jar and
 *                JExpress/uninstaller/JExpressUninstaller.jar (copies of the jar this class runs from)
 *   with --sr-data also sr_data/: logs/, linux/jre/bin/java (the bundled JRE: a script running the
 *                java this runs on), sr_libs/sr_common.jar (a copy of the jar, for
 *                com.tortelix.common.FileUtils) and installJvmParameters with its library path:
 *                what the custom updater panels PromptUpdate and StartProgram use
 * Usage: java -cp target/jexpress-1.0.jar stubs.SamplePackage <outDir> [--url <downloadUrl>]
 *        [--custom <custom...WizardPanelClass>=<class name>]... [--menu <menu property>=<value>]... [--sr-data]
 */
package stubs;

import com.valbeza.io.FileSystem;
import com.valbeza.io.GZipper;
import com.valbeza.io.JarManifest;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class SamplePackage {

    private static final String SafePackageName = "SampleApp";

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            usage();
        }
        File outDir = new File(args[0]);
        String downloadUrl = null;
        PropertyList customPanels = new PropertyList();
        PropertyList menuSettings = new PropertyList();
        boolean srData = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--url") && i + 1 < args.length) {
                downloadUrl = args[++i];
            } else if (args[i].equals("--custom") && i + 1 < args.length && args[i + 1].indexOf('=') > 0) {
                String slot = args[++i];
                customPanels.setProperty(slot.substring(0, slot.indexOf('=')), slot.substring(slot.indexOf('=') + 1));
            } else if (args[i].equals("--menu") && i + 1 < args.length && args[i + 1].indexOf('=') > 0) {
                String setting = args[++i];
                menuSettings.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
            } else if (args[i].equals("--sr-data")) {
                srData = true;
            } else {
                usage();
            }
        }

        File projectJar = new File(SamplePackage.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (!projectJar.isFile()) {
            System.err.println("Run SamplePackage from the project's jar; it is copied into the package.");
            System.exit(1);
        }

        PropertyList control = getControlProperties(downloadUrl, customPanels, menuSettings);
        if (srData) {
            control.setProperty("installJvmParameters", "-Djava.library.path=./sr_data/shared_libs/");
        }

        File tree = Files.createTempDirectory("sampletree").toFile();
        writeApplication(tree, projectJar, control);
        if (srData) {
            writeSrData(tree, projectJar);
        }

        outDir.mkdirs();
        File archive = new File(outDir, SafePackageName + "Jex.tar.gz");
        GZipper gzipper = new GZipper();
        gzipper.archiveDirectory(tree, archive, true);

        control.setLongProperty("uncompressedTotalSize", gzipper.getTotalFilesizes());
        control.setLongProperty("compressedFileSize", archive.length());
        control.setIntProperty("totalCompressedFiles", gzipper.getCount());
        control.save(new File(outDir, "jex.control").getPath());

        JarOutputStream installJar = new JarOutputStream(new FileOutputStream(new File(outDir, "install.jar")));
        installJar.putNextEntry(new JarEntry(archive.getName()));
        Files.copy(archive.toPath(), installJar);
        installJar.close();

        archive.delete();
        FileSystem.removeDirectory(tree);
        System.out.println("sample package written to " + outDir.getPath());
    }

    private static void usage() {
        System.err.println("usage: SamplePackage <outDir> [--url <downloadUrl>] [--custom <custom...WizardPanelClass>=<class name>]... [--menu <menu property>=<value>]... [--sr-data]");
        System.exit(1);
    }

    /**
     * The control properties, without the sizes, which are known only once the tree is archived.
     */
    private static PropertyList getControlProperties(String downloadUrl, PropertyList customPanels, PropertyList menuSettings) {
        PropertyList control = new PropertyList();
        control.setProperty("packageName", "Sample App");
        control.setProperty("safePackageName", SafePackageName);
        control.setProperty("packageVersion", "1.0");
        control.setProperty("installUserClasspath", "sample.jar");
        control.setBooleanProperty("saveFilePermissions", true);

        // update settings: downloadUrl, the update.control the installer writes, an update launcher
        if (downloadUrl != null) {
            control.setProperty("downloadUrl", downloadUrl);
        }
        control.setBooleanProperty("autoupdateNever", false);
        control.setBooleanProperty("autoupdateOnDemand", true);
        control.setBooleanProperty("autoupdateEveryStartup", false);

        // uninstaller settings, written to uninstall.control
        control.setBooleanProperty("silentUninstaller", false);
        control.setBooleanProperty("promptUserBeforeUninstalling", true);

        PropertyList menu = new PropertyList();
        menu.setProperty("longName", "Sample App");
        menu.setProperty("shortName", "sampleapp");
        menu.setBooleanProperty("useJavaCommandPrefix", true);
        menu.setProperty("executableFile", SampleApp.class.getName());
        menu.setProperty("commandLineArguments", "from-menu");
        menu.addProperties(menuSettings);
        PropertyList menus = new PropertyList();
        menus.setProperty("Sample App", menu.toString());
        control.setProperty("menus", menus.toString());

        control.addProperties(customPanels);
        return control;
    }

    private static void writeApplication(File tree, File projectJar, PropertyList control) throws Exception {
        Manifest jarManifest = new Manifest();
        jarManifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        jarManifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, SampleApp.class.getName());
        JarOutputStream sampleJar = new JarOutputStream(new FileOutputStream(new File(tree, "sample.jar")), jarManifest);
        sampleJar.putNextEntry(new JarEntry(SampleApp.class.getName().replace('.', '/') + ".class"));
        InputStream classFile = SampleApp.class.getResourceAsStream("SampleApp.class");
        classFile.transferTo(sampleJar);
        classFile.close();
        sampleJar.close();

        PrintWriter data = new PrintWriter(new File(tree, "data.txt"));
        data.println("Sample data, version " + control.getProperty("packageVersion"));
        data.close();

        File jexDir = new File(tree, "JExpress");
        File uninstallerDir = new File(jexDir, "uninstaller");
        File metaInfDir = new File(jexDir, JarManifest.getManifestDirname());
        uninstallerDir.mkdirs();
        metaInfDir.mkdirs();

        JarManifest manifest = new JarManifest();
        manifest.addSection(JarManifest.createSection(new File(tree, "sample.jar").getPath(), "sample.jar"));
        manifest.addSection(JarManifest.createSection(new File(tree, "data.txt").getPath(), "data.txt"));
        OutputStream manifestFile = new FileOutputStream(new File(metaInfDir, JarManifest.getManifestFilename()));
        manifest.write(manifestFile);
        manifestFile.close();

        PrintWriter created = new PrintWriter(new File(jexDir, "created.txt"));
        created.println(System.currentTimeMillis());
        created.close();

        control.save(new File(jexDir, "jex.control").getPath());
        Files.copy(projectJar.toPath(), new File(jexDir, "JExpressUpdater.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(projectJar.toPath(), new File(uninstallerDir, "JExpressUninstaller.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void writeSrData(File tree, File projectJar) throws Exception {
        File srData = new File(tree, "sr_data");
        new File(srData, "logs").mkdirs();
        File java = new File(srData, "linux/jre/bin/java".replace('/', File.separatorChar));
        java.getParentFile().mkdirs();
        PrintWriter script = new PrintWriter(java);
        script.println("#!/bin/sh");
        script.println("exec \"" + new File(System.getProperty("java.home"), "bin/java") + "\" \"$@\"");
        script.close();
        java.setExecutable(true, false);
        File libs = new File(srData, "sr_libs");
        libs.mkdirs();
        Files.copy(projectJar.toPath(), new File(libs, "sr_common.jar").toPath());
    }
}
