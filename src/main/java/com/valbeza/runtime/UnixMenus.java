/*
 * Writes a shell launch script for an application, plus desktop menu entries that start it under
 * KDE, GNOME and Xfce and an optional desktop shortcut. A caller either fills the instance fields
 * through the setters and calls a short addLaunchScript form, or passes every value to a long
 * form. Both chains end in the thirteen-argument form, which builds the command line, writes the
 * script and adds the KDE and GNOME entries; the setter-based form then adds the Xfce entry and
 * the shortcut. Menu directories are found by probing fixed per-user and system paths, and each
 * entry is a .desktop file named from the menu name with its spaces removed. Newly made
 * directories build up in a per-instance list, and errors go to the LangUtilities error state. The
 * log and the launch directory are static, so all instances share them.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;
import com.valbeza.lang.LangUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * Unix specific code for adding Desktop Menus.
 * <P>The current implementation is specific to KDE, Gnome and Xfce.
 * <P>Note: this class creates its own com.valbeza.io.Log named unixmenus.
 */
public class UnixMenus {

  public static final String UnixMenusLogFilename = "unixmenus";

  /**
   * Suffix of every menu entry and shortcut, and of the file names looked up when deleting
   * entries.
   */
  public static final String MenuExtension = ".desktop";

  private static final String Quote = "\"";
  private static final String BlankString = "";
  private static final String Space = " ";
  private static final String CloseParan = ")";

  private static final boolean debugging = false;

  /**
   * Relative to the user's home; the other three are absolute system roots that are probed as
   * fallbacks.
   */
  private static final String LocalKdeSubmenuDir = ".kde";
  private static final String UsrLocalKdeDir = "/usr/local/kde";
  private static final String OptKdeDir = "/opt";
  private static final String UsrShareKdeDir = "/usr";

  /**
   * Shared by every instance and replaced wholesale by the UnixMenus(Log) constructor, so a later
   * parent log redirects the output of all instances.
   */
  private static Log log = new Log(UnixMenusLogFilename);

  /**
   * Static, so setLaunchDirName on one instance changes where every instance writes its scripts;
   * empty means each script goes in its install dir.
   */
  private static String launchDirName = BlankString;

  /**
   * Null until createSubfolders first makes a directory; after that it is a Vector of path strings
   * in creation order.
   */
  private List createdDirs;

  // the launcher described by the setters, for the addLaunchScript(boolean, boolean, String...) forms
  private String submenu = BlankString;
  /**
   * Kept in step with workingDir by the setters: whichever of the two is set first also fills the
   * other while that one is still empty.
   */
  private String installDir = BlankString;
  private String workingDir = BlankString;
  private String longName = BlankString;
  private String shortName = BlankString;
  private String executableFile = BlankString;
  private String commandLineArguments = BlankString;
  private String iconFilename = BlankString;
  // the Xfce menu entry goes in the system wide directory
  private boolean allUsers = false;
  private boolean addDesktopShortcut = false;
  /**
   * Defaults used by the three-argument addLaunchScript; all three desktops are tried unless the
   * setters turn them off.
   */
  private boolean installOnKDE = true;
  private boolean installOnGnome = true;
  private boolean installOnXfce = true;

  /**
   * Error reporting delegates to LangUtilities, so the flag and the last exception live there
   * rather than in this instance.
   */
  public static boolean isError() {
    return LangUtilities.isError();
  }

  public static Exception getLastException() {
    return LangUtilities.getLastException();
  }

  public static String getLastError() {
    return LangUtilities.getLastError();
  }

  public static void clearError() {
    LangUtilities.clearError();
  }

  /**
   * True only when getKdeMenuDir finds a directory; otherwise it returns the empty string, which
   * fails the length check.
   */
  public static boolean kdeMenusInstalled() {
    boolean kdeInstalled = false;

    String kdeMenuDir = getKdeMenuDir();

    if (kdeMenuDir != null && kdeMenuDir.length() > 0) {
      File kdeDir = new File(kdeMenuDir);

      boolean dirFound = false;

      if (kdeDir.exists() && kdeDir.isDirectory()) {
        dirFound = true;
      }

      kdeInstalled = dirFound;
    }

    return kdeInstalled;
  }

  /**
   * Same test against getGnomeMenuDir, which only looks at ~/.gnome-desktop.
   */
  public static boolean gnomeMenusInstalled() {
    boolean gnomeInstalled = false;

    String gnomeMenuDir = getGnomeMenuDir();

    if (gnomeMenuDir != null && gnomeMenuDir.length() > 0) {
      File gnomeDir = new File(gnomeMenuDir);

      boolean dirFound = false;

      if (gnomeDir.exists() && gnomeDir.isDirectory()) {
        dirFound = true;
      }

      gnomeInstalled = dirFound;
    }

    return gnomeInstalled;
  }

