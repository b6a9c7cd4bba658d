package com.valbeza.runtime;

import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Mac OS support methods to create launch scripts, add desktop links,
 * and creates files required to run a Mac app. <p>
 * <p>
 * The .app bundle is simply a directory with the file extension .app<p>
 * Bundles have a directory structure: <br>
 * <pre>this.app/
 *      Contents/
 *          Info.plist
 *          PkgInfo
 *          MacOS/
 *          Resources/</pre>
 * where "this.app" is the name of the output folder, built from the
 * long name of the app.
 * <p>
 * The Contents folder contains Info.plist, PkgInfo and the MacOS and
 * Resources directories.<p>
 * Info.plist is built from a template whose placeholders are replaced
 * with the app's values.<p>
 * The MacOS directory contains the executable files.
 */
public class MacOS implements JavaLauncherConstants {

	public static final String MacOSLogFilename = "macos";
	public static final String MacAppDir = "/Applications";
	public static final String LaunchScriptExtension = ".command";
	public static final String MacAppDirExtension = ".app";
	public static final String ContentsDirName = "Contents";
	public static final String MacOsDirName = "MacOS";
	public static final String ResourcesDirName = "Resources";
	public static final String DefaultJavaIconFilename = "JavaApp.icns";
	public static final String InfoPropertyFilename = "Info.plist";
	public static final String PackageIconFilename = "mac-installer.icns";
	public static final String PackageInfoFilename = "PkgInfo";

	public static final String StringTemplate = "<string>";
	public static final String EndStringTemplate = "</string>";
	public static final String StringIndent = "            ";
	public static final String PlatformName = "MacOsX";

	public static final String JavaSystemFrameworkDir = "/System/Library/Frameworks/JavaVM.framework/Versions";
	public static final String JavaVMFrameworkDir = "/Library/Java/JavaVirtualMachines";
	public static final String JavaPlugInsDir = "/Library/Internet Plug-Ins/JavaAppletPlugin.plugin";

	// debugging control
	private static final boolean debugging = false;

	private static final String DesktopSubidrectory = "Desktop";
	private static final String BlankString = ""; 

	private static File tempDir = TempFiles.getDefaultDirectory();

	private static Log log = new Log(MacOSLogFilename);

	// builds the unix launch scripts
	private static UnixMenus unixMenu;

	// files in the resources directory
	/**
	 * java launcher copied into the app's MacOS directory
	 */
	private static final String JavaAppMacLauncher = "JavaMacLauncher.bin";
	/**
	 * starts the user's java app
	 */
	private static final String StartApp = "startapp.bin";
	/**
	 * starts the user's java app as admin
	 */
	private static final String StartAppAsAdmin = "startapp-admin.bin";

	/**
	 * Add this to a directory name to localize the directory.
	 */
	private static final String LanguageProjectExtension = ".lproj";
	/**
	 * file in the resources dir that is updated and saved for each app
	 */
	private static final String InfoAppTemplateFilename = "InfoAppTemplate.plist";

	/**
	 * unique for mac apps... the name of the script to execute to run the app
	 */
	private static final String LaunchScriptTemplate = "JEX_LaunchScript";
	/**
	 * the file name of the icon the user wants to use (if any)
	 */
	private static final String MenuIconNameTemplate = "JEX_MenuIconName";
	/**
	 * the what's this description of the installed app
	 */
	private static final String MenuLongNameTemplate = "JEX_MenuLongName";
	/**
	 * the app version
	 */
	private static final String PackageVersionTemplate = "JEX_PackageVersion";
	/**
	 * copyright info for the installed app
	 */
	private static final String PackageCopyrightTemplate = "JEX_PackageCopyright";
	/**
	 * app identity used by the operating system
	 */
	private static final String BundleIdentifierTemplate = "JEX_BundleIdentifier";

	// directory and file names for checking the login items
	private static final String LibrarySubdirectory = "Library";
	private static final String PreferencesSubdirectory = "Preferences";
	private static final String LoginWindowFilename = "loginwindow.plist";

	// extra directories created above the desired directory
	private List createdDirs = null;

	//where to put the user's application
	private String installDir = "";
	//default is to launch the user's app from the installDir
	private String workingDir = "";

	private String launchDirName = "";

	//name of a submenu to put the user's app in (optional)
	private String submenu = "";

	//long and short names of the app
	private String longName = "";
	private String shortName = "";

	//name of the user's executable
	private String executableFile = "";

	//uniquely identify the application
	private String bundleIdentifier = "";

	//command line args
	private String commandLineArguments = "";

	//name of the icon file
	private String iconFilename = "";

	// name of splash file
	private String splashFile = "";

	// some software requires root or admin access... this launcher can specify that
	private boolean runAsAdmin = false;

	// make the launcher available to all users
	private boolean allUsers = false;

	/**
	 * create a mac installer object with a default log file
	 */
	public MacOS() {
		// unixMenu is static, so constructing another MacOS replaces the menu builder shared by
		// all instances.
		unixMenu = new UnixMenus(log);
	}

