/*
 * Installs the packaged application into the target directory or directories. It copies each gzip
 * tar archive out of the installer jar, falling back to a classpath resource of the same name,
 * unpacks it, and can then unpack compressed jars found inside, reporting written bytes to the
 * progress bar. enter() runs InstallSwinger, which calls getFilesSetup on the Swing side, then
 * getFiles in the background, then swingAfter to move on or go back. The static gettingFiles flag
 * is shared with reset, userCanceled and CancelSwinger, which wait until it clears. Directories
 * this panel creates are recorded in the static newDirectories list so a cancel can remove them.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressPropertyStore;
import com.valbeza.io.FileGroup;
import com.valbeza.io.FileSystem;
import com.valbeza.io.GZipper;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.io.UnpackJarFile;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.PropertyList;

import java.io.CharArrayWriter;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class InstallFilesPanel extends StatusPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants, TextDisplayable {

	/**
	 * Read from the "silentInstall" property in getFilesSetup; when true, error popups are skipped
	 * and gotError aborts the install.
	 */
	protected boolean silentInstall = false;

	private static final boolean debugging = false;
	private static final Log filesLog = new Log("installfiles");
	public static final long Megabyte = 1024 * 1024;
	/**
	 * Thirty megabytes of combined archive and installed size count as one progress share in
	 * getPanelProgressShares.
	 */
	public static final long MegabytesPerShare = Megabyte * 30;

	// Static
	private static boolean gettingFiles = false;
	/**
	 * These counters are static, so all instances share them; bytesWritten only ever grows,
	 * through displayProgress.
	 */
	private static int totalFiles = 0;
	private static long totalBytes = 0L;
	private static long bytesWritten = 0L;
	// List of new directories made by us, to be deleted if user
	// cancels installation.
	private static List newDirectories = null;

	/**
	 * Set by userCanceled; getFiles, unpackFiles and the unpackCompressedJars loop check it so
	 * work stops between steps.
	 */
	private boolean canceled = false;

	/**
	 * Set only by installFromFile on success; it gates isOk and the next button, and lets enter()
	 * skip straight ahead on a later visit.
	 */
	private boolean gotFiles = false;

    private String displayName = null;
    private String progressMessage = "";

	public InstallFilesPanel(PropertyList properties) {
		super(properties);
		progressMessage = Localize.strings().getString("InstallingFiles");
		progressBarLabel.setText(progressMessage);
		// Each new panel replaces the shared list, so only directories created after the latest
		// construction are removed on cancel.
		newDirectories = new Vector();
	}

	public synchronized void enter() {
		// On a return visit after a successful install, nothing is extracted again.
		if (gotFiles) {
			log("got files so showing next panel");
			showNextPanel();
			log("showed next panel");
		} else {
			new InstallSwinger().execute();
		}
	} // end enter()

	public String getName() { return "InstallFilesPanel"; }

	/**
	 * If we got the files then everything is valid.
	 */
	public boolean isOk() {
		return gotFiles;
	}

	public void reset() {
		super.reset();
		// Polls once a second until any background getFiles finishes, so a running extraction
		// cannot set gotFiles after it is cleared here.
		while (gettingFiles) {
			ThreadManager.sleepSeconds(1);
		}
		gotFiles = false;
		gettingFiles = false;
	} // end reset()

	// Delete any files and directories we've installed.
	public void userCanceled() {
		// Set before waiting so background loops that check it stop as early as possible.
		canceled = true;
		if (newDirectories != null && newDirectories.size() > 0) {
			// Busy-waits for the extraction to finish so directories are not deleted while files
			// are still being written into them.
			if (gettingFiles) {
				CustomInstaller.log("User cancelled while installing files into a new directory.");
				while (gettingFiles) {
					Thread.yield();
				}
			}
			removeNewDirectories();
		}
	} // end userCanceled()

    /**
     * Ignores the message.
     * @param text
     */
    @Override
    public void displayText(String text) {
	} // end displayText()

    /**
     * Adds the written byte count to the progress bar.
     * @param byteCount
     */
    @Override
	public void displayProgress(int byteCount) {
		// Bytes are counted only while an extraction started by getFilesSetup is running.
		if (gettingFiles) {
        	try {
        		bytesWritten += byteCount;
        		// Example: 50,000,000 of 200,000,000 bytes gives 25. With totalBytes zero, the
        		// float division gives NaN or infinity instead of throwing; NaN casts to 0 and is
        		// raised to 1 below.
        		int percentDone = (int) (((float) bytesWritten / (float) totalBytes) * 100F);
        		if (percentDone < 1) {
        			percentDone = 1;
        		}
				log("progress bar %: " + percentDone);
        		updateProgressBar(percentDone);
        	} catch (Exception e) {
				// If the percentage update throws, the bar is advanced by one step instead.
				logException("error trying to update progress bar", e);
				log("increment progress bar");
        		incrementProgressBar();
        	}
		}
	} // end displayProgress()

	public int getPanelProgressShares() {
		// Long division truncates before Math.round sees the value. Example: 100 MB uncompressed
		// plus 40 MB compressed is 140 MB, which gives 4, plus 1 makes 5 shares; anything under 30
		// MB gives 1.
		return 1 + Math.round((getPropertyList().getLongProperty("uncompressedTotalSize") + getPropertyList().getLongProperty("compressedFileSize")) / MegabytesPerShare);
	} // end getPanelProgressShares()

	public boolean isNextButtonEnabled() {
		log("next button enabled: " + gotFiles);
		return gotFiles;
	}

	private String getDisplayName() {
		// Falls back to the bundle file name; with multiple groups or components, the chosen
		// installType is shown instead.
		String displayName = getPropertyList().getProperty("packageName", getDistributionBundle());
		if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents()) {
			displayName = getPropertyList().getProperty("installType", getDistributionBundle());
		}
		return displayName;
	} // end getDisplayName()

	private boolean setupDownload() {
		boolean ok = true;

		// Make sure we got the properties
		if (getPropertyList() == null) {
			if (!silentInstall) {
				InstallerPopups.noteError(Localize.strings().getString("NoProperties"));
			}
			gotError("No properties");
		    ok = false;
		}

		// Make sure we have the application directory
		if (ok && !CustomInstaller.multipleDirInstall()) {
			File appdir = null;
			String appdirPath = getPropertyList().getProperty("applicationDirectory");
			if (appdirPath != null) {
				appdir = new File(appdirPath);
			}
			if (appdir == null) {
				if (!silentInstall) {
					InstallerPopups.noteError(Localize.strings().getString("NoAppDir"));
				}
				ok = false;
				gotError("No application directory");
		    } else if (!appdir.exists()) {
		    	// Recorded only when the directory did not already exist, so a cancel never
		    	// deletes a directory the user already had.
		    	newDirectories.add(appdir.getPath());
		    	appdir.mkdirs();
				log("saving new directory name: " + appdir.getPath());
		    }
		}

		return ok;
	} // end setupDownload()

	private boolean installFromFile() {
		boolean ok = true;

		String appDirPath = getPropertyList().getProperty("applicationDirectory");
		// appDir is null when the property is missing; extractFiles then builds the archive path
		// from the file name alone.
		File appDir = (appDirPath != null) ? new File(appDirPath) : null;
		// Note: extractFiles() deletes each bundle when it's done with it.
		if (extractDistributionFiles(appDir)) {
			gotFiles = true;
		} else {
			gotError(Localize.strings().getString("UnableToGetFiles"));
			ok = false;
		}

		return ok;
	} // end installFromFile()

	private String getDistributionBundle() {
		// Example: safePackageName "MyApp" gives "MyAppJex.tar.gz".
		return getPropertyList().getProperty("safePackageName") + "Jex" + "." + "tar.gz";
	} // end getDistributionBundle()

	private String getInstallerJarFilename() {
		return "install.jar";
	} // end getInstallerJarFilename()

	private boolean extractDistributionFiles(File appDir) {
		int totalToInstall = 1;
		boolean ok = true;

		// Multiple groups or components take precedence over the multi-directory mode; otherwise
		// the single bundle is extracted.
		if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents()) {
			ok = extractMultiInstallerFiles(appDir);
		} else if (CustomInstaller.multipleDirInstall()) {
			ok = extractServlet();
		} else {
			ok = extractSingleInstallerFiles(appDir);
		}

		return ok;
	} // end extractDistributionFiles()

	// Extract the packaged files from the installer component.
	private boolean extractSingleInstallerFiles(File appDir) {
		int totalToInstall = 1;
		return extractFiles(getDistributionBundle(), appDir);
	} // end extractSingleInstallerFiles()

	private boolean extractMultiInstallerFiles(File appDir) {
		// Strips html tags from the chosen install type, so "<html>Full</html>" matches the group
		// named "Full"; the group's folder archives are extracted before the main bundle.
		boolean ok = extractFileGroup(getPropertyList().getProperty("installType", "").replace("<html>","").replace("</html>",""), appDir);
		if (ok) {
			ok = extractFiles(getDistributionBundle(), appDir);
		}
		return ok;
	} // end extractMultiInstallerFiles()

	// Extracts each file group into its own application directory.
	private boolean extractServlet() {
		boolean ok = true;

		try {
			// Get the groups
			FileGroupsListEditor fileGroupsListEditor = new FileGroupsListEditor(new ListEditor());
				log("1");
			fileGroupsListEditor.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));
				log("2");
			Iterator fileGroups = fileGroupsListEditor.getItems().iterator();
				log("3");
			// Stops at the first group that fails; a missing directory property makes new File
			// throw, which is caught below and returns false.
			while (ok && fileGroups != null && fileGroups.hasNext()) {
				FileGroup fileGroup = (FileGroup) fileGroups.next();
					log("4");
				String name = fileGroup.getName();
					log("name: " + name);
				String dirName = getPropertyList().getProperty("applicationDirectory" + name); // For example: applicationDirectoryC
					log("dir path:" + dirName);
				File appDir = new File(dirName);

					log("5");
				// Each group gets its folder archives and then a copy of the main bundle in its
				// own directory.
				ok = extractFileGroup(name, appDir);
				if (ok) {
					ok = extractFiles(getDistributionBundle(), appDir);
				}
				TimeSharer.yield();
			}

		}  catch (Exception e) {
			logException("Unable to extract files", e);
			ok = false;
		}

		return ok;
	} // end extractServlet()

	// Extract the component files and folders for a group from the install jar.
	private boolean extractFileGroup(String componentName, File appDir) {
		boolean ok = true;

		try {
			log ("extracting files for " + componentName + " into " + appDir.getPath());
			// Get the groups
			FileGroupsListEditor fileGroupsListEditor = new FileGroupsListEditor(new ListEditor());
				log("1");
			fileGroupsListEditor.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));
				log("2");
			// Get the folder names for each group
			FileGroupsListEditor fileGroupsFoldersListEditor = new FileGroupsListEditor(new ListEditor());
				log("3");
			fileGroupsFoldersListEditor.fromString(getPropertyList().getProperty("fileGroupsFolders", ""));
				log("4");

			// Find the proper group for the componentName
			FileGroup componentGroup = getNamedFileGroup(fileGroupsListEditor, componentName);
				log("5");

			Runtime.getRuntime().gc();

			// Get the folders for the group
			Iterator folders = componentGroup.getElements().iterator();
				log("6");
			// Folders are extracted in list order, and the loop stops at the first failed archive.
			while (folders != null && folders.hasNext() && ok) {
				String folderName = (String) folders.next();
				log("folderName: " + folderName);
				String gzipFilename = getSafeFolderName(folderName);
				log("gzipFilename: " + gzipFilename);
				ok = extractFiles(gzipFilename, appDir);
			}

			if (folders == null) {
				ok = false;
				log("Unable to get " + componentName + "'s folders.");
			}
		} catch (Exception e) {
			if (componentName == null) {
				componentName = "";
			}
			logException("Unable to extract " + componentName, e);
			ok = false;
		}

		return ok;
	} // end extractFileGroup()

		// Extract a single sub-folder full of files and folders.
	private boolean extractFiles(String gzipFilename, File appDir) {
		boolean ok = true;

		// The archive is copied into the target directory itself and removed there after
		// unpacking.
		File gzipFile = new File(appDir, gzipFilename);

		try {
			TempFiles.add(gzipFile);

			if (appDir != null && !appDir.exists()) {
				appDir.mkdirs();
			}

			// Get and unpack bundle from jar file component
			JarFile jarFile = new JarFile(getInstallerJarFilename());
				// Routes copy progress from the jar to displayProgress.
				JarFile.setTextDisplay(this);
			jarFile.unarchiveFileToDirectory(gzipFilename, appDir);
			jarFile.close();
			log(gzipFilename + " extracted from " + getInstallerJarFilename() + " to " + appDir);

		} catch (Exception e) {
			log("Attempting to extract  " + gzipFilename + " as a resource to " + appDir.getPath());
			// Fallback when the jar cannot be read: the same archive name is looked up as a
			// resource; if both fail, the first exception is the one logged.
			try {
				FileSystem.setTextDisplay(this);
				FileSystem.getResourceAsFile(gzipFilename, appDir.getPath());
				log(gzipFilename + " extracted.");
			} catch (Exception e2) {
				String errString = "Unable to extract " + gzipFilename;
				CustomInstaller.logException(errString, e);
				ok = false;
			}
		} // end resource

		if (ok) {
			ok = unpackFiles(gzipFile, appDir);
		}
		// The archive is deleted whether or not unpacking succeeded.
		gzipFile.delete();

		return ok;
	} // end extractFiles()

	private boolean unpackCompressedJars(File targetDir) {
		boolean ok = true;

		// Walks the tree depth-first, unpacking every file ending in ".jex.gz" and stopping on the
		// first failure or on cancel.
		String[] contents = targetDir.list();
		if (contents.length > 0) {
			for (int i=0; i<contents.length && ok && !canceled; i++) {
				String filename = contents[i];
				File file = new File(targetDir, filename);
				if (file.isDirectory()) {
					ok = unpackCompressedJars(file);
				} else {
					if (filename.endsWith(".jex.gz")) {
						log("unpacking " + file.getPath());
						UnpackJarFile unpack = new UnpackJarFile();
						ok = unpack.unpack(file.getPath());
						log("unpacked ok: " + ok);
					}
				}
				TimeSharer.yield();
			}
		}

		return ok;
	} // end unpackCompressedJars()

	// Get the FileGroup object for a group name.
	private FileGroup getNamedFileGroup(FileGroupsListEditor flistEditor, String name) {

			Iterator listItems = flistEditor.getItems().iterator();
		FileGroup fileGroup = null;
		// Stops at the first exact, case-sensitive name match; returns null if none matches.
		while (listItems.hasNext() && fileGroup == null) {
		  	FileGroup listFileGroup = (FileGroup) listItems.next();
			if (listFileGroup.getName().equals(name)) {
				fileGroup = listFileGroup;
				log("found group");
			} else {
				log("group name: " + listFileGroup.getName());
			}
			TimeSharer.yield();
		}

		return fileGroup;
	}

	// Zipped folders relate to their component folders.
	// Example: folderName = Examples folder.
	// Example: folderName = Examples.
	private String getSafeFolderName(String folderName) {

		// Example: "Examples folder" becomes "Examplesfolder", giving "ExamplesfolderJex.tar.gz";
		// a name with no letters or digits, such as "--", gives "folderJex.tar.gz".
		String safeName = getSafeName(folderName);

		String fileName = "folder";
		if (safeName.length() > 0) {
			fileName = safeName;
		}

		return fileName + "Jex" + "." + "tar.gz";
	} // end getSafeFolderName()

		// Example: folderName = Examples folder.
	// Example: folderName = Examples.
	private String getSafeName(String folderName) {

			String name = "";

		CharArrayWriter carraywrt = new CharArrayWriter();
		// Get just chars and digits
		for (int i=0; i < folderName.length(); i++) {
			int charType = Character.getType(folderName.charAt(i));
			if (charType == Character.UPPERCASE_LETTER  || charType == Character.LOWERCASE_LETTER || charType == Character.DECIMAL_DIGIT_NUMBER) {
				carraywrt.write(folderName.charAt(i));
			}
		}
		carraywrt.close();
		if (carraywrt.size() > 0) {
			name = carraywrt.toString();
		}

		return name;
	} // end getSafeName()

	// Called through InstallSwinger when we first enter this panel.
	protected void getFilesSetup() {

		log("entering set up to get files");

		// Guards against starting a second extraction while one is running; gettingFiles is
		// cleared at the end of getFiles.
		if (!gettingFiles) {
			log("setting up to get files");
			updateProgressBarLabel(progressMessage);
			gettingFiles = true;
			// gotFiles is false on a first run, so both navigation buttons stay disabled until the
			// background work ends.
			setPreviousButtonEnabled(gotFiles);
			setNextButtonEnabled(gotFiles);

			if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents()) {
				displayName = getDisplayName();
				updateProgressBarLabel(Localize.strings().getString("Installing", "") + " " + displayName);
			} else {
				displayName = getPropertyList().getProperty("packageName", "");
			}
			log("started installing files for " + displayName);

			totalFiles = getPropertyList().getIntProperty("totalCompressedFiles");
			log("installing total files: " + totalFiles);
			// The same sum as in getPanelProgressShares; displayProgress divides the written bytes
			// by it.
			totalBytes = getPropertyList().getLongProperty("uncompressedTotalSize") + getPropertyList().getLongProperty("compressedFileSize");
			log("installing total bytes: " + new Long(totalBytes).toString());

			// Read here before setupDownload runs, so its error popups honour silent mode.
			silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
			CustomInstaller.log("silent install " + String.valueOf(silentInstall));

		}
		log("exiting set up to get files");
	} // end getFilesSetup()

	protected boolean getFiles() {

		boolean ok = setupDownload();

		if (ok && !canceled) {
			ok = installFromFile();
			// Clears the shared static text displays so later jar or file system work does not
			// report into this panel.
			JarFile.setTextDisplay(null);
			FileSystem.setTextDisplay(null);
		}

		if (ok && !canceled) {
			storeInstallEnvironment();
		}

		// Recorded on every run, including failed ones.
		getPropertyList().setBooleanProperty("installSuccessful", ok);

		// Clearing the flag releases the waits in reset, userCanceled and CancelSwinger.
		gettingFiles = false;

		log("got files: " + ok);
		return ok;
	} // end getFiles()

	// Unzip the install file and optionally unpack the jar files in it.
    protected boolean unpackFiles(File gzipFile, File installationPath) {
        boolean ok = true;

		try {
			String gzipFilename = gzipFile.getPath();
			log(gzipFilename + ", exists: " + gzipFile.exists());

			// Get and unzip file(s).
			GZipper gzipper = new GZipper();

				// Text extensions, timestamp and permission handling all come from the install
				// properties.
				gzipper.setTextExtensions(getPropertyList().getProperty("textFileExtensions"));
				gzipper.setTextDisplay(this);
				gzipper.setModifiedDate(getPropertyList().getBooleanProperty("setLastModifiedDate", false));
				gzipper.setModeFlag(getPropertyList().getBooleanProperty("saveFilePermissions", false));

			gzipper.unarchiveAllFiles(gzipFilename, installationPath);
			log("Unpacked " + gzipFilename + " into " + installationPath.getPath());

			// Unpack the jar files
			if (getPropertyList().getBooleanProperty("packJarFile", false) && !canceled) {
				ok = unpackCompressedJars(installationPath);
			}
		} catch (Exception e) {
			ok = false;
			logException(Localize.strings().getString("UnableToGetFiles"), e);
		}

		return ok;
	} // end unpackFiles()

	protected void log(String message) {
		filesLog.write(message);
	}

	protected void logException(String context, Exception e) {
		gotError(context);
		CustomInstaller.logException(context, e);
	}

	/**
	 * Writes the message to the panel log and to the installer's error and general logs; in silent
	 * mode the whole install is aborted.
	 */
	protected void gotError(String context) {
		log(context);
		CustomInstaller.logError(context);
		CustomInstaller.log(context);
		if (silentInstall) {
			CustomInstaller.log("aborting silent install");
			abort();
		}
	}

	private void storeInstallEnvironment() {
		// Store the last installed state
		if (getPropertyList().getBooleanProperty("saveInstallEnvironment", false)) {
			String appDir = getPropertyList().getProperty("applicationDirectory", "");
			String version = getPropertyList().getProperty("packageVersion", "").trim();
			String productName = getPropertyList().getProperty("packageName", "").trim();

			// Save only the items changed
			JExpressPropertyStore propertyStore = new JExpressPropertyStore(productName);
			propertyStore.setProperty("applicationDirectory", appDir);
			propertyStore.setProperty("packageVersion", version);

			if (!canceled) {
				propertyStore.store();
				CustomInstaller.log("saved install environment");
			}
		}
	} // end storeInstallEnvironment()

	private void removeNewDirectories() {
    	// Each directory this panel created is removed by path, in the order it was recorded.
    	if (newDirectories != null && newDirectories.size() > 0) {
    		CustomInstaller.log("deleting installed files");
    		Iterator dirs = newDirectories.iterator();
			while (dirs.hasNext()) {
    			String dirPath = (String) dirs.next();
    			FileSystem.removeDirectory(dirPath);
    			CustomInstaller.log("deleted " + dirPath);
    		}
    	}
	} // end removeNewDirectories()

    /**
     * Runs setup on the Swing side, extraction in the background, then navigation, in that order.
     */
    private class InstallSwinger extends Swinger {

        public void swingBefore() {
            getFilesSetup();
        }

        public void workInBackground() {
            getFiles();
        }

        public void swingAfter() {
            // On failure the error is logged, shown unless silent, and the wizard returns to the
            // last active panel.
            if (gotFiles) {
                log("wrote " + new Long(bytesWritten).toString() + " bytes");
                log("got files; showing next panel");
                showNextPanel();
            } else {
                String errMsg = Localize.strings().getString("UnableToGetFiles");
                CustomInstaller.logError(errMsg);
                if (!silentInstall) {
                    InstallerPopups.noteError(errMsg);
                }
                log("got error; showing the last active panel");
                showLastActivePanel();
            }
        }
    } // end InstallSwinger

    /**
     * Shows a canceling label, waits for any running extraction to finish, then removes the
     * directories this panel created.
     */
    private class CancelSwinger extends Swinger {

        public void swingBefore() {
            progressMessage = Localize.strings().getString("CancelingInstallation");
            progressBarLabel.setText(progressMessage);
        }

        public void workInBackground() {
            while (gettingFiles) {
                Thread.yield();
            }
            removeNewDirectories();
        }

    } // end CancelSwinger

} // end InstallFilesPanel