  /**
   *  Returns the full path of the KDE menu directory.
   */
  public static String getKdeMenuDir() {
    final String MenuSubdir = "share/applnk";

    String kdeMenuDirname = BlankString;

    // Probes four places in order and keeps the first existing directory: ~/.kde/share/applnk,
    // /opt/share/applnk, /usr/local/kde itself, then /usr/share/applnk. Each check re-tests the
    // previous result, so once one is found the later assignments are skipped.
    File kdeDir = new File(System.getProperty("user.home", "."), LocalKdeSubmenuDir);
    File kdeMenuDir = new File(kdeDir, MenuSubdir);
    if (!kdeMenuDir.exists() || !kdeMenuDir.isDirectory()) {

      // Try the system wide menu
      kdeMenuDir = new File(OptKdeDir, MenuSubdir);
    }
    if (!kdeMenuDir.exists() || !kdeMenuDir.isDirectory()) {

      // Try the naked system wide menu
      kdeMenuDir = new File(UsrLocalKdeDir);
    }
    if (!kdeMenuDir.exists() || !kdeMenuDir.isDirectory()) {

      // Try yet another system directory
      kdeMenuDir = new File(UsrShareKdeDir, MenuSubdir);
    }

    // If even the last candidate is missing, the result stays the empty string, which callers
    // treat as no KDE.
    if (kdeMenuDir.exists() && kdeMenuDir.isDirectory()) {
      kdeMenuDirname = kdeMenuDir.getPath();

      log.write("kde menu dir: " + kdeMenuDirname);
    }
    else {
      log.write("no private or public kde menu directory");
    }

    return kdeMenuDirname;
  }

  /**
   * Maps a submenu onto a folder under menuDirname, for both KDE and GNOME. A null or empty
   * submenu becomes Utilities. A name that starts with a known KDE folder is used as given, so
   * "Office/Tools" gives menuDirname/Office/Tools; any other name is nested under Utilities, so
   * "MyCo" gives menuDirname/Utilities/MyCo. Matching uses startsWith, so "Gamesville" also counts
   * as Games.
   */
  public static String getSubmenuDir(String menuDirname, String submenu) {
    final String DefaultKdeFolder = "Utilities";
    File kdeAppDir = null;
    String kdeSubmenu = submenu;

    if (kdeSubmenu == null || kdeSubmenu.length() <= 0) {
      kdeSubmenu = DefaultKdeFolder;
    }

    // Known KDE folders are used as given; any other submenu goes under the default folder.
    if (kdeSubmenu.startsWith("Development")) {
      kdeAppDir = new File(menuDirname, kdeSubmenu);
    }
    else if (kdeSubmenu.startsWith("Internet")) {
      kdeAppDir = new File(menuDirname, kdeSubmenu);
    }
    else if (kdeSubmenu.startsWith("Utilities")) {
      kdeAppDir = new File(menuDirname, kdeSubmenu);
    }
    else if (kdeSubmenu.startsWith("Graphics")) {
      kdeAppDir = new File(menuDirname, kdeSubmenu);
    }
    else if (kdeSubmenu.startsWith("Edutainment")) {
      kdeAppDir = new File(menuDirname, kdeSubmenu);
    }
    else if (kdeSubmenu.startsWith("Games")) {
      kdeAppDir = new File(menuDirname, kdeSubmenu);
    }
    else if (kdeSubmenu.startsWith("Office")) {
      kdeAppDir = new File(menuDirname, kdeSubmenu);
    }
    else if (kdeSubmenu.startsWith("Settings")) {
      kdeAppDir = new File(menuDirname, kdeSubmenu);
    }
    else if (kdeSubmenu.startsWith("System")) {
      kdeAppDir = new File(menuDirname, kdeSubmenu);
    }
    else {
      // Reached only with a non-empty submenu, because an empty one was replaced by Utilities and
      // matched above; here the raw submenu equals kdeSubmenu.
      File kdeSubDir = new File(menuDirname, DefaultKdeFolder);
      kdeAppDir = new File(kdeSubDir, submenu);
    }

    String kdeAppDirname = kdeAppDir.getPath();

    log.write("kde subdir: " + kdeAppDirname);

    return kdeAppDirname;
  }

  /**
   *  Returns the full path of the first Gnome menu directory.
   */
  public static String getGnomeMenuDir() {
    final String LocalGnomeSubmenuDir = ".gnome-desktop";

    // Unlike the KDE lookup there is no system-wide fallback; a missing directory gives the empty
    // string.
    File gnomeDir = new File(System.getProperty("user.home"), LocalGnomeSubmenuDir);
    String gnomeMenuDir = gnomeDir.getPath();
    if (!gnomeDir.exists() || !gnomeDir.isDirectory()) {

      log.write("no gnome menu directory (" + gnomeMenuDir + ")");
      gnomeMenuDir = BlankString;
    }

    return gnomeMenuDir;
  }

  /**
   *  Returns the full path of the Xfce menu directory: the system wide one for all users, else the user's.
   */
  public static String getXfceMenuDir(boolean allUsers) {
    // The path is returned whether or not it exists; addLaunchScript checks isDirectory before
    // writing to it.
    return allUsers ? "/usr/share/applications"
                    : new File(System.getProperty("user.home", "."), ".local/share/applications").getPath();
  }

