/*
 * Starts the installer. main parses the command-line switches into static fields. A Swinger
 * subclass then runs config, which settles the start and temp directories, the log files, the
 * control-file properties and the native and silent settings. After that it hands the shared
 * static PropertyList to an Installer and opens its frame. The property list is filled in a fixed
 * order: control file first, then native.properties values and the user name, and last the silent
 * properties file, whose keys override earlier ones. Log files are created empty in the temp
 * directory, and copyLogsToStartDir appends them back to the start directory. Setup failures end
 * the process with exit code -1.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.DataFinder;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * DefaultTextColor and DefaultBackgroundColor, used below, are not declared in this class and
 * reach it through these implemented interfaces.
 */
public class JExpressInstaller implements InstallPropertyNames, JExpressConstants {

    private final static boolean debugging = false;
    private final static String Quote = "\"";           // NOI18N
    private final static String Dot = ".";              // NOI18N

    /**
     * Written into the current directory only when native.properties was found, so the native
     * installer can see that the wizard got as far as loading its properties.
     */
    private final static String WizardStartedFilename = "__jexwizard.sem";

    /**
     * Shared by every static helper and null until configureProperties runs, so getTextColor,
     * getBackgroundColor and fatalError depend on config having reached that point.
     */
    private static PropertyList properties = null;
    /**
     * These fields are filled by parseArgs from the command line before any instance exists.
     * installDirectory and propertiesPathname stay null when their switch is absent, while the
     * other three start as empty strings so they can be appended to.
     */
    private static boolean silentInstall = false;
    private static String installDirectory = null;
    private static String propertiesPathname = null;
    private static String extraParameters = "";
    private static String downloadedUrl = "";
    private static String testProperties = "";
    /**
     * Created lazily by startLog on the first log call, so logging works even from main before
     * config.
     */
    private static Log installerLog = null;
    /**
     * Opened through FileSystem.getFileStream by loadPropertyList, and its properties must include
     * a non-empty packageName or configuration fails.
     */
    private String controlFilename =  "jex.control";     // the default control file

    /**
     * Set by getNativeJvmSettings when native.properties exists, and read afterwards by
     * setupProperties to decide whether to write the wizard semaphore file.
     */
    private boolean startedByNativeInstaller = false;
    private boolean createdTempDir = false;
    /**
     * The directory chosen by createTempDirectory, which falls back to user.dir when no new
     * subdirectory could be made.
     */
    private String tempDirectory = null;
    private String startDirectory = null;

    /**
     * Switches are parsed first so that silentInstall is known before any startup error has to be
     * reported. Anti-aliased text is switched on unless the joined arguments mention swing.aatext
     * anywhere.
     */
    public static void main(String args[]) {
        try {
            boolean antiAliasing = true;

            // Tells the JDK networking classes to use the operating system's proxy settings.
            System.setProperty("java.net.useSystemProxies", "true");    // NOI18N
            if (args == null) {
                log("no args passed on command line");
            } else {
                String argString = StringConversions.fromStrings(args);
                log("parsing args: " + argString);
                parseArgs(args);
                // A plain substring test on the joined arguments, so an argument containing this
                // text in any position counts.
                if (argString.indexOf("swing.aatext") >= 0) {           // NOI18N
                    antiAliasing = false;
                }
            }
            if (antiAliasing) {
                System.getProperties().setProperty("swing.aatext", "true");     // NOI18N
            } else {
                debug("no setting anti-aliasing");
            }
            new JExpressInstaller().startInstaller();
        } catch (RuntimeException rte) {
            if (silentInstall) {
                System.out.println("Unable to start installer."       // NOI18N
                                   + "\n\n(" + rte.getMessage() + ")");     // NOI18N
            } else {
                new UserNotices().awtNoteError("Unable to start installer."     // NOI18N
                                               + "\n\n(" + rte.getMessage() + ")");     // NOI18N
            }
            System.exit(-1);
        }
    }

    /**
     * Hands all setup to InstallSwinger, whose swingBefore, workInBackground and swingAfter
     * overrides split creation, configuration and frame display.
     */
    public void startInstaller() {
        new InstallSwinger().execute();
    }

