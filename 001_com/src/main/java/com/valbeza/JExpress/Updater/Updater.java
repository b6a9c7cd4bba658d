/*
 * Drives a Swing update wizard for an installed program and can then launch that program. The
 * constructor points logs and temp files at user.dir/JExpress. run() builds the locale, then a
 * worker configures the updater in the background and, when that finishes, lays out and shows the
 * frame. Configuration reads the bundled jex.control resource into the static updateProperties,
 * reads update.control from the temp directory into userProperties, and writes the derived URL,
 * host and directory settings back into updateProperties for the wizard. Closing the window goes
 * through closeUpdater, which may launch the program and then calls exit(). exit() waits briefly
 * for an UpdateUpdater jar swap and ends the JVM.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.SwingCheckerThread;
import com.valbeza.ui.SwingWorker;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.DataFinder;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;
import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * saveCommandLineArgs must be called before run(), because the background configuration step reads
 * programClass and programArgs to log them and copy them into the update properties.
 */
public class Updater extends JFrame implements Runnable, JExpressConstants, UpdatePropertyNames, InstallPropertyNames
{
    /**
     * Name of the updater jar that UpdateUpdater overwrites; a backup copy gets the "Old" prefix.
     */
    private static final String UpdaterJarFilename = "JExpressUpdater.jar";
    /**
     * Name of the replacement jar that UpdateUpdater looks for in programDir/JExpress and deletes
     * once it has been copied.
     */
    private static final String NewUpdaterJarFilename = "NewJExpressUpdater.jar";
    private static final String Quote = "\"";
    private static final String Space = " ";
    private static final boolean debug = false;

    /**
     * Starts as the bundled jex.control resource, then collects settings derived during
     * configuration, such as the URL, directories and programArgN entries, plus flags like
     * finishedUpdate and fullUpdateOk. It is static so getUpdateProperty can read it without an
     * instance.
     */
    private static PropertyList updateProperties;
    /**
     * Loaded from update.control in the temp directory; supplies downloadUrl and the launch
     * settings that runProgram reads.
     */
    private static PropertyList userProperties;

    private static Updater updater; // provides access to updater from subcomponents

    /**
     * Set only after JRE.execJRE returns without throwing; exit() then skips dispose().
     */
    private boolean runningProgram;
    /**
     * True while an UpdateUpdater thread runs; exit() polls it before deleting temp files and
     * ending the JVM.
     */
    private boolean updatingUpdater;

    private Log updateLog;
    private String programDir;
    private String updateDir;
    private String updateUrl;
    private String hostName;

    private String filename;

    private String programClass;
    private String[] programArgs;

    private UpdateWizard updateWizard;
    private LocaleTranslator locale;

    private String updatePropertiesName;
    private String userPropertiesName;

    private File tempDirFile; // temp directory

    private JPanel updaterPanel;
    private JPanel logoPanel;

    /**
     * Created lazily as a Vector on first request, so callers never see null.
     */
    private List filesToUpdate;
    private List newJarFiles;

    private boolean webUpdate;

    public void run()
    {
        // setup() only creates the locale; a false result skips the worker and ends the process at
        // once.
        if (setup()) {
            UpdaterSwingWorker worker = new UpdaterSwingWorker();
            // Configuration runs in doInBackground and frame layout in done, so the wizard is
            // built only after the properties it reads exist.
            worker.execute();
        } else {
            exit();
        }
    }

    protected void saveCommandLineArgs(String classname, String[] args)
    {
        // A null class name leaves programClass unchanged, so autoUpdater() stays false and the
        // run is treated as on-demand.
        if (classname != null) {
            // Trimmed first so that surrounding quotes are detected, e.g. ' "app.Main" ' becomes
            // app.Main.
            programClass = stripDoubleQuotes(classname.trim());
        }
        log(new StringBuffer("Program class: ").append(programClass).toString());
        programArgs = args;
        String s = StringConversions.fromStrings(programArgs);
        log(new StringBuffer("args: ").append(s).toString());
    }

    protected void cleanUpManifestFiles()
    {
        // The empty default means no file is deleted unless jex.control or an earlier step named a
        // downloaded manifest.
        String remoteManifestFilename = updateProperties.getProperty("newManifestFilename", "");
        if (remoteManifestFilename != null && remoteManifestFilename.length() > 0) {
            File remoteFile = new File(remoteManifestFilename);
            remoteFile.delete();
            log("cleaned up manifests");
        }
    }

    protected void updateUpdater()
    {
        // Runs asynchronously; exit() waits on updatingUpdater so the jar copy is not cut off by
        // System.exit.
        UpdateUpdater thread = new UpdateUpdater();
        thread.start();
    }

    protected List getFilesToUpdate()
    {
        // Lazy creation means every caller shares the same list for the life of this updater.
        if (filesToUpdate == null) {
            filesToUpdate = new Vector();
        }
        return filesToUpdate;
    }