  /**
   *  Returns the shortName if the longName is null or 0 length.
   */
  public static String getMenuName(String longName, String shortName) {
    // For example, getMenuName("", "app") returns "app"; when the long name is null or empty, the
    // short name is returned exactly as given.
    String menuName = longName;
    if (menuName == null || menuName.length() <= 0) {
      menuName = shortName;
    }

    log.write("menu name: " + menuName);

    return menuName;
  }

  /**
   *  Set launch dir.
   */
  public void setLaunchDirName(String dirName) {
    // Writes the static field, so the choice holds for every instance; getLaunchScriptDir ignores
    // it unless it names an existing directory.
    launchDirName = dirName;
  }

  /**
   *  Set the submenu (if any); '/' separates nested submenus.
   */
  public void setSubmenu(String submenu) {
    // Expects a non-null value. "Office/Tools" becomes Office, the platform separator, then Tools,
    // which getSubmenuDir then treats as nested folders.
    this.submenu = submenu.replace('/', File.separatorChar);
  }

  /**
   *  Set the directory where the app is installed; its executable and classpath are relative to it.
   */
  public void setInstallDir(String installDir) {
    // Also fills workingDir while it is empty, so setting only the install dir gives both the same
    // value; a working dir set earlier is kept.
    this.installDir = installDir;
    if (workingDir == null || workingDir.length() <= 0) {
      workingDir = this.installDir;
    }
  }

  /**
   *  Set the working dir; it is also the install dir if that isn't set.
   */
  public void setWorkingDir(String workingDir) {
    // Mirror of setInstallDir: an install dir that is still empty takes this value too.
    this.workingDir = workingDir;
    if (installDir == null || installDir.length() <= 0) {
      installDir = this.workingDir;
    }
  }

  /**
   *  Set the long name, seen in the menus.
   */
  public void setLongName(String longName) {
    this.longName = longName;
  }

  /**
   *  Set the short name, the name of the launch script.
   */
  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  /**
   *  Set the file to run: the main class of a java app, else the executable.
   */
  public void setExecutableFile(String executableFile) {
    this.executableFile = executableFile;
  }

  /**
   *  Set the command line arguments.
   */
  public void setCommandLineArguments(String commandLineArguments) {
    this.commandLineArguments = commandLineArguments;
  }

  /**
   *  Set the icon of the menu entries.
   */
  public void setIconFilename(String iconFilename) {
    this.iconFilename = iconFilename;
  }

  /**
   * The value is ignored.
   */
  public void setRunAsAdmin(boolean value) {
    // Unix launch scripts run as whoever starts them
  }

  /**
   * Only selects the Xfce directory; the KDE and GNOME directories are found by probing whatever
   * this is set to.
   */
  public void setAllUsers(boolean value) {
    allUsers = value;
  }

  /**
   * Read only by the seven-argument addLaunchScript, which writes the shortcut after the script
   * has been written.
   */
  public void setAddDesktopShortcut(boolean value) {
    addDesktopShortcut = value;
  }

  public void setInstallOnKDE(boolean value) {
    installOnKDE = value;
  }

  public void setInstallOnGnome(boolean value) {
    installOnGnome = value;
  }

  public void setInstallOnXfce(boolean value) {
    installOnXfce = value;
  }

  /**
   *  Returns the full path of the user's desktop directory.
   */
  public static String getDesktopDir() {
    return new File(System.getProperty("user.home", "."), "Desktop").getPath();
  }

  /**
   *  Adds the launch script and the menu entries that the setters describe.
   *
   *  @param javaApp true if the executable file is a main class run with the commandPrefix
   *  @param useConsole true if the app runs in a terminal
   *  @param commandPrefix the java command up to the main class (see JRE)
   */
  public void addLaunchScript(boolean javaApp, boolean useConsole, String commandPrefix) {
    // Uses the per-desktop defaults from the setters and no starting message.
    addLaunchScript(javaApp, useConsole, commandPrefix, installOnKDE, installOnGnome, installOnXfce);
  }

  public void addLaunchScript(boolean javaApp, boolean useConsole, String commandPrefix,
                              boolean addKdeMenu, boolean addGnomeMenu, boolean addXfceMenu) {
    addLaunchScript(javaApp, useConsole, commandPrefix, addKdeMenu, addGnomeMenu, addXfceMenu, BlankString);
  }

