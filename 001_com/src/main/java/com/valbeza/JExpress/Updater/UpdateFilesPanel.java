/*
 * Installs a downloaded update by copying the staged files from the update directory into the
 * program directory on a background Swinger, then adding the new jar files to the classpath of
 * each configured launcher menu. enter reads updateDir, programDir, fullUpdateOk and totalNewFiles
 * from the shared property list and starts an UpdateSwinger, whose hooks share the ok and
 * updateReady flags and this panel's fields. The updater jar is copied first under a separate
 * name, then the rest of the directory. The update directory is removed and the menus are
 * rewritten only while fullUpdateOk is still true. Menus are rewritten per platform: a Windows
 * property file with an args entry, a Unix or Mac script edited line by line, or the ClassPath
 * array in a Mac bundle's Info.plist.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixOS;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Copies update files to the installation directory
 * and adds the new jar files to the Java menus.
 */
 
public class UpdateFilesPanel extends StatusPanel implements UpdatePropertyNames, JExpressConstants {

    private static final String UpdaterJarFilename = "JExpressUpdater.jar";
    private static final String NewUpdaterJarFilename = "NewJExpressUpdater.jar";
	private static final String Quote = "\"";
	private static final String Space = " ";
	/**
	 * Computed once when the class loads; it is used both as a substring test on whole lines and
	 * as an exact match against single command tokens.
	 */
	private static final String ClasspathSwitch = JRE.getClasspathSwitch();

    private boolean	fullUpdateOk; // all files copied successfully
    /**
     * Taken from the property list in enter; zero means there is nothing to copy, so the swinger
     * skips all file work.
     */
    private int totalNewFiles;
    
    private String updateDir;
    private String programDir;
    
    /**
     * Filled in workInBackground before copyUpdater runs; updateMenus and addJarFiles iterate it,
     * so they must only run after that assignment.
     */
    private List newJarFiles;

	public String getName() {
		return UpdateFilesPanelName;
	}

	public void enter() {
		CustomUpdater.log("UpdateFilesPanel active");
		// panelActivated is not set in this class; when it is true, the copy is not repeated and
		// the wizard goes straight on to the next panel.
		if (panelActivated) {
			showNextPanel();
		} else {
			updateDir = getPropertyList().getProperty(UpdateDir, "");
			programDir = getPropertyList().getProperty(ProgramDir, "");
			// Defaults to true when earlier panels stored nothing, so a missing value does not
			// block the copy.
			fullUpdateOk = getPropertyList().getBooleanProperty(FullUpdateOk, true);
			totalNewFiles = getPropertyList().getIntProperty(TotalNewFiles);
			UpdateSwinger swinger = new UpdateSwinger();
			swinger.execute();
		}
	}

    // don't offer the Next or Previous buttons

	public boolean isNextButtonEnabled() {
		return false;
	}

	public boolean isPreviousButtonEnabled() {
		return false;
	}
	
	/**
	 * The new updater goes to programDir/JExpress under NewJExpressUpdater.jar rather than its own
	 * name, and the NewUpdater flag records whether that happened.
	 */
	private final void copyUpdater() {
		File updaterJarDir = new File(updateDir, "JExpress");
		File updaterJarFile = new File(updaterJarDir, UpdaterJarFilename);
		File newUpdaterJarDir = new File(programDir, "JExpress");
		File newUpdaterJarFile = new File(newUpdaterJarDir, NewUpdaterJarFilename);
		if (updaterJarFile.exists()) {
			CustomUpdater.log("copying Updater.jar");
			try {
				FileSystem.copyFile(updaterJarFile, newUpdaterJarFile);
				getPropertyList().setBooleanProperty(NewUpdater, true);
				// The source is deleted after a successful copy, so it is no longer in updateDir
				// when workInBackground later copies the whole directory.
				updaterJarFile.delete();
			} catch(Exception t) {
				// A failure here clears fullUpdateOk but leaves the swinger's ok flag alone, so
				// the update directory is kept and the menus are not touched.
				fullUpdateOk = false;
				setError("DiskFull");
				CustomUpdater.logError(t);
			}
            
		} else{
			// With no updater in this update, any NewJExpressUpdater.jar left in the program
			// directory is deleted and the flag is cleared.
			newUpdaterJarFile.delete();
			getPropertyList().setBooleanProperty(NewUpdater, false);
        }
	}
	
