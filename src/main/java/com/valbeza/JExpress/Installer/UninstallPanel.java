/*
 * Builds and registers an uninstaller for the package just installed. Entering the panel runs a
 * background worker that first fills the shared fields (application directory, JExpress directory,
 * uninstaller directory, spec file), then writes an uninstall.control file of UI options, and then
 * branches by platform. On Windows it makes an Uninstall.exe launcher, or an Uninstall.bat file
 * when the launcher fails. It also records in a CustomUninstaller every file, menu item, service
 * and registry entry the install created, saves that spec and registers an entry under the Windows
 * Uninstall registry key. On other systems it records menu, script and bundle deletions and
 * creates a launch script or a Mac app bundle that starts the uninstaller. The uninstallDone flag
 * is set when the worker ends, even after a failure, so the installer always moves on, and reset
 * clears it so the next entry rebuilds everything.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.io.Zipper;
import com.valbeza.runtime.CommandMap;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.JavaLauncherConstants;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixMenus;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.runtime.WindowsConstants;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.runtime.WindowsJavaApp;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.runtime.WindowsUtils;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Installer step whose helpers rely on fields set at the start of the background worker. Most
 * helper methods read appDir, jExpressDir, uninstallerDir or commandFile, so they may only run
 * after workInBackground has set them.
 */
public class UninstallPanel extends StatusPanel implements JExpressConstants, WindowsConstants, InstallerConstants, InstallPropertyNames, JavaLauncherConstants
{
     /**
      * Registry root for uninstall entries. Each program gets a subkey named by programID, joined
      * with File.separator, which is a backslash on Windows.
      */
     public static final String WinUninstallKeyPrefix = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
     /**
      * Double quote that getFilenameCommand puts around paths containing spaces.
      */
     private static final String Quote = "\"";
     /**
      * Base name for the spec file in the uninstaller directory, the Unix launch script in appDir
      * and, capitalised to "Uninstall", the Mac app bundle.
      */
     private static final String UninstallSpecFilename = "uninstall";
     /**
      * Shared by all instances and replaced by each constructor call, so an instance must be
      * constructed before logMessage is used.
      */
     private static Log log;
 
     private String programName;
     /**
      * Trimmed package name, or the install type when there are multiple components; used as the
      * registry subkey name and as the name the uninstall spec is saved under.
      */
     private String programID;
 
     /**
      * This field and the four below stay unset until workInBackground fills them in.
      */
     private String appDir;
     private String javaHomeDir;
     private File jExpressDir;
     private File uninstallerDir;
     private File commandFile;
 
     /**
      * Label shown on the progress bar while the uninstaller is built; set once in the constructor
      * and shown again by swingBefore.
      */
     private String progressLabel;
 
     /**
      * Cache for getWindowsDataDir. It stays null after a failed lookup, so the next call tries
      * again.
      */
     private String winAppDataDir = null;
     /**
      * Set by copyUninstallerExe to the x64 or x32 exe name last tried. registerWindowsUninstaller
      * builds a data-dir command from it only when it is non-null and the file exists.
      */
     private String winUninstallerExeFilename = null;
     /**
      * Set to true at the end of the worker even when building the uninstaller threw, so isOk
      * reports completion rather than success.
      */
     private boolean uninstallDone = false;
     /**
      * Command registered with Windows or the Unix/Mac launcher path. It is recorded for logging
      * even when registration is refused.
      */
     private String uninstallerCommand = null;
 
     public UninstallPanel(PropertyList installProperties)
     {
         super(installProperties);
         // Read here for the panel's initial state; the worker reads these properties again, so
         // any change made before the panel is entered is picked up.
         this.programName = getPropertyList().getProperty("packageName", "");
         this.programID = this.programName.trim();
 
         this.progressLabel = Localize.strings().getString("Configuring") + " " + Localize.strings().getString("SettingUpUninstaller");
         this.progressBarLabel.setText(this.progressLabel);
 
         // Creates the shared log that every logMessage call writes to.
         log = new Log("uninstall");
     }
 
     /**
      * Synchronized so two overlapping calls cannot both see uninstallDone false and start a
      * second worker in between. A finished run skips straight to the next panel; otherwise the
      * worker's swingAfter moves on when the build is done.
      */
     public synchronized void enter()
     {
         if (uninstallDone)
         {
             showNextPanel();
         }
         else
         {
             new UninstallSwinger().execute();
         }
     }
 
     public boolean isOk()
     {
         logMessage("isOk: " + uninstallDone);
         return uninstallDone;
     }
 
     /**
      * Clearing the flag makes the next enter build and register the uninstaller again.
      */
     public void reset()
     {
         uninstallDone = false;
     }
 
     public String getName()
     {
         return "UninstallPanel";
     }
 
     public int getEstimatedTime()
     {
         return 15;
     }
 
     /**
      * Background task that builds the uninstaller. It shows the progress label first, then does
      * all file and registry work in workInBackground, then moves to the next panel in swingAfter.
      */
     private class UninstallSwinger extends Swinger
     {
         public void swingBefore()
         {
             CustomInstaller.log("Installing uninstaller");
             updateProgressBarLabel(progressLabel);
         }
 
         public void workInBackground()
         {
             // Re-read here rather than trusting the constructor, because properties such as
             // installType may have changed on earlier panels.
             programName = getPropertyList().getProperty("packageName", "");
             programID = programName.trim();
 
             if (CustomInstaller.multipleComponents())
             {
                 // With multiple components the chosen install type names the program, and its
                 // HTML wrapper tags are stripped. For example, "<html>Full</html>" becomes
                 // "Full". Only these exact lowercase tags are removed.
                 programID = getPropertyList().getProperty("installType").trim();
                 programID = programID.replace("<html>", "");
                 programID = programID.replace("</html>", "");
             }
             
             appDir = getPropertyList().getProperty("applicationDirectory", "");
             // An empty applicationDirectory property yields the relative path "JExpress".
             jExpressDir = new File(appDir, "JExpress");
 
             uninstallerDir = new File(jExpressDir, "uninstaller");
             // Must be created before saveUninstallProperties writes uninstall.control into it and
             // before commandFile points into it.
             uninstallerDir.mkdirs();
             commandFile = new File(uninstallerDir, UninstallSpecFilename);
 
             javaHomeDir = JRE.getJavaHome();
             // With no Java home reported, the JExpress directory stands in as the Java home.
             if (javaHomeDir.length() <= 0)
             {
                 javaHomeDir = jExpressDir.getPath();
             }
 
             // Any exception stops the rest of the build but is only logged; the lines after the
             // catch still mark the panel done.
             try
             {
                 // uninstaller properties
                 saveUninstallProperties(uninstallerDir);
                 
                 if (OS.isWindows())
                 {
                     createWindowsUninstaller();
                 }
                 else
                 {
                     createUnixUninstaller();
                 }
             }
             catch (Exception ex)
             {
                 CustomInstaller.logException(Localize.strings().getString("NoUninstaller"), ex);
             }
             uninstallDone = true;
             logMessage("uninstall done: " + uninstallDone);
             logMessage("uninstall command: " + uninstallerCommand);
         }
 
         public void swingAfter()
         {
             showNextPanel();
         }
     }
 
     /**
      * Writes uninstall.control in the given directory, holding the UI options the uninstaller
      * will need. Each boolean is copied with its own default, and silentUninstaller is stored
      * under the different key silentUninstall. Failures are only logged, so a missing control
      * file does not stop the build.
      */
     private void saveUninstallProperties(File appInfoDir)
     {
         try
         {
             PropertyList uninstallProperties = new PropertyList();
             
             File controlFile = new File(appInfoDir, "uninstall.control");
             
             // silent option
             uninstallProperties.setBooleanProperty("silentUninstall", getPropertyList().getBooleanProperty("silentUninstaller", false));
 
             // frame visible
             uninstallProperties.setBooleanProperty("showFrame", getPropertyList().getBooleanProperty("showFrame", true));
 
             // predetermined?
             uninstallProperties.setBooleanProperty("clickFreeUninstaller", getPropertyList().getBooleanProperty("clickFreeUninstaller", false));
 
             // prompt user?
             uninstallProperties.setBooleanProperty("promptUserBeforeUninstalling", getPropertyList().getBooleanProperty("promptUserBeforeUninstalling", true));
             
             // laf
             String laf = getPropertyList().getProperty("lookAndFeelInterface", "Native");
             uninstallProperties.setProperty("lookAndFeelInterface", laf);
 
             // A theme is stored only for the Metal, NimROD and Synth look-and-feels; any other
             // choice saves just the look-and-feel name.
             if (laf.equals("Metal") ||
                 laf.equals("NimROD") ||
                 laf.equals("Synth"))
             {
                 uninstallProperties.setProperty("lafTheme", getPropertyList().getProperty("lafTheme", ""));
             }
 
             // installer GUI colors
             Color c;
             // Each installer color is stored as the packed ARGB int from getRGB. A null color
             // leaves its key out, so the uninstaller falls back to its own default.
             c = CustomInstaller.getBackgroundColor();
             if (c != null)
             {
                 uninstallProperties.setIntProperty("backgroundColor", c.getRGB());
             }
             c = CustomInstaller.getTextColor();
             if (c != null)
             {
                 uninstallProperties.setIntProperty("textColor", c.getRGB());
             }
             c = CustomInstaller.getProgressBarColor();
             if (c != null)
             {
                 uninstallProperties.setIntProperty("progressBarColor", c.getRGB());
             }
             
             // jvm install dir
             String jvmInstallDir = getPropertyList().getProperty("jvmInstallSubdir", "");
             // The property defaults to the empty string, so in practice only an empty value is
             // left out.
             if (jvmInstallDir != null && jvmInstallDir.length() > 0)
             {
                 uninstallProperties.setProperty("jvmInstallSubdir", jvmInstallDir);
             }
             
             FileOutputStream fos = new FileOutputStream(controlFile);
             uninstallProperties.save(fos, "Uninstaller Properties");
             fos.close();
         }
         catch (Exception ex)
         {
             CustomInstaller.logException("Unable to create uninstaller properties.", ex);
         }
     }
 
