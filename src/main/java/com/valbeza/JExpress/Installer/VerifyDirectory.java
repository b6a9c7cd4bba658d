/*
 * Chooses and validates installation directories. It proves each candidate usable by creating a
 * probe subdirectory in it, then writing and deleting a one-byte file there.
 * getDefaultInstallationDirectory walks a fixed fallback chain of stored, default, home, start and
 * current directories, and uses getDirPath and addParentDir to place relative names under platform
 * parent folders. isOk and dirNameTestOk check a path the user entered and, when it already
 * exists, may ask before overwriting. State is shared through static fields: the overwrite
 * settings, the warnedUser flag that isOk clears and existingDirOk sets, cached Windows folder
 * lookups and a lazily opened log, while results go back into the supplied PropertyList.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.io.TempDirs;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.ui.DirectorySelectionDialog;
import com.valbeza.util.PropertyList;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Verifies that installation directories are valid.
 * Checks that a directory can be created and written to.
 */
public class VerifyDirectory implements InstallPropertyNames, JExpressConstants
{
    /**
     * Name of the Mac application folder, joined both under the file-system root and under the
     * user's home directory.
     */
    private static final String MacAppDirName = "Applications";

    /**
     * Name used both for the probe subdirectory and for the probe file that testDir and testFile
     * create and remove in each candidate.
     */
    private static final String TestFilename = "deleteMe.JexTest";
    /**
     * Set once existingDirOk has shown its overwrite question; isOk clears it before validating
     * and checks it afterwards so that a refused overwrite does not also raise the generic
     * write-protected popup.
     */
    private static boolean warnedUser = false;
    /**
     * Overwrite policy used by the dirNameTestOk overload without a flag; when true an existing
     * directory is accepted without asking, and setSilentOverwrte changes it.
     */
    private static boolean forceOverwrite = false;
    /**
     * Custom overwrite question; while it is empty, getOverwritePrompt falls back to localized
     * text.
     */
    private static String overwritePrompt = "";

    /**
     * Created on first use by logMessage.
     */
    private static Log log = null;

    /**
     * Cached Windows folder lookups: null means not looked up yet, and the empty string means the
     * lookup returned null and will not be repeated.
     */
    private static String windowsDir = null;
    private static String windowsDocsDir = null;
    private static String windowsProgramManagerDir = null;

    /**
     * Validates a chosen directory and records it, returning true only when dirNameTestOk yields a
     * directory. On success the path is stored in applicationDirectory and, for multi-directory or
     * multi-component installs, also under applicationDirectory plus the component name, e.g.
     * applicationDirectoryCore. On failure a silent install logs the error, while an interactive
     * one shows the write-protected popup unless the user was just asked about overwriting.
     */
    public static boolean isOk(String dirName, String component, PropertyList props)
    {
        // Tests if the dir is valid.
        warnedUser = false;
        File dir = dirNameTestOk(dirName, props);
        boolean dirOk = dir != null;

        if (dirOk) {
            props.setProperty("applicationDirectory", dir.getPath());

            if (!CustomInstaller.multipleDirInstall() &&
                !CustomInstaller.multipleComponents()) {
                logMessage("got a good install dir: " + dir.getPath());
            } else {
                props.setProperty("applicationDirectory" + component, dir.getPath());
                logMessage(component + ": " + dir.getPath());
            }

            // Runs after the directory properties are set, for both layouts; it only changes
            // anything when the JVM went to a temp location and there are several components.
            VerifyDirectory.setJvmInstallDir(component, dir, props);

        } else if (props.getBooleanProperty("silentInstall", false)) {
            // Silent install: log the error instead of showing a popup.
            String errorMessage = Localize.strings().getString("WriteProtected");
            CustomInstaller.logError(errorMessage);
            logMessage(errorMessage);

        } else if (!warnedUser) {
            if (!props.getBooleanProperty("silentInstall", false)) {
                InstallerPopups.noteError(Localize.strings().getString("WriteProtected"));
            }
            logMessage("unable to create a file in " + dirName);
        }

        return dirOk;
    }