    protected List getNewJarFiles()
    {
        if (newJarFiles == null) {
            newJarFiles = new Vector();
        }
        return newJarFiles;
    }

    protected static String getUpdateProperty(String attribute)
    {
        return getUpdateProperty(attribute, "");
    }

    protected static String getUpdateProperty(String attribute, String defaultValue)
    {
        return updateProperties.getProperty(attribute, defaultValue);
    }

    protected static Updater getUpdater()
    {
        return updater;
    }
    
    protected String getTempDirectory()
    {
        String tempDirectory = "";
        // Returns the parent of the default temp directory, or an empty string when none is set.
        File tempFile = TempFiles.getDefaultDirectory();
        if (tempFile != null) {
            tempDirectory = tempFile.getParent();
        }
        return tempDirectory;
    }

    protected boolean extractFile(String fname)
    {
        // An already-extracted temp copy is reused; the resource is copied only when that file is
        // missing.
        File f = TempFiles.getFile(fname);
        boolean ok = f.exists();
        if (!ok) {
            ok = getResourceAsFile(fname, f.getPath());
        }
        return ok;
    }

    protected boolean getResourceAsFile(String fname)
    {
        return getResourceAsFile(fname, null);
    }

    protected boolean getResourceAsFile(String fname, String pathname)
    {
        // Without a target path, the resource is written to a file of the same name relative to
        // the working directory.
        if (pathname == null) {
            pathname = fname;
        }
        InputStream in = getResourceAsStream(fname);
        boolean z = false;
        // The result stays false when the resource cannot be found or the copy fails.
        if (in != null) {
            if (getFile(pathname, in)) {
                z = true;
            }
        }
        boolean ok = z;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ie) {
                logError(ie);
            }
        }
        return ok;
    }

    protected InputStream getResourceAsStream(String name)
    {
        InputStream in = null;
        in = DataFinder.getStream(name);
        if (in == null) {
            in = LangUtilities.getResourceAsStream(name);
        }
        if (in == null) {
            // Logs only the last lookup exception when both sources fail, and the method then
            // returns null.
            log(LangUtilities.getLastException());
        }
        return in;
    }

    protected boolean getFile(String fname)
    {
        boolean ok = false;
        try {
            InputStream in = null;
            in = getFileStream(fname);
            // A missing resource gives false without an exception being logged.
            if (in != null) {
                ok = getFile(fname, in);
                in.close();
            }
        } catch (Exception e) {
            logError(e);
        }
        return ok;
    }

    protected boolean getFile(String fname, InputStream in)
    {
        boolean ok = false;
        if (in != null) {
            try {
                // Copies in 50,000-byte chunks until read returns 0 or -1.
                int MaxBytes = 50000;
                byte[] buffer = new byte[MaxBytes];
                FileOutputStream out = new FileOutputStream(fname);
                int i = 0;
                int bytesRead = in.read(buffer);
                while (bytesRead > 0) {
                    out.write(buffer, 0, bytesRead);
                    bytesRead = in.read(buffer);
                    i++;
                    // Yields after every 10 chunks (about 500,000 bytes) so other threads, such as
                    // the UI, get time during large copies.
                    if ( (i % 10) == 0) {
                        Thread.yield();
                    }
                }
                out.close();
                in.close();
                ok = true;
            } catch (Exception e) {
                logError(e);
            }
            if (!ok) {
                String msg = new StringBuffer("Unable to load ").append(fname).toString();
                log(msg);
            }
            return ok;
        } else {
            // A null stream is a caller error here, unlike the other loaders, which return false.
            throw new NullPointerException();
        }
    }

    protected InputStream getFileStream(String fname)
        throws Exception
    {
        InputStream in = null;
        try {
            InputStream fIn = getResourceAsStream(fname);
            // Returns null when the resource cannot be found, which getFile(String) treats as
            // failure.
            if (fIn != null) {
                in = new LineEndingInputFilter(fname, fIn);
            }
        } catch (Exception e) {
            logError(e);
        }
        return in;
    }

    protected void setUpdaterStatus(boolean ok)
    {
        // exit() reads this flag to choose the process exit code.
        updateProperties.setBooleanProperty("fullUpdateOk", ok);
        log(new StringBuffer("fullUpdateOk ").append(ok).toString());
    }

    protected boolean autoUpdater()
    {
        boolean z = false;
        // A program class given on the command line means the program should be relaunched once
        // the updater closes.
        if (programClass != null) {
            z = true;
        }
        return z;
    }

    protected LocaleTranslator getCurrentLocale()
    {
        return locale;
    }

    protected String getLanguage()
    {
        return locale.getLanguage();
    }

    protected PropertyList getUpdatePropertyList()
    {
        return updateProperties;
    }

    protected PropertyList getUserPropertyList()
    {
        return userProperties;
    }

    protected boolean cancelUpdate()
    {
        List warnings = new Vector();
        warnings.add(getLocalizedString("IncompleteUpdate"));
        boolean cancel;
        // closeUpdater treats a true answer as permission to stop the unfinished update and exit.
        cancel = UserNotices.ask(getLocalizedString("Warning"), // Title
                getLocalizedString("WantToStopUpdate"),         // Question
                warnings,                                       // MoreInfo
                getLocalizedString("Yes"),
                getLocalizedString("No")
                );
        return cancel;
    }

    protected void removeUpdateDir()
    {
        log(new StringBuffer("deleting temporary directory ").append(updateDir).toString());
        // updateDir is programDir/JExpress/updates, as set in configTempDir.
        File d = new File(updateDir);
        FileSystem.removeDirectory(d);
        log("temporary directory deleted");
    }

    protected String getLocalizedString(String key)
    {
        return locale.getString(key);
    }

    protected String getLocalizedString(String key, String variable)
    {
        return locale.getString(key, variable);
    }

    protected String getLocalizedString(String key, String[] variables)
    {
        return locale.getString(key, variables);
    }

    protected String extendUrl(String baseUrl, String extension)
    {
        final String HttpString = "http://";
        final String HttpsString = "https://";

        String url = baseUrl;

        if (!baseUrl.startsWith(HttpString) && !baseUrl.startsWith(HttpsString)) {
            url = new StringBuffer(HttpString).append(baseUrl).toString();
        }

        if (!url.endsWith("/")) {
            url = new StringBuffer().append(url).append('/').toString();
        }
        url = new StringBuffer().append(url).append(extension).toString();

        // Replace all spaces with '%20'
        for (int i = url.indexOf(' '); i != -1; i = url.indexOf(' ')) {
            String prefix = url.substring(0, i);
            String suffix = url.substring(i + 1);
            url = new StringBuffer().append(prefix).append("%20").append(suffix).toString();
        }
        return url;
    }

    protected void log(String s)
    {
        // Writes only to the updater's own log; the logError variants also write to the shared
        // ErrorLog.
        updateLog.write(s);
    }

    protected void log(Exception e)
    {
        updateLog.write(e);
    }

    protected void log(String s, Exception e)
    {
        log(s);
        log(e);
    }

    protected void logError(String s)
    {
        updateLog.write(s);
        ErrorLog.getLog().write(s);
    }

    protected void logError(Exception e)
    {
        updateLog.write(e);
        ErrorLog.getLog().write(e);
    }

    protected void logError(Throwable e)
    {
        updateLog.write(e);
        ErrorLog.getLog().write(e);
    }

    protected void logError(String message, Throwable e)
    {
        updateLog.write(message);
        updateLog.write(e);
        ErrorLog.getLog().write(message);
        ErrorLog.getLog().write(e);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private methods
    //

    private final boolean loadUpdatePropertyList()
    {
        boolean ok = true;
        // A fresh list is assigned before loading, so updateProperties is non-null even when
        // jex.control cannot be read.
        updateProperties = new PropertyList();
        try {
            // The file is read as a resource through getResourceAsStream, not from the file
            // system.
            String propertiesFilename = updatePropertiesFilename();
            InputStream in = getResourceAsStream(propertiesFilename);
            updateProperties.load(in);
            log(new StringBuffer("loaded update properties from ").append(propertiesFilename).toString());
        } catch (Exception pe) {
            logError(pe);
            ok = false;
        }
        return ok;
    }

    private final boolean loadUserPropertyList()
    {
        boolean ok = true;
        // Replaced on each call; a load failure leaves an empty list, so later lookups fall back
        // to their defaults or null.
        userProperties = new PropertyList();
        try {
            // Depends on tempDirFile through userPropertiesFilename, so configTempDir must run
            // first.
            FileInputStream in = new FileInputStream(userPropertiesFilename());
            if (in != null) {
                userProperties.load(in);
                in.close();
            } else {
                ok = false;
                log("unable to load user properties");
            }
        } catch (Exception pe) {
            ok = false;
            log("unable to load user properties");
            logError(pe);
        }
        return ok;
    }

    private final String updatePropertiesFilename()
    {
        return "jex.control";
    }

    protected String userPropertiesFilename()
    {
        // Cached after the first call; tempDirFile must already be set, or the name resolves to a
        // bare relative update.control.
        if (userPropertiesName == null || userPropertiesName.length() <= 0) {
            File f = new File(tempDirFile, "update.control");
            userPropertiesName = f.getPath();
            log(new StringBuffer("userPropertiesName ").append(userPropertiesName).toString());
        }
        return userPropertiesName;
    }

    protected boolean getFullUpdateOk() {
        // Defaults to true, so a run that never calls setUpdaterStatus exits with code 0.
        boolean fullUpdateOk = updateProperties.getBooleanProperty("fullUpdateOk", true);
        log(new StringBuffer("fullUpdateOk: ").append(fullUpdateOk).toString());
        return fullUpdateOk;
    }

    protected boolean updateDone() {
        // Defaults to false until UpdateUpdater sets it, so closing earlier prompts the user to
        // confirm.
        boolean finishedUpdate = updateProperties.getBooleanProperty("finishedUpdate", false);
        log(new StringBuffer("finishedUpdate: ").append(finishedUpdate).toString());
        return finishedUpdate;
    }

    protected boolean needToUpdateUpdater() {
        boolean needToUpdate = updateProperties.getBooleanProperty("newUpdater", false);
        log(new StringBuffer("needToUpdateUpdater: ").append(needToUpdate).toString());
        return needToUpdate;
    }

    protected JPanel getLogoPanel()
    {
        return logoPanel;
    }

    protected JPanel getUpdaterPanel()
    {
        return updaterPanel;
    }

    protected void exit()
    {
        // Hides the UI first so the user sees the window close while the remaining waits and
        // cleanup run.
        if (updaterPanel != null) {
            updaterPanel.setVisible(false);
        }
        setVisible(false);

        // give the updater update a short while to finish
        for (int i = 0; updatingUpdater && i < 20; i++) {
            ThreadManager.sleep(1);
        }

        // Temp files are removed after the wait so UpdateUpdater is not racing this cleanup.
        TempFiles.delete();

        if (!runningProgram) {
            dispose();
        }

        int exitCode = 0;
        // Any recorded failure turns into exit code -1; otherwise 0.
        if (!getFullUpdateOk()) {
            exitCode = -1;
        }
        System.exit(exitCode);
    }

    protected boolean startProgram()
    {
        boolean ok = true;
        try {
            // Get program's class name so we can run it
            String mainClassName = getMainClassName();
            // getMainClassName only strips a ".class" suffix from programClass.
            if (mainClassName != null) {
                // Run the program as a separate process
                runProgram(mainClassName);
                log("Program launched");
            } else {
                ok = false;
                logError("Main Class  null");
            }

        } catch (Exception e) {
            ok = false;
            logError(e);
        }
        return ok;
    }

    synchronized
    private final void runProgram(String mainClassName)
    {
        try {
            // Build the command from the classname and args
            String cmd = mainClassName;
            // Builds "class arg1 arg2 ...". For example, "app.Main" with args "  -v ", "my file"
            // and "" gives app.Main -v "my file".
            for (int i = 0; i < programArgs.length; i++) {
                String arg = programArgs[i].trim();
                // check to see if we need quotes around it
                if (arg.indexOf(Space) != -1 &&
                        !arg.startsWith(Quote))
                {
                    arg = new StringBuffer(Quote).append(arg).append('"').toString();
                }
                // Arguments that are empty after trimming are left out of the command.
                if (arg.length() > 0) {
                    cmd = new StringBuffer().append(cmd).append(' ').append(arg).toString();
                }
            }

            // Get the name and icon
            String programName = userProperties.getProperty("programName", "");
            String programIcon = userProperties.getProperty("programIcon", "");

            // Get the classpath and jvm parameters
            String classpath = userProperties.getProperty("userClasspath");
            String jvmParameters = userProperties.getProperty("jvmParameters");
            boolean useJavaConsole = userProperties.getBooleanProperty("useJavaConsole");

            log(new StringBuffer("Running: \"").append(cmd).append("\" in directory \"").
                    append(programDir).append("\" with classpath of \"").
                    append(classpath).append("\" using jvm parameters \"").
                    append(jvmParameters).append('"').toString());
            if (programName != null && programName.length() > 0) {
                log(new StringBuffer("program name: ").append(programName).toString());
            }
            if (programIcon != null && programIcon.length() > 0) {
                log(new StringBuffer("program icon: ").append(programIcon).toString());
            }

            // Clears the files we extracted for this process
            TempFiles.delete();

            File dir = new File(programDir);
            log(new StringBuffer("Classname: ").append(cmd).toString());
            if (classpath != null) {
                log(new StringBuffer("Local classpath: ").append(classpath).toString());
            }

            // Launch the program
            JRE.execJRE(programName, programIcon, cmd, classpath, jvmParameters, dir, useJavaConsole);
            // Only reached when execJRE does not throw; exit() then keeps the frame undisposed.
            runningProgram = true;

        } catch (Exception e) {
            logError(e);
            log(e.getMessage());
        }
    }

    private final String getMainClassName()
    {
        String mainClassName = programClass;
        // For example, "app.Main.class" becomes "app.Main", because lastIndexOf finds the dot
        // before "class".
        if (mainClassName.endsWith(".class")) {
            int i = mainClassName.lastIndexOf('.');
            mainClassName = mainClassName.substring(0, i);
        }
        return mainClassName;
    }

    private final void closeUpdater()
    {
        boolean exitNow = true;

        boolean updaterDone   = updateDone();
        // Called only to log the newUpdater flag; the result is not used here.
        needToUpdateUpdater();

        // An unfinished update asks first; answering no keeps the updater running.
        if (!updaterDone) {
            exitNow = cancelUpdate();
        }

        if (exitNow) {
            // In on-demand mode, with no program class, the updater just exits.
            if (autoUpdater()) {
                // run the program for the end user with the original
                // command line args
                startProgram();
            }

            exit();
        }
    }

    private final void adjustBounds()
    {
        try {
            UiLayoutUtilities.adjustBounds(this);
        } catch (Exception e) {
            log(e);
        }
    }

    private final void startWizard()
    {
        log("Starting wizard");
        updateWizard.startWizard();
        show();
    }

    private final void layoutFrame()
    {
        // Customize the UI
        setTitle("JExpress Updater");
        Container c = getContentPane();
        c.setLayout(new BorderLayout());

        // Add the custom panel with the installation wizard and other info
        // to the frame
        createPanel();
        // createPanel must come first because it builds the panel that getUpdaterPanel returns.
        c.add(getUpdaterPanel(), BorderLayout.CENTER);

        // pack() gives the frame its preferred size before adjustBounds and centering use that
        // size.
        pack();
        adjustBounds();

        // Don't allow the user to resize the frame
        setResizable(false);

        // Place the frame in the center of the screen
        UiLayoutUtilities.centerOnScreen(this);

        // Close out the updater when the user closes the frame
        UpdaterWindow lWindow = new UpdaterWindow();
        // Routes the window close button through closeUpdater instead of ending the JVM directly.
        addWindowListener(lWindow);
    }
    
    private final boolean init()
    {
        boolean ok = true;
        try {

            // The working directory, or "." if user.dir is unset, is treated as the program
            // directory.
            File dir = new File(System.getProperty("user.dir", "."));
            programDir = dir.getPath();
            
            // NOTE: this is the default state for all logs and temp files
            File tf = new File(programDir, "JExpress");
            // Set before the Log is created, so the updater log and the temp files both land in
            // programDir/JExpress.
            TempFiles.setDefaultDirectory(tf);
            Log.setUseTempDirectory(true);
            Log.setLogDir(tf.getPath());
            ErrorLog.getLog().setLogging(true);
            
            // Start creating log entries
            updateLog = new Log("updater");
        } catch (Throwable e) {
            UserNotices.awtNoteError("Unexpected error");
            logError("Unexpected error", e);
        }
        return ok;
    }

    private final boolean setup()
    {
        boolean ok = true;
        try {
            // get localized language files
            locale = new LocaleTranslator(".resources");
        } catch (Throwable e) {
            UserNotices.awtNoteError("Unexpected error setting up locale");
            logError("Unexpected error setting up locale", e);
        }
        return ok;
    }

    private final boolean configureUpdater()
    {
        boolean ok = false;

        try {
            /*
             * make sure we have a place to save temporary files
             */
            ok = configTempDir();
            if (ok) {
                // Load properties from settings file(s)
                loadUpdaterProperties();

                // Set utility properties
                setLookAndFeel();
                configUpdaterProperties();

                // Log download settings
                log(new StringBuffer("Host name ").append(hostName).toString());
                if (webUpdate) {
                    log(new StringBuffer("Update URL ").append(updateUrl).toString());
                } else {
                    log(new StringBuffer("Update from ").append(updateUrl).toString());
                }
                log(new StringBuffer("Update dir ").append(updateDir).toString());
                log(new StringBuffer("Program dir ").append(programDir).toString());
                if (programClass != null) {
                    log(new StringBuffer("Program main class: ").append(programClass).toString());
                } else {
                    log("Update on-demand");
                }

                // Parse program args
                log("about to parse program args");
                if (programArgs != null) {
                    // put the args in the update properties, we'll
                    // need them later on
                    for (int i = 0; i < programArgs.length; i++) {
                        programArgs[i] = stripDoubleQuotes(programArgs[i]);
                        log(new StringBuffer("Arg [").append(i).append("] is ").append(programArgs[i]).toString());
                        updateProperties.setProperty(new StringBuffer("programArg").append(String.valueOf(i)).toString(), programArgs[i]);
                    }
                }
            }
        } catch (Throwable e) {
            // A missing class is shown to the user because it usually means the updater cannot run
            // at all; other errors are only logged.
            if (e instanceof NoClassDefFoundError) {
                UserNotices.awtNoteError("Missing class. See errors.log for more details");
                logError("Missing class", e);
            } else {
                logError("Unable to instantiate", e);
            }
        }
        return ok;
    }

    private final void configUpdaterProperties()
    {
        // get update url
        updateUrl = userProperties.getProperty("downloadUrl");
        if (updateUrl == null) {
            updateUrl = "";
            log("Error: downloadUrl not defined in update.control");
        }
        if (!updateUrl.endsWith("/")) {
            updateUrl = new StringBuffer().append(updateUrl).append('/').toString();
        }
        // The update location is always the "updates" folder under downloadUrl.
        updateUrl = new StringBuffer().append(updateUrl).append("updates").toString();

        // Quote the url if it contains spaces
        if (updateUrl.indexOf(" ") != -1) {
            updateUrl = new StringBuffer("\"").append(updateUrl).append('"').toString();
        }

        // set host name
        hostName = updateUrl;
        // Strip out anything after the host name
        if (hostName.lastIndexOf("/") != -1) {
            int firstIndex = hostName.indexOf("//");
            int lastIndex = hostName.lastIndexOf("/");
            while (firstIndex + 1 < lastIndex && firstIndex != -1 && lastIndex > 0) {
                String url = hostName.substring(0, lastIndex);
                hostName = url;
                firstIndex = hostName.indexOf("//");
                lastIndex = hostName.lastIndexOf("/");
            }
        }

        // Local update?
        final String LocalPrefix = "local://";
        int index = updateUrl.indexOf(LocalPrefix);
        if (index != -1) {
            webUpdate = false;

            String networkManifestDir = updateUrl.substring(index + LocalPrefix.length());
            networkManifestDir = networkManifestDir.replace('/', File.separatorChar);
            networkManifestDir = networkManifestDir.replace('|', ':');

            updateUrl = networkManifestDir;

            // After the loop above, a local URL's host name becomes just "local".
            index = hostName.indexOf("://");
            if (index != -1) {
                hostName = hostName.substring(0, index);
            }
        }
        
        // Set standard useful properties for use by all elements in this update
        updateProperties.setProperty("hostName", hostName);
        updateProperties.setProperty("updateUrl", updateUrl);
        updateProperties.setProperty("updateDir", updateDir);
        updateProperties.setProperty("programDir", programDir);
        updateProperties.setBooleanProperty("webUpdate", webUpdate);
        // Starts as true; update steps elsewhere can clear it.
        updateProperties.setBooleanProperty("filesUpdatedOk", true);
        if (programClass != null) {
            updateProperties.setProperty("programClass", programClass);
        }
    }

    private final String stripDoubleQuotes(String s)
    {
        // Only strips when the string both starts and ends with a quote; for example, "\"a b\""
        // becomes a b, while a string with only a leading quote is unchanged.
        if (s.startsWith(Quote) && s.endsWith(Quote)) {
            s = s.substring(1);
            int index = s.lastIndexOf(Quote);
            s = s.substring(0, index);
        }
        return s;
    }

    private final boolean configTempDir()
    {
        boolean ok = true;
        // The same programDir/JExpress location that init set, now also kept in tempDirFile for
        // building other paths.
        tempDirFile = new File(programDir, "JExpress");
        try {
            /*
             * Set the temporary directory
             */
            // NOTE: this is the default state for all logs and temp files
            TempFiles.setDefaultDirectory(tempDirFile);

            /*
             * Set the temporary update directory
             */
            File updateFile = new File(tempDirFile, "updates");
            updateDir = updateFile.getPath();
        } catch (Exception fileError) {
            ok = false;
            UserNotices.awtNoteError(new StringBuffer("Bad program directory name: ").append(programDir).toString());
        }
        return ok;
    }

    private final void loadUpdaterProperties()
    {
        // Load config settings and users expectations from last time the program ran
        loadUpdatePropertyList();
        loadUserPropertyList();
    }

    private final void setLookAndFeel()
    {
        boolean lookAndFeelConfigured = false;

        /*
         * Set the custom look and feel
         */
        boolean customLookAndFeel = updateProperties.getBooleanProperty("customLookAndFeel", false);
        if (customLookAndFeel) {
            lookAndFeelConfigured = setCustomLookAndFeel();
        }

        /*
         * Set the metal look and feel
         */
        if (!lookAndFeelConfigured) {
            boolean metalLookAndFeel = updateProperties.getBooleanProperty("metalLookAndFeel", false);
            if (metalLookAndFeel) {
                try {

                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                    lookAndFeelConfigured = true;

                } catch (Exception e) {
                    updateProperties.getBooleanProperty("metalLookAndFeel", false);
                    log("Unable to set metal UI");
                }
            }
        }

        /*
         * Set the java look and feel
         */
        if (!lookAndFeelConfigured) {
            // The fallback is used whenever neither the custom nor the Metal look was applied.
            UiLayoutUtilities.setLookAndFeel();
            updateProperties.getBooleanProperty("nativeLookAndFeel", true);
        }
    }

    private final boolean setCustomLookAndFeel()
    {
        boolean lookAndFeelConfigured = false;
        String themePackFilename = getThemePack();
        // A null or empty path means the theme pack could not be extracted, so the custom look is
        // skipped.
        if (themePackFilename != null && themePackFilename.length() > 0) {
            File themePackFile = new File(themePackFilename);
            if (themePackFile.exists()) {
                try {
                    // This has to be done before Look And Feel selection
                    SkinLookAndFeel.setSkin(SkinLookAndFeel.loadThemePack(themePackFile.getPath()));

                    // Force skin look and feel
                    UIManager.setLookAndFeel("com.l2fprod.gui.plaf.skin.SkinLookAndFeel");

                    // Configured for use
                    lookAndFeelConfigured = true;

                } catch (Exception e) {
                    log("Unable to use custom UI");
                    log(new StringBuffer("Error: ").append(e).toString());
                }
            } else {
                log("Unable to extract themePackFile");
            }
        }
        return lookAndFeelConfigured;
    }

    private final String getThemePack()
    {
        // Returns null unless the theme pack resource was copied into the temp directory.
        String themePackPathname = null;
        try {
            String themePackFilename = updateProperties.getProperty("themePackFilename", "");
            log(new StringBuffer("about to extract themePack: ").append(themePackFilename).toString());
            File themePackFile = new File(tempDirFile, themePackFilename);
            if (getResourceAsFile(themePackFilename, themePackFile.getPath()) && themePackFile.exists()) {
                themePackPathname = themePackFile.getPath();
                // Registered with TempFiles so the extracted pack is deleted along with the other
                // temp files.
                TempFiles.add(themePackPathname); // arrange to remove it later
                log(new StringBuffer("successfully extracted themePack: ").append(themePackPathname).toString());
            } else {
                log(new StringBuffer("unable to extract themePack: ").append(themePackFilename).toString());
            }
        } catch (Exception e) {
            log("exception while trying to get themePackFile");
        }
        return themePackPathname;
    }

    private final void createPanel()
    {
        // The leftmost, rightmost, uppermost and bottom-most column and rows
        // of components on the panel will stand off from the edges by the margin
        int margin = UiLayoutUtilities.getDefaultMargin();
        // Create a border with the inset size set the margin width
        Border emptyBorder = new EmptyBorder(margin, margin, margin, margin);

        // create the main panel that will hold all other elements
        log("Creating panels");
        updaterPanel = new JPanel();
        updaterPanel.setLayout(new BorderLayout());

        // set up panel for wizard and logo
        JPanel mainPanel = new JPanel();
        GridBagControl gc = new GridBagControl(mainPanel);

        // Control the vertical and horizontal component sizes evenly
        GridBagConstraints wizConstraints = gc.getConstraints();
        wizConstraints.fill = GridBagConstraints.BOTH;
        wizConstraints.weightx = 1.0;
        wizConstraints.weighty = 1.0;

        // Find out where (if anywhere) to place the logo
        // Put the logo above, below, left or right of the wizard panel
        // or leave it out altogether
        String imagePosition = updateProperties.getProperty("installImagePosition", "West");
        // An unrecognized position shows the wizard with no logo.
        if (imagePosition.equals("West")) {
            gc.add(createLogoPanel());
            gc.addBlankCell();
            gc.add(wizConstraints, createWizardBox());
        } else if (imagePosition.equals("North")) {
            gc.add(createLogoPanel());
            gc.addBlankRow();
            gc.add(wizConstraints, createWizardBox());
        } else if (imagePosition.equals("East")) {
            gc.add(wizConstraints, createWizardBox());
            gc.addBlankCell();
            gc.add(createLogoPanel());
        } else if (imagePosition.equals("South")) {
            gc.add(wizConstraints, createWizardBox());
            gc.addBlankRow();
            gc.add(createLogoPanel());
        } else {
            gc.add(wizConstraints, createWizardBox());
        }

        // Project the wizard out from the outer edges by the margin
        JPanel borderedPanel = new JPanel();
        borderedPanel.setLayout(new BorderLayout());
        borderedPanel.setBorder(emptyBorder);
        borderedPanel.add(mainPanel);
        updaterPanel.add(borderedPanel);
    }

    private final Box createWizardBox()
    {
        // Create the panel to hold the wizard steps
        Box wizardBox = Box.createVerticalBox();
        JPanel wizardPanel = new JPanel();
        wizardPanel.setLayout(new BorderLayout());

        // Use a bevelled border to make the wizard frame stand out
        wizardPanel.setBorder(BorderFactory.createLoweredBevelBorder());

        log("Instantiating wizard panel");
        // The wizard is created here during layout, so startWizard must only run after
        // layoutFrame.
        updateWizard = new UpdateWizard(this);
        updateWizard.buildWizard();
        log("Done instantiating and building wizard panel");

        wizardPanel.add(updateWizard, BorderLayout.CENTER);
        wizardBox.add(wizardPanel);

        return wizardBox;
    }

    private final JPanel createLogoPanel()
    {
        logoPanel = new JPanel();
        logoPanel.setLayout(new BorderLayout());

        // Prepare to get the icon image the user chose, if any
        String imageIconFilename = updateProperties.getProperty("installImageFilename", "jexupd.jpg");
        if (imageIconFilename != null && imageIconFilename.length() > 0) {
            imageIconFilename = imageIconFilename.trim();
            // Both slash kinds are normalized first so getName can strip the directory on any
            // platform; for example, "images\\logo.jpg" becomes logo.jpg.
            imageIconFilename = imageIconFilename.replace('\\', File.separatorChar);
            imageIconFilename = imageIconFilename.replace('/', File.separatorChar);
            // remove any directory information that may accompany the image name
            File f = new File(imageIconFilename);
            imageIconFilename = f.getName();
        } else {
            imageIconFilename = "jexupd.jpg";
        }

        // get the proper image icon
        ButtonsIcons buttonsIcons = new ButtonsIcons();
        ImageIcon logoIcon = buttonsIcons.getIcon(imageIconFilename);

        // Make sure the image is not null otherwise we will get exception
        if (logoIcon != null) {
            JLabel logo = new JLabel(logoIcon);
            logoPanel.add(logo, BorderLayout.CENTER);
            // The struts hold the panel at least as wide and tall as the icon.
            logoPanel.add(Box.createHorizontalStrut(logoIcon.getIconWidth()), BorderLayout.NORTH);
            logoPanel.add(Box.createVerticalStrut(logoIcon.getIconHeight()), BorderLayout.WEST);
            log(new StringBuffer("Image width is ").append(logoIcon.getIconWidth()).toString());
            log(new StringBuffer("Image height is ").append(logoIcon.getIconHeight()).toString());
        }

        // Use a bevelled border to make the logo stand out
        return UiLayoutUtilities.addDoubleBevel(logoPanel, 1);
    }

    private void initializeFields()
    {
        runningProgram    = false;
        updatingUpdater   = false;
        updatePropertiesName = null;
        userPropertiesName = null;
        filesToUpdate     = null;
        newJarFiles       = null;
        webUpdate         = true;
    }

    public Updater()
    {
        initializeFields();
        setVisible(false);

        // Published before init so subcomponents can reach this instance through getUpdater.
        updater = this; // save reference to updater for use by subcomponents

        // Only logging and temp paths are set up here; run() starts the actual work.
        init();
    }

    private class UpdaterSwingWorker extends SwingWorker
    {
        final Updater outer = Updater.this;

        public Object doInBackground()
        {
            outer.configureUpdater();
            outer.log("Configured the updater");
            // The result is a placeholder; done() relies only on the side effects of
            // configureUpdater.
            return new Object();
        }

        public void done()
        {
            // Layout follows configuration because the panels read updateProperties, such as the
            // image position and file name.
            outer.layoutFrame();
            outer.log("Frame prepared");
            outer.startWizard(); // don't start doing it before we configure it
            outer.log("Wizard started");
        }
    }

    private class UpdateUpdater extends SwingCheckerThread
    {
        synchronized
        public void run()
        {
            // The backup of the current jar is named OldJExpressUpdater.jar.
            final String TempFilePrefix = "Old";

            // Set before the check so exit() waits even if no new jar is found.
            updatingUpdater = true;
            final File newUpdaterJarDir = new File(programDir, "JExpress");
            final File newUpdaterJarFile = new File(newUpdaterJarDir, NewUpdaterJarFilename);
            if (newUpdaterJarFile.exists()) {
                log("starting to update updater");

                final String updaterJarDirname = newUpdaterJarFile.getParent();
                final File tempUpdaterJarFile = new File(updaterJarDirname, TempFilePrefix + UpdaterJarFilename);
                final File updaterJarFile = new File(updaterJarDirname, UpdaterJarFilename);

                // Clears extracted temp files before swapping the jars.
                TempFiles.delete(); // get rid of the temporary files

                try {
                    // Any old backup is removed first so the copy below replaces it.
                    tempUpdaterJarFile.delete();

                    // keep a copy of the current updater
                    FileSystem.copyFile(updaterJarFile, tempUpdaterJarFile);

                    // copy the new one into the old directory
                    FileSystem.copyFile(newUpdaterJarFile, updaterJarFile);

                    // get rid of this temp file
                    newUpdaterJarFile.delete();

                    log("finished updating updater");
                } catch (Exception t) {
                    logError(t);
                }
            }
            // Marked finished whether or not a new jar existed or the copy succeeded, so
            // closeUpdater will not prompt afterwards.
            updateProperties.setBooleanProperty("finishedUpdate", true);
            // Releases exit(), which waits on this flag before ending the JVM.
            updatingUpdater = false;
        }
    }

    private class UpdaterWindow extends WindowAdapter
    {
        final Updater outer = Updater.this;

        public void windowClosing(WindowEvent event)
        {
            Object object = event.getSource();
            // Only close events from this frame trigger closeUpdater.
            if (object == outer) {
                outer.closeUpdater();
            }
        }
    }

}
