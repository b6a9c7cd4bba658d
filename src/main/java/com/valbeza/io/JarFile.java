package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.Base64;
import com.valbeza.util.Cancelable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

/**
 * An instance of this class represents a jar file.
 * 
 * Instances can be used to add files to the jar file or to extract
 * files from it.
 */

public class JarFile implements Cancelable {

    final static boolean debugging = false;

    final static String MainClassAttribute = "Main-Class";
    
    static Log jarLog;

    File jarFile;

    List files;
    ZipFile zFile;
    ZipOutputStream zOut;
    FileOutputStream fOut;
    JarManifest manifest;
    DigestOutputStream shaOut, entryOut;
    String entryPathname;
    
    static TextDisplayable textDisplay;
    static String UnarchivingText = "Unarchiving";
    static boolean canceled = false;

    /**
     * Opens the jar file.
     */
    public JarFile(String pathname) throws Exception {
        this(new File(pathname));
    }
    
    /**
     * Opens the jar file.
     */
    public JarFile(File dir, String filename) throws Exception {
        this(new File(dir, filename));
    }
    
    /**
     * Opens the jar file.
     */
    public JarFile(File jar) throws Exception {
        try {
            jarFile = jar;
            zFile = null;
            zOut = null;
            manifest = null;
            files = new Vector();
            canceled = false;

            // A file that exists but is not a valid zip is deleted, so that the first write starts
            // a fresh archive instead of failing.
            if (jarFile.exists()) {
                try { 
                    zFile = new ZipFile(jarFile);
                    logMsg("openned jar file");
                }
                catch (ZipException e) {
                    log(e);
                    if (zFile != null) {
                        try { zFile.close(); } catch (Exception z) { log(z); }
                        zFile = null;
                    }
                    String pathname = jarFile.getPath();
                    jarFile.delete();
                    jarFile = new File(pathname);
                }
            }
            else {
                logMsg("no such jar file: " + jarFile.getPath());
            }
            // The manifest is built even when zFile is null, so a missing or deleted jar yields an
            // empty manifest rather than an exception.
            manifest = new JarManifest(zFile);
        }
        catch (Exception e) {
            log(e);
            throw e;
        }
    }

    /**
     * Replaces the jar file.
     * <p>
     * @param pathname the pathname of the jar file
     * @return the created JarFile
     * @throws Exception if the creation of the jar file failed
     */
    public static JarFile create(String pathname) throws Exception {
        return create(new File(pathname));
    }
    
    /**
     * Replaces the jar file.
     * <p>
     * @param dir the directory of the jar file
     * @param filename the name of the jar file
     * @return the created JarFile
     * @throws Exception if the creation of the jar file failed
     */
    public static JarFile create(File dir, String filename) throws Exception {
        return create(new File(dir, filename));
    }

    /**
     * Recreates the jar file, replacing it if it already exists.
     * <p>
     * @param jar the jar file
     * @return the created JarFile
     * @throws Exception if the creation of the jar file failed
     */
    public static JarFile create(File jar) throws Exception {
        // The path is kept as a string, so a new File is built after the old file has been
        // deleted.
        String pathname = new String(jar.getPath());
        if (jar.exists()) {
            jar.delete();
        }
        JarFile jarFile = new JarFile(pathname);
        return jarFile;
    }

    public File getFile() {
        return jarFile;
    }
    
    /**
     * The manifest is only written when entries were added through zOut, and it is written before
     * the zip stream is closed so that it lands inside the archive.
     */
    public void close() throws Exception {
        if (zOut != null) {
            manifest.write(zOut);
            zOut.close();
            zOut = null;
            fOut.close();
            fOut = null;
        }
        if (zFile != null) {
            zFile.close();
            zFile = null;
        }
    }

    public void setMainClass(String className) {
        if (className != null && className.length() > 0) {
            addManifestHeaderItem(MainClassAttribute, className);
        }
    }

    public void addManifestHeaderItem(String attribute, String value) {
        if (manifest != null && attribute != null && value != null) {
            manifest.addHeader(attribute, value);
        }
    }
    
