/*
 * Coordinates the end of an update run: it holds the shared property list, the log and the GUI,
 * swaps in a replacement updater jar, launches the updated program and finally ends the process.
 * setUp stores the properties and the static singleton, which the static getters and loggers then
 * read. A downloaded JExpressUpdater.jar is renamed aside by saveNewUpdater, and updateUpdater
 * creates a semaphore file and starts an UpdateUpdater thread that copies the jar into place,
 * deletes the semaphore and calls exit. startProgram picks a Java or non-Java launch and schedules
 * timers that hide the GUI and later call exit. exit waits for any updater swap, then calls
 * System.exit with a status built from the fullUpdateOk and filesUpdatedOk properties.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressConvertAPI;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.ui.NoteDialog;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.DataFinder;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Implementing the constant interfaces lets names such as DefaultTextColor from them be used
 * without qualification.
 */
public class Updater implements UpdatePropertyNames, InstallPropertyNames, JExpressConstants {

  protected static final String NewManifestName = "new.mf";
  /**
   * While this semaphore file exists under the program's JExpress directory, an updater swap is in
   * progress; if one is left from an earlier run, saveNewUpdater reports the update as failed.
   */
  protected static final String UpdatingUpdaterSemaphore = "updating.updater";
  protected static final String UpdaterJarFilename = "JExpressUpdater.jar";
  private static final String NewUpdaterJarFilename = "NewJExpressUpdater.jar";

  private static final boolean debugging = false;

  /**
   * Each delay in seconds is multiplied by OneSecond and cast to int milliseconds; for example,
   * SecsToExit 5.00 gives an exit timer of 5000 ms and SecsToHide 2.00 a hide timer of 2000 ms.
   */
  private static final double SecsToExit = 5.00;
  private static final double SecsToHide = 2.00;
  private static final double SecsToCheckProgram = 1;
  private static final int OneSecond = 1000;

  /**
   * Shared by every static accessor below and assigned only in setUp, so calling any getter before
   * setUp dereferences null.
   */
  private static PropertyList properties = null;
  /**
   * Singleton handed out by getUpdater; it is set inside setUp, not in the constructor.
   */
  private static Updater updater = null;
  /**
   * Created lazily by startLog on the first log call, so no caller has to open it explicitly.
   */
  private static Log updateLog;

  /**
   * True while a program launch is under way; exit skips freeing GUI resources when it is set, and
   * a failed launch resets it to false.
   */
  private boolean runningProgram = false;
  private boolean silentUpdate = false;
  private String programDir;
  private String updateDir;
  private String updateUrl;
  private String hostName;
  private String filename;
  private String [] programArgs;
  private boolean webUpdate = true;
  /**
   * Raised when the updater swap starts and cleared by UpdateUpdater when it ends; exit polls it
   * so the process does not end in the middle of a jar copy.
   */
  private boolean updatingUpdater = false;
  private UpdaterGUI gui = null;
  private String updateControlPropertiesName = null;
  private JPanel updaterPanel;
  private JPanel logoPanel;
  private List filesToUpdate = null;
  private List filesToRemove = null;
  private List newJarFiles = null;
  /**
   * The three timers are null until a launch schedules them; abortUpdater and shutDownUpdater
   * treat a non-null exitTimer or programTimer as meaning the launch path will call exit itself.
   */
  private Timer exitTimer = null;
  private Timer hideTimer = null;
  private Timer programTimer = null;
  /**
   * Thread running a tracked Java program; ProgramTimer polls whether it is alive.
   */
  private Thread javaProgramThread = null;
  /**
   * Path computed lazily, and identically, in saveNewUpdater, updateUpdater and exit.
   */
  private File semaphoreFile = null;
  /**
   * Cache filled on the first call to getImageFilename().
   */
  private String updateImageFilename = null;

  public Updater() {
    // Only the GUI is created here; setUp must still run before any property or logging method is
    // used.
    gui = new UpdaterGUI();
  }

  /**
   * Returns false instead of throwing when any Throwable escapes configuration. A
   * NoClassDefFoundError is reported on the console in silent mode and in an AWT dialog otherwise;
   * any other error shows a dialog only when the update is not silent. Every failure is written to
   * both logs.
   */
  protected boolean setUp(PropertyList properties, String [] programArgs) {
    boolean configured = true;
    try {
      // populate the variables
      Updater.properties = properties;
      this.programArgs = programArgs;
      // Read first so that the catch block already knows whether it may show a dialog.
      silentUpdate = Updater.properties.getBooleanProperty("silentUpdater", false);

      // initialize the gui
      updater = this;
      // The static singleton is assigned before this call, so getUpdater already returns this
      // instance while the GUI is being set up.
      gui.setUp(updater);
      log("Configured the updater");

      configured = true;
    }
    catch (Throwable e) {
      configured = false;
      if (e instanceof NoClassDefFoundError) {
        if (silentUpdate) {
          System.out.println("Missing class. See errors.log for more details");
        }
        else {
          (new UserNotices()).awtNoteError("Missing class. See errors.log for more details");
        }
        logError(e);
      }
      else {
        if (!silentUpdate) {
          (new UserNotices()).awtNoteError("Unable to start updater. See errors.log for more details");
        }
        logError(e);
      }
    }
    return configured;
  }

  protected void configFrame() {
    // The frame is shown unless the showFrame property is explicitly false.
    gui.configFrame(getBooleanProperty("showFrame",true));
    log("updater gui thread launched");
  }