    /**
     * Returns the first candidate that passes testDir, in this order: the stored
     * applicationDirectory (per component for multi-directory installs), oldApplicationDirectory,
     * the resolved default directory, safePackageName, user.home, startDirectory and user.dir. The
     * last five go through getDirPath, which appends the component and may add a parent folder. If
     * every candidate fails, the last path tried is still returned, possibly null, and only the
     * log records the failure.
     */
    public static String getDefaultInstallationDirectory(String component, PropertyList props) {
        String dirPath = null;
        boolean ok = false;

        logMessage("getting initial install dir");
        logMessage("for component: " + component);

        if (CustomInstaller.multipleDirInstall()) {
            dirPath = props.getProperty("applicationDirectory" + component);
            logMessage("trying applicationDirectory with component " + component + ": " + dirPath);
        } else {
            dirPath = props.getProperty("applicationDirectory");
            logMessage("trying applicationDirectory: " + dirPath);
        }
        logMessage("dirPath: " + dirPath);
        // The string form of testDir rejects null or blank names before touching the file system,
        // so an unset property simply falls through to the next candidate.
        ok = testDir(dirPath);

        if (!ok) {
            dirPath = props.getProperty("oldApplicationDirectory");
            logMessage("trying oldApplicationDirectory: " + dirPath);
            ok = testDir(dirPath);
        }

        if (!ok) {
            // getDefaultDir expands home and Java-home tokens in defaultApplicationDirectory; a
            // relative result is then placed under a platform parent by getDirPath.
            String defaultDir = getDefaultDir(props);
            logMessage("defaultDir: " + defaultDir);
            dirPath = getDirPath(defaultDir, component, props);
            logMessage("trying defaultDir: " + dirPath);
            ok = testDir(dirPath);
        }

        if (!ok) {
            // Use the safe package name.
            dirPath = getDirPath(props.getProperty("safePackageName"), component, props);
            logMessage("trying safe package name: " + dirPath);
            ok = testDir(dirPath);
        }

        if (!ok) {
            dirPath = getDirPath(System.getProperty("user.home"), component, props);
            logMessage("trying home directory: " + dirPath);
            ok = testDir(dirPath);
        }

        if (!ok) {
            dirPath = getDirPath(props.getProperty("startDirectory"), component, props);
            logMessage("trying start directory: " + dirPath);
            ok = testDir(dirPath);
        }

        if (!ok) {
            dirPath = getDirPath(System.getProperty("user.dir"), component, props);
            logMessage("trying current directory: " + dirPath);
            ok = testDir(dirPath);
        }

        if (ok) {
            logMessage("initial dir: " + dirPath);
        } else {
            logMessage("unknown initial dir");
        }
        return dirPath;
    }

    /**
     * Shows a directory picker opened at curDir and themed with the installer colours, and returns
     * the chosen directory, possibly extended, or null when nothing was chosen.
     */
    public static File browse(Container parent, File curDir, PropertyList props) {
        logMessage("browsing for directory");
        DirectorySelectionDialog d = new DirectorySelectionDialog(parent);

        DirectorySelectionDialog.setDefaultDirectory(curDir);
        d.setPrompt(Localize.strings().getString("SelectDir"));

        // Allow theme to apply.
        DirectorySelectionDialog.setTextColor(CustomInstaller.getTextColor());
        DirectorySelectionDialog.setBackgroundColor(CustomInstaller.getBackgroundColor());

        File newDir = d.getSelection();

        if (newDir != null) {
            // Only a relative defaultApplicationDirectory yields a name here; absolute or
            // home-based defaults give null, so the user's choice is kept as it is.
            String defaultDirName = getDefaultSubdir(props);
            String newDirName = newDir.getPath().toLowerCase();

            logMessage("defaultDirName: " + defaultDirName);
            logMessage("newDirName: " + newDirName);

            // We almost certainly want the last directory in the dir path to match
            // the last directory in the default dir name.  If it doesn't, add
            // the default dir name to the user's chosen dir name, EVEN if the user's chosen
            // dir name already exists as a different directory.
            if (defaultDirName!=null && !newDirName.endsWith(defaultDirName.toLowerCase())) {
                logMessage("newDirName doesn't end with defaultDirName");
                // The suffix test above ignores case. parentDirOk probes the choice joined with
                // the default name: choosing /opt with default MyApp probes /opt/MyApp and on
                // success returns /opt/MyApp, while a failed probe returns the user's choice
                // unchanged.
                String testDirPath = parentDirOk(newDir, defaultDirName);
                if (testDirPath != null && testDirPath.length() > 0) {
                    newDir = new File(newDir, defaultDirName);
                    logMessage("added defaultDirName to newDirName: " + newDir.getPath());
                } else {
                    logMessage("new directory name is not ok");
                }
            }
        }
        return newDir;
    }

    /**
     * Sets the static default used by the dirNameTestOk overload that takes no overwrite flag.
     */
    public static void setSilentOverwrte(boolean mustForceOverwrite) {
        forceOverwrite = mustForceOverwrite;
    }

    public static void setOverwritePrompt(String prompt) {
        overwritePrompt = prompt;
    }

    /**
     * Picks the question shown before reusing an existing directory: the custom prompt if one was
     * set, the same-directory text when dirPath exactly equals previousApplicationDir, otherwise
     * the generic directory-exists text.
     */
    public static String getOverwritePrompt(String dirPath, PropertyList props) {
        String prompt;

        if (overwritePrompt.length() > 0) {
            prompt = overwritePrompt;

        } else if (props.getProperty("previousApplicationDir", "").equals(dirPath)) {
            prompt = Localize.strings().getString("InstallInSameDir");

        } else {
            prompt = Localize.strings().getString("DirectoryExists");
        }
        return prompt;
    }

