package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressConvertAPI;
import com.valbeza.io.FileSystem;
import com.valbeza.io.MakeDirs;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.CommandMap;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.JavaLauncherConstants;
import com.valbeza.runtime.LinuxServices;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.UnixMenus;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.runtime.WindowsMenus;
import com.valbeza.runtime.WindowsServices;
import com.valbeza.runtime.WindowsUtils;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
*  Create the menus so the user can easily launch the program.
*/
public class MenusPanel extends StatusPanel implements InstallPropertyNames, JExpressConstants, InstallerConstants, JavaLauncherConstants {

   /**
    * Used to spot a class-file executable and strip everything from the last .class when the
    * command prefix already runs Java.
    */
   private static final String ClassExtension = ".class";
   /**
    * Quote and Space drive the argument splitter and the quoting helpers; each is a one-character
    * string, and charAt(0) is used where a char is needed.
    */
   private static final String Quote = "\"";
   private static final String Space = " ";

   /**
    * In-memory copy of JExpress/update.control. installUpdater replaces it with a new list, while
    * saveUpdaterMenuSettings creates one only when it is still null. The load helpers read the
    * file into whatever list it holds, and a null list makes load and save return false through
    * their exception handlers.
    */
   private PropertyList updateControlProperties = null;
   /**
    * Created in addItems only on Windows, when at least one menu entry exists or the updater menu
    * is about to be built; the Windows shortcut methods call it without a null check.
    */
   private WindowsMenus windowsMenus = null;
   /**
    * Makes installUpdater run its body once per run; reset clears it so the next run writes the
    * updater settings again.
    */
   private boolean updaterInstalled = false;
   /**
    * Captured from the install property list at the start of addItems, after which the property is
    * cleared; addWindowsMenuItem writes it back and uses it to pick the menu the user is told to
    * start.
    */
   private boolean tellUserHowToStart = false;
   /**
    * Bare file names, parent dirs dropped, of Java launchers that run without the auto-updater;
    * addJavaMenusToUpdater stores them comma-separated as javaMenus in update.control.
    */
   private List javaMenus = null;
   /**
    * Set in swingAfter whether or not the menus were created; enter then skips straight to the
    * next panel and isOk reports it, until reset clears it.
    */
   private boolean updated;
   /**
    * Install-wide autoupdateEveryStartup flag read once by initMenus; a menu auto-updates only
    * when this and the entry's own menuAutoUpdate are both true.
    */
   private boolean autoUpdate;
   /**
    * Set only by getUpdateEveryStartupCommandLineArguments, which runs for auto-updating menus;
    * the Windows and Mac builders read it to decide whether to add the hidden second-stage
    * launcher.
    */
   private boolean twoStageAutoUpdate = false;
   /**
    * When true, saveUpdaterMenuSettings records the program as autoUpdateExec with startNonJavaApp
    * instead of as a programClass.
    */
   private boolean nonJavaAutoMenu = false;  // not a java app that's auto-updated
   /**
    * Turned on only after a failure, so the user can still leave the panel.
    */
   private boolean nextButtonEnabled = false;

   /**
    * Per-menu settings. addItem fills them for each entry, and createSecondStageUpdateLauncher and
    * createUpdateOnDemandMenu overwrite several of them, so they describe only the launcher
    * currently being built.
    */
   private String submenu = null;
   private String longName = null;
   private String shortName = null;
   private boolean javaAppMenu = false;
   private boolean useJavaConsole = false;
   private String executableFile = null;
   private String commandLineArguments = null;
   private String iconFilename = null;
   private String splashFile = null;
   private boolean allUsers = false;
   private boolean menuAutoUpdate = true;
   private boolean addDesktopShortcut = true;
   private boolean startAfterInstall = false;
   private boolean installAsService = false;
   private boolean installOnWindows = true;
   private boolean installOnMac = true;
   private boolean installOnUnix = true;
   private boolean installOnGnome = true;
   private boolean installOnKDE = true;
   private boolean installOnXfce = true;

   // Installation information which isn't constant across menus...
   private String installDir = null;
   /**
    * Resolved per entry by getWorkingDir, which falls back to installDir; getClasspath,
    * getMenuExecutable, the batch file and the launcher properties all read it.
    */
   private String workingDir = null;

   /**
    * Taken from the first Windows entry's .ico and stored as uninstallerIconPath; later entries
    * leave it alone because of the null check.
    */
   private String uninstallerIconPath = null;  // first created icon
   /**
    * Dirs the menu helpers report as newly made, de-duplicated in addCreatedDirs and saved as
    * createdMenuDirs only after a successful run.
    */
   private List createdDirs = null;

   private String progressLabel;  // displayed in the progress bar as we install the menus

   /**
    * The MenuUtilities log is set up before the first logMessage, which writes through
    * MenuUtilities.
    */
   public MenusPanel(PropertyList properties) {
      super(properties);
      MenuUtilities.setLog();
      updated = false;
      progressLabel = Localize.strings().getString("Configuring") + " " + Localize.strings().getString("SettingUpMenus");
      progressBarLabel.setText(progressLabel);
   }

   /**
    * Work is done at most once per run: once updated is true the panel forwards to the next one,
    * otherwise MenusSwinger creates the menus and its swingAfter moves on or enables Next.
    */
   public synchronized void enter() {
      if (updated) {
         logMessage("menus already configured");
         showNextPanel();
      } else {
         logMessage("starting to configure menus");
         new MenusSwinger().execute();
      }
   }

   public boolean isOk() {
      return updated;
   }

   /**
    * Also clears updaterInstalled so installUpdater writes update.control again on the next run.
    */
   public void reset() {
      super.reset();
      updated = false;
      updaterInstalled = false;
   }

   public String getName() {
      return "MenusPanel";
   }

   /** How long it takes is a function of how many menus we need to create. */
   public int getEstimatedTime() {
      // Twenty seconds per menu entry. For example, three entries give 60 seconds, or 85 when
      // autoupdateNever is false and the 25 extra seconds for the updater are added.
      int secondsPerItem = 20;
      int time = secondsPerItem;  // suitable default

      try {
         // If reading the menus list throws, for example because there is none, the 20-second
         // default for a single item stays.
         time = secondsPerItem * getPropertyList().getPropertyListProperty("menus").propertyNamesList().size();
      } catch (Exception ex) {
         // no menus
         logMessage("unable to estimate time to create menus");
      }

      // With autoupdateNever absent the default true applies, so no updater time is added; only an
      // explicit false adds it.
      boolean autoupdateEveryStartup = !getPropertyList().getBooleanProperty("autoupdateNever", true);
      if (autoupdateEveryStartup) {
         int secondsForAutoUpdate = 25;
         time += secondsForAutoUpdate;
      }

      logMessage("total estimated time: " + time + " seconds");
      return time;
   }

   public boolean isNextButtonEnabled() {
      return nextButtonEnabled;
   }

   private void initMenus() {
      // A fresh list each run, so launchers recorded by an earlier run are not sent to the updater
      // twice.
      javaMenus = new Vector();

      installDir = getApplicationDirectory();
      workingDir = installDir;  // the updater is installed before any menu sets its own
      // Read once here; addItem combines it with each entry's menuAutoUpdate.
      autoUpdate = getPropertyList().getBooleanProperty("autoupdateEveryStartup", false);
   }

   //
   //  addMenus - Initialize the menu subsystem, create the menus,
   //             and, if necessary, install the updater
   //
   private boolean addMenus() {
      // On Windows the menus are built only when the Windows API helper file can be extracted; a
      // false result makes MenusSwinger report failure.
      boolean ok = okToAddMenus();
      if (ok) {
         addItems();
      }
      return ok;
   }

   private void addItems() {
      // Writing update.control first matters because saveUpdaterMenuSettings, called from addItem,
      // only adds an entry's settings when that file can be loaded.
      if (needUpdater()) {
         installUpdater();  // do this first
      }

      // Cleared in the property list so it stays false unless a Windows entry writes the captured
      // value back.
      tellUserHowToStart = getPropertyList().getBooleanProperty("tellUserHowToStart");
      getPropertyList().setBooleanProperty("tellUserHowToStart", false);  // reset

      // Submenus are configured with / and turned into the native separator, e.g. Tools/Editors
      // becomes Tools\Editors on Windows.
      submenu = getPropertyList().getProperty("submenu", "").replace('/', File.separatorChar);

      //
      // Add the remaining menus...
      //
      PropertyList menuList = getPropertyList().getPropertyListProperty("menus");
      // The Windows menu helper is created only when there is at least one entry, and one instance
      // is reused for all of them.
      Iterator i = menuList.propertyNamesList().iterator();
      if (i.hasNext()) {
         if (OS.isWindows() && windowsMenus == null) {
            windowsMenus = new WindowsMenus(MenuUtilities.getLog());
         }
      }
      while (i.hasNext()) {
         String menuKey = (String)i.next();
         String menuAsString = menuList.getProperty(menuKey);

         if (menuAsString != null) {
            logMessage("---- start menu ----");

            // Each entry's value is a whole PropertyList serialized as a string; menuOk, given the
            // install-wide list as well, decides whether this entry applies to this install.
            PropertyList onemenu = new PropertyList();
            onemenu.fromString(menuAsString);
            if (MenuUtilities.menuOk(onemenu, getPropertyList())) {
               logMessage("menu name: " + menuKey);
               // installDir is reset and workingDir resolved before addItem because
               // getMenuExecutable, getClasspath and the launchers all read both fields.
               installDir = getApplicationDirectory();  // get default dir...
               workingDir = getWorkingDir(onemenu.getProperty("workingDir"));  // the .exe launcher uses the working dir
               addItem(menuKey, onemenu);
               logMessage("added menu: " + menuKey);
            } else {
               logMessage("not ok to add menu: " + submenu);
            }

            logMessage("---- end menu ----");
         }

         // Yields between entries but not after the last one.
         if (i.hasNext()) {
            TimeSharer.yield();
         }
      }

      // Runs after all entries so the updater menu's field values are the last ones written and
      // cannot leak into a user entry.
      if (needUpdater()) {
         // we always finish by creating the update menu...

         // the name is used to uniquely identify the program
         String defaultName = getPropertyList().getProperty("packageName", "Applications");
         String packageDir = defaultName;

         // if this is a multi-install bundle, change the package dir/name to the specific install
         if (CustomInstaller.multipleComponents()) {
            // In a multi-component bundle the selected installType names the updater menu and
            // replaces packageName in JExpress/version.txt, so each installed component gets its
            // own name.
            packageDir = getPropertyList().getProperty("installType", packageDir);
            logMessage("creating updater for " + packageDir);
            configVersionInfo(packageDir);  // set packageName to the selected install
         }
         // Created here too in case the menus list was empty and the loop never made it.
         if (OS.isWindows() && windowsMenus == null) {
            windowsMenus = new WindowsMenus(MenuUtilities.getLog());
         }
         createUpdateOnDemandMenu(packageDir);  // always do this one last

         // javaMenus is filled by addJavaMenu during the loop; it is written to update.control
         // only when it holds at least one name.
         if (javaMenus.iterator().hasNext()) {
            addJavaMenusToUpdater();
         }
      }
   } // addItems