  /**
   * Runs only when the newManifestFilename property is non-empty. It deletes that file, then also
   * removes new.mf from the program's manifest directory.
   */
  protected void cleanUpManifestFiles() {
    String newManifestFilename = getProperty("newManifestFilename","");
    if (newManifestFilename != null && newManifestFilename.length() > 0) {
      File manifestFile = new File(newManifestFilename);
      if (manifestFile.exists()) {
        manifestFile.delete();
      }
      // in case new manifest file was copied but program was OK
      deleteNewManifest();
    }
  }

  protected void deleteNewManifest() {

    // The path is JExpress, then the manifest directory name, then new.mf, resolved against
    // programDir.
    File jExpressDir = new File(programDir, "JExpress");
    File manifestDir = new File(jExpressDir, JarManifest.getManifestDirname());
    File newManifest = new File(manifestDir, NewManifestName);
    if (newManifest.exists()) {
      newManifest.delete();
    }
  }

  /**
   * Returns false, and sets filesUpdatedOk to false so that exit ends with -1, when a semaphore
   * from an earlier swap is still present or when moving the jar throws. On success, newUpdater
   * records whether a new updater jar was staged for updateUpdater.
   */
  protected boolean saveNewUpdater() {

    boolean ok = true;

    // Built the same way as in updateUpdater and exit, so all three check the same file.
    if (semaphoreFile == null) {
      File jExpressDir = new File(programDir, "JExpress");
      semaphoreFile = new File(jExpressDir, UpdatingUpdaterSemaphore);
    }
    // if semaphore file hasn't been deleted then
    // that means updating failed the last time
    if (semaphoreFile.exists()) {
      ok = false;
      getPropertyList().setBooleanProperty("filesUpdatedOk",ok);
      String lastError = getPropertyList().getProperty("lastError","");
      // An error message that is already stored is kept; only an empty one is replaced by the
      // localized UnknownError text.
      if (lastError == null || lastError.length() <= 0) {
        getPropertyList().setProperty("lastError",CustomUpdater.getLocalizedString("UnknownError"));
      }
      logError("Unable to copy new updater jar because last update stopped unexpectedly. Remove " + semaphoreFile.getPath());
    }
    else {
      if (updateDir == null) {
        // Falls back to the updateDir property when the field was never set.
        updateDir = getProperty("updateDir",null);
      }
      // The downloaded updater is looked for as JExpress/JExpressUpdater.jar inside the update
      // directory.
      File jExpressDir = new File(updateDir, "JExpress");
      File updaterJar = new File(jExpressDir, UpdaterJarFilename);
      File newUpdaterJar = new File(jExpressDir, NewUpdaterJarFilename);
      log("update dir: " + updateDir);
      log("updated updater jar filename: " + updaterJar.getPath());
      log("new updater jar filename: " + newUpdaterJar.getPath());
      if (updaterJar.exists()) {
        log("new updater found");
        // the running updater jar can't be replaced yet,
        // so move the new updater aside; it is swapped in
        // later by updateUpdater()
        try {
          // The stale target is removed first because File.renameTo may fail when the destination
          // already exists on some platforms.
          if (newUpdaterJar.exists()) {
            newUpdaterJar.delete();
          }
          updaterJar.renameTo(newUpdaterJar);
          if (newUpdaterJar.exists()) {
            // These two existence checks only log whether the rename actually moved the file.
            log(newUpdaterJar.getPath() + " exists");
          }
          if (updaterJar.exists()) {
            log(updaterJar.getPath() + " exists");
          }
          // Read back by needToUpdateUpdater to decide whether the swap thread must run.
          getPropertyList().setBooleanProperty("newUpdater",true);
          log("new updater updated");
        }
        catch (Exception e) {
          ok = false;
          getPropertyList().setBooleanProperty("filesUpdatedOk",ok);
          getPropertyList().setBooleanProperty("newUpdater",false);
          String lastError = getPropertyList().getProperty("lastError","");
          if (lastError == null || lastError.length() <= 0) {
            // Any failure on this path is reported as a full disk unless a more specific error was
            // already recorded.
            getPropertyList().setProperty("lastError",CustomUpdater.getLocalizedString("DiskFull"));
          }
          logError(e);
          // it probably didn't exist, but just in case
          newUpdaterJar.delete();
        }
      }
      else {
        // may exist from previous update that failed afterwards
        newUpdaterJar.delete();
        log("updater is not new");
        // Cleared so that needToUpdateUpdater returns false and no swap is attempted.
        getPropertyList().setBooleanProperty("newUpdater",false);
      }
    }

    return ok;
  }

  /**
   * Starts the swap thread at most once. It does nothing while a swap is running or while the
   * semaphore file exists, and it creates the semaphore before starting the thread so that an exit
   * racing with it waits.
   */
  protected void updateUpdater() {
    // don't restart the thread to update updater
    // after it just finished
    if (!updatingUpdater) {
      try {
        if (semaphoreFile == null) {
          File jExpressDir = new File(programDir, "JExpress");
          semaphoreFile = new File(jExpressDir, UpdatingUpdaterSemaphore);
        }
        if (!semaphoreFile.exists()) {
          FileSystem.createEmptyFile(semaphoreFile);

          // The flag is set here as well as in the thread, so an exit() called right after this
          // method returns already waits for the swap.
          updatingUpdater = true;
          log("updatingUpdater: " + updatingUpdater);
          log("semaphore file exists: " + semaphoreFile.exists());
          log("starting thread to update updater");
          new UpdateUpdater().start();
          log("thread started to update updater");
        }
      }
      catch (Exception e) {
        logError(e);
      }
    }
  }