    /**
     * Uses the static forceOverwrite setting as the overwrite policy.
     */
    public static File dirNameTestOk(String dirPath, PropertyList props) {
        return dirNameTestOk(dirPath, forceOverwrite, props);
    }

    /**
     * Returns the directory for dirPath only if it passes every check in turn, else null. The
     * checks are: length below the platform limit, an absolute form, a successful write probe, and
     * then dirOk's existence and overwrite test. Each step runs only when the previous one passed.
     */
    public static File dirNameTestOk(String dirPath, boolean forceOverwrite, PropertyList props) {
        boolean dirOk = false;
        File dir = null;
        File parent = null;

        if (dirPath != null) {
            // Windows allows paths up to 260 characters.
            int maxPath = 255;
            if (OS.isWindows()) {
                maxPath = 260;
            }
            // The comparison is strict: a 255-character path fails outside Windows, and a
            // 259-character path passes on Windows.
            dirOk = dirPath.length() < maxPath;
        }

        if (dirOk) {
            // On Windows any path containing a colon counts as absolute, as does one starting with
            // the separator, e.g. C:\Apps or \Apps; systems that are neither Windows nor Unix skip
            // this check.
            if (OS.isWindows()) {
                if (dirPath.startsWith(File.separator) || dirPath.indexOf(":")>=0) {
                    dirOk = true;
                } else {
                    dirOk = false;
                    logMessage(dirPath + " doesn't include a drive spec or leading file separator");
                }
            } else if (OS.isUnix()) {
                if (dirPath.startsWith(File.separator)) {
                    dirOk = true;
                } else {
                    dirOk = false;
                    logMessage(dirPath + " doesn't start with a " + File.separator);
                }
            }
        }

        if (dirOk) {
            // Only the File is built from the trimmed path; the length and form checks above ran
            // on the untrimmed string.
            parent = new File(dirPath.trim());
            // The probe removes a directory it created itself, so dirOk below still sees whether
            // the directory existed beforehand.
            dirOk = testDir(parent);
        }

        if (dirOk) {
            dirOk = dirOk(parent, forceOverwrite, props);
        }

        if (dirOk) {
            dir = parent;
            logMessage(dir.getPath() + " ok: " + dirOk);
        }
        return dir;
    }

    /**
     * Splits on whether dir already exists: existing paths go to existingDirOk, which may ask the
     * user. Otherwise ok holds only when, after the TempDirs object is built for it, the path
     * exists and is a directory; that TempDirs object is then deleted.
     */
    private static boolean dirOk(File dir, boolean forceOverwrite, PropertyList props) {
        boolean ok = false;
        boolean exists = dir.exists();
        TempDirs tempDir = new TempDirs(dir);

        if (exists) {
            ok = existingDirOk(dir, forceOverwrite, props);

        } else {
            // If it doesn't exist, check if we can create it.
            try {
                ok = dir.exists();
                if (ok && dir.isDirectory()) {
                    ok = true;
                    logMessage("created " + dir.getPath());
                } else {
                    logMessage("unable to create " + dir.getPath());
                    ok = false;
                }
            } catch (Exception ignore) {
                ok = false;
                if (dir == null) {
                    logMessage("invalid directory name");
                } else {
                    logMessage("invalid directory name " + dir.getPath());
                }
                // Any exception during the check counts as failure and is also written to the
                // installer's exception log.
                CustomInstaller.logException("invalid directory name", ignore);
            }
            tempDir.delete();
        }

        return ok;
    }


    /**
     * An existing path is accepted when it is a directory and overwrite is forced, the install is
     * silent, or the user picks Overwrite rather than Try Again; a path that exists as a plain
     * file is always refused.
     */
    private static boolean existingDirOk(File dir, boolean forceOverwrite, PropertyList props) {
        boolean ok = false;

        if (dir.isDirectory()) {
            logMessage(dir.getPath() + " already exists");

            if (forceOverwrite) {
                ok = true;
                logMessage("silently overwriting it");
                
            } else if (props.getBooleanProperty("silentInstall", false)) {
                ok = true;
                
            } else {
                String title = Localize.strings().getString("Warning");
                String overwrite = Localize.strings().getString("Overwrite");
                String tryAgain = Localize.strings().getString("TryAgain");
                // Records that a dialog was shown, so isOk raises no second error when the answer
                // was Try Again.
                ok = InstallerPopups.ask(title, getOverwritePrompt(dir.getPath(), props), null, overwrite, tryAgain, overwrite, tryAgain);
                logMessage("overwrite: " + ok);
                warnedUser = true;
            }
        } else {
            ok = false;
            logMessage(dir.getPath() + " exists, but it's not a directory");
        }
        return ok;
    }

