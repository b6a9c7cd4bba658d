/*
 * Runs the uninstaller's lifecycle and holds its shared state: the property list, the log and the
 * single instance, all kept in static fields so the wizard and panels can reach them through
 * static calls. The constructor stores the properties. Then setup prepares a native clean-up
 * command on macOS, Linux and Solaris and records the instance, and startUninstaller builds and
 * shows the GUI through a worker. When the wizard finishes, closeUninstaller turns the uninstallOk
 * property into an exit code. exit then writes a Windows completion marker, frees the GUI and
 * hands off to shutDown, which clears temp files, starts the final command and ends the JVM.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.ui.SwingWorker;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.io.File;
import java.util.List;
import java.util.Vector;

public class Uninstaller implements UninstallPropertyNames, JExpressConstants
{

	private static boolean debugging = false;
	public static final String UninstallerLog = "uninstaller.log";
	private static Uninstaller uninstaller = null;
	/**
	 * Set by the constructor and read by every static accessor and helper, so getPropertyList
	 * returns null until an Uninstaller has been constructed.
	 */
	private static PropertyList properties;
	/**
	 * Created lazily by log; the logError methods write here only after some log call has created
	 * it, but they always write to the shared error log.
	 */
	private static Log uninstallLog;
	/**
	 * Set in the constructor; it decides whether setup failures are reported on the console or in
	 * a dialog.
	 */
	private static boolean silentUninstall = false;
	private UninstallerGUI gui = null;

	public Uninstaller( PropertyList properties )
	{
		Uninstaller.properties = properties;
		silentUninstall = getPropertyList().getBooleanProperty("silentUninstall", false);
		// Log files from here on are placed in the user's home directory.
		Log.setLogDir(System.getProperty("user.home", ""));
	}

	public void exit()
	{
		exit(0);
	}

	public void exit( int exitCode )
	{
		if (gui != null) {
			gui.setVisible(false);
		}
		// Only a successful exit on Windows creates the marker file; a failed or canceled run uses
		// -1 and leaves none.
		if ((exitCode == 0) && OS.isWindows()) {
			// create the control file that signals the uninstall is done
			String applicationDirectory = getPropertyList().getProperty("applicationDirectory", "");
			File uninstallDone = new File(applicationDirectory, "__uninstall_done__");
			try {
				FileSystem.createEmptyFile(uninstallDone);
			} catch (Exception e) {
				log("unable to create " + uninstallDone.getPath());
			}
		}
		if (gui != null) {
			gui.freeResources();
		}
		shutDown(exitCode);
	}

	public static void shutDown( int exitCode )
	{
		log("exiting uninstaller: " + exitCode);
		// Temporary files are kept when a final command will run, since that command lives in
		// an ".uninstaller" temp subdirectory made in setup.
		if ((exitCode != 0) || (getPropertyList().getProperty("finalCommand ") == null)) {
			TempFiles.delete();
		}

		// run the final command if the uninstall completed OK
		if (exitCode == 0) {
			String command = getPropertyList().getProperty("finalCommand ");
			if (command != null) {
				try {
					// first, make the command executable on unix
					if (OS.isUnix()) {
						// The command is split back into arguments so that only the first one, the
						// executable path, gets the execute bit; an empty argument list skips the
						// chmod.
						List args = Exec.getCommandArgs(command);
						if (args.size() >= 1) {
							boolean chmodOk = UnixCommands.chmod("+x", (String) args.get(0));
							log("made final program executable: " + chmodOk);
						}
					}

					// next, run the final command
					log("starting final command: " + command);
					// The command is started and not awaited, and System.exit follows right after.
					Exec.startAppWithoutWaiting(command);
				} catch (Exception e) {
					log(e.getMessage());
				}
			}
		}
		// On macOS the process always exits with 0, whatever the uninstall result.
		if (OS.isMacOsX()) {
			exitCode = 0;
		}
		System.exit(exitCode);
	}

	public static PropertyList getPropertyList()
	{
		return properties;
	}

	public String getProperty( String key )
	{
		return getProperty(key, "");
	}

	public String getProperty( String key, String defaultValue )
	{
		return getPropertyList().getProperty(key, defaultValue);
	}

	public boolean getBooleanProperty( String key, boolean defaultValue )
	{
		return getPropertyList().getBooleanProperty(key, defaultValue);
	}

	protected Color getTextColor()
	{
		// Returns null when textColor is not set, so the caller keeps its own colour; when it is
		// set it is read as an integer RGB value, e.g. 16711680 (0xFF0000) gives pure red.
		Color textColor = null;
		if (getPropertyList().getProperty("textColor") != null) {
			int textColorRGB = getPropertyList().getIntProperty("textColor", DefaultTextColor.getRGB());
			textColor = new Color(textColorRGB);
		}
		return textColor;
	}

	protected Color getBackgroundColor()
	{
		// Same rule as getTextColor: null when backgroundColor is absent, otherwise an RGB colour.
		Color backgroundColor = null;
		if (getPropertyList().getProperty("backgroundColor") != null) {
			int backgroundColorRGB = getPropertyList().getIntProperty("backgroundColor", DefaultBackgroundColor.getRGB());
			backgroundColor = new Color(backgroundColorRGB);
		}
		return backgroundColor;
	}

	protected Color getProgressBarColor()
	{
		// Same rule again, keyed on progressBarColor.
		Color progressBarColor = null;
		if (getPropertyList().getProperty("progressBarColor") != null) {
			int progressBarColorRGB = getPropertyList().getIntProperty("progressBarColor", DefaultProgressBarColor.getRGB());
			progressBarColor = new Color(progressBarColorRGB);
		}
		return progressBarColor;
	}

	public static void log( String msg )
	{
		// The log file is opened on the first call rather than up front.
		if (uninstallLog == null) {
			uninstallLog = new Log(UninstallerLog);
		}
		if (uninstallLog != null) {
			uninstallLog.write(msg);
		}
		if (debugging) {
			System.out.println(msg);
		}
	}

	public static void logError( String msg )
	{
		if (uninstallLog != null) {
			uninstallLog.write(msg);
		}
		ErrorLog.getLog().write(msg);
		if (debugging) {
			System.out.println(msg);
		}
	}

	public static void logError( Exception exception )
	{
		if (uninstallLog != null) {
			uninstallLog.write(exception);
		}
		ErrorLog.getLog().write(exception);
		if (debugging) {
			System.out.println(exception);
		}
	}

	public static void logError( Throwable throwable )
	{
		if (uninstallLog != null) {
			uninstallLog.write(throwable);
		}
		ErrorLog.getLog().write(throwable);
		if (debugging) {
			System.out.println(throwable);
		}
	}

	public static void logError( String msg, Exception e )
	{
		if (uninstallLog != null) {
			uninstallLog.write(msg);
			uninstallLog.write(e);
		}
		ErrorLog.getLog().write(msg);
		ErrorLog.getLog().write(e);
		if (debugging) {
			System.out.println(msg);
			System.out.println(e);
		}
	}

	protected void startUninstaller()
	{
		log("starting uninstaller thread");
		// Returns at once; the GUI is built and shown by the worker.
		new UninstallSwingWorker().execute();
	}

	protected boolean setup()
	{
		boolean setupOk = false;
		try {
			// create the final command if necessary
			if (OS.isMacOsX() || OS.isLinux() || OS.isSolaris()) {
				String appDir = getPropertyList().getProperty("applicationDirectory", "");
				String jvmInstallSubdir = getPropertyList().getProperty("jvmInstallSubdir", ".jre");
				// A final command is prepared only when the bundled JVM subdirectory (default
				// .jre) exists under the application directory.
				if ((new File(appDir, jvmInstallSubdir)).exists()) {
					// create uninstaller temp dir
					String tempDir = TempFiles.createTempSubdirectory("/tmp", ".uninstaller");
					// Falls back from /tmp to the default temp directory and then to the user's
					// home; if all three fail, no final command is stored and setup still
					// succeeds.
					if (tempDir == null) {
						tempDir = TempFiles.createTempSubdirectory(TempFiles.getDefaultTempDirectory(), ".uninstaller");
					}
					if (tempDir == null) {
						tempDir = TempFiles.createTempSubdirectory(System.getProperty("user.home", ""), ".uninstaller");
					}
					if (tempDir != null) {
						// extract the native uninstaller executable to the temp dir
						String fn = "JExpressUninstaller";
						String uninstaller = "";
						if (OS.isMacOsX()) {
							uninstaller = fn + "-mac.bin";
						} else if (OS.isLinux()) {
							uninstaller = fn + "-linux.bin";
						} else if (OS.isSolaris()) {
							uninstaller = fn + "-solaris.bin";
						} else {
							uninstaller = fn + ".bin";
						}
						if (getResourceAsFile(uninstaller, tempDir)) {
							// make the executable uninstaller executable
							File uninstallerExecutable = new File(tempDir, uninstaller);
							boolean chmodOk = UnixCommands.chmod("+x", uninstallerExecutable.getPath());
							log("made final uninstaller executable: " + chmodOk);

							// save the command to run when we exit the uninstaller
							List commandArgs = new Vector();
							commandArgs.add(uninstallerExecutable.getPath());
							commandArgs.add(appDir);
							commandArgs.add(jvmInstallSubdir);
							String[] args = Exec.getCommandAsStringArray(commandArgs);
							String command = "";
							// Arguments are quoted and joined with single spaces, so an app
							// directory such as "/opt/my app" stays one argument when
							// getCommandArgs splits the command again at exit.
							for (int i = 0; i < args.length; i++) {
								command += Exec.quoteArg(args[ i ]);
								command += ' ';
							}
							command = command.trim();
							// shutDown reads this property to decide both whether to keep the temp
							// files and what to start at exit.
							getPropertyList().setProperty("finalCommand ", command);
							log("final command: " + command);
						} else {
							log("unable to extract " + uninstaller);
						}
					}
				}
			}
			// Recorded only after the preparation above finishes without throwing, so
			// getUninstaller returns null before this point or after a failure.
			Uninstaller.uninstaller = this;
			setupOk = true;
		} catch (Throwable e) {
			// A missing class is reported on the console when silent and in a dialog otherwise;
			// other failures show a dialog only when not silent. In every failure case setup
			// returns false.
			if (e instanceof NoClassDefFoundError) {
				if (silentUninstall) {
					System.out.println("Missing class. See errors.log for more details");
				} else {
					new UserNotices().awtNoteError("Missing class. See errors.log for more details");
				}
				logError(e);
			} else {
				if (!silentUninstall) {
					new UserNotices().awtNoteError("Unable to start uninstaller. See errors.log for more details");
				}
				logError(e);
			}
		}
		return setupOk;
	}

	protected static Uninstaller getUninstaller()
	{
		return uninstaller;
	}

	protected void closeUninstaller()
	{
		// the exit code depends on whether the uninstall finished ok

		int exitCode = 0;
		try {
			// Exit code 0 only when uninstallOk is true; a missing flag or an exception while
			// reading it gives -1, which also skips the Windows marker and the final command.
			if (getPropertyList().getBooleanProperty("uninstallOk", false)) {
				exitCode = 0;
			} else {
				exitCode = -1;
			}
		} catch (Exception e) {
			exitCode = -1;
		}

		exit(exitCode);
	}

	protected boolean getResourceAsFile( String resource, String dir )
	{
		boolean result = false;
		try {
			// Extraction failures are logged, not thrown, so setup reads a false result as no
			// final command.
			result = FileSystem.getResourceAsFile(resource, dir);
			if (result) {
				log("gotResourceAsFile " + resource + " in " + dir);
			} else {
				log("unable to getResourceAsFile " + resource + " in " + dir);
			}
		} catch (Exception e) {
			logError(e);
		}
		return result;
	}

	/**
	 * Builds the GUI in doInBackground and shows it in done; done reads the gui field that
	 * doInBackground assigned, so it relies on that step having run first.
	 */
	private class UninstallSwingWorker extends SwingWorker
	{

		@Override
		public Object doInBackground()
		{
			// create the uninstaller gui
			gui = new UninstallerGUI(Uninstaller.this);
			Uninstaller.log("uninstaller gui instantiated");
			return new Object();
		}

		@Override
		public void done()
		{
			// show the frame, if the props indicate
			boolean showFrame = Uninstaller.getPropertyList().getBooleanProperty("showFrame", true);
			gui.initFrame(showFrame);
			Uninstaller.log("uninstaller gui thread launched");
		}
	}
}