	private final void updateMenus() {
		
		CustomUpdater.log("updating menus");
		
		// JavaMenus is a comma separated list of menu filenames relative to programDir; an empty
		// value means no menu is touched and the user properties stay unsaved.
		String javaMenus = CustomUpdater.getUserPropertyList().getProperty(JavaMenus, "");
		if (javaMenus.length() > 0) {
			Iterator jarEnum = newJarFiles.iterator();
			// hasNext does not consume an element, so the same iterator still yields every jar in
			// the loop below.
			if (jarEnum.hasNext()) {
				setSummaryStatus(CustomUpdater.getLocalizedString("SettingUpMenus"));
				
				List menuFilenames = new Vector();
				// Splits the list on commas: "a.cfg,b.cfg" yields "a.cfg" inside the loop and
				// "b.cfg" as the final remainder.
				int index = javaMenus.indexOf(",");
				while (index != -1) {
					menuFilenames.add(javaMenus.substring(0, index));
					if ((index+1) < javaMenus.length()) {
						javaMenus = javaMenus.substring(index+1);
						index = javaMenus.indexOf(",");
					} else {
						javaMenus = "";
						index = -1;
					}
				}
				menuFilenames.add(javaMenus); // add the last menu
				
				// get JarFileList
				String newJarFileList = "";
				while (jarEnum.hasNext()) {
					String jarFilename = (String)jarEnum.next();
					if (jarFilename.indexOf(Space) != -1) {
						jarFilename = new StringBuffer().append(Quote).append(jarFilename).append(Quote).toString();
					}
					// Each jar is prefixed with the path separator, so the list can be appended
					// straight onto an existing classpath: on Unix, jars lib/x.jar and "my
					// lib/y.jar" give :lib/x.jar:"my lib/y.jar".
					newJarFileList = new StringBuffer().append(newJarFileList).append(File.pathSeparator).toString();
					newJarFileList = new StringBuffer().append(newJarFileList).append(jarFilename).toString();
				}
				
				// if there is a userClasspath, add the new jar files to it
				
				String userClasspath = CustomUpdater.getUserPropertyList().getProperty(UserClasspath, "");
				if (userClasspath.length() > 0) {
					// Quotes around the whole classpath are removed before splitting, so the
					// separator search sees the individual elements.
					if (userClasspath.startsWith(Quote) && userClasspath.endsWith(Quote)) {
						int endIndex = userClasspath.lastIndexOf(Quote);
						userClasspath = userClasspath.substring(1, endIndex);
					}
					// quote any spaces in the pathnames
					String newClasspath = "";
					// Each pass takes the text before the next separator as an element, quotes it
					// if it holds a space and cuts it off; the text after the last separator is
					// appended after the loop. For "/a b/c.jar:/d.jar" this gives "/a
					// b/c.jar":/d.jar.
					for (int i = userClasspath.indexOf(File.pathSeparator) ; i != -1 ; i = userClasspath.indexOf(File.pathSeparator)) {
						String classpathElement = userClasspath.substring(0, i);
						if (classpathElement.indexOf(Space) != -1) {
							classpathElement = new StringBuffer().append(Quote).append(classpathElement).append(Quote).toString();
						}
						if (newClasspath.length() > 0) {
							newClasspath = new StringBuffer().append(newClasspath).append(File.pathSeparator).toString();
						}
						newClasspath = new StringBuffer().append(newClasspath).append(classpathElement).toString();
						userClasspath = userClasspath.substring(i+1);
					}
					if (newClasspath.length() > 0) {
						newClasspath = new StringBuffer().append(newClasspath).append(File.pathSeparator).toString();
					}
					newClasspath = new StringBuffer().append(newClasspath).append(userClasspath).toString();
					
					// The combined value is written to the user property list and saved to disk at
					// once, before any menu file is rewritten.
					userClasspath = new StringBuffer().append(newClasspath).append(newJarFileList).toString();
					CustomUpdater.getUserPropertyList().setProperty(UserClasspath, userClasspath);
					saveUserPropertyList();
					CustomUpdater.log("updated userClasspath for the auto-updated menus");
				}
				
				Iterator menuEnum = menuFilenames.iterator();
				while (menuEnum.hasNext()) {
					String menuFilename = (String)menuEnum.next();
					CustomUpdater.log(new StringBuffer().append("updating menu: ").append(menuFilename).toString());
					updateMenu(menuFilename, newJarFileList);
				}
			}
		}
	}
	