     /**
      * Gets CustomUninstaller.zip into the JExpress directory, trying install.jar first and the
      * installer's resources second, and unzips it into the uninstaller directory only if one of
      * these worked. The zip is deleted afterwards whether or not it was found or unpacked.
      */
     private void copyCustomUninstallFiles()
     {
         boolean exeOk = true;
         File customUninstallerFile = new File(jExpressDir, "CustomUninstaller.zip");
         try
         {
             JarFile jarFile = new JarFile(getInstallerJarFilename());
             jarFile.unarchiveFileToDirectory("CustomUninstaller.zip", jExpressDir);
             jarFile.close();
             // Also registered as a temporary file, so both TempFiles and the delete call below
             // may remove it.
             TempFiles.add(customUninstallerFile);
             logMessage("CustomUninstaller.zip extracted from " + getInstallerJarFilename() + " to " + jExpressDir);
         }
         catch (Exception eb)
         {
             if (CustomInstaller.getResourceAsFile("CustomUninstaller.zip", jExpressDir.getPath()))
             {
                 logMessage("CustomUninstaller.zip extracted.");
             }
             else
             {
                 exeOk = false;
             }
         }
     
         if (exeOk)
         {
             unpackFiles(customUninstallerFile, uninstallerDir);
         }
         
         // don't want this file left around, it's no longer needed.
         customUninstallerFile.delete();
     }
 
     /**
      * Unzips the archive into the given directory. A failure is logged with the archive's parent
      * directory and the target, and is not rethrown.
      */
     private boolean unpackFiles(File unpackFile, File unpackDir)
     {
         boolean ok = true;
 
         try
         {
             logMessage("starting to unpack custom uninstaller");
             Zipper.unzipFilesToDirectory(unpackFile.getPath(), unpackDir);
             logMessage("finished unpacking custom uninstaller");
         }
         catch (Exception ex)
         {
             CustomInstaller.logException("Unable to unzip " + unpackFile.getParent() + " to " + unpackDir.getPath(), ex);
         }
 
         return ok;
     }
 
     private String getInstallerJarFilename()
     {
         return "install.jar";
     }
 
     private String getUninstallerJarFilename()
     {
         return "JExpressUninstaller.jar";
     }
 
     /**
      * Relative path JExpress/uninstaller/JExpressUninstaller.jar. It only resolves when the
      * process starts in appDir, which is why the launcher's startDir and the batch file's cd both
      * point at appDir.
      */
     private File getUninstallerJarFile()
     {
         File uninstallerDir = new File("JExpress", "uninstaller");
         return new File(uninstallerDir, getUninstallerJarFilename());
     }
 
     private String getApplicationDirectory()
     {
         // No default here, so this returns null when the property is missing.
         return getPropertyList().getProperty("applicationDirectory");
     }
 
     /**
      * Windows build sequence. setUpUninstallerJar must run first, because it copies the
      * uninstaller exe into the app data directory and sets winUninstallerExeFilename, which
      * registerWindowsUninstaller reads later.
      */
     private void createWindowsUninstaller()
     {
         logMessage("creating Windows uninstaller");
         String uninstallerFilename;
         boolean useExeFile = true;
 
         // set up the jar files for the uninstall commands
         setUpUninstallerJar();
 
         // create the windows uninstaller exe
         uninstallerFilename = createWinUninstallExe(commandFile);
         // A null result means no exe template or no launcher properties file. The batch file is
         // used instead, and useExeFile=false skips the file-existence check and the hiding step
         // during registration.
         if (uninstallerFilename == null)
         {
             uninstallerFilename = createUninstallBatchFile(commandFile);
             useExeFile = false;
         }
 
         CustomUninstaller uninstaller = new CustomUninstaller();
         if (uninstaller != null)
         {
             uninstaller.setCustomClasses(getPropertyList().getProperty("customUninstallerClass", ""));
 
             // Each call below only records entries in the uninstaller spec. Removing appDir if
             // empty is recorded last, after every file inside it.
             trackUninstall(uninstaller);
             deletePropertyStorage(uninstaller);
             createWindowsRegistryDeleteInfo(uninstaller);
             createWindowsMenusDeleteInfo(uninstaller, appDir);
             addAutoStartupDeleteInfo(uninstaller);
             writeWindowsCommandFile(uninstaller);
             registerWindowsUninstaller(uninstallerFilename, useExeFile);
             deleteCreatedMenuDirs(uninstaller);
             uninstaller.deleteFile(uninstallerFilename);
             uninstaller.deleteDirIfEmpty(appDir);
 
             // save the file so the uninstaller can read it
             uninstaller.save(appDir, programID);
 
             // copy in java apis with the correct info
             copyWinApiApp();
         }
         else
         {
             logMessage("Unable to configure JExpressUninstaller.");
         }
     }
 
     // copy the windows commands program into the JExpress dir
     private void copyWinApiApp()
     {
         String winApiPathname = WindowsUtils.getCommandProgramFilename();
         if (winApiPathname == null)
         {
             logMessage("unable to get Windows api program");
         }
         else
         {
             try
             {
                 File src = new File(winApiPathname);
                 File dest = new File(jExpressDir, WindowsUtils.getWindowsCommandsFilename());
                 FileSystem.copyFile(src, dest);
                 logMessage("copied " + src.getName() + " to " + dest.getPath());
             }
             catch (Exception ex)
             {
                 logMessage(ex.getMessage());
             }
         }
     }
 
     /**
      * The spec file is written before the launcher is made. setUpUninstallerJar can only return
      * false on Windows, so on Unix and Mac the launcher is always attempted.
      */
     private void createUnixUninstaller()
     {
         logMessage("creating unix uninstaller");
         
         // command files describing the menu
         writeUnixCommandFile(commandFile);
 
         // copy in java apis with the correct info
         if (setUpUninstallerJar())
         {
             // uninstall launcher
             makeUnixUninstaller(commandFile);
         }
         else
         {
             logMessage("unable to set up uninstallJarFile");
         }
 
         logMessage("finished creating unix uninstaller");
     }
 
     /**
      * Records removal of the program's Uninstall subkey. If the installer left program.txt in its
      * temp directory, the first line of that file, trimmed, names a value to remove from two
      * AppCompatFlags keys. An empty file gives a null line and nothing is recorded.
      */
     private void createWindowsRegistryDeleteInfo(CustomUninstaller uninstaller)
     {
         logMessage("creating windows registry delete info");
 
         // registering the uninstaller in the registry
         uninstaller.deleteSubkeyEntry(WinUninstallKeyPrefix, programID);
 
         // remove the compatibility setting
         File programFile = new File(CustomInstaller.getTempDirectory(), "program.txt");
         if (programFile.exists())
         {
             try
             {
                 FileReader fr = new FileReader(programFile);
                 BufferedReader br = new BufferedReader(fr);
                 String line = br.readLine();
                 br.close();
                 if (line != null)
                 {
                     line = line.trim();
                     logMessage("set up to remove appcompatflags for " + line);
                     uninstaller.deleteAttribute("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Compatibility\\Assistant\\Persisted", line);
                     uninstaller.deleteAttribute("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers", line);
                 }
             }
             catch (Exception e)
             {
                 logMessage(e.getMessage());
             }
         }
     }
 
