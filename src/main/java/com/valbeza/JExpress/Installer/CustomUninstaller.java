/*
 * Queues uninstall instructions in three in-memory lists (general commands, Windows registry
 * specs, and Windows menu and desktop specs), each entry one tab-separated line, and writes them
 * into the files uninstall, specreg and specmenu under installDir/JExpress/uninstaller. Callers
 * first queue entries with the add methods, then call one of save, append, prepend or tempSave.
 * Each of these ends by clearing all three queues, so queued entries are written by one call at
 * most. save overwrites the files, append adds to their ends, and prepend places new entries
 * before old ones. General commands have the Java home, install directory and user home replaced
 * by tokens, and the registry and menu files are only written when OS.isWindows() is true.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.runtime.WindowsConstants;
import com.valbeza.util.StringArray;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Each instance holds its own three queues, but the log is static, so all instances share it and
 * every new instance replaces it.
 */
public class CustomUninstaller implements JExpressConstants, WindowsConstants, InstallPropertyNames {

    /**
     * General commands, one per line as keyword, tab, arguments; written to the uninstall file
     * after replaceDirs swaps known directories for tokens.
     */
    private final StringArray generalCommands;
    /**
     * Registry specs shaped operation, subkey, attribute, the literal type String, then a value,
     * all tab-separated; written to specreg unchanged, with no directory substitution.
     */
    private final StringArray windowsCommands;
    /**
     * Menu and desktop specs shaped operation, folder, name, icon; printMenuCommand expands each
     * into four separate lines of specmenu.
     */
    private final StringArray menuCommands;

    /**
     * User home directory, replaced with [$UserHomeDir] in general commands; the empty default
     * applies when the property is absent.
     */
    private final String homeDir;
    /**
     * Java home read once at construction and replaced with [$JavaHomeDir]; it is substituted
     * before the other two directories.
     */
    private final String javaDir;

    private static Log log = null;

    /**
     * Stays null until setCustomClasses gets a non-null value; it decides whether
     * saveCustomClasses does anything and fills the customclasses header line.
     */
    private String customClasses = null;

    /** Creates a new instance of CustomUninstaller */
    public CustomUninstaller() {
        generalCommands = new StringArray();
        windowsCommands = new StringArray();
        menuCommands = new StringArray();
        homeDir = System.getProperty("user.home", "");
        javaDir = JRE.getActiveJavaHome();
        // Replaces the shared static log, which every method writes to, so an instance must exist
        // before any method runs.
        initLog();
    }

    /**
     * Appends queued entries to the existing files. Each step runs even if an earlier one failed,
     * and the result is false if any step failed.
     */
    public boolean append(String installDir) {
        boolean success = true;

        log.write("appending commands");

        // Runs first because, when the uninstall file is missing, it creates that file with the
        // queued general commands and clears them, so appendGeneralCommands finds nothing left and
        // does not write them twice.
        if (!saveCustomClasses(installDir)) {
            success = false;
        }
        if (!appendGeneralCommands(installDir)) {
            success = false;
        }
        if (!appendWindowsCommands(installDir)) {
            success = false;
        }
        if (!appendMenuCommands(installDir)) {
            success = false;
        }

        // Queues are cleared even after a failure, so entries that could not be written are
        // dropped rather than kept for a later call.
        resetUninstallerCommands();

        return success;
    }

    /**
     * Puts queued entries before the existing ones in each file, with the same every-step-runs and
     * any-failure-gives-false rules as append.
     */
    public boolean prepend(String installDir) {
        boolean success = true;

        log.write("prepending commands");

        // Rewrites the customclasses header first; if this creates a missing uninstall file, it
        // also clears the general queue, so prependGeneralCommands then has nothing to add.
        if (!saveCustomClasses(installDir)) {
            success = false;
        }
        if (!prependGeneralCommands(installDir)) {
            success = false;
        }
        if (!prependWindowsCommands(installDir)) {
            success = false;
        }
        if (!prependMenuCommands(installDir)) {
            success = false;
        }

        resetUninstallerCommands();

        return success;
    }

