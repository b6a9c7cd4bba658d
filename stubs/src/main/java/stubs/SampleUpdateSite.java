/*
 * Stand-in for the update site the package builder publishes beside a package: the builder is
 * another program and is not rebuilt here. From a package written by SamplePackage this writes the
 * next release of its application under <siteDir>/<path of the package's downloadUrl>:
 *   updates/JExpress/created.txt              a later date than the package's, itself a file of
 *                                             the release
 *   updates/JExpress/JEX-INF/JEX-MANIFEST.MF  Base64 SHA and MD5 digests of each file of the release
 *   updates/<file>                            the package's files, with data.txt changed, and the
 *                                             new file docs/readme.txt; with --new-updater also
 *                                             JExpress/JExpressUpdater.jar, a new updater
 *   index.html                                the page the download address itself answers with
 * Serve it with stubs.LoopbackWebServer <port> <siteDir>.
 * Usage: java -cp target/jexpress-1.0.jar stubs.SampleUpdateSite <packageDir> <siteDir> [--new-updater]
 */
package stubs;

import com.valbeza.io.FileSystem;
import com.valbeza.io.GZipper;
import com.valbeza.io.JarManifest;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SampleUpdateSite {

    static final String ChangedFile = "data.txt";
    static final String NewFile = "docs/readme.txt";
    static final String UpdaterFile = "JExpress/JExpressUpdater.jar";
    static final String CreatedFile = "JExpress/created.txt";

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3 || (args.length == 3 && !args[2].equals("--new-updater"))) {
            System.err.println("usage: SampleUpdateSite <packageDir> <siteDir> [--new-updater]");
            System.exit(1);
        }
        File packageDir = new File(args[0]);
        PropertyList control = new PropertyList();
        control.load(new File(packageDir, "jex.control"));
        String downloadUrl = control.getProperty("downloadUrl");
        if (downloadUrl == null) {
            System.err.println("The package has no downloadUrl; build it with SamplePackage --url.");
            System.exit(1);
        }
        File siteDir = new File(args[1], new URL(downloadUrl).getPath());
        File updatesDir = new File(siteDir, "updates");
        File jexDir = new File(updatesDir, "JExpress");

        File tree = Files.createTempDirectory("samplerelease").toFile();
        unpack(new File(packageDir, "install.jar"), tree);

        // the release: the package's files, one of them changed, and a new one
        JarManifest release = new JarManifest();
        JarManifest installed = new JarManifest(new File(new File(tree, "JExpress"), JarManifest.getManifestPathname()));
        Iterator items = installed.getItems().iterator();
        while (items.hasNext()) {
            String name = ((Properties) items.next()).getProperty(JarManifest.Name);
            File file = siteFile(updatesDir, name);
            if (name.equals(ChangedFile)) {
                write(file, "Sample data, version 1.1");
            } else {
                Files.copy(siteFile(tree, name).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            release.addSection(JarManifest.createSection(file.getPath(), name));
        }
        write(siteFile(updatesDir, NewFile), "Read me: new in version 1.1");
        release.addSection(JarManifest.createSection(siteFile(updatesDir, NewFile).getPath(), NewFile));
        if (args.length == 3) {
            Files.copy(siteFile(tree, UpdaterFile).toPath(), siteFile(updatesDir, UpdaterFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
            release.addSection(JarManifest.createSection(siteFile(updatesDir, UpdaterFile).getPath(), UpdaterFile));
        }
        BufferedReader created = new BufferedReader(new FileReader(siteFile(tree, CreatedFile)));
        long packageCreated = Long.parseLong(created.readLine().trim());
        created.close();
        write(siteFile(updatesDir, CreatedFile), String.valueOf(packageCreated + 1000));
        release.addSection(JarManifest.createSection(siteFile(updatesDir, CreatedFile).getPath(), CreatedFile));
        File manifestFile = new File(new File(jexDir, "JEX-INF"), "JEX-MANIFEST.MF");
        manifestFile.getParentFile().mkdirs();
        OutputStream manifestOut = new FileOutputStream(manifestFile);
        release.write(manifestOut);
        manifestOut.close();

        write(new File(siteDir, "index.html"), "<html><body><p>" + control.getProperty("packageName") + " updates</p></body></html>");
        FileSystem.removeDirectory(tree);
        System.out.println("update site written to " + siteDir.getPath() + " for " + downloadUrl);
    }

    /** Unpacks the tree archived in the package's install.jar, as the installer does. */
    private static void unpack(File installJar, File tree) throws Exception {
        JarFile jar = new JarFile(installJar);
        File archive = null;
        Enumeration entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = (JarEntry) entries.nextElement();
            if (entry.getName().endsWith("Jex.tar.gz")) {
                archive = new File(tree.getParentFile(), tree.getName() + ".tar.gz");
                Files.copy(jar.getInputStream(entry), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        jar.close();
        if (archive == null) {
            throw new Exception("no *Jex.tar.gz in " + installJar);
        }
        new GZipper().unarchiveAllFiles(archive.getPath(), tree);
        archive.delete();
    }

    /** The file of a manifest name ("docs/readme.txt") under dir; its folder is made. */
    private static File siteFile(File dir, String name) {
        File file = new File(dir, name.replace('/', File.separatorChar));
        file.getParentFile().mkdirs();
        return file;
    }

    private static void write(File file, String line) throws Exception {
        file.getParentFile().mkdirs();
        PrintWriter out = new PrintWriter(file);
        out.println(line);
        out.close();
    }
}