     /**
      * Records the Windows shortcuts and services to remove for every menu that
      * MenuUtilities.menuOk accepts, then the on-demand update shortcut and the secondary updater
      * file. A menu's display name is its longName, or its shortName when longName is empty.
      */
     private void createWindowsMenusDeleteInfo(CustomUninstaller uninstaller, String appDir)
     {
         logMessage("creating windows menus delete info");
         
         // Converts the submenu to the platform separator; for example, "Tools/Extra" becomes
         // "Tools\Extra" on Windows.
         String submenu = getPropertyList().getProperty("submenu", "").replace('/', File.separatorChar);
 
         PropertyList menus = getPropertyList().getPropertyListProperty("menus");
         // Each value in the menus list is a serialised PropertyList that fromString turns back
         // into the menu's own properties.
         for (Enumeration e = menus.propertyNames(); e.hasMoreElements();)
         {
             String key = (String)e.nextElement();
             String menuProperty = menus.getProperty(key);
             if (menuProperty != null)
             {
                 // get this menu's properties
                 PropertyList menu = new PropertyList();
                 menu.fromString(menuProperty);
 
                 // can this be installed?
                 if (MenuUtilities.menuOk(menu, getPropertyList()))
                 {
                     String shortName = menu.getProperty("longName");
                     if (shortName == null || shortName.length() <= 0)
                     {
                         shortName = menu.getProperty("shortName");
                     }
 
                     // menuAllUsers picks "allUsers" or "currentUser" scope, so a menu is removed
                     // from the same place it was installed.
                     String user = getWindowsUser(menu.getBooleanProperty("menuAllUsers", false));
 
                     // menu
                     uninstaller.deleteWindowsMenuItem(submenu, shortName, user);
 
                     // desktop icon
                     if (menu.getBooleanProperty("menuDesktopShortcut", true))
                     {
                         uninstaller.deleteWindowsDesktopIcon(submenu, shortName, user);
                     }
 
                     // service
                     if (menu.getBooleanProperty("menuInstallAsService"))
                     {
                         // Services started through the Java command prefix are removed by name
                         // alone; the others also need the path of their executable.
                         if (menu.getBooleanProperty("useJavaCommandPrefix", false))
                         {
                             uninstaller.removeWindowsJavaService(shortName);
                         }
                         else
                         {
                             uninstaller.removeWindowsService(shortName, getWindowsExecutable(shortName, menu, appDir));
                         }
                     }
                 }
             }
         }
 
         // on demand update command
         if (getPropertyList().getBooleanProperty("autoupdateOnDemand", false))
         {
             // delete menu item
             String updateShortName = "Update " + programName;
             // With multiple components the update shortcut is named after the install type, e.g.
             // "Update Full". writeWindowsCommandFile and deleteUnixUpdateCommand build the same
             // name.
             if (CustomInstaller.multipleComponents())
             {
                 updateShortName = "Update " + getPropertyList().getProperty("installType", programName);
             }
             // The on-demand update shortcut is always removed from the current user's menu.
             String user = "currentUser";
             uninstaller.deleteWindowsMenuItem(submenu, updateShortName, user);
             logMessage("deleting on demand menu");
 
             // delete desktop icon
             if (getPropertyList().getBooleanProperty("onDemandDesktopShortcut"))
             {
                 uninstaller.deleteWindowsDesktopIcon(submenu, updateShortName, user);
                 logMessage("deleting on demand desktop icon");
             }
         }
 
         // auto update every startup
         if (getPropertyList().getBooleanProperty("autoupdateEveryStartup", false))
         {
             String updaterCommandName = getPropertyList().getProperty("secondaryUpdater");
             if (updaterCommandName != null)
             {
                 // CommandMap turns the updater command name into the file path that is recorded
                 // for deletion.
                 String path = CommandMap.get(updaterCommandName);
                 uninstaller.deleteFile(path);
                 logMessage("deleting " + updaterCommandName + " secondary updater: " + path);
             }
         }
 
         logMessage("finished creating windows menus delete info");
     }
 
     /**
      * Gives the service executable's path. Java-prefixed menus use appDir\<shortName>.exe with
      * spaces kept; other menus use the menu's executableFile resolved against appDir.
      */
     private String getWindowsExecutable(String shortName, PropertyList menu, String appDir)
     {
         File executableFile;
         String executableFilename;
 
         executableFilename = menu.getProperty("executableFile");
         if (menu.getBooleanProperty("useJavaCommandPrefix"))
         {
             executableFile = new File(appDir, shortName + ".exe");
         }
         else
         {
             executableFile = new File(appDir, executableFilename);
         }
         
         return executableFile.getPath();
     }
 
     private String getWindowsUser(boolean menuAllUsers)
     {
         String user = "currentUser";
         if (menuAllUsers)
         {
             user = "allUsers";
         }
         logMessage("menu for all users: " + menuAllUsers);
         return user;
     }
 
     /**
      * Removes every space character (tabs and other whitespace stay), giving the launcher base
      * name; for example, "Update My App" becomes "UpdateMyApp".
      */
     String getLauncherName(String shortName)
     {
         String launcherName = shortName;
         int index = launcherName.indexOf(" ");
         while (index > -1)
         {
             launcherName = launcherName.substring(0, index) + launcherName.substring(index + 1);
             index = launcherName.indexOf(" ");
         }
         return launcherName;
     }
 
     /**
      * Records the Windows file removals. First the registry and programs-menu third-party helpers
      * run with their spec files from the uninstaller directory. Then the launcher exe and
      * launcher properties of each accepted menu and of the on-demand updater are deleted,
      * followed by update.control and the manifest, with appDir last.
      */
     void writeWindowsCommandFile(CustomUninstaller uninstaller)
     {
         String shortName;
         String majorName = "";
 
         logMessage("writing windows command file");
         
         // specreg
         File specregFile = new File(uninstallerDir, "specreg");
         uninstaller.runThirdPartyApp("registry", new String[] {specregFile.getPath()});
 
         // specmenu
         File specmenuFile = new File(uninstallerDir, "specmenu");
         uninstaller.runThirdPartyApp("programsMenu", new String[] {specmenuFile.getPath()});
 
         int count = 0;
         String associatedInstallType = "";
         boolean addInstallerTag = false;
         boolean multipleGroups = CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents() || CustomInstaller.multipleDirInstall();
         if (multipleGroups)
         {
             addInstallerTag = true;
             majorName = getPropertyList().getProperty("installType", "").trim();
         }
 
         // menus
         PropertyList menus = getPropertyList().getPropertyListProperty("menus");
         for (Enumeration e = menus.propertyNames(); e.hasMoreElements();)
         {
             String key = (String)e.nextElement();
             String menuProperty = menus.getProperty(key);
             if (menuProperty != null)
             {
                 // get this menu's properties
                 PropertyList menu = new PropertyList();
                 menu.fromString(menuProperty);
                 shortName = menu.getProperty("longName");
                 associatedInstallType = menu.getProperty("associatedInstallType", "").trim();
                 if (shortName == null || shortName.length() <= 0)
                 {
                     shortName = menu.getProperty("shortName");
                 }
 
                 // can this be installed?
                 if (MenuUtilities.menuOk(menu, getPropertyList()))
                 {
                     // The space-stripped name matches how launchers are named; for example, "My
                     // Tool" leads to appDir\MyTool.exe and JExpress\MyTool.properties being
                     // deleted.
                     String exeName = getLauncherName(shortName);
                     uninstaller.deleteFile(appDir + File.separator + exeName + ".exe");
                     uninstaller.deleteFile(jExpressDir + File.separator + exeName + ".properties");
                 }
             }
         }
 
         // on demand updater
         if (getPropertyList().getBooleanProperty("autoupdateOnDemand"))
         {
             String updateShortName = "Update " + programName;
             if (CustomInstaller.multipleComponents())
             {
                 updateShortName = "Update " + getPropertyList().getProperty("installType", programName);
             }
             
             String exeName = getLauncherName(updateShortName);
             uninstaller.deleteFile(appDir + File.separator + exeName + ".exe");
             uninstaller.deleteFile(jExpressDir + File.separator + exeName + ".properties");
         }
 
         // control files
         if (!getPropertyList().getBooleanProperty("autoupdateNever"))
         {
             uninstaller.deleteFile((new File(jExpressDir, "update.control")).getPath());
         }
 
         // manifest
         uninstaller.deleteManifest(appDir);
 
         // directories last
         uninstaller.deleteDirIfEmpty(appDir);
 
         logMessage("finished writing windows command file");
     }
 