    /**
     * Creates the three files fresh, overwriting earlier contents. The title comes from
     * displayName, and customclasses is written into the header directly, so saveCustomClasses is
     * not needed here.
     */
    public boolean save(String installDir, String displayName) {
        boolean success = true;

        log.write("creating uninstall command files");

        if (!createGeneralUninstallerCommandFile(installDir, displayName)) {
            success = false;
        }
        if (!createWindowsUninstallerCommandFile(installDir)) {
            success = false;
        }
        if (!createMenuUninstallerCommandFile(installDir)) {
            success = false;
        }

        resetUninstallerCommands();

        return success;
    }

    /**
     * Writes only the queued general commands to fileName inside the uninstaller directory, with
     * no title or customclasses header; registry and menu entries are cleared at the end without
     * being written anywhere.
     */
    public boolean tempSave(String installDir, String fileName) {
        boolean success = true;

        log.write("creating temporary uninstall command files");

        if (generalCommands.getCount() > 0) {

            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile, "uninstaller");
            // The mkdirs result is not checked; if the directory cannot be made, opening the
            // stream below throws and the catch reports failure.
            uninstallerDirFile.mkdirs();

            File tempFile = new File(uninstallerDirFile, fileName);

            log.write("adding general uninstaller commands to " + tempFile.getPath());

            try {
                // Without the append flag an existing file of that name is overwritten.
                FileOutputStream out = new FileOutputStream(tempFile.getPath());
                PrintWriter w = new PrintWriter(out);

                int j = 0;
                int count = generalCommands.getCount();
                log.write("number of general uninstaller commands " + String.valueOf(count));
                while (j < count) {
                    String cmd = generalCommands.getItem(j);
                    cmd = replaceDirs(cmd, installDir);
                    w.println(cmd);
                    log.write("    " + cmd);
                    j++;
                }

                w.close();
                out.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to save general uninstaller commands.", e);
            }

        } else {
            log.write("No temporary general uninstaller commands to save.");
        }

        // Clears all three queues, including the registry and menu entries this method never
        // wrote.
        resetUninstallerCommands();