   /**
    * Copies one entry's settings into the per-menu fields in a fixed order. The auto-update and
    * Java flags must be final before getExecutableFile and getCommandLineArguments read them, and
    * saveUpdaterMenuSettings needs the resolved flags and icon.
    */
   private void addItem(String menuKey, PropertyList menu) {
      // Read the defaults...

      menuAutoUpdate = menu.getBooleanProperty("menuAutoUpdate", autoUpdate) && autoUpdate;
      // Names are trimmed; an entry with only a short name uses it as the long name, and one with
      // only a long name gets a short name from MenuUtilities.
      longName = menu.getProperty("longName", "").trim();
      shortName = menu.getProperty("shortName", "").trim();
      addDesktopShortcut = menu.getBooleanProperty("menuDesktopShortcut", true);
      allUsers = menu.getBooleanProperty("menuAllUsers", false);   // windows
      installAsService = menu.getBooleanProperty("menuInstallAsService", false);

      // Platform defaults follow the names and are taken before the names are filled in below. An
      // entry with shortName myapp and no longName therefore defaults to no Windows or Mac menu,
      // while each desktop environment inherits the Unix setting.
      installOnWindows = menu.getBooleanProperty("windowsMenu", longName.length() > 0);
      installOnMac = menu.getBooleanProperty("macMenu", longName.length() > 0);
      installOnUnix = menu.getBooleanProperty("unixMenu", shortName.length() > 0);

      installOnGnome = menu.getBooleanProperty("gnomeMenu", installOnUnix);  // unix
      installOnKDE = menu.getBooleanProperty("kdeMenu", installOnUnix);  // unix
      installOnXfce = menu.getBooleanProperty("xfceMenu", installOnUnix);  // unix

      if (longName.length() <= 0) {
         longName = shortName;
      }
      if (shortName.length() <= 0) {
         shortName = MenuUtilities.getShortName(longName);
      }

      // The console choice counts only for Java entries, because getUseJavaConsole returns false
      // when useJavaCommandPrefix is off.
      javaAppMenu = getUseJavaCommandPrefix(menu);
      useJavaConsole = getUseJavaConsole(menu);
      iconFilename = MenuUtilities.getIconFilename(menu.getProperty("iconFilename"));

      // From here on such an entry is built as a Java menu without a console, while service
      // entries keep their own type. getMenuExecutable then returns the configured name untouched,
      // because it checks javaAppMenu.
      if (menuAutoUpdate && !javaAppMenu && !installAsService) {
         // the executable will not be java, so the java updater starts it
         nonJavaAutoMenu = true;
         javaAppMenu = true;
         useJavaConsole = false;
      } else {
         nonJavaAutoMenu = false;
      }

      String commandPrefix = "";

      // The console prefix is chosen when useJavaConsole is set, which equals
      // getCommandPrefix(getClasspath(), useJavaConsole); getClasspath returns the updater jar for
      // auto-updating menus.
      if (javaAppMenu) {
         commandPrefix = getCommandPrefix(getClasspath(), false);
         String consoleCommandPrefix = getCommandPrefix(getClasspath(), true);
         String nonConsoleCommandPrefix = commandPrefix;
         commandPrefix = (useJavaConsole ? consoleCommandPrefix: nonConsoleCommandPrefix);  // console or not
      }

      // getCommandLineArguments also sets twoStageAutoUpdate for auto-updating menus, so it has to
      // run before addMenuItem reads that flag.
      executableFile = getExecutableFile(menu);
      commandLineArguments = getCommandLineArguments(menu);
      startAfterInstall = menu.getBooleanProperty("menuStartAfterInstall", false);

      // Skipped only when autoupdateNever is set, matching the check that guarded installUpdater.
      if (needUpdater()) {
         saveUpdaterMenuSettings(menu);
      }

      // Ok, add, write scripts, etc.

      logMessage("add menu to folder: " + submenu);
      // menuRunAsAdmin is read straight from the entry and passed through; it is not kept in a
      // field.
      addMenuItem(menuKey, commandPrefix, getClasspath(), menu.getBooleanProperty("menuRunAsAdmin", false));
   } // addItem

   private boolean okToAddMenus() {
      boolean ok = true;

      // Only Windows has a prerequisite: getCommandProgramFilename must return a non-empty name.
      if (ok && OS.isWindows()) {
         // Extract the win api file...
         String filename = WindowsUtils.getCommandProgramFilename();
         ok = (filename != null) && (filename.length() > 0);
         if (!ok) {
            CustomInstaller.logError("unable to extract windows api file");
         }
      }

      return ok;
   }

   private void addMenuItem(String menuKey, String commandPrefix, String classpath, boolean runAsAdmin) {
      // For a Java entry whose executable contains .class, everything from the last .class on is
      // dropped when the prefix mentions jre or java in any case. For example, a prefix of
      // "/usr/bin/java" -cp app.jar with executable Main.class runs Main.
      if (javaAppMenu && (executableFile != null) && (executableFile.indexOf(ClassExtension) != -1)) {
         // OK, simple class file to run...
         // If the commandPrefix is the full path of java, remove the .class from the class name
         String cpLower = commandPrefix.toLowerCase();
         int idx = cpLower.indexOf("jre");
         if (idx < 0) {
            idx = cpLower.indexOf("java");
         }
         if (idx >= 0) {
            int classIdx = executableFile.lastIndexOf(ClassExtension);
            executableFile = executableFile.substring(0, classIdx);
         }
      }

      // Guarantees a space between prefix and executable for the launchers and for
      // saveMenuArguments.
      if (!commandPrefix.endsWith(Space)) {
         commandPrefix = commandPrefix + Space;
      }

      // The fields are trimmed before use, so iconFilename must be non-null here; both / and \ in
      // it become File.separatorChar.
      submenu = submenu.trim();
      longName = longName.trim();
      shortName = shortName.trim();
      iconFilename = iconFilename.trim();
      iconFilename = iconFilename.replace('/', File.separatorChar);
      iconFilename = iconFilename.replace('\\', File.separatorChar);

      logMessage("OS name: " + System.getProperty("os.name"));
      logMessage("Submenu: " + submenu);
      logMessage("Menu item long name: " + longName);
      logMessage("Menu item short name: " + shortName);
      logMessage("Auto update menu: " + menuAutoUpdate);
      logMessage("Path to icon basename: " + iconFilename);
      logMessage("Product name: " + longName);
      logMessage("Executable: " + executableFile);
      logMessage("Cmd args: " + commandLineArguments);
      logMessage("Working dir: " + workingDir);
      logMessage("Install dir: " + installDir);
      logMessage("Add desktop icon: " + addDesktopShortcut);
      logMessage("All users: " + allUsers);
      logMessage("Run menu as admin: " + runAsAdmin);

      // At most one platform builder runs per call, and an entry whose flag for the current
      // platform is off gets no launcher at all.
      if (OS.isWindows() && installOnWindows) {
         addWindowsMenuItem(menuKey, commandPrefix, classpath, runAsAdmin);
      } else if (OS.isMac() && installOnMac) {
         addMacMenuItem(menuKey, commandPrefix, classpath, runAsAdmin);
      } else if (OS.isUnix() && installOnUnix) {
         addUnixMenuItem(menuKey, commandPrefix, runAsAdmin);
      }
   }

   private void addWindowsMenuItem(String menuKey, String commandPrefix, String classpath, boolean runAsAdmin) {
      logMessage("Install as a service: " + installAsService);

      // MenuUtilities supplies the .ico form of the configured icon, which is used both for the
      // shortcut and as the uninstaller icon.
      String iconFN = MenuUtilities.getWindowsIconFilename(iconFilename);  // get name of icon ending in .ico

      // if not already saved, use first windows menu icon as the uninstaller icon
      if (uninstallerIconPath == null) {
         uninstallerIconPath = iconFN;
         getPropertyList().setProperty("uninstallerIconPath", uninstallerIconPath);
      }

      addWindowsMenuItem(commandPrefix, iconFN, runAsAdmin);
      getPropertyList().setBooleanProperty("tellUserHowToStart", tellUserHowToStart);
      // menuToStart is set by the first non-service Windows entry while the flag is on. With
      // submenu Tools\Editors and long name Edit it becomes Tools|Editors | Edit.
      if (tellUserHowToStart && (getPropertyList().getProperty("menuToStart") == null) && !installAsService) {
         String nameToStart = longName;
         if ((submenu != null) && (submenu.length() > 0)) {
            nameToStart = (submenu + " | " + longName).replace(File.separatorChar, '|');
         }
         getPropertyList().setProperty("menuToStart", nameToStart);
      }

      // Service entries get no menuArguments entry.
      if (!installAsService) {
         saveMenuArguments(menuKey, commandPrefix);
      }

      // The hidden second-stage full updater is added only for auto-updating menus that
      // getUpdateEveryStartupCommandLineArguments marked as two-stage.
      if (twoStageAutoUpdate && autoUpdate && menuAutoUpdate) {
         createSecondStageUpdateLauncher(commandPrefix, classpath);
      }
   }

   private void addMacMenuItem(String menuKey, String commandPrefix, String classpath, boolean runAsAdmin) {
      // Use Terminal with a Mac shell script if starting a java command from the console.
      // For all other apps, create a Mac launcher.

      if (javaAppMenu && useJavaConsole) {
         // Console Java entries get a shell script and never a second-stage launcher.
         buildUnixLaunchScript(menuKey, commandPrefix, runAsAdmin);
         saveMenuArguments(menuKey, commandPrefix);
      } else {
         // All other entries get a launcher from addMacOsLauncher; the second stage is only added
         // on this path.
         addMacOsLauncher(commandPrefix, classpath, runAsAdmin);
         saveMenuArguments(menuKey, commandPrefix);
         if (twoStageAutoUpdate && autoUpdate && menuAutoUpdate) {
            createSecondStageUpdateLauncher(commandPrefix, classpath);
         }
      }
   }

   private void addUnixMenuItem(String menuKey, String commandPrefix, boolean runAsAdmin) {
      buildUnixLaunchScript(menuKey, commandPrefix, runAsAdmin);

      if (!installAsService && !javaAppMenu) {
         saveMenuArguments(menuKey, commandPrefix);
      }
   }

   private void buildUnixLaunchScript(String menuKey, String commandPrefix, boolean runAsAdmin) {
      // Only a non-Java service on Linux is registered with LinuxServices, pointing at
      // installDir/shortName; every other case just writes the script.
      if (installAsService && !javaAppMenu && isLinux()) {
         // the shell script for this non-java program is also installed as a service
         buildUnixScript(menuKey, commandPrefix, runAsAdmin);
         boolean serviceOk = new LinuxServices().installService(menuKey, new File(installDir, shortName).getPath());
         logMessage("installed as service ok: " + serviceOk);
      } else {
         buildUnixScript(menuKey, commandPrefix, runAsAdmin);
      }
   }

   private void buildUnixScript(String menuKey, String commandPrefix, boolean runAsAdmin) {
      String name = shortName;

      // The Mac path goes through MacOS with the .command name. Elsewhere UnixMenus writes the
      // script and the GNOME, KDE and Xfce entries the flags allow.
      if (OS.isMac()) {
         // The Mac wrapper needs the .command extension to run the script when the user double-clicks on it
         name = shortName + ".command";
         MacOS mac = new MacOS();
         mac.setLaunchDirName(installDir);
         mac.setSubmenu(submenu);
         mac.setInstallDir(installDir);
         mac.setWorkingDir(workingDir);
         mac.setLongName(longName);
         mac.setShortName(name);
         mac.setExecutableFile(executableFile);
         mac.setCommandLineArguments(commandLineArguments);
         mac.setRunAsAdmin(runAsAdmin);
         mac.setAllUsers(allUsers);
         mac.setIconFilename(iconFilename);
         mac.addLaunchScript(javaAppMenu, useJavaConsole, commandPrefix, addDesktopShortcut);
         addCreatedDirs(name, mac.getCreatedDirs());
      } else {
         // OS is not a Mac
         String kdeIconName = MenuUtilities.getKdeIconFilename(iconFilename);
         iconFilename = kdeIconName;
         UnixMenus menu = new UnixMenus(MenuUtilities.getLog());
         menu.setSubmenu(submenu);
         menu.setInstallDir(installDir);
         menu.setWorkingDir(workingDir);
         menu.setLaunchDirName(installDir);
         menu.setLongName(longName);
         menu.setShortName(name);
         menu.setExecutableFile(executableFile);
         menu.setCommandLineArguments(commandLineArguments);
         menu.setIconFilename(iconFilename);
         menu.setRunAsAdmin(runAsAdmin);
         menu.setAllUsers(allUsers);
         menu.setAddDesktopShortcut(addDesktopShortcut);
         menu.setInstallOnGnome(installOnGnome);
         menu.setInstallOnKDE(installOnKDE);
         menu.setInstallOnXfce(installOnXfce);
         menu.addLaunchScript(javaAppMenu, useJavaConsole, commandPrefix);
         addCreatedDirs(name, menu.getCreatedDirs());
      }
      // Java scripts are offered to addJavaMenu, which lists them only if installDir/shortName
      // exists and the entry does not auto-update.
      if (javaAppMenu) {
         addJavaMenu(shortName);
      }
      logMessage("created " + shortName + " with launcher named: " + executableFile);
      saveMenuArguments(menuKey, commandPrefix);  // always save
   }