    /**
     * Acts only when there is a non-empty source, a non-null target and the two differ. For
     * example, when createTempDirectory fell back to a directory equal to the start directory,
     * nothing is copied.
     */
    protected static void copyLogsToStartDir(String sourcePathname, String targetPathname) {
        if (sourcePathname != null
                && sourcePathname.length() > 0
                && targetPathname != null
                && !targetPathname.equals(sourcePathname)) {

            // A write-protected start directory is replaced by getAltLogDir, which tries
            // applicationDirectory and then user.home.
            if (com.valbeza.io.FileSystem.isDirWriteProtected(targetPathname)) {
                targetPathname = getAltLogDir();
            }
            File target = new File(targetPathname);
            File source = new File(sourcePathname);
            String[] fileList = source.list();
            if (fileList != null && fileList.length > 0) {
                copyLogsToStartDir(source, target, fileList);
            }
        }
    }

    /**
     * The steps run in a fixed order. The start directory must be known before the temp directory
     * and its log files can be placed, and logging is switched on before anything is logged.
     * DataFinder also gets its search directory before setupProperties loads the control file. Any
     * Throwable, including a missing class, becomes a false result with a message.
     */
    private boolean config() {
        boolean ok = false;
        String errorMessage = "";

        try {
            // remove the showing installer semaphore if it was left around
            (new File("__jexshow.sem")).delete();  // NOI18N

            startDirectory = getStartDirectory();
            tempDirectory = createTempDirectory(startDirectory);
            com.valbeza.io.Log.setAlwaysFlush(false);
            com.valbeza.io.Log.setUseTempDirectory(true);
            // Mirrors each .log file of the start directory as an empty file of the same name in
            // the temp directory.
            createLogsInTempDir(tempDirectory, startDirectory);

            ErrorLog.getLog().setLogging(true);
            logInitialSettings();

            // The temp directory is preferred for DataFinder lookups, and the start directory is
            // used only when no temp path came back.
            if (tempDirectory != null && tempDirectory.length() > 0) {
                DataFinder.addDirectory(tempDirectory);
                log("added temp dir: " + tempDirectory + " to DataFinder");           // NOI18N
            } else {
                DataFinder.addDirectory(startDirectory);
                log("added start dir: " + startDirectory + " to DataFinder");           // NOI18N
            }
            log("classpath " + System.getProperty("java.class.path", ""));              // NOI18N
            ok = setupProperties();
        } catch (Throwable t) {
            ok = false;
            if (t instanceof java.lang.NoClassDefFoundError) {
                errorMessage = "Missing class. See errors.log for more details";           // NOI18N
            } else {
                errorMessage = "Unable to instantiate";           // NOI18N
            }
            logException(this, errorMessage, t);
        }
        // This is reached only if the process is still running, because setupProperties ends the
        // process itself through fatalError when the control file cannot be loaded.
        if (!ok) {
            if (properties.getBooleanProperty("silentInstall", false)) {       // NOI18N
                System.out.println(errorMessage);
            } else {
                (new UserNotices()).awtNoteError(errorMessage);
            }
        }
        return ok;
    }

    /**
     * On success with a native launch, it writes the semaphore file. On failure it logs, returns
     * the logs to the start directory and exits through fatalError. If configureProperties itself
     * throws, the error is logged, an interactive user is told the install will go on, and the
     * initial true is returned.
     */
    private boolean setupProperties() {
        boolean ok = true;

        try { // catch load errors
            ok = configureProperties();
            if (ok) {
                if (startedByNativeInstaller) {
                    try {
                        FileOutputStream out = new FileOutputStream(WizardStartedFilename);
                        // Saves the whole property list, so the semaphore file carries the loaded
                        // settings rather than being an empty marker.
                        properties.save(out, "JExpress Wizard started");           // NOI18N
                        out.close();
                    } catch (Exception e) {
                        logException(this, "Unable to notify native installer that wizard started", e);           // NOI18N
                    }
                }
            } else {
                logError("Unable to load properties for installer");                   // NOI18N
                // Copied before fatalError because that call ends the process.
                copyLogsToStartDir(tempDirectory, startDirectory);
                fatalError("Unable to load properties for installer. Try restarting installer.");           // NOI18N
            }
        } catch (Throwable t) {
            if (t instanceof java.lang.NoClassDefFoundError) {
                logException(this, "Missing class", t);           // NOI18N
            } else {
                logException(this, "Unable to instantiate", t);           // NOI18N
            }
            if (!silentInstall) {
                (new UserNotices()).awtNoteError("Something unexpected happened, but it probably is not serious so the installer will continue. After the installation finishes, look at the errors.log for more details."); // NO I18N
            }
        }
        return ok;
    }