	/**
	 * Writes the user property list to the user properties file and returns false, after logging,
	 * when opening or writing the file throws.
	 */
	protected boolean saveUserPropertyList() {
		boolean ok;
		try {
			FileOutputStream out = new FileOutputStream(CustomUpdater.getUserPropertiesFilename());
			CustomUpdater.getUserPropertyList().save(out, "JExpress Update Properties");
			out.close();
			ok = true;
		} catch (Exception e) {
			CustomUpdater.logError(new StringBuffer("Unable to save options to ").append(CustomUpdater.getUserPropertiesFilename()).toString());
			CustomUpdater.log(e);
			ok = false;
		}
		return(ok);
	}

	/**
	 * Any platform that is neither Windows nor Mac is treated as Unix.
	 */
	private final void updateMenu(String menuFilename, String newJarFileList) {
		if (OS.isWindows()) {
			updateWindowsMenu(menuFilename, newJarFileList);
		} else {
			if (OS.isMac()) {
				updateMacMenu(menuFilename, newJarFileList);
			} else {
				updateUnixMenu(menuFilename, newJarFileList);
			}
		}
	}
	
	/**
	 * The menu is a property file whose args entry holds the java command line; a missing args
	 * entry becomes empty, has no classpath switch and is written back unchanged. Errors are only
	 * logged and do not affect fullUpdateOk.
	 */
	private final void updateWindowsMenu(String menuFilename, String newJarFileList) {
		try {
			// update all classpath arguments by adding the new jar file list
			File f = new File(programDir, menuFilename);
			FileInputStream in = new FileInputStream(f);
			if (in != null) {
                PropertyList menuProperties = new PropertyList();
				menuProperties.load(in);
				in.close();
				String args = menuProperties.getProperty("args", "");
				args = addJarFileList(args, newJarFileList);
				menuProperties.setProperty("args", args);
				FileOutputStream out = new FileOutputStream(f);
				menuProperties.save(out, new StringBuffer().append("Menu for ").append(menuFilename).toString());
				out.close();
			} else{
				CustomUpdater.log(new StringBuffer().append("unable to load menu properties from ").append(menuFilename).toString());
			}
		} catch (Exception pe) {
			CustomUpdater.log(new StringBuffer().append("unable to update menu ").append(menuFilename).toString());
			CustomUpdater.logError(pe);
		}
	}

	// A Mac menu is either a .command script, which is updated like a Unix menu,
	// or an application bundle whose Contents/Info.plist holds the ClassPath array.

	private final void updateMacMenu(String menuFilename, String newJarFileList) {
		if (menuFilename.endsWith(".command")) {
			updateUnixMenu(menuFilename, newJarFileList);
		} else {
			File bundleDir = new File(programDir, menuFilename);
			File contentsDir = new File(bundleDir, "Contents");
			File infoPropertyFile = new File(contentsDir, "Info.plist");
			File oldInfoPropertyFile = new File(contentsDir, "Info.plist.bak");
			try {
				// The original is copied to Info.plist.bak and read back from there while
				// Info.plist itself is rewritten; the backup is deleted only when the rewrite
				// finishes without an exception.
				FileSystem.copyFile(infoPropertyFile, oldInfoPropertyFile);
				FileInputStream in = new FileInputStream(oldInfoPropertyFile);
				FileOutputStream out = new FileOutputStream(infoPropertyFile);
				PrintWriter pWriter = new PrintWriter(out);
				BufferedReader br = new BufferedReader(new java.io.InputStreamReader(in));
				for (String line=getLine(br); line != null; line=getLine(br)) {
					if (line.indexOf("<key>ClassPath</key>") != -1) {
						pWriter.println(line);
						// addJarFiles copies the array up to its terminating line and returns that
						// line, which the println below then writes.
						line = addJarFiles(br, pWriter);
					}
					pWriter.println(line);
				}
				pWriter.close();
				out.close();
				br.close();
				in.close();
				oldInfoPropertyFile.delete();
			} catch(Exception fe) {
				CustomUpdater.log(new StringBuffer().append("unable to update menu ").append(infoPropertyFile.getPath()).toString());
				CustomUpdater.log(fe);
			}
		}
	}