   private void saveMenuArguments(String menuKey, String commandPrefix) {
      logMessage("saving menu arguments for " + menuKey);

      // The saved list is the Java prefix split into words (Java entries only), then the
      // executable, then the runtime arguments. For example, prefix java -cp app.jar, executable
      // Main and arguments -v "a b" give java, -cp, app.jar, Main, -v, a b, stored under
      // <menuKey>menuArguments.
      List cmdArgs = new Vector();
      if (javaAppMenu) {
         cmdArgs = addArguments(commandPrefix, cmdArgs);
      }
      cmdArgs.add(executableFile);
      logMessage("         arg: " + executableFile);
      cmdArgs = addArguments(commandLineArguments, cmdArgs);  // runtime arguments

      String propName = menuKey + "menuArguments";
      String propValue = StringConversions.fromList(cmdArgs);
      getPropertyList().setProperty(propName, propValue);
      logMessage("saved " + propName + ": " + propValue);
   }

   /**
    * Splits args at spaces into cmdArgs, keeping a quoted group as one argument without its quotes
    * and skipping empty pieces; args must be non-null, and the given list is appended to and
    * returned.
    */
   List addArguments(String args, List cmdArgs) {
      List argsList = cmdArgs;

      String argString = args;
      // idx is the next space; each pass takes one argument off the front of argString until no
      // space remains.
      int idx = argString.indexOf(Space);
      while (idx != -1) {
         int argLen = idx;

         //
         // Find the argument, which might be surrounded by quotes...
         //
         int quoteIdx = argString.indexOf(Quote);
         // With no quote in the string quoteIdx is -1, which is below idx; the close index then
         // computes to -1 as well, so argLen stays at the space.
         if (quoteIdx < idx) {
            // This argument is preceded by a quote (or quotes).  find the next quote.
            int closeQuoteIdx = argString.substring(quoteIdx + 1).indexOf(Quote) + quoteIdx + 1;
            if (closeQuoteIdx != -1) {
               if (closeQuoteIdx + 1 < argString.length()) {
                  if (argString.charAt(closeQuoteIdx + 1) == Space.charAt(0)) {
                     closeQuoteIdx++;  // This quote was followed by a space, so the arg ends at the space
                  }
               } else {
                  // The string ends with the quote, so add a space after it
                  argString += Space;
                  closeQuoteIdx++;
               }
               argLen = closeQuoteIdx;
            }
         }

         // Trace for "a b" c: the first space is at 2 and the quotes at 0 and 4, and the space
         // after the closing quote moves the end to 5. The piece is "a b", which becomes a b once
         // the quotes are chopped, and the remainder c is added after the loop.
         String arg = argString.substring(0, argLen);

         // Repeated spaces produce empty pieces, so a  b yields only a and b.
         if (arg.length() > 0) {
            // chop the surrounding quotes
            int firstIdx = 0;
            int lastIdx = arg.length() - 1;
            if ((arg.charAt(firstIdx) == Quote.charAt(0)) && (arg.charAt(lastIdx) == Quote.charAt(0))) {
               arg = arg.substring(firstIdx + 1, lastIdx);
            }
            argsList.add(arg);
            logMessage("         arg: " + arg);
         }

         // Process the remainder of the args string...
         if (argLen + 1 < argString.length()) {
            // Skips the separating space; when nothing follows it the string becomes empty and the
            // loop ends.
            argString = argString.substring(argLen + 1);
         } else {
            argString = "";
         }

         idx = argString.indexOf(Space);
      } // while

      // Text after the last space, such as c in a b c, is added as it stands.
      if (argString.length() > 0) {
         // The rest of the line does not end with a space, so the while loop exits.
         argsList.add(argString);
         logMessage("         arg: " + argString);
      }

      return argsList;
   }

   /** Creates the launcher for the second stage, which runs the full auto-update
   *   when the program is installed in a protected directory.
   */
   void createSecondStageUpdateLauncher(String commandPrefix, String classpath) {
      // launcherOk only changes on Windows; on Mac and other Unix the launcher result is not
      // checked.
      boolean launcherOk = true;
      boolean runAsAdmin = true;
      // The fields are overwritten for this launcher: the second stage always runs as admin,
      // passes autoUpdateFull and gets no desktop shortcut. The calling entry has finished all its
      // own steps by now.
      commandLineArguments = "autoUpdateFull";
      addDesktopShortcut = false;

      if (OS.isWindows()) {
         // For example, long name Editor becomes Update Editor, whose exe path
         // createWindowsLauncher records in CommandMap before the file is hidden.
         longName = "Update " + longName;
         launcherOk = createWindowsLauncher(commandPrefix, runAsAdmin);
         if (launcherOk) {
            // Hide the full auto-updater so all you ever see is the cheap autoUpdateCheck each startup...
            WindowsCommands.hideFile(CommandMap.get(longName));
         }
      } else if (OS.isMacOsX()) {
         // Preface the second stage launcher name with a . to hide it in finder
         longName = ".Update " + longName;
         addMacOsLauncher(commandPrefix, classpath, runAsAdmin);
      } else {
         // other unix
         shortName = "." + "Update ".trim().toLowerCase() + "-" + shortName;
         longName = shortName;
         // With short name myapp the script is named .update-myapp, and because that is also the
         // key passed on, its arguments are saved under .update-myappmenuArguments.
         buildUnixLaunchScript(shortName, commandPrefix, runAsAdmin);
      }

      if (launcherOk) {
         logMessage("created 2nd stage for updater: " + longName);

         // Let the full auto-updater know about the second-stage full auto-update...
         getPropertyList().setProperty("secondaryUpdater", longName);
         // secondaryUpdater in the install list and fullAutoUpdateName in update.control both
         // point at this launcher. The latter holds whatever CommandMap maps the long name to,
         // which on Windows is the exe path stored by createWindowsLauncher.
         if (loadUpdateControlPropertyList()) {
            // point autoUpdateCheck at the full auto-updater...
            String autoUpdateName = CommandMap.get(longName);
            updateControlProperties.setProperty("fullAutoUpdateName", autoUpdateName);
            saveUpdateControlPropertyList();
            logMessage("saved full auto update name: " + autoUpdateName);
         } else {
            logMessage("unable to save full auto update name");
         }
      } else {
         logMessage("unable to create 2nd stage for updater");
      }
   }

   void addMacOsLauncher(String commandPrefix, String classpath, boolean runAsAdmin) {
      String ddpFile = null;
      String iconFN = MenuUtilities.getIconFilename(iconFilename, "icns");
      String version = getPropertyList().getProperty("packageVersion", "");
      String copyright = getPropertyList().getProperty("packageCopyright", "");
      String packageName = getPropertyList().getProperty("packageName", "");
      String requiredJvmVersion = getPropertyList().getProperty("jvmRequiredVersion", "");
      String minJvmVersion = getPropertyList().getProperty("jvmMinVersion", "");
      String maxJvmVersion = getPropertyList().getProperty("jvmMaxVersion", "");
      String author = getPropertyList().getProperty("author", "");

      if (author.length() > 0) {
         packageName = packageName + " by " + author;
      }
      if (copyright.length() > 0) {
         packageName = packageName + " / " + copyright + " / ";
      }
      String bundleName = packageName + "(Installed with " + CustomInstaller.installerCreatedBy() + ")";

      MacOS mac = new MacOS();
      mac.setSubmenu(submenu);
      mac.setInstallDir(installDir);
      mac.setWorkingDir(workingDir);
      mac.setLaunchDirName(installDir);
      mac.setLongName(longName);
      mac.setShortName(shortName);
      mac.setExecutableFile(executableFile);
      // The executable name doubles as the bundle identifier.
      mac.setBundleIdentifier(executableFile);
      mac.setRunAsAdmin(runAsAdmin);
      mac.setIconFilename(iconFN);
      // An empty or null result means no launcher was made, and then neither created dirs nor a
      // Java menu are recorded.
      ddpFile = mac.createLauncher(javaAppMenu, useJavaConsole, commandPrefix, version,
                                   requiredJvmVersion, minJvmVersion, maxJvmVersion, bundleName, addDesktopShortcut);

      if ((ddpFile == null) || (ddpFile.length() <= 0)) {
         logMessage("unable to create launcher for " + longName);
      } else {
         logMessage("created " + longName + " with launcher named: " + ddpFile);
         addCreatedDirs(longName, mac.getCreatedDirs());

         // Java launchers are offered to addJavaMenu under the name MacOS returned.
         if (javaAppMenu) {
            addJavaMenu(ddpFile);
         }
      }
   }

   private void addJavaMenu(String menuFilename) {
      if ((installDir != null) && (menuFilename != null)) {

         // Updater launchers are recognised by name: exactly update, or starting with Update and a
         // space, or with JExpress<sep>Update. The update menu for package pkg gets
         // JExpress\Updatepkg.properties from createWindowsLauncher, so the third test skips it,
         // and its Unix script name update fails the first.
         String updaterPrefix1 = "JExpress" + File.separator + "Update ".trim();
         String updaterPrefix2 = "Update ";

         // don't add the updaters to the java menus, those are handled separately
         if (menuFilename.equals("update") ||
               menuFilename.startsWith(updaterPrefix2) ||
               menuFilename.startsWith(updaterPrefix1)) {

            logMessage("do not add updater (" + menuFilename + ") to java menus");

         } else if (menuAutoUpdate) {

            // auto-update menus are started through the updater
            logMessage("do not add auto update menu (" + menuFilename + ") to java menus");

         } else {
            // Only existing files are listed, by bare name, so JExpress\MyApp.properties is
            // checked under installDir and stored as MyApp.properties.
            File jarFile = new File(installDir, menuFilename);
            if (jarFile.exists()) {
               javaMenus.add(jarFile.getName());
               logMessage("added " + jarFile.getName() + " (" + menuFilename + ") to java menus");
            } else {
               logMessage("unable to add java menu to list: " + jarFile.getPath());
            }
         }
      } else {
         logMessage("unable to add java menu");
         logMessage("install dir: " + installDir);
         logMessage("launch name: " + menuFilename);
      }
   }

   private void addWindowsMenuItem(String commandPrefix,
                                   String fullPathIconFilename, boolean runAsAdmin) {
      boolean ok = false;
      String user = getWindowsUser();

      logMessage("    menu name " + longName);
      logMessage("  install dir " + installDir);
      logMessage("  working dir " + workingDir);
      logMessage("     use Java " + String.valueOf(javaAppMenu));
      logMessage("  use console " + String.valueOf(useJavaConsole));
      logMessage("   cmd prefix " + commandPrefix);
      logMessage("   executable " + executableFile);
      logMessage("     cmd args " + commandLineArguments);
      logMessage("    icon file " + fullPathIconFilename);
      logMessage(" run as admin " + runAsAdmin);
      logMessage("         user " + user);

      // Java entries first try a service or an exe launcher. The plain shortcut is the fallback
      // when that fails, and the only route for non-Java entries.
      boolean addPlainMenuItem = true;
      if (javaAppMenu) {
         if (installAsService) {
            ok = addWindowsJavaService();
         } else {
            ok = addWindowsJavaMenuItem(commandPrefix, fullPathIconFilename, runAsAdmin);
         }
         addPlainMenuItem = !ok;
      }
      if (addPlainMenuItem) {
         addWindowsPlainMenuItem(commandPrefix, fullPathIconFilename, runAsAdmin);
      }
   }

