/*
 * Writes timestamped, thread-tagged lines to a log file named from the log name plus ".log",
 * opened for appending, and can echo each message to a status display and forward it to a second
 * Log. A log starts enabled only when its file already exists; the first message to an enabled log
 * opens the file, and disableLogging writes a closing message and closes it. The directory, flush
 * and temp-directory settings are static, so every Log shares them, and two of the constructors
 * overwrite the shared directory for later instances.
 */
package com.valbeza.io;

import com.valbeza.ui.TextDisplayable;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Basic Logging class.
 *
 */
public class Log {
	
	private static final String ExceptionMessage = "Exception: ";
	private static final boolean debugging = false;
	
	private static final String logSuffix = ".log";
	/**
	 * When set, every message is followed by forceWrite, which closes and reopens the file so the
	 * data is on disk before the next message.
	 */
	private static boolean alwaysFlush = false;
	
	private static boolean useTempDir = false;
	/**
	 * Shared by all instances: the directory-taking constructors replace it, and Log(String)
	 * reuses whatever was set last.
	 */
	private static File loggingDir = null;
	
	public static void setLogDir(String dirname) {
		loggingDir = new File(dirname);
	}
	public static String getLogDir() {
		String dirname = null;
		if (loggingDir != null) {
			dirname = loggingDir.getPath();
		}
		return dirname;
	}
	public static void setAlwaysFlush(boolean flush) {
		alwaysFlush = flush;
	}
	public static boolean getAlwaysFlush() {
		return alwaysFlush;
	}
	public static void setUseTempDirectory(boolean use) {
		useTempDir = use;
	}
	public static boolean getUseTempDirectory() {
		return useTempDir;
	}
	//--------------------------------------------------------
	
	public void end() {
		stopLogging();
	}
	//--------------------------------------------------------
	
	public synchronized void write(String s) {
		writeMessage(s);
	}

	public synchronized void write(Exception e) {
		logThrowable(e);
	}
	public synchronized void write(Throwable e) {
		logThrowable(e);
	}
	public synchronized void write(Throwable e, String msg) {
		write(msg);
		logThrowable(e);
	}
	public String getName() {
		return logName;
	}
	public boolean getLogging() {
		return logging;
	}
	public void setLogging(boolean logNow) {
		changeLoggingStatus(logNow);
	}
	public TextDisplayable getStatusDisplay() {
		return statusDisplay;
	}
	public void setStatusDisplay(TextDisplayable where) {
		statusDisplay = where; 
	}
	public Log getAlsoLogTo() {
		return log2;
	}
	public void setAlsoLogTo(Log log2) {
		this.log2 = log2;
	}
	public void startLogging() {
		enableLogging();
	}
	public void stopLogging() {
		disableLogging();
	}
	public void flush() {
		forceWrite();
	}
	//----------------------------------------------------------
	
	public boolean logFileExists() {
		File f = new File(logFilename);
		return f.exists();
	}
	private final void writeMessage(String s) {

		// Messages are dropped unless the log is enabled; an enabled log opens its file on the
		// first message, and if that open fails log2 and the status display still receive the
		// message.
		if (enabled) {
			if (!logging) {
				enableLogging();
			}
			
			if (logging || (log2 != null)) {
				writeData(s);
			}
			
			if (alwaysFlush) {
				forceWrite();
			}
			
			if (statusDisplay != null) {
				statusDisplay.displayText(s);
			}
		}
	}