        return success;
    }

    /**
     * A null argument returns false and leaves any earlier value in place.
     */
    public boolean setCustomClasses(String classes) {
        boolean success = true;

        if (classes == null) {
            success = false;
        } else {
            customClasses = classes;
            log.write("set custom classes: " + customClasses);
        }

        return success;
    }

    public boolean deletePropertyStorage(String installName) {
        // The queueing methods below all build one tab-separated line that starts with a keyword
        // and return whatever StringArray.addItem reports.
        boolean success = generalCommands.addItem("delpropstorage" + "\t" + installName);
        log.write("added deletePropertyStorage: " + success);
        return success;
    }

    public boolean deleteManifest(String key) {
        boolean success = generalCommands.addItem("delmanifest" + "\t" + key);
        log.write("added deleteManifest: " + success + ": " + key );
        return success;
    }

    public boolean deleteDirTree(String key) {
        boolean success = generalCommands.addItem("deltree" + "\t" + key);
        log.write("added deleteDirTree: " + success + ": " + key);
        return success;
    }

    public boolean deleteDirIfEmpty(String location) {
        boolean success = generalCommands.addItem("deldirifempty" + "\t" + location);
        log.write("added deleteDirIfEmpty: " + success + ": " + location);
        return success;
    }

    public boolean deleteFile(String location) {
        boolean success = generalCommands.addItem("delfile" + "\t" + location);
        log.write("added deleteFile: " + success + ": " + location);
        return success;
    }

    public boolean renameFile(String bakFile, String origFile) {
        // The backup name comes before the original name, the reverse of the argument order in
        // copyFileCommand.
        boolean success = generalCommands.addItem("renfile" + "\t" + bakFile + "\t" + origFile);
        log.write("added renameFile: " + success + ": " + origFile);
        return success;
    }

    public boolean copyFileCommand(String originalFile, String bakFile) {
        boolean success = generalCommands.addItem("copyfile" + "\t" + originalFile + "\t" + bakFile);
        log.write("added copyFile: " + success + ": " + bakFile);
        return success;
    }

    public boolean overwriteFileCommand(String updatedFile, String originalFile) {
        boolean success = generalCommands.addItem("overwritefile" + "\t" + updatedFile + "\t" + originalFile);
        log.write("added overwriteFile: " + success + ": " + originalFile);
        return success;
    }

    /**
     * Uninstall a Windows service.
     *
     * @param key The service name
     * @param runPath The run cmd
     * @return true on success
     */
    public boolean removeWindowsService(String key, String runPath) {
        // The service name and its run command become the second and third fields.
        boolean success = generalCommands.addItem("delwinservice" + "\t" + key + "\t" + runPath);
        log.write("added uninstall service: " + success + ": " + key);
        return success;
    }

    /**
     * Remove a Windows service run by the winservice app.
     *
     * @param key The service name
     * @return true on success
     */
    public boolean removeWindowsJavaService(String key) {
        // Queues a third-party-app line rather than a keyword line. For example, on amd64 Windows
        // the key My Service gives [$AppDir]\JExpress\services\amd64\winservice, then delete, then
        // MyService, separated by tabs.
        String[] args = getWindowsJavaServiceArgs(key, "delete");
        String exec = getWindowsJavaServiceExec();
        return runThirdPartyApp(exec, args);
    }

    /**
     * Uninstall a Linux service.
     *
     * @param key The service name
     * @return true on success
     */
    public boolean removeLinuxService(String key) {
        boolean success = generalCommands.addItem("dellinuxservice" + "\t" + key);
        log.write("added uninstall service: " + success + ": " + key);
        return success;
    }

    public boolean trackUninstall(String displayName, String version) {
        boolean success = generalCommands.addItem("trackUninstall" + "\t" + displayName + "\t" + version);
        log.write("added trackUninstall: " + success);
        return success;
    }

    public boolean addSubkeyEntry(String subkey, String attrib, String value) {
        // The fourth field is always the literal String and the replacement or new value goes in
        // the fifth.
        boolean success = windowsCommands.addItem("add" + "\t" + subkey + "\t" + attrib + "\t" + "String" + "\t" + value);
        log.write("added subKeyEntry: " + success + ": " + subkey + "\\" + attrib + "\\" + value);
        return success;
    }

    public boolean replaceDataEntry(String subkey, String attrib, String replacement) {
        boolean success = windowsCommands.addItem("replace" + "\t" + subkey + "\t" + attrib + "\t" + "String" + "\t" + replacement);
        log.write("added replaceDataEntry: " + success + ": " + subkey + "\\" + attrib + "\\" + replacement);
        return success;
    }

    public boolean deleteKey(String parent, String child) {
        // deleteKey and deleteSubkeyEntry produce the same line shape, an operation of delete with
        // an empty value field after the trailing tab.
        boolean success = windowsCommands.addItem("delete" + "\t" + parent + "\t" + child + "\t" + "String" + "\t");
        log.write("added deleteSubkeyEntry: " + success + ": " + parent + "\\" + child);
        return success;
    }

    public boolean deleteSubkeyEntry(String subkey, String entry) {
        boolean success = windowsCommands.addItem("delete" + "\t" + subkey + "\t" + entry + "\t" + "String" + "\t");
        log.write("added deleteSubkeyEntry: " + success + ": " + subkey + "\\" + entry);
        return success;
    }

    public boolean deleteAttribute(String subkey, String attribute) {
        // Uses the deleteattrib operation but otherwise has the same shape as a delete line,
        // including the empty value field.
        boolean success = windowsCommands.addItem("deleteattrib" + "\t" + subkey + "\t" + attribute + "\t" + "String" + "\t");
        log.write("added deleteAttribute: " + success + ": " + attribute + " from " + subkey);
        return success;
    }

    public boolean deleteWindowsMenuItem(String subfolder, String name, String icon) {
        // Menu items and desktop icons differ only in the leading operation word; printMenuCommand
        // splits both the same way.
        boolean success = menuCommands.addItem("deleteProgramsMenu" + "\t" + subfolder + "\t" + name + "\t" + icon);
        log.write("added deleteWindowsMenuItem: " + success + ": " + subfolder + "/" + name + "/" + icon);
        return success;
    }

    public boolean deleteWindowsDesktopIcon(String folder, String name, String icon) {
        boolean success = menuCommands.addItem("deleteDesktop" + "\t" + folder + "\t" + name + "\t" + icon);
        log.write("added deleteWindowsDesktopIcon: " + success + ": " + folder + "/" + name + "/" + icon);
        return success;
    }

    /**
     * The first field is the executable path itself rather than a keyword. Null args produce an
     * empty argument string, so the line is the path followed by one tab.
     */
    public boolean runThirdPartyApp(String exec, String[] args) {
        String argsStr = formatArguments(args);
        boolean success = generalCommands.addItem(exec + "\t" + argsStr);
        log.write("added run third party app: " + success + ": " + exec + "/" + argsStr);
        return success;
    }

    /**
     * Writes a title line and a customclasses line as a header, then every general command after
     * directory substitution. If nothing is queued, no file is touched and the result is true.
     */
    private boolean createGeneralUninstallerCommandFile(String installDir, String displayName) {
        boolean success = true;

        if (generalCommands.getCount() > 0) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile, "uninstaller");
            uninstallerDirFile.mkdirs();

            File uninstallerFile = new File(uninstallerDirFile, "uninstall");

            log.write("adding general uninstaller commands to " + uninstallerFile.getPath());

            try {
                // Opened without the append flag, so any existing uninstall file is replaced.
                FileOutputStream out = new FileOutputStream(uninstallerFile.getPath());
                PrintWriter w = new PrintWriter(out);

                w.println("title" + "\t" + displayName);

                String classes = customClasses;
                // The customclasses line is always written, with an empty value when no classes
                // were set, so the header always has two lines.
                if (classes == null) {
                    classes = "";
                }
                w.println("customclasses" + "\t" + classes);

                int i = 0;
                int count = generalCommands.getCount();
                log.write("number of general uninstaller commands " + String.valueOf(count));
                while (i < count) {
                    String cmd = generalCommands.getItem(i);
                    cmd = replaceDirs(cmd, installDir);
                    w.println(cmd);
                    log.write("    " + cmd);
                    i++;
                }

                w.close();
                out.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to save general uninstaller commands.", e);
            }

        } else {
            log.write("No general uninstaller commands to save.");
        }

        return success;
    }

    /**
     * If the uninstall file exists, this copies it to uninstall.new, writes the current
     * customclasses line right after the title, drops old customclasses lines, and then swaps the
     * files. If the file is missing, it creates one titled Application that holds all queued
     * general commands. Does nothing when customClasses is null.
     */
    private boolean saveCustomClasses(String installDir) {
        boolean success = true;

        if (customClasses != null) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile, "uninstaller");
            uninstallerDirFile.mkdirs();

            File uninstallerFile = new File(uninstallerDirFile, "uninstall");

            File uninstallerNewFile = new File(uninstallerDirFile, "uninstall" + ".new");
            log.write("save custom classes to " + uninstallerFile.getPath());

            if (uninstallerFile.exists()) {
                try {
                    // The false flag truncates any uninstall.new left over from an earlier run.
                    FileOutputStream out = new FileOutputStream(uninstallerNewFile.getPath(), false);
                    PrintWriter w = new PrintWriter(out);
                    DataInputStream copy = new DataInputStream(new FileInputStream(uninstallerFile));
                    String line = copy.readLine();
                    boolean done = (line == null);
                    while ( !done ) {

                        // Matching is by prefix. For example, the lines title App, customclasses
                        // old.jar, deltree X become title App, customclasses new.jar, deltree X. A
                        // file with no title line ends up with no customclasses line at all.
                        if (line.startsWith("title") ) {
                            w.println(line);
                            String jarFilesLine = "customclasses" + "\t" + customClasses;
                            w.println(jarFilesLine);
                            log.write("save  " + jarFilesLine);
                        } else if (line.startsWith("customclasses")) {
                            log.write("skip the old customclasses line");
                            // don't save the old customclasses string
                        } else {
                            w.println(line);
                        }

                        line = copy.readLine();
                        done = (line == null);
                    }
                    w.close();
                    out.close();
                    copy.close();

                    // make sure we saved the copy correctly
                    // before we delete and overwrite the original
                    if (uninstallerNewFile.exists()) {
                        // The original is replaced by deleting it and renaming the copy over it,
                        // and only when the copy exists; the boolean results of delete and
                        // renameTo are not checked.
                        uninstallerFile.delete();
                        uninstallerNewFile.renameTo(uninstallerFile);
                    }
                } catch (Exception e) {
                    success = false;
                    CustomInstaller.logException("Unable to save custom classes.", e);
                }

            } else {
                log.write(uninstallerFile.getName() + " does not exist.");
                // Because the file is missing, it is built from scratch with a placeholder title,
                // and the header receives customClasses from the field.
                success = createGeneralUninstallerCommandFile(installDir, "Application");
                if (success) {
                    // the queued general commands are already in the new file
                    generalCommands.setStrings(null);
                }
            }

        } else {
            log.write("No custom classes to add.");
        }

        return success;
    }

    /**
     * The append flag keeps existing lines. If the file does not exist yet, it is created with
     * only the commands and no title or customclasses header.
     */
    private boolean appendGeneralCommands(String installDir) {
        boolean success = true;

        if (generalCommands.getCount() > 0) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile, "uninstaller");
            uninstallerDirFile.mkdirs();

            File uninstallerFile = new File(uninstallerDirFile, "uninstall");

            log.write("appending general uninstaller commands to " + uninstallerFile.getPath());

            try {
                FileOutputStream out = new FileOutputStream(uninstallerFile.getPath(), true);
                PrintWriter w = new PrintWriter(out);

                int i = 0;
                int count = generalCommands.getCount();
                log.write("number of general uninstaller commands " + String.valueOf(count));
                while (i < count) {
                    String cmd = generalCommands.getItem(i);
                    cmd = replaceDirs(cmd, installDir);
                    w.println(cmd);
                    log.write("    " + cmd);
                    i++;
                }

                w.close();
                out.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to append general uninstaller commands.", e);
            }

        } else {
            log.write("No general uninstaller commands to append.");
        }

        return success;
    }

    /**
     * Keeps the leading title and customclasses lines at the top, inserts the new commands, then
     * copies the remaining old lines. For example, title, customclasses, deltree A with delfile B
     * queued becomes title, customclasses, delfile B, deltree A.
     */
    private boolean prependGeneralCommands(String installDir) {
        boolean success = true;

        if (generalCommands.getCount() > 0) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile, "uninstaller");
            uninstallerDirFile.mkdirs();

            File uninstallerFile = new File(uninstallerDirFile, "uninstall");
            File uninstallerNewFile = new File(uninstallerDirFile, "uninstall" + ".new");
            log.write("prepending general uninstaller commands to " + uninstallerFile.getPath());

            if (uninstallerFile.exists()) {
                try {
                    FileOutputStream out = new FileOutputStream(uninstallerNewFile.getPath(), false);
                    PrintWriter w = new PrintWriter(out);
                    DataInputStream copy = new DataInputStream(new FileInputStream(uninstallerFile));

                    // copy the title and customclasses lines (and only those lines)
                    String line = copy.readLine();
                    boolean done = (line == null);
                    while ( !done ) {

                        if (line.startsWith("title") || line.startsWith("customclasses") ) {
                            w.println(line);
                            log.write("saving " + line);

                            line = copy.readLine();
                            done = (line == null);
                        } else {
                            // The line that stops the header scan stays in line and is written
                            // first by the copy loop below, so it is not lost.
                            done = true; // done checking for title and customclasses
                        }
                    }

                    // now add the new commands
                    int i = 0;
                    int count = generalCommands.getCount();
                    log.write("number of general uninstaller commands " + String.valueOf(count));
                    while (i < count) {
                        String cmd = generalCommands.getItem(i);
                        cmd = replaceDirs(cmd, installDir);
                        w.println(cmd);
                        log.write("    " + cmd);
                        i++;
                    }

                    // copy the rest of the file
                    while (line != null) {
                        w.println(line);
                        line = copy.readLine();
                    }

                    w.close();
                    out.close();
                    copy.close();

                    // make sure we saved the copy correctly
                    // before we delete and overwrite the original
                    if ((uninstallerNewFile.exists()) && (uninstallerNewFile.length() >= uninstallerFile.length())) {
                        uninstallerFile.delete();
                        uninstallerNewFile.renameTo(uninstallerFile);
                    }
                } catch (Exception e) {
                    success = false;
                    CustomInstaller.logException("Unable to prepend general uninstaller commands.", e);
                }

            } else {
                log.write(uninstallerFile.getName() + " does not exist.");
                // With no existing file, a new one titled Application is created that holds the
                // header and the queued commands.
                success = createGeneralUninstallerCommandFile(installDir, "Application");
            }

        } else {
            log.write("No general uninstaller commands to prepend.");
        }

        return success;
    }

    private boolean createWindowsUninstallerCommandFile(String installDir) {
        boolean success = true;

        // Windows-only. On other systems queued specs are only logged and are then discarded by
        // the caller's reset.
        if (OS.isWindows() && (windowsCommands.getCount() > 0)) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile, "uninstaller");
            uninstallerDirFile.mkdirs();

            File uninstallerFile = new File(uninstallerDirFile, "specreg");
            log.write("creating Windows uninstaller command file: " + uninstallerFile.getPath());

            try {
                // Overwrites specreg; registry specs are written verbatim, without replaceDirs.
                FileOutputStream out = new FileOutputStream(uninstallerFile.getPath());
                PrintWriter w = new PrintWriter(out);

                int i = 0;
                int count = windowsCommands.getCount();
                log.write("number of Windows uninstaller commands " + String.valueOf(count));
                while (i < count) {
                    String spec = windowsCommands.getItem(i);
                    w.println(spec);
                    log.write("    " + spec);
                    i++;
                }

                w.close();
                out.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to save Windows commands to uninstaller.", e);
            }

        } else if (windowsCommands.getCount() > 0) {
            log.write("No Windows uninstaller commands to save");
        }

        return success;
    }

    private boolean appendWindowsCommands(String installDir) {
        boolean success = true;

        if (OS.isWindows() && (windowsCommands.getCount() > 0)) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile, "uninstaller");
            uninstallerDirFile.mkdirs();

            File uninstallerFile = new File(uninstallerDirFile, "specreg");

            log.write("appending Windows uninstaller commands to " + uninstallerFile.getPath());

            try {
                // Appends to specreg, creating it if needed; there is no header to preserve in
                // this file.
                FileOutputStream out = new FileOutputStream(uninstallerFile.getPath(), true);
                PrintWriter w = new PrintWriter(out);

                int i = 0;
                int count = windowsCommands.getCount();
                log.write("number of Windows uninstaller commands " + String.valueOf(count));
                while (i < count) {
                    String spec = windowsCommands.getItem(i);
                    w.println(spec);
                    log.write("    " + spec);
                    i++;
                }

                w.close();
                out.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to append Windows commands to uninstaller.", e);
            }

        } else if (windowsCommands.getCount() > 0) {
            log.write("No Windows uninstaller commands to save");
        }

        return success;
    }

    private boolean prependWindowsCommands(String installDir) {
        boolean success = true;

        // Unlike the general file, specreg has no header, so all new specs go first and every old
        // line follows.
        if (OS.isWindows() && (windowsCommands.getCount() > 0)) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile, "uninstaller");
            uninstallerDirFile.mkdirs();

            File uninstallerFile = new File(uninstallerDirFile, "specreg");
            File uninstallerNewFile = new File(uninstallerDirFile, "specreg" + ".new");
            log.write("prepending Windows uninstaller commands to " + uninstallerFile.getPath());
            if (uninstallerFile.exists()) {
                try {
                    FileOutputStream out = new FileOutputStream(uninstallerNewFile.getPath(), false);
                    PrintWriter w = new PrintWriter(out);
                    DataInputStream copy = new DataInputStream(new FileInputStream(uninstallerFile));

                    // add the new commands
                    int i = 0;
                    int count = windowsCommands.getCount();
                    log.write("number of Windows uninstaller commands " + String.valueOf(count));
                    while (i < count) {
                        String spec = windowsCommands.getItem(i);
                        w.println(spec);
                        log.write("    " + spec);
                        i++;
                    }

                    // copy the old one
                    String line = copy.readLine();
                    while (line != null) {
                        w.println(line);
                        line = copy.readLine();
                    }

                    w.close();
                    out.close();
                    copy.close();

                    // make sure we saved the copy correctly
                    // before we delete and overwrite the original
                    if ((uninstallerNewFile.exists()) && (uninstallerNewFile.length() >= uninstallerFile.length())) {
                        uninstallerFile.delete();
                        uninstallerNewFile.renameTo(uninstallerFile);
                    }

                } catch (Exception e) {
                    success = false;
                    CustomInstaller.logException("Unable to add Windows uninstaller commands to the beginning of the uninstaller.", e);
                }
            } else {
                log.write(uninstallerFile.getName() + " does not exist.");
                success = createWindowsUninstallerCommandFile(installDir);
            }

        } else if (windowsCommands.getCount() > 0) {
            log.write("No Windows uninstaller commands to save");
        }

        return success;
    }

    private boolean createMenuUninstallerCommandFile(String installDir) {
        boolean success = true;

        // Windows-only, like the registry file; each queued spec becomes four lines through
        // printMenuCommand.
        if (OS.isWindows() && (menuCommands.getCount() > 0)) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile, "uninstaller");
            uninstallerDirFile.mkdirs();

            File uninstallerFile = new File(uninstallerDirFile, "specmenu");
            log.write("appending menu uninstaller commands to " + uninstallerFile.getPath());

            try {
                FileOutputStream out = new FileOutputStream(uninstallerFile.getPath());
                PrintWriter w = new PrintWriter(out);

                int i = 0;
                int count = menuCommands.getCount();
                log.write("number of menu uninstaller commands " + String.valueOf(count));
                while (i < count) {
                    String spec = menuCommands.getItem(i);
                    printMenuCommand(w, spec);
                    log.write("    " + spec);
                    i++;
                }

                w.close();
                out.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to save menu uninstaller commands.", e);
            }

        } else if (menuCommands.getCount() > 0) {
            log.write("No menu uninstaller commands to save");
        }

        return success;
    }

    private boolean appendMenuCommands(String installDir) {
        boolean success = true;

        if (OS.isWindows() && (menuCommands.getCount() > 0)) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile, "uninstaller");
            uninstallerDirFile.mkdirs();

            File uninstallerFile = new File(uninstallerDirFile, "specmenu");

            log.write("appending menu uninstaller commands to " + uninstallerFile.getPath());

            try {
                // Appends four-line groups to specmenu, creating the file if it does not exist.
                FileOutputStream out = new FileOutputStream(uninstallerFile.getPath(), true);
                PrintWriter w = new PrintWriter(out);

                int i = 0;
                int count = menuCommands.getCount();
                log.write("number of menu uninstaller commands " + String.valueOf(count));
                while (i < count) {
                    String spec = menuCommands.getItem(i);
                    printMenuCommand(w, spec);
                    log.write("    " + spec);
                    i++;
                }

                w.close();
                out.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to append menu uninstaller commands.", e);
            }

        } else if (menuCommands.getCount() > 0) {
            log.write("No menu uninstaller commands to append");
        }

        return success;
    }

    /**
     * New four-line groups go before all existing lines of specmenu; old lines are copied as they
     * are, since they are already in four-line form.
     */
    private boolean prependMenuCommands(String installDir) {
        boolean success = true;

        if (OS.isWindows() && (menuCommands.getCount() > 0)) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile, "uninstaller");
            uninstallerDirFile.mkdirs();

            File uninstallerFile = new File(uninstallerDirFile, "specmenu");
            File uninstallerNewFile = new File(uninstallerDirFile, "specmenu" + ".new");
            log.write("appending menu uninstaller commands to " + uninstallerFile.getPath());

            if (uninstallerFile.exists()) {
                try {
                    FileOutputStream out = new FileOutputStream(uninstallerNewFile.getPath(), false);
                    PrintWriter w = new PrintWriter(out);
                    DataInputStream copy = new DataInputStream(new FileInputStream(uninstallerFile));

                    // add the new commands
                    int i = 0;
                    int count = menuCommands.getCount();
                    log.write("number of menu uninstaller commands " + String.valueOf(count));
                    while (i < count) {
                        String spec = menuCommands.getItem(i);
                        printMenuCommand(w, spec);
                        log.write("    " + spec);
                        i++;
                    }

                    // add the old commands
                    String line = copy.readLine();
                    while (line != null) {
                        w.println(line);
                        line = copy.readLine();
                    }
                    w.close();
                    out.close();
                    copy.close();

                    // make sure we write the copy successfully
                    if ((uninstallerNewFile.exists()) && (uninstallerNewFile.length() >= uninstallerFile.length())) {
                        uninstallerFile.delete();
                        uninstallerNewFile.renameTo(uninstallerFile);
                    }
                } catch (Exception e) {
                    success = false;
                    CustomInstaller.logException("Unable to prepend menu uninstaller commands.", e);
                }

            } else {
                log.write(uninstallerFile.getName() + " does not exist.");
                // With no existing specmenu, the queued specs are written to a new file instead.
                success = createMenuUninstallerCommandFile(installDir);
            }
        } else if (menuCommands.getCount() > 0) {
            log.write("No menu uninstaller commands to prepend");
        }

        return success;
    }

    /**
     * Called at the end of every public write method so the same entries are never written by a
     * second call.
     */
    private void resetUninstallerCommands() {
        generalCommands.setStrings(null);
        windowsCommands.setStrings(null);
        menuCommands.setStrings(null);
    }

    /**
     * Splits a spec at its first three tabs into operation, folder, name and the rest. The fourth
     * value defaults to currentUser only when there is no third tab. For example, deleteDesktop,
     * Apps, MyApp, app.ico becomes four lines in that order.
     */
    private boolean printMenuCommand(PrintWriter w, String input) {
        boolean success = true;

        String text1, text2, text3, text4;

        text1 = "deleteProgramsMenu";
        text2 = "";
        text3 = "";
        text4 = "currentUser";

        int pos = 0;
        int pos1 = input.indexOf("\t");
        if (pos1 != -1) {
            text1 = input.substring(pos, pos1);
            if (input.length() > pos1) {
                input = input.substring(pos1 + 1);
                int pos2 = input.indexOf("\t");
                if (pos2 != -1) {
                    text2 = input.substring(0, pos2);
                    if (input.length() > pos2) {
                        input = input.substring(pos2 + 1);
                        int pos3 = input.indexOf("\t");
                        if (pos3 != -1) {
                            text3 = input.substring(0, pos3);
                            if (input.length() > pos3) {
                                text4 = input.substring(pos3 + 1);
                            }
                        } else {
                            text3 = input;
                        }
                    }
                }
            }
        }

        // A spec with an empty name writes nothing and returns false.
        if (text3.length() > 0) {
            w.println(text1);
            w.println(text2);
            w.println(text3);
            w.println(text4);
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Joins the arguments with tabs and no leading tab, so delete and MyService give delete, tab,
     * MyService; null gives an empty string.
     */
    private String formatArguments(String[] args) {
        String result = "";
        if (args != null) {

            StringArray sa = new StringArray();
            sa.setStrings(args);
            int length = sa.getCount();
            for (int j = 0; j < length; j++) {
                if (result.length() > 0) {
                    result += "\t";
                }
                result += sa.getItem(j);            }
        }
        return result;
    }

    private String replaceDirs(String entry, String installDir) {
        entry = replaceDir(entry, javaDir, "[$JavaHomeDir]");
        entry = replaceDir(entry, installDir, "[$AppDir]");
        entry = replaceDir(entry, homeDir, "[$UserHomeDir]");
        return entry;
    }

    /**
     * Plain case-sensitive substring matching with no path normalization. After each replacement
     * the search starts again from the beginning, until no occurrence is left. dir must not be
     * null.
     */
    private String replaceDir(String entry, String dir, String newdir) {
        int dirLength = dir.length();
        String result = entry;
        int pos = result.indexOf(dir);
        while (pos != -1) {
            result = result.substring(0, pos) + newdir + result.substring(pos + dirLength);
            pos = result.indexOf(dir);
        }
        return result;
    }

    /**
     * Removes every space from the service name, so My Service becomes MyService, and places the
     * mode before the name.
     */
    private String[] getWindowsJavaServiceArgs(String key, String mode) {
        String[] args;

        String serviceName = key;

        // remove spaces from the service name
        int spacePosition = serviceName.indexOf(" ");
        while (spacePosition > -1) {
            serviceName = serviceName.substring(0, spacePosition) + serviceName.substring(spacePosition+1);
            spacePosition = serviceName.indexOf(" ");
        }

        // set the access mode and service name
        args = new String[]{mode, serviceName};

        return args;
    }

    /**
     * Chooses an architecture subfolder for amd64 or ia64 and otherwise uses winservice directly
     * in the services folder. The path starts with the [$AppDir] token, the same token replaceDirs
     * writes for the install directory.
     */
    private String getWindowsJavaServiceExec() {
        String winservice = "winservice";

        String serviceDir = WindowsCommands.getProcessorArchitecture();

        String separator = File.separator;

        if (serviceDir.equals("amd64")) {
            winservice = "amd64" + separator + "winservice";
        } else if (serviceDir.equals("ia64")) {
            winservice = "ia64" + separator + "winservice";
        }

        String pathToService = "[$AppDir]" + separator + "JExpress" + separator + "services";

        String exec = pathToService + separator + winservice;

        return exec;
    }

    /**
     * Creates a new log named uninstall and stores it in the shared static field, replacing any
     * earlier one.
     */
    private static void initLog() {
        log = new Log("uninstall");
    }

}