    /**
     * Loading counts as successful only when the control file yields a non-empty packageName. For
     * example, a readable file without that key gives false, and none of the follow-up settings
     * are applied. getNativeJvmSettings must run here because it sets startedByNativeInstaller,
     * which setupProperties reads after this returns.
     */
    private boolean configureProperties() {
        boolean ok = false;

        log("about to load properties");
        properties = new PropertyList();
        if (loadPropertyList()) {
            String packageName = properties.getProperty("packageName", "");
            if (packageName != null && packageName.length() > 0) {
                ok = true;
            }
        }
        if (ok) {
            log("properties loaded");
            properties.setProperty("startDirectory", startDirectory);
            properties.setProperty("tempDirectory", tempDirectory);
            // Always true at this point, because this branch runs only when ok is true.
            properties.setBooleanProperty("installSuccessful", ok);
            // Both localisation settings come from the control file, with auto-detection on and
            // english as the defaults when the keys are absent.
            boolean autoDetect = properties.getBooleanProperty("autoDetectLanguage", true);
            Localize.strings().setAutoDetect(autoDetect);
            String defaultLanguage = properties.getProperty("defaultLanguage", "english"); // NO I18N
            Localize.strings().setDefaultLanguage(defaultLanguage);
            getNativeJvmSettings();
            setInitialUserName();
            configureInstaller();
        }
        log("exiting configureProperties");
        return ok;
    }

    /**
     * Silent mode can be requested on the command line or by the control file.
     * configureSilentInstall runs only when -q or -s supplied a value; otherwise the silentInstall
     * property is not forced on here.
     */
    private void configureInstaller() {
        setNoticesColors();
        setTextFileExtensions();

        boolean frameWarningIfSilent = properties.getBooleanProperty("silentInstall", false);
        log("installer preconfigured silent: " + frameWarningIfSilent);
        if (silentInstall || frameWarningIfSilent) {
            // if the silent install did not include the application directory
            // or it did not include a properties pathname then ignore it:
            if (installDirectory != null
                    || propertiesPathname != null) {
                properties.setBooleanProperty("silentInstall", true);
                properties.setBooleanProperty("userRequestedSilentInstall", true);
                log("installer set to silent via command line: " + silentInstall);    // NO I18N
                configureSilentInstall();
            }
        }

        // The -p and -d values are passed on only when they are non-empty.
        if (extraParameters != null
                && extraParameters.length() > 0) {
            properties.setProperty("extraParameters", extraParameters);
        }

        if (downloadedUrl != null
                && downloadedUrl.length() > 0) {
            properties.setProperty("downloadUrl", downloadedUrl);
            log("installer's download url set via command line: " + downloadedUrl);     // NO I18N
        }
    }