	private final void updateUnixMenu(String menuFilename, String newJarFileList) {
		File menuFile = new File(programDir, menuFilename);
		// The same backup pattern as the Mac plist: read from menu.bak, rewrite the menu in place,
		// and delete the backup only on success.
		File oldMenuFile = new File(programDir, new StringBuffer().append(menuFilename).append(".bak").toString());
		try {
			FileSystem.copyFile(menuFile, oldMenuFile);
			FileInputStream in = new FileInputStream(oldMenuFile);
			FileOutputStream out = new FileOutputStream(menuFile);
			PrintWriter pWriter = new PrintWriter(out);
			BufferedReader br = new BufferedReader(new java.io.InputStreamReader(in));
			for (String line=getLine(br); line != null; line=getLine(br)) {
				// Only lines containing the classpath switch are changed; every other line is
				// copied as it is.
				if (line.indexOf(ClasspathSwitch) != -1) {
					line = addJarFileList(line, newJarFileList);
				}
				pWriter.println(line);
			}
			pWriter.close();
			out.close();
			br.close();
			in.close();
			UnixOS unixOS = new UnixOS();
			// The rewritten script gets mode 0754, owner read, write and execute, group read and
			// execute, others read only.
			unixOS.chmod("0754", menuFile.getPath());
			oldMenuFile.delete();
		} catch(Exception fe) {
			CustomUpdater.log(new StringBuffer().append("unable to update menu ").append(menuFilename).toString());
			CustomUpdater.log(fe);
		}
	}