   private boolean addWindowsJavaService() {
      boolean ok = false;
      String jvmParameters = getPropertyList().getProperty("installJvmParameters", "");

      // Standard memory flags become prunsrv options and the rest become ++JvmOptions entries. For
      // example, -Xmx512m -Dfoo=1 turns into --JvmMx=512m followed by ++JvmOptions=-Dfoo=1, with
      // empty slots for the missing -Xms and -Xss, and the whole line is trimmed below.
      if (jvmParameters.length() > 0) {
         // must adjust prunsrv parameters
         boolean convertAppDir = true;
         boolean convertJavaHome = true;
         boolean convertUserHome = true;
         boolean convertWorkingDir = true;

         String jvmMaxMem = getStandardJvmMemoryParam(jvmParameters, "-Xmx");
         String jvmMinMem = getStandardJvmMemoryParam(jvmParameters, "-Xms");
         String jvmSS = getStandardJvmMemoryParam(jvmParameters, "-Xss");
         String jvmOptionParams = getJvmOptionsParam(jvmParameters, jvmMaxMem, jvmMinMem, jvmSS);
         // getExtraJvmParameters appends a space and replaces the [$AppDir]-style tokens in the
         // options with colon-escaped paths.
         String allOptions = getExtraJvmParameters(jvmOptionParams, convertAppDir, convertJavaHome, convertUserHome, convertWorkingDir);

         String jvmMaxParam = getPrunSrvMemoryParam(jvmMaxMem, "-Xmx", "--JvmMx");
         String jvmMinParam = getPrunSrvMemoryParam(jvmMinMem, "-Xms", "--JvmMs");
         String jvmSSParam = getPrunSrvMemoryParam(jvmSS, "-Xss", "--JvmSs");

         jvmParameters = jvmMaxParam + " " + jvmMinParam + " " + jvmSSParam + " " + allOptions;
         logMessage("extra jvm line: '" + jvmParameters + "'");
      }
      try {
         // A File is always returned; it exists only if it was written now or already existed, so
         // a missing template leaves ok false without an error.
         File installFile = getServiceBatchFile(jvmParameters.trim());
         if (installFile.exists()) {
            // The path is quoted when it contains spaces; ok becomes true once the command has
            // been run, and its outcome is not examined here.
            String command = getQuotedString(installFile.getPath());
            command = "cmd.exe /c " + command;
            logMessage("about to run command: " + command);
            Exec.runCommand(command);
            ok = true;
         } else {
            // not an error
         }
      } catch (Exception ex) {
         String msg = "Unable to install service for " + longName;
         CustomInstaller.logException(msg, ex);
         logMessage(msg);
      }
      return ok;
   }

   /** Reads install-service.bat in the JExpress\services dir,
   *   does necessary replacements, and
   *   saves the file as install-&lt;menu prefix&gt;-service.bat.
   */
   private File getServiceBatchFile(String extraParameters) {
      // For long name My Service the service name is MyService and the output file is
      // install-myservice-service.bat, next to the template in JExpress\services.
      String menuPrefix = getMenuPrefix();
      String mainClass = getQuotedString(executableFile);
      String startPath = getQuotedString(installDir);
      String descr = getQuotedString(longName);
      String classpath = getClasspath();
      classpath = JRE.changeDotsToCurrentDirectory(classpath, installDir);

      // Remove a trailing file separator character.
      String javaHome = JRE.getJavaHome();
      if (javaHome.endsWith(File.separator)) {
         javaHome = javaHome.substring(0, javaHome.length() - 1);
      }
      javaHome = getQuotedString(javaHome);

      File jexpressDir = new File(installDir, "JExpress");
      File servicesDir = new File(jexpressDir, "services");
      File templateService = new File(servicesDir, "install-service.bat");

      File serviceFile = new File(servicesDir, "install-" + menuPrefix.toLowerCase() + "-service.bat");

      // Replace SERVICE_NAME, MAIN_CLASS, START_PATH, JAVA_HOME, CLASSPATH, DESCRIPTION and EXTRA_PARAMETERS
      // in each line of the template.

      try {
         FileInputStream fis = new FileInputStream(templateService);
         BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
         FileOutputStream fos = new FileOutputStream(serviceFile);
         PrintWriter writer = new PrintWriter(fos);

         int dbgcount = 1;
         String line = reader.readLine();
         while (line != null) {
            // unless starting after install, remove the lines that start the service
            boolean keepLine = true;
            // Unless startAfterInstall is set, the template lines that announce and run the
            // prunsrv start command are dropped, so the service is installed but not started.
            if (!startAfterInstall
                  && (line.startsWith("echo Starting %SERVICE_NAME%")
                      || line.startsWith("%PRUNSRV% start %SERVICE_NAME%")
                      || line.startsWith("echo %SERVICE_NAME% started."))) {
               keepLine = false;
            }

            if (keepLine) {
               String substitution = line;
               // Each kept line has each placeholder replaced once; lines without placeholders are
               // copied unchanged.
               substitution = substitueVariable(substitution, "%SERVICE_NAME%", menuPrefix);
               substitution = substitueVariable(substitution, "%MAIN_CLASS%", mainClass);
               substitution = substitueVariable(substitution, "%START_PATH%", startPath);
               substitution = substitueVariable(substitution, "%JAVA_HOME%", javaHome);
               substitution = substitueVariable(substitution, "%CLASSPATH%", classpath);
               substitution = substitueVariable(substitution, "%DESCRIPTION%", descr);
               substitution = substitueVariable(substitution, "%EXTRA_PARAMETERS%", extraParameters);
               writer.println(substitution);
            }
            line = reader.readLine();
         }

         // Any exception is logged and the File is still returned, so the caller decides by
         // whether it exists.
         writer.close();
         fos.close();
         reader.close();

      } catch (Exception ex) {
         String msg = "Unable to create " + serviceFile.getPath();
         CustomInstaller.logException(msg, ex);
         logMessage(msg);
      }

      return serviceFile;
   }

   /** Substitute newValue for variableName in startText. */
   private String substitueVariable(String startText, String variableName, String newValue) {
      String substitution = startText;

      // substitue within the line
      int pos = substitution.indexOf(variableName);
      // Only the first occurrence is replaced, e.g. MyService for %SERVICE_NAME% in set
      // NAME=%SERVICE_NAME% gives set NAME=MyService; both branches build the same string.
      if (pos > 0) {
         int lengthOfTail = substitution.length() - pos - variableName.length();

         if (lengthOfTail > 0) {
            // There's more text after the variable...
            substitution = substitution.substring(0, pos) + newValue + substitution.substring(pos + variableName.length());
         } else {
            // It ended with the variable; there's no more text after the variable...
            substitution = substitution.substring(0, pos) + newValue;
         }
      }

      return substitution;
   }

   /**
    * Returns the options left after the memory flags, each as a ++JvmOptions= entry; an empty
    * input is returned empty.
    */
   private String getJvmOptionsParam(String extraParameters, String jvmMaxMem, String jvmMinMem, String jvmSS) {
      String params = "";

      params = extraParameters;
      if (params.length() > 0) {
         logMessage("original jvm options: " + params);

         // Remove the standard params, like -Xmx, -Xms, and -Xss, so only the options remain.
         params = stripStandardJvmMemoryParam(params, jvmMaxMem);
         params = stripStandardJvmMemoryParam(params, jvmMinMem);
         params = stripStandardJvmMemoryParam(params, jvmSS);

         if (params.length() > 0) {
            // For each option, add a ++JvmOptions=option
            try {
               // The remaining options are split by Exec.getCommandArgs, and each gets a
               // ++JvmOptions= prefix and a trailing space. If splitting throws, the stripped
               // options are returned unchanged.
               List optionsList = Exec.getCommandArgs(params);

               String allOptions = "";
               for (int i = 0; i < optionsList.size(); i++) {
                  String option = (String)optionsList.get(i);
                  String paramWithOptionsPrefix = "++JvmOptions=" + option + " ";

                  allOptions += paramWithOptionsPrefix;
                  logMessage("new jvm options: " + allOptions);
               }
               params = allOptions;
               logMessage("final jvm options: " + params);
            } catch (Exception ex) {
               logMessage(ex.getMessage());
            }
         } else {
            logMessage("no jvm options");
         }
      }

      return params.trim();
   }

   private String stripStandardJvmMemoryParam(String params, String jvmMem) {
      String stripped = params;

      // Removes the first occurrence of the exact flag found earlier. Stripping -Xmx512m from
      // -Dx=1 -Xmx512m -Xss1m gives -Dx=1 -Xss1m, and an empty flag leaves the text alone.
      if ((params.length() > 0) && (jvmMem.length() > 0)) {
         int pos = stripped.indexOf(jvmMem);
         if (pos >= 0) {
            int lengthOfTail = params.length() - pos - jvmMem.length();

            if (lengthOfTail > 0) {
               // There's more text after the params...
               stripped = stripped.substring(0, pos) + stripped.substring(pos + jvmMem.length()).trim();
            } else {
               // It ended with the params; there's no more text after the params...
               stripped = stripped.substring(0, pos);
            }
         }
      }

      return stripped;
   }

   private String getStandardJvmMemoryParam(String extraParameters, String jvmMem) {
      String params = "";

      // The search ignores case, and the flag runs to the next space or to the end. For -Dx=1
      // -Xmx512m -Xss1m and -Xmx, pos is 6 and the space is 8 on, so -Xmx512m is returned; an
      // absent flag gives an empty string.
      int pos = extraParameters.toLowerCase().indexOf(jvmMem.toLowerCase());
      if (pos >= 0) {
         int lengthOfTail = extraParameters.substring(pos).indexOf(" ");
         int endPos = pos + lengthOfTail;
         if ((extraParameters.length() > endPos) && (endPos > pos)) {
            // There's more text after the params...
            params = extraParameters.substring(pos, endPos);
         } else {
            // It ended with the params; there's no more text after the params...
            params = extraParameters.substring(pos);
         }
         logMessage("standard jvm mem param: " + params);
      }

      return params;
   }

   private String getPrunSrvMemoryParam(String standardParam, String jvmMemPrefix, String prunsrvPrefix) {
      String jvmMem = "";

      // Keeps the value after the prefix, so -Xmx512m with --JvmMx gives --JvmMx=512m, and an
      // empty standardParam gives an empty string.
      if (jvmMemPrefix.length() > 0) {
         int pos = standardParam.toLowerCase().indexOf(jvmMemPrefix.toLowerCase());
         if (pos >= 0) {
            jvmMem = prunsrvPrefix + "=" + standardParam.substring(pos + jvmMemPrefix.length()).trim();
            logMessage("new jvm mem param: " + jvmMem);
         }
      }

      return jvmMem;
   }

   private boolean addWindowsJavaMenuItem(String commandPrefix,
                                          String fullPathIconFilename, boolean runAsAdmin) {
      boolean ok = false;
      String user = getWindowsUser();

      // The shortcut targets the generated exe, looked up in CommandMap by long name and quoted
      // when it has spaces; the Java flags and prefix are passed as false and empty.
      ok = createWindowsLauncher(commandPrefix, runAsAdmin);
      if (ok) {
         String longMenuName = CommandMap.get(longName).trim();
         longMenuName = getQuotedString(longMenuName);
         logMessage("menu executable: " + longMenuName);
         ok = windowsMenus.addMenuItem(submenu, longName, installDir, false, false, "", longMenuName, "", "", fullPathIconFilename, user, workingDir);
         logMessage("added menu: " + ok);
         // The desktop shortcut is tried only after the menu shortcut succeeded, and ok ends as
         // the result of the last step tried.
         if (ok && addDesktopShortcut) {
            ok = windowsMenus.addDesktopShortcut(submenu, longName, installDir, false, false, "", longMenuName, "", "", fullPathIconFilename, user, workingDir);
            logMessage("added desktop icon: " + ok);
         }

         addCreatedDirs(longName, windowsMenus.getCreatedDirs());
      } else {
         logMessage("unable to create java menu exe");
      }

      return ok;
   }