    /**
     * A color changes only when the control file has the matching key; otherwise UserNotices keeps
     * its own.
     */
    private void setNoticesColors() {
        Color textColor = getTextColor();
        if (textColor != null) {
            UserNotices.setTextColor(textColor);
        }
        Color backgroundColor = getBackgroundColor();
        if (backgroundColor != null) {
            UserNotices.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Merges the -s properties file over the loaded properties and settles applicationDirectory,
     * ending the process with -1 when no usable directory results. A directory that does not exist
     * yet is accepted; only a path naming an existing non-directory is rejected. For example, -q
     * naming an existing regular file empties installDirectory and leads to the exit.
     */
    private void configureSilentInstall() {
        boolean ok = true;
        PropertyList props = null;

        if (propertiesPathname != null
                && propertiesPathname.length() > 0) {

            File file = new File(propertiesPathname);
            // A name that does not resolve from the current directory is retried against
            // startDirectory, which configureProperties stored earlier.
            if (!file.exists()) {
                log("properties file does not exist: " + propertiesPathname);
                // try to do it by using just the name (without full path)
                String dir = properties.getProperty("startDirectory", "");
                file = new File(dir, propertiesPathname);
            }
            // A pathname that is a directory, or is missing in both places, marks the run as
            // failed, which leads to the exit below.
            if (file.isDirectory() || !file.exists()) {
                ok = false;
                log("config file invalid: " + file.getPath());
            } else {
                properties.setProperty("silentConfigFilename", file.getPath());
                props = getSilentProperties(file);
                // A null result means the file could not be opened; any installDirectory from -q
                // is then used unchanged.
                if (props == null) {
                    log("config file empty: " + propertiesPathname);
                } else {
                    log("loaded silent installer's properties");
                }
            }
        }

        if (ok && props != null) {
            // An applicationDirectory in the silent file replaces the one from -q. If the file has
            // no such key, the one from -q is kept; with neither, this sets it to "", which ends
            // the process below.
            installDirectory = props.getProperty("applicationDirectory", installDirectory == null ? "" : installDirectory);
            log("silent install directory paramenter: " + installDirectory);
            Enumeration<?> propertyNames = props.propertyNames();
            // Each key from the silent file overwrites the same key taken from the control file.
            while (propertyNames.hasMoreElements()) {
                String name = (String) propertyNames.nextElement();
                String value = props.getProperty(name);
                properties.setProperty(name, value);
                log("  " + name + "=" + value);
            }
            log("added silent properties to installer");
        }

        if (installDirectory != null
                && installDirectory.length() > 0) {
            File dir = new File(installDirectory);
            if (dir.exists()
                    && !dir.isDirectory()) {
                log(installDirectory + " is not a directory");
                installDirectory = "";
            }
        }

        // The exit below shows no dialog, so the reason appears only in the installer and error
        // logs.
        if (installDirectory != null
                && installDirectory.length() > 0
                && ok) {
            properties.setProperty("applicationDirectory", installDirectory);
        } else {
            ok = false;
            log("silent install didn't contain correct parameters");           // NOI18N
            logError("silent install didn't contain correct parameters");           // NOI18N
            System.exit(-1);
        }
    }

    /**
     * Returns null only when the file cannot be opened. If load throws, the list created before
     * the call is returned with whatever was read into it.
     */
    private PropertyList getSilentProperties(File file) {
        PropertyList props = null;
        boolean ok = false;

        try {
            FileInputStream fin = new FileInputStream(file);
            if (fin != null) {
                props = new PropertyList();
                props.load(fin);
                fin.close();
            } else {
                ok = false;
            }
        } catch (Exception e) {
            ok = false;
        }
        return props;
    }

    /**
     * The key is optional; without it, LineEndingInputFilter is left with its current extension
     * list.
     */
    private void setTextFileExtensions() {
        String textFileExtensions = properties.getProperty("textFileExtensions");
        if (textFileExtensions != null) {
            LineEndingInputFilter.setTextExtensions(textFileExtensions);
        }
    }

    /**
     * A name handed over in __jex_user_name.txt wins, and the file is deleted after a successful
     * read, so it applies to one run. Otherwise user.name is used, or an empty string when even
     * that is missing.
     */
    private void setInitialUserName() {
        String initialUserName = null;
        File userNameFile = new File("__jex_user_name.txt");   // NOI18N
        if (userNameFile.exists()) {
            try {
                FileReader fr = new FileReader(userNameFile);
                BufferedReader br = new BufferedReader(fr);
                initialUserName = br.readLine();
                br.close();
                fr.close();
                log("initial user name: " + initialUserName);           // NOI18N
                userNameFile.delete();
            } catch (Exception e) {
                log("unable to read user name from __jex_user_name.txt");           // NO I18N
            }
        }

        if (initialUserName == null
                || initialUserName.length() <= 0) {
            // use the user name from their computer this is on:
            initialUserName = System.getProperty("user.name", "");                      // NOI18N
            log("system user name: " + initialUserName);           // NOI18N
        }
        properties.setProperty("initialUserName", initialUserName);
    }


    /**
     * A native.properties file in the current directory marks a native launch, and its values are
     * copied into properties with defaults false, false and true for the three flags. Any
     * exception is swallowed, so keys copied before it stay set and later ones are left out.
     */
    private void getNativeJvmSettings() {
        File propertiesFile = new File("native.properties");          // NOI18N
        boolean foundFile = propertiesFile.exists();
        if (foundFile) {
            startedByNativeInstaller = true;
            try {
                PropertyList props = new PropertyList();
                FileInputStream fin = new FileInputStream("native.properties");            // NOI18N
                if (fin != null) {
                    props.load(fin);
                    fin.close();

                    // replace / with the platform's file separator
                    String nativeJvmHomeDir = props.getProperty("nativeJvmHomeDir", "").replace('/', File.separatorChar);         // NOI18N
                    File file = new File(nativeJvmHomeDir);
                    String canonical = null;
                    try {
                        canonical = file.getCanonicalPath();
                    } catch (Exception e) {
                        canonical = file.getAbsolutePath();
                    }
                    // The canonical form replaces the given path only when it exists; otherwise
                    // the separator-adjusted text is kept.
                    if (canonical != null
                            && (new File(canonical)).exists()) {
                        nativeJvmHomeDir = canonical;
                    }
                    properties.setProperty("nativeJvmHomeDir", nativeJvmHomeDir);

                    boolean nativeInstalled = props.getBooleanProperty("nativeJvmInstalled", false);
                    properties.setBooleanProperty("nativeJvmInstalled", nativeInstalled);

                    boolean inTemp = props.getBooleanProperty("nativeJvmInstalledInTemp", false);
                    properties.setBooleanProperty("nativeJvmInstalledInTemp", inTemp);

                    boolean configureRegistry = props.getBooleanProperty("configureWinRegistry", true);
                    properties.setBooleanProperty("configureWinRegistry", configureRegistry);

                    String jvmInstallDir = properties.getProperty("predefinedJvmInstallDir", "").replace('/', File.separatorChar);         // NOI18N
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the control file into properties. False covers both a missing stream and a failure
     * while loading or closing it.
     */
    private boolean loadPropertyList() {
        boolean ok = true;
        InputStream fin = null;
        String oldInstallDirectory = null;

        log("Loading properties");
        try {
            fin = getFileStream(controlFilename);
            if (fin != null) {
                try {
                    log("got properties stream");
                    properties.load(fin);
                    log("loaded properties stream");
                    fin.close();
                } catch (Exception e) {
                    logException(this, "Error loading control url", e);           // NOI18N
                    ok = false;
                }
            } else {
                logError("Unable to load control url");           // NOI18N
                ok = false;
            }
            if (oldInstallDirectory != null) {
                properties.setProperty("oldApplicationDirectory", oldInstallDirectory);
            }
        } catch (Exception e) {
            logException(this, "Unable to load property list", e);           // NOI18N
            ok = false;
        }
        return ok;
    }

    /**
     * Uses the first line of startdir.txt from the current directory when present and non-empty,
     * and user.dir otherwise. If opening or reading throws, the user.dir value stays.
     */
    private String getStartDirectory() {
        String startDirectory = System.getProperty("user.dir", ".");     // NOI18N
        // get the start directory if they saved it:
        File startDirFile = new File("startdir.txt");      // NOI18N
        if (startDirFile.exists()) {
            try {
                FileReader fr = new FileReader(startDirFile);
                BufferedReader br = new BufferedReader(fr);
                startDirectory = br.readLine();
                br.close();
                fr.close();
                if (startDirectory == null
                        || startDirectory.length() <= 0) {
                    // we have no start directory, so use the default:
                    startDirectory = System.getProperty("user.dir", ".");     // NOI18N
                }
            } catch (Exception e) {
            }
        }
        return startDirectory;
    }

    /**
     * A null stream is logged as no success, and loadPropertyList treats it as a load failure.
     */
    private InputStream getFileStream(String filePathname) throws Exception {
        InputStream fin = null;
        log("Getting file stream: " + filePathname);
        fin = FileSystem.getFileStream(filePathname);
        log("getFileStream: success: " + (fin != null));
        return fin;
    }

    /**
     * Move the given log files from our temp directory to the
     * places where we would have written it had the standard
     * log not been written into the native temporary directory.
     */
    private static void copyLogsToStartDir(File source, File target, String[] fileList) {

        // Only plain files ending in .log, other than jinstall.log, are handled. Each is appended
        // to the file of the same name in the target and then deleted, so an existing target log
        // keeps its earlier content.
        for (int i = 0; i < fileList.length; i++) {
            String filename = fileList[i];
            File file = new File(source, filename);
            if (!file.isDirectory()
                    && !filename.equals("jinstall.log") // NOI18N
                    && filename.endsWith(".log")) {            // NOI18N
                File tmpfile = new File(target, filename);
                try {
                    FileSystem.appendFile(file, tmpfile);
                    file.delete();
                } catch (Exception e) {
                    // if we can't save the errors.log tell the user before continuing:
                    if (filename.equalsIgnoreCase("errors.log")
                            && !silentInstall) {
                        // Only a failure on errors.log in an interactive run is shown to the user.
                        // Other failures leave the temp copy in place without notice, since the
                        // delete runs only after a successful append.
                        List<String> info = new Vector<String>();
                        info.add(Localize.strings().getString("UseWritableDrive"));
                        info.add(Localize.strings().getString("UnableToSaveLogs"));
                        InstallerPopups.noteError(info);
                    }
                }
                TimeSharer.yield();
            }
        }
    }

    /**
     * Skipped when the temp path is empty or equals the start directory, for example after
     * createTempDirectory fell back to the same directory.
     */
    private void createLogsInTempDir(String targetDir, String sourceDir) {
        if (targetDir != null
                && targetDir.length() > 0
                && !sourceDir.equals(targetDir)) {

            File source = new File(sourceDir);
            File target = new File(targetDir);
            String[] fileList = source.list();
            if (fileList != null && fileList.length > 0) {
                createLogsInTempDir(target, source, fileList);
            }
        }
    }

    /**
     * Create 0 size log files in our temp directory.
     */
    private void createLogsInTempDir(File target, File source, String[] fileList) {

        // Uses the same filter as copyLogsToStartDir, so the empty files created here match the
        // ones later appended back.
        for (int i = 0; i < fileList.length; i++) {
            String filename = fileList[i];
            File file = new File(source, filename);
            if (!file.isDirectory()
                    && !filename.equals("jinstall.log") // NOI18N
                    && filename.endsWith(".log")) {
                File tmpfile = new File(target, filename);
                try {
                    FileSystem.createEmptyFile(tmpfile);
                } catch (Exception e) {
                    logException(this, "Unable to copy log files", e);           // NOI18N
                }
                TimeSharer.yield();
            }
        }
    }

    /**
     * Returns applicationDirectory if it is writable, else user.home if it is set and writable,
     * else null. An exception from the first check, including properties still being null, falls
     * through to the user.home check.
     */
    private static String getAltLogDir() {
        String altDir = null;

        try {
            // try for install dir:
            String installDir = properties.getProperty("applicationDirectory", "");
            if (!FileSystem.isDirWriteProtected(installDir)) {
                altDir = installDir;
            }
        } catch (Exception e) {
        }

        if (altDir == null) {
            // try for user home:
            String userHome = System.getProperty("user.home", "");                      // NOI18N
            if (userHome.length() > 0
                    && !FileSystem.isDirWriteProtected(userHome)) {
                altDir = userHome;
            }
        }
        return altDir;
    }

    /**
     * Tries a new tmpjex subdirectory under the default temp directory, then user.home, then
     * java.home. If none can be made, it writes a one-byte test file to see whether user.dir is
     * writable. A path is always returned, because user.dir is used even when that test fails.
     */
    private String createTempDirectory(String startDirectory) {
        String tmpDir = null;
        System.getProperty("user.home", ".");                      // NOI18N
        String userDir = System.getProperty("user.dir", ".");                      // NOI18N
        String newTemp = null;

        // try to get the default temp directory:
        String defaultTempDirectory = com.valbeza.io.TempFiles.getDefaultTempDirectory();
        if (defaultTempDirectory != null) {
            newTemp = createTempSubdirectory(defaultTempDirectory);
        }

        // try the user.home dir:
        if (newTemp == null) {
            newTemp = createTempSubdirectory(System.getProperty("user.home"));
        }

        // try the java.home dir:
        if (newTemp == null) {
            newTemp =  createTempSubdirectory(System.getProperty("java.home"));
        }

         if (newTemp == null) {
             // ok, we can't find any temp directory, do we have write permission to the current directory?
             File tmpFile = new File(userDir, "___testjex.txt");
             try {
                 FileOutputStream out = new FileOutputStream(tmpFile);
                 out.write(0);
                 out.close();
                 newTemp = userDir;
                 tmpFile.delete();
             } catch (Exception ignored) {
             }
        }

        // Only a newly made subdirectory is handed to TempFiles.add; user.dir is never registered.
        if (newTemp == null
                || newTemp.equals(userDir)) {
            newTemp = userDir;
        } else {
            com.valbeza.io.TempFiles.add(newTemp);
        }

        com.valbeza.io.TempFiles.setDefaultDirectory(newTemp);
        tmpDir = newTemp;
        return tmpDir;
    }

    /**
     * Tries i from 1 to 49 and stops at the first mkdir that succeeds. Since number is reset on
     * each pass, the prefix is always a single zero: i = 3 gives tmpjex03 and i = 12 gives
     * tmpjex012. Returns the canonical path, or null when the parent is null or all 49 names fail.
     */
    private String createTempSubdirectory(String parentDirectory) {
        boolean success = false;
        String number = "";
        String newTempName;
        String tmpBase = "tmpjex";     // NOI18N
        String tmpDir = null;

        if (parentDirectory != null) {
            for (int i = 1; !success && i < 50; i++) {
                number = "";
                if (number.length() < 2) {
                    number = "0";
                }
                number += String.valueOf(i);
                newTempName = tmpBase + number;
                File tmpDirFile = new File(parentDirectory, newTempName);
                // Clears a leftover file or empty directory of this name. A directory with content
                // cannot be deleted this way, so the exists check below moves on to the next
                // number.
                tmpDirFile.delete();
                if (!tmpDirFile.exists()
                        && tmpDirFile.mkdir()) {
                    createdTempDir = true;
                    success = true;
                    try {
                        tmpDir = tmpDirFile.getCanonicalPath();
                    } catch (Exception e) {
                        tmpDir = tmpDirFile.getPath();
                    }
                }
                Thread.yield();
            }
        }
        return tmpDir;
    }

    /**
     * Each switch consumes the following arguments up to the next one starting with -, joined with
     * a space, so unquoted paths containing spaces survive. For example, -q /opt/My App -s
     * opts.txt gives installDirectory /opt/My App and propertiesPathname opts.txt. Arguments
     * outside a switch and unknown switches are ignored.
     */
    private static void parseArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            if (arg.startsWith("-") && arg.length() > 0) {                     // NOI18N
                String cmd = arg.substring(1);
                if (cmd.equals("q")) {                                          // NOI18N
                    ++i;
                    silentInstall = true;
                    for (; i < args.length && !args[i].startsWith("-"); ++i) { // NOI18N
                        if (installDirectory == null) {
                            installDirectory = "";
                        }
                        installDirectory += args[i];
                        installDirectory += " ";
                    }
                    // Back to the last value, so the outer loop reads the switch that ended them.
                    --i;
                    // If -q is the last argument, installDirectory is still null here, and it is
                    // left null.
                    installDirectory = (installDirectory == null) ? null : installDirectory.trim();
                    log("silent install to " + installDirectory);                         // NOI18N
                } else if (cmd.equals("d")) {                                          // NOI18N
                    ++i;
                    for (; i < args.length && !args[i].startsWith("-"); ++i) { // NOI18N
                        downloadedUrl += args[i];
                        downloadedUrl += " ";
                    }
                    --i;
                    downloadedUrl = downloadedUrl.trim();
                    log("downloadedUrl " + downloadedUrl);                               // NOI18N
                } else if (cmd.equals("s")) {                                          // NOI18N
                    ++i;
                    silentInstall = true;
                    for (; i < args.length && !args[i].startsWith("-"); ++i) { // NOI18N
                        if (propertiesPathname == null) {
                            propertiesPathname = "";
                        }
                        propertiesPathname += args[i];
                        propertiesPathname += " ";
                    }
                    --i;
                    // The same null case arises when -s is given with no following pathname, and
                    // it is left null too.
                    propertiesPathname = (propertiesPathname == null) ? null : propertiesPathname.trim();
                    log("silent install using properties: " + propertiesPathname);                         // NOI18N
                } else if (cmd.equals("p")) {                                          // NO I18N
                    // Unlike the others, -p stops only at -q, -s or -d in any letter case, so
                    // values such as -Xmx512m are kept in extraParameters.
                    ++i;
                    // If -p is the last argument, i already equals args.length and the outer loop
                    // simply ends.
                    if (i < args.length) {
                        for (; i < args.length
                                && !args[i].equalsIgnoreCase("-q")
                                && !args[i].equalsIgnoreCase("-s")
                                && !args[i].equalsIgnoreCase("-d")
                                ; ++i) {  // NOI18N
                            extraParameters += args[i];
                            extraParameters += " ";
                        }
                        --i;
                        extraParameters = extraParameters.trim();
                        log("extra parameters: " + extraParameters);                         // NO I18N
                    }
                } else if (cmd.equals("t")) {                                          // NO I18N
                    ++i;
                    for (; i < args.length && !args[i].startsWith("-"); ++i) { // NOI18N
                        testProperties += args[i];
                        testProperties += " ";
                    }
                    --i;
                    testProperties = testProperties.trim();
                    log("test properties: " + testProperties);                         // NO I18N
                }
            }
        }
    }

    /**
     * Always exits with -1, and silent runs, whether set by command line or by property, only log
     * the message. properties is read only when the command line did not already request silence.
     */
    public void fatalError(String message) {
        if (silentInstall || properties.getBooleanProperty("silentInstall", false)) {
            log("fatal error: " + message);
        } else {
            (new UserNotices()).awtNoteError(message);
        }
        System.exit(-1);
    }

    /**
     * Returns null when the key is absent, so the caller leaves UserNotices alone. A present value
     * is read as an int, and Color uses its low 24 bits as RGB with full opacity; for example,
     * 16711680 gives pure red.
     */
    private static Color getTextColor() {
        Color textColor = null;
        if (properties.getProperty("textColor") != null) {
            textColor  = new Color(properties.getIntProperty("textColor",
                                                             DefaultTextColor.getRGB()));
        }
        return textColor;
    }

    /**
     * Same rules as getTextColor, applied to the backgroundColor key.
     */
    private static Color getBackgroundColor() {
        Color backgroundColor = null;
        if (properties.getProperty("backgroundColor") != null) {
            backgroundColor  = new Color(properties.getIntProperty("backgroundColor",
                                                   DefaultBackgroundColor.getRGB()));
        }
        return backgroundColor;
    }

    private void logInitialSettings() {
        log("silentInstall: " + silentInstall);
        log("installDirectory: " + installDirectory);
        log("propertiesPathname: " + propertiesPathname);
        log("extraParameters: " + extraParameters);
        log("downloadedUrl: " + downloadedUrl);
        log("controlFilename: " + controlFilename);
    }

    /**
     * Creating the Log lazily lets static code such as parseArgs and main log before any instance
     * exists.
     */
    protected static void startLog() {
        if (installerLog == null) {
            installerLog = new Log("jinstaller");       // NOI18N
        }
    }

    /**
     * debug has an empty body, so each message goes only to the installer log.
     */
    protected static void log(String s) {
        startLog();
        installerLog.write(s);
        debug(s);
    }

    /**
     * Writes the message to both the installer log and the shared ErrorLog.
     */
    protected void logError(String message) {
        log(message);
        ErrorLog.getLog().write(message);
    }

    protected void logError(Exception e) {
        startLog();
        installerLog.write(e);
        ErrorLog.getLog().write(e);
    }

    /**
     * Both overloads do the same work; Java picks this one for Exception arguments. The exception
     * goes only to ErrorLog, flushed at once, and the description then goes through logError to
     * both logs.
     */
    private void logException(Object callingObject, String description, Exception e) {
        if (ErrorLog.getLog() != null) {
            ErrorLog.getLog().write(e);
            ErrorLog.getLog().flush();
        }
        if (description != null) {
            logError(description);
        }
    }

    /**
     * Used for errors such as NoClassDefFoundError, which config and setupProperties catch as
     * Throwable.
     */
    private void logException(Object callingObject, String description, Throwable t) {
        if (ErrorLog.getLog() != null) {
            ErrorLog.getLog().write(t);
            ErrorLog.getLog().flush();
        }
        if (description != null) {
            logError(description);
        }
    }

    /**
     * Empty body, so every debug call does nothing.
     */
    private static void debug(String message) {
    }

    /**
     * The three overrides share installer, ok and errorMessage. swingBefore builds the Installer
     * that workInBackground configures, and swingAfter reads ok to either open the frame or report
     * the error and exit with -1.
     */
    private class InstallSwinger extends Swinger {
        private Installer installer = null;
        /**
         * Stays false unless both config and installer.setUp return true.
         */
        private boolean ok = false;     // asume failure by default
        private String errorMessage = "Unable to start installer.";         // NOI18N

        public void swingBefore() {
            installer = new Installer();
        }

        /**
         * config catches its own throwables, so this catch mainly adds a detailed message for a
         * RuntimeException thrown by installer.setUp.
         */
        public void workInBackground() {
            try {
                debug("configuring installer");                   // NOI18N
                ok = config();
                debug("config ok: " + ok);                   // NOI18N
                if (ok) {
                    debug("setting up Installer"); // NO I18N
                    ok = installer.setUp(properties);
                }
            } catch (RuntimeException rte) {
                ok = false;
                logException(this, "Unable to start installer", rte);
                errorMessage = "Unable to start installer." + "\n\n(" + rte.getMessage() + ")";
            }
        }

        /**
         * On failure, the default errorMessage is shown unless workInBackground replaced it after
         * catching a RuntimeException.
         */
        public void swingAfter() {
            if (ok) {
                installer.configFrame();
            } else {
                if(silentInstall) {
                    System.out.println(errorMessage);
                } else {
                    (new UserNotices()).awtNoteError(errorMessage);
                }
                System.exit(-1);
            }
        }
    }
}