  /**
   * These lazily created, Vector-backed lists return the same instance on every call, so callers
   * fill and read one shared list per updater.
   */
  protected List getFilesToUpdate() {
    if (filesToUpdate == null) {
      filesToUpdate = new Vector();
    }
    return filesToUpdate;
  }

  protected List getFilesToRemove() {
    if (filesToRemove == null) {
      filesToRemove = new Vector();
    }
    return filesToRemove;
  }

  protected List getNewJarFiles() {
    if (newJarFiles == null) {
      newJarFiles = new Vector();
    }
    return newJarFiles;
  }

  protected static String getProperty(String name) {
    // A missing property reads as an empty string rather than null.
    return getProperty(name,"");
  }

  protected static String getProperty(String name, String defaultValue) {
    return properties.getProperty(name,defaultValue);
  }

  protected static boolean getBooleanProperty(String name, boolean defaultValue) {
    return properties.getBooleanProperty(name,defaultValue);
  }

  protected static int getIntProperty(String name) {
    return properties.getIntProperty(name);
  }

  protected static void setBooleanProperty(String name, boolean value) {
    properties.setBooleanProperty(name,value);
  }

  protected static Updater getUpdater() {
    return updater;
  }

  /**
   * Returns the parent of the default temp directory, or an empty string when TempFiles has none;
   * for example, a default of /tmp/upd yields /tmp.
   */
  protected String getTempDirectory() {
    String dir = "";
    File tempDir = TempFiles.getDefaultDirectory();
    if (tempDir != null) {
      dir = tempDir.getParent();
    }
    return dir;
  }

  /**
   * A temp copy that already exists is reused; otherwise the resource is copied to the path
   * TempFiles assigns. The result tells whether the file is present afterwards.
   */
  protected boolean extractFile(String filename) {
    File tempFile = TempFiles.getFile(filename);
    boolean loaded = tempFile.exists();
    if (!loaded) {
      String tempFilename = tempFile.getPath();
      loaded = getResourceAsFile(filename,tempFilename);
    }
    return loaded;
  }

  protected boolean getResourceAsFile(String filename) {
    return getResourceAsFile(filename, null);
  }

  /**
   * With a null target name, the resource is written to a file with the same relative name. The
   * stream is closed here as well, since getFile closes it only when copying succeeds.
   */
  protected boolean getResourceAsFile(String filename, String tempFilename) {
    boolean loaded = false;
    // can be overridden to change filename
    if (tempFilename == null) {
      tempFilename = filename;
    }
    InputStream stream = getResourceAsStream(filename);
    if (stream != null) {
      loaded = getFile(tempFilename,stream);
    }
    if (stream != null) {
      try {
        stream.close();
      }
      catch (IOException ioe) {
        logError(ioe);
      }
    }
    return loaded;
  }

  /**
   * Looks in DataFinder first and falls back to LangUtilities. When both return null, the last
   * exception LangUtilities recorded is logged.
   */
  protected static InputStream getResourceAsStream(String filename) {
    InputStream stream = DataFinder.getStream(filename);
    if (stream == null) {
      stream = LangUtilities.getResourceAsStream(filename);
    }
    if (stream == null) {
      log(LangUtilities.getLastException());
    }
    return stream;
  }

  /**
   * Writes the resource, passed through the line-ending filter, to a file with the same name;
   * failures are logged and give false.
   */
  protected boolean getFile(String filename) {
    boolean loaded = false;
    try {
      InputStream stream = null;
      stream = getFileStream(filename);
      if (stream != null) {
        loaded = getFile(filename,stream);
        stream.close();
      }
    }
    catch (Exception e) {
      logError(e);
    }
    return loaded;
  }

  /**
   * Copies in blocks of up to 50000 bytes until read returns -1, yielding after every 10th block
   * (about 500 KB) so the GUI can repaint. A null stream throws NullPointerException. Any I/O
   * exception is logged and returns false.
   */
  protected boolean getFile(String filename, InputStream inputStream) {
    boolean loaded = false;
    if (inputStream != null) {
      try {
        final int MaxBlockSize = 50000;
        final int YieldInterval = 10;
        byte [] b = new byte[MaxBlockSize];
        FileOutputStream fos = new FileOutputStream(filename);
        int bytesRead = 0;
        int blockNumber = 0;
        bytesRead = inputStream.read(b);
        while (bytesRead > 0) {
          fos.write(b, 0, bytesRead);
          bytesRead = inputStream.read(b);
          // yield to the gui, e.g. for the animation
          if ((++blockNumber % YieldInterval) == 0) {
            Thread.yield();
          }
        }

        fos.close();
        inputStream.close();

        loaded = true;
      }
      catch (Exception e) {
        logError(e);
        loaded = false;
      }
      if (!loaded) {
        log("Unable to load " + filename);
      }
      return loaded;
    }
    else {
      throw new NullPointerException();
    }
  }

  /**
   * Returns null when the resource is missing or wrapping it fails; the exception is logged here
   * rather than passed to the caller.
   */
  protected InputStream getFileStream(String filename) throws Exception {
    InputStream stream = null;
    LineEndingInputFilter inputStream = null;
    try {
      stream = getResourceAsStream(filename);
      if (stream != null) {
        inputStream = new LineEndingInputFilter(filename,stream);
      }
    }
    catch (Exception e) {
      logError(e);
    }
    return inputStream;
  }

  protected void setUpdaterStatus(boolean ok) {
    // Read back through getFullUpdateOk, which feeds the exit code.
    setBooleanProperty("fullUpdateOk",ok);
    log("fullUpdateOk " + ok);
  }