   // Creates an .exe launcher from the template, together with its properties file.
   boolean createWindowsLauncher(String commandPrefix, boolean runAsAdmin) {
      // Stays false when no template is found, so callers know no launcher was made.
      boolean created = false;

      // The template depends on runAsAdmin. With no usable template nothing is written and false
      // comes back, and addWindowsMenuItem then falls back to a plain shortcut.
      File template = MenuUtilities.getJavaAppTemplate(runAsAdmin);
      if ((template != null) && template.exists()) {
         // The exe is named from the long name without spaces, so My App gives
         // installDir\MyApp.exe, and the same name is used for JExpress\MyApp.properties.
         String exeName = getMenuPrefix();

         try {
            File file = new File(installDir, exeName + ".exe");
            String absoluteFilename = file.getPath();
            // The mapping is stored before copying, so CommandMap holds the path even if a later
            // step fails.
            CommandMap.put(longName, absoluteFilename);
            logMessage("created " + longName + " with launcher named: " + absoluteFilename);

            // Any exe from an earlier install is deleted and replaced by a fresh copy of the
            // template.
            if (file.exists()) {
               file.delete();
            }

            FileSystem.copyFile(template, file);

            String propertiesFile = createPropertiesFile(commandPrefix, commandLineArguments, exeName);
            // A null properties path means the launcher has no settings file, so the result is
            // false even though the exe was copied.
            if (propertiesFile == null) {
               logMessage("    unable to create launcher for " + longName);
               created = false;
            } else {
               created = true;
               logMessage("    creating the launcher: " + file.getPath());
               if (getPropertyList().getBooleanProperty("javaAppFilesSigned", false)) {
                  logMessage("    launcher signed");
               }

               if (menuAutoUpdate) {
                  // we don't invoke this java app directly, but rather through the auto-updater
                  logMessage(" don't add " + propertiesFile + " to the java menus");
               } else {
                  addJavaMenu(propertiesFile);
               }

               logMessage("          submenu " + submenu);
               logMessage("        menu item " + longName);
               logMessage("      install dir " + installDir);
               logMessage("       executable " + file.getName());
               logMessage("property cmd args " + commandLineArguments);
            }
         } catch (Exception ex) {
            created = false;
            logMessage(ex.getMessage());
            CustomInstaller.logException("Unable to create EXE launcher.", ex);
         }
      }

      return created;
   }

   private boolean addWindowsPlainMenuItem(String commandPrefix, String fullPathIconFilename,
                                           boolean runAsAdmin) {
      boolean ok = false;
      String user = getWindowsUser();

      int quoteDebugLevel = 0;
      if (!javaAppMenu) {
         // Only non-Java entries whose executable is not a file under installDir get a batch file.
         File file = new File(installDir, executableFile);
         if (!file.exists()) {
            // The executable file is outside the application dir, so run it from a batch file.
            file = new File(installDir, longName + ".bat");
            try {
               logMessage("writing a batch file: " + file);
               FileWriter fileWriter = new FileWriter(file.getPath());
               PrintWriter pw = new PrintWriter(fileWriter);

               pw.println("@echo off");
               // The batch file first changes to the working dir when it differs from installDir,
               // relative when below it, otherwise the full path. For example, installDir C:\App
               // and working dir C:\App\data give cd data.
               if ((workingDir.length() > 0) && !installDir.equalsIgnoreCase(workingDir)) {
                  String wd;
                  if (workingDir.toLowerCase().startsWith(installDir.toLowerCase())) {
                     // the working directory is a subdirectory of the installation directory
                     wd = workingDir.substring(installDir.length());
                     if (wd.startsWith(File.separator)) {
                        wd = wd.substring(1);
                     }
                  } else {
                     // the working directory is outside the installation directory
                     wd = workingDir;
                  }
                  pw.println("cd " + Exec.quoteArg(wd));
               }
               // It then runs the executable with its arguments on one line; afterwards the
               // shortcut targets the batch file, and the arguments are cleared because the batch
               // file carries them.
               String fullCommand = executableFile;
               if (commandLineArguments.length() > 0) {
                  fullCommand += " " + commandLineArguments;
               }
               pw.println(fullCommand);

               pw.flush();
               fileWriter.flush();
               pw.close();
               fileWriter.close();

               logMessage("batch file written");

               executableFile = file.getName();
               commandLineArguments = "";
            } catch (Exception e) {
               logMessage(e.getMessage());
            }
         }
      }

      // Services use the long name for both name arguments; no shortcut or created dirs are
      // recorded for them.
      if (installAsService) {
         ok = new WindowsServices().installService(longName, longName, executableFile, true);
         logMessage("installed as service: " + ok);
      } else {
         ok = windowsMenus.addMenuItem(submenu, longName, installDir, javaAppMenu, useJavaConsole, commandPrefix, executableFile, commandLineArguments, "", fullPathIconFilename, user, workingDir);
         logMessage("added menu: " + ok);
         if (ok && addDesktopShortcut) {
            // The desktop shortcut gets the same target and arguments but no Java flags or prefix.
            ok = windowsMenus.addDesktopShortcut(submenu, longName, installDir, false, false, "", executableFile, commandLineArguments, "", fullPathIconFilename, user, workingDir);
            logMessage("added desktop icon: " + ok);
         }

         addCreatedDirs(longName, windowsMenus.getCreatedDirs());
      }

      // On any failure the last Windows API error is logged.
      if (!ok) {
         logMessage(WindowsUtils.getLastError());
      }
      return ok;
   }

   //
   //  getMenuPrefix - Remove the spaces from the product long name to
   //                  create an exe filename.  We use long name
   //                  because we don't want to have every menu item
   //                  called just 'update'.
   //
   private String getMenuPrefix() {
      String prefix = longName;

      // Removes every space and nothing else, so Update My App becomes UpdateMyApp.
      int spaceIdx = prefix.indexOf(Space);
      while (spaceIdx > -1) {
         prefix = prefix.substring(0, spaceIdx) + prefix.substring(spaceIdx + 1);
         spaceIdx = prefix.indexOf(Space);
      }
      return prefix;
   }

   private String getWindowsUser() {
      // These two strings are the user scope values passed to WindowsMenus.
      String user = "currentUser";
      if (allUsers) {
         user = "allUsers";
      }
      return user;
   }

   private boolean installedInProtectedDir() {
      boolean protectedDir = false;

      // A case-insensitive prefix test of installDir, first against the dir
      // WindowsDirs.getProgramManagerDirectory returns, then against getWindowsDirectory.
      String windowsProgramFilesPath = WindowsDirs.getProgramManagerDirectory().toLowerCase();
      String lowercaseInstallDir = installDir.toLowerCase();
      if (lowercaseInstallDir.startsWith(windowsProgramFilesPath)) {
         protectedDir = true;
      }
      logMessage("installed in programs file dir: " + protectedDir);

      if (!protectedDir) {
         String windowsSysDir = WindowsDirs.getWindowsDirectory().toLowerCase();
         if (lowercaseInstallDir.startsWith(windowsSysDir)) {
            protectedDir = true;
         }
         logMessage("installed in windows system dir: " + protectedDir);
      }
      return protectedDir;
   }

   private String createPropertiesFile(String commandPrefix, String commandLineArgs, String programName) {
      // Create the launcher's properties file...
      String propertiesFilename = null;

      // JRE derives the launcher's executable and argument line from the same inputs the menu
      // uses, and -Dswing.aatext=true is put in front of those arguments.
      String exec = JRE.getExecutable(installDir, javaAppMenu, useJavaConsole, commandPrefix, executableFile);
      String args = JRE.getArguments(installDir, javaAppMenu, useJavaConsole, commandPrefix, executableFile, commandLineArgs);

      logMessage("saving properties for menu");
      logMessage("programName: " + programName);
      logMessage("execFilename: " + exec);
      logMessage("args: " + args);

      PropertyList programProperties = new PropertyList();  // write it from scratch so we don't carry over old stuff
      programProperties.setProperty("programName", programName);
      programProperties.setProperty("execFilename", exec);
      programProperties.setProperty("args", "-Dswing.aatext=true " + args);

      // Pass along the JVM version setting
      if (!setJvmVersion(programProperties, "jvmRequiredVersion")) {
         // The first non-empty of jvmRequiredVersion, jvmMinVersion and jvmMaxVersion is copied.
         // When none is set, jvmMinVersion 1.6 is also written into the install list, so later
         // launchers see it too.
         if (!setJvmVersion(programProperties, "jvmMinVersion")) {
            if (!setJvmVersion(programProperties, "jvmMaxVersion")) {
               // ensure a minimum version
               getPropertyList().setProperty("jvmMinVersion", "1.6");
               setJvmVersion(programProperties, "jvmMinVersion");
            }
         }
      }

      // When the working dir is not the same as the install dir, save the working dir.
      if (!workingDir.equals(installDir)) {
         logMessage("startDir: " + workingDir);
         programProperties.setProperty("startDir", workingDir);
      }

      // Save it in the JExpress sub-dir...
      makeJExpressSubdir(programName, new File(installDir, "JExpress"));

      // Returns the path relative to installDir, such as JExpress\MyApp.properties, or null when
      // saving fails; callers treat null as failure.
      String filename = "JExpress" + File.separator + programName + ".properties";
      File propertiesFile = new File(installDir, filename);
      try {
         FileOutputStream fos = new FileOutputStream(propertiesFile);
         programProperties.save(fos, "Menu for " + programName);
         fos.close();
         propertiesFilename = filename;
      } catch (Exception ex) {
         logMessage("unable to create propertiesFilename: " + filename);
         CustomInstaller.logException("Unable to create propertiesFile", ex);
      }

      return propertiesFilename;
   }

   private boolean setJvmVersion(PropertyList properties, String propName) {
      // A null or empty value copies nothing and returns false, which moves the caller to the next
      // property.
      boolean ok = false;
      String jvm = getPropertyList().getProperty(propName);
      if ((jvm != null) && (jvm.length() > 0)) {
         properties.setProperty(propName, jvm);
         ok = true;
         logMessage(propName + ": " + jvm);
      }
      return ok;
   }

   /** Return true if an auto-updater is needed.  We always
   * install the auto-updater EXCEPT if autoupdateNever=true.
   */
   boolean needUpdater() {
      return !getPropertyList().getBooleanProperty("autoupdateNever");
   }