    /**
     * Turns a default directory name into a writable candidate path with the component appended,
     * or returns null. Separators are normalised first. A drive letter is completed on Windows, so
     * C: becomes C:\ and C:Apps becomes C:\Apps, and it is stripped elsewhere, so C:/Apps becomes
     * /Apps. Absolute names are probed directly, while relative names get a parent directory from
     * addParentDir.
     */
    private static String getDirPath(String defaultDir, String component, PropertyList props) {
        String dirPath = null;
        File dir = null;

        if (defaultDir == null || defaultDir.length() <= 0) {
            logMessage("bad defaultDir name");

        } else {
            defaultDir = defaultDir.replace('/', File.separatorChar).replace('\\', File.separatorChar);

            if (defaultDir.length()>=2 &&
                ":".equals(defaultDir.substring(1,2))) {

                // Starts with a drive name.
                if (OS.isWindows()) {
                    // Append a windows separator char if necessary (e.g. the user wrote C: instead of C:\)
                    if (defaultDir.length() >= 3 && !(File.separator.equals(defaultDir.substring(2,3))))
                    {
                        defaultDir = defaultDir.substring(0,2) + File.separator + defaultDir.substring(2);

                    } else if (defaultDir.length() == 2) {
                        defaultDir += File.separator;
                    }

                    dir = getNewTestDir(defaultDir, component);
                    boolean ok = testDir(dir);
                    if (ok) {
                        dirPath = dir.getPath();
                    } else {
                        dir = null;
                    }
                } else {
                    // Unix: skip the drive name.
                    if (defaultDir.length() > 3) {
                        // A three-character name such as C:/ becomes empty instead, and is then
                        // handed to addParentDir as a relative name.
                        defaultDir = defaultDir.substring(2);
                    } else {
                        defaultDir = "";
                    }
                }
            }

            // Also reached on Windows when the drive-letter candidate failed its probe; that name
            // is then retried through addParentDir because it does not start with a separator.
            if (dirPath == null) {
                if (defaultDir.startsWith(File.separator)) {
                    if (OS.isWindows()) {
                        // Add this directory's drive name.
                        File curDir = new File(System.getProperty("user.dir"));
                        String curDirPath;
                        try {
                            curDirPath = curDir.getPath();
                        } catch (Exception fnfe) {
                            curDirPath = curDir.getAbsolutePath();
                        }
                        if (curDirPath.length() >= 2 &&
                            ":".equals(curDirPath.substring(1,2))) {
                            // With user.dir D:\work, \Apps becomes D:\Apps; if user.dir has no
                            // drive letter the name is left as it is.
                            defaultDir = curDirPath.substring(0, 2) + defaultDir;
                        }

                        dir = getNewTestDir(defaultDir, component);
                        boolean ok = testDir(dir);
                        if (ok) {
                            dirPath = dir.getPath();
                        } else {
                            dir = null;
                        }
                    } else {
                        dir = getNewTestDir(defaultDir, component);
                        boolean ok = testDir(dir);
                        if (ok) {
                            dirPath = dir.getPath();
                        } else {
                            dir = null;
                        }
                    }

                } else {
                    // Add a parent dir.
                    dir = addParentDir(defaultDir, component, props);
                }
            }

            // A directory from addParentDir is reported without a further probe here; addParentDir
            // only returns a parent that passed its probe, except on systems that are neither
            // Windows nor Unix.
            if (dir != null) {
                dirPath = dir.getPath();
                logMessage("possible new directory: " + dirPath);
            } else {
                logMessage("unable to get a possible directory name for defaultDir: " + defaultDir);
            }
        }
        return dirPath;
    }

    /**
     * Returns parent joined with subComponent when a component name is given, the parent alone for
     * a null or empty component, and null when the parent name is null.
     */
    private static File getNewTestDir(String parentDirName, String subComponent) {
        File testDir = null;
        if (parentDirName != null) {
            if (subComponent != null && subComponent.length() > 0) {
                testDir = new File(parentDirName, subComponent);
            } else {
                testDir = new File(parentDirName);
            }
        }
        return testDir;
    }

    /**
     * Append the component to defaultDirName and put a parent dir in front of it,
     * to try to create a valid directory name.
     */
    private static File addParentDir(String defaultDirName, String subComponent, PropertyList props) {
        String parentDir = null;
        File newDir = null;

        if (subComponent != null && subComponent.length() > 0) {
            logMessage("adding " + subComponent + " to " + defaultDirName);
            defaultDirName += File.separator + subComponent;
        }

        // Add a parent directory to it.
        logMessage("adding a parent directory to " + defaultDirName);

        // The configured platform parent is used only when the parent joined with the name passes
        // the write probe; e.g. /usr/local/bin with MyApp/Core probes /usr/local/bin/MyApp/Core.
        // Otherwise the two-argument form searches further, receiving the name that already
        // carries the component.
        parentDir = getDefaultParentDir(props);
        if (parentDir != null) {
            parentDir = parentDirOk(parentDir, defaultDirName);
        }
        if (parentDir == null) {
            newDir = addParentDir(defaultDirName, props);
        } else {
            newDir = new File(parentDir, defaultDirName);
        }
        return newDir;
    }