     /**
      * Works out the UninstallString. In exe mode with the data-dir uninstaller present, the
      * string is that exe's quoted canonical path followed by the quoted directory that holds
      * Uninstall.exe; without it, the string is Uninstall.exe's own quoted path. A missing
      * Uninstall.exe gives an empty command, and nothing is registered. In batch mode the "cmd.exe
      * /c ..." string is used as it is, and it is empty only when writing the batch file failed.
      */
     void registerWindowsUninstaller(String uninstallerFilename, boolean useExeFile)
     {
         String command = uninstallerFilename;
         File uninstallerFile;
 
         if (useExeFile)
         {
             uninstallerFile = new File(uninstallerFilename);
             if (uninstallerFile.exists())
             {
                 String windowsDataDir = getWindowsDataDir();
                 File uninstallerExe = (windowsDataDir == null || winUninstallerExeFilename == null) ? null : new File(windowsDataDir, winUninstallerExeFilename);
                 if (uninstallerExe != null && uninstallerExe.exists())
                 {
                     command = getWindowsShortName(uninstallerExe) + " " + getWindowsShortName(uninstallerFile.getParent());
                 }
                 else
                 {
                     command = getWindowsShortName(uninstallerFilename);
                 }
             }
             else
             {
                 command = "";
             }
         }
         
         if (command.length() > 0)
         {
             // Kept before the registry check, so the logged command is set even when okToRegister
             // refuses.
             this.uninstallerCommand = command;
 
             // if the uninstaller isn't using the base ASCII character set, then don't register it
             if (okToRegister(command))
             {
                 if (useExeFile)
                 {
                     // Only the exe launcher is hidden; the batch fallback stays visible.
                     WindowsCommands.hideFile(uninstallerFilename);
                     logMessage("hid " + uninstallerFilename);
                 }
     
                 logMessage("registering windows uninstaller");
                 registerWindowsUninstaller(command);
             }
         }
         else
         {
             logMessage("uninstaller doesn't exist: " + uninstallerFilename);
         }
     }
 
     /**
      * Rewrites the program's Uninstall registry entry. The old key is deleted and added again, so
      * values left by an earlier install are dropped. Each write's result is only logged, so one
      * failed value does not stop the rest. The exists checks are for the log only.
      */
     void registerWindowsUninstaller(String command)
     {
         logMessage("registering windows uninstaller");
         String uninstallerKeyName;
         boolean ok;
 
         uninstallerKeyName = WinUninstallKeyPrefix + File.separator + programID;
         ok = WindowsRegistry.exists(uninstallerKeyName);
         logMessage("key exists: " + ok + " (" + uninstallerKeyName + ")");
 
         ok = WindowsRegistry.deleteKey(WinUninstallKeyPrefix, programID);
         logMessage("deleted old key: " + ok + " (" + uninstallerKeyName + ")");
 
         ok = WindowsRegistry.exists(uninstallerKeyName);
         logMessage("key exists: " + ok + " (" + uninstallerKeyName + ")");
 
         ok = WindowsRegistry.addKey(WinUninstallKeyPrefix, programID);
         logMessage("added key to registry: " + ok + " (" + uninstallerKeyName + ")");
 
         ok = WindowsRegistry.replaceData(uninstallerKeyName, "DisplayName", programID);
         logMessage("added DisplayName attribute: " + ok + " (" + programID + " to " + uninstallerKeyName + ")");
 
         // Size in kilobytes from getEstimatedSize. Zero means unknown size, and then no
         // EstimatedSize value is written.
         Integer estimatedSize = getEstimatedSize();
         if (estimatedSize.intValue() > 0)
         {
             if (OS.isWindowsXP())
             {
                 // On Windows XP the value is multiplied by 100 before writing; for example, 2048
                 // becomes 204800.
                 estimatedSize = estimatedSize * 100;
             }
             ok = WindowsRegistry.replaceData(uninstallerKeyName, "EstimatedSize", estimatedSize);
             logMessage("added EstimatedSize attribute: " + ok + " " + estimatedSize);
         }
         else
         {
             logMessage("unable to add EstimatedSize");
         }
 
         // url
         String uninstallURLInfoAbout = getPropertyList().getProperty("webSite");
         // Only values beginning with "http" are stored, so a bare host name with no scheme is
         // skipped.
         if (uninstallURLInfoAbout != null && uninstallURLInfoAbout.trim().length() > 0 && uninstallURLInfoAbout.startsWith("http"))
         {
             ok = WindowsRegistry.replaceData(uninstallerKeyName, "URLInfoAbout", uninstallURLInfoAbout);
             logMessage("added URLInfoAbout attribute: " + ok + " (" + uninstallURLInfoAbout + ")");
         }
 
         // icon
         String uninstallerIcon = getPropertyList().getProperty("uninstallerIconPath");
         // The default icon JExpress\jexuninstall.ico is used only when the property is absent; a
         // property set to an empty string leaves no icon.
         if (uninstallerIcon == null)
         {
             File defaultUninstallerIconFile = new File(jExpressDir, "jexuninstall.ico");
             if (defaultUninstallerIconFile.exists())
             {
                 uninstallerIcon = defaultUninstallerIconFile.getPath();
                 logMessage("using default uninstaller icon");
             }
         }
         if (uninstallerIcon != null && uninstallerIcon.length() > 0)
         {
             ok = WindowsRegistry.replaceData(uninstallerKeyName, "DisplayIcon", uninstallerIcon);
             logMessage("added DisplayIcon attribute: " + ok + " (" + uninstallerIcon + ")");
         }
         else
         {
             logMessage("no uninstaller icon predefined");
         }
 
         // app version
         String version = getPropertyList().getProperty("packageVersion", "");
         if (version != null && version.length() > 0)
         {
             ok = WindowsRegistry.replaceData(uninstallerKeyName, "DisplayVersion", version);
             logMessage("added DisplayVersion attribute: " + ok + " (" + version + ")");
         }
 
         // publisher
         String publisher = getPropertyList().getProperty("author", "");
         if (publisher != null && publisher.length() > 0)
         {
             ok = WindowsRegistry.replaceData(uninstallerKeyName, "Publisher", publisher);
             logMessage("added Publisher attribute: " + ok + " (" + publisher + ")");
         }
 
         // Written last, after all descriptive values, with the command built by the caller.
         ok = WindowsRegistry.replaceData(uninstallerKeyName, "UninstallString", command);
         logMessage("added UninstallString attribute: " + ok + " (" + command + ")");
         logMessage("finished registering windows uninstaller");
     }
 
     /**
      * Decides whether to register. If the system is not secure Windows and configureWinRegistry
      * is false, nothing is registered. Otherwise the command's bytes in the platform default
      * charset are decoded as strict US-ASCII. A new decoder reports malformed input, so any byte
      * above 127, such as from a path containing "é", throws and blocks registration.
      */
     private boolean okToRegister(String command)
     {
         boolean add = true;
 
         if (OS.isSecureWindows() || getPropertyList().getBooleanProperty("configureWinRegistry", true))
         {
             // if the uninstall command has non-US ASCII characters, decoding throws an exception
             try
             {
                 byte[] buf = command.getBytes();
                 Charset charset = Charset.forName("US-ASCII");
                 CharsetDecoder decoder = charset.newDecoder();
                 CharBuffer charBuf = decoder.decode(ByteBuffer.wrap(buf));
                 String s = charBuf.toString();
                 logMessage("user wants registry configured");
             }
             catch (CharacterCodingException cce)
             {
                 add = false;
                 logMessage("didn't add uninstaller to registery; non-US ASCII characters in uninstall command");
             }
         }
         else
         {
             // not secure windows and the user doesn't want the registry configured
             add = false;
             logMessage("user doesn't want registry configured");
         }
         
         return add;
     }
 
     /**
      * Copies the launcher template to appDir\Uninstall.exe, replacing any existing file, then
      * writes the launcher's properties. The path is returned only when both steps succeed. Any
      * exception is swallowed and gives null, which makes the caller fall back to the batch file.
      */
     private String createWinUninstallExe(File commandFile)
     {
         logMessage("creating windows uninstaller exe");
 
         String path = null;
         
         File winUninstallExeFile = getWinUninstallExeFile();
         if (winUninstallExeFile != null && winUninstallExeFile.exists())
         {
             try
             {
                 File launcherFile;
                 boolean ok;
                 
                 ok = true;
                 launcherFile = new File(appDir, "Uninstall.exe");
                 if (launcherFile.exists())
                 {
                     launcherFile.delete();
                 }
     
                 FileSystem.copyFile(winUninstallExeFile, launcherFile);
                 
                 // create the properties file with the necessary info
                 String filename = createWindowsPropertiesFile();
                 if (filename != null)
                 {
                     logMessage("    creating the launcher: " + launcherFile.getPath());
                     
                     // The signed flag only changes the log here; the copied exe is the same
                     // either way.
                     if (getPropertyList().getBooleanProperty("javaAppFilesSigned", false))
                     {
                         logMessage("    launcher signed");
                     }
                 }
                 else
                 {
                     logMessage("    unable to create launcher");
                     ok = false;
                 }
     
                 if (ok)
                 {
                     path = launcherFile.getPath();
                     logMessage("uninstaller filename: " + path);
                 }
             }
             catch (Exception ex)
             {
             }
         }
         
         logMessage("finished creating windows uninstaller exe");
         return path;
     }
 