   /**
    * Builds the user-started updater menu only when autoupdateOnDemand is set. It overwrites the
    * per-menu fields and goes through addMenuItem like an ordinary Java entry, so it has to follow
    * all other entries.
    */
   void createUpdateOnDemandMenu(String propName) {
      // Create a menu launcher for JExpressUpdater if the autoupdateOnDemand property is true.
      boolean autoupdateOnDemand = getPropertyList().getBooleanProperty("autoupdateOnDemand");

      if (autoupdateOnDemand) {
         boolean runAsAdmin = false;

         // It's an ordinary Java program.
         String commandPrefix = getCommandPrefix(getUpdaterClasspath(), useJavaConsole);

         // propName, the package dir name, also labels the dirs recorded for removal.
         makeJExpressSubdir(propName, new File(installDir, "JExpress"));

         // The jexupd icon comes in each platform's form: .ico on Windows, .icns on Mac, the KDE
         // form elsewhere.
         String iconName = "";
         if (OS.isWindows()) {
            iconName = MenuUtilities.getWindowsIconFilename("jexupd");
         } else if (OS.isMac()) {
            iconName = MenuUtilities.getIconFilename("jexupd", "icns");
         } else {  // unix...
            iconName = MenuUtilities.getKdeIconFilename("jexupd");
         }
         logMessage("update icon filename: " + iconName);

         // For package pkg the entry is Update pkg with short name update, which addJavaMenu
         // rejects when the Unix and Windows builders pass it.
         longName = "Update " + propName;
         shortName = "update";
         javaAppMenu = true;
         useJavaConsole = false;
         executableFile = "com.valbeza.JExpress.Updater.JExpressUpdater";
         commandLineArguments = "";
         iconFilename = iconName;
         allUsers = false;

         // Overrides a global setting above;
         // we must run the updater only when specifically invoked by the user.
         menuAutoUpdate = false;
         // honor the user's decision...
         addDesktopShortcut = getPropertyList().getBooleanProperty("onDemandDesktopShortcut", true);
         logMessage("onDemandDesktopShortcut: " + addDesktopShortcut);

         // Admin rights are requested on secure Windows when installDir is protected, and on Mac
         // when it is under /Applications.
         if (OS.isSecureWindows() && installedInProtectedDir()) {
            runAsAdmin = true;  // ensure third party jar files can be updated by the JExpressUpdater jar
            logMessage("update on demand must run as admin on secure Windows");
         } else if (OS.isMacOsX() && installDir.startsWith("/Applications")) {
            // if OS is Mac and installed in the root /Applications dir, run as admin
            runAsAdmin = true;  // ensure third party jar files can be updated by the JExpressUpdater jar
            logMessage("update on demand must run as admin on Mac when installer dir /Applications");
         }

         installAsService = false;

         // The long name doubles as menu key, so the arguments land under Update pkgmenuArguments.
         addMenuItem(longName, commandPrefix, getUpdaterClasspath(), runAsAdmin);
      }
   } // createUpdateOnDemandMenu

   /** Saves the menu's settings in the updater control settings file, JExpress/update.control. */
   void saveUpdaterMenuSettings(PropertyList menu) {
      File updaterDir = getUpdaterDir();
      // The list is created only if needed, then update.control is read into it; nothing is
      // written when that file cannot be loaded.
      if (updateControlProperties == null) {
         updateControlProperties = new PropertyList();
      }
      boolean loaded = loadUpdateControlPropertyList(updaterDir);  // start with any existing settings
      if (loaded) {
         if (menuAutoUpdate) {
            // For an auto-updating entry that is not a service javaAppMenu is already true, so
            // getMenuExecutable returns the configured name unchanged.
            String execName = getMenuExecutable(menu);
            // A non-Java program is recorded as autoUpdateExec with startNonJavaApp, a Java one as
            // programClass when the install-wide autoUpdate flag is set.
            if (nonJavaAutoMenu) {
               updateControlProperties.setBooleanProperty("startNonJavaApp", true);
               updateControlProperties.setProperty("autoUpdateExec", execName);
               if (OS.isUnix()) {
                  // ensure the 1st level launcher is executable
                  UnixCommands.chmod("0754", execName);
                  logMessage("set executable permissions for " + execName);
               }
            } else if (autoUpdate) {
               updateControlProperties.setProperty("programClass", execName);
            }

            // command line args should be set in the auto-updater...
            String clas = getMenuCommandLineArguments(menu);
            // The real arguments go here because the menu itself passes only autoUpdateFull or
            // autoUpdateCheck.
            updateControlProperties.setProperty("commandLineArgs", clas);
         }

         // this is the author of the program...
         updateControlProperties.setProperty("author", getPropertyList().getProperty("author", ""));
         updateControlProperties.setBooleanProperty("useJavaConsole", useJavaConsole);

         // Save the GUI program icon file as its parent dir's name and the file name.
         // It could just be a file name, without a parent dir...
         if ((iconFilename != null) && (iconFilename.length() > 0)) {
            // Only the icon's parent dir name and file name are kept, so /opt/app/icons/app.png is
            // saved as icons/app.png; a bare file name is not saved.
            File iconFile = new File(iconFilename);

            if (iconFile.getParent() == null) {
               logMessage("icon file doesn't have a parent");
            } else {
               File relativeFile = new File(iconFile.getParent());  // the parent
               if ((relativeFile.getName() == null) || (iconFile.getName() == null)) {
                  logMessage("icon filename not defined properly");
               } else {

                  // OK, join the parent and the icon, dropping the intermediate directories...
                  relativeFile = new File(relativeFile.getName(), iconFile.getName());
                  String programIconName = relativeFile.getPath();
                  updateControlProperties.setProperty("programIcon", programIconName);
                  logMessage("relative program icon name: " + programIconName);
               }
            }
         } else {
            logMessage("no icon filename defined");
         }

         saveUpdateControlPropertyList(updaterDir);
      }
   } // saveUpdaterMenuSettings

   /** Saves the install settings the updater needs in JExpress/update.control. */
   void installUpdater() {
      // Body runs once per run; reset re-arms it.
      if (!updaterInstalled) {
         try {
            File updaterDir = getUpdaterDir();
            // Starts from a new list and loads any existing update.control into it; only when none
            // loads are the download limit and empty credentials set.
            updateControlProperties = new PropertyList();

            // Start with any existing settings, or initialize the defaults
            boolean loaded = loadUpdateControlPropertyList(updaterDir);
            if (!loaded) {
               // Initialize...
               updateControlProperties.setProperty("maxMinsToDownloadFile", 15);
               updateControlProperties.setProperty("userName", "");
               updateControlProperties.setProperty("password", "");
            }

            // Size and count come from the install list; totalFileCount holds
            // totalCompressedFiles.
            updateControlProperties.setIntProperty("totalFileSize", getPropertyList().getIntProperty("uncompressedTotalSize"));
            updateControlProperties.setLongProperty("totalFileCount", getPropertyList().getIntProperty("totalCompressedFiles"));

            // Set the network properties...
            if (getPropertyList().getProperty("proxyHost") != null) {
               // Proxy settings are copied only when proxyHost is set, and missing ones become
               // empty strings.
               updateControlProperties.setProperty("proxyHost", getPropertyList().getProperty("proxyHost", ""));
               updateControlProperties.setProperty("proxyPort", getPropertyList().getProperty("proxyPort", ""));
               updateControlProperties.setProperty("proxyUserName", getPropertyList().getProperty("proxyUserName", ""));
               updateControlProperties.setProperty("proxyPassword", getPropertyList().getProperty("proxyPassword", ""));
            }

            boolean convertAppDir = true;
            boolean convertJavaHome = true;
            boolean convertUserHome = true;
            boolean convertWorkingDir = true;
            // JVM parameters have their tokens replaced with colon-escaped paths, and Mac dock
            // options are appended on Mac.
            String jvmParameters = getExtraJvmParameters(convertAppDir, convertJavaHome, convertUserHome, convertWorkingDir);
            updateControlProperties.setProperty("jvmParameters", jvmParameters);

            String userClasspath = CustomInstaller.getUserClasspath();
            updateControlProperties.setProperty("userClasspath", userClasspath);

            String prgName = getPropertyList().getProperty("packageName");
            updateControlProperties.setProperty("programName", prgName);

            // Save the minimized image filename in the properties...
            updateControlProperties.setProperty("minimizedImageFilename", getPropertyList().getProperty("minimizedImageFilename", ""));

            saveUpdateControlPropertyList(updaterDir);
         } catch (Exception ex) {
            CustomInstaller.logException("Unable to install auto-update.", ex);
         }
         // Marked installed even when an exception stopped it, so it is not retried in this run.
         updaterInstalled = true;
      }
   }

   /** Loads JExpress/update.control into updateControlProperties. */
   private boolean loadUpdateControlPropertyList() {
      return loadUpdateControlPropertyList(getUpdaterDir());
   }

   /** Loads update.control in destDir into updateControlProperties. */
   private boolean loadUpdateControlPropertyList(File destDir) {
      // Any failure, including a missing file, gives false; entries are read into the current list
      // object rather than a new one.
      boolean loaded = false;
      try {
         FileInputStream fis = new FileInputStream(updateControlPropertiesFilename(destDir));
         if (fis != null) {
            updateControlProperties.load(fis);
            fis.close();
            loaded = true;
         }
      } catch (Exception ex) {
         // file does not exist
         loaded = false;
      }
      return loaded;
   }

   /** Saves the update control property list, <b>JExpress/update.control</b>, from
   *     the updateControlProperties object.
   */
   public boolean saveUpdateControlPropertyList() {
      return saveUpdateControlPropertyList(getUpdaterDir());
   }

   /** Saves the update control property list, <b>JExpress/update.control</b>, from
   *     updateControlProperties to the new file.
   */
   public boolean saveUpdateControlPropertyList(File destDir) {
      // Writes the whole list over update.control; failure is only logged and returns false.
      boolean ok = false;
      String filename = updateControlPropertiesFilename(destDir);

      try {
         FileOutputStream fos = new FileOutputStream(filename);
         updateControlProperties.save(fos, "JExpress Update Properties");
         fos.close();
         ok = true;
      } catch (Exception ex) {
         logMessage("unable to save update properties " + filename);
      }
      return ok;
   }

   private File getUpdaterDir() {
      File jexpressDir = null;
      try {
         // Always <applicationDirectory>/JExpress, the same dir the launchers' properties files
         // use.
         jexpressDir = new File(getApplicationDirectory(), "JExpress");
      } catch (Exception ex) {
         CustomInstaller.logException("Unable to install auto-update.", ex);
      }
      return jexpressDir;
   }

   private String updateControlPropertiesFilename(File destDir) {
      return new File(destDir, "update.control").getPath();
   }

   private void addJavaMenusToUpdater() {
      // Names are joined with commas, so MyApp.properties and Tool.properties become
      // MyApp.properties,Tool.properties. The file is reloaded first so earlier settings survive,
      // and nothing is saved if loading fails.
      String jarList = "";

      Iterator i = javaMenus.iterator();
      while (i.hasNext()) {
         if (jarList.length() > 0) {
            jarList = jarList + ",";
         }
         String jar = (String)i.next();
         jarList = jarList + jar;
      }

      if (loadUpdateControlPropertyList()) {
         updateControlProperties.setProperty("javaMenus", jarList);
         saveUpdateControlPropertyList();
      }
   }

   private String getCommandPrefix(String classpath) {
      return getCommandPrefix(classpath, false);
   }

   /** Return the command used to invoke java. */
   private String getCommandPrefix(String classpath, boolean useJavaConsole) {

      // JRE.getNativeExecutable resolves jvmCommandName, empty when unset, to the executable,
      // console or not.
      String userExecutable = getPropertyList().getProperty("jvmCommandName", "");
      logMessage("jvm command name: " + userExecutable);

      String executable = JRE.getNativeExecutable(userExecutable, useJavaConsole);
      logMessage("executable: " + executable);

      boolean convertAppDir = true;
      boolean convertJavaHome = true;
      boolean convertUserHome = true;
      boolean convertWorkingDir = true;
      String jvmParameters = getExtraJvmParameters(convertAppDir, convertJavaHome, convertUserHome, convertWorkingDir);

      // A classpath with spaces is quoted unless it already contains a quote, so my libs/a.jar
      // becomes "my libs/a.jar".
      if ((classpath.indexOf(Space) != -1) && (classpath.indexOf(Quote) == -1)) {
         // surround a classpath containing spaces with quotes
         classpath = Quote + classpath + Quote;
      }
      logMessage("classpath: " + classpath);

      // The prefix is the quoted executable and a space, then the JVM parameters (which end in a
      // space when present), the classpath switch, the classpath and a final space.
      String cp = getQuotedString(executable)
                  + Space + jvmParameters
                  + JRE.getClasspathSwitch() + Space + classpath
                  + Space;

      return cp;
   }

