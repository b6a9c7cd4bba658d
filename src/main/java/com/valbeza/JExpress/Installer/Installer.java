/*
 * Runs one installation: setUp stores the property list, opens the log and publishes the instance
 * through a static field that getInstaller returns; configFrame then shows the GUI. The
 * getProperty family reads the shared property list and falls back to the caller's default when no
 * list is loaded, while the panel and window methods forward to the InstallerGUI built in the
 * constructor. Errors go to this installer's log and to the shared error log, and dialogs appear
 * only when the install is not silent. exit hides the window and hands shutdown to a background
 * thread that stops logging, deletes temporary files, copies the logs and ends the process.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.ui.Marquee;
import com.valbeza.ui.NoteDialog;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JPanel;

/**
  Performs the installation of the components packaged into this installer.
 */
public final class Installer
  implements InstallPropertyNames, JExpressConstants
{
  /**
   * Name given to the Log constructor for this class's own log, which is kept apart from the
   * shared error log.
   */
  private static final String InstallerLog = "installer";
  /**
   * Static, so ExitThread and every instance write to the one log opened by the latest setUp;
   * while it is null, log() skips writing.
   */
  private static Log log = null;
  private static final boolean debugging = false;

  // Static reference to Installer for convenience to all packages
  private static Installer installer;

  /**
   * Built in the constructor, so the forwarding panel and window methods work even before setUp.
   */
  private InstallerGUI gui = null;

  /**
   * Read once in setUp so its catch can choose between console output and a dialog; later checks
   * read the property instead.
   */
  private boolean silentInstall = false;
  /**
   * Filled on the first call to installerCreatedBy and reused afterwards.
   */
  private String installedBy = null;

  private PropertyList properties = null;
  /**
   * Only when true does deleteTemporaryFiles add the temp directory's unpacked files to the
   * cleanup and remove the directory itself.
   */
  private boolean createdTempDir = false;
  /**
   * Cached by getImageFilename(); while the property is missing it stays null and is looked up
   * again on each call.
   */
  private String installImageFilename = null;

  public Installer() {
    gui = new InstallerGUI();
  }

  /**
   * Returns false when a step fails; the failure is also reported to the user and logged. Order
   * matters: the log is opened first so later steps can write to it, and silentInstall is read
   * before anything that can throw so the catch knows whether it may show a dialog.
   */
  protected boolean setUp(final PropertyList properties) {
    boolean setUpSuccessfully = true;

    try {
      this.properties = properties;

      // Log as soon as possible
      log = new Log(InstallerLog);
      log("set up Installer");

      silentInstall = this.properties.getBooleanProperty("silentInstall", false);

      // Create the static reference
      Installer.installer = this;

      gui.setUp(Installer.installer);
      log("Configured the installer");

      logInitialSettings();
    }
    catch (Throwable careful) {
      setUpSuccessfully = false;
      // A missing class gets its own message, printed to the console when silent. Any other
      // failure shows a dialog only when not silent and is otherwise just logged.
      if (careful instanceof NoClassDefFoundError) {
        if (silentInstall)
          System.out.println("Missing class. See errors.log for more details");
        else
          new UserNotices().awtNoteError("Missing class. See errors.log for more details");
        logError(careful);
      }
      else {
        if (!silentInstall)
          new UserNotices().awtNoteError("Unable to start installer. See errors.log for more details");
        logError(careful);
      }
    }

    return setUpSuccessfully;
  }

  /**
    Configure the frame appearance and launch the installer gui.
   */
  protected void configFrame()
  {
    boolean showFrame = false;

    // Defaults to true when the key is absent or setUp has not loaded a list.
    showFrame = getBooleanProperty("showFrame", true);

    gui.configFrame(showFrame);

    log("installer gui thread launched");
  }

  protected static Installer getInstaller() {
    return Installer.installer;
  }

  protected PropertyList getPropertyList() {
    return properties;
  }

  protected String getProperty(String key) {
    // A missing key comes back as the empty string, so callers can test length() directly.
    return getProperty(key, "");
  }

  protected String getProperty(String key, String defaultValue)
  {
    String stringProperty = defaultValue;

    if (properties != null)
      stringProperty = properties.getProperty(key, defaultValue);

    return stringProperty;
  }

  protected boolean getBooleanProperty(String key, boolean defaultValue) {
    boolean booleanProperty = defaultValue;

    if (properties != null)
      booleanProperty = properties.getBooleanProperty(key, defaultValue);

    return booleanProperty;
  }

  protected int getIntProperty(String key) {
    // -1 is returned both for a missing key and for no loaded list, so it cannot be told apart
    // from a stored -1.
    int intProperty = -1;

    if (properties != null)
      intProperty = properties.getIntProperty(key, -1);

    return intProperty;
  }

  protected void setProperty(String key, String value) {
    // Before setUp there is no list, so the value is dropped and only logged.
    if (properties != null)
      properties.setProperty(key, value);
    else
      log("unable to set " + key + " to " + value);
  }

  protected void setBooleanProperty(String key, boolean value) {
    if (properties != null)
      properties.setBooleanProperty(key, value);
    else
      log("unable to set " + key + " to " + value);
  }

    /**
      Gets the main containing panel.
     */
    protected JPanel getInstallerPanel() {
        return gui.getInstallerPanel();
    }

    /**
     * This method and the ones after it forward to the GUI without checking that setUp ran.
     */
    protected JPanel getMainPanel() {
        return gui.getMainPanel();
    }

    protected JPanel getLogoPanel() {
        return gui.getLogoPanel();
    }

    protected JPanel getWizardPanel() {
        return gui.getWizardPanel();
    }

    protected Box getWizardBox() {
        return gui.getWizardBox();
    }

    protected Marquee getMarquee() {
        return gui.getMarquee();
    }

    protected void updateMarquee(Marquee newMarquee) {
        gui.updateMarquee(newMarquee);
    }

    protected void repackWindow() {
        gui.repackWindow();
    }

    protected boolean isOpaque() {
        return gui.isOpaque();
    }

    protected void setVisible(boolean onOff) {
        gui.setVisible(onOff);
    }

  /**
    Make the installer silent if we have a target directory specified.
   */
  protected boolean makeInstallerSilent() {
    String targetDirectory = null;
    boolean installerMadeSilent = false;

    // A missing key gives an empty string rather than null, so the length test is what decides.
    targetDirectory = getProperty("applicationDirectory");

    if (targetDirectory != null && targetDirectory.length() > 0) {
      installerMadeSilent = true;
      // Writes to the list directly, so setUp must have run; the silentInstall field set there
      // keeps its old value.
      properties.setBooleanProperty("silentInstall", installerMadeSilent);
      log("silent installation to " + targetDirectory);
    }

    // Logs the property's current value, which can already be true even when this call returns
    // false.
    boolean silent = properties.getBooleanProperty("silentInstall", false);
    log("made installer silent: " + String.valueOf(silent));

    // True only when this call found a target directory, e.g. applicationDirectory=/opt/app gives
    // true.
    return installerMadeSilent;
  }

  protected boolean savePropertyList() {
    boolean saved = false;

    try {
      // Written relative to the working directory, replacing any earlier jex.control.
      FileOutputStream outputStream = new FileOutputStream("jex.control");
      properties.save(outputStream, "JExpress Installation Properties");
      outputStream.close();
      // Reached only after both save and close succeed; any exception leaves false and is logged.
      saved = true;
    }
    catch (Exception e) {
      logException(this, "Unable to save options to jex.control", e);
    }

    return saved;
  }

  protected boolean passwordRequired() {
    // A password is required exactly when a non-empty digest is stored.
    boolean required = (getProperty("installPasswordDigest", "").length() > 0);
    return required;
  }

  protected boolean fileSpecified(String filename) {
    // The argument is used as a property key; true when that key holds a non-empty value.
    boolean specified = (getProperty(filename, "").length() > 0);
    return specified;
  }

  protected boolean multipleFileGroups() {
    // Boolean(String) is true only for "true", ignoring case, so a missing key gives false.
    return (new Boolean(getProperty("multipleFileGroups"))).booleanValue();
  }

  protected boolean singleInstallType() {
    Boolean singleInstallType = null;
    String boolString;

    boolString = getProperty("singleInstallType", "");
    // A missing or empty value defaults to true here, unlike multipleInstallTypes and
    // multipleComponents, which default to false; any other text, e.g. "yes", parses as false.
    if (boolString != null && boolString.length() > 0)
      singleInstallType = new Boolean(boolString);
    else
      singleInstallType = new Boolean("true");

    return singleInstallType.booleanValue();
  }

  protected boolean multipleInstallTypes() {
    Boolean singleInstallType = null;
    String boolString;

    boolString = getProperty("multipleInstallTypes", "");
    if (boolString != null && boolString.length() > 0)
      singleInstallType = new Boolean(boolString);
    else
      singleInstallType = new Boolean("false");

    return singleInstallType.booleanValue();
  }

  protected boolean multipleComponents() {
    Boolean singleInstallType = null;
    String boolString;

    boolString = getProperty("multipleComponents", "");
    if (boolString != null && boolString.length() > 0)
      singleInstallType = new Boolean(boolString);
    else
      singleInstallType = new Boolean("false");

    return singleInstallType.booleanValue();
  }

  protected boolean isServlet() {
    return (new Boolean(getProperty("isServlet"))).booleanValue();
  }

  protected String installerCreatedBy()
  {
    if (installedBy == null) {
      String licenseState = "";

      // trialCopy also writes the TrialCopy property, so that property is set on the first call
      // only.
      if (trialCopy())
        licenseState = " (Unlicensed Copy)";

      installedBy = "JExpress" + licenseState + " from installer-vendor.example";
      log("installer created with: " + installedBy);
    }

    return installedBy;
  }

  protected boolean getResourceAsFile(final String filename) {
    return getResourceAsFile(filename, null);
  }

  protected boolean getResourceAsFile(final String filename, final String directory) {
    boolean loaded = false;
    try {
      loaded = FileSystem.getResourceAsFile(filename, directory);
      if (loaded)
        log("gotResourceAsFile " + filename + " in " + directory);
      else
        log("unable to getResourceAsFile " + filename + " in " + directory);
    }
    catch (Exception e) {
      // An exception is logged and reported as not loaded.
      logError(e);
    }
    return loaded;
  }

  protected boolean getFile(final String filename) {
    boolean loaded = false;

    log("Loading " + filename);
    try {
      loaded = FileSystem.getFile(filename);
    }
    catch (Exception e) {
      logException(this, "Unable to get file", e);
    }

    return loaded;
  }

  protected boolean getFile(final String filename, final InputStream source) {
    boolean loaded = false;

    // A null stream throws NullPointerException instead of returning false.
    if (source != null) {
      log("Loading " + filename);
      try {
        loaded = FileSystem.getFile(filename, source);
      }
      catch (Exception e) {
        logException(this, "Unable to get " + filename + " from inputStream", e);
      }
      if (!loaded) {
        String errorText = "Unable to load " + filename;
        log(errorText);
        logError(errorText);
        // delete the file that failed to load
        File badFile = new File(filename);
        try {
          badFile.delete();
        }
        catch (Exception e) {
          logError(e.getMessage());
        }
      }
    }
    else
      throw new NullPointerException();

    return loaded;
  }

  protected InputStream getFileStream(final String filename)
    throws Exception
  {
    InputStream source = null;

    log("Getting file stream: " + filename);

    // Unlike the other loaders, exceptions from FileSystem reach the caller; a null stream is only
    // logged as success false.
    source = FileSystem.getFileStream(filename);

    log("getFileStream: success: " + String.valueOf(source != null));

    return source;
  }

  protected InputStream getResourceAsStream(final String resourceName) {
    InputStream source = null;

    source = FileSystem.getResourceAsStream(resourceName);

    return source;
  }

  protected String getUserClasspath() {
    String classpath = getProperty("installUserClasspath", "");

    // Normalize path and file separators; '|' is turned into ':'
    classpath = classpath.replace(':', File.pathSeparatorChar);
    classpath = classpath.replace(';', File.pathSeparatorChar);
    classpath = classpath.replace('\\', File.separatorChar);
    classpath = classpath.replace('/', File.separatorChar);
    // '|' is converted last, so it survives as a literal colon. On Unix "C|/x" becomes "C:/x"; on
    // Windows "lib/a.jar:lib/b.jar" becomes "lib\a.jar;lib\b.jar".
    classpath = classpath.replace('|', ':');

    return classpath;
  }

  /**
    true if already existed or was successfully extracted.
   */
  protected boolean extractFile(String name) {
    File file = TempFiles.getFile(name);
    boolean success = file.exists();
    if (!success) {
      // try to get the resource
      log(name + " does not already exist. Trying to get resource");
      // The resource is requested with the temp file's full path as the directory argument.
      success = getResourceAsFile(name, file.getPath());
    }

    return success;
  }

  protected boolean showInstallButtonOnDirectoryPanel() {
    return gui.showInstallButtonOnDirectoryPanel();
  }

  protected String getStartDirectory() {
    // Reads the list directly, so setUp must have run; the default is the working directory.
    return properties.getProperty("startDirectory", ".");
  }

  protected String getTempDirectory() {
    // An empty result means no temp directory was set.
    return properties.getProperty("tempDirectory", "");
  }

  protected String getLanguage() {
    return Localize.strings().getLanguage();
  }

  protected void setInvisible() {
    gui.setInvisible();
  }

  protected void exit() {
    log("Exiting");
    // Only hiding happens here; the rest of shutdown runs on ExitThread, so exit returns before
    // the process ends.
    setInvisible();

    ExitThread exitThread = new ExitThread();
    exitThread.start();
  }

  protected void fatalError(String errorMessage) {
    // Checks the property rather than the field, so silent mode turned on later by
    // makeInstallerSilent is honoured.
    if (getBooleanProperty("silentInstall", false)) {
      log("fatal error: " + errorMessage);
    }
    else {
      List<String> errors = new Vector<>();

      errors.add(errorMessage);

      final NoteDialog errorDialog = new NoteDialog();
      errorDialog.setNote(errors);
      errorDialog.setIconName("error-valbeza.png");
      errorDialog.setOkLabel("OK");
      errorDialog.setColors(getTextColor(), getBackgroundColor());
      errorDialog.createPanel();
      errorDialog.setVisible(true);
    }

    // Every fatal error ends the installer, silent or not.
    exit();
  }

  protected String getImageFilename() {
    if (installImageFilename == null)
      installImageFilename = getImageFilename("installImageFilename");
    return installImageFilename;
  }

  protected String getImageFilename(String propertyKey) {
    String imageFilename = null;
    String rawPathname;
    File imageFile;

    rawPathname = getProperty(propertyKey);
    if (rawPathname != null && rawPathname.length() > 0) {
      // Normalize the file separators before taking the file name
      rawPathname = rawPathname.trim();
      rawPathname = rawPathname.replace('\\', File.separatorChar);
      rawPathname = rawPathname.replace('/', File.separatorChar);
      imageFile = new File(rawPathname);
      // Only the last path element is kept: images\logo.png or images/logo.png gives logo.png on
      // any platform, because both separators were normalized first.
      imageFilename = imageFile.getName();
      log(propertyKey + ": " + imageFilename);
    }

    // Null when the property is missing or empty.
    return imageFilename;
  }

  /**
      Get color for text.
   */
  protected Color getTextColor() {
    Color color = null;
    // Null when no textColor key exists. Otherwise the stored int is treated as RGB by Color(int),
    // which ignores the top alpha byte, so 0xFF0000 gives opaque red.
    if (getPropertyList().getProperty("textColor") != null)
      color = new Color(getPropertyList().getIntProperty("textColor", JExpressConstants.DefaultTextColor.getRGB()));
    return color;
  }

  /**
      Get color for background.
   */
  protected Color getBackgroundColor() {
    Color color = null;
    if (getPropertyList().getProperty("backgroundColor") != null)
      color = new Color(getPropertyList().getIntProperty("backgroundColor", JExpressConstants.DefaultBackgroundColor.getRGB()));
    return color;
  }

  /**
      Get color for progress bar.
   */
  protected Color getProgressBarColor() {
    Color color = null;
    if (getPropertyList().getProperty("progressBarColor") != null)
      color = new Color(getPropertyList().getIntProperty("progressBarColor", JExpressConstants.DefaultProgressBarColor.getRGB()));
    return color;
  }

  protected void log(final String output)
  {
    // Flushed on every call so nothing written is lost if the process ends.
    if (log != null) {
      log.write(output);
      log.flush();
    }

    // Before we know if the log is open
    debug(output);
  }

  protected void logError(final Exception exception) {
    if (exception != null) {
      // Written to this installer's log and to the shared error log, each only if it is open; the
      // Throwable overload below does the same.
      if (log != null) {
        log.write(exception);
        log.flush();
      }

      if (ErrorLog.getLog() != null) {
          ErrorLog.getLog().write(exception);
          ErrorLog.getLog().flush();
      }

      debug(exception);
    }
  }

  protected void logError(final Throwable throwable) {
    if (throwable != null) {
      if (log != null) {
        log.write(throwable);
        log.flush();
      }

      if (ErrorLog.getLog() != null) {
          ErrorLog.getLog().write(throwable);
          ErrorLog.getLog().flush();
      }

      debug(throwable);
    }
  }

  protected void logError(final String output)
  {
    // Plain messages go only to the shared error log with an "Error: " prefix and are not flushed
    // here.
    if (ErrorLog.getLog() != null)
      ErrorLog.getLog().write("Error: " + output);

    debug(output);
  }

  protected void logException(Object sender, String message, Exception ex)
  {
    // The exception goes to the shared error log, and the message follows through
    // logError(String).
    if (ErrorLog.getLog() != null) {
        ErrorLog.getLog().write(ex);
        ErrorLog.getLog().flush();
    }

    if (message != null)
      logError(message);
  }

  protected void logException(Object sender, String message, Throwable t)
  {
    if (ErrorLog.getLog() != null) {
        ErrorLog.getLog().write(t);
        ErrorLog.getLog().flush();
    }

    if (message != null)
      logError(message);
  }

  protected void debug(String message)
  {
  }

  private void debug(Exception e)
  {
  }

  private void debug(Throwable careful)
  {
  }

  private String getCurrentVersion() {
      String version = null;

      try {
          version = this.properties.getProperty("packageVersion");
      }
      catch (Exception e) {
      }

      return version;
  }

  private class ExitThread extends Thread {
    public ExitThread() {
    }

    @Override
    public void run() {
      // The error log is stopped first, but log("done") still reaches this installer's log, which
      // stops next. Logging ends before the logs are copied to the start directory, and
      // System.exit comes last.
      ErrorLog.getLog().stopLogging();
      log("done");
      Installer.log.stopLogging();
      deleteTemporaryFiles();
      JExpressInstaller.copyLogsToStartDir(getTempDirectory(), getStartDirectory());
      if (gui != null) {
          gui.freeResources();
      }
      System.exit(0);
    }
  }

  private void debugShowStream(InputStream source) {
  }

  private void logInitialSettings() {
    log("silentInstall: " + silentInstall);
    log("os name: " + System.getProperty("os.name", ""));
    log("os version: " + System.getProperty("os.version", ""));
    log("os arch: " + System.getProperty("os.arch", ""));
    log("java version: " + System.getProperty("java.version", ""));
    if (properties != null)
        log("created: " + properties.getProperty("packageCreated", ""));
    // The Windows-only lines record processor architecture and whether the process runs under
    // WOW64.
    if (OS.isWindows()) {
        log("architecture: " + WindowsCommands.getProcessorArchitecture());
        log("wow: " + WindowsCommands.isWow64Process());
    }
  }

  private void createLogsInTempDir(String tempDir, String startDir) {
    if (tempDir != null && tempDir.length() > 0 && !startDir.equals(tempDir)) {
      String[] logs;
      File start = new File(startDir);
      File temp = new File(tempDir);
      logs = start.list();
      if (logs != null && logs.length > 0) {
        createLogsInTempDir(temp, start, logs);
      }
    }
  }

  private void createLogsInTempDir(File temp, File start, String[] logs) {
    for (int i = 0; i < logs.length; i++) {
      String name = logs[i];
      File file = new File(start, name);
      if (!file.isDirectory() && !name.equals("jinstall.log") && name.endsWith(".log")) {
        File output = new File(temp, name);
        try {
          FileSystem.createEmptyFile(output);
        } catch (Exception e) {
            logException(this, "Unable to copy log files", e);
        }
        TimeSharer.yield();
      }
    }
  }

  private void deleteTemporaryFiles()
  {
    if (createdTempDir) {
      // include the temp dir files in the temporary files
      JarFile.addUnarchiveToTempFiles(getTempDirectory());
    }

    // delete all the temporary files we made
    TempFiles.delete();

    // The directory is removed after its files because File.delete only removes an empty
    // directory.
    if (createdTempDir) {
      File tempDirPath = new File(getTempDirectory());
      if (tempDirPath != null) {
        tempDirPath.delete();
      }
    }
  }

  private boolean trialCopy()
  {
    boolean trialCopy = false;

    // True when the before-wizard custom panel class name starts with the package's own custom
    // class prefix; the result is also stored as TrialCopy.
    trialCopy = getProperty("customBeforeInstallWizardPanelClass", "").startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass");
    setBooleanProperty("TrialCopy", trialCopy);

    return trialCopy;
  }

  private boolean theSameFile(final File fileOne, final File fileTwo)
  {
    boolean theSame = false;

    try {
      theSame = fileOne.exists() && fileTwo.exists() && fileOne.getCanonicalPath().equals(fileTwo.getCanonicalPath());
    }
    catch (Exception e) {
      logError(e);
    }

    return theSame;
  }
}