  /**
   *  Adds the launch script, which echoes the startingMessage, the KDE, GNOME and Xfce menu
   *  entries asked for and, if set, the desktop shortcut.
   */
  public void addLaunchScript(boolean javaApp, boolean useConsole, String commandPrefix,
                              boolean addKdeMenu, boolean addGnomeMenu, boolean addXfceMenu,
                              String startingMessage) {
    // Writes the script and the KDE and GNOME entries from the setter fields. A null result means
    // the script couldn't be written, and then no Xfce entry or shortcut is made.
    String script = addLaunchScript(submenu, installDir, longName, shortName, javaApp, useConsole, commandPrefix,
                                    executableFile, commandLineArguments, iconFilename, addKdeMenu, addGnomeMenu,
                                    startingMessage);
    if (script != null) {
      String name = getMenuName(longName, shortName);
      // Same spaceless file name that the KDE and GNOME entries use; for example "My App" gives
      // "MyApp.desktop".
      String filename = getKdeMenuName(longName, shortName) + MenuExtension;

      File xfceDir = new File(getXfceMenuDir(allUsers));
      // Xfce gets a flat entry with no submenu folder, and only if its directory already exists;
      // that directory is never created here.
      if (addXfceMenu && xfceDir.isDirectory()) {
        createMenuFile(new File(xfceDir, filename), name, script, iconFilename, useConsole);
      }

      File desktopDir = new File(getDesktopDir());
      if (addDesktopShortcut && desktopDir.isDirectory()) {
        File shortcut = new File(desktopDir, filename);
        if (createMenuFile(shortcut, name, script, iconFilename, useConsole)) {
          // The desktop shortcut is marked executable; the menu entries are not.
          UnixCommands.chmod("0755", shortcut.getPath());
        }
      }
    }
  }

  /**
   * Convenience form for a plain executable: no java prefix, no console, and KDE and GNOME entries
   * only where those menus are found.
   */
  public void addLaunchScript(String menuName,
                              String dir,
                              String longName,
                              String shortName,
                              String executableFile,
                              String commandLineArguments,
                              String icon) {
    addLaunchScript(menuName,
                    dir,
                    longName,
                    shortName,
                    false, // useJavaCommandPrefix
                    false, // useJavaConsole
                    BlankString, // javaCommandPrefix
                    executableFile,
                    commandLineArguments,
                    icon);
  }

  public void addLaunchScript(String menuName,
                              String dir,
                              String longName,
                              String shortName,
                              boolean useJavaCommandPrefix,
                              boolean useJavaConsole,
                              String javaCommandPrefix,
                              String executableFile,
                              String commandLineArguments,
                              String icon) {
    // Adds KDE and GNOME entries whenever their menu directories exist, with no echo message.
    addLaunchScript(menuName,
                    dir,
                    longName,
                    shortName,
                    useJavaCommandPrefix,
                    useJavaConsole,
                    javaCommandPrefix,
                    executableFile,
                    commandLineArguments,
                    icon,
                    kdeMenusInstalled(),
                    gnomeMenusInstalled(),
                    BlankString); // echoMessage
  }

  public void addLaunchScript(String menuName,
                              String dir,
                              String longName,
                              String shortName,
                              boolean useJavaCommandPrefix,
                              boolean useJavaConsole,
                              String javaCommandPrefix,
                              String executableFile,
                              String commandLineArguments,
                              String icon,
                              boolean addKdeMenu,
                              boolean addGnomeMenu) {
    // Same as the form above, but the caller picks the desktops; no echo message.
    addLaunchScript(menuName,
                    dir,
                    longName,
                    shortName,
                    useJavaCommandPrefix,
                    useJavaConsole,
                    javaCommandPrefix,
                    executableFile,
                    commandLineArguments,
                    icon,
                    addKdeMenu,
                    addGnomeMenu,
                    BlankString); // echoMessage
  }