   private String getExtraJvmParameters(boolean convertAppDir, boolean convertJavaHome, boolean convertUserHome, boolean convertWorkingDir) {
      return getExtraJvmParameters(getPropertyList().getProperty("installJvmParameters", ""), convertAppDir, convertJavaHome, convertUserHome, convertWorkingDir);
   }

   private String getExtraJvmParameters(String jvmParams, boolean convertAppDir, boolean convertJavaHome, boolean convertUserHome, boolean convertWorkingDir) {
      String params = jvmParams;

      // Empty parameters skip conversion. Otherwise a space is appended, the tokens are replaced
      // with colon-escaped paths and JRE normalises the separators; on Mac the dock options are
      // added either way.
      if (params.length() > 0) {
         // we need at last one space separating the existing arguments from what we append later on
         if (!params.endsWith(Space)) {
            params = params + Space;
         }
         params = convertVariables(params, convertAppDir, convertJavaHome, convertUserHome, convertWorkingDir);
         params = JRE.convertOnlyFileSeparators(params);
      }
      logMessage("jvmParameters: " + params);

      if (OS.isMacOsX()) {
         params = getExtraMacJvmParameters(params);
      }

      return params;
   }

   private String getExtraMacJvmParameters(String jvmParams) {
      String params = jvmParams;

      if (params == null) {
         params = "";
      } else if ((params.length() > 0) && !params.endsWith(Space)) {
         params = params + Space;
      }

      // give the menu bar the name of the application...
      if ((longName != null) && (longName.length() > 0)) {
         // Long name My App and icon icons/app.icns add -Xdock:name="My App"
         // -Xdock:icon=JExpress/app.icns -Dapple.laf.useScreenMenuBar=true and a final space; only
         // values with spaces are quoted.
         boolean spaces = (longName.indexOf(Space) >= 0);
         params = params + " -Xdock:name=";
         if (spaces) {
            params = params + Quote;
         }
         params = params + longName;
         if (spaces) {
            params = params + Quote;
         }
      }

      // give the dock the program's icon
      if ((iconFilename != null) && (iconFilename.length() > 0)) {
         // If iconFilename is not an existing path the .icns form of the name is used, and only
         // the file name is kept, under JExpress/.
         File mac64x64 = new File(iconFilename);
         if (!mac64x64.exists()) {
            mac64x64 = new File(MenuUtilities.getIconFilename(iconFilename, "icns"));
         }
         boolean spaces = (mac64x64.getName().indexOf(Space) >= 0);
         params = params + " -Xdock:icon=";
         if (spaces) {
            params = params + Quote;
         }
         params = params + "JExpress" + "/";  // relative path to icon
         params = params + mac64x64.getName();
         if (spaces) {
            params = params + Quote;
         }
      }

      // use the Mac menu bar
      params = params + " -Dapple.laf.useScreenMenuBar=true";

      // add a final space so that any command arguments will be separated from the preceding arguments
      params = params + Space;
      logMessage("mac jvmParameters: " + params);

      return params;
   }

   private String convertVariables(String text) {
      return convertVariables(text, true, true, true, true);
   }

   private String convertVariables(String text, boolean convertAppDir, boolean convertJavaHome, boolean convertUserHome, boolean convertWorkingDir) {
      return convertVariables(text, convertAppDir, convertJavaHome, convertUserHome, convertWorkingDir, true);
   }

   private String convertVariables(String text, boolean convertAppDir, boolean convertJavaHome, boolean convertUserHome, boolean convertWorkingDir, boolean convertJavaPaths) {
      String converted = text;
      logMessage("escape separators: " + convertJavaPaths);
      // Replaces every occurrence of each enabled token in turn: [$AppDir] with installDir,
      // [$JavaHomeDir] with the Java home, [$UserHomeDir] with user.home and [$WorkingDir] with
      // workingDir. With escaping on, -Dhome=[$AppDir] and installDir C:\App give -Dhome=C\:\App;
      // null text comes back null.
      if (converted != null) {
         int varIdx;

         if (convertAppDir) {
            String filename = installDir;
            if (convertJavaPaths) {
               filename = escapeOSSeparators(installDir);
            }
            String jvmVar = "[$AppDir]";
            varIdx = converted.indexOf(jvmVar);
            while (varIdx != -1) {
               converted = converted.substring(0, varIdx) + filename + converted.substring(varIdx + jvmVar.length());
               varIdx = converted.indexOf(jvmVar);
            }
            logMessage("args after AppDir changed: " + converted);
         }

         if (convertJavaHome) {
            String jvmVar = "[$JavaHomeDir]";
            String javaHome = getJavaHome();
            String filename = javaHome;
            if (convertJavaPaths) {
               filename = escapeOSSeparators(javaHome);
            }
            varIdx = converted.indexOf(jvmVar);
            while (varIdx != -1) {
               converted = converted.substring(0, varIdx) + filename + converted.substring(varIdx + jvmVar.length());
               varIdx = converted.indexOf(jvmVar);
            }
            logMessage("args after JavaHome changed: " + converted);
         }

         if (convertUserHome) {
            String jvmVar = "[$UserHomeDir]";
            String userHome = getUserHome();
            String filename = userHome;
            if (convertJavaPaths) {
               filename = escapeOSSeparators(userHome);
            }
            varIdx = converted.indexOf(jvmVar);
            while (varIdx != -1) {
               converted = converted.substring(0, varIdx) + filename + converted.substring(varIdx + jvmVar.length());
               varIdx = converted.indexOf(jvmVar);
            }
            logMessage("args after UserHome changed: " + converted);
         }

         if (convertWorkingDir) {
            String jvmVar = "[$WorkingDir]";
            String filename = workingDir;
            if (convertJavaPaths) {
               filename = escapeOSSeparators(workingDir);
            }
            varIdx = converted.indexOf(jvmVar);
            while (varIdx != -1) {
               converted = converted.substring(0, varIdx) + filename + converted.substring(varIdx + jvmVar.length());
               varIdx = converted.indexOf(jvmVar);
            }
            logMessage("args after WorkingDir changed: " + converted);
         }
      }

      return converted;
   }

   // Escapes each : with a \
   private String escapeOSSeparators(String original) {
      // For example, C:\App becomes C\:\App; an empty string comes back as is.
      String escaped = original;

      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < escaped.length(); i++) {
         if (escaped.charAt(i) == ':') {
            buf.append('\\');
         }
         buf.append(escaped.charAt(i));
      }

      if (buf.length() > 0) {
         escaped = buf.toString();
      }