     /**
      * Secure Windows or installAsAdmin selects the admin launcher template, and every other case
      * selects the regular one. A null result is logged and makes createWinUninstallExe give up.
      */
     private File getWinUninstallExeFile()
     {
         File winUninstallExeFile = null;
         
         boolean forceRegular = false;
         if (getPropertyList().getBooleanProperty("installAsAdmin", false))
         {
             forceRegular = true;
         }
         
         if (!OS.isSecureWindows() && !forceRegular)
         {
             // get the non-admin file
             winUninstallExeFile = WindowsJavaApp.getRegularFile();
         }
         else
         {
             // get the admin file
             winUninstallExeFile = WindowsJavaApp.getAdminFile();
         }
 
         if (winUninstallExeFile == null)
         {
                 logMessage("unable to extract uninstaller exe template");
         }
         else
         {
                 logMessage("uninstaller exe template: " + winUninstallExeFile.getPath());
         }
 
         return winUninstallExeFile;
     }
 
     private String createWindowsPropertiesFile()
     {
         return createPropertiesFile("");
     }
 
     /**
      * Writes JExpress\Uninstall.properties in appDir for the exe launcher. It holds the native
      * JVM executable, arguments that put the relative uninstaller jar on the classpath and name
      * the uninstaller main class, appDir as the start directory, and the required, minimum and
      * maximum JVM versions. It returns the relative file name, or null if writing failed.
      */
     private String createPropertiesFile(String jvmArgs)
     {
         logMessage("creating properties file");
         
         String filename = null;
         String execFilename;
         PropertyList properties = new PropertyList();
 
         // get the jvm application name
         String jvmCommandName = getPropertyList().getProperty("jvmCommandName", "");
         
         // remember that this may be installed in a different dir
         String jvmExe = JRE.getNativeExecutable(jvmCommandName);
         execFilename = jvmExe;
         if (execFilename == null || execFilename.length() <= 0)
         {
             execFilename = jvmExe;
             logMessage("jvm exe: " + execFilename);
         }
 
         logMessage("jvm command name: " + jvmCommandName);
         logMessage("jvm executable: " + jvmExe);
         logMessage("jvm args: " + jvmArgs);
         
         // args
         String filenameCommand = getFilenameCommand(getUninstallerJarFile());
         // Quoted when the path has spaces, e.g. C:\Program Files\App becomes "C:\Program
         // Files\App".
         String appDirCommand = getFilenameCommand(appDir);
 
         String args = JRE.getClasspathSwitch() + " " + filenameCommand + " " + "com.valbeza.JExpress.Uninstaller.JExpressUninstaller";
         if (jvmArgs.length() > 0)
         {
             args = jvmArgs + " " + args;
         }
         logMessage("uninstaller args: " + args);
 
         // create the file
         properties.setProperty("programName", "Uninstall");
         properties.setProperty("execFilename", execFilename);
         properties.setProperty("args", args);
         properties.setProperty("startDir", appDirCommand);
 
         // set the required version properties for the running app
         properties.setProperty("jvmRequiredVersion", getPropertyList().getProperty("jvmRequiredVersion", ""));
         properties.setProperty("jvmMinVersion", getPropertyList().getProperty("jvmMinVersion", ""));
         properties.setProperty("jvmMaxVersion", getPropertyList().getProperty("jvmMaxVersion", ""));
         
         File jexDir = new File(appDir, "JExpress");
         // Makes sure the JExpress directory exists before the properties file is opened inside
         // it.
         jexDir.mkdirs();
         filename = new String("JExpress" + File.separator + "Uninstall.properties");
         File propertiesFile = new File(appDir, filename);
         try
         {
             FileOutputStream fos = new FileOutputStream(propertiesFile);
             properties.save(fos, "Menu for Uninstaller");
             fos.close();
         }
         catch (Exception ex)
         {
             logMessage("unable to create propertiesFilename: " + filename);
             filename = null;
         }
 
         logMessage("finished creating properties file");
 
         // success
         return filename;
     }
 
     /**
      * Batch fallback launcher. Writes appDir\Uninstall.bat, which echoes a message, changes to
      * appDir and runs the JVM command. It returns "cmd.exe /c <quoted batch path>", or an empty
      * string if writing failed.
      */
     private String createUninstallBatchFile(File commandFile)
     {
         logMessage("creating uninstall batch file");
         
         String command = "";
         
         File batchFile = new File(appDir, "Uninstall.bat");
         try
         {
             FileOutputStream fos = new FileOutputStream(batchFile);
             PrintWriter pw = new PrintWriter(fos);
             pw.println("echo off");
             pw.println("echo Uninstalling " + programName);
             
             String uninstallCommand = getWinUninstallCommand(commandFile);
             String dirCommand = getFilenameCommand(new File(appDir));
             
             // The cd is required because the uninstaller jar path in the command is relative to
             // appDir.
             pw.println("cd " + dirCommand);
             pw.println(uninstallCommand);
             pw.close();
             fos.close();
             
             String filenameCommand = getFilenameCommand(batchFile);
             command = "cmd.exe /c " + filenameCommand;
         }
         catch (Exception ex)
         {
             CustomInstaller.logException("Unable to write to " + batchFile.getPath(), ex);
         }
 
         logMessage("finished creating uninstall batch file");
         return command;
     }
 
     // estimated size in K
     private Integer getEstimatedSize()
     {
         Integer intSize = new Integer(0);
 
         long uncompressedTotalSize = getPropertyList().getLongProperty("uncompressedTotalSize");
         if (uncompressedTotalSize > 0)
         {
             try
             {
                 logMessage("total uncompressed size: " + new Long(uncompressedTotalSize).toString());
                 Long longSize = new Long(uncompressedTotalSize / 1024);
                 intSize = new Integer(longSize.intValue());
             }
             catch (Exception ex)
             {
                 logMessage(ex.getMessage());
             }
         }
 
         return intSize;
     }
 
     private String getWindowsShortName(String filename)
     {
         return getWindowsShortName(new File(filename));
     }
     
     /**
      * Returns the canonical path, or the absolute path if canonicalising throws, passed through
      * Exec.quoteArg for use on a command line.
      */
     private String getWindowsShortName(File file)
     {
         String shortName;
         
         try
         {
             shortName = file.getCanonicalPath();
         }
         catch (Exception ex)
         {
             shortName = file.getAbsolutePath();
         }
         
         // ensure that the path works in executables and scripts
         shortName = Exec.quoteArg(shortName);
         
         return shortName;
     }
     
     private String getFilenameCommand(String filename)
     {
         return getFilenameCommand(new File(filename));
     }
     
     /**
      * Adds double quotes only when the path contains a space and does not already start with a
      * quote. A path without spaces, such as C:\Apps\Tool, comes back unchanged.
      */
     private String getFilenameCommand(File file)
     {
         String filename = file.getPath();
 
         // it contains spaces
         if (filename.indexOf(" ") != -1)
         {
             if (!filename.startsWith(Quote))
             {
                 filename = Quote + filename + Quote;
             }
         }
 
         return filename;
     }
 
     /**
      * Builds the JVM command line for the batch file: the native JVM executable, the classpath
      * switch, the relative uninstaller jar and the uninstaller main class. The JVM path is used
      * as returned, without quoting.
      */
     private String getWinUninstallCommand(File commandFile)
     {
         String command;
 
         // get the jvm application name
         String jvmAppName = getPropertyList().getProperty("jvmCommandName", "");
 
         // remember that this may be installed in a different dir
         String jvmExe = JRE.getNativeExecutable(jvmAppName);
         String jvmExecFile = jvmExe;
         if (jvmExecFile == null || jvmExecFile.length() <= 0)
         {
             jvmExecFile = jvmExe;
         }
         logMessage("jvm command name: " + jvmAppName);
         logMessage("jvm executable: " + jvmExe);
         logMessage("jvm exe: " + jvmExecFile);
 
         // get the jar filenames
         String uninstallerJarFilename = getFilenameCommand(getUninstallerJarFile());
         String uninstallerLogfilename = getFilenameCommand(commandFile);
         
         // command
         command = jvmExecFile + " " + JRE.getClasspathSwitch() + " " +  uninstallerJarFilename + " " + "com.valbeza.JExpress.Uninstaller.JExpressUninstaller";
         logMessage("uninstaller command: " + command);
 
         return command;
         
     }
 