  /**
   *  @return the launch script's path, or null if it couldn't be written
   */
  public String addLaunchScript(String menuName,
                              String dir,
                              String longName,
                              String shortName,
                              boolean useJavaCommandPrefix,
                              boolean useJavaConsole,
                              String javaCommandPrefix,
                              String executableFilename,
                              String commandLineArguments,
                              String icon,
                              boolean addKdeMenu,
                              boolean addGnomeMenu,
                              String echoMessage) {

    // Builds the shell command in steps. It makes a plain executable runnable and relative, quotes
    // it if it has a space, and prepends the java prefix. It then appends the arguments and $*,
    // and prepends a cd to the install dir if the script lives elsewhere.
    String execFilename = executableFilename;
    String launchScriptDir = getLaunchScriptDir(dir);

    if (!useJavaCommandPrefix) {
      // Only a plain executable is checked on disk; for a java app the name is a main class, not a
      // file in dir.
      execFilename = makeFileExecutable(dir, execFilename);
    }

    // Quote the name if it has a space in it so it isn't broken into several args.
    int spaceIndex = execFilename.indexOf(' ');
    // Quoting happens before the java prefix is added, so only the executable or class name is
    // wrapped; ./run app becomes "./run app" in quotes.
    if (spaceIndex != -1 && !execFilename.startsWith(Quote)) {
      execFilename = (Quote + execFilename + Quote);
    }

    if (useJavaCommandPrefix) {
      // The prefix is joined directly to the name, so any space between them has to come from the
      // prefix itself.
      execFilename = (JRE.adjustJreClasspath(javaCommandPrefix, dir, false)
                      + execFilename);
    }

    String command = execFilename;
    String BackgroundTask = " &";

    // move the & to the end of the command + args.
    if (commandLineArguments != null && commandLineArguments.length() > 0) {
      String finalCommand = BlankString;
      // Only a trailing " &" is moved. With arguments "-v &", the suffix is " &", the arguments
      // shrink to "-v", and the command ends "-v $* &", so the script's own arguments come before
      // the backgrounding. With "a & b", the last " &" is not at the end, so nothing moves.
      if (commandLineArguments.lastIndexOf(BackgroundTask) != -1) {
        int i = commandLineArguments.lastIndexOf(BackgroundTask);
        finalCommand = commandLineArguments.substring(i);
        if (finalCommand.equals(BackgroundTask)) {
          commandLineArguments = commandLineArguments.substring(0, i);
        }
        else {
          finalCommand = BlankString;
        }
      }

      // $* forwards whatever arguments the script itself was given.
      command = (command + " " + commandLineArguments + " $*" + finalCommand);
    }
    else {
      command = command + " $*";
    }

    // launchScriptDir equals dir unless a usable launch dir is set, so this cd appears only when
    // scripts are kept apart from the install dir.
    if (dir != null && dir.length() > 0 && !launchScriptDir.equals(dir)) {
      // run from the install dir, which the executable and classpath are relative to
      command = ("cd \"" + dir + "\"\n" + command);
    }

    log.write("adding launch script");
    log.write("    menu name " + shortName);
    log.write("   launch dir " + launchScriptDir);
    log.write("    start dir " + dir);
    log.write("     use Java " + String.valueOf(useJavaCommandPrefix));
    log.write("  use console " + String.valueOf(useJavaConsole));
    log.write("   cmd prefix " + javaCommandPrefix);
    log.write("   executable " + execFilename);
    log.write("     cmd args " + commandLineArguments);
    log.write("      command " + command);
    log.write("    icon file " + icon);
    log.write(" add KDE menu " + String.valueOf(addKdeMenu));
    log.write("    add gnome " + String.valueOf(addGnomeMenu));
    log.write("         echo " + echoMessage);

    // If shortName names an existing directory, the loop tries shortName0, shortName1 and so on,
    // up to 100 names; after 100 tries it uses the last candidate, shortName99. An existing plain
    // file with the name is not skipped and gets overwritten.
    final int MaxTries = 100;
    int i = 0;
    File f = new File(launchScriptDir, shortName);

    while (f.exists() && f.isDirectory() && i < MaxTries) {
      f = new File(launchScriptDir, shortName + String.valueOf(i));
      i++;
    }

    log.write("script name: " + f.getPath());

    // The command map and the menus are touched only after the script exists, since every entry
    // points at its path.
    if (writeLaunchScript(f, command, echoMessage)) {

      CommandMap.put(longName, f.getPath());

      if (addKdeMenu) {
        // Each menu entry runs the script rather than the raw command, so the cd steps written
        // into the script apply.
        createKdeMenu(menuName, longName, shortName, f.getPath(), icon, useJavaConsole);
      }

      if (addGnomeMenu) {
        createGnomeMenu(menuName, longName, shortName, f.getPath(), icon, useJavaConsole);
      }

      return f.getPath();
    }
    return null;
  }

  /**
   * Deletes only the script by path. With a null submenu and long name, the entry name falls back
   * to the script's file name and the folder to the default submenu.
   */
  public void deleteLaunchScript(String scriptName) {
    deleteLaunchScript(scriptName, null, null);
  }

  public void deleteLaunchScript(String scriptName, String submenu, String longName) {
    File f = new File(scriptName);
    if (f.exists()) {

      f.delete();
    }

    // The entry name is derived as when adding: the long name if given, else the script's file
    // name, with spaces removed. Deleting the file first does no harm, because getName only reads
    // the path.
    String menuName = getKdeMenuName(longName, f.getName());
    if (menuName != null && menuName.length() > 0) {

      deleteKdeMenu(submenu, menuName);
      deleteGnomeMenu(submenu, menuName);
    }
  }

  /**
   * Returns false without writing when no KDE menu directory is found. Otherwise it removes any
   * entry of the same name, writes a new one and rebuilds KDE's cache with kbuildsycoca. If that
   * command throws, the result is false even though the entry file was written.
   */
  public boolean createKdeMenu(String submenu,
                               String longName,
                               String shortName,
                               String startCommand,
                               String icon,
                               boolean useConsole) {

    boolean ok = false;

    if (kdeMenusInstalled()) {

      String menuName = getKdeMenuName(longName, shortName);
      if (menuName != null && menuName.length() > 0) {

        // clean out unused menus.
        deleteKdeMenu(submenu, menuName);
      }

      String kdeMenuDir = getKdeMenuDir();
      File kdeDir = new File(kdeMenuDir);

      ok = createDesktopMenu(kdeDir.getPath(), submenu, longName, shortName, startCommand, icon, useConsole);

      // make kde refresh its menus
      if (ok) {
        try {

          Exec.execCommand("kbuildsycoca --noincremental");
        }
        catch (Exception e) {
          ok = false;

          log.write(e);
        }
      }
    }

    return ok;
  }