	/**
	 * create a mac installer object with an existing log file
	 */
	public MacOS(Log log) {
		// could be called with a null object
		if (log != null) {
			// The log is static too; passing a log changes it for every instance and for the
			// static methods.
			MacOS.log = log;
		}
		unixMenu = new UnixMenus(MacOS.log);
	}

	/**
	 * figure out what the desktop directory is
	 */
	public static String getDesktopDirectory() {
		String desktopDirectory = DesktopSubidrectory;

		String userHome = System.getProperty("user.home");
		File userHomeDir = new File(userHome);
		// Without a readable home dir the relative name "Desktop" is returned.
		if (userHomeDir != null && userHomeDir.exists()) {
			desktopDirectory = new File(userHomeDir, DesktopSubidrectory).getPath();
		} else {
			log.write("Unable to get the user's home directory");
			log.write("and therefore unable to get the desktop dir");
		}

		return desktopDirectory;
	}

	/**
	 * Set the desired temporary directory. If not set, the default
	 * temp directory is used.
	 */
	public static void setTempDir(File dir) {
		tempDir = dir;
	}

	/**
	 * @return true if there is an error message
	 */
	public static boolean isError() {
		return LangUtilities.isError();
	}

	/**
	 * @return the most recent exception that was thrown
	 */
	public static Exception getLastException() {
		return LangUtilities.getLastException();
	}

	/**
	 * @return the last error that was set
	 */
	public static String getLastError() {
		return LangUtilities.getLastError();
	}

	/**
	 * Used to prevent accumulation of error messages
	 */
	public static void clearError() {
		LangUtilities.clearError();
	}

	/** 
	 * set the submenu (if any)
	 */
	public void setSubmenu(String submenu) {
		// Submenus use '/' as separator and are converted to the platform separator; a null
		// submenu throws.
		this.submenu = submenu.replace('/', File.separatorChar);
	}

	/** 
	 * set the directory where the user's app is installed
	 */
	public void setInstallDir(String installDir) {
		this.installDir = installDir;
		// Install and working dirs each default to the other when the other is set first and this
		// one is still empty.
		if (workingDir == null || workingDir.length() <= 0) {
			workingDir = this.installDir;
		}
	}