    /**
     * Extracts all files from the jar file to directory {outdir}.
     */
    public void unarchive(String outdir) throws Exception {
        unarchive(new File(outdir));
    }

    /**
     * Extracts all files from the jar file to directory {outdir}.
     */
    public void unarchive(File outdir) throws Exception {

        try {
            logMsg("unarchiving jar file to: "+outdir.getPath());

            if ( ! canceled) {
                extractFilesToDirectory(outdir);
            }

            // A pass that leaves any listed file missing is retried once; the dialog and exception
            // come only after the second pass also fails.
            if ( ! canceled && ! filesActuallyExtracted(outdir)) {
                if ( ! canceled) {
                    // Try a second time
                    extractFilesToDirectory(outdir);
                }
                if ( ! canceled && ! filesActuallyExtracted(outdir)) {
                    String errorMsg = "Unable to unarchive all files";
                    String from = " from " + jarFile.getPath();
                    String to = " to " + outdir.getPath();
                    javax.swing.JOptionPane.showMessageDialog(
                        null,
                        new String [] {errorMsg, from, to, 
                                            "", "Out of system resources." + 
                                                "Please reboot and " +
                                                "try again."},
                        "Error",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                    throw new Exception(errorMsg+from+to);
                }
            }
        }
        catch (Exception e) {
            log(e);
            throw e;
        }
    }

    /**
     * Extracts the jar manifest from the jar file into directory {outdir}.
     */
    public void unarchiveManifest(String outdir) throws Exception {
        if ( ! canceled) {
            unarchiveManifest(new File(outdir));
        }
    }

    /**
     * Extracts the jar manifest from the jar file into directory {outdir}.
     */
    public void unarchiveManifest(File outdir) throws Exception {
        if ( ! canceled) {
            unarchiveFileToDirectory(JarManifest.getManifestPathname(), outdir);
        }
    }

    public int getCount() {
        return getPathnames().size();
    }

    /**
     * Returns a List containing the names of all files contained in the jar file.
     */
    public List getPathnames() {
        List result = new Vector();
        Iterator i = null;
        List all = new Vector();
        
        // A jar lists its contents from the manifest sections, so entries not named in the
        // manifest are never extracted.
        if (manifest.isJar()) {
            List items = manifest.getItems();
            if (items != null) {
                i = items.iterator();
            }
        }
        else {
            if (zFile != null) {
                Enumeration e = zFile.entries();
                while (e.hasMoreElements()) {
                    // The entries themselves are stored here, and the loop below reads each name
                    // from its ZipEntry whenever the file is not a jar.
                    all.add(e.nextElement());
                }
                i = all.iterator();
            }
        }

        if (i != null) {
            while (i.hasNext() && ! canceled) {
                String path;
                if (manifest.isJar()) {
                    Properties section = (Properties) i.next();
                    path = section.getProperty("Name");
                }
                else {
                    ZipEntry z = (ZipEntry) i.next();
                    path = z.getName();
                }

                if ( ! canceled) {
                    result.add(path);
                }
                TimeSharer.yield();
            }
        }

        return result;
    }

    /**
     * Adds the manifest, its directory and the files it lists, as unarchived
     * to directory {dir}, to the temporary files in <code>TempFiles</code>.
     *
     * @see #unarchive(File)
     */
    public static void addUnarchiveToTempFiles(String dir) {
        if ( ! canceled) {
            addUnarchiveToTempFiles(new File(dir));
        }
    }

    /**
     * Adds the manifest, its directory and the files it lists, as unarchived
     * to directory {dir}, to the temporary files in <code>TempFiles</code>.
     *
     * @see #unarchive(File)
     */
    public static void addUnarchiveToTempFiles(File dir) {
        try {
            File manifestFile = new File(dir, JarManifest.getManifestPathname());
            if (manifestFile.exists()) {

                if ( ! canceled) {
                    TempFiles.add(manifestFile.getParent());
                }

                if ( ! canceled) {
                    TempFiles.add(manifestFile);
                }

                JarManifest manifest = new JarManifest(manifestFile);

                Iterator i = manifest.getItems().iterator();
                while (i.hasNext() && ! canceled) {
                    Properties section = (Properties) i.next();
                    String filename = section.getProperty("Name");
                    TempFiles.add(filename);
                    TimeSharer.yield();
                }
            }
        }
        catch (Exception e) {
            log(e);
        }
    }

    /**
     * Extraction runs over the list of names, so an empty archive creates no output directory.
     */
    void extractFilesToDirectory(File outdir) throws Exception {

        if (getCount() > 0) {

            if ( ! canceled) {
                outdir.mkdirs();
            }

            // Memory is collected before the loop because extraction may run out of system
            // resources, as the failure dialog in unarchive says.
            Runtime.getRuntime().gc();

            Iterator i = getPathnames().iterator();
            while (i.hasNext() && ! canceled) {
                String filepath = (String) i.next();
                unarchiveFileToDirectory(filepath, outdir);
            }
        }
        else {
            logMsg("No files to extract");
        }
    }

    /**
     * This only checks that each file exists, so a truncated file still counts as extracted. A
     * path is returned by the name list, and it stops at the first missing file.
     */
    boolean filesActuallyExtracted(File outdir) throws Exception {

        boolean ok = true;
        Iterator i = getPathnames().iterator();
        while (ok && i.hasNext() && ! canceled) {
            String filepath = (String) i.next();
            
            File f = new File(outdir, filepath);
            ok = f.exists();
            
            TimeSharer.yield();
        }

        return ok;
    }

    public ZipEntry getZipEntry(String filepath) throws Exception {
        ZipEntry entry = null;

        if (zFile != null) {
            try {
                if ( ! canceled) {
                    entry = zFile.getEntry(filepath);
                }
            }
            catch (Exception e) {
                log(e);
                throw new Exception("Unable to find " + filepath + " in " + jarFile.getPath() + ": " + e);
            }
        }

        return entry;
    }
    
    public InputStream getInputStream(String filepath) throws Exception {
        return getInputStream(getZipEntry(filepath));
    }
    
    public InputStream getInputStream(ZipEntry zipEntry) throws Exception {

        InputStream input = null;

        if (zipEntry == null) {
            throw new Exception("Unable to get input stream from null ZipEntry ");
        }

        if (zFile == null) {
            throw new Exception("Unable to get input stream for " + zipEntry.getName() + " from null ZipFile ");
        }
        else {
            // The wrapper is built with new, so it is never null and the check below cannot fire.
            input = new ZipEntryInputStream(zFile, zipEntry);
            if (input == null) {
                throw new Exception("Unable to get input stream for " + zipEntry.getName() + " in " + zFile.getName());
            }
        }

        return input;
    }

    public long getFileSize(String filepath) throws Exception {
        ZipEntry z = getZipEntry(filepath);
        // This throws a NullPointerException when the entry is absent or zFile is null, because
        // getZipEntry returns null in both cases.
        return z.getSize();
    }

    /**
     * Extracts the jar file contents for {filepath} into directory {outdir}.
     */
    public void unarchiveFileToDirectory(String filepath, String outdir) throws Exception {
        if ( ! canceled) {
            unarchiveFileToDirectory(filepath, new File(outdir));
        }
    }

    /**
     * Extracts the jar file contents for {filepath} into directory {outDir}.
     */
    public void unarchiveFileToDirectory(String filepath, File outDir) throws Exception {

        InputStream    input = null;
        OutputStream out = null;
        File outFile = null;

        if (filepath != null) {
            logMsg("starting unarchiveFileToDirectory()");
            // The label is non-empty by default; an empty label switches the log to the entry's
            // bare file name.
            if (getUnarchivingText().length() > 0) {
                log(getUnarchivingText() + ": " + filepath);
            }
            else {
                String leafPathname = filepath.replace('\\', File.separatorChar).replace('/', File.separatorChar);
                File leafFile = new File(leafPathname);
                // Show only the file name when there is one
                if (leafFile != null && leafFile.getName().length() > 0) {
                    log(leafFile.getName());
                } else {
                    log(leafPathname);
                }
            }

            try {
                logMsg("filepath is " + filepath);

                filepath = filepath.replace('\\', '/'); // ZipFile.getEntry() needs '/'
                ZipEntry entry = getZipEntry(filepath);
                if (entry == null) {
                    throw new Exception("unable to get " + filepath);
                }

                InputStream entryInput = getInputStream(entry);
                input = new LineEndingInputFilter(filepath, entryInput);

                logMsg("instantiated LineEndingInputFilter");

                // Create the output file
                String localPath = filepath.replace('/', File.separatorChar);
                // This rejects entries whose names, such as "../x", resolve outside outDir, so an
                // archive cannot write files elsewhere.
                if ( ! isInsideDirectory(outDir, localPath)) {
                    throw new Exception("entry is outside of the output directory: " + filepath);
                }
                outFile = new File(outDir, localPath);
                logMsg("adding file: " + outFile.getPath());
                // The file is recorded before the copy, so getFiles may list a file whose copy
                // failed.
                files.add(outFile);

                // Make the needed directories
                File outFileDir = new File(outFile.getParent());
                if ( ! canceled) {
                    outFileDir.mkdirs();
                }

                // Copy the bytes from the input to the output
                out = new FileOutputStream(outFile);

                if ( ! canceled) {
                    logMsg("starting to copy stream");
                    FileSystem.setTextDisplay(textDisplay);
                    FileSystem.copyStreams(input, out);
                    logMsg("finished copying stream");
                }

                // The streams are closed only on success; on an exception they stay open.
                out.close();
                input.close();
                entryInput.close();

                logMsg("finished unarchiveFileToDirectory()");
            }
            catch (Exception e) {
                log(e);
                throw new Exception("Unable to copy "+filepath+" from "+jarFile.getPath()+" to "+outDir.getPath()+": "+e);
            }
        }
        else {
            throw new Exception("Unable to unarchive null pathname to "+outDir.getPath());
        }
    }

    /**
     * The trailing separator stops a sibling path such as "/out2" from passing as inside "/out". A
     * path equal to the base itself fails the test.
     */
    private static boolean isInsideDirectory(File dir, String localPath) throws IOException {
        File base = dir.getCanonicalFile();
        String basePath = base.getPath();
        if ( ! basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String targetPath = new File(base, localPath).getCanonicalPath();
        return targetPath.startsWith(basePath);
    }

    /**
     * Archives file {infile} as {outpath}.  If {infile} is a directory, it
     * recursively archives the contents of the directory.
     */
    public void archiveAs(String infile, String outpath) throws Exception {
        if ( ! canceled) {
            archiveAs(new File(infile), outpath);
        }
    }

    /**
     * Archives file {infile} as {outpath}.  If {infile} is a directory, it
     * recursively archives the contents of the directory.
     */
    public void archiveAs(File infile, String outpath) throws Exception {
        if ( ! canceled) {
            archiveAs(infile, outpath, null);
        }
    }

    /**
     * Archives file {infile} as {outpath}, adding the files of a directory
     * relative to {basedir}.  If {infile} is a
     * directory, it recursively archives the contents of the directory.
     */
    public void archiveAs(File infile, String outpath, File basedir) throws Exception {
        if ( ! canceled) {
            addFile(infile, outpath, basedir);
        }
    }

    /**
     * Archives the file named {infile}, relative to its parent directory
     * or to itself if it is a directory.
     */
    public void archive(String infile) throws Exception {
        if ( ! canceled) {
            archive(null, infile);
        }
    }

    /**
     * Archives file {infile}, relative to its parent directory
     * or to itself if it is a directory.
     */
    public void archive(File infile) throws Exception {
        if ( ! canceled) {
            archive(infile, null, null);
        }
    }

    /**
     * Archives the file named {infile}, relative to {basedir}.
     * If {basedir} is null, the file is added relative to its parent
     * directory or to itself if it is a directory.
     */
    public void archive(File basedir, String infile) throws Exception {
        if ( ! canceled) {
            archive(null, basedir, infile);
        }
    }

    /**
     * Archives {file}, or the file named {infile} if {file} is null,
     * relative to {basedir}.  If {basedir} is null, the file is added
     * relative to its parent directory or to itself if it is a directory.
     */
    public void archive(File file, File basedir, String infile) throws Exception {

        // If no file is provided, construct one
        File infileO;
        if (file == null) {
            infileO = new File(infile);
        } else {
            infileO = file;
        }

        if ( ! infileO.exists()) {
            throw new FileNotFoundException(infileO.getPath());
        }
        else {
            if (basedir == null) {
                if (infileO.isDirectory()) {
                    basedir = infileO;
                }
                else {
                    basedir = new File(infileO.getParent());
                }
            }
            infile = baseFilename(basedir, infileO, infile);
            if ( ! canceled) {
                addFile(infileO, infile, basedir);
            }
        }
    }


    /**
     * A directory is walked recursively, and each child's archive name is recomputed relative to
     * basedir, not taken from archiveFilePath.
     */
    void addFile(File infile, String archiveFilePath, File basedir) throws Exception {

        log("Archiving to " + jarFile.getName() + ": " + infile.getName());

        if (infile.isDirectory()) {
            File dir = infile;
            String [] filenames = dir.list();
            // An unreadable directory makes list() return null, which throws here.
            for (int i=0;  i < filenames.length && ! canceled;  i++) {
                String filename = filenames[i];
                File file = new File(dir, filename);
                filename = baseFilename(basedir, file, filename);
                if ( ! canceled) {
                    addFile(file, filename, basedir);
                }
            }
        }
        else {
            baseFilename(basedir, infile, archiveFilePath);

            InputStream input = new FileInputStream(infile);

            // Don't compress file types which we know are already compressed
            String pathL = archiveFilePath.toLowerCase();
            // A STORED entry needs its size and CRC before any data is written, so the CRC is
            // computed in a separate pass over the file.
            if (pathL.endsWith(".jar") || pathL.endsWith(".zip") || pathL.endsWith(".gz") || 
                  pathL.endsWith(".tgz") || pathL.endsWith(".taz") || pathL.endsWith(".lzh") || 
                  pathL.endsWith(".gif") || pathL.endsWith(".jpeg") || pathL.endsWith(".jpg")) {
                getOutputStream().setMethod(ZipOutputStream.STORED);
                
                long crc = FileSystem.getCrc(infile);

                openStoredEntry(archiveFilePath, infile.length(), crc);
            }
            else {
                openEntry(archiveFilePath, infile.length());
            }

            if ( ! canceled) {
                archiveStream(archiveFilePath, input);
            }
            else {
                input.close();
            }

            closeEntry();

            // The method is reset to DEFLATED after every file, so a stored entry never affects
            // the next one.
            getOutputStream().setMethod(ZipOutputStream.DEFLATED);
        }
    }

    /**
     * Returns the canonical pathname of {infile} with the leading {basedir}
     * part trimmed, or {archiveFilePath} if {basedir} is null.
     */
    String baseFilename(File basedir, File infile, String archiveFilePath) throws Exception {

        if (basedir != null) {
            String basePath = basedir.getCanonicalPath();

            archiveFilePath = infile.getCanonicalPath();

            if (archiveFilePath.startsWith(basePath) && ! archiveFilePath.equals(basePath)) {
                // The +1 skips the separator after the base, so "/a/b/c.txt" under "/a" becomes
                // "b/c.txt".
                archiveFilePath = archiveFilePath.substring(basePath.length()+1, archiveFilePath.length());
            }
            
            // Handle a separator at the beginning of the path
            if (archiveFilePath.startsWith(File.separator)) {
                if (archiveFilePath.length() > File.separator.length()) {
                    // The +1 drops one more character after the separator, so "/xy" becomes "y"
                    // and not "xy".
                    archiveFilePath = archiveFilePath.substring(File.separator.length()+1, archiveFilePath.length());
                }
            }
        }
        return archiveFilePath;
    }

    /**
     * Writes the contents of {instream} to the currently open entry
     * and closes {instream}.
     */
    public void archiveStream(String entryname, InputStream instream) throws Exception {
        int t; 
        byte buf[] = new byte[30000];
        BufferedInputStream input = new BufferedInputStream(instream, 30000);
        t = FileSystem.read(input, buf);
        while (t > 0 && ! canceled) {
            
            if ( ! canceled) {
                getEntryOutputStream().write(buf, 0, t);
            }
            
            TimeSharer.yield();

            if ( ! canceled) {
                t = FileSystem.read(input, buf);
            }
        }
        input.close();
        
        instream.close();
    }

    String base64(DigestOutputStream digestOutstream) {
        MessageDigest md = digestOutstream.getMessageDigest();
        byte[] digest = md.digest();
        return Base64.toString(digest);
    }

    /**
     * The output is opened lazily on the first write. It truncates the jar and clears the
     * manifest, so any earlier contents are replaced and not appended to.
     */
    ZipOutputStream getOutputStream() throws Exception {
        if (zOut == null) {
            // Close the open jar file before it is rewritten below
            if (zFile != null) {
                zFile.close();
                zFile = null;
            }
            if (fOut != null) {
                fOut.close();
                fOut = null;
            }
            fOut = new FileOutputStream(jarFile);
            zOut = new ZipOutputStream(fOut);
            manifest.clear();
        }
        return zOut;
    }

    public void openEntry(String entryPath) throws Exception {
        openEntry(entryPath, -1);
    }

    public void openEntry(String entryPath, long fileLength) throws Exception {
        // Zip entry names use '/', whatever the local separator is.
        entryPathname = entryPath.replace(File.separatorChar, '/');
        ZipEntry entry = new ZipEntry(entryPathname);
        if (fileLength >= 0) {
            entry.setSize(fileLength);
        }
        getOutputStream().putNextEntry(entry);
        setEntryOut();
    }
    
    public void openStoredEntry(String entryPath, long fileLength, long fileCrc) throws Exception {
        entryPathname = entryPath.replace(File.separatorChar, '/');
        ZipEntry entry = new ZipEntry(entryPathname);
        entry.setSize(fileLength);
        entry.setCrc(fileCrc);
        entry.setMethod(ZipOutputStream.STORED);
        getOutputStream().putNextEntry(entry);
        setEntryOut();
    }

    void setEntryOut() throws Exception {
        MessageDigest shaMd, md5;
        shaMd  = MessageDigest.getInstance("SHA");
        md5 = MessageDigest.getInstance("MD5");
        // Every byte passes through both digests. entryOut feeds shaOut, which feeds the zip
        // stream, so the SHA and MD5 values cover the same data.
        shaOut = new DigestOutputStream(getOutputStream(), shaMd);
        entryOut = new DigestOutputStream(shaOut, md5);
    }

    /**
     * The manifest section is recorded only when the entry is closed, so an entry left open gets
     * no manifest record.
     */
    public void closeEntry() throws Exception {
        getOutputStream().closeEntry();

        Properties section = new Properties();
        section.put("Name", entryPathname);
        section.put("Digest-Algorithms", "SHA MD5");
        section.put("SHA-Digest", base64(shaOut));
        section.put("MD5-Digest", base64(entryOut));
        manifest.addSection(section);
    }

    /**
     * Cancels the copy or unarchive method which may be being run.
     */
    @Override
    public void setCancel(boolean via) {
        canceled = via;
        if (manifest != null) {
            manifest.setCancel(canceled);
        }
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /** Sets an interface to an object which can handle text display (e.g. an editor). */
    public static void setTextDisplay(TextDisplayable via) {
        textDisplay = via;
    }

    public static TextDisplayable getTextDisplay() {
        return textDisplay;
    }

    public OutputStream getEntryOutputStream() {
        return entryOut;
    }
    
    /**
     * Returns a List containing the Files which have been copied
     * to the file system when unarchived.
     */
    public List getFiles() {
        return files;
    }
    
    public void setUnarchivingText(String via) {
        UnarchivingText = via;
    }
    
    public String getUnarchivingText() {
        return UnarchivingText;
    }


    static private void logMsg(String text) {
        startLog();
        jarLog.write(text);
    }

    static private void log(String text) {
        logMsg(text);
        if (textDisplay != null && ! canceled) {
            textDisplay.displayText(text);
        }
    }

    static private void log(Exception e) {
        startLog();
        jarLog.write(e);
    }

    static private void startLog() {
        if (jarLog == null) {
            jarLog = new Log("jarfile");
        }
    }
}