    /**
     * Deletes the menu file from the KDE submenu directory.
     *
     * @param submenu
     * @param menuName
     */
    public void deleteKdeMenu(String submenu, String menuName) {
        // Looks in the folder that getSubmenuDir picks when adding, so the submenu must match the
        // one used then.
        if (kdeMenusInstalled()) {
            String kdeMenuDir = getKdeMenuDir();
            File kdeAppDir = new File(getSubmenuDir(kdeMenuDir, submenu));

            File f = new File(kdeAppDir, menuName + MenuExtension);

            if (f.exists()) {
                f.delete();

                log.write("deleted " + f.getPath());
            }
        }
        else {

            log.write("no kde menu directory");
        }
    }

    public static String getKdeMenuName(String longName, String shortName) {
        // Strips every space, not only the outer ones: " My App " trims to "My App" and ends as
        // "MyApp". The result names the .desktop file, so it has to be rebuilt the same way when
        // deleting.
        String menuName = getMenuName(longName, shortName).trim();

        // remove spaces
        int pos = menuName.indexOf(" ");
        while (pos != -1) {
            menuName = (menuName.substring(0, pos) + menuName.substring(pos + 1));
            pos = menuName.indexOf(" ");
        }

        log.write("kde menu name: " + menuName);

        return menuName;
    }

    /**
     * Generate the path name of the desktop menu file.
     *
     * @param submenu The submenu name.
     * @param longName The long name of the menu
     * @param shortName The short name of the menu
     *
     * @return The menu file name.
     */
    public String getKdeMenuName(String submenu, String longName, String shortName) {
        // Returns the full path of the entry file, or the empty string if KDE menus or the submenu
        // folder can't be found. As a side effect it creates the submenu folders, and they join
        // getCreatedDirs.
        String kdeMenuName = BlankString;

        if (kdeMenusInstalled()) {
            String kdeMenuDir = getKdeMenuDir();
            File kdeAppDir = new File(getSubmenuDir(kdeMenuDir, submenu));

            createSubfolders(kdeAppDir);
            if (kdeAppDir.exists()) {
                String name = getKdeMenuName(longName, shortName);

                File f = new File(kdeAppDir, name + MenuExtension);

                kdeMenuName = f.getPath();

                log.write("kde menu's name: " + kdeMenuName);
            }
            else {

                log.write("No kde app directory: " + kdeAppDir.getPath());
            }
        }
        else {

            log.write("no kde menu directory");
        }

        return kdeMenuName;
    }

    public String getKdeAutostartDir() {
        final String AutostartSubDir = "Autostart";

        String kdeAutostartDirname = BlankString;
        // Probes ~/.kde/Autostart, /usr/local/kde/Autostart, /opt/Autostart and /usr/Autostart in
        // that order and returns the first existing one, else the empty string. Unlike
        // getKdeMenuDir, this tries /usr/local/kde before /opt.
        File kdeDir = new File(System.getProperty("user.home", "."), LocalKdeSubmenuDir);
        File kdeAutostartDir = new File(kdeDir, AutostartSubDir);
        if (!kdeAutostartDir.exists() || !kdeAutostartDir.isDirectory()) {

            // Try the system wide menu
            kdeAutostartDir = new File(UsrLocalKdeDir, AutostartSubDir);
        }
        if (!kdeAutostartDir.exists() || !kdeAutostartDir.isDirectory()) {

            // Try the system wide menu
            kdeAutostartDir = new File(OptKdeDir, AutostartSubDir);
        }
        if (!kdeAutostartDir.exists() || !kdeAutostartDir.isDirectory()) {

            // Try yet another system directory
            kdeAutostartDir = new File(UsrShareKdeDir, AutostartSubDir);
        }

        if (kdeAutostartDir.exists() && kdeAutostartDir.isDirectory()) {
            kdeAutostartDirname = kdeAutostartDir.getPath();

            log.write("autostart dir: " + kdeAutostartDirname);
        }
        else {
            log.write("no private or public autostart directory");
        }

        return kdeAutostartDirname;
    }

    /**
     * Same sequence as createKdeMenu, in ~/.gnome-desktop and without a cache rebuild. The file
     * name comes from getKdeMenuName, so both desktops use the same one.
     */
    public boolean createGnomeMenu(String submenu,
                                   String longName,
                                   String shortName,
                                   String startCommand,
                                   String icon,
                                   boolean useConsole) {
        boolean ok = false;

        if (gnomeMenusInstalled()) {
            String menuName = getKdeMenuName(longName, shortName);
            if (menuName != null && menuName.length() > 0) {

                // clean out unused menus.
                deleteGnomeMenu(submenu, menuName);
            }

            String gnomeMenuDir = getGnomeMenuDir();
            ok = createDesktopMenu(gnomeMenuDir, submenu, longName, shortName, startCommand, icon, useConsole);
        }

        return ok;
    }