    /**
     * Finds a parent under which defaultDirName can be created and returns the parent joined with
     * the name, or null. Windows probes the first non-empty of the program manager folder, the
     * documents folder and C:\Program Files, then the home and current directories. Unix tries the
     * Mac Applications folders, common install roots, home and current directory. Any other system
     * takes the current directory without a probe.
     */
    private static File addParentDir(String defaultDirName, PropertyList props) {
        String parentDirPath = null;
        String userHomeDirName = null;
        File newDir = null;

        logMessage("trying to find a parent directory for " + defaultDirName);

        if (OS.isWindows()) {
            try {
                // getWindowsProgramManagerDir returns an empty string rather than null when its
                // lookup fails, so the emptiness test below is what moves on to the documents
                // folder.
                parentDirPath = getWindowsProgramManagerDir();
                logMessage("windows dir: " + parentDirPath);
            } catch (Exception e) {
                logMessage("unable to get program manager dir from registry");
            }
            if (parentDirPath == null || parentDirPath.length() <= 0) {
                // Fall back to the documents dir.
                parentDirPath = getWindowsDocsDir();
            }
            if (parentDirPath == null || parentDirPath.length() <= 0) {
                parentDirPath = "C:\\Program Files";
                logMessage("trying standard program files directory " + parentDirPath);
            }
            if (parentDirPath != null) {
                parentDirPath = parentDirOk(parentDirPath, defaultDirName);
            }
            if (parentDirPath == null) {
                // Try in current user's home dir.
                parentDirPath = parentDirOk(new File(System.getProperty("user.home", File.separator)), defaultDirName);
            }
            if (parentDirPath == null) {
                // Try in current dir.
                parentDirPath = parentDirOk(new File(System.getProperty("user.dir", File.separator)), defaultDirName);
            }
            // If every Windows candidate failed, parentDirPath is still null here and no
            // directory is returned.
            if (parentDirPath != null) {
                // At this point parentDirPath is a parent whose probe passed; the name is joined
                // onto it at the return.
                newDir = new File(parentDirPath);
            }

        } else if (OS.isUnix()) {
            userHomeDirName = System.getProperty("user.home", File.separator);

            if (OS.isMacOsX()) {
                parentDirPath = null;

                // Use /Applications for an admin install or on Mac OS X 10.2 and earlier,
                // otherwise the ~/Applications dir.
                if (props.getBooleanProperty("installAsAdmin", false) ||
                        OS.getVersion().startsWith("10.2") ||
                        OS.getVersion().startsWith("10.1") ||
                        OS.getVersion().startsWith("10.0")) {
                    // Root /Applications is probed only for admin installs or OS versions starting
                    // 10.0, 10.1 or 10.2; ~/Applications is probed whenever that was skipped or
                    // failed.
                    parentDirPath = parentDirOk(new File(File.separator + MacAppDirName), defaultDirName);
                }
                if (parentDirPath == null) {
                    parentDirPath = parentDirOk(new File(userHomeDirName, MacAppDirName), defaultDirName);
                }
            }

            // Try commonly used install directory names.
            if (parentDirPath == null) {
                parentDirPath = getUnixInstallRootDir(defaultDirName);
            }
            if (parentDirPath == null) {
                parentDirPath = parentDirOk(System.getProperty("user.home", File.separator), defaultDirName);
            }
            if (parentDirPath == null) {
                parentDirPath = parentDirOk(System.getProperty("user.dir", File.separator), defaultDirName);
            }
            if (parentDirPath != null) {
                newDir = new File(parentDirPath);
            }
        } else {
            // Neither Windows nor Unix: the current directory is used without a probe.
            parentDirPath = System.getProperty("user.dir", File.separator);
            newDir = new File(parentDirPath);
        }

        // Joins the name onto whichever parent was found; e.g. parent /opt with name MyApp/Core
        // gives /opt/MyApp/Core.
        return newDir == null ? null : new File(newDir, defaultDirName);
    }

    /**
     * Probes the name under /usr/local/bin, /opt, /usr/local (only if it already exists) and
     * finally a non-empty user.home, returning the first parent that passes, or null.
     */
    private static String getUnixInstallRootDir(String defaultDirName) {
        String parentDirPath = null;

        // Try commonly used install directory names.
        if (parentDirPath == null) {
            parentDirPath = parentDirOk("/usr/local/bin", defaultDirName);
        }
        if (parentDirPath == null) {
            parentDirPath = parentDirOk("/opt", defaultDirName);
        }
        if (parentDirPath == null) {
            File newDir = new File("/usr/local");
            if (newDir.exists()) {
                parentDirPath = parentDirOk(newDir, defaultDirName);
            }
        }
        if (parentDirPath == null) {
            String userHomeDirName = System.getProperty("user.home");
            if (userHomeDirName != null && userHomeDirName.length() > 0) {
                parentDirPath = parentDirOk(userHomeDirName, defaultDirName);
            }
        }

        return parentDirPath;
    }