     /**
      * Records the Unix and Mac removals and saves the spec. KDE and GNOME menu directories come
      * from UnixMenus and include the submenu. desktopDir is set only on Mac and stays null
      * elsewhere. The order puts the files first, then the created menu directories, then the
      * manifest, and appDir last.
      */
     void writeUnixCommandFile(File commandFile)
     {
         logMessage("creating unix command file");
         
         // get file references
         File desktopDir = null;
         String submenu = getPropertyList().getProperty("submenu", "").replace('/', File.separatorChar);
         File kdeMenuDir = new File(submenu + "kde");
         File gnomeMenuDir = new File(submenu + "gnome");
 
         // kdedir
         String kdeMenuDirName = UnixMenus.getKdeMenuDir();
         // Both menu directories include the submenu, as UnixMenus makes them. The initial values
         // set above are overwritten.
         kdeMenuDir = new File(UnixMenus.getSubmenuDir(kdeMenuDirName, submenu));
         
         // gnomedir
         gnomeMenuDir = new File(UnixMenus.getSubmenuDir(UnixMenus.getGnomeMenuDir(), submenu));
 
         // desktop
         if (OS.isMac())
         {
             desktopDir = new File(MacOS.getDesktopDirectory());
         }
         
         CustomUninstaller uninstaller = new CustomUninstaller();
         if (uninstaller != null)
         {
             uninstaller.setCustomClasses(getPropertyList().getProperty("customUninstallerClass", ""));
     
             trackUninstall(uninstaller);
             deletePropertyStorage(uninstaller);
             deleteUnixMenu(uninstaller, desktopDir, kdeMenuDir, gnomeMenuDir);
             addAutoStartupDeleteInfo(uninstaller);
             deleteUnixUpdateCommand(uninstaller, desktopDir, kdeMenuDir, gnomeMenuDir, programName);
             deleteCreatedMenuDirs(uninstaller);
     
             uninstaller.deleteFile((new File(appDir, UninstallSpecFilename)).getPath());
             if (OS.isMac())
             {
                 File uninstallCommand = new File(appDir, UninstallSpecFilename + ".command");
                 if (uninstallCommand.exists())
                 {
                     uninstaller.deleteFile(uninstallCommand.getPath());
                 }
                 
                 String uninstallName = UninstallSpecFilename;
                 uninstallName = uninstallName.toLowerCase();
                 // Turns "uninstall" into "Uninstall", so the bundle removed is
                 // appDir/Uninstall.app.
                 uninstallName = UninstallSpecFilename.toUpperCase().substring(0, 1) + uninstallName.substring(1);
                 String macAppBundleName = uninstallName + ".app";
                 
                 uninstaller.deleteDirTree((new File(appDir, macAppBundleName)).getPath());
                 uninstaller.deleteFile((new File(appDir, ".DS_Store")).getPath());
 
                 // update?
                 if (getPropertyList().getBooleanProperty("autoupdateEveryStartup", false))
                 {
                     String updaterCommandName = getPropertyList().getProperty("secondaryUpdater");
                     if (updaterCommandName != null)
                     {
                         // this will be a full path
                         String updaterBundleName = updaterCommandName;
                         // The secondary updater is removed as a bundle: ".app" is added if
                         // missing, and the path is recorded only if it is an existing directory.
                         if (!updaterBundleName.endsWith(".app"))
                         {
                             updaterBundleName += ".app";
                         }
                         File bundleFile = new File(updaterBundleName);
                         if (bundleFile.exists() && bundleFile.isDirectory())
                         {
                             uninstaller.deleteDirTree(updaterBundleName);
                         }
                     }
                 }
             }
             uninstaller.deleteManifest(appDir);
             uninstaller.deleteDirIfEmpty(appDir);
     
             // create the file so the uninstaller can read it
             uninstaller.save(appDir, programID);
         }
         else
         {
             logMessage("Unable to configure JExpressUninstaller.");
         }
         
         logMessage("finished creating unix command file");
     }
 
     /**
      * Records an uninstall-tracking call only when conversion tracking was enabled for the
      * install.
      */
     void trackUninstall(CustomUninstaller uninstaller)
     {
         if (getPropertyList().getBooleanProperty("trackConversions", false))
         {
             uninstaller.trackUninstall(getPropertyList().getProperty("packageName", ""), CustomInstaller.getProductUrl());
         }
     }
 
     /**
      * Records removal of the stored properties, keyed by package name.
      */
     void deletePropertyStorage(CustomUninstaller uninstaller)
     {
         uninstaller.deletePropertyStorage(getPropertyList().getProperty("packageName", ""));
     }
 
     /**
      * Applies deleteUnixScript to each menu in the menus list that MenuUtilities.menuOk accepts,
      * using the same rule as the install.
      */
     void deleteUnixMenu(CustomUninstaller uninstaller, File desktopDir, File kdeMenuDir, File gnomeMenuDir)
     {
         logMessage("creating unix delete menus file");
         PropertyList menus = getPropertyList().getPropertyListProperty("menus");
         for (Enumeration e = menus.propertyNames(); e.hasMoreElements();)
         {
             String key = (String)e.nextElement();
             String menuProperty = menus.getProperty(key);
             if (menuProperty != null)
             {
                 // get this menu's properties
                 PropertyList menu = new PropertyList();
                 menu.fromString(menuProperty);
     
                 // can this be installed?
                 if (MenuUtilities.menuOk(menu, getPropertyList()))
                 {
                     deleteUnixScript(uninstaller, desktopDir, kdeMenuDir, gnomeMenuDir, menu);
                 }
             }
         }
         
         logMessage("finished creating unix delete menus file");
     }
 
     /**
      * Records removal of one menu's launcher and shortcuts. These are the script
      * appDir/<shortName>; on Mac, the .command file, desktop and Applications links and the
      * <longName>.app bundle; elsewhere, any service; and then the .desktop files in the KDE,
      * GNOME, desktop and XFCE locations. Most shortcut files are recorded only if they exist now.
      */
     void deleteUnixScript(CustomUninstaller uninstaller, File desktopDir, File kdeMenuDir, File gnomeMenuDir, PropertyList menu)
     {
         logMessage("creating unix delete script file");
         
         // get the properties
         String shortName = menu.getProperty("shortName");
         String longName  = menu.getProperty("longName", "");
         
         // some apps don't use long names
         if (longName.length() <= 0)
         {
             // longName falls back to shortName, and then shortName is derived from longName if
             // still missing, so either property alone is enough.
             longName = shortName;
         }
         
         // derive the short name from the long name when it isn't set
         if (shortName == null || shortName.length() <= 0)
         {
             shortName = MenuUtilities.getShortName(longName);
         }
 
         File scriptFile = new File(appDir, shortName);
         uninstaller.deleteFile(scriptFile.getPath());
 
         if (OS.isMac())
         {
             File commandFile = new File(appDir, shortName + ".command");
             uninstaller.deleteFile(commandFile.getPath());
 
             // link
             if (menu.getBooleanProperty("useJavaCommandPrefix", false))
             {
                 deleteMacLink(desktopDir, longName + ".app", uninstaller);
             }
             else
             {
                 String filename = menu.getProperty("executableFile", "");
                 if (filename.length() > 0)
                 {
                     // Keeps only the last path element, trying the platform separator and then a
                     // backslash; for example, "bin\tool.app" becomes "tool.app".
                     if (filename.lastIndexOf(File.separator) >= 0)
                     {
                         filename = filename.substring(filename.lastIndexOf(File.separator) + 1);
                     }
                     else if (filename.lastIndexOf("\\") >= 0)
                     {
                         filename = filename.substring(filename.lastIndexOf("\\") + 1);
                     }
                     deleteMacLink(desktopDir, filename, uninstaller);
                 }
             }
 
             File macAppBundle = new File(appDir, longName + ".app");
             if (macAppBundle.exists())
             {
                 uninstaller.deleteDirTree(macAppBundle.getPath());
             }
             else
             {
                 logMessage("no app bundle: " + macAppBundle.getPath());
             }
         }
         else
         {
             // service?
             if (menu.getBooleanProperty("menuInstallAsService"))
             {
                 // Services are removed by the same script path that launches them.
                 uninstaller.removeLinuxService(scriptFile.getPath());
                 logMessage("removing service: " + scriptFile.getPath());
             }
         }
 
         // menu stuff
         boolean addToGnome = menu.getBooleanProperty("gnomeMenu", true);
         boolean addToKDE = menu.getBooleanProperty("kdeMenu", true);
         // KDE, GNOME, desktop and XFCE all use the same .desktop file name from
         // UnixMenus.getKdeMenuName.
         String menuBaseName = UnixMenus.getKdeMenuName(longName, shortName);
         String filename = menuBaseName + ".desktop";
         // Checked only when the menu asked for GNOME or KDE entries and at least one of those
         // directories exists; each file is then recorded only if present.
         if ((addToGnome || addToKDE) &&  (gnomeMenuDir.exists() || kdeMenuDir.exists()))
         {
             File file;
             
             if (addToKDE && kdeMenuDir.exists())
             {
                 file = new File(kdeMenuDir, filename);
                 if (file.exists())
                 {
                     uninstaller.deleteFile(file.getPath());
                 }
             }
             if (addToGnome && gnomeMenuDir.exists())
             {
                 file = new File(gnomeMenuDir, filename);
                 if (file.exists())
                 {
                     uninstaller.deleteFile(file.getPath());
                 }
             }
         }
 
         // desktop, made whichever menus there are
         if (menu.getBooleanProperty("menuDesktopShortcut", true))
         {
             File desktopShortcut = new File(UnixMenus.getDesktopDir(), filename);
             if (desktopShortcut.exists())
             {
                 uninstaller.deleteFile(desktopShortcut.getPath());
             }
         }

         // xfce
         File xfceMenu = new File(UnixMenus.getXfceMenuDir(menu.getBooleanProperty("menuAllUsers", false)), filename);
         if (menu.getBooleanProperty("xfceMenu", true) && xfceMenu.exists())
         {
             uninstaller.deleteFile(xfceMenu.getPath());
         }
         
         logMessage("finished creating unix delete script file");
     }
     
