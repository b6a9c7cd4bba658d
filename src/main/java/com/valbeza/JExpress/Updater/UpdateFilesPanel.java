/*
 * Applies a downloaded update. It copies the files staged in the update directory into the program
 * directory, optionally deletes obsolete files and swaps in a new manifest, removes the update
 * directory, and rewrites the classpath in the program's launch menus. enter reads updateDir,
 * programDir, fullUpdateOk and totalNewFiles from the shared property list and starts an
 * UpdateSwinger. Its swingBefore decides whether there is anything to copy, workInBackground does
 * the file work, and swingAfter stores the outcome and picks the next panel. fullUpdateOk is
 * shared by these steps, and the later steps run only while it is true.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.JavaLauncherConstants;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class UpdateFilesPanel extends StatusPanel implements UpdatePropertyNames, JExpressConstants, JavaLauncherConstants {

    private static final String Quote = "\"";
    private static final String Space = " ";
    /**
     * The classpath switch token as JRE reports it; it selects the shell menu lines to rewrite and
     * marks where the classpath starts within a command.
     */
    private static final String ClasspathSwitch = JRE.getClasspathSwitch();

    private boolean fullUpdateOk = true;        // prevent the files from being updated if there is errors within the update file

    /**
     * Copying starts only when this is above zero; it is read from the property list in enter.
     */
    private int totalNewFiles = 0;
    private String updateDir;
    private String programDir;
    /**
     * Filled from CustomUpdater at the start of the background work. getClasspathElement removes
     * each entry that it finds already on the classpath, so the list must be set before
     * updateMenus runs.
     */
    private List newJarFiles;
    private String progressLabel = "";

    public UpdateFilesPanel(PropertyList plist) {
        super(plist);
        progressLabel = CustomUpdater.getLocalizedString("CopyingFiles");
        // progressBarLabel comes from the base class and is set here so the copying text shows
        // even before enter is called.
        progressBarLabel.setText(progressLabel);
        CustomUpdater.log("  for UpdateFilesPanel");
    }

    @Override
    public String getName() {
        return "UpdateFilesPanel";
    }

    @Override
    public synchronized void prepareToEnter() {
        super.prepareToEnter();
    }

    @Override
    public synchronized void enter() {
        CustomUpdater.log("UpdateFilesPanel active");
        // Read on each entry rather than in the constructor, so values written by earlier panels
        // are picked up; a missing fullUpdateOk counts as true.
        updateDir = getPropertyList().getProperty("updateDir", "");
        programDir = getPropertyList().getProperty("programDir", "");
        fullUpdateOk = getPropertyList().getBooleanProperty("fullUpdateOk", true);
        totalNewFiles = getPropertyList().getIntProperty("totalNewFiles");
        (new UpdateSwinger()).execute();
    }

    @Override
    public int getEstimatedTime() {
        // A base of 100 plus 60 per file for web updates; e.g. webUpdate unset (so true) and
        // totalFileCount 5 gives 100 + 5 * 60 = 400.
        int time = 100;
        if (getPropertyList().getBooleanProperty("webUpdate", true)) {
            time += getPropertyList().getIntProperty("totalFileCount") * 60;
        }
        return time;
    }

    /**
     * Splits the update into a preparation step, the file work and a completion step that picks
     * the next panel; the two flags carry the decision between them.
     */
    private class UpdateSwinger extends Swinger {

        /**
         * Cleared only when copying the directory throws; it decides between moving forward and
         * returning to the last active panel.
         */
        private boolean ok = true;
        /**
         * True only when there are files to copy and no earlier error; it gates the copy, the menu
         * update and the saving of fullUpdateOk.
         */
        private boolean updateReady = false;

        @Override
        public void swingBefore() {
            if (fullUpdateOk && totalNewFiles > 0) {
                updateReady = true;
                updateProgressBarLabel(progressLabel);
            } else {
                ok = true;
                CustomUpdater.log("no files to update");
            }
        }

        @Override
        public void workInBackground() {

            if (updateReady) {
                newJarFiles = CustomUpdater.getNewJarFiles();

                // Saves the new updater first and its result becomes fullUpdateOk, so a failure
                // here skips the deletion, cleanup and menu steps below, while the copy still
                // runs.
                copyUpdater();
                try {
                    CustomUpdater.log("copying files to " + programDir);
                    // Any exception from the copy is reported to the user as a full disk, and both
                    // flags are cleared so the panel goes back instead of forward.
                    FileSystem.copyDirectory(updateDir, programDir);
                    CustomUpdater.log("files copied");
                } catch (Exception ex) {
                    ok = false;
                    fullUpdateOk = false;
                    setLastError(CustomUpdater.getLocalizedString("DiskFull"));
                    CustomUpdater.logError(ex);
                }
            }

            // Also runs when nothing was copied, as long as no error was recorded, so the manifest
            // files and the update directory are still cleaned up.
            if (fullUpdateOk) {

                // Delete the files that are on the delete list if requested
                if (getPropertyList().getBooleanProperty("deleteObsoleteFiles", false) && (CustomUpdater.getFilesToRemoveList().size() > 0)) {
                    deleteObsoleteFiles();

                    // Overwrite JarManifest.mf with new.mf
                    copyManifest();
                }

                CustomUpdater.cleanUpManifestFiles();

                // Remove the update directory and temp files
                CustomUpdater.removeUpdateDir();

                // Update the menus' classpath with any new jar files
                if (updateReady) {
                    updateMenus();
                }
            }
            CustomUpdater.log("fullUpdateOk: " + fullUpdateOk);
        }

        @Override
        public void swingAfter() {
            // Saved only when an update was attempted; otherwise the stored flag is left as it
            // was.
            if (updateReady) {
                // Save the full update flag
                getPropertyList().setBooleanProperty("fullUpdateOk", fullUpdateOk);
            }

            if (ok) {
                showNextPanel();
            } else {
                CustomUpdater.logError("Error in UpdateFilesPanel");
                getPropertyList().setProperty("errorInPanel", "UpdateFilesPanel");
                showLastActivePanel();
            }
        }
    }

    private void copyUpdater() {
        // Reached only when fullUpdateOk is already true, so the result of saving the new updater
        // simply becomes the flag.
        fullUpdateOk = Updater.getUpdater().saveNewUpdater();
    }

    /**
     * Replace the installed manifest with new.mf.
     */
    private void copyManifest() {
        File jexDir = new File(programDir, "JExpress");
        // The manifest pathname uses '/' and is converted to the platform separator before it is
        // resolved under the JExpress directory.
        File installedManifest = new File(jexDir, JarManifest.getManifestPathname().replace('/', File.separatorChar));
        File wrkDir = new File(jexDir, JarManifest.getManifestDirname());
        File tmpFile = new File(wrkDir, "new.mf");
        // Nothing happens when new.mf is absent, so the installed manifest stays in place;
        // File.renameTo can fail on some platforms when the target exists, which is why the old
        // file is deleted first.
        if (tmpFile.exists()) {
            CustomUpdater.log("updating manifest");
            // delete the installed manifest
            installedManifest.delete();
            // rename new.mf to the installed manifest
            tmpFile.renameTo(installedManifest);
        }
    }

    private void deleteObsoleteFiles() {
        // Each name is resolved against the program directory; names that are already gone are
        // only logged, so a repeated run does not fail.
        Iterator iterator = CustomUpdater.getFilesToRemoveList().iterator();
        while (iterator.hasNext()) {
            String filename = (String)iterator.next();
            File file = new File(programDir, filename);
            if (file.exists()) {
                file.delete();
                CustomUpdater.log("deleted: " + file.getPath());
            } else {
                CustomUpdater.log("already deleted: " + file.getPath());
            }
        }
    }

    /**
     * Replace the current classpath with a new one.
     */
    private void updateMenus() {

        // The userClasspath in the property list is compared with the one in jex.control; if they
        // are equal, no menu is touched.
        String initialUserClasspath = getPropertyList().getProperty("userClasspath", "");
        String finalUserClasspath = getNewClasspath(initialUserClasspath);

        if (!initialUserClasspath.equals(finalUserClasspath)) {
            updateProgressBarLabel(CustomUpdater.getLocalizedString("SettingUpMenus"));
            CustomUpdater.log("initial classpath: " + initialUserClasspath);

            // Strip surrounding quotes
            if (finalUserClasspath.startsWith(Quote) && finalUserClasspath.endsWith(Quote)) {
                finalUserClasspath = finalUserClasspath.substring(1, finalUserClasspath.lastIndexOf(Quote));
            }

            // Prepare the new classpath
            String newClasspath = "";
            String classpathElement;
            String token = "";
            int index;
            boolean tokenizing = true;

            // Examine each classpath element until the separator character is reached
            while (tokenizing) {
                // Splits on the platform path separator one element at a time; e.g. on Unix
                // lib/a.jar:lib/b.jar yields lib/a.jar with lib/b.jar left over, and the next pass
                // finds no separator and takes lib/b.jar as the last element.
                index = finalUserClasspath.indexOf(File.pathSeparator);
                // Was a separator found?
                if (index < 0) {
                    // No, indicate this is the last run
                    tokenizing = false;
                    // Get the last element
                    classpathElement = getClasspathElement(finalUserClasspath);
                } else {
                    // Yes, remove the token
                    classpathElement = getClasspathElement(finalUserClasspath.substring(0, index));
                    // Remove the classpath element from the classpath
                    finalUserClasspath = finalUserClasspath.substring(index + 1);
                }
                // Is there a classpath element?
                if ((classpathElement != null) && (classpathElement.length() > 0)) {
                    if (newClasspath.length() > 0) {
                        newClasspath = newClasspath + File.pathSeparator;
                    }
                    newClasspath = newClasspath + classpathElement;
                }
            }

            CustomUpdater.log("new classpath: " + newClasspath);

            // Update the updater's properties file with the new classpath
            saveClasspath(newClasspath);
            CustomUpdater.log("updated userClasspath for the auto-updated menus");

            // javaMenus holds menu file names, relative to the program directory and separated by
            // commas.
            String menus = getPropertyList().getProperty("javaMenus", "");
            if (menus.length() > 0) {
                CustomUpdater.log("updating menus with " + menus.length() + " new classpath");
                // Local data
                List menuList = new Vector();
                String tmpString;
                String menuName;
                int menuCount;
                // List the menus to be updated in a collection
                menuCount = menus.indexOf(",");
                while (menuCount != -1) {
                    tmpString = menus.substring(0, menuCount);
                    menuList.add(tmpString);
                    if ((menuCount + 1) < menus.length()) {
                        menus = menus.substring(menuCount + 1);
                        menuCount = menus.indexOf(",");
                    } else {
                        menus = "";
                        // Stop processing the string list
                        menuCount = -1;
                    }
                }
                menuList.add(menus);
                // Update each menu with the new classpath
                Iterator menulist = menuList.iterator();
                while (menulist.hasNext()) {
                    menuName = (String)menulist.next();
                    CustomUpdater.log("updating menu: " + menuName);
                    updateMenu(menuName, newClasspath);
                }
            }
        } else {
            CustomUpdater.log("no new jar files");
        }

    }

    private String getNewClasspath(String initialClasspath) {
        String classpath = initialClasspath;
        try {
            // Read the installer's properties file
            PropertyList plist = new PropertyList();
            File jexDir = new File(programDir, "JExpress");
            File installerFile = new File(jexDir, "jex.control");
            FileInputStream fis = new FileInputStream(installerFile);
            if (fis != null) {
                plist.load(fis);
                fis.close();
                classpath = plist.getProperty("userClasspath", initialClasspath);
                // Replace any path separators with the correct classpath separator
                classpath = classpath.replace(':', File.pathSeparatorChar);
                classpath = classpath.replace(';', File.pathSeparatorChar);
                // Replace any slash direction with the correct file separator
                classpath = classpath.replace('\\', File.separatorChar);
                classpath = classpath.replace('/', File.separatorChar);
                classpath = classpath.replace('|', ':');
            }
        } catch (Exception ex) {
            // Any failure, such as a missing jex.control, returns the input unchanged, which
            // updateMenus treats as nothing to do.
            classpath = initialClasspath;
        }
        return classpath;
    }

    /**
     * Gets a classpath element.
     * Each element is checked to see if it exists, and if not, it is removed from the classpath.
     */
    private String getClasspathElement(String element) {
        String path = null;
        // Prevent a new class from duplicating an existing jar by checking every classpath element
        // against the list of new jars
        if (newJarFiles.contains(element)) {
            newJarFiles.remove(element);
            CustomUpdater.log(element + " already exists in classpath");
        }
        // An element is tried as given first and then relative to the program directory; the
        // element text itself is kept either way.
        File file = new File(element);
        if (!file.exists()) {
            // Does not exists, but check for relative paths
            file = new File(programDir, element);
        }
        if (file.exists()) {
            path = element;
            // Elements that contain a space are wrapped in quotes, so the joined classpath can
            // hold quoted entries.
            if (path.indexOf(Space) != -1) {
                path = Quote + path + Quote;
            }
            CustomUpdater.log("   classpath element: " + path);
        } else {
            CustomUpdater.log(file.getPath() + " no longer exists; removing from classpath");
        }
        return path;
    }

    /**
     * Save the classpath to the update.control file.
     */
    protected boolean saveClasspath(String newClasspath) {
        boolean ok = true;

        File jexDir = new File(programDir, "JExpress");
        File installerFile = new File(jexDir, "update.control");
        try {
            // Read the updater's properties file
            PropertyList plist = new PropertyList();
            // update.control must already exist and be readable; if it is not, the method returns
            // false and neither the property list nor the file is changed.
            FileInputStream fis = new FileInputStream(installerFile);
            if (fis != null) {
                plist.load(fis);
                fis.close();
            }
            // Update the classpath
            getPropertyList().setProperty("userClasspath", newClasspath);
            plist.setProperty("userClasspath", newClasspath);
            // Save the new info in the updater's property file
            FileOutputStream fos = new FileOutputStream(installerFile.getPath());
            plist.save(fos, "JExpress Update Properties");
            fos.close();
        } catch (Exception ex) {
            ok = false;
            CustomUpdater.logError("Unable to save options to " + installerFile.getPath());
            CustomUpdater.log(ex);
        }
        return ok;
    }

    /**
     * Update the program's menu with the new classpath.
     */
    private void updateMenu(String menuName, String newClasspath) {

        // Any platform other than Windows or macOS is treated as using shell script menus.
        if (!OS.isWindows() && !OS.isMac()) {
            updateUnixMenu(menuName, newClasspath);
        } else {
            updateMenuWithProperties(menuName, newClasspath);
        }
    }

    private void updateMenuWithProperties(String menuName, String newClasspath) {
        try {
            File menuFile = new File(programDir, menuName);
            FileInputStream fis = new FileInputStream(menuFile);
            if (fis != null) {
                PropertyList plist = new PropertyList();
                plist.load(fis);
                fis.close();

                // On Windows and macOS the menu is a property file whose args entry holds the
                // command line to rewrite.
                plist.setProperty("args", updateClasspath(plist.getProperty("args", ""), newClasspath));

                FileOutputStream fos = new FileOutputStream(menuFile);
                plist.save(fos, "Menu for " + menuName);
                fos.close();
            } else {
                CustomUpdater.log("unable to load menu properties from " + menuName);
            }
        } catch (Exception ex) {
            CustomUpdater.log("unable to update menu " + menuName);
            CustomUpdater.logError(ex);
        }
    }

    /**
     * Update a Unix shell script's classpath.
     */
    private void updateUnixMenu(String menuName, String newClasspath) {

        File menuFile = new File(programDir, menuName);
        File tmpMenuFile = new File(programDir, menuName + ".bak");

        try {
            // Copy the menu to a temp name
            FileSystem.copyFile(menuFile, tmpMenuFile);
            FileInputStream tmpMenuStream = new FileInputStream(tmpMenuFile);

            //  Prepare a new menu
            FileOutputStream menuStream = new FileOutputStream(menuFile);
            PrintWriter menuWriter = new PrintWriter(menuStream);

            // Prepare the temp file
            BufferedReader menuReader = new BufferedReader(new InputStreamReader(tmpMenuStream));
            String line = getLine(menuReader);
            while (line != null) {

                // Only lines containing the classpath switch are rewritten; every other line is
                // copied unchanged.
                if (line.indexOf(ClasspathSwitch) != -1) {
                    line = updateClasspath(line, newClasspath);
                }

                // Write the line to the menu
                menuWriter.println(line);
                line = getLine(menuReader);
            }

            // Close the menu
            menuWriter.close();
            menuStream.close();

            // Close the temp file
            menuReader.close();
            tmpMenuStream.close();

            // Make sure the menu is executable
            UnixCommands.chmod("0754", menuFile.getPath());

            // Delete the temp file
            tmpMenuFile.delete();
        } catch (Exception ex) {
            CustomUpdater.log("unable to update menu " + menuName);
            CustomUpdater.log(ex);
        }
    }

    /**
     * Update the command line in the shell script.
     */
    private String updateClasspath(String inputCommand, String newClasspath) {

        String newCommand = inputCommand;

        if (newCommand.indexOf(ClasspathSwitch) != -1) {

            String mainClass = "";
            String oldClasspath = "";
            String otherArgs = "";

            try {
                // Exec splits the command into tokens; any exception is logged and leaves
                // oldClasspath empty.
                String [] argStrList = Exec.getCommandAsStringArray(newCommand);
                if ((argStrList != null) && (argStrList.length > 0)) {
                    int argIndex = 0;
                    // argIndex is incremented once more on the pass that finds the switch, so it
                    // ends up on the token after it; e.g. for the tokens java, SW, a.jar, Main, SW
                    // matches at 1, argIndex becomes 2, oldClasspath is a.jar and mainClass is
                    // Main.
                    boolean found = false;

                    // Locate the switch
                    for ( ; (argIndex < argStrList.length) && !found; argIndex++) {
                        if (argStrList[argIndex].equals(ClasspathSwitch)) {
                            found = true;
                        }
                    }

                    // Did the loop find the switch?
                    if (found) {
                        if (argIndex < argStrList.length) {
                            oldClasspath = argStrList[argIndex];
                            argIndex++;
                            if (argIndex < argStrList.length) {
                                mainClass = argStrList[argIndex];
                                CustomUpdater.log("main class " + mainClass);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                CustomUpdater.logError(ex);
            }

            // Was the classpath found?
            if (oldClasspath.length() > 0) {
                CustomUpdater.log("old classpath " + oldClasspath);

                // We do not update the JExpress Updater menu
                if ((mainClass.length() > 0) && mainClass.equals("com.valbeza.JExpress.Updater.JExpressUpdater")) {
                    CustomUpdater.log("JExpress Updater menu -- classpath not modified");
                } else {
                    // Need to get the class name after the classpath
                    int startIndex = newCommand.indexOf(ClasspathSwitch);
                    if (startIndex != -1) {
                        int classpathIndex = newCommand.substring(startIndex).indexOf(oldClasspath);
                        if (classpathIndex != -1) {
                            startIndex = startIndex + classpathIndex;
                            int endIndex = startIndex + oldClasspath.length();
                            // Does the command continue past the classpath?
                            if (endIndex < newCommand.length()) {
                                // Yes
                                otherArgs = newCommand.substring(endIndex).trim();
                                CustomUpdater.log("other arguments " + otherArgs);
                            }
                            CustomUpdater.log("new classpath " + newClasspath);

                            // Make sure the command ends with a space character
                            newCommand = newCommand.substring(0, startIndex);
                            CustomUpdater.log("newCommand without classpath " + newCommand);
                            if (!newCommand.endsWith(Space)) {
                                newCommand = newCommand + Space;
                            }

                            // Add the new classpath
                            newCommand = newCommand + newClasspath;
                            CustomUpdater.log("newCommand with classpath " + newCommand);

                            // Append the remaining arguments
                            if (!newCommand.endsWith(Space)) {
                                newCommand = newCommand + Space;
                            }

                            newCommand = newCommand + otherArgs;
                            CustomUpdater.log("newCommand in full " + newCommand);
                        }
                    }
                }
            } else {
                CustomUpdater.log("no classpath found in command for menu: " + inputCommand);
            }
        }
        return newCommand;
    }

    /**
     * Returns null once ready() reports no buffered or available input, which the caller treats as
     * the end of the file.
     */
    private String getLine(BufferedReader reader) throws IOException {

        // Read the next line
        String line;

        if (reader.ready()) {
            line = reader.readLine();
        } else {
            line = null;
        }

        return line;
    }

}
