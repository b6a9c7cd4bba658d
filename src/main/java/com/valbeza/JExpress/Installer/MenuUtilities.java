/*
 * Static helpers that the installer uses to decide which menu entries to create and where their
 * icons live. menuOk checks a menu's per-OS flags, fills a missing name on Mac, and for
 * multi-group, multi-component or multi-directory installs calls multiMenuOk against the user's
 * selections. The icon methods build paths under applicationDirectory/JExpress. They extract
 * missing icons from the package jar or from installer resources. All methods share the Installer
 * captured when the class loads and the log set by setLog. logMessage drops messages until setLog
 * runs. extractIconFile and getJavaAppTemplate write to log directly and need it set.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileGroup;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsJavaApp;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class MenuUtilities
implements JExpressConstants, InstallerConstants, InstallPropertyNames
{
    public static final char BackSlash = '\\';
    public static final char ForwardSlash = '/';
    private static Installer installer = Installer.getInstaller();
    private static Log log;
    /**
     * Must be called before getJavaAppTemplate or extractIconFile can log an exception, because
     * those write to log without a null check.
     */
    public static void setLog() {
        log = new Log("menus");
    }
    /**
     * Returns whether the menu described by menuInfo should be installed on this OS and for the
     * choices held in info. It may add a missing shortName or longName to menuInfo as a side
     * effect.
     */
    public static boolean menuOk(PropertyList menuInfo, PropertyList info)
    {
        boolean ok = true;
        String shortName;
        String longName;
        String firstName;
        shortName = menuInfo.getProperty("shortName", "").trim();
        longName = menuInfo.getProperty("longName", "").trim();
        // The name used in log messages: longName, or shortName when longName is empty.
        firstName = longName;
        if (firstName.length() <= 0) {
            firstName = shortName;
        }
        // Each per-OS flag defaults to true when the matching name exists: longName for Windows
        // and Mac, shortName for unix.
        boolean windowsMenu = menuInfo.getBooleanProperty(
                "windowsMenu", longName.trim().length() > 0);
        boolean macMenu = menuInfo.getBooleanProperty(
                "macMenu", longName.trim().length() > 0);
        boolean unixMenu = menuInfo.getBooleanProperty(
                "unixMenu", shortName.trim().length() > 0);
        if (OS.isWindows()) {
            // Windows also needs a long name even when windowsMenu is set explicitly.
            if (!windowsMenu || longName.length() <= 0) {
                ok = false;
                logMessage (firstName + " is not to be installed on Windows");
            }
        } else if (OS.isMac()) {
            if (!macMenu) {
                ok = false;
                logMessage (firstName + " is not to be installed on Mac");
            } else {
                if (longName.length() > 0) {
                    if (shortName.length() <= 0) {
                        // Derives a short name from the long one: "My App" becomes "my.app".
                        String newShortName = longName.replace(
                                ' ', '.').toLowerCase();
                        menuInfo.setProperty("shortName", newShortName);
                        logMessage ("Added a short name for menu named: " + longName);
                    }
                } else {
                    // Derives a long name from the short one with spaces turned to periods and
                    // case kept; shortName is already trimmed, so only inner spaces change.
                    String newLongName = shortName.replace(
                            ' ', '.');
                    menuInfo.setProperty("longName", newLongName);
                    logMessage ("Added a long name for menu named: " + shortName);
                    firstName = newLongName;
                }
            }
        } else if (OS.isUnix()) {
            if (!unixMenu) {
                ok = false;
                logMessage (firstName + " is not to be installed on unix");
            } else if (shortName.length() <= 0) {
                String newShortName = longName.replace(
                        ' ', '.').toLowerCase();
            }
        }
        else {
            ok = false;
            logMessage (longName + " is not been set to install on any OS.");
        }
        // The component check applies only to menus that passed the OS check, and only when the
        // install has more than one file group, component or target directory.
        if (ok && (CustomInstaller.multipleFileGroups() ||
                   CustomInstaller.multipleComponents() ||
                   CustomInstaller.multipleDirInstall()))
        {
            String associatedInstallType = menuInfo.getProperty(
                    "associatedInstallType", "").trim();
            ok = multiMenuOk(firstName, associatedInstallType, info);
        }
        return ok;
    }
    /**
     * Turns a display name into a file-safe name: each listed character becomes a period, except a
     * single quote, which becomes a comma. For example "Tom's App (beta)" becomes
     * "Tom,s.App..beta.". Null is returned as null.
     */
    public static String getShortName(String name)
    {
        String shortName = name;
        if (shortName != null) {
            shortName = shortName.replace(' ', '.');
            shortName = shortName.replace('\"', '.');
            shortName = shortName.replace('\'', ',');
            shortName = shortName.replace('!', '.');
            shortName = shortName.replace('(', '.');
            shortName = shortName.replace(')', '.');
            shortName = shortName.replace('@', '.');
            shortName = shortName.replace('#', '.');
            shortName = shortName.replace('$', '.');
            shortName = shortName.replace('%', '.');
            shortName = shortName.replace('&', '.');
            shortName = shortName.replace('\\', '.');
            shortName = shortName.replace('/', '.');
            shortName = shortName.replace('*', '.');
            shortName = shortName.replace('+', '.');
            shortName = shortName.replace('=', '.');
            shortName = shortName.replace('>', '.');
            shortName = shortName.replace('<', '.');
            shortName = shortName.replace('{', '.');
            shortName = shortName.replace('}', '.');
            shortName = shortName.replace('[', '.');
            shortName = shortName.replace(']', '.');
        }
        return shortName;
    }
    /**
     * Builds the local icon path from only the base name of the given file, after both slash kinds
     * are turned into the platform separator. For example "icons/app.ico" with
     * applicationDirectory "/opt/x" gives "/opt/x/JExpress/app.ico". The file is not checked or
     * extracted here. Null or empty input gives "".
     */
    public static String getIconFilename(String iconFilename) {
        String fullIconFilename = null;
        String appDirName = installer.getProperty(
                "applicationDirectory", "");
        if (iconFilename != null && iconFilename.length() > 0 ) {
            iconFilename =
                iconFilename.replace(ForwardSlash, File.separatorChar);
            iconFilename =
                iconFilename.replace(BackSlash, File.separatorChar);
            File iconFile = new File(iconFilename);
            File iconDir = new File(appDirName, "JExpress");
            File theIconFile = new File(iconDir, iconFile.getName());
            fullIconFilename = theIconFile.getPath();
            logMessage ("Path to local icon basename: " + fullIconFilename);
        } else {
            fullIconFilename = "";
            logMessage ("No icon file specified for menu");
        }
        return fullIconFilename;
    }
    /**
     * Appends the extension unless the name already ends with it, so "app" with "png" becomes
     * "app.png". A missing or empty file under applicationDirectory/JExpress is extracted first.
     * The path is returned only if the file then exists; otherwise the result is "".
     */
    public static String getIconFilename(String iconFilename, String extension)
    {
        String fullIconFilename = "";
        String appDirName = installer.getProperty(
                "applicationDirectory", "");
        if (iconFilename != null && iconFilename.length() > 0) {
            String extensionStr = "." + extension;
            if (!iconFilename.endsWith(extensionStr)) {
                iconFilename = iconFilename + extensionStr;
            }
            File iconFile = new File("JExpress", iconFilename);
            File iconDir = new File(appDirName, "JExpress");
            File theIconFile = new File(iconDir, iconFile.getName());
            // A zero-length file counts as missing, so an earlier empty extraction is retried.
            if (!theIconFile.exists() || theIconFile.length() == 0) {
                extractIconFile(iconFile, iconDir);
            }
            if (theIconFile.exists()) {
                fullIconFilename = theIconFile.getPath();
            } else {
                logMessage ("Unable to extract icon file: " + iconFile.getName());
                fullIconFilename = "";
            }
        }
        logMessage ("full icon filename: " + fullIconFilename);
        return fullIconFilename;
    }
    /**
     * Prefers a .ico icon and falls back to .png when no .ico can be found or extracted.
     */
    public static String getWindowsIconFilename(String iconFilename) {
        String windowsIconFilename = getIconFilename(
                iconFilename, "ico");
        if (windowsIconFilename == null || windowsIconFilename.length() <= 0)
        {
            windowsIconFilename =
                getIconFilename(iconFilename, "png");
        }
        return windowsIconFilename;
    }
    /**
     * Prefers a .png icon and falls back to .xpm.
     */
    public static String getKdeIconFilename(String iconFilename) {
        String unixFilename = getIconFilename(iconFilename, "png");
        if (unixFilename == null || unixFilename.length() <= 0) {
            unixFilename = getIconFilename(iconFilename, "xpm");
        }
        return unixFilename;
    }
    /**
     * Returns the Windows launcher template, either the admin or the regular variant. It returns
     * null if none is available or the lookup throws; the exception is logged.
     */
    public static File getJavaAppTemplate(boolean requireAdminPrivileges)
    {
        File javaAppEXE = null;
        try {
            if (requireAdminPrivileges) {
                javaAppEXE = WindowsJavaApp.getAdminFile();
            } else {
                javaAppEXE = WindowsJavaApp.getRegularFile();
            }
            if (javaAppEXE == null) {
                logMessage ("unable to get java app template");
            } else {
                logMessage ("java app template: " + javaAppEXE);
            }
        } catch (Exception e) {
            log.write(e);
        }
        return javaAppEXE;
    }
    /**
     * Removes every space character, though not tabs or other whitespace: "My App 2" becomes
     * "MyApp2". The word must not be null.
     */
    public static String removeBlanks(String word) {
        String result = word;
        int index = result.indexOf(" ");
        while (index > -1) {
            result = result.substring(0,index) + result.substring(index+1);
            index = result.indexOf(" ");
        }
        return result;
    }
    /**
     * Turns each space into a period: "My App" becomes "My.App". The word must not be null.
     */
    public static String changeBlanks2Periods(String word) {
        String result = word;
        int index = result.indexOf(" ");
        while (index > -1) {
            result = result.substring(0,index) + "." + result.substring(index+1);
            index = result.indexOf(" ");
        }
        return result;
    }
    private static boolean extractIconFile(File iconFile, File iconDir)
    {
        boolean ok = true;
        try {
            JarFile jarFile = null;
            // The jar name is safePackageName followed by "Jex.jar", so "myapp" gives
            // "myappJex.jar". It is looked for in the parent of iconDir, the application
            // directory.
            String jarFilename = installer.getProperty(
                    "safePackageName") +
                    "Jex" +
                    "." + "jar";
            File jarPath = new File(iconDir.getParent());
            try {
                jarFile = new JarFile(jarPath, jarFilename);
                jarFile.unarchiveFileToDirectory(iconFile.getName(), iconDir);
                jarFile.close();
                // Cleared after a successful close so that the close below runs only when an error
                // occurred after the jar was opened.
                jarFile = null;
                logMessage (iconFile.getName() + " extracted from " + jarFilename + " to " + iconDir);
            } catch (Exception e) {
                log.write(e);
                // If the jar cannot supply the icon, the installer's own resources are tried. The
                // result is false only when both sources fail.
                if (installer.getResourceAsFile(iconFile.getName(), iconDir.getPath())) {
                    logMessage (iconFile.getName() + " extracted from resources to " + iconDir);
                } else {
                    logMessage ("Unable to extract " + iconFile.getName() + " from " + jarFilename);
                    ok = false;
                }
            }
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (Exception e) {
                    log.write(e);
                }
            }
        } catch (Exception e) {
            log.write(e);
        }
        return ok;
    }
    /**
     * Drops the message when setLog has not been called yet.
     */
    public static void logMessage(String message) {
        if (log != null) {
            log.write(message);
        }
    }
    public static Log getLog() {
        return log;
    }
    /**
     * Decides whether a menu tied to associatedInstallType belongs to this install. An empty
     * association always installs the menu.
     */
    private static boolean multiMenuOk(String firstName, String associatedInstallType, PropertyList info) {
        boolean installEntry = false;
        if (associatedInstallType.length() > 0) {
            logMessage (firstName + " is associated with " + associatedInstallType);
            if (CustomInstaller.multipleFileGroups() && CustomInstaller.singleInstallType()) {
                String installType = info.getProperty(
                        "installType", "").trim();
                // Install type names may carry HTML wrappers, so "<html>Full</html>" is compared
                // as "Full".
                installType = installType.replace("<html>", "");
                installType = installType.replace("</html>", "");
                installEntry = installType.equals(associatedInstallType);
                if (!installEntry) {
                    logMessage (firstName + " is not associated with the install type: " + installType);
                }
            } else if (!CustomInstaller.multipleFileGroups() && !CustomInstaller.multipleComponents()) {
                if (CustomInstaller.multipleDirInstall()) {
                    FileGroupsListEditor list = new FileGroupsListEditor(
                            new ListEditor());
                    String fileGroupsTypesStr = info.getProperty(
                            "fileGroupsTypes", "");
                    list.fromString(fileGroupsTypesStr);
                    Iterator it = list.getItems().iterator();
                    while (it.hasNext() && !installEntry) {
                        FileGroup fg = (FileGroup)it.next();
                        installEntry = associatedInstallType.equals(
                                fg.getName());
                        if (installEntry) {
                            String appDirName = info.getProperty(
                                    "applicationDirectory" + fg.getName(), "");
                            info.setProperty("applicationDirectory",
                                    appDirName);
                            logMessage ("menu's directory name: " + appDirName);
                        }
                    }
                    if (!installEntry) {
                        logMessage (firstName + " is not associated with known target directory. It is associated with: " +
                                associatedInstallType);
                    }
                }
            } else {
                // In the remaining multi-selection cases the menu is installed when its type
                // appears in the list parsed from selectedInstallTypes.
                String installTypesStr = info.getProperty(
                        "selectedInstallTypes", "");
                List selectedInstallTypes = StringConversions.toList(
                        installTypesStr);
                if (selectedInstallTypes.contains(associatedInstallType)) {
                    installEntry = true;
                } else {
                    installEntry = false;
                    logMessage (firstName + " is not associated with any of the selected install types");
                }
            }
        } else {
            installEntry = true;
            logMessage (firstName + " is not associated with any component so it's always installed");
        }
        return installEntry;
    }
}