    /**
     * Does nothing and logs nothing when GNOME menus are absent.
     */
    public void deleteGnomeMenu(String submenu, String menuName) {
        if (gnomeMenusInstalled()) {
            String gnomeMenuDir = getGnomeMenuDir();
            File gnomeAppDir = new File(getSubmenuDir(gnomeMenuDir, submenu));

            File f = new File(gnomeAppDir, menuName + MenuExtension);

            if (f.exists()) {
                f.delete();

                log.write("deleted " + f.getPath());
            }
        }
    }

  /**
   * Returns a list of the directories newly created.
   *
   * @return List of new directories or null
   */
  public List getCreatedDirs() {
    // Null if no directory has been made yet; otherwise the same list object that later calls keep
    // adding to.
    return createdDirs;
  }

  private final boolean createDesktopMenu(String desktopMenuDir,
                                          String submenu,
                                          String longName,
                                          String shortName,
                                          String startCommand,
                                          String icon,
                                          boolean useConsole) {
    boolean ok = false;

    // Shared by the KDE and GNOME paths. It resolves and creates the submenu folder, then writes
    // the entry with the visible name (long name, else short) and a spaceless file name.
    File desktopAppDir = createDesktopAppDir(desktopMenuDir, submenu);
    if (desktopAppDir != null) {
      String name = getMenuName(longName, shortName); // name seen in menu
      String filename = getKdeMenuName(longName, shortName) + MenuExtension;
      File menuFile = new File(desktopAppDir, filename);

      log.write("creating desktop menu in " + menuFile.getPath());

      ok = createMenuFile(menuFile, name, startCommand, icon, useConsole);
    }

    return ok;
  }

  /**
   * Returns null if the base menu directory is empty or missing, or if the submenu folder couldn't
   * be made; the base directory itself is never created.
   */
  private final File createDesktopAppDir(String desktopMenuDir, String submenu) {
    File desktopAppDir = null;

    if (desktopMenuDir != null && desktopMenuDir.length() > 0) {
      File desktopDir = new File(desktopMenuDir);

      if (desktopDir.exists() && desktopDir.isDirectory()) {
        File appDir = new File(getSubmenuDir(desktopMenuDir, submenu));

        createSubfolders(appDir); // remembers any newly created dirs

        if (appDir.exists()) {
          desktopAppDir = appDir;
        }
        else {
          log.write("Unable to create subdirectory" + appDir.getPath());
        }
      }
    }

    return desktopAppDir;
  }

  private final boolean createMenuFile(File menuFile, String name, String startCommand, String icon, boolean useConsole) {
    boolean ok = false;
    try {
      FileOutputStream out = new FileOutputStream(menuFile);
      PrintWriter pWriter = new PrintWriter(out);

      String command = startCommand;
      // Wraps the command in quotes if it has a space and neither end is already quoted; for
      // example, /opt/my app/run gets quotes around the whole path.
      if (startCommand.indexOf(" ") != -1 && !startCommand.startsWith(Quote) && !startCommand.endsWith(Quote)) {
        command = (Quote + startCommand + Quote);
      }

      pWriter.println("# Menu Config File");
      // Writes a fixed set of keys; Terminal is 1 for console apps and 0 otherwise.
      pWriter.println("[Desktop Entry]");
      pWriter.println("Name=" + name);
      pWriter.println("Exec=" + command);
      pWriter.println("Icon=" + icon);
      pWriter.println("Type=Application");
      if (useConsole) {
        pWriter.println("Terminal=1");
        pWriter.println("TerminalOptions=");
      }
      else {

        pWriter.println("Terminal=0");
      }
      pWriter.println("Name[]=" + name);

      pWriter.close();
      out.close();
      ok = true;
    }
    catch (Exception e) {

      log.write("Unable to create desktop menu");
      // Failure is reported through the shared error state and a false return, and the caller
      // decides whether to go on.
      rememberError("Unable to create desktop menu", e);
    }

    return ok;
  }

  private final boolean writeLaunchScript(File f, String command, String echoMessage) {
    // Writes, in order: the #! line if a shell was found, an optional echo of the message, a
    // ulimit line on the systems the OS checks select, a cd to the script's own directory, and
    // then the command. The result is true unless an exception is thrown while writing or setting
    // the mode.
    boolean ok = true;

    try {
      FileOutputStream out = new FileOutputStream(f);
      PrintWriter pWriter = new PrintWriter(out);

      String shellCommand = getShellCommand();
      if (shellCommand != null) {
        pWriter.println(shellCommand);

        log.write("added shell command " + shellCommand);
      }

      if (echoMessage != null && echoMessage.length() > 0) {
        // The message is written unquoted, so the shell splits and expands it as it would any echo
        // arguments.
        pWriter.println("echo " + echoMessage);
      }

      // Raises the soft open-file limit to 2000 on macOS and on any system that isn't Linux.
      if (OS.isMacOsX() || !OS.isLinux()) {

        pWriter.println("ulimit -S -n 2000");
      }

      // cd to the directory holding the script;
      // ${0%/*} is the script's path with the last slash and following characters stripped off.
      pWriter.println("dir=\"${0%/*}\"");
      // Quoted so that a directory with spaces stays one argument; the command that follows may cd
      // again, to the install dir.
      pWriter.println("cd \"$dir\"");
      pWriter.println(command);

      pWriter.close();
      out.close();

      log.write("script created");

      // 0754 lets the owner read, write and run the script, the group read and run it, and others
      // only read it.
      UnixCommands.chmod("0754", f.getPath());

      log.write("script made executable");
    }
    catch (Exception e) {
      ok = false;

      log.write("Unable to create script");
      rememberError("Unable to create script", e);
    }

    return ok;
  }