  /**
   * Counts as an automatic update when a Java main class is configured or a non-Java application
   * is to be started.
   */
  protected boolean autoUpdater() {
    boolean auto = false;
    String programClass = getProperty("programClass","");
    if (programClass != null && programClass.length() > 0) {
      auto = true;
    }
    else if (getBooleanProperty("startNonJavaApp",false)) {
      auto = true;
    }
    log("auto updater: " + auto);
    return auto;
  }

  protected String getLanguage() {
    return Localize.strings().getLanguage();
  }

  protected PropertyList getPropertyList() {
    return properties;
  }

  /**
   * The dialog is built and shown on the Swing event thread, and exitUpdater is called after
   * setVisible returns. The shutdown then runs on its own thread instead of the event thread.
   */
  public void fatalError(final String errorMessage) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        List note = new Vector();
        note.add(errorMessage);
        NoteDialog dialog = new NoteDialog();
        dialog.setNote(note);
        dialog.setIconName("error-valbeza.png");
        dialog.setOkLabel("OK");
        dialog.createPanel();
        dialog.setColors(getTextColor(),getBackgroundColor());
        dialog.setVisible(true);
        exitUpdater();
      }
    });
  }

  protected void removeUpdateDir() {
    if (updateDir == null) {
      updateDir = getProperty("updateDir",null);
    }
    // Nothing is removed when neither the field nor the property names a directory.
    if (updateDir != null) {
      log("deleting temporary directory " + updateDir);
      FileSystem.removeDirectory(new File(updateDir));
      log("temporary directory deleted");
    }
  }

  protected String extendUrl(String baseUrl, String urlExtension) {
    String newUrl = baseUrl;
    if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
      newUrl = "http://" + baseUrl;
    }

    if (!newUrl.endsWith("/")) {
      newUrl += "/";
    }
    newUrl = newUrl + urlExtension;

    // replace any spaces with url-correct spaces
    int spacePosition = newUrl.indexOf(' ');
    // The index is searched again after each replacement because the string grows by two
    // characters every time.
    while (spacePosition != -1) {
      String startOfUrl = newUrl.substring(0,spacePosition);
      String restOfUrl = newUrl.substring(spacePosition + 1);
      newUrl = startOfUrl + "%20" + restOfUrl;
      spacePosition = newUrl.indexOf(' ');
    }
    return newUrl;
  }

  // call this before any of the other log calls
  protected static void startLog() {
    // The null check is not synchronized, so two threads logging for the first time at once could
    // each create a Log.
    if (updateLog == null) {
      updateLog = new Log("updater.log");
    }
  }

  /**
   * Each logging method calls startLog first, so the log exists whichever one runs first.
   */
  protected static void log(String message) {
    startLog();
    updateLog.write(message);
  }

  protected static void log(Exception e) {
    startLog();
    updateLog.write(e);
  }

  protected static void log(String message, Exception e) {
    log(message);
    log(e);
  }

  /**
   * The error variants write to updater.log and also to the shared ErrorLog.
   */
  protected static void logError(String message) {
    log(message);
    ErrorLog.getLog().write(message);
  }

  protected static void logError(Exception e) {
    startLog();
    updateLog.write(e);
    ErrorLog.getLog().write(e);
  }

  protected static void logError(Throwable e) {
    startLog();
    updateLog.write(e);
    ErrorLog.getLog().write(e);
  }

  protected static void logError(String message, Throwable e) {
    startLog();
    updateLog.write(message);
    updateLog.write(e);
    ErrorLog.getLog().write(message);
    ErrorLog.getLog().write(e);
  }

  protected boolean getFullUpdateOk() {
    // A missing property counts as success; only an explicit false makes exit return -1.
    boolean fullUpdateOk = getBooleanProperty("fullUpdateOk",true);
    log("fullUpdateOk: " + fullUpdateOk);
    return fullUpdateOk;
  }

  protected boolean updateDone() {
    // Set to true by UpdateUpdater; closeUpdater asks the user before quitting while this is still
    // false.
    boolean updateDone = getBooleanProperty("finishedUpdate",false);
    log("finishedUpdate: " + updateDone);
    return updateDone;
  }

  protected boolean needToUpdateUpdater() {
    boolean newUpdater = getBooleanProperty("newUpdater",false);
    log("needToUpdateUpdater: " + newUpdater);
    return newUpdater;
  }

  protected JPanel getLogoPanel() {
    return gui.getLogoPanel();
  }

  protected JPanel getUpdaterPanel() {
    return gui.getUpdaterPanel();
  }

  /**
   * Comes from the installImageFilename property and is computed only once.
   */
  protected String getImageFilename() {
    if (updateImageFilename == null) {
      updateImageFilename = getImageFilename("installImageFilename");
    }
    return updateImageFilename;
  }

  /**
   * Normalises both slash styles to the platform separator before taking the last path element, so
   * "images\logo.png" gives "logo.png". Returns null when the property is empty.
   */
  protected String getImageFilename(String propertyName) {
    String imageFilename = null;
    String path = getProperty(propertyName);
    if (path != null && path.length() > 0) {
      path = path.trim();
      path = path.replace('\\',File.separatorChar);
      path = path.replace('/',File.separatorChar);
      File imageFile = new File(path);
      imageFilename = imageFile.getName();
      log(propertyName + ": " + imageFilename);
    }
    return imageFilename;
  }

  /**
   * Returns null when the property is absent, so callers can keep their own colour. Otherwise the
   * stored int goes to Color(int), which reads bits 16 to 23 as red; a value of 16711680
   * (0xFF0000) becomes pure red.
   */
  protected Color getTextColor() {
    Color textColor = null;
    if (getPropertyList().getProperty("textColor") != null) {
      int colorValue = getPropertyList().getIntProperty("textColor",DefaultTextColor.getRGB());
      textColor = new Color(colorValue);
    }
    return textColor;
  }

  protected Color getBackgroundColor() {
    Color backgroundColor = null;
    if (getPropertyList().getProperty("backgroundColor") != null) {
      int colorValue = getPropertyList().getIntProperty("backgroundColor",DefaultBackgroundColor.getRGB());
      backgroundColor = new Color(colorValue);
    }
    return backgroundColor;
  }

  protected Color getProgressBarColor() {
    Color progressBarColor = null;
    if (getPropertyList().getProperty("progressBarColor") != null) {
      int colorValue = getPropertyList().getIntProperty("progressBarColor",DefaultProgressBarColor.getRGB());
      progressBarColor = new Color(colorValue);
    }
    return progressBarColor;
  }

  /**
   * Returns true when the update should stop. In silent mode there is no prompt; otherwise the
   * user is asked, and StopNow is offered as the default answer.
   */
  protected boolean cancelUpdate() {
    boolean exit = false;

    if (getBooleanProperty("silentUpdater",false)) {
      // no one to ask in a silent update
      exit = true;
    }
    else {
      List note = new Vector();
        String question = CustomUpdater.getLocalizedString("IncompleteUpdate");
        note.add(question);
        String title = CustomUpdater.getLocalizedString("Warning");
        String message = CustomUpdater.getLocalizedString("WantToStopUpdate");
        String yesLabel = CustomUpdater.getLocalizedString("StopNow");
        String noLabel = CustomUpdater.getLocalizedString("Continue");
        String defaultAnswer = yesLabel;
        exit = (new UserNotices()).ask(title,message,note,yesLabel,noLabel,defaultAnswer);
    }
    return exit;
  }

  protected void abortUpdater() {
    // The auto-update case is only logged; unlike shutDownUpdater, this path never starts the
    // program.
    if (autoUpdater()) {
      log("aborting without starting program");
    }
    // if a program was started, its timers take care of exiting
    if (exitTimer != null || programTimer != null) {
      log("waiting to exit");
    }
    else {
      log("starting to exit");
      exit();
    }
  }

  protected void exitUpdater() {
    // Runs the shutdown on a separate thread so the caller, which may be the Swing event thread,
    // is not blocked by the launch or by exit's waiting loop.
    ExitThread exit = new ExitThread();
    exit.start();
  }

  /**
   * Shuts the updater down and ends the process with System.exit. The exit code is 0 on success
   * and -1 when fullUpdateOk or filesUpdatedOk is false, so callers can detect a failed update.
   */
  protected void exit() {
    if (gui != null) {
      gui.hide();
    }
    // don't exit while updating updater
    if (updatingUpdater) {
      if (semaphoreFile == null) {
        File jExpressDir = new File(programDir, "JExpress");
        semaphoreFile = new File(jExpressDir, UpdatingUpdaterSemaphore);
      }
      // loop until done updating the updater
      while (updatingUpdater || (semaphoreFile.exists())) {
        // UpdateUpdater clears the flag and deletes the semaphore before calling exit itself, so
        // this loop ends after the swap; it waits for as long as the semaphore file remains.
        ThreadManager.sleepSeconds(1);
      }
      log("updating updater finished: " + !updatingUpdater);
      log("semaphore file exists: " + semaphoreFile.exists());
    }
    // Temp files are removed before the process ends, whatever the update result.
    TempFiles.delete();
    // don't free the gui resources if a program was started
    if (!runningProgram && gui != null) {
      log("disposing of resources");
      gui.freeResources();
    }
    int exitValue = 0;
    // For example, fullUpdateOk true but filesUpdatedOk false still gives -1.
    if (!getFullUpdateOk() || !getBooleanProperty("filesUpdatedOk",true)) {
      // report the failure in the exit code
      exitValue = -1;
    }
    log("exiting with result code: " + exitValue);
    System.exit(exitValue);
  }

  protected boolean startProgram() {
    return startProgram(false);
  }

  /**
   * Returns false, with runningProgram reset, when the hook refuses, when the needed class name or
   * executable is empty, or when the launch throws. nowExiting is only passed to okToStartProgram.
   */
  protected boolean startProgram(boolean nowExiting) {
    boolean started = true;
    if (okToStartProgram(nowExiting)) {
      try {
        runningProgram = true;
        // startNonJavaApp selects the external executable named by autoUpdateExec; otherwise the
        // programClass main class is run in a JVM.
        boolean startJavaApp = !getBooleanProperty("startNonJavaApp",false);
        String className = getMainClassName();
        String nonJavaAppExecutable = getPropertyList().getProperty("autoUpdateExec");
        log("start java app: " + startJavaApp);
        log("non java app exec: " + getPropertyList().getProperty("autoUpdateExec"));
        if (startJavaApp) {
          if (className != null && className.length() > 0) {
            runJavaProgram(className);
          }
          else {
            runningProgram = false;
            started = false;
            logError("Main Class not defined");
          }
        }
        else {
          if (nonJavaAppExecutable != null && nonJavaAppExecutable.length() > 0) {
            runNonJavaProgram(nonJavaAppExecutable);
          }
          else {
            runningProgram = false;
            started = false;
            logError("Non java app executable not defined");
          }
        }
      }
      catch (Exception e) {
        runningProgram = false;
        started = false;
        logError(e);
      }
    }
    else {
      runningProgram = false;
      started = false;
    }
    return started;
  }

  // can override to add extra validations
  protected boolean okToStartProgram(boolean nowExiting) {
    boolean ok = true;
    log("ok to start app: " + ok);
    return ok;
  }

  protected boolean isOpaque() {
    return gui.isOpaque();
  }

  /**
   * The staged jar is looked up under programDir's JExpress directory.
   */
  protected File getNewUpdaterFile() {
    File jExpressDir = new File(programDir, "JExpress");
    return new File(jExpressDir, NewUpdaterJarFilename);
  }

  /**
   * Reads packageVersion from JExpress/version.txt, resolved against the working directory; any
   * failure gives null.
   */
  private String getCurrentVersion() {
    String version = null;
    try {
      File versionFile = new File("JExpress", "version.txt");
      PropertyList properties = new PropertyList();
      properties.load(versionFile);
      version = properties.getProperty("packageVersion");
    }
    catch (Exception e) {
      version = null;
    }
    return version;
  }

  /**
   * Resolves a relative executable against the programDir property, resets its permissions on Unix
   * and builds a command line from it, the commandLineArgs property and the program arguments. The
   * GUI is hidden after 2 s and the process exits 5 s after the launch. For example, "bin\app.exe"
   * with programDir "C:\Prog" becomes "C:\Prog\bin\app.exe".
   */
  private synchronized void runNonJavaProgram(String nonJavaExePathname) {
    try {
      boolean executablePathnameIncludesDir = false;
      String programDirectory = getProperty("programDir","");
      String nonJavaExecutableFilename = nonJavaExePathname;

      log("non java executable: " + nonJavaExePathname);
      if (OS.isWindows()) {
        // On Windows a path counts as absolute when it contains a drive separator such as ":\" or
        // starts with a separator.
        if (nonJavaExecutableFilename.indexOf(":" + File.separator) >= 0 || nonJavaExecutableFilename.startsWith(File.separator)) {
          executablePathnameIncludesDir = true;
        }
      }
      else {
        if (nonJavaExecutableFilename.startsWith(File.separator)) {
          executablePathnameIncludesDir = true;
        }
      }

      if (!executablePathnameIncludesDir) {
        String programDir = programDirectory;
        if (!programDir.endsWith(File.separator)) {
          programDir += File.separator;
        }
        nonJavaExecutableFilename = programDir + nonJavaExePathname;
        log("full non java executable: " + nonJavaExecutableFilename);
      }

      if (OS.isUnix()) {
        String fullAccess = "0754";
        // need to reset the permissions because it doesn't survive
        // file transfers
        UnixCommands.chmod(fullAccess,nonJavaExecutableFilename);
        log("set executable permissions for " + nonJavaExecutableFilename);
      }

      // append any command line arguments
      String commandLine = nonJavaExecutableFilename;
      // A path with spaces is wrapped in quotes unless already quoted; "/opt/my app/run" becomes
      // "\"/opt/my app/run\"".
      if (commandLine.indexOf(" ") != -1 && !commandLine.startsWith("\"")) {
        commandLine = "\"" + commandLine + "\"";
      }
      String commandLineProperty = getProperty("commandLineArgs","");
      if (commandLineProperty.length() > 0) {
        commandLine += " " + commandLineProperty.trim();
      }
      // Each argument is trimmed, quoted if it contains a space, and skipped if empty.
      for (int i = 0; i < programArgs.length; i++) {
        String arg = programArgs[i].trim();
        // check if there are any spaces in file or path
        if (arg.indexOf(" ") != -1 && !arg.startsWith("\"")) {
          arg = "\"" + arg + "\"";
        }
        if (arg.length() > 0) {
          commandLine = commandLine + " " + arg;
        }
      }

      // need to clear any temp files so they're not locked
      TempFiles.delete();
      // The hide timer is scheduled before the launch so the window disappears even if starting
      // the program is slow.
      startHideTimer();
      log("Starting: \"" + commandLine + "\"");
      Exec.startAppWithoutWaiting(commandLine);
      log("Program launched: " + commandLine);
      // When the launch throws, no exit timer is created and exiting is left to the caller.
      startExitTimer();
    }
    catch (Exception e) {
      runningProgram = false;
      logError(e);
      log(e.getMessage());
    }
    boolean exit = (exitTimer == null);
    log("ready to exit: " + exit);
  }

  /**
   * Same two modes as the seven-argument runJavaProgram: with trackConversions, a start notice is
   * sent and the program is run on a thread watched by ProgramTimer; otherwise the JRE is executed
   * directly, with hide and exit timers.
   */
  private synchronized void runNonJavaProgram(String programName, String iconPathname, String command, String classpath, String launchParameters, File programDirectory, boolean showOutputWindow) {
    runningProgram = true;
    try {
      if (getBooleanProperty("trackConversions",false)) {
        new JExpressConvertAPI(programName,updateUrl,"start");
        log("Starting program");
        javaProgramThread = new JavaProgramThread(programName, iconPathname, command, classpath, launchParameters, programDirectory, showOutputWindow);
        javaProgramThread.start();
        startProgramTimer(programName,updateUrl);
      }
      else {
        startHideTimer();
        JRE.execJRE(programName, iconPathname, command, classpath, launchParameters, programDirectory, showOutputWindow);
        log("Program launched: " + runningProgram);
        startExitTimer();
      }
    }
    catch (Exception e) {
      runningProgram = false;
      logError(e);
      log(e.getMessage());
    }
  }

  /**
   * Builds the command from the main class, the commandLineArgs property and the quoted program
   * arguments. It reads the directory, classpath, JVM parameters, name, icon and console flag from
   * properties, then hands everything to the seven-argument overload.
   */
  private synchronized void runJavaProgram(String className) {
    runningProgram = true;
    try {
      String commandLine = className;
      // append any command line arguments
      String commandLineProperty = getProperty("commandLineArgs","");
      if (commandLineProperty.length() > 0) {
        commandLine += " " + commandLineProperty.trim();
      }
      for (int i = 0; i < programArgs.length; i++) {
        String arg = programArgs[i].trim();
        // check if there are any spaces in file or path
        if (arg.indexOf(" ") != -1 && !arg.startsWith("\"")) {
          arg = "\"" + arg + "\"";
        }
        if (arg.length() > 0) {
          commandLine = commandLine + " " + arg;
        }
      }
      String programDirectory = getProperty("programDir","");
      String classpath = getProperty("userClasspath");
      String launchParameters = getProperty("jvmParameters");
      String programName = getProperty("programName","");
      String programIcon = getProperty("programIcon","");
      boolean showOutputWindow = getBooleanProperty("useJavaConsole",false);
      log("Running: \"" + commandLine + "\" in directory \"" + programDirectory + "\" with classpath of \"" + classpath + "\" using jvm parameters \"" + launchParameters + "\"");
      if (programName != null && programName.length() > 0) {
        log("program name: " + programName);
      }
      if (programIcon != null && programIcon.length() > 0) {
        // use the icon in the program directory if it's there
        File iconFile = new File(programDirectory,programIcon);
        if (iconFile.exists()) {
          programIcon = iconFile.getPath();
        }
        log("program icon: " + programIcon);
      }
      // delete all temp files so they're not locked
      TempFiles.delete();

      File programDir = new File(programDirectory);
      log("Classname: " + commandLine);
      if (classpath != null) {
        log("Local classpath: " + classpath);
      }

      runJavaProgram(programName, programIcon, commandLine, classpath, launchParameters, programDir, showOutputWindow);
    }
    catch (Exception e) {
      runningProgram = false;
      logError(e);
      log(e.getMessage());
    }
    boolean exit = (exitTimer == null);
    log("ready to exit: " + exit);
  }

  /**
   * With trackConversions, a start notice is sent, the program runs on JavaProgramThread and
   * ProgramTimer checks every second for its end. Otherwise execJRE is called, the GUI is hidden
   * after 2 s and the process exits 5 s later.
   */
  private synchronized void runJavaProgram(String programName, String iconPathname, String command, String classpath, String launchParameters, File programDirectory, boolean showOutputWindow) {
    runningProgram = true;
    try {
      if (getBooleanProperty("trackConversions",false)) {
        new JExpressConvertAPI(programName,updateUrl,"start");
        log("Starting program");
        javaProgramThread = new JavaProgramThread(programName, iconPathname, command, classpath, launchParameters, programDirectory, showOutputWindow);
        javaProgramThread.start();
        startProgramTimer(programName,updateUrl);
      }
      else {
        startHideTimer();
        JRE.execJRE(programName, iconPathname, command, classpath, launchParameters, programDirectory, showOutputWindow);
        log("Program launched: " + runningProgram);
        startExitTimer();
      }
    }
    catch (Exception e) {
      runningProgram = false;
      logError(e);
      log(e.getMessage());
    }
  }

  private void startHideTimer() {
    int delay = (int)(SecsToHide * OneSecond);
    hideTimer = new Timer();
    // Runs once, 2000 ms after scheduling.
    hideTimer.schedule(new HideTimer(),delay);
  }

  private void startProgramTimer(String programName, String updateUrl) {
    int startDelay = (int)(SecsToCheckProgram * OneSecond);
    int repeatDelay = OneSecond;
    programTimer = new Timer();
    // First check after 1000 ms, then every 1000 ms until ProgramTimer cancels itself.
    programTimer.schedule(new ProgramTimer(programName,updateUrl),startDelay,repeatDelay);
  }

  private void startExitTimer() {
    int startDelay = (int)(SecsToExit * OneSecond);
    exitTimer = new Timer();
    exitTimer.schedule(new ExitTimer(),startDelay);
  }

  /**
   * Unlike the one-shot variant, this one fires every second starting after one second and exits
   * only once the stop notice has finished sending.
   */
  private void startExitTimer(JExpressConvertAPI jcConvertAPI) {
    int startDelay = OneSecond;
    int repeatDelay = OneSecond;
    exitTimer = new Timer();
    exitTimer.schedule(new ExitTimer(jcConvertAPI),startDelay,repeatDelay);
  }

  /**
   * Strips only a trailing .class, so "app.Main.class" becomes "app.Main"; a null or unsuffixed
   * name is returned unchanged.
   */
  private String getMainClassName() {
    String className = getProperty("programClass");
    log("main classname: " + className);
    // strip a trailing .class extension
    if (className != null && className.endsWith(".class")) {
      className = className.substring(0,className.lastIndexOf('.'));
      log("stripped main classname: " + className);
    }
    return className;
  }

  private void closeUpdater() {
    boolean exit = true;
    // ask before stopping an unfinished update
    if (!updateDone()) {
      exit = cancelUpdate();
    }
    if (exit) {
      exitUpdater();
    }
  }

  /**
   * Backs up the running JExpressUpdater.jar as OldJExpressUpdater.jar, copies the staged jar over
   * it and deletes the staged copy. A failure sets filesUpdatedOk to false. Whatever happens, it
   * deletes the semaphore, clears updatingUpdater, sets finishedUpdate and calls exit.
   */
  private class UpdateUpdater extends Thread {
    public synchronized void run() {
      updatingUpdater = true;
      // new updater was already moved aside by saveNewUpdater()
      File newUpdaterJarFile = getNewUpdaterFile();
      if (newUpdaterJarFile.exists()) {
        try {
          log("starting to update updater");
          String newUpdaterDirname = newUpdaterJarFile.getParent();
          File oldUpdaterFile = new File(newUpdaterDirname, "OldJExpressUpdater.jar");
          File updaterJarFile = new File(newUpdaterDirname, UpdaterJarFilename);
          log("temp updater jar filename: " + oldUpdaterFile.getPath());
          log("updater jar filename: " + updaterJarFile.getPath());
          log("new updater jar filename: " + newUpdaterJarFile.getPath());
          TempFiles.delete();
          // remove any old updater left from an earlier update
          oldUpdaterFile.delete();
          log("temp updater jar file exists before updating updater: " + oldUpdaterFile.exists());
          FileSystem.copyFile(updaterJarFile, oldUpdaterFile);
          log("copied updater jar file to temp updater jar file exists: " + oldUpdaterFile.exists());
          FileSystem.copyFile(newUpdaterJarFile, updaterJarFile);
          log("copied new updater jar file to updater jar file exists: " + updaterJarFile.exists());
          newUpdaterJarFile.delete();
          log("finished updating updater");
        }
        catch (Exception e) {
          // a failed swap is reported in the exit code
          getPropertyList().setBooleanProperty("filesUpdatedOk",false);
          logError(e);
        }
      }
      else {
        log("new updater jar does not exist");
        // Nothing was staged, so newUpdater is cleared before continuing to exit.
        getPropertyList().setBooleanProperty("newUpdater",false);
      }
      if (semaphoreFile != null && semaphoreFile.exists()) {
        semaphoreFile.delete();
        log("removed semaphore file");
      }
      // Must be cleared before exit() runs, or exit's waiting loop would never end on this thread.
      updatingUpdater = false;
      setBooleanProperty("finishedUpdate",true);
      log("exiting after updater updated");
      Updater.this.exit();
    }
  }

  /**
   * Without a conversion API it exits on its first run. With one, it is scheduled repeatedly and
   * exits only after finishedNotice reports true.
   */
  private class ExitTimer extends TimerTask {
    JExpressConvertAPI jcConvertAPI = null;

    public ExitTimer() {
      log("exit timer started");
    }

    public ExitTimer(JExpressConvertAPI jcConvertAPI) {
      this.jcConvertAPI = jcConvertAPI;
      log("exit timer started");
    }

    public synchronized void run() {
      if (jcConvertAPI == null) {
        Updater.this.exit();
      }
      else {
        // keep polling until the conversion notice has been sent
        if (jcConvertAPI.finishedNotice()) {
          log("sent notice ok: " + jcConvertAPI.noticeSentOk());
          Updater.this.exit();
        }
        else {
          log("not finished");
        }
      }
    }
  }

  /**
   * Starts the program first when this is an automatic update, then exits at once unless a launch
   * timer is going to do it.
   */
  private class ExitThread extends Thread {
    public void run() {
      try {
        shutDownUpdater();
      }
      catch (Exception e) {
        logError(e);
        log(e.getMessage());
      }
    }

    private void shutDownUpdater() {
      if (autoUpdater()) {
        startProgram(true);
      }
      // if a program was started, its timers take care of exiting
      if (exitTimer != null || programTimer != null) {
        log("waiting to exit");
      }
      else {
        log("starting to exit");
        Updater.this.exit();
      }
    }
  }

  private class HideTimer extends TimerTask {
    public synchronized void run() {
      // Timer tasks run on the Timer's own thread, so hiding the window is passed to the Swing
      // event thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          gui.hide();
        }
      });
    }
  }

  /**
   * Polls once a second; when the tracked program thread is missing or has ended, it stops itself
   * and schedules the exit, sending a stop notice first if conversions are tracked.
   */
  private class ProgramTimer extends TimerTask {
    String programName;
    String updateUrl;

    public ProgramTimer(String programName, String updateUrl) {
      this.programName = programName;
      this.updateUrl = updateUrl;
    }

    public synchronized void run() {
      // wait until the java program has finished
      if (javaProgramThread == null || !javaProgramThread.isAlive()) {
        // the program has finished, so this check is not repeated
        cancel();
        if (getBooleanProperty("trackConversions",false)) {
          // report that the program stopped
          JExpressConvertAPI jcConvertAPI = new JExpressConvertAPI(programName, updateUrl, "stop");
          // runningProgram is reset only on the tracked path before the polling exit timer starts.
          runningProgram = false;
          log("Program finshed");
          startExitTimer(jcConvertAPI);
        }
        else {
          startExitTimer();
        }
      }
    }
  }

  /**
   * Runs JRE.execApp on its own thread; ProgramTimer treats the end of this thread as the end of
   * the program.
   */
  private class JavaProgramThread extends Thread {
    String programName;
    String programIcon;
    String cmd;
    String classpath;
    String jvmParameters;
    File dir;
    boolean useJavaConsole;
    public JavaProgramThread(String programName, String programIcon, String cmd, String classpath, String jvmParameters, File dir, boolean useJavaConsole) {
      this.programName = programName;
      this.programIcon = programIcon;
      this.cmd = cmd;
      this.classpath = classpath;
      this.jvmParameters = jvmParameters;
      this.dir = dir;
      this.useJavaConsole = useJavaConsole;
    }
    public void run() {
      try {
        JRE.execApp(programName, programIcon, cmd, classpath, jvmParameters, dir, useJavaConsole);
      }
      catch (Exception e) {
        // A launch failure clears runningProgram; the thread then ends, and ProgramTimer goes on
        // to schedule the exit.
        runningProgram = false;
        logError(e);
        log(e.getMessage());
      }
    }
  }
}