	/**
	 * Returns the command with the new jar list appended to the argument after the classpath
	 * switch. If the switch is -classpath and the list is :b.jar, "java -classpath a.jar Main x"
	 * becomes "java -classpath a.jar:b.jar Main x". A command without a switch, or without an
	 * argument after it, is returned unchanged.
	 */
	private final String addJarFileList(String javaCommand, String newJarFileList) {
	
		// look for "<java path> [<X ops>] [-classpath <classpath>] [<memory args>] <java class> [java args] [program args]"
		
		String newCommand = javaCommand;
		int index = newCommand.indexOf(ClasspathSwitch);
		
		if (index != -1) {
			String classpath = "";
			String classname = "";
            String remainder = "";
			try {
				// The switch is first found by substring, but here it must match a whole token;
				// the classpath is the next token, and the token after it is taken as the class
				// name.
				String cmdArray[] = Exec.getCommandAsStringArray(newCommand);
				if (cmdArray!=null && cmdArray.length>0) {
					int i = 0;
					boolean found = false;
					for (; i < cmdArray.length && !found; i++) {
						if (cmdArray[i].equals(ClasspathSwitch)) {
							found = true;
						}
					}
					// the loop leaves i on the argument after the classpath switch
					if (found && i < cmdArray.length) {
						classpath = cmdArray[i];
						i++;
						if (i < cmdArray.length) {
							classname = cmdArray[i];
						}
					}
				}
			} catch(Exception ex) {
				CustomUpdater.logError(ex);
			}
			if (classpath.length() > 0) {
				CustomUpdater.log(new StringBuffer().append("classpath ").append(classpath).toString());
			
				// leave the updater's own menu unchanged
				
				if (classname.length() > 0 && classname.equals("com.valbeza.JExpress.Updater.JExpressUpdater")) {
					CustomUpdater.log("JExpress Updater menu -- don't modify classpath");
				
				} else {
					// look after the classpath switch for the classpath
					int classpathSwitchIndex = newCommand.indexOf(ClasspathSwitch);
					if (classpathSwitchIndex != -1) {
						// The classpath token is searched for only from the switch onwards, so an
						// identical string earlier in the command is not matched.
						int classpathIndex = newCommand.substring(classpathSwitchIndex).indexOf(classpath);
						if (classpathIndex != -1) {
							classpathIndex = classpathIndex+classpathSwitchIndex;
							index = classpathIndex+classpath.length();
							if (index < newCommand.length()) {
								// Everything after the classpath, such as the class name and its
								// arguments, is kept and trimmed so it can be rejoined after one
								// space.
								remainder = newCommand.substring(index).trim();
								CustomUpdater.log(new StringBuffer().append("other arguments ").append(remainder).toString());
							}
							
							// don't accept any quotes that encompass the entire string
							if (classpath.startsWith(Quote) && classpath.endsWith(Quote)) {
								int endIndex = classpath.lastIndexOf(Quote);
								classpath = classpath.substring(1, endIndex);
							}
							
							// append the new jar files to the classpath
							classpath = new StringBuffer().append(classpath).append(newJarFileList).toString();
							CustomUpdater.log(new StringBuffer().append("classpath ").append(classpath).toString());
				        	
							// include the new classpath
							newCommand = newCommand.substring(0, classpathIndex);
							CustomUpdater.log(new StringBuffer().append("newCommand without classpath ").append(newCommand).toString());
							if (newCommand.endsWith(Space) == false) {
								newCommand = new StringBuffer().append(newCommand).append(' ').toString();
							}
							newCommand = new StringBuffer().append(newCommand).append(classpath).toString();
							CustomUpdater.log(new StringBuffer().append("newCommand with classpath ").append(newCommand).toString());
							if (newCommand.endsWith(Space) == false) {
								newCommand = new StringBuffer().append(newCommand).append(' ').toString();
							}
							newCommand = new StringBuffer().append(newCommand).append(remainder).toString();
							CustomUpdater.log(new StringBuffer().append("newCommand in full ").append(newCommand).toString());
						}
					}
				}
			} else {
				CustomUpdater.log(new StringBuffer().append("no classpath found in command for menu: ").append(javaCommand).toString());
			}
		}
		return(newCommand);
	}
	
    // copy the ClassPath array of an Info.plist and add the new jar files before its closing tag;
    // returns the line that ended the array
 
	private final String addJarFiles(BufferedReader inputReader, PrintWriter pWriter) {
		String inputLine = null;
		boolean startArrayFound = false;
		boolean done = false;
		while (done == false) {
			try {
				inputLine = inputReader.readLine();
				// Reading stops at end of input or at a line with a key, the end of the array or
				// the end of the dict; that line is not written here but returned.
				if (inputLine==null || inputLine.indexOf("<key>")>=0 || inputLine.indexOf("</key>")>=0 || 
						inputLine.indexOf("</array>")>=0 || inputLine.indexOf("</dict>")>=0) {
					done = true;
				} else {
					pWriter.println(inputLine);
					if (inputLine.indexOf("<array>") >= 0) {
						startArrayFound = true;
					}
				}
			} catch (Exception e) {
				done = true;
				inputLine = null;
				CustomUpdater.log("Unable to readLine of info.plist");
				CustomUpdater.logError(e);
			}
		}
		
		// New entries are added only when an opening array line was copied and reading stopped on
		// its closing tag; otherwise the array is left as it is and only the failure is logged.
		if (startArrayFound && inputLine.indexOf("</array>") >= 0) {
			Iterator jarEnum = newJarFiles.iterator();
			while (jarEnum.hasNext()) {
				String jarFilename = (String)jarEnum.next();
				// relative paths are resolved from the directory that contains the application bundle
				if (jarFilename.startsWith(".")) {
					if (jarFilename.length() > 1) {
						if (jarFilename.startsWith(new StringBuffer().append(".").append(File.separator).toString())) {
							jarFilename = new StringBuffer().append("$APP_PACKAGE/..").append(jarFilename.substring(1)).toString();
						} else {
							jarFilename = new StringBuffer().append("$APP_PACKAGE/..").append(File.separator).append(jarFilename).toString();
						}
					} else {
						jarFilename = "$APP_PACKAGE/..";
					}
				} else if (jarFilename.startsWith(File.separator) == false) {
					jarFilename = new StringBuffer().append("$APP_PACKAGE/..").append(File.separator).append(jarFilename).toString();
				}
				pWriter.println(new StringBuffer().append("            <string>").append(jarFilename).append("</string>").toString());
			}
		} else {
			CustomUpdater.log(new StringBuffer().append("unable to update the classpath: ").append(inputLine).toString());
		}
		return(inputLine);
	}
	