  /**
   * Picks the first shell that exists: /bin/ksh on Solaris only, then /bin/sh, /bin/bash,
   * /usr/bin/bash and /usr/bin/sh. Returns null if none exists, and the script then has no #!
   * line.
   */
  private final String getShellCommand() {
    final String Prefix = "#!";

    String shellCommand = null;
    File f;

    // only prepend if there is a shell to run.

    if (OS.isSolaris()) {

      f = new File("/bin", "ksh");
      if (f.exists()) {
        shellCommand = (Prefix + f.getPath());
      }
    }

    if (shellCommand == null) {
      f = new File("/bin", "sh");
      if (f.exists()) {
        shellCommand = (Prefix + f.getPath());
      }
    }

    if (shellCommand == null) {
      f = new File("/bin", "bash");
      if (f.exists()) {
        shellCommand = (Prefix + f.getPath());
      }
    }

    if (shellCommand == null) {
      f = new File("/usr/bin", "bash");
      if (f.exists()) {
        shellCommand = (Prefix + f.getPath());
      }
    }

    if (shellCommand == null) {
      f = new File("/usr/bin", "sh");
      if (f.exists()) {
        shellCommand = (Prefix + f.getPath());
      }
    }

    return shellCommand;
  }

  /**
   * Uses the launch dir only if it names an existing directory. Otherwise scripts go in dir
   * itself, and then no cd to dir is added to the command.
   */
  private final String getLaunchScriptDir(String dir) {
    String launchScriptDir = dir;

    if (launchDirName != null && launchDirName.length() > 0) {

      File testDir = new File(launchDirName);
      if (testDir.exists() && testDir.isDirectory()) {

        launchScriptDir = launchDirName;
      }
    }

    return launchScriptDir;
  }

  /**
   * If the file exists under dir, marks it 0754 and makes a bare relative name explicit, so run.sh
   * becomes ./run.sh, because the shell looks up bare names on PATH, not in the current directory.
   * Names that already start with ./, ../ or the separator are left alone, and a missing file's
   * name is returned unchanged.
   */
  private final String makeFileExecutable(String dir, String executableFilename) {
    String execFilename = executableFilename;
    File execFile = new File(dir, execFilename);

    if (execFile.exists()) {
      if (!execFilename.startsWith("." + File.separator)
          && !execFilename.startsWith(".." + File.separator)
          && !execFilename.startsWith(File.separator)) {

        execFilename = ("." + File.separator + execFilename);
      }

      UnixCommands.chmod("0754", execFile.getPath());
    }

    return execFilename;
  }

  /*
   *  Makes the subdirectories, and also remembers which
   *  directories were newly created.
   */
  private final void createSubfolders(File d) {

    MakeDirs md;

    md = new MakeDirs();

    md.mkdirs(d);

    // add the new dirs to the list.
    List newCreatedDirs = md.getCreatedDirs();

    // MakeDirs reports only the directories made in this call, so folders that already existed are
    // not recorded; the list itself is created on the first new one.
    if (newCreatedDirs != null && !newCreatedDirs.isEmpty()) {
      if (createdDirs == null) {
        createdDirs = new Vector();
      }

      int i = 0;
      while (i < newCreatedDirs.size()) {
        String dir = (String) newCreatedDirs.get(i++);

        createdDirs.add(dir);

        log.write("created dir: " + dir);
      }
    }
    else {
      log.write("no newly created subdirectories");
    }
  }

  private final void runCommand(String[] commandArray) throws Exception {

    Exec.runCommand(commandArray);
  }

  void rememberError(Exception e) {
    LangUtilities.rememberError(e);
  }

  void rememberError(String s) {
    LangUtilities.rememberError(s);
  }

  void rememberError(String s, Exception e) {
    LangUtilities.rememberError(s, e);
  }

  private final void debug(String s) {
    if (debugging) {
      log.write(s);
    }
  }

  private final void initialize() {
    // Resets the created-directory list; the no-argument constructor calls this, and the Log
    // constructor runs that one first.
    createdDirs = null;
  }

  /**
   *  Constructor.
   */
  public UnixMenus() {
    initialize();
  }

  /**
   *  Constructor.
   */
  public UnixMenus(Log parentsLog) {
    this();
    // Replaces the static log, so from now on every instance writes to the parent's log.
    log = parentsLog;

  }
}