      return escaped;
   }

   private String getWorkingDir(String wd) {
      String workingDir = null;

      logMessage("install dir: " + installDir);
      // A configured working dir is trimmed, given native separators and has its tokens replaced
      // without escaping, since it is a file path; [$WorkingDir] is not replaced because it is the
      // value being computed.
      if ((wd != null) && (wd.trim().length() > 0)) {
         workingDir = wd.trim();  // name of subdir to the install dir

         workingDir = workingDir.replace('\\', File.separatorChar);
         workingDir = workingDir.replace('/', File.separatorChar);

         boolean convertAppDir = true;
         boolean convertJavaHome = true;
         boolean convertUserHome = true;
         boolean convertWorkingDir = false;
         boolean escapeOSSeparators = false;
         workingDir = convertVariables(workingDir, convertAppDir, convertJavaHome, convertUserHome, convertWorkingDir, escapeOSSeparators);

         // Relative results go under installDir, so data becomes /opt/app/data; on Windows a colon
         // at index 1 or a leading separator counts as absolute.
         if (OS.isWindows()) {
            if (!((workingDir.indexOf(':') == 1) || workingDir.startsWith("" + File.separator))) {
               workingDir = installDir + File.separator + workingDir;
            }
         } else {
            if (!workingDir.startsWith("" + File.separator)) {
               workingDir = installDir + File.separator + workingDir;
            }
         }

         // create the workingDir if necessary...
         File workingDirFile = new File(workingDir);
         // The dir is created when missing; the mkdirs result is not checked.
         if (!workingDirFile.exists()) {
            workingDirFile.mkdirs();
         }
      } else {
         workingDir = installDir;  // the default is to use the install directory
      }

      logMessage("final working dir: " + workingDir);

      return workingDir;
   }

   private String getClasspath() {
      // the auto-update settings
      String classpath = "";

      // Auto-updating menus run ./JExpress/JExpressUpdater.jar. Others use the user classpath plus
      // the working dir when it differs from installDir, relative when below it, so installDir
      // /opt/app and working dir /opt/app/conf append :conf on Unix.
      if (getPropertyList().getBooleanProperty("autoupdateEveryStartup") && menuAutoUpdate) {
         classpath = getUpdaterClasspath();
         logMessage("classpath with auto-update: " + classpath);
      } else {
         classpath = CustomInstaller.getUserClasspath();
         logMessage("basic classpath: " + classpath);

         // For the non-updating classpath, we append any working dir to ensure that any config files are
         // found when the user's classpath doesn't include the working dir.
         if ((workingDir.length() > 0) && !installDir.equalsIgnoreCase(workingDir)) {
            String dir;
            if (workingDir.startsWith(installDir)) {
               // working directory is somewhere below the install dir
               dir = workingDir.substring(installDir.length());
               if (dir.startsWith(File.separator)) {
                  dir = dir.substring(1);  // skip the leading /
               }
            } else {
               // working directory is not below the install dir
               dir = workingDir;
            }
            classpath = classpath + File.pathSeparator + dir;
            logMessage("final classpath: " + classpath);
         }
      }

      return classpath;
   }

   private String getUpdaterClasspath() {
      return "." + File.separator + "JExpress" + File.separator + getUpdaterJarFilename();
   }

   private String getCurrentDir() {
      String dir = getApplicationDirectory();
      if (dir.indexOf(Space) != -1) {
         // there's a space in the pathname, so quote it
         dir = Quote + dir + Quote;
      }
      return dir;
   }

   private boolean getUseJavaCommandPrefix(PropertyList props) {
      return props.getBooleanProperty("useJavaCommandPrefix", false);
   }

   private boolean getUseJavaConsole(PropertyList props) {
      boolean useConsole = false;
      if (props.getBooleanProperty("useJavaCommandPrefix", false)) {
         useConsole = props.getBooleanProperty("useJavaConsole", false);
      }
      return useConsole;
   }

   private boolean autoupdateEveryStartup(PropertyList props) {
      // Answers from the install-wide property list, not from the entry passed in.
      boolean autoupdateEveryStartup = getPropertyList().getBooleanProperty("autoupdateEveryStartup");
      return autoupdateEveryStartup;
   }

   private String getExecutableFile(PropertyList menu) {
      String executable;
      // Auto-updating menus launch the updater class; the configured program goes into
      // update.control through saveUpdaterMenuSettings instead.
      if (autoupdateEveryStartup(menu) && menuAutoUpdate) {
         executable = "com.valbeza.JExpress.Updater.JExpressUpdater";
      } else {
         executable = getMenuExecutable(menu);
      }
      return executable;
   }

   private String getMenuExecutable(PropertyList menu) {
      String exec = menu.getProperty("executableFile");
      // Java class names are returned untouched; only non-Java paths get native separators and, on
      // Unix, execute permission.
      if ((exec != null) && !javaAppMenu) {
         exec = exec.replace('/', File.separatorChar);  // /
         exec = exec.replace('\\', File.separatorChar);  // \

         // Absolute paths are kept as given; on Windows a colon after the first character counts
         // as absolute.
         if (exec.startsWith("" + File.separator) || (OS.isWindows() && (exec.indexOf(':') > 0))) {
            // Don't convert anything if the exec is full path filename, so leave this full path alone!
            File absoluteExecFile = new File(exec);
            if (OS.isUnix() && absoluteExecFile.exists()) {
               setUnixExecPermissions(absoluteExecFile);
            }
            logMessage("executableFile contains the full path");
         } else {
            // When the program exists only in installDir it is rewritten relative to the working
            // dir; otherwise the name stays and both candidate files get execute permission on
            // Unix.
            if (installDir.equals(workingDir)) {
               logMessage("install and working dirs the same");
            } else {
               // install and working dirs not the same...

               // Check to see if the executable is in the working dir...
               File workingDirExecFile = new File(workingDir, exec);

               // Check to see if the executable is in the install dir...
               File installDirExecFile = new File(installDir, exec);

               if (installDirExecFile.exists() && !workingDirExecFile.exists()) {
                  if (OS.isUnix()) {
                     setUnixExecPermissions(installDirExecFile);
                  }

                  // make the executable relative to the working dir
                  exec = getExecRelativeToWorkingDir(exec);
               } else {
                  // set permission in both the installDir and the workingDir
                  if (OS.isUnix()) {
                     setUnixExecPermissions(installDirExecFile);
                     setUnixExecPermissions(workingDirExecFile);
                  }
               }
            }
         }
      }

      return exec;
   }

   private String getExecRelativeToWorkingDir(String exec) {
      String relativeExec = exec;

      String workingDirectory = workingDir;
      // installDir /opt/app and working dir /opt/app/data/logs leave data/logs, whose one inner
      // separator adds a second ../, so run.sh becomes ../../run.sh. A working dir outside
      // installDir keeps its leading separator or drive and gets /opt/app/run.sh in full.
      if (workingDir.startsWith(installDir)) {
         workingDirectory = workingDir.substring(installDir.length() + 1);
         logMessage("working dir is subdir of install dir: " + workingDirectory);
      }

      if ((OS.isWindows() && (workingDirectory.indexOf(':') > 0))
            || workingDirectory.indexOf(File.separatorChar) == 0) {
         // the working directory is not a subdirectory of the installation dir
         relativeExec = new File(installDir, exec).getPath();
         logMessage("exec must include full path because working dir is not relative to install");
      } else {
         String prefix = ".." + File.separator;
         if (workingDirectory.endsWith(File.separator)) {
            workingDirectory = workingDirectory.substring(0, workingDirectory.length() - 1);
         }

         // how many sub-dirs do we need to go up to get to the installation dir?
         int idx = workingDirectory.indexOf(File.separator);
         while (idx >= 0) {
            prefix = prefix + ".." + File.separator;
            workingDirectory = workingDirectory.substring(idx + 1);
            idx = workingDirectory.indexOf(File.separator);
         }
         relativeExec = prefix + exec;
         logMessage("add prefix to reach install dir from working dir: " + prefix);
      }

      return relativeExec;
   }

   private void setUnixExecPermissions(File file) {
      if (file.exists()) {
         // Missing files are skipped; on Mac an app bundle dir gets 0755 recursively.
         String perms = "0754";  // default for a regular file

         // on Mac OS X the executable may be a directory (app bundle)
         if (OS.isMacOsX() && file.isDirectory()) {
            perms = "-R 0755";
         }

         UnixCommands.chmod(perms, file.getPath());
      }
   }

   private String getCommandLineArguments(PropertyList menu) {
      String cmdArgs;
      // For auto-updating menus the launcher passes only the update mode; the real arguments are
      // stored by saveUpdaterMenuSettings.
      if (autoupdateEveryStartup(menu) && menuAutoUpdate) {
         cmdArgs = getUpdateEveryStartupCommandLineArguments(menu);
      } else {
         cmdArgs = getMenuCommandLineArguments(menu);
      }
      logMessage("command line args: " + cmdArgs);
      return cmdArgs;
   }

   private String getMenuCommandLineArguments(PropertyList menu) {
      String rawCmdArgs = menu.getProperty("commandLineArguments", "");
      if (rawCmdArgs != null) {
         rawCmdArgs = rawCmdArgs.trim();
         // Non-Java programs on Windows and auto-update menus get their tokens replaced without
         // colon escaping, and all others with it. Backslashes then become the native separator,
         // so conf\app.ini turns into conf/app.ini on Unix.
         if ((OS.isWindows() && !javaAppMenu)
               || (autoupdateEveryStartup(menu) && menuAutoUpdate)) {
            boolean convertAppDir = true;
            boolean convertUserHome = true;
            boolean convertJavaHome = true;
            boolean convertWorkingDir = true;
            boolean convertJavaPaths = false;  // don't escape OS separators
            rawCmdArgs = convertVariables(rawCmdArgs, convertAppDir, convertUserHome, convertJavaHome, convertWorkingDir, convertJavaPaths);
         } else {
            rawCmdArgs = convertVariables(rawCmdArgs);
         }
         rawCmdArgs = rawCmdArgs.replace('\\', File.separatorChar);  // change the Windows \ separator to native OS
      }
      return rawCmdArgs;
   }

   private String getUpdateEveryStartupCommandLineArguments(PropertyList menu) {
      String autoUpdateMode;

      // Try to avoid elevation of privileges if autoupdating and if not required...
      // When installed in a protected dir and not run as admin, the menu only checks for updates
      // and a second stage launcher does the full update.
      twoStageAutoUpdate = (!menu.getBooleanProperty("menuRunAsAdmin", false))
                           && ((OS.isSecureWindows() && installedInProtectedDir())
                               || (OS.isMacOsX() && installDir.startsWith("/Applications")));
      // A menu without menuRunAsAdmin under a protected dir on secure Windows gets autoUpdateCheck
      // and twoStageAutoUpdate true; run as admin or installed elsewhere it gets autoUpdateFull.
      if (twoStageAutoUpdate) {
         autoUpdateMode = "autoUpdateCheck";
      } else {
         autoUpdateMode = "autoUpdateFull";
      }
      return autoUpdateMode;
   }

   private String getUpdaterJarFilename() {
      return "JExpressUpdater.jar";
   }

   private String getApplicationDirectory() {
      return getPropertyList().getProperty("applicationDirectory", "");
   }

   /** Get the Java home without a trailing File.separator. */
   private String getJavaHome() {
      // For example, /usr/lib/jvm/ becomes /usr/lib/jvm; only the one trailing separator is
      // removed.
      String javaHome = JRE.getJavaHome();
      if (javaHome.endsWith("" + File.separator)) {
         javaHome = javaHome.substring(0, javaHome.lastIndexOf(File.separator));
      }
      return javaHome;
   }

   /** Get the user's home without a trailing File.separator. */
   private String getUserHome() {
      String userHome = System.getProperty("user.home", "");
      if (userHome.endsWith("" + File.separator)) {
         userHome = userHome.substring(0, userHome.lastIndexOf(File.separator));
      }
      return userHome;
   }

   /** For multi-install software, set the package name in the version info to the selected install. */
   private void configVersionInfo(String packageName) {
      logMessage("updating version info for " + packageName);

      try {
         File installedJExpressDir = new File(installDir, "JExpress");
         File versionFile = new File(installedJExpressDir, "version.txt");
         PropertyList version = new PropertyList();

         FileInputStream fis = new FileInputStream(versionFile);
         version.load(fis);
         fis.close();

         // allow us to identify the install by a unique name...
         version.setProperty("packageName", packageName);

         removeBlankValues(version);

         version.save(versionFile.getPath());
         logMessage("new package name: " + version.getProperty("packageName", ""));
         logMessage("saved version info in " + versionFile.getPath());
      } catch (Exception ex) {
         logMessage("unable to update version info for " + packageName);
      }
   }

   private void removeBlankValues(PropertyList version) {
      String copyright = version.getProperty("packageCopyright");
      if ((copyright == null) || (copyright.length() <= 0)) {
         version.removeProperty("packageCopyright");
      }

      String website = version.getProperty("webSite");
      if ((website == null) || (website.length() <= 0)) {
         version.removeProperty("webSite");
      }
   }

   /** Add the dirs created for a menu, last created first, skipping dirs already listed. */
   private void addCreatedDirs(String name, List dirs) {
      // Dirs [Menus, Menus/App] append Menus/App and then Menus, skipping any already listed; a
      // null or empty list is only logged.
      if ((dirs == null) || dirs.isEmpty()) {
         logMessage("no created subdirectories for " + name);
      } else {
         if (createdDirs == null) {
            createdDirs = new Vector();
         }
         logMessage("created dirs for " + name + ": " + dirs.size());
         for (int i = dirs.size() - 1; i >= 0; i--) {
            String dir = (String)dirs.get(i);
            if (!createdDirs.contains(dir)) {
               createdDirs.add(dir);
               logMessage("created dir: " + dir);
            }
         }
      }
   }

   private void saveCreatedDirs() {
      // Stored through StringConversions.fromList as createdMenuDirs; nothing is written when no
      // dir was made.
      if ((createdDirs != null) && (createdDirs.size() > 0)) {
         String dirList = StringConversions.fromList(createdDirs);
         getPropertyList().setProperty("createdMenuDirs", dirList);
         logMessage("created dirs for menus: " + dirList);
      } else {
         logMessage("didn't create any dirs for menus");
      }
   }

   private void trackInstall() {
      // Reports the install through JExpressConvertAPI only when trackConversions is set;
      // MenusSwinger calls this after the menu work whether it succeeded or not.
      boolean trackConversions = getPropertyList().getBooleanProperty("trackConversions", false);
      if (trackConversions) {
         String productName = getPropertyList().getProperty("packageName", "");
         String url = CustomInstaller.getProductUrl();
         new JExpressConvertAPI(productName, url, "install");
         logMessage("install conversion");
      } else {
         logMessage("no install conversion");
      }
   }

   private void makeJExpressSubdir(String propName, File jExpressPropertiesDir) {
      // MakeDirs reports the dirs it actually made, and those are recorded under propName; on
      // Windows the JExpress dir is hidden.
      MakeDirs mkdirs = new MakeDirs();
      mkdirs.mkdirs(jExpressPropertiesDir);
      if (OS.isWindows()) {
         // hide the dir on Windows
         WindowsCommands.hideFile(jExpressPropertiesDir.getPath());
      }
      addCreatedDirs(propName, mkdirs.getCreatedDirs());
   }

   private String getQuotedString(String str) {
      // Quotes only strings with a space that do not already start with a quote, so C:\Program
      // Files\App becomes "C:\Program Files\App".
      if (str.indexOf(Space) >= 0) {
         if (!str.startsWith(Quote)) {
            str = Quote + str + Quote;
         }
      }
      return str;
   }

   private void logMessage(String message) {
      MenuUtilities.logMessage(message);
   }

   /**
    * enter starts it with execute; the ok field carries the outcome from workInBackground to
    * swingAfter.
    */
   private class MenusSwinger extends Swinger {
      boolean ok = false;

      public void swingBefore() {
         CustomInstaller.log("Creating menus");
         logMessage("creating menus");
         updateProgressBarLabel(progressLabel);
      }

      public void workInBackground() {
         try {
            // Any exception from the menu work is caught and turned into a failure, and
            // trackInstall still runs afterwards.
            initMenus();  // always do this
            if (addMenus()) {
               ok = true;
               // createdMenuDirs is saved only when addMenus returns true.
               saveCreatedDirs();
               logMessage("finished configuring menus");
            } else {
               ok = false;
               logMessage("Unable to add menus.");
            }
         } catch (Exception ex) {
            ok = false;
            logMessage("Unexpected error adding menus.");
            CustomInstaller.logException("Unable to set up menus.", ex);
         }
         trackInstall();
      }

      public void swingAfter() {
         // updated is set even on failure, so entering the panel again forwards to the next one
         // instead of retrying.
         updated = true;
         if (ok) {
            CustomInstaller.log("Finished creating launchers");
            logMessage("finished creating launchers");
            showNextPanel();
         } else {
            // On failure the panel stays, shows the error label and enables Next so the install
            // can go on.
            updateProgressBarLabel("Unable to add launchers. See errors.log for details.");
            logMessage("unable to add launchers");
            nextButtonEnabled = true;
            setNextButtonEnabled(true);
            logMessage("enabled next button");
         }
      }
   }
}