     /**
      * Records the link in the given desktop directory and in /Applications, each only if it
      * exists now; missing links are just logged.
      */
     private void deleteMacLink(File desktopDir, String filename, CustomUninstaller uninstaller)
     {
         File file = new File(desktopDir, filename);
         if (file.exists())
         {
             uninstaller.deleteFile(file.getPath());
         }
         else
         {
             logMessage("no link in desktop link: " + file.getPath());
         }
 
         file = new File("/Applications", filename);
         if (file.exists())
         {
             uninstaller.deleteFile(file.getPath());
         }
         else
         {
             logMessage("no link in /Applications: " + file.getPath());
         }
     }
     
     /**
      * Records the removal of the updater files. For on-demand updates: on Mac, update.command,
      * desktop and Applications entries, and the "Update <name>.app" bundle; elsewhere, .desktop
      * entries in KDE, GNOME, XFCE and the desktop. On both, the update launcher and
      * update.control follow. For updates at every startup, the secondary updater file is removed.
      */
     void deleteUnixUpdateCommand(CustomUninstaller uninstaller, File desktopDir, File kdeMenuDir, File gnomeMenuDir, String programName)
     {
         logMessage("creating unix delete update command");
 
         // update on demand
         if (getPropertyList().getBooleanProperty("autoupdateOnDemand"))
         {
             String onDemandName = "Update " + programName;
             if (CustomInstaller.multipleComponents())
             {
                 onDemandName = "Update " + getPropertyList().getProperty("installType", programName);
             }
             
             if (OS.isMac())
             {
                 String bundleName = onDemandName + ".app";
                 if (CustomInstaller.multipleComponents())
                 {
                     bundleName = "Update " + getPropertyList().getProperty("installType", onDemandName) + ".app";
                 }
 
                 // update file
                 File updateFile = new File(appDir, "update.command");
                 if (updateFile.exists())
                 {
                     uninstaller.deleteFile(updateFile.getPath());
                 }
 
                 // desktop
                 if (desktopDir != null)
                 {
                     File launcherFile = new File(desktopDir, bundleName);
                     if (launcherFile.exists())
                     {
                         uninstaller.deleteFile(launcherFile.getPath());
                     }
                 }
 
                 // application
                 File applicationsDir = new File("/Applications", desktopDir.getName());
                 File applicationsFile = new File(applicationsDir, bundleName);
                 if (applicationsFile.exists())
                 {
                     uninstaller.deleteFile(applicationsFile.getPath());
                 }
                 
                 // bundle
                 File launcherFile = new File(appDir, bundleName);
                 if (launcherFile.exists())
                 {
                     uninstaller.deleteDirTree(launcherFile.getPath());
                 }
 
                 logMessage("deleting on demand app bundle");
             }
             else
             {
                 // KDE and GNOME entries are recorded without an existence check, unlike the XFCE
                 // and Mac entries.
                 String fileBaseName = UnixMenus.getKdeMenuName(onDemandName + ".desktop", "update");
                 File file;
                 
                 // kde
                 if (kdeMenuDir.exists())
                 {
                     file = new File(kdeMenuDir, fileBaseName);
                     uninstaller.deleteFile(file.getPath());
                     logMessage("kde on demand menu: " + file.getPath());
                 }
                 
                 // gnome
                 if (gnomeMenuDir.exists())
                 {
                     file = new File(gnomeMenuDir, fileBaseName);
                     uninstaller.deleteFile(file.getPath());
                     logMessage("gmome on demand menu: " + file.getPath());
                 }

                 // xfce
                 file = new File(UnixMenus.getXfceMenuDir(false), fileBaseName);
                 if (file.exists())
                 {
                     uninstaller.deleteFile(file.getPath());
                 }
     
                 // desktop
                 if (getPropertyList().getBooleanProperty("onDemandDesktopShortcut", true))
                 {
                     // The shortcut is looked for in the home directory's Desktop folder, inside
                     // the submenu folder when a submenu is set.
                     String userHomeDir = System.getProperty("user.home", "~");
                     File desktopShortcutDir = new File(userHomeDir, "Desktop");
                     String submenu = getPropertyList().getProperty("submenu", "").replace('/', File.separatorChar);
                     if (submenu.length() > 0)
                     {
                         desktopShortcutDir = new File(desktopShortcutDir, submenu);
                     }
                     File desktopShortcut = new File(desktopShortcutDir, fileBaseName);
                     uninstaller.deleteFile(desktopShortcut.getPath());
                     logMessage("desktop on demand menu: " + desktopShortcut.getPath());
                 }
             }
     
             // launcher file
             uninstaller.deleteFile((new File(appDir, "update")).getPath());
     
             // control file
             uninstaller.deleteFile((new File(jExpressDir, "update.control")).getPath());
         }
 
         // auto update every startup
         if (getPropertyList().getBooleanProperty("autoupdateEveryStartup", false))
         {
             String updaterCommandName = getPropertyList().getProperty("secondaryUpdater");
             if (updaterCommandName != null)
             {
                 // this will be a full path
                 File updaterFile = new File(updaterCommandName);
                 // Only an existing regular file is recorded here; the Mac branch of
                 // writeUnixCommandFile removes the bundle form.
                 if (updaterFile.exists() && updaterFile.isFile())
                 {
                     uninstaller.deleteFile(updaterCommandName);
                 }
             }
         }
 
         logMessage("finished creating unix delete update command");
     }
     
     // create the file which runs the uninstaller java app
     void makeUnixUninstaller(File commandFile)
     {
         logMessage("making unix uninstaller");
 
         String uninstallerJarPathname;
         String commandPrefix;
         String commandFilePathname;
         String jvmDir = "";
         boolean isJavaApp = true;
         boolean runAsAdmin = false;
         String classpath = "";
 
         // get the jar filenames
         uninstallerJarPathname = getUninstallerJarFile().getPath();
         
         commandPrefix = JRE.getCommandPrefix(jvmDir, uninstallerJarPathname, jvmDir, runAsAdmin);
         commandFilePathname = commandFile.getPath();
 
         logMessage("commandPrefix: " + commandPrefix);
         logMessage("commandFilePath: " + commandFilePathname);
         logMessage("classpath: " + uninstallerJarPathname);
 
         if (OS.isMac())
         {
             addMacUninstaller(appDir, "uninstall", isJavaApp, runAsAdmin, commandPrefix, "com.valbeza.JExpress.Uninstaller.JExpressUninstaller", classpath, uninstallerJarPathname);
         }
         else
         {
             // the icon image
             String iconImageFilename = "jexuninstall";  // without path or extension
             String iconFilename = MenuUtilities.getKdeIconFilename(iconImageFilename);
 
             // the starting message for the loading window
             String startingMessage = Localize.strings().getString("StartingUninstaller");
             
             // create unix menu
             UnixMenus menuLauncher = new UnixMenus(log);
             menuLauncher.setInstallDir(appDir);
             menuLauncher.setWorkingDir(appDir);
             menuLauncher.setLaunchDirName(appDir);
             menuLauncher.setLongName(UninstallSpecFilename);
             menuLauncher.setShortName(UninstallSpecFilename);
             menuLauncher.setExecutableFile("com.valbeza.JExpress.Uninstaller.JExpressUninstaller");
             menuLauncher.setIconFilename(iconFilename);
         
             // script and desktop files
             menuLauncher.addLaunchScript(isJavaApp, runAsAdmin, commandPrefix, false, false, false, startingMessage);
             
             // On Unix the registered command is the launch script appDir/uninstall.
             uninstallerCommand = (new File(appDir, UninstallSpecFilename)).getPath();   // unix uninstallerCommand
         }
         
         logMessage("finished making unix uninstaller");
     }
 