    /**
     * Falls back to the absolute path if reading the path throws.
     */
    private static String parentDirOk(File parentDir, String defaultDirName) {
        String parentDirName = null;
        try {
            parentDirName = parentDir.getPath();
        } catch (Exception fnfe) {
            parentDirName = parentDir.getAbsolutePath();
        }

        return parentDirOk(parentDirName, defaultDirName);
    }

    /**
     * Returns parentDirName itself, not the joined path, when the parent joined with
     * defaultDirName passes testDir, and null otherwise; callers do the join themselves.
     */
    private static String parentDirOk(String parentDirName, String defaultDirName) {
        boolean parentDirOk;
        String parentDirPath = null;

        logMessage("testing parent dir: " + parentDirName);
        parentDirOk = testDir(new File(parentDirName, defaultDirName));

        if (parentDirOk) {
            // Use this path.
            parentDirPath = parentDirName;
        }
        logMessage("parentDir " + parentDirName + " ok: " + parentDirOk);

        return parentDirPath;
    }

    /**
     * Null, empty and whitespace-only names fail without any file-system probe.
     */
    private static boolean testDir(String dir) {
        boolean ok = dir!=null && dir.trim().length()>0;
        if (ok) {
            ok = testDir(new File(dir));
        }
        logMessage("testDir " + dir + ": " + ok);
        return ok;
    }

    /**
     * Write probe for a directory that may not exist yet. It builds a TempDirs for
     * dir/deleteMe.JexTest, requires that path to then exist as a directory, removes it and checks
     * that a file can be written and deleted in dir. If dir did not exist before but does now, the
     * TempDirs object is deleted so the probe leaves nothing behind. Any exception yields false.
     */
    private static boolean testDir(File dir) {
        boolean ok = false;

        try {
            boolean exists = dir.exists();
            logMessage("testing dir: " + dir.getPath());
            logMessage("dir exists: " + exists);

            // Create a test subdirectory, then check a file can be written in the dir.
            File tempDirName = new File(dir, TestFilename);
            TempDirs tempDirPath = new TempDirs(tempDirName);

            if (tempDirName.exists() && tempDirName.isDirectory()) {
                // The probe subdirectory must be gone before testFile runs, because testFile uses
                // the same name for its file.
                tempDirName.delete();
                logMessage("created/deleted subdirectory");
                ok = testFile(dir);
            } else {
                ok = false;
                logMessage("tested creating new directory ok: " + ok);
            }

            // exists was read before the probe, so only a directory this probe caused to appear is
            // removed.
            if (!exists && dir.exists()) {
                tempDirPath.delete();
                logMessage("deleted " + dir.getPath());
            }

            logMessage(dir.getPath() + " ok: " + ok);

        } catch (Exception ignore) {
        }
        return ok;
    }

    /**
     * Returns true only if a leftover probe file could be removed, a new one was written with
     * non-zero length, and it could then be deleted; any exception returns false.
     */
    private static boolean testFile(File dir) {
        boolean testFileOk = false;

        logMessage("test creating a file in: " + dir.getPath());

        File newFile = new File(dir, TestFilename);
        try {
            // Remove any leftover test file.
            newFile.delete();
            if (newFile.exists()) {
                testFileOk = false;
                logMessage("unable to delete test file");

            } else {
                // Create the file
                FileOutputStream fos = new FileOutputStream(newFile);

                // Write to it.
                fos.write(999);
                // write(int) stores only the low eight bits, so a successful write leaves a
                // one-byte file, which the length check below requires.
                fos.close();

                // Check that it was created.
                testFileOk = newFile.exists() && newFile.length() > 0;
                logMessage("wrote file: " + testFileOk);

                // Delete the file.
                if (testFileOk) {
                    newFile.delete();
                    // Success also needs the delete to take effect, so a directory where files can
                    // be created but not removed fails the probe.
                    testFileOk = !newFile.exists();
                    logMessage("deleted file: " + testFileOk);
                }
            }
        } catch (Exception e) {
            testFileOk = false;
            logMessage("unexpected error testing file");
        }

        return testFileOk;
    }