	private final void writeData(String s) {
		
		// Each line is a GMT timestamp with milliseconds, ": ", the current thread's toString in
		// brackets, the message and the platform line separator.
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		df.setTimeZone(gmt);
		Date now = new Date();
		StringBuffer line = new StringBuffer(df.format(now));
		line.append(": ");

		// identify the thread
		line.append("[" + Thread.currentThread().toString() + "] ");

		line.append(s);
		line.append(System.getProperty("line.separator"));
		
		if (logging) {
			this.output(line.toString());
		}
		
		// The second log gets the bare message, not the decorated line, so it adds its own
		// timestamp and applies its own enabled check.
		if (log2 != null) {
			log2.write(s);
		}
	}
	/**
	 * Flushes by closing the file and reopening it positioned at its end, so later writes keep
	 * appending.
	 */
	private final void forceWrite() {
		if (enabled && logging) {
			try {
				out.close();
				out = new RandomAccessFile(new File(logFilename), "rw");
				out.seek(out.length());
			} catch (Exception e) {
				System.err.println(ExceptionMessage + e);
				e.printStackTrace();
			}
		}
	}
	private final File getDir() {
		File dir = null;
		if (useTempDir) {
			dir = TempFiles.getDefaultDirectory();
			debug("using temp dir " + dir);
		}
		// Falls back to the working directory, or "." if user.dir is unset, when the temp
		// directory is off, null or has an empty path.
		if (dir == null || dir.getPath().length() <= 0) {
			dir = new File(System.getProperty("user.dir", "."));
			debug("using user.dir " + dir);
		}
		return dir;
	}
	private final void initLog(String logName) {
		final String logSuffix = Log.logSuffix;
		this.logName = logName;

		// make a file name
		StringBuffer lfn = new StringBuffer(logName);
		// The suffix is added only when missing: "app" becomes "app.log", while "app.log" is kept
		// as is.
		if (!logName.endsWith(logSuffix)) {
			lfn.append(logSuffix);
		}

		File f = new File(loggingDir, lfn.toString());

		try {
			// getAbsolutePath can throw under a security manager, in which case the path as given
			// is kept.
			logFilename = f.getAbsolutePath();
			debug("initing absolute path for log " + logFilename);
		} catch (Exception e) {
			logFilename = f.getPath();
			debug("initing log " + logFilename);
		}
		// An existing file enables the log; a missing one disables it until setLogging(true) or
		// startLogging is called.
		boolean exists = logFileExists();
		changeLoggingStatus(exists);
		debug("log exists " + exists);
	}
	private final void changeLoggingStatus(boolean logNow) {
		if (logNow) {
			enabled = true;
		} else {
			disableLogging();
		}
	}
	private final void enableLogging() {
		if (!logging) {
			try {
				File f = new File(logFilename);
				// Mode "rw" creates the file if it is absent, and seeking to its length makes
				// writes append; the leading line separator sets each session apart.
				out = new RandomAccessFile(f, "rw");
				out.seek(out.length());
				logging = true;
				output(System.getProperty("line.separator"));
			} catch (IOException e) {
				System.err.println(ExceptionMessage + e);
				e.printStackTrace();
			}
			if (!logging) {
				try {
					out.close();
				} catch (Exception e) { }
			}
		}
	}
	private final void disableLogging() {
		if (logging) {
			// Logged while logging is still true so the closing line reaches the file; enabled is
			// cleared even if the file was never opened.
			writeMessage("Ended logging");
			try {
				out.close();
			} catch (IOException e) {
				System.err.println(ExceptionMessage + e);
				e.printStackTrace();
			}
			logging = false;
		}
		enabled = false;
	}
	private final void output(String s) {
		try {
			// writeBytes keeps only the low byte of each char, so characters above 255 are not
			// stored intact.
			out.writeBytes(s);
		} catch (IOException e) {
			System.err.println(ExceptionMessage + e);
			e.printStackTrace();
		}
	}

	private final void logThrowable(Exception e) {
		if (e != null) {
			// dump the throwable to a string
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			// inject the stack trace into the logger, one line at a time
			final String NewLine = "\r\n";
			// The delimiter set splits on either CR or LF and skips empty tokens, so each
			// stack-trace line becomes its own timestamped message through the synchronized write,
			// which this thread already holds.
			StringTokenizer st = new StringTokenizer(sw.toString(), NewLine);
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				write(s);
			}
			pw.close();
		}
	}
	private final void logThrowable(Throwable e) {
		if (e != null) {
			// dump the throwable to a string
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			// inject the stack trace into the logger, one line at a time
			final String NewLine = "\r\n";
			StringTokenizer st = new StringTokenizer(sw.toString(), NewLine);
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				write(s);
			}
			pw.close();
		}
	}
	private final void debug(String message) {
		if (debugging) {
			System.err.println("Log: " + message);
		}
	}

	//-----
	
	private String logName;
	private String logFilename;
	private RandomAccessFile out;
	
	private boolean logging;
	private boolean enabled;
	
	private TextDisplayable statusDisplay;
	
	private Log log2;
	
	private final void init() {
		log2 = null;
	}
	/**
	 * Sets the static directory, changing where any later Log(String) writes.
	 */
	public Log(String directory, String logName) {
		init();
		loggingDir = new File(directory);
		initLog(logName);
	}
  
	public Log(File directory, String logName) {
		init();
		if (directory != null && directory.getPath().length() > 0) {
			loggingDir = directory;
		} else {
			loggingDir = getDir();
		}
		initLog(logName);
	}
	
	/**
	 * Picks a directory only when none is shared yet, via getDir.
	 */
	public Log(String logName) {

		init();
		if (loggingDir == null) {
			loggingDir = getDir();
		}
		initLog(logName);
	}

}