	/**
	 * Returns null as soon as the reader reports it is not ready, which ends the line loops of the
	 * menu rewriters just as end of file does.
	 */
	private final String getLine(BufferedReader br) throws IOException {
		String line;
		if (br.ready()) {
			line = br.readLine();
		} else {
			line = null;
		}
		return(line);
	}

	private final void init() {
		fullUpdateOk = true;
		totalNewFiles = 0;
		autoProgress = null;
	}
    
    private AutoProgressBar autoProgress;
			
    private class UpdateSwinger extends Swinger {
		private boolean ok;
        private boolean updateReady;
    	
        public void swingBefore() {
	        // Files are copied only if earlier steps left fullUpdateOk true and at least one new
	        // file exists; otherwise ok is set so swingAfter simply moves to the next panel.
	        if (fullUpdateOk && totalNewFiles > 0) {
	        	updateReady = true;
				setSummaryStatus(CustomUpdater.getLocalizedString("CopyingFiles"));
				summaryProgressBar.start();
			} else { 
				ok = true;
				CustomUpdater.log("no files to update");
			}
	    }
	    
	    public void workInBackground() {
			if (updateReady) {
			
				// The jar list is fetched before anything is copied or the update directory is
				// removed, so updateMenus still has it afterwards.
				newJarFiles = CustomUpdater.getNewJarFiles();
	
				copyUpdater();
			
				try {
					CustomUpdater.log(new StringBuffer().append("copying files to ").append(programDir).toString());
					// A failure here clears both ok and fullUpdateOk, so swingAfter sends the
					// wizard to the final panel with the error recorded.
					FileSystem.copyDirectory(updateDir, programDir);
					CustomUpdater.log("files copied");
					
				} catch(Exception e) {
					ok = false;
					fullUpdateOk = false;
					setError("DiskFull");
					CustomUpdater.logError(e);
				}
				
				// we're done using the update directory, so delete it
				if (fullUpdateOk) {
					// The update directory is removed before the menus are rewritten; menu
					// rewriting reads files only from programDir.
					CustomUpdater.removeUpdateDir();
					updateMenus();
				}
				
				CustomUpdater.log(new StringBuffer().append("fullUpdateOk: ").append(fullUpdateOk).toString());
	        }
	    }
	            
        public void swingAfter() {
    		
			if (autoProgress != null) {
				autoProgress.stop();
			}
	        if (updateReady) {
				// Stores the outcome for later panels only when a copy was attempted; a skipped
				// update leaves the stored value as it was.
				getPropertyList().setBooleanProperty(FullUpdateOk, fullUpdateOk);
				if (fullUpdateOk && totalNewFiles>0) {
					clearStatusBars();
				}
	        }
			// ok false records this panel in ErrorInPanel and jumps to the final panel instead of
			// the next one.
			if (ok) {
		        showNextPanel();
		    } else {
           		CustomUpdater.logError("Error in UpdateFilesPanel");
				getPropertyList().setProperty(ErrorInPanel, UpdateFilesPanelName);
		        showPanel(FinalPanelName);
            }
		}
        
		/**
		 * Starts with ok true, so only a failed directory copy, not a failed updater copy, routes
		 * the wizard to the final panel.
		 */
		private final void init() {
			ok = true;
			updateReady = false;
		}
	
		private UpdateSwinger() {
        	super();
        	init();
        }
    }
     
  	public UpdateFilesPanel(PropertyList properties) {
        super(properties);
        init();
        CustomUpdater.log("  for UpdateFilesPanel");
     }
}