    /**
     * Reads defaultApplicationDirectory, normalises separators and expands a leading
     * [$UserHomeDir] or [$JavaHomeDir] token; e.g. on Unix with user.home /home/u,
     * [$UserHomeDir]/MyApp becomes /home/u/MyApp. Any other non-empty value comes back with only
     * its separators changed, and an empty or missing value gives null.
     */
    private static String getDefaultDir(PropertyList props) {
        String defaultDir = props.getProperty("defaultApplicationDirectory");
        String defaultDirPath = null;

        if (defaultDir != null && defaultDir.length() > 0) {
            defaultDir = defaultDir.replace('/', File.separatorChar).replace('\\', File.separatorChar);

            if (defaultDir.startsWith("[$UserHomeDir]")) {
                String userHomeDir = System.getProperty("user.home");
                try {
                    defaultDirPath = userHomeDir + defaultDir.substring("[$UserHomeDir]".length());
                } catch (Exception e) {
                    defaultDirPath = defaultDir.substring("[$UserHomeDir]".length());
                }

            } else if (defaultDir.startsWith("[$JavaHomeDir]")) {
                String javaHomeDir = System.getProperty("java.home");
                try {
                    defaultDirPath = javaHomeDir + defaultDir.substring("[$JavaHomeDir]".length());
                } catch (Exception e) {
                    defaultDirPath = defaultDir.substring("[$JavaHomeDir]".length());
                }

            } else if (defaultDir.startsWith(File.separator)) {
                defaultDirPath = defaultDir;
                logMessage("default directory name starts with file separator");

            } else if (OS.isWindows() && defaultDir.length()>=2 && ":".equals(defaultDir.substring(1,2))) {
                defaultDirPath = defaultDir;
                logMessage("default directory name starts with drive spec");

            } else {
                defaultDirPath = defaultDir;
                logMessage("default directory name: " + defaultDirPath);
            }
        } else {
            logMessage("no default directory name defined");
        }

        return defaultDirPath;
    }

    /**
     * Returns the platform parent for relative install names, with tokens expanded, separators
     * normalised and one trailing separator removed. Windows reads defaultWindowsParentAppDir,
     * defaulting to the program manager folder, and expands [$ProgFilesDir] or [$WinDir]. Mac uses
     * defaultMacParentAppDir, or else ~/Applications, or /Applications for admin installs. Linux,
     * Solaris and other systems default to /usr/local/bin.
     */
    private static String getDefaultParentDir(PropertyList props) {
        String parentDir = null;

        if (OS.isWindows()) {
            logMessage("trying default windows dir");
            // The default argument is evaluated first, so the program manager folder is looked up
            // and cached even when the property is set.
            parentDir = props.getProperty("defaultWindowsParentAppDir", getWindowsProgramManagerDir());

            if (parentDir == null || parentDir.length() <= 0) {
                logMessage("no default windows parent dir set");
                parentDir = getWindowsProgramManagerDir();

            } else {
                if (parentDir.startsWith("[$ProgFilesDir]")) {
                    String progFilesDir = getWindowsProgramManagerDir();
                    // E.g. a program manager folder of C:\Program Files with [$ProgFilesDir]\Tools
                    // gives C:\Program Files\Tools; an empty cached lookup leaves just \Tools.
                    parentDir = progFilesDir + parentDir.substring("[$ProgFilesDir]".length());

                } else if (parentDir.startsWith("[$WinDir]")) {
                    String windowsDir = getWindowsDir();
                    parentDir = windowsDir + parentDir.substring("[$WinDir]".length());
                }
            }

        } else if (OS.isMacOsX()) {
            logMessage("trying default mac dir");
            parentDir = props.getProperty("defaultMacParentAppDir");
            if (parentDir == null || parentDir.length() <= 0) {
                logMessage("no default mac parent dir set");
                parentDir = "[$UserHomeDir]/Applications";

                // Install to /Applications if we're administrator.
                if (props.getBooleanProperty("installAsAdmin", false)) {
                    parentDir = "/Applications";
                }
            }

        } else if (OS.isLinux()) {
            logMessage("trying default linux dir");
            parentDir = props.getProperty("defaultLinuxParentAppDir", "/usr/local/bin");
            if (parentDir == null || parentDir.length() <= 0) {
                logMessage("no default linux parent dir set");
                parentDir = "/usr/local/bin";
            }

        } else if (OS.isSolaris()) {
            logMessage("trying default solaris dir");
            parentDir = props.getProperty("defaultSolarisParentAppDir", "/usr/local/bin");
            if (parentDir == null || parentDir.length() <= 0) {
                logMessage("no default solari parent dir set");
                parentDir = "/usr/local/bin";
            }

        } else {
            logMessage("trying default unknown os dir");
            parentDir = props.getProperty("defaultOtherParentAppDir", "/usr/local/bin");
            if (parentDir == null || parentDir.length() <= 0) {
                parentDir = "/usr/local/bin";
            }
        }

        logMessage("initial parent default dir: " + parentDir);

        // Separators are normalised before the token checks; the tokens contain no slashes, so
        // matching them is unaffected.
        parentDir = parentDir.replace('/', File.separatorChar).replace('\\', File.separatorChar);

        // Start by converting any $ codes to real values.
        if (parentDir.startsWith("[$UserHomeDir]")) {
            logMessage("converting user home variable");
            String home = System.getProperty("user.home", "");
            parentDir = home + parentDir.substring("[$UserHomeDir]".length());

        } else if (parentDir.startsWith("[$JavaHomeDir]")) {
            logMessage("converting java home variable");
            String javaHomeDir = System.getProperty("java.home", "");
            parentDir = javaHomeDir + parentDir.substring("[$JavaHomeDir]".length());
        }

        // Remove any trailing slash (e.g. on UNIX).
        if (parentDir.endsWith(File.separator)) {
            // Only one trailing separator is dropped: /usr/local/bin/ becomes /usr/local/bin.
            parentDir = parentDir.substring(0, parentDir.length()-1);
        }

        logMessage("default parent directory: " + parentDir);

        return parentDir;
    }

