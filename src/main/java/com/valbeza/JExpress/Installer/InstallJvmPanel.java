/*
 * Copies a JVM that an earlier step left in a temporary directory into its configured install
 * directory, then records where it now lives. When nativeJvmInstalledInTemp is true, entering the
 * panel starts a Swinger that runs setupForInstallFiles and copyJvmToAppDir off the UI thread. On
 * success it advances. On failure it sets installSuccessful to false and either jumps to the last
 * active panel (silent install) or enables Next, whose listener makes that jump. copyJvmToAppDir
 * resolves the target, copies or self-extracts the JVM, checks for a launcher, and then writes
 * native.properties and, on Windows, registry entries.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;

public class InstallJvmPanel extends StatusPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

   // TODO: if canceled before copying is complete, then uninstall partial jvm

   private final static boolean debugging = false;

   /**
    * Parent registry key under which addRegistryEntry creates one subkey per version string,
    * joined to it with File.separator.
    */
   private final static String JREKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\Java Runtime Environment";

   /**
    * Set by setupForInstallFiles from applicationDirectory, or to the current directory for a
    * multiple-directory install; otherwise it stays null and setup fails.
    */
   private File directory;
   private boolean canceled;
   /**
    * True when there is no JVM to move (set in the constructor) or once moveToNextPanel runs; isOk
    * returns it and reset clears it so a later entry repeats the work.
    */
   private boolean panelFinished = false;
   /**
    * Read in swingBefore, so it governs whether setupForInstallFiles shows error popups during the
    * background step.
    */
   private boolean silentInstall = false;
   private boolean jvmInTempDir = false;
   /**
    * Becomes true only after a failed copy; until then JvmActionListener ignores Next clicks.
    */
   private boolean nextButtonEnabled = false;
   private String progressMessage = "";

   /** Creates a new instance of InstallJvmPanel */
   public InstallJvmPanel(PropertyList props) {
      super(props);
      // The panel has work only if an earlier step put a native JVM in a temp directory; in that
      // case it starts unfinished and its label names the JVM.
      panelFinished = !getPropertyList().getBooleanProperty("nativeJvmInstalledInTemp", false);
      if (panelFinished)
         progressMessage = Localize.strings().getString("InstallingFiles");
      else {
         String jvmName = getPropertyList().getProperty("jvmName");
         progressMessage = Localize.strings().getString("Installing", jvmName);
      }
      progressBarLabel.setText(progressMessage);
   }

   /**
    * Three cases: already finished, so move on; no JVM in temp, so mark finished and move on;
    * otherwise start the background copy and return at once.
    */
   @Override
   public synchronized void enter() {
      // Start installing when we enter the panel...
      if (panelFinished)
         showNextPanel();
      else if (!getPropertyList().getBooleanProperty("nativeJvmInstalledInTemp", false))
         moveToNextPanel();
      else {
         new JvmSwinger().execute();
      }
   }

   /**
    * Splits the work into UI-thread setup (swingBefore), background copying (workInBackground) and
    * UI-thread navigation (swingAfter); ok carries the result from the second to the third.
    */
   private class JvmSwinger extends Swinger {
      private boolean ok;

      @Override
      public void swingBefore() {
         updateProgressBarLabel(progressMessage);
         silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
         if (getNextButton() != null) {
            // This listener acts only once nextButtonEnabled is true, which happens only on the
            // failure path in swingAfter.
            JvmActionListener listener = new JvmActionListener();
            getNextButton().addActionListener(listener);
         }
      }

      @Override
      public void workInBackground() {
         // Copying is skipped when the directory cannot be resolved; both steps report failure
         // through their return value rather than by throwing.
         ok = setupForInstallFiles();
         if (ok)
            ok = copyJvmToAppDir();
      }

      @Override
      public void swingAfter() {
         // assuming everything is ok, automatically progress on
         if (ok)
            moveToNextPanel();
         else { // not ok
            // TODO: undo any changes, stop install, uninstall any partial install
            getPropertyList().setBooleanProperty("installSuccessful", false);

            String message = Localize.strings().getString("UnableToGetFiles");
            Installer.getInstaller().logError(message);
            updateProgressBarLabel(message);

            // A silent install has no user to press Next, so it jumps straight to the last active
            // panel.
            if (getPropertyList().getBooleanProperty("silentInstall", false)) {
               log("silent install; moving to last active panel");
               showLastActivePanel();
            }
            else {
               // Lets the user acknowledge the failure; the Next click then goes through
               // JvmActionListener to the last active panel.
               nextButtonEnabled = true;
               setNextButtonEnabled(nextButtonEnabled);
            }
         }
      }
   }

   @Override
   public boolean isOk() {
      return panelFinished;
   }

   @Override
   public void userCanceled() {
      canceled = true;
      log("canceled jvm install");
   }

   private class JvmActionListener implements ActionListener {
      @Override
      public synchronized void actionPerformed(ActionEvent ae) {
         // Reacts only to the Next button, and only after a failed copy has enabled it; earlier
         // clicks are logged and dropped.
         if (ae.getSource() == getNextButton()) {
            if (isNextButtonEnabled()) {
               log("next button clicked; moving to last active panel");
               showLastActivePanel();
            }
            else {
               log("next button clicked but ignored");
            }
         }
      }
   }

   @Override
   public boolean isNextButtonEnabled() { return nextButtonEnabled; }

   @Override
    public int getPanelProgressShares() {
      // One progress share when a JVM must be moved from the temp directory, zero otherwise.
      int shares = 0;
      if (getPropertyList().getBooleanProperty("nativeJvmInstalledInTemp", false))
         shares++;
      return shares;
   }

   @Override
   public int getEstimatedTime() {
      int time = 0;
      // Only include a JVM uncompression time estimate if the JVM is in the temp directory
      if (getPropertyList().getBooleanProperty("nativeJvmInstalledInTemp", false))
         time = 60;
      return time;
   }

   /**
    * Marks the panel done before leaving, so isOk reports true and a later enter goes straight to
    * the next panel.
    */
   private void moveToNextPanel() {
      panelFinished = true;
      showNextPanel();
   }

   /**
    * Checks that properties exist and resolves directory. It returns false on the first problem
    * after logging it and, unless silent, showing a popup.
    */
   private boolean setupForInstallFiles() {
      boolean ok = true;

      // make sure we have properties
      if (getPropertyList() == null) {
         if (!silentInstall)
            InstallerPopups.noteError(Localize.strings().getString("NoProperties"));
         ok = false;
         gotError("No properties");
      }

      // get application directory from applicationDirectory property
      if (ok) {
         String appDir = getPropertyList().getProperty("applicationDirectory");
         if (appDir != null)
            directory = new File(appDir);
         if (directory == null) {
            // With several target directories no single application directory is required, so the
            // current directory is used.
            if (CustomInstaller.multipleDirInstall())
               directory = new java.io.File(".");
            else {
               // directory is null and files are to be installed in a single dir: bad
               if (!silentInstall)
                  InstallerPopups.noteError(Localize.strings().getString("NoAppDir"));
               ok = false;
               gotError("No application directory");
            }
         }
      }

      return ok;
   }

   /**
    * Resolves the target from predefinedJvmInstallDir, installs and verifies the JVM there, and on
    * success points nativeJvmHomeDir at it. Any exception returns false after logging. Example:
    * applicationDirectory /opt/app with [$AppDir]javainstall/winjre gives
    * /opt/app/javainstall/winjre and sets jvmInstallSubdir to javainstall/winjre.
    */
   boolean copyJvmToAppDir() {
      File installDir = null;
      boolean ok = true;

      String appDir = getPropertyList().getProperty("applicationDirectory");
      String jvmHomeDir = getPropertyList().getProperty("nativeJvmHomeDir"); // eg, c:/temp/[nativeInstallDir]/winjrenb/j2re1.6.0_-2
      String predefinedDir = getPropertyList().getProperty("predefinedJvmInstallDir"); // eg, [$AppDir]javainstall/winjre
      log("about to copy jvm to " + predefinedDir);

      // The dir string may begin with a "[$AppDir]" or "[$ProgFilesDir]" directive;
      // substitute the matching directory for it
      if (predefinedDir.startsWith("[$AppDir]")) {
         int indexOf = predefinedDir.indexOf("[$AppDir]");
         // The startsWith test makes indexOf 0 here, so subdir is everything after the tag.
         if (indexOf >= 0) {
            // find what's after the "[$AppDir]" tag
            String subdir = predefinedDir.substring(indexOf + "[$AppDir]".length()); // get something like javainstall/winjre
            installDir = new File(appDir, subdir);
            getPropertyList().setProperty("jvmInstallSubdir", subdir);
         }
      }
      else if (predefinedDir.startsWith("[$ProgFilesDir]")) {
         int indexOf = predefinedDir.indexOf("[$ProgFilesDir]");
         if (indexOf >= 0) {
            // find what's after the "[$ProgFilesDir]" tag
            String subdir = predefinedDir.substring(indexOf + "[$ProgFilesDir]".length()); // get something like javainstall/winjre
            String programManagerDirectory = WindowsDirs.getProgramManagerDirectory();
            // Unlike the [$AppDir] branch, this one does not record jvmInstallSubdir.
            installDir = new File(programManagerDirectory, subdir); // eg c:\Program Files\javainstall\winjre
         }
      }

      // no directive, so use the dir string as is
      if (installDir == null) {
         // The string is used unchanged; a relative path resolves against the working directory.
         installDir = new File(predefinedDir);
      }

      log("jvm dir name: " + installDir.getPath());

      // canonicalize, e.g., make "/Applications/Library/JVM/" to "/Applications/Library/JVM":
      String name;
      // getCanonicalPath can throw IOException; the fallback absolute path leaves links and dot
      // segments unresolved.
      try { name = installDir.getCanonicalPath(); }
      catch (Exception e) { name = installDir.getAbsolutePath(); }
      log("normalized jvm dir name: " + name);

      installDir = new File(name);
      // The mkdirs result is not checked; if creation fails, the copy throws or the launcher check
      // fails later.
      installDir.mkdirs(); // make sure it's there
      log("created jvm dir");

      // installing in win/unix
      try {
         // Windows and macOS get an unpacked JVM tree to copy; other systems get a self-extracting
         // file that must be run inside the target directory.
         if (OS.isWindows() || OS.isMacOsX()) {
            FileSystem.copyDirectory(jvmHomeDir, installDir);
            log("copied jvm files from " + jvmHomeDir);
            if (OS.isMacOsX()) {
               log("changing permissions for jvm dir");
               UnixCommands.chmod("-R 0755", installDir.getPath());
               log("changed permissions to 0755 in " + installDir.getPath());
            }
         }
         else { // Unix/Linux/Solaris

            // copy the JVM self-extractor
            String extractorName = getPropertyList().getProperty("jvmSelfExtractor");
            File from = new File(jvmHomeDir, extractorName);
            File to = new File(installDir, extractorName);
            log("copying jvm self-extractor from " + from.getPath() + " to " + to.getPath());
            FileSystem.copyFile(from, to);
            log("copied jvm self-extractor");
            // After this delete, the copy in installDir is the only extractor left.
            from.delete();
            log("removed original jvm self-extractor");

            File resultsFile = new File(installDir, "results.log");
            // Example: extractor jre.bin gives "jre.bin -o >results.log", run with installDir as
            // the working directory, so the output and the log land there.
            String command = extractorName + " -o" + " >" + resultsFile.getName();
            // command should expand the JVM files.
            log("starting to expand jvm");
            Exec.launchCommand(command, installDir.getPath());
            log("finished expanding jvm");

            // now delete the extractor and results.log files
            to.delete();
            resultsFile.delete();

            log("changing permissions for jvm dir");
            UnixCommands.chmod("-R 0755", installDir.getPath());
            log("changed permissions to 0755 in " + installDir.getPath());
         }
         // The launcher may sit in the directory itself or in its bin subdirectory, so both are
         // tried.
         if (newJvmInstallationOk(installDir) || newJvmInstallationOk(new File(installDir, "bin")))
            ok = true;
         else
            ok = false;

         if (ok) {
            // now that we've got it, set things up to do stuff with it
            JRE.setJavaHome(installDir.getPath(), System.getProperty("java.version"));
            getPropertyList().setProperty("nativeJvmHomeDir", installDir.getPath());
            // Passes the old temp location so native.properties records both the temp directory
            // and the new home.
            saveNativeSettings(jvmHomeDir);
         }
      }
      catch (Exception e) {
         ok = false;
         logException("Unable to install JVM in " + installDir.getPath(), e);
      }

      return ok;
   }

   /**
    * Save native settings so launcher knows how to act.
    */
   private void saveNativeSettings(String nativeTempJvmDir) {
      // Writes native.properties to the working directory with forward-slash paths for the
      // launcher. A write failure is only logged, and registry setup still runs.
      PropertyList nativeProps = new PropertyList();
      String nativeJvmHome = getPropertyList().getProperty("nativeJvmHomeDir", "");
      nativeJvmHome = nativeJvmHome.replace(File.separatorChar, '/');
      nativeProps.setProperty("nativeJvmHomeDir", nativeJvmHome);
      nativeProps.setBooleanProperty("nativeJvmInstalled", getPropertyList().getBooleanProperty("nativeJvmInstalled", false));
      nativeProps.setBooleanProperty("nativeJvmInstalledInTemp", getPropertyList().getBooleanProperty("nativeJvmInstalledInTemp", false));
      nativeProps.setBooleanProperty("configureWinRegistry", getPropertyList().getBooleanProperty("configureWinRegistry", true));
      nativeProps.setProperty("nativeTempJvmDir", nativeTempJvmDir.replace(File.separatorChar, '/'));
      File nativeFile = new File("native.properties");
      try {
         FileOutputStream out = new FileOutputStream(nativeFile);
         nativeProps.save(out, "Native platform settings");
         out.close();
      }
      catch (Exception e) {
         log(e.getMessage()); // ignore
      }

      // Configure Windows Registry if builder asked
      if (isWindows()) {
         // configureWinRegistry defaults to true, so entries are written unless the build turned
         // them off.
         if (getPropertyList().getBooleanProperty("configureWinRegistry", true)) {
            // entries go under HKEY_LOCAL_MACHINE\SOFTWARE\JavaSoft\Java Runtime Environment
            String winJavaHome = nativeJvmHome.replace('/', File.separatorChar);

            // java.version will look like:  1.5.0_07
            String ver = System.getProperty("java.version", "");

            // add full version
            addRegistryEntry(ver, winJavaHome);

            // add version truncated at the last decimal, eg, "1.5"
            int loc = ver.lastIndexOf(".");
            // Example: 1.5.0_07 has its last dot at index 3, so 1.5 is registered as well; a
            // version with no dot is registered once.
            if (loc > 0)
               addRegistryEntry(ver.substring(0, loc), winJavaHome);
         }
         else
            log("configuring registry set to false; not configuring jvm install dir");
      }
   }

   /**
    * Add registry entry but only if it does not appear to already exist.
    * @param jreVer
    * @param winJavaHome
    */
   private void addRegistryEntry(String jreVer, String winJavaHome) {
      // Writes JavaHome, MicroVersion and RuntimeLib only when the version key is absent, so an
      // existing registration is left as it is. Each registry call's result is logged, not acted
      // on.
      String fullJreKey = JREKey + File.separator + jreVer;
      boolean exists = WindowsRegistry.exists(fullJreKey);
      if (exists) {
         log("registry key already exists: " + fullJreKey);
      }
      else {
         boolean success = WindowsRegistry.addKey(JREKey, jreVer);
         log("added registry key: " + success + " (" + fullJreKey + ")");
         success = WindowsRegistry.replaceData(fullJreKey, "JavaHome", winJavaHome);
         log("added JavaHome attribute: " + success + " (" + winJavaHome + " to " + fullJreKey + ")");
         int loc = jreVer.lastIndexOf(".");
         // Example: 1.5.0_07 has its last dot at 3 and its first at 1, so MicroVersion is 1.5; the
         // short key 1.5 has a single dot and gets no MicroVersion.
         if (loc > 0 && loc > jreVer.indexOf(".")) {
            String microVer = jreVer.substring(0, loc);
            success = WindowsRegistry.replaceData(fullJreKey, "MicroVersion", microVer);
            log("added MicroVersion attribute: " + success + " (" + microVer + " to " + fullJreKey + ")");
         }
         else
            log("no micro version: " + jreVer);
         // RuntimeLib points at the client VM DLL under bin; a backslash is appended only when
         // missing, so none is doubled.
         String homeWithSeparator = winJavaHome.endsWith("\\") ? winJavaHome : winJavaHome + "\\";
         success = WindowsRegistry.replaceData(fullJreKey, "RuntimeLib", homeWithSeparator + "bin\\client\\jvm.dll");
         log("added RuntimeLib attribute: " + success + " (" + winJavaHome + " to " + fullJreKey + ")");
      }
   }

   /**
    * Sends each message both to the custom installer log and to the installer's debug output.
    */
   void log(String str) {
      CustomInstaller.log(str);
      Installer.getInstaller().debug(str);
   }

   /**
    * Records the message as an error through gotError, then logs it again with the exception.
    */
   void logException(String str, Exception e) {
      gotError(str);
      CustomInstaller.logException(str, e);
   }

   void gotError(String str) {
      log(str);
      CustomInstaller.logError(str);
   }

   void monitor(String msg) {
      log(msg);
   }

   @Override
   public String getName() {
      return "InstallJvmPanel";
  }

   /**
    * Clearing panelFinished makes the next enter decide again whether to copy.
    */
   @Override
   public void reset() {
      panelFinished = false;
   }

   /**
    * Passes when any listed launcher exists in dir: jre, jrew, java or javaw with .exe on Windows,
    * jre or java elsewhere. The result is logged.
    */
   boolean newJvmInstallationOk(File dir) {
      boolean ok = true;
      log("checking if new jvm is ok");
      if (OS.isWindows()) {
         boolean exists = false;
         if (new File(dir, "jre.exe").exists())
            exists = true;
         else if (new File(dir, "jrew.exe").exists())
            exists = true;
         else if (new File(dir, "java.exe").exists())
            exists = true;
         else if (new File(dir, "javaw.exe").exists())
            exists = true;
         ok = exists;
      }
      else {
         boolean exists = false;
         if (new File(dir, "jre").exists())
            exists = true;
         else if (new File(dir, "java").exists())
            exists = true;
         ok = exists;
      }
      log(dir.getPath() + " is ok: " + ok);
      return ok;
   }

}