     void addMacUninstaller(String appDir, String name, boolean isJavaApp, boolean runAsAdmin, String commandPrefix, String className, 
         String extraJarPathname, String uninstallerJarPathname)
     {
         logMessage("adding mac uninstaller");
         
         String shortName = name;
         shortName = shortName.toLowerCase();
         shortName = name.toUpperCase().substring(0, 1) + shortName.substring(1);
         String longName = shortName;
         String iconFile = MenuUtilities.getIconFilename("jexuninstall", "icns");
 
         String author = getPropertyList().getProperty("author", "");
         String copyright = getPropertyList().getProperty("packageCopyright", "");
         String info = getPropertyList().getProperty("packageName", "");
         if (author.length() > 0)
         {
             info += " by " + author;
         }
         if (copyright.length() > 0)
         {
             info += " (" + copyright + ")";
         }
         info += "(Installed with " + CustomInstaller.installerCreatedBy() + ")";
 
         String appVersion = getPropertyList().getProperty("packageVersion", "");
 
         // run as admin if installed as admin
         boolean runAsAdministrator = getPropertyList().getBooleanProperty("installAsAdmin", false);
 
         String workingDir = appDir;
         String startDir = appDir;
 
         MacOS mac = new MacOS();
         mac.setSubmenu("");
         mac.setInstallDir(appDir);
         mac.setWorkingDir(workingDir);
         mac.setLaunchDirName(startDir);
         mac.setLongName(longName);
         // The short name stays uncapitalised while the long name is capitalised.
         mac.setShortName(name);
         mac.setExecutableFile(className);
         mac.setBundleIdentifier(className);  
         mac.setRunAsAdmin(runAsAdministrator);
         mac.setIconFilename(iconFile);
         mac.createLauncher(isJavaApp, runAsAdmin, commandPrefix, appVersion, "", "1.6", "", info, false);
         
         // Mac OS uninstaller command
         File filePathname = new File(appDir, UninstallSpecFilename);
         if (filePathname.exists())
         {
             uninstallerCommand = filePathname.getPath();
         }
         else
         {
             // <appDir>/Contents/MacOS/<uninstaller_name>
             File contentsDir = new File(appDir, "Contents");
             File macOSSubdir = new File(contentsDir, "MacOS");
             uninstallerCommand = (new File(macOSSubdir, UninstallSpecFilename)).getPath();
         }
 
         logMessage("finished adding mac uninstaller");
     }
 
     /**
      * Records removal, if empty, of each menu directory the install created, as listed in the
      * createdMenuDirs property. Callers record this after the menu-item deletions. A missing
      * property or an empty list records nothing.
      */
     private void deleteCreatedMenuDirs(CustomUninstaller uninstaller)
     {
         logMessage("deleting created menu dirs");
         String dirsProperty = getPropertyList().getProperty("createdMenuDirs");
         if (dirsProperty == null)
         {
             logMessage("No directories created for menus");
         }
         else
         {
             List dirs = StringConversions.toList(dirsProperty);
             if (dirs == null || dirs.isEmpty())
             {
                 logMessage("No new directories created for menus");
             }
             else
             {
                 String dirname;
                 for (ListIterator i = dirs.listIterator(); i.hasNext();)
                 {
                     dirname = (String)i.next();
                     uninstaller.deleteDirIfEmpty(dirname);
                     logMessage("Setup to delete new dir: " + dirname);
                 }
             }
         }
         logMessage("finished deleting created menu dirs");
     }
 
     /**
      * Stores appDir/JExpress as uninstallerPathname in the install properties, which later panels
      * can read. On Windows it also copies the uninstaller exe. It returns false only when no
      * writable Windows data directory could be found.
      */
     boolean setUpUninstallerJar()
     {
         logMessage("setting uninstall jar");
         boolean ok = true;
         
 		// record the uninstaller data dir
 		File dataDir = new File(appDir, "JExpress");
         getPropertyList().setProperty("uninstallerPathname", dataDir.getPath());
 		if (OS.isWindows())
 		{
 			ok = copyUninstallerToWindows();
 		}
 
         logMessage("finished setting uninstall jar: " + ok);
 		return ok;
 	}
     
     /**
      * The result depends only on finding the data directory; a failed exe copy is logged but
      * still returns true. The whole directory is hidden after the copy.
      */
     boolean copyUninstallerToWindows()
     {
         boolean ok = true;
 
         String windowsDataDirPathname = getWindowsDataDir();
         if (windowsDataDirPathname == null)
         {
             ok = false;
             logMessage("unable to create jexpress data dir");
         }
         else
         {
             ok = true;
             
             // copy over the uninstaller exe
             copyUninstallerExe(windowsDataDirPathname);
             
             // hide the files
             List args = new Vector();
             args.add("+h");
             args.add("/s");
             args.add("/d");
             WindowsCommands.changePermissions(windowsDataDirPathname, args);
         }
 
         if (!ok)
         {
             CustomInstaller.logError("Unable to create jexpress data dir");
         }
 
         return ok;
     }
 
     /**
      * A native 64-bit process (not WOW64) tries the x64 exe first. The x32 exe is tried when the
      * system is not 64-bit or when the x64 attempt failed. winUninstallerExeFilename keeps the
      * last name tried even if that attempt failed too.
      */
     void copyUninstallerExe(String windowsDataDirPathname)
     {
         boolean ok = false;
         boolean is64Bit = WindowsCommands.is64BitProcessorArchitecture() && !WindowsCommands.isWow64Process();
         WindowsUtils.log("64 bit: " + is64Bit);
         if (is64Bit)
         {
             winUninstallerExeFilename = "JExpressUninstaller-x64.exe";
             ok = getUninstallerExe(windowsDataDirPathname, winUninstallerExeFilename);
         }
         
         if (!ok)
         {
             winUninstallerExeFilename = "JExpressUninstaller-x32.exe";
             ok = getUninstallerExe(windowsDataDirPathname, winUninstallerExeFilename);
         }
     }
 
     /**
      * Extracts the exe from the installer into temporary files, then copies it into the data
      * directory. It returns false if either step fails.
      */
     boolean getUninstallerExe(String windowsDataDirPathname, String exeFilename)
     {
         boolean ok = true;
         
         if (CustomInstaller.extractFile(exeFilename))
         {
             try
             {
                 FileSystem.copyFile(TempFiles.getFile(exeFilename).getPath(), windowsDataDirPathname);
                 logMessage("copied " + exeFilename + " to " + windowsDataDirPathname);
             }
             catch (Exception ex)
             {
                 ok = false;
                 logMessage("unable to copy " + exeFilename + " to " + windowsDataDirPathname);
             }
         }
         else
         {
             ok = false;
             logMessage("unable to extract " + exeFilename);
         }
         
         return ok;
     }
 
     // prefer the all users app data dir, then the current user's
     String getWindowsDataDir()
     {
         String path = null;
         
         // directories
         if (winAppDataDir == null)
         {
             winAppDataDir = getWindowsDataDir(WindowsDirs.getAppDataDirectory("allUsers"));
             if (winAppDataDir == null)
             {
                 winAppDataDir = getWindowsDataDir(WindowsDirs.getAppDataDirectory());
             }
             if (winAppDataDir == null)
             {
                 logMessage("unable to get windows app data dir");
             }
             else
             {
                 path = winAppDataDir;
                 logMessage("windows app data dir: " + winAppDataDir);
             }
         }
         else
         {
             path = winAppDataDir;
         }
 
         return path;
     }
 
     /**
      * Creates <dirPath>/JExpress if needed and returns its path only if it is an existing
      * directory that is not write-protected. Any exception is logged and gives null.
      */
     String getWindowsDataDir(String dirPath)
     {
         String path = null;
         
         try
         {
             File dirFile = new File(dirPath, "JExpress");
             if (!dirFile.exists())
             {
                 dirFile.mkdirs();
             }

             // is the dir writable?
             if (dirFile.exists() && dirFile.isDirectory() && !FileSystem.isDirWriteProtected(dirFile.getPath()))
             {
                 path = dirFile.getPath();
             }
         }
         catch (Exception ex)
         {
             logMessage(ex.getMessage());
         }
         
         return path;
     }
 
     /**
      * Reads the autostart manifest in the uninstaller directory. Each line has the form
      * "command<TAB>parameter", e.g. "delfile<TAB>/path/to/entry". Only delfile is understood, and
      * it records the parameter for deletion. Lines with no tab, or with a tab as the first
      * character, are skipped silently; other commands are logged. The manifest is deleted
      * afterwards, even after a read error.
      */
     private void addAutoStartupDeleteInfo(CustomUninstaller uninstaller)
     {
         File manifestFile = new File(uninstallerDir, "autostartupuinstall");
         if (manifestFile.exists())
         {
             String line;
             int pos;
             try
             {
                 FileReader fr = new FileReader(manifestFile);
                 BufferedReader br = new BufferedReader(fr);
                 line = br.readLine();
                 while (line != null)
                 {
                     pos = line.indexOf("\t");
                     if (pos > 0)
                     {
                         String command = line.substring(0, pos);
                         String parm = line.substring(pos + 1);
                         if (command.equals("delfile"))
                         {
                             uninstaller.deleteFile(parm);
                         }
                         else
                         {
                             logMessage("unknown uninstall command: " + line);
                         }
                     }
                     line = br.readLine();
                 }
                 br.close();
                 fr.close();
             }
             catch (IOException ex)
             {
                 logMessage("unable to add auto startup uninstall commands");
             }
     
             // don't want this around, it will be re-created later if needed
             manifestFile.delete();
         }
         else
         {
             logMessage("no autostart for this menu: " + manifestFile.getPath());
         }
     }
 
     /**
      * Every message goes to the shared uninstall log, not to the installer's main log.
      */
     private void logMessage(String message)
     {
         log.write(message);
     }
 }