	/**
	 * set the working dir where the user's jar will run... this
	 * could be in a different place than the install dir
	 */
	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
		if (installDir == null || installDir.length() <= 0) {
			installDir = this.workingDir;
		}
	}

	/**
	 * set the link to launch script's folder
	 */
	public void setLaunchDirName(String dirname) {
		this.launchDirName = dirname;
		unixMenu.setLaunchDirName(dirname);
	}

	/** 
	 * set the long name of the user's application 
	 */
	public void setLongName(String longName) {
		this.longName = longName;
	}

	/** 
	 * set the short name of the user's application 
	 */
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	/** 
	 * set the file to run (main class/launcher/runme/other name) 
	 */
	public void setExecutableFile(String executableFile) {
		this.executableFile = executableFile;
	}

	/**
	 * give the app a unique name for the bundle 
	 */
	public void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}

	/** 
	 * set command line arguments 
	 */
	public void setCommandLineArguments(String commandLineArguments) {
		this.commandLineArguments = commandLineArguments;
	}

	/**
	 * set the flag indicating to run the user's app as root
	 */
	public void setRunAsAdmin(boolean value) {
		runAsAdmin = value;
	}

	/**
	 * set the flag indicating to run the user's app for all users
	 */
	public void setAllUsers(boolean value) {
		allUsers = value;
	}

	/** 
	 * set the name of the user's icon file
	 */
	public void setIconFilename(String iconFilename) {
		this.iconFilename = iconFilename;
	}

	public void setSplashFile(String name) {
		splashFile = name;
	}

	/** 
	 * Adds a user launch script without help in launching the code
	 */
	public String addLaunchScript() {
		return addLaunchScript(false, false, "", false);
	}

	/**
	 * Creates a launch script that can be clicked to be run
	 */
	public String addLaunchScript(boolean missingMainClass, boolean errorLogging, String compactLauncher, boolean addMenuIcon) {
		String linkFilename = shortName;

		//can't be sure its a script file so add the suffix
		if (!linkFilename.endsWith(LaunchScriptExtension)) {
			linkFilename += LaunchScriptExtension;
		}
		log.write("unix launch script name: " + linkFilename);

		unixMenu.setSubmenu(submenu);
		unixMenu.setInstallDir(installDir);
		unixMenu.setWorkingDir(workingDir);
		// The launch dir given to the script builder is the install dir, replacing any value from
		// setLaunchDirName.
		unixMenu.setLaunchDirName(installDir);
		unixMenu.setLongName(longName);
		unixMenu.setShortName(linkFilename);
		unixMenu.setExecutableFile(executableFile);
		unixMenu.setCommandLineArguments(commandLineArguments);
		unixMenu.setIconFilename(iconFilename);
		unixMenu.setRunAsAdmin(runAsAdmin);
		unixMenu.setAllUsers(allUsers);
		unixMenu.addLaunchScript(missingMainClass, errorLogging, compactLauncher, false, false, false);

		if (addMenuIcon) {
			addDesktopLink(installDir, linkFilename, longName);
		} else {
			log.write("No desktop icon created for " + linkFilename);
		}

		// The command map records the script in the install dir under the app's long name.
		File appFile = new File(installDir, linkFilename);
		CommandMap.put(longName, appFile.getPath());
		return linkFilename;
	}

	/**
	 *  Creates a launcher app or a script file,
	 *  depending upon the user's preferences and settings for the installation
	 */
	public String addMacLauncher(boolean createAppLauncher, boolean logging, String compactLauncher, String options,
			String javaHome, String option1, String option2, String option3, String option4) {
		// Only options, option2 and option3 are passed on; the remaining arguments are ignored.
		return createLauncher(createAppLauncher, logging, compactLauncher, options, option2, "", "", option3, false);
	}

	/**
	 *  Creates a launcher app or a script file,
	 *  depending upon the user's preferences and settings for the installation
	 */
	public String addMacLauncher(boolean createAppLauncher, boolean logging, String compactLauncher, String options,
			String entryType, String option1, String option2, String option3, String option4, boolean addIcon) {
		return createLauncher(createAppLauncher, logging, compactLauncher, options, option2, "", "", option3, addIcon);
	}

	/**
	 *  Creates a launcher app or a script file,
	 *  depending upon the user's preferences and settings for the installation
	 */
	public String addMacLauncher(boolean createAppLauncher, boolean logging, String compactLauncher, String options,
			String entryType, String option1, String option2, String option3, String option4, boolean addIcon,
			boolean rootLauncher) {
		setRunAsAdmin(rootLauncher);
		return createLauncher(createAppLauncher, logging, compactLauncher, options, option2, "", "", option3, addIcon);
	}

	/**
	 *  @return the startup script to run the user's app
	 */
	public String createLauncher(boolean createAppLauncher, boolean errorLogging, String options, String compactLauncher,
			String newLine, String classpath, String javaHome, String timeZone, boolean addMenuIcon) {
		String scriptFile = addLauncher(createAppLauncher, errorLogging, options, compactLauncher, timeZone, addMenuIcon);

		// save the properties for this app
		if (createAppLauncher) {
			if (scriptFile != null && scriptFile.length() > 0) {
				JavaLauncher.createPropertiesFile(longName, installDir,
						workingDir, options, executableFile, commandLineArguments, 
						newLine, classpath, javaHome);
			}
		}
		return scriptFile;
	}

	/**
	 *  @return the name of the app
	 */
	public String createAppLauncher(String launcherFilename, String splashArgs, String timeZone, boolean addMenuIcon) {
		boolean saved = false;
		String launcherName = this.longName.length() > 0 ? this.longName : shortName;
		String appName = launcherName + MacAppDirExtension;

		log.write("creating app launcher: " + appName);
		File appDir = buildAppDirTree(appName);
		if (appDir == null) {
			log.write("unable to build app dir tree");
		} else {
			String iconName = copyIconToResources(appDir);

			// A launcher path that does not exist as given is tried relative to the install dir.
			File appFile = new File(launcherFilename);
			if (!appFile.exists()) {
				appFile = new File(installDir, launcherFilename);
			}
			saved = copyFileToMacOS(appDir, appFile, appFile.getName());
			if (saved) {
				saved = copyPackageInfo(appDir);
			}
			if (saved) {
				saved = buildInfoProperty(appDir, launcherName, iconName, splashArgs, timeZone);
			}
			if (saved) {
				if (addMenuIcon) {
					addDesktopLink(installDir, appName);
				} else {
					log.write("No desktop icon created for " + appName);
				}
			} else {
				log.write("not ok after buildInfoProperty");
			}
		}
		// On failure the partly built bundle is removed and null is returned.
		if (!saved) {
			File appFile = new File(installDir, appName);
			if (appFile.exists()) {
				FileSystem.removeDirectory(appFile);
			}
			appName = null;
		}
		return appName;
	}

	/**
	 * create the tree of folders in the app. returns the Contents dir of the app,
	 * or null if the tree couldn't be built.
	 */
	public File buildAppDirTree(String launcherName) {
		File contentsDir = null;

		// can't be sure its a script file so add the suffix
		if (!launcherName.endsWith(MacAppDirExtension)) {
			launcherName += MacAppDirExtension;
		}

		// Any existing bundle of the same name is removed first so no stale files from an earlier
		// install remain.
		File appFile = new File(installDir, launcherName);
		if (appFile.exists()) {
			FileSystem.removeDirectory(appFile);
		}

		boolean ok = false;// assume it wasn't ok until something works

		if (makeDir(installDir, launcherName)) {
			if (makeDir(appFile, ContentsDirName)) {
				contentsDir = new File(appFile, ContentsDirName);

				// A failed MacOS dir is logged, but ok is set true later if Resources succeeds, so
				// this failure alone does not make the result null.
				if (!makeDir(contentsDir, MacOsDirName)) {
					ok = false;
					log.write("unable to create Mac OS directory");
				}

				if (makeDir(contentsDir, ResourcesDirName)) {
					File resourcesDir = new File(contentsDir, ResourcesDirName);

					// create the directories for language localizations
					makeDir(resourcesDir, Locale.ENGLISH.getLanguage() + LanguageProjectExtension);
					makeDir(resourcesDir, "es" + LanguageProjectExtension);
					makeDir(resourcesDir, Locale.GERMAN.getLanguage() + LanguageProjectExtension);
					makeDir(resourcesDir, Locale.FRENCH.getLanguage() + LanguageProjectExtension);
					makeDir(resourcesDir, "pl" + LanguageProjectExtension);
					makeDir(resourcesDir, Locale.JAPANESE.getLanguage() + LanguageProjectExtension);
					makeDir(resourcesDir, Locale.SIMPLIFIED_CHINESE.getLanguage() + LanguageProjectExtension);
					makeDir(resourcesDir, Locale.TRADITIONAL_CHINESE.getLanguage() + LanguageProjectExtension);
					makeDir(resourcesDir, Locale.ITALIAN.getLanguage() + LanguageProjectExtension);
					makeDir(resourcesDir, "pt" + LanguageProjectExtension);
					makeDir(resourcesDir, "nl" + LanguageProjectExtension);

					ok = true;
				} else {
					ok = false;
					log.write("unable to create Mac resources directory");
				}
			} else {
				ok = false;
				log.write("unable to create Mac contents directory");
			}
		} else {
			ok = false;
			log.write("unable to create Mac app directory");
		}
		// The Contents dir, not the .app dir, is returned; callers treat it as the app dir when
		// copying files.
		return ok ? contentsDir : null;
	}

	/**
	 * remove the script
	 */
	public void deleteLaunchScript(String script) {
		File file = new File(script);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * @return a list of the names of directories that were created
	 * in the file system
	 */
	public List getCreatedDirs() {
		return createdDirs;
	}

	/**
	 * @return the jvm version to set in the launcher
	 */
	public static String getJvmVersion(String jvmVersion, String jvmMinVersion, String jvmMaxVersion) {
		// An explicit version wins; min and max give a range like "1.8 - 11"; min alone gives "1.8
		// or later"; with none the running JVM's version is used, or "1.6" if unset.
		if (jvmVersion.length() > 0) {
			return jvmVersion;
		}
		if (jvmMinVersion.length() > 0) {
			String minVersion = jvmMinVersion;
			if (jvmMaxVersion.length() > 0) {
				minVersion = minVersion + " - ";
				minVersion = minVersion + jvmMaxVersion;
				return minVersion;
			}
			return minVersion + " or later";
		}
		return System.getProperty("java.version", "1.6");
	}

	/**
	 * @return the name of the user's launcher
	 */
	private String addLauncher(boolean createAppLauncher, boolean errorLogging, String options, String javaHome, String timeZone, boolean addDesktopLink) {
		String launcherFile = null;

		// can't be sure its a script file so remove the proposed suffix if it exists in the name
		if (shortName.endsWith(LaunchScriptExtension)) {
			int index = shortName.lastIndexOf('.');
			if (index > 0) {
				shortName = shortName.substring(0, index);
			}
		}
		if (createAppLauncher) {
			launcherFile = createJavaAppLauncher(javaHome, timeZone, addDesktopLink);
			// This path is built from longName even when createJavaAppLauncher fell back to
			// shortName, so an empty longName gives a path that differs from the bundle actually
			// made.
			File appDir = new File(installDir, longName + MacAppDirExtension);
			File contentsDir = new File(appDir, ContentsDirName);
			File macDir = new File(contentsDir, MacOsDirName);
			File launcher = new File(macDir, StartApp);
			CommandMap.put(longName, launcher.getPath());
		} else {
			// the user doesn't want an app launcher... use the executable or build a basic launch script
			File file = new File(installDir, executableFile);
			if (file.exists()) {
				launcherFile = file.getPath();
				if (file.isDirectory()) {
					UnixCommands.chmod("-R 0755", launcherFile);
					log.write("set executable bit on: " + launcherFile);
				} else {
					UnixCommands.chmod("0755", file.getPath());
					log.write("set executable bit on: " + launcherFile);
				}
				if (addDesktopLink) {
					addDesktopLink(installDir, executableFile);
				}
				CommandMap.put(longName, launcherFile);
			} else {
				// The first argument is always false here, since this branch runs only when no app
				// launcher is wanted.
				launcherFile = addLaunchScript(createAppLauncher, errorLogging, options, addDesktopLink);
			}
		}
		return launcherFile;
	}

	/**
	 * @return the name of the app, or null if it couldn't be created
	 */
	private String createJavaAppLauncher(String splashArgs, String timeZone, boolean addMenuIcon) {
		// The saved value is restored on every path because copyJavaBinaries overwrites
		// executableFile.
		String userExecutableSave = executableFile;
		boolean saved = false;
		String launcherName = this.longName.length() > 0 ? this.longName : shortName;
		String appName = launcherName + MacAppDirExtension;

		log.write("creating Java app launcher: " + appName);

		File appDir = buildAppDirTree(appName);
		if (appDir == null) {
			log.write("unable to build java app dir tree");
		} else {
			String iconName = copyIconToResources(appDir);
			saved = copyJavaBinaries(appDir);
			if (saved) {
				saved = copyPackageInfo(appDir);
			}
			if (saved) {
				saved = buildInfoProperty(appDir, launcherName, iconName, splashArgs, timeZone);
			}
			if (saved) {
				if (addMenuIcon) {
					addDesktopLink(installDir, appName);
				} else {
					log.write("No desktop icon created for " + appName);
				}
			} else {
				log.write("not ok after buildInfoProperty");
			}
		}
		// Any failed step removes the half-built .app bundle and reports failure by returning
		// null.
		if (!saved) {
			File appFile = new File(installDir, appName);
			if (appFile.exists()) {
				FileSystem.removeDirectory(appFile);
			}
			appName = null;
		}

		//set the executable back for next time
		executableFile = userExecutableSave;

		return appName;
	}

	/**
	 * Points the launch script's "dir=" line at the directory
	 * that contains the app.
	 */
	private void adjustLaunchScript(String launcherFilename, String FullAppName) {
		boolean ok = true;
		File appFile = new File(installDir, FullAppName);
		File contentsDir = new File(appFile, ContentsDirName);
		File macDir = new File(contentsDir, MacOsDirName);
		File oldLauncherFile = new File(macDir, launcherFilename);
		File newLauncherFile = new File(macDir, launcherFilename + ".new");

		log.write("adjusting launch script: " + oldLauncherFile.getPath());
		try {
			FileReader fr = new FileReader(oldLauncherFile);
			BufferedReader br = new BufferedReader(fr);

			FileOutputStream fout = new FileOutputStream(newLauncherFile);
			try {
				PrintWriter pw = new PrintWriter(fout);

				String line = br.readLine();
				while (line != null) {
					if (line.startsWith("dir=")) {
						// The script's own path is taken up three levels (MacOS, Contents, the
						// .app) to reach the folder holding the app bundle.
						line = "dir=\"${0%/*}/../../..\"";
					}

					if (line != null) {
						pw.println(line);
						line = br.readLine();
					}
				}
				pw.close();
				fout.close();
			} catch (Exception e) {
				ok = false;
				logException("Unable to save the command " + newLauncherFile.getPath(), e);
			}
			br.close();
			fr.close();
		} catch (IOException e) {
			ok = false;
			log.write("Unexpected error: " + e.getMessage());
		}

		// The original is deleted and replaced only when the whole copy succeeded; otherwise the
		// .new file is left beside the original.
		if (ok) {
			oldLauncherFile.delete();
			newLauncherFile.renameTo(oldLauncherFile);
			UnixCommands.chmod("0755", oldLauncherFile.getPath());
			log.write("finished adjusting script");
		}
	}

	/**
	 * checks that the user's login window preferences exist
	 * @return true if the login window preferences file was found
	 */
	private boolean addLoginItem(String launcherName, boolean both) {
		// Only checks that loginwindow.plist exists; nothing is added, and the parameters are not
		// used.
		boolean ok = false;

		String userHome = System.getProperty("user.home");
		File userHomeDir = new File(userHome);
		if (userHomeDir != null && userHomeDir.exists()) {
			File usersLibDir = new File(userHomeDir, LibrarySubdirectory);
			if (usersLibDir != null && usersLibDir.exists()) {
				File usersPrefDir = new File(usersLibDir, PreferencesSubdirectory);
				if (usersPrefDir != null && usersPrefDir.exists()) {
					File usersLoginWindowFile = new File(usersPrefDir, LoginWindowFilename);
					if (usersLoginWindowFile != null && usersLoginWindowFile.exists()) {
						ok = true;
					} else {
						log.write("Unable to add login item; no " + LoginWindowFilename);
					}
				} else {
					log.write("Unable to get the user's " + PreferencesSubdirectory + " directory");
				}
			} else {
				log.write("Unable to get the user's " + LibrarySubdirectory + " directory");
			}
		} else {
			log.write("Unable to get the user's home directory");
		}
		return ok;
	}

	void rememberError(Exception e) {
		LangUtilities.rememberError(e);
	}

	void rememberError(String message) {
		LangUtilities.rememberError(message);
	}

	void rememberError(String message, Exception e) {
		LangUtilities.rememberError(message, e);
	}

	void logException(String message, Exception e) {
		log.write(message);
		log.write("Exception: " + e.getMessage());
		rememberError(message, e);
	}

	/**
	 * placeholder for debug code... call this after wrapping it
	 * with a check for the private static "debugging" flag
	 */
	static void debug(String message) {
	}

	/**
	 * get the icon from the user's specified location and 
	 * move it into the Resources directory for the app
	 */
	private String copyIconToResources(File appDir) {
		boolean ok = false;
		File iconFile = null;
		String filename = iconFilename;

		// use the user's icon file if one was set
		if (iconFilename != null && iconFilename.length() > 0) {
			iconFile = new File(iconFilename);
			ok = copyIconFile(iconFile, appDir);
		} else {
			iconFilename = "";
		}
		// If the user's icon cannot be copied, the default Java icon is tried; null means neither
		// was installed.
		if (ok) {
			filename = iconFile.getName();
			log.write("installed " + filename + " to " + appDir.getPath());
		} else {
			log.write("unable to copy " + iconFilename + " to " + appDir.getPath());
			iconFile = getFile(DefaultJavaIconFilename);
			if (iconFile != null) {
				ok = copyIconFile(iconFile, appDir);
			}
			if (ok) {
				filename = iconFile.getName();
				log.write("installed default icon file to resources " + filename);
			} else {
				filename = null;
				log.write("unable to install any icon to resources");
			}
		}
		return filename;
	}

	/**
	 * copy the icon file from the user's local directory to the mac app resources directory
	 */
	private boolean copyIconFile(File iconFile, File appDir) {
		boolean ok = false;
		if (iconFile != null && iconFile.exists()) {
			File resourcesDir = new File(appDir, ResourcesDirName);
			try {
				FileSystem.copyFile(iconFile, resourcesDir);
				ok = true;
			} catch (Exception e) {
				ok = false;
				logException("Unable to copy icon file (" + iconFile.getPath() + ") to " + resourcesDir.getPath(), e);
			}
		}
		return ok;
	}

	/**
	 * copy the PkgInfo file into the app's Contents directory
	 */
	private boolean copyPackageInfo(File appDir) {
		boolean ok = false;
		File packageFile = getFile(PackageInfoFilename);
		if (packageFile == null) {
			ok = false;
			log.write("Unable to extract " + PackageInfoFilename);
		} else {
			try {
				FileSystem.copyFile(packageFile, appDir);
				ok = true;
			} catch (Exception e) {
				ok = false;
				logException("Unable to copy " + packageFile.getPath() + " to " + appDir.getPath(), e);
			}
		}
		return ok;
	}

	/**
	 * copy the java launcher binaries to the app's MacOS directory
	 */
	private boolean copyJavaBinaries(File appDir) {
		boolean ok = false;

		log.write("Copying java binaries");

		File javaRunnerFile = getFile(JavaAppMacLauncher);

		if (javaRunnerFile != null) {
			log.write("Copying files to mac os");
			ok = copyFileToMacOS(appDir, javaRunnerFile, javaRunnerFile.getName());
			if (!ok) {
				log.write("Unable to copy " + javaRunnerFile.getName());
			} else {
				log.write("Copied files to mac os");

				File startAppFile = null;
				if (runAsAdmin) {
					startAppFile = getFile(StartAppAsAdmin);
					log.write("Setting up to start app as admin");
				} else {
					startAppFile = getFile(StartApp);
					log.write("Setting up to start app as regular user");
				}

				if (startAppFile == null) {
					ok = false;
					log.write("Unable to copy " + (runAsAdmin ? StartAppAsAdmin : StartApp));
				} else {
					log.write("copying file to macos: " + startAppFile.getPath());
					// The admin start script is copied under the regular startapp name, so
					// Info.plist always names the same executable.
					ok = copyFileToMacOS(appDir, startAppFile, StartApp);
				}
				log.write("setting startapp executable");
				// all apps run from startapp
				executableFile = StartApp;
				log.write("set startapp executable");
			}
		} else {
			ok = false;
			log.write("Unable to copy " + JavaAppMacLauncher);
		}

		return ok;
	}

	/**
	 * get a file from the temp dir, the resources, or the macapp dir...
	 * used to extract executable java and package info binaries
	 */
	private File getFile(String filename) {
		log.write("tempDir: " + tempDir);
		log.write("getting file: " + filename);

		// try to get the value in the temp dir
		File macFile = new File(tempDir, filename);
		if (macFile != null && !macFile.exists()) {
			// not in the temp dir, so try to get it as a resource
			log.write("getting file as resource: " + macFile.getPath());
			boolean ok = LangUtilities.getResourceAsFile(macFile.getPath());
			if (ok) {
				// Only files extracted from resources are scheduled for deletion; files already in
				// the temp dir or in macapp are left.
				macFile.deleteOnExit();
			} else {
				log.write("getting file from macapp");
				File macAppDir = new File(System.getProperty("user.dir", ""), "macapp");
				log.write("macapp dir: " + macAppDir.getPath());

				macFile = new File(macAppDir, filename);
				if (!macFile.exists()) {
					log.write("macapp file does not exist: " + macFile.getPath());
					macFile = null;
				}
			}
		}

		if (macFile == null) {
			log.write("unable to get file: " + filename);
		} else {
			log.write("got " + filename + " file: " + macFile.getPath());
		}

		return macFile;
	}

	/**
	 * copy a file to the mac os dir within the tree of the appdir
	 */
	private boolean copyFileToMacOS(File appDir, File sourceFile, String newName) {
		boolean copied = false;
		if (sourceFile != null && sourceFile.exists()) {
			File macOsDir = new File(appDir, MacOsDirName);
			File targetFile = new File(macOsDir, newName);
			try {
				if (!macOsDir.exists()) {
					log.write("Creating " + macOsDir.getPath());
					makeDir(appDir, MacOsDirName);
				}
				log.write("Copying " + sourceFile.getPath());
				log.write("     to " + targetFile.getPath());

				FileSystem.copyFile(sourceFile, targetFile);
				if (targetFile != null && targetFile.exists()) {
					copied = true;
					UnixCommands.chmod("0755", targetFile.getPath());
					log.write("configured: " + targetFile.getPath());
				} else {
					copied = false;
					log.write("File doesn't exist: " + targetFile.getPath());
				}
			} catch (Exception ex) {
				copied = false;
				logException("Unable to copy file", ex);
			}
		} else {
			// With a null source this message itself throws a NullPointerException.
			log.write(sourceFile.getPath() + " does not exist");
		}
		return copied;
	}

	/**
	 * copy the template file for the info property template and then
	 * update its values
	 */
	private boolean buildInfoProperty(File appDir, String appName, String iconFile, String splashArgs, String timeZone) {
		boolean ok = false;

		File templateFile = getFile(InfoAppTemplateFilename);
		if (templateFile == null) {
			ok = false;
			log.write("Unable to extract " + InfoAppTemplateFilename);
		} else {
			try {
				// The template is copied into the Contents dir, rewritten into Info.plist, and
				// then deleted.
				FileSystem.copyFile(templateFile, appDir);

				ok = modifyInfoProperties(appDir, appName, iconFile, splashArgs, timeZone);
				log.write("modified info properties ok: " + ok);

				//delete the copied template
				File tempInfoFile = new File(appDir, InfoAppTemplateFilename);
				tempInfoFile.delete();
			} catch (Exception ex) {
				ok = false;
				logException("Unable to copy " + templateFile.getPath() + " to " + appDir.getPath(), ex);
			}
		}
		return ok;
	}

	/**
	 * add the info.plist properties of the mac app
	 */
	private boolean modifyInfoProperties(File appDir, String appName, String iconFilename, String splashArgs, String timeZone) {
		boolean saved = true;

		try {
			log.write("modifying info properties");
			File beforeProperties = new File(appDir, InfoAppTemplateFilename);

			FileReader fr = new FileReader(beforeProperties);
			BufferedReader br = new BufferedReader(fr);

			File afterProperties = new File(appDir, InfoPropertyFilename);
			FileOutputStream fout = new FileOutputStream(afterProperties);
			try {
				PrintWriter pw = new PrintWriter(fout);

				String line = br.readLine();
				while (line != null) {

					int index = -1;
					// Only the first placeholder found on a line is replaced, in the order checked
					// here, so each template line may hold at most one placeholder.
					if ((index = line.indexOf(LaunchScriptTemplate)) != -1) {
						line = line.substring(0, index)
								+ executableFile
								+ line.substring(index + LaunchScriptTemplate.length());
						log.write("Executable file: " + executableFile);
					} else if ((index = line.indexOf(BundleIdentifierTemplate)) != -1) {
						String identifier;
						// With no bundle identifier set, the executable name is used instead;
						// after copyJavaBinaries that is always the startapp name.
						if (bundleIdentifier == null || bundleIdentifier.length() <= 0) {
							identifier = escapeString(executableFile);
						} else {
							identifier = escapeString(bundleIdentifier);
						}
						line = line.substring(0, index)
								+ identifier
								+ line.substring(index + BundleIdentifierTemplate.length());
						log.write("Bundle identifier: " + identifier);
					} else if ((index = line.indexOf(MenuIconNameTemplate)) != -1) {
						line = line.substring(0, index)
								+ iconFilename
								+ line.substring(index + MenuIconNameTemplate.length());
						log.write("icon filename: " + iconFilename);
					} else if ((index = line.indexOf(MenuLongNameTemplate)) != -1) {
						line = line.substring(0, index)
								+ appName
								+ line.substring(index + MenuLongNameTemplate.length());
						log.write("bundle name: " + appName);
					} else if ((index = line.indexOf(PackageVersionTemplate)) != -1) {
						line = line.substring(0, index)
								+ splashArgs
								+ line.substring(index + PackageVersionTemplate.length());
						log.write("app version: " + splashArgs);
					} else if ((index = line.indexOf(PackageCopyrightTemplate)) != -1) {
						//strip all characters that aren't printable ASCII
						int inputLength = timeZone.length();
						char[] inputChars = new char[inputLength];
						timeZone.getChars(0, inputLength, inputChars, 0);
						int outputLength = 0;
						for (int i = 0; i < inputLength; i++) {
							char testChar = inputChars[i];
							//0x20 to 0x7E is the correct range for printable ASCII chars
							if (testChar >= 0x20 && testChar <= 0x7E) {
								inputChars[outputLength] = testChar;
								outputLength++;
							}
						}
						timeZone = new String(inputChars, 0, outputLength);

						line = line.substring(0, index)
								+ timeZone
								+ line.substring(index + PackageCopyrightTemplate.length());
						log.write("info about app: " + timeZone);
					}

					// The null check is redundant in the loop but keeps the read-ahead in one
					// place; the next line is read only after the current one is written.
					if (line != null) {
						pw.println(line);
						line = br.readLine();
					}
				}
				// The writer must be closed before the reader so Info.plist is flushed; a failure
				// here leaves saved false and the partial Info.plist in place.
				pw.close();
				fout.close();
			} catch (Exception e) {
				saved = false;
				logException("Unable to save the modified properties " + afterProperties.getPath(), e);
			}
			br.close();
			fr.close();
		} catch (IOException ioe) {
			logException("Unable to modifyInfoProperties", ioe);
		}

		return saved;
	}

	/**
	 * put a desktop link to the installed launcher
	 */
	private void addDesktopLink(String launcherDir, String launcherName) {
		addDesktopLink(launcherDir, launcherName, launcherName);
	}

	/**
	 * put a desktop link to the installed launcher, and a link in the
	 * Applications folder if the launcher isn't already there
	 */
	private void addDesktopLink(String launcherDir, String launcherName, String launcherLongName) {
		// add a link on the user's desktop
		String desktopDir = getDesktopDirectory();
		if (desktopDir != null && desktopDir.length() > 0) {
			addDesktopLink(launcherDir, launcherName, desktopDir, launcherLongName);
		} else {
			log.write("Unable to get the user's desktop directory ");
		}
		// add a link in the Applications folder
		if (launcherDir.startsWith(MacAppDir)) {
			log.write("app dir is in " + MacAppDir + " so no need for special icon");
		} else {
			addDesktopLink(launcherDir, launcherName, MacAppDir, launcherLongName);
		}
	}

	/** create a link to the application in the link dir */
	private void addDesktopLink(String launcherDir, String linkFile, String linkDir, String linkName) {
		File linkFileDir = new File(linkDir);
		// Missing link folders are created and recorded so they can be listed by getCreatedDirs.
		if (!linkFileDir.exists()) {
			createSubfolders(linkFileDir);
		}
		if (linkFileDir.exists()) {
			File launcherLinkFile = new File(launcherDir, linkFile);
			File linkLinkFile = new File(linkFileDir, linkName);

			// The link is named by the long name, so apps with the same long name overwrite each
			// other's link.
			UnixCommands.ln(launcherLinkFile.getPath(), linkLinkFile.getPath());
			log.write("Linked " + launcherLinkFile.getPath() + " to " + linkLinkFile.getPath());
		}
	}

	/** make the directory if it doesn't already exist */
	private boolean makeDir(String parent, String dirname) {
		return makeDir(new File(parent), dirname);
	}

	/** make the directory if it doesn't already exist */
	private boolean makeDir(File parent, String dirname) {
		boolean ok = true;
		File dir = new File(parent, dirname);
		try {
			// mkdirs returns false when the directory already exists, so success is decided by the
			// exists and isDirectory check below, not by this result.
			ok = dir.mkdirs();
			log.write("created " + dir.getPath() + " ok: " + ok);

			dir = new File(parent, dirname);

			if (dir.exists() && dir.isDirectory()) {
				ok = true;
				log.write(dirname + " exists");
				// Every directory made or found here is set to 0755 so the bundle can be read and
				// entered by all users.
				UnixCommands.chmod("0755", dir.getPath());
			} else {
				ok = false;
				log.write(dir.getPath() + " doesn't exist or isn't a directory");
			}
		} catch (Exception ex) {
			ok = false;
			logException("unable to make dir: " + dir.getPath(), ex);
		}
		return ok;
	}

	/**
	 * keep track of subdirectories created
	 */
	private void createSubfolders(File file) {
		MakeDirs makeDirs = new MakeDirs();
		makeDirs.mkdirs(file);
		List newlyCreatedDirs = makeDirs.getCreatedDirs();
		if (newlyCreatedDirs == null || newlyCreatedDirs.isEmpty()) {
			// the file's subdirectories already exists
			log.write("no newly created subdirectories");
		} else {
			if (createdDirs == null) {
				createdDirs = new Vector();
			}
			for (int i = 0; i < newlyCreatedDirs.size(); i++) {
				String dir = (String) newlyCreatedDirs.get(i);
				createdDirs.add(dir);
				log.write("created dir: " + dir);
			}
		}
	}

	/**
	 * escape ampersands that don't start an entity, and double slashes
	 */
	public static String escapeString(String inputString) {
		String newString = inputString;
		int index = newString.indexOf("&");
		while (index >= 0) {
			// An ampersand is left alone only when the character four places after it is ';', as
			// in "&amp;" or "&lt;;"; "&lt;" fails (';' is three places on) and becomes "&amp;lt;".
			// A string ending in '&' with fewer than four characters after it is always replaced.
			if (newString.substring(index).length() >= 4
					&& newString.substring(index + 4).startsWith(";")) {
				// already looks like an entity, so leave it alone
			} else {
				newString = newString.substring(0, index) + "&amp;" + newString.substring(index + 1);
			}
			// Scanning resumes one character after the current index, so the "amp;" just inserted
			// is skipped and its '&' is never escaped twice.
			if (newString.substring(index).length() > 1) {
				int start = index + 1;
				index = newString.substring(start).indexOf("&");
				if (index >= 0) {
					index = index + start;
				}
			} else {
				index = -1;
			}
		}

		// Every "//" becomes two numeric entities, so "a///b" becomes "a&#47;&#47;/b". The loop
		// ends because each replacement removes a "//" and adds no slash.
		index = newString.indexOf("//");
		while (index >= 0) {
			newString = newString.substring(0, index) + "&#47;&#47;" + newString.substring(index + 2);
			index = newString.indexOf("//");
		}
		return newString;
	}
}