    /**
     * Returns defaultApplicationDirectory only when it is a relative name, for browse to append to
     * the user's choice. A value starting with [$UserHomeDir], with a separator or, on Windows,
     * with a drive letter gives null, as does a missing value.
     */
    private static String getDefaultSubdir(PropertyList props) {
        String defaultDir = props.getProperty("defaultApplicationDirectory");
        String defaultDirPath = null;

        if (defaultDir != null && defaultDir.length() > 0) {
            defaultDir = defaultDir.replace('/', File.separatorChar).replace('\\', File.separatorChar);

            if (defaultDir.startsWith("[$UserHomeDir]")) {
                defaultDirPath = null;
                logMessage("default directory starts with the user's home dir");

            } else if (OS.isWindows() && defaultDir.length()>=2 && ":".equals(defaultDir.substring(1,2))) {
                defaultDirPath = null;
                logMessage("default directory name starts with drive spec");

            } else if (defaultDir.startsWith(File.separator)) {
                defaultDirPath = null;
                logMessage("default directory name starts with file separator");
            } else {
                defaultDirPath = defaultDir;
                logMessage("default directory name: " + defaultDirPath);
            }
        } else {
            logMessage("no default directory name defined");
        }

        return defaultDirPath;
    }

    /**
     * Rewrites predefinedJvmInstallDir so its [$AppDir] token points at the application directory
     * without the component suffix, dropping everything before the token. E.g. appDir
     * /opt/MyApp/Core, component Core and [$AppDir]/jre give /opt/MyApp/jre. Nothing changes
     * unless nativeJvmInstalledInTemp is set, there are several components, the path contains
     * separator plus component, and the token is present.
     */
    private static void setJvmInstallDir(String component, File appDir, PropertyList props) {
        // When the JVM was installed in a temp dir, resolve [$AppDir] in
        // predefinedJvmInstallDir against the app dir without the component suffix.
        boolean nativeJvmInTemp = props.getBooleanProperty("nativeJvmInstalledInTemp", false);
        boolean multipleComponents = CustomInstaller.multipleComponents();

        if (nativeJvmInTemp && multipleComponents) {
            String appPath = appDir.getPath();
            // Only the last occurrence of separator plus component is cut, along with anything
            // after it.
            int index = appPath.lastIndexOf(File.separator + component);
            if (index != -1) {
                appPath = appPath.substring(0, index);

                String jvmInstallDir = props.getProperty("predefinedJvmInstallDir", "");

                // Change "DIR[$AppDir]*" to "APPDIR*"
                int index2 = jvmInstallDir.indexOf("[$AppDir]");
                if (index2 >= 0) {
                    jvmInstallDir = jvmInstallDir.substring(index2 + "[$AppDir]".length());
                    // java.io.File treats an absolute child as relative to the parent, so a
                    // remainder such as /jre is joined rather than replacing appPath.
                    File newPath = new File(appPath, jvmInstallDir);
                    jvmInstallDir = newPath.getPath();
                    props.setProperty("predefinedJvmInstallDir", jvmInstallDir);
                }
            }
        }
    }

    /**
     * Each folder is looked up at most once per run; after a failed lookup the cached empty string
     * is returned.
     */
    private static String getWindowsDir() {
        if (windowsDir == null) {
            windowsDir = WindowsDirs.getWindowsDirectory();
            if (windowsDir == null) {
                logMessage("Unable to get windows dir");
                windowsDir = "";
            }
        }
        return windowsDir;
    }

    private static String getWindowsProgramManagerDir() {
        if (windowsProgramManagerDir == null) {
            windowsProgramManagerDir = WindowsDirs.getProgramManagerDirectory();
            if (windowsProgramManagerDir == null) {
                logMessage("Unable to get windows program manager dir");
                windowsProgramManagerDir = "";
            }
        }
        return windowsProgramManagerDir;
    }

    private static String getWindowsDocsDir() {
        if (windowsDocsDir == null) {
            windowsDocsDir = WindowsDirs.getDocumentsDirectory();
            if (windowsDocsDir == null) {
                logMessage("Unable to get windows documents dir for current user");
                windowsDocsDir = "";
            }
        }
        return windowsDocsDir;
    }

    /**
     * Creates the shared log on first call and flushes after every message, so each entry reaches
     * the log at once.
     */
    private static void logMessage(String message) {
        if (log == null) {
            log = new Log("verifydirectory");
        }
        log.write(message);
        log.flush();
    }
}
