/*
 * Entry point of the updater. main sets system properties for proxies and anti-aliasing, parses
 * the command line into static fields, and starts a Swinger that configures in the background and
 * then opens the Updater window. config takes the program directory from user.dir and points temp
 * files and logs at its JExpress subdirectory. It then loads update.control and afterwards
 * jex.control into one PropertyList, and from them derives the update URL, the host name,
 * web-or-local mode and the launch mode. Each derived value is written back as a property for
 * Updater.setUp to read. Startup failures go to standard output in silent mode, or otherwise to an
 * AWT error notice.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.runtime.JRE;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class JExpressUpdater implements UpdatePropertyNames, InstallPropertyNames, JExpressConstants {
	
	private final static String Quote = "\"";
	private final static String Space = " ";
	
	// full path and name to our jar file
	private String programDir;
    // host dir on web server where our update files reside
    private String updateDir;
    /**
     * The downloadUrl with "/updates" appended; for a local update it is instead converted to a
     * file system path.
     */
    private String updateUrl;
    // host name that our update resources resides on
    private String hostName;
    // false means we want to get files from local file system instead of via http
    private boolean webUpdate = true;
	// properties for the updater
	private static PropertyList properties = null;
	private static Log updaterLog;
	/**
	 * The first non-option argument, unless that argument is autoUpdateExec; null when there is
	 * none.
	 */
	private static String primaryArg = null;
	private static boolean runNonJavaApp = false;
	/**
	 * The arguments after the primary one. It is null when parseArgs never reaches them, and a
	 * single empty string when the primary argument is the last one.
	 */
	private static String[] programArgs = null;
	/**
	 * Set by the -q option, or later by the silentUpdater property in configUpdaterProperties.
	 */
	private static boolean silentUpdate = false;
	
	private final static boolean debugging = false;
	
	public static void main(String[] args) {
		try {
			boolean antiAlias = true;
			
			// use the system's proxy settings
			System.setProperty("java.net.useSystemProxies", "true");
			
			if (args == null) {
				debug("no args passed on command line");
			}
			else {
			    String argString = StringConversions.fromStrings(args);
			    debug("parsing args: " + argString);
				parseArgs(args);
				// The test runs on the joined argument string, so "swing.aatext" anywhere, even
				// inside a program argument, stops the updater from forcing anti-aliasing on.
				if (argString.indexOf("swing.aatext") >= 0) {
				    antiAlias = false;
				}
			}
			if (antiAlias) {
				System.getProperties().setProperty("swing.aatext", "true");
			}
			else {
				debug("no setting anti-aliasing");
			}
			debug("launching updater");
			new JExpressUpdater().startUpdater();
		}
		catch (RuntimeException ex) {
			if (silentUpdate) {
				System.out.println("Unable to start updater" + " (" + ex.getMessage() + ")");
			}
			else {
				new UserNotices().awtNoteError("Unable to start updater" + " (" + ex.getMessage() + ")");
			}
			System.exit(-1);
		}
	}
	
	// Runs config in the background and then sets up the updater's
	// window on the Event Dispatch Thread.
	public void startUpdater() {
        new UpdateSwinger().execute();
	}
	
	/**
	 * The Updater is created in swingBefore, config and Updater.setUp run in workInBackground, and
	 * swingAfter either opens the frame or reports errorMessage and exits with -1.
	 */
	private class UpdateSwinger extends Swinger {
		private Updater updater = null;
		private boolean ok = false;
		/**
		 * Used as it stands when config or setUp returns false without throwing; a caught
		 * RuntimeException replaces it with a message that includes the exception text.
		 */
		private String errorMessage = "Unable to start updater.";
		public UpdateSwinger() {
		}
		@Override
		public void swingBefore() {
			updater = new Updater();
		}
		public void workInBackground() {
			try {
				ok = JExpressUpdater.this.config();
				JExpressUpdater.log("config ok: " + ok);
				if (ok) {
					JExpressUpdater.log("setting up updater");
					// By this point configUpdaterProperties has made programArgs non-null, so
					// setUp always receives an array.
					ok = updater.setUp(properties, programArgs);
				}
				else {
					JExpressUpdater.log("exiting with an error");
					// Marks the full update as failed before asking the updater to exit.
					updater.setBooleanProperty("fullUpdateOk", false);
					updater.exit();
				}
			}
			catch (RuntimeException re) {
				ok = false;
				JExpressUpdater.this.logError(re);
				errorMessage = "Unable to start updater." + "\n\n(" + re.getMessage() + ")";
			}
		}
		@Override
		public void swingAfter() {
			if (ok) {
				updater.configFrame();
			}
			else {
			    if (silentUpdate) {
			    	System.out.println(errorMessage);
			    }
			    else {
			    	new UserNotices().awtNoteError(errorMessage);
			    }
				System.exit(-1);
			}
		}
	}
	
	/**
	 * The order matters. programDir must be set before configTempDir and the property loaders
	 * build paths from it, and the properties must be loaded before configUpdaterProperties reads
	 * them. Throwable is caught so that a missing class yields its own message. Returns false
	 * after the status has been shown to the user.
	 */
	private boolean config() {
		boolean configOk = true;
		String status = "";
		try {
			// the program directory is the directory from which the updater was started
			File userDir = new File(System.getProperty("user.dir", "."));
			programDir = userDir.getPath();
		    File jexDir = new File(programDir, "JExpress");
			TempFiles.setDefaultDirectory(jexDir);
			Log.setUseTempDirectory(true);
			Log.setLogDir(jexDir.getPath());
			ErrorLog.getLog().setLogging(true);
			configOk = configTempDir();
			if (configOk) {
				// If update.control cannot be read, properties is left as an empty list and every
				// later lookup falls back to its default.
				loadUpdaterProperties();
				configUpdaterProperties();
				localizeUpdater();
				setNoticesColors();
			}
		}
		catch(Throwable t) {
			configOk = false;
			if (t instanceof NoClassDefFoundError) {
				status = "Missing class. See errors.log for more details";
			}
			else {
				status = "Unable to instantiate";
			}
			logError(status);
			Updater.logError(t);
		}
		if (!configOk) {
		    if (properties.getBooleanProperty("silentUpdater", false)) {
		    	System.out.println(status);
		    }
		    else {
		    	new UserNotices().awtNoteError(status);
		    }
		}
		return configOk;
	}
	
	/**
	 * A -q on the command line always wins. Otherwise the silentUpdater property can switch
	 * silence on, and the result is written back so that both sources agree afterwards.
	 */
	private void configUpdaterProperties() {
		boolean silent = properties.getBooleanProperty("silentUpdater", false);
		Updater.log("updater preconfigured silent: " + silent);
		if (silentUpdate) {
			// command line options overrides the updater
			Updater.log("updater set to silent via command line: " +  silentUpdate);
		}
		else if (silent) {
			// the custom updater is set to silent
			silentUpdate = true;
		}
		properties.setBooleanProperty("silentUpdater", silentUpdate);
		// get the url we need to contact to download our files from the web server
		updateUrl = properties.getProperty("downloadUrl");
		Updater.log("initial update url: " + updateUrl);
		// A missing downloadUrl becomes "" and then "/" and finally "/updates", so the steps below
		// still run.
		if (updateUrl == null) {
			updateUrl = "";
			Updater.logError("Error: " + "downloadUrl" + " not defined in update.control");
		}
		// For example, a downloadUrl ending in "app" becomes "app/" here and "app/updates" below.
		if (!updateUrl.endsWith("/")) {
			updateUrl += "/";
			Updater.log("update url after appending /: " + updateUrl);
		}
		// all update files are getting stored in the updates subdir
		updateUrl += "updates";
		Updater.log("Update URL " + updateUrl);
		Updater.log("Update dir " + updateDir);
		Updater.log("Program dir " + programDir);
		// determine if we're updating via web or local file system
		// if we find local:// or file:// then we reference a local file system instead of an update from the web
		String localFileProtocol = "local://";
		int protocolPos = updateUrl.indexOf(localFileProtocol);
		debug("index of local://: " + protocolPos);
		if (protocolPos < 0) {
			localFileProtocol = "file://";
			protocolPos = updateUrl.indexOf(localFileProtocol);
			debug("index of file://: " + protocolPos);
		}
		if (protocolPos < 0) {
			Updater.log("update from web: " + updateUrl);
			// get the host name
			hostName = updateUrl;
			log("initial host name: " + hostName);
			if (hostName.lastIndexOf("/") != -1) {
				int firstDoubleSlashPos = hostName.indexOf("//");
				int lastSlashPos = hostName.lastIndexOf("/");
				while ((firstDoubleSlashPos + 1 < lastSlashPos) && (firstDoubleSlashPos != -1) && (lastSlashPos > 0)) {
					hostName = hostName.substring(0, lastSlashPos);
					firstDoubleSlashPos = hostName.indexOf("//");
					lastSlashPos = hostName.lastIndexOf("/");
					log("host name: " + hostName);
					log("first index: " + firstDoubleSlashPos);
					log("last index: " + lastSlashPos);
				}
			}
			Updater.log("Host name: " + hostName);
		}
		else {
			webUpdate = false;
			Updater.log("update from local file system");
			hostName = updateUrl.substring(protocolPos + localFileProtocol.length());
			Updater.log("local host name: " + hostName);
			// convert updateUrl from "file://C|/java/JUpdater/" to "C:\java\JUpdater\"
			updateUrl = hostName.replace('/', File.separatorChar);
			updateUrl = updateUrl.replace('|', ':');
			Updater.log("update url as dir: " + updateUrl);
		}
		properties.setProperty("hostName", hostName);
		properties.setProperty("updateUrl", updateUrl);
		// updateDir was set by configTempDir as JExpress/updates under the program directory.
		properties.setProperty("updateDir", updateDir);
		properties.setProperty("programDir", programDir);
		properties.setBooleanProperty("webUpdate", webUpdate);
		properties.setBooleanProperty("filesUpdatedOk", true);
		// Launch modes: with neither a primary argument nor autoUpdateExec, a full update runs on
		// demand; autoUpdateExec runs a full update and then starts a non-Java app; a primary
		// argument of autoUpdateFull or autoUpdateCheck sets that flag; any other primary argument
		// is taken as a class name and forces a full update.
		if (primaryArg == null && !runNonJavaApp) {
			properties.setBooleanProperty("autoUpdateFull", true);
			Updater.log("Update on-demand");
		}
		else if (runNonJavaApp) {
			properties.setBooleanProperty("startNonJavaApp", true);
			properties.setBooleanProperty("autoUpdateFull", true);
			Updater.log("Non java app autoupdater: " + runNonJavaApp);
		}
		else {
		    primaryArg = stripDoubleQuotes(primaryArg.trim());
			if (primaryArg.equals("autoUpdateFull") || primaryArg.equals("autoUpdateCheck")) {
				properties.setBooleanProperty(primaryArg, true);
			}
			else {
				// assume that primary arg is the name of a classname to start
				properties.setProperty("programClass", primaryArg);
				properties.setBooleanProperty("autoUpdateFull", true);
			}
			// runInfo is used only for the log line below; the class name takes precedence over
			// autoUpdateExec.
			String runInfo = properties.getProperty("programClass");
			// fall back to the executable to start
			if (runInfo == null) {
				runInfo = properties.getProperty("autoUpdateExec");
			}
			Updater.log("Start program after update: " + runInfo);
		}
		if (programArgs == null) {
			Updater.log("no extra program args");
			programArgs = new String[0];
		}
		else {
			Updater.log("about to parse program args");
			// strip the quotes from each arg and record it in the properties
			for (int i = 0; i < programArgs.length; i++) {
			    // parseArgs wrapped arguments containing spaces in quotes; removing them here
			    // means the programArgN properties hold the bare values.
			    programArgs[i] = stripDoubleQuotes(programArgs[i]);
				log("Arg [" + i + "] is " + programArgs[i]);
				properties.setProperty("programArg" + String.valueOf(i), programArgs[i]);
			}
		}
	}
	
	/**
	 * Only when the value both starts and ends with a quote does it remove the first character and
	 * everything from the last quote on: "\"a b\"" becomes "a b".
	 */
	private String stripDoubleQuotes(String value) {
	    if (value.startsWith(Quote) && value.endsWith(Quote)) {
		    value = value.substring(1);
		    value = value.substring(0, value.lastIndexOf(Quote));
	    }
	    return value;
	}
	
	/**
	 * Returns false, and reports the program directory to the user, if TempFiles rejects the
	 * JExpress directory.
	 */
	private boolean configTempDir() {
		boolean ok = true;
		File jexDir = new File(programDir, "JExpress");
		try {
			TempFiles.setDefaultDirectory(jexDir);
			// all our update files will get stored in this directory
			updateDir = new File(jexDir, "updates").getPath();
		}
		catch (Exception e) {
			ok = false;
			if (properties.getBooleanProperty("silentUpdater", false)) {
				System.out.println("Bad program directory name: " + programDir);
			}
			else {
				new UserNotices().awtNoteError("Bad program directory name: " + programDir);
			}
		}
		return ok;
	}
	
	/**
	 * update.control comes first because its loader creates the fresh PropertyList that the
	 * jex.control entries are added to. If it fails, jex.control is not read.
	 */
	private void loadUpdaterProperties() {
		// must load properties in the order specified
		if (loadUpdateControlPropertyList()) {
			loadJexControlPropertyList();
		}
	}
	
	private boolean loadUpdateControlPropertyList() {
	    boolean success = true;
		properties = new PropertyList();
		try {
		    // Load update.control from the JExpress subdirectory of the program dir
            File jexDir = new File(programDir, "JExpress");
            File localFile = new File(jexDir, "update.control");
            FileInputStream fis = new FileInputStream(localFile);
			if (fis != null) {
				properties.load(fis);
				fis.close();
			}
			else {
			    success = false;
				Updater.log("unable to load update control properties");
			}
		}
		catch (Exception e) {
		    success = false;
			Updater.log("unable to load update control properties");
			logError(e);
		}
		return success;
	}
	
	/**
	 * Adds the bundled jex.control resource first, then a jex.control file in the JExpress
	 * directory if one exists. Any exception is logged and makes the result false.
	 */
	private boolean loadJexControlPropertyList() {
	    boolean success = true;
	    try {
	        InputStream in = Updater.getResourceAsStream("jex.control");
	        Updater.log("loaded jex control properties from " + "jex.control");
	        loadJexControlPropertyList(in);
	        File jexDir = new File(programDir, "JExpress");
	        File jexControl = new File(jexDir, "jex.control");
	        if (jexControl.exists()) {
		        FileInputStream fis = new FileInputStream(jexControl);
	        	Updater.log("loaded jex control properties from " + jexControl.getPath());
	        	loadJexControlPropertyList(fis);
	        }
	    }
	    catch (Exception e) {
	        logError(e);
	        success = false;
	    }
	    return success;
	}

	/**
	 * userClasspath has its file separators converted before the entries are merged into
	 * properties.
	 */
	private boolean loadJexControlPropertyList(InputStream in) {
	    boolean success = true;
	    try {
	        PropertyList jexProperties = new PropertyList();
	        jexProperties.load(in);
	        // convert paths that contain file separators
	        String userClasspath = jexProperties.getProperty("userClasspath", "");
	        if (userClasspath.length() > 0) {
	            debug("original jex control classpath: " + userClasspath);
	            userClasspath = JRE.convertOnlyFileSeparators(userClasspath);
	            jexProperties.setProperty("userClasspath", userClasspath);
	            debug("converted jex control classpath: " + userClasspath);
	        }
	    	// add JExpress properties to properties
	        properties.addProperties(jexProperties);
	    }
	    catch (Exception e) {
	        logError(e);
	        success = false;
	    }
	    return success;
	}
	
	/**
	 * Language detection defaults to on and the default language to "english". Failures are only
	 * logged, so config goes on without them.
	 */
	private void localizeUpdater() {
		try {
			// note: this affects all updater translations
			boolean autoDetect = properties.getBooleanProperty("autoDetectLanguage", true);
			Localize.strings().setAutoDetect(autoDetect);
			String defaultLanguage = properties.getProperty("defaultLanguage", "english");
			Localize.strings().setDefaultLanguage(defaultLanguage);
		}
		catch (Exception e) {
            logError(e);
        }
	}
	
	/**
	 * Each colour is applied only when its property is present.
	 */
	private void setNoticesColors() {
		Color textColor = getTextColor();
		if (textColor != null) {
			UserNotices.setTextColor(textColor);
		}
		Color backgroundColor = getBackgroundColor();
		if (backgroundColor != null) {
			UserNotices.setBackgroundColor(backgroundColor);
		}
	}
	
	/**
	 * Accepts the form [-q] [primary | autoUpdateExec] [program args...]. An option starting with
	 * "-" other than -q is not consumed, so it becomes the primary argument. For example, "-q",
	 * "App", "a b", " ", "c" gives silent mode, primaryArg App, and programArgs "\"a b\"" and "c".
	 */
	protected static void parseArgs(String[] args) {
		int argPos = 0;
		if (args.length > argPos) {
			String option = args[argPos];
			if (option.startsWith("-") && option.length() > 0) {
				option = option.substring(1);
				if (option.equals("q")) {
				    argPos++;
					silentUpdate = true;
					log("silent update");
				}
			}
		}
		if (args.length > argPos) {
			String mainArg = args[argPos];
 			if (mainArg.equals("autoUpdateExec")) {
				runNonJavaApp = true;
				log("Non java program arg found");
			}
			else {
				primaryArg = mainArg;
				log("Primary arg: " + primaryArg);
			}
			argPos++;
			if (args.length > argPos) {
				// Sized for all remaining args, then cut down to the args that were kept.
				programArgs = new String[args.length - argPos];
				int newArgPos = 0;
				for (int i = argPos; i < args.length; i++) {
				    // Null entries are skipped and entries that are blank after trimming are
				    // dropped. Entries containing a space are wrapped in quotes, and
				    // configUpdaterProperties strips those quotes again.
				    if (args[i] != null) {
					    args[i] = args[i].trim();
				        if (args[i].length() > 0) {
					        if (args[i].indexOf(Space) == -1) {
				            	programArgs[newArgPos++] = args[i];
				            }
				            else {
				            	programArgs[newArgPos++] = Quote + args[i] + Quote;
				            }
				            log("Arg[" + String.valueOf(i) + "] " + Quote + args[i] + Quote);
				        }
				    }
				}
				if (newArgPos < programArgs.length) {
					String[] keptArgs = new String[newArgPos];
					System.arraycopy(programArgs, 0, keptArgs, 0, newArgPos);
					programArgs = keptArgs;
				}
			}
			else {
				// A primary argument with nothing after it yields one empty-string argument rather
				// than an empty array.
				programArgs = new String[1];
				programArgs[0] = "";
			}
		}
	}
	
	/**
	 * The jupdater log is created on first use, so every log call goes through here.
	 */
	protected static void startLog() {
		if (updaterLog == null) {
			updaterLog = new Log("jupdater");
		}
	}
	
	protected static void log(String message) {
		startLog();
		updaterLog.write(message);
		debug(message);
	}
	
	/**
	 * Writes the message to both the updater's own log and the shared ErrorLog.
	 */
	protected void logError(String message) {
		log(message);
		ErrorLog.getLog().write(message);
	}
	
	protected void logError(Exception ex) {
		startLog();
		updaterLog.write(ex);
		ErrorLog.getLog().write(ex);
	}
	
	/**
	 * Returns null unless textColor is present. The value is read as an int RGB, with the default
	 * text colour's RGB as the fallback.
	 */
	private static Color getTextColor() {
		Color color = null;
		if (properties.getProperty("textColor") != null) {
			color = new Color(properties.getIntProperty("textColor", DefaultTextColor.getRGB()));
		}
		return color;
	}
	
	private static Color getBackgroundColor() {
		Color color = null;
		if (properties.getProperty("backgroundColor") != null) {
			color = new Color(properties.getIntProperty("backgroundColor", DefaultBackgroundColor.getRGB()));
		}
		return color;
	}
	
	/**
	 * The body is empty, so debug messages go nowhere and log output reaches only the jupdater
	 * log.
	 */
	private static void debug(String message) {
	}
}
