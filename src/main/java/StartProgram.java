import com.valbeza.JExpress.Updater.CustomUpdater;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.ui.UiPopups;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;

/**
 * Wizard panel that launches the application in a new JVM and then exits this process. It picks
 * the java path, classpath separators and native library path per OS. Before that it swaps in a
 * pending updater jar if one exists.
 */
public class StartProgram extends WizardPanel implements UpdatePropertyNames {
	
	// Private Fields
	private CustomUpdater m_customUpdater = new CustomUpdater();
	private String m_dataDir = "sr_data";
	private String m_jexpressDir = "JExpress";
	private String m_topDirectory;
	
	/**
	 * Creates a new update controller.
	 */
	public StartProgram(PropertyList properties, Log errorLog) {
		// Super
		super(properties, errorLog);
		// Allow a custom panel
		setLayout(new BorderLayout());
		JLabel notice = null;
		// Announce that the library paths are being adjusted.
		String resourceString = m_customUpdater.getLocalizedString("updatingClasspath");
		if (resourceString!=null) {
			notice = new JLabel(resourceString, JLabel.CENTER);
		} else {
			notice = new JLabel("Adjusting library paths for OS...", JLabel.CENTER);
		}
		add(notice);
	}
	
	/**
	 * Rewrites separators for the current OS, e.g. "lib\a.jar;lib\b.jar" becomes
	 * "lib/a.jar:lib/b.jar" on Linux or Mac. It returns null on any other OS, and a null input
	 * throws.
	 */
	private String convertClassPath(String userClassPath) {
		String newClassPath = null;
		if (isLinux()) {
			newClassPath = userClassPath.replaceAll(";", ":");
			newClassPath = newClassPath.replaceAll("\\\\", "/");
		} else if (isMac()) {
			newClassPath = userClassPath.replaceAll(";", ":");
			newClassPath = newClassPath.replaceAll("\\\\", "/");
		} else if (isWindows()) {
			newClassPath = userClassPath.replaceAll(":", ";");
			newClassPath = newClassPath.replaceAll("/", "\\\\");
		}
		return newClassPath;
	}
	
	/**
	 * Linux and Windows use the bundled JRE under programDir, while Mac relies on java from the
	 * PATH. It returns null on any other OS.
	 */
	private String getJavaPath() {
		String pathToJava = null;
		String applicationDirectory = getPropertyList().getProperty("programDir", "");
		if (isLinux()) {
			pathToJava = applicationDirectory+File.separator+"sr_data"+File.separator+"linux"+File.separator+"jre"+File.separator+"bin"+File.separator+"java";
		} else if (isMac()) {
			pathToJava = "java";
		} else if (isWindows()) {
			// javaw.exe starts the program without a console window.
			pathToJava = applicationDirectory+File.separator+"sr_data"+File.separator+"windows"+File.separator+"jre"+File.separator+"bin"+File.separator+"javaw.exe";
		}
		return pathToJava;
	}
	
	/**
	 * Splits the command line and quotes each argument that contains whitespace before rejoining
	 * it. The child is started without waiting for it. The log writer must not be null here.
	 */
	private void runProgram(String commandLine, PrintWriter logFileWriter) throws Exception {
		String[] commands = com.valbeza.runtime.Exec.getCommandAsStringArray(commandLine);
		logFileWriter.println("Converted command line arguments to array.");
		logFileWriter.flush();
		StringBuffer commandBuffer = new StringBuffer();
		for (String command : commands) {
			String currArg = command;
			if (com.valbeza.runtime.Exec.hasWhiteSpace(command)) {
				currArg = com.valbeza.runtime.Exec.quoteArg(command);
			}
			logFileWriter.println("Adding argument: "+currArg);
			logFileWriter.flush();
			if (commandBuffer.length()>0) {
				commandBuffer.append(" ").append(currArg);
			} else {
				commandBuffer.append(currArg);
			}
		}
		logFileWriter.println("Running: "+commandBuffer.toString());
		logFileWriter.flush();
		com.valbeza.runtime.Exec.startAppWithoutWaiting(commandBuffer.toString());
		logFileWriter.println(commandBuffer.toString()+" started.");
		logFileWriter.flush();
	}
	
	/**
	 * When the old library path setting is found, everything from it onward is cut and the
	 * OS-specific setting is appended. The cut keeps the preceding "-D", e.g. "-Xmx256m
	 * -Djava.library.path=./sr_data/shared_libs/" becomes "-Xmx256m
	 * -Djava.library.path=./sr_data/shared_libs/linux". Anything after the old setting is dropped.
	 * Without the old setting, the new one is appended with its own "-D".
	 * It returns null on an unrecognized OS.
	 */
	private String getJVMParams(PrintWriter logFileWriter) {
		String retval = null;
		// Get the jvm args
		String jvmParam = getPropertyList().getProperty("installJvmParameters");
		logFileWriter.println("Jvm Parameters: "+jvmParam);
		// Remove the existing shared libs parameter
		int libPathIndex = jvmParam.indexOf("java.library.path=./sr_data/shared_libs/");
		if (libPathIndex!=-1) {
			jvmParam = jvmParam.substring(0, libPathIndex);
		} else {
			// Without the old setting there is no "-D" to keep, so the new setting gets its own.
			jvmParam = jvmParam + " -D";
		}
		logFileWriter.println("Jvm Parameters after substring: "+jvmParam);
		// Re-add the new shared libs parameter
		StringBuffer jvmParams = new StringBuffer(jvmParam);
		logFileWriter.println("Jvm Parameters intermediate: "+jvmParams.toString());
        boolean osRecognized = true;
        if (isLinux()) {
        	jvmParams.append("java.library.path=./sr_data/shared_libs/linux");
        } else if (isMac()) {
        	// The Mac menu name property is added only if it is not already present. It then takes
        	// the kept "-D", and the library path gets its own.
        	if (jvmParam.indexOf("apple.mrj")==-1) {
				jvmParams.append("com.apple.mrj.application.apple.menu.about.name=TideScope -Djava.library.path=./sr_data/shared_libs/mac");
			} else {
				jvmParams.append("java.library.path=./sr_data/shared_libs/mac");
			}
        } else if (isWindows()) {
        	jvmParams.append("java.library.path=./sr_data/shared_libs/windows");
        } else {
        	osRecognized = false;
		}
        if (osRecognized) {
			retval = jvmParams.toString();
		}
		return retval;
	}
	
	/**
	* @see NamedPanel#setActive
	*/  
	@Override
	public void setActive(boolean active) {
		PrintWriter logFileWriter = null;
		try {
			// Opened before the active check so that both branches can log.
			logFileWriter = new PrintWriter(new BufferedWriter(new FileWriter(m_dataDir+File.separator+"logs"+File.separator+"startProgram.log", true)),true);
			logFileWriter.println("Hi");
		} catch (IOException ex) {
			// Log into memory instead
			logFileWriter = new PrintWriter(new StringWriter());
		}
		if (active) {
			// Check if there is a new JExpressUpdater.jar and install it if so
			installNewJar();
			try {
				// Get the path to java, the user class path, and jvm params
				String pathToJava = getJavaPath();
				String userClassPath = convertClassPath(getPropertyList().getProperty("installUserClasspath"));
				String jvmParams = getJVMParams(logFileWriter);
				if (jvmParams!=null) {
					logFileWriter.println("Jvm Parameters final: "+jvmParams);
					StringBuffer commandLine = new StringBuffer(pathToJava);
					commandLine.append(" ").append(jvmParams);
					commandLine.append(" -cp ").append(userClassPath);
					commandLine.append(" ").append(getPropertyList().getProperty("programClass"));
					// Passes programArg0 up to programArg9 in order, stopping at the first missing
					// one.
					for (int li=0; li<10; li++) {
						String arg = getPropertyList().getProperty("programArg"+li);
						if (arg!=null) {
							commandLine.append(" ").append(arg);
						} else {
							break;
						}
					}
					// Run the jvm
					runProgram(commandLine.toString(), logFileWriter);
					// This process ends right after starting the child, so the finally block does
					// not run.
					System.exit(0);
				} else {
					logFileWriter.println("OS not recognized.");
				}
			} catch (RuntimeException ex) {
				if (logFileWriter!=null) {
					if (ex!=null) {
						ex.printStackTrace(logFileWriter);
					}
				}
				// Runtime exceptions are logged and rethrown, while checked ones are only logged.
				throw ex;
			} catch (Exception ex) {
				if (logFileWriter!=null) {
					if (ex!=null) {
						ex.printStackTrace(logFileWriter);
					}
				}
			} finally {
				if (logFileWriter!=null) {
					logFileWriter.flush();
					logFileWriter.close();
				}
			}
		} else {
			if (logFileWriter!=null) {
				logFileWriter.println("StartProgram module not active.");
			}
		}
		if (logFileWriter!=null) {
			try {
				logFileWriter.close();
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				// Ignore
			}
		}
	}
	
	/**
	 * @see NamedPanel#getName
	 */  
	@Override
	public String getName() {
		return "StartProgram";
	}
	
	/**
	 * If NewJExpressUpdater.jar is present, this deletes the old backup and asks for a restart. It
	 * then hands the jar swap to a separate JVM running FileUtils and exits.
	 */
	private void installNewJar() {
		PrintWriter logFileWriter = null;
		try {
			logFileWriter = new PrintWriter(new BufferedWriter(new FileWriter(m_dataDir+File.separator+"logs"+File.separator+"installJar.log", true)),true);
			logFileWriter.println("Hi");
		} catch (IOException ex) {
			// Log into memory instead
			logFileWriter = new PrintWriter(new StringWriter());
		}
		try {
			String currDirectory = System.getProperty("user.dir")+File.separator+m_jexpressDir;
			if (logFileWriter!=null) {
				logFileWriter.println("Trying to process: "+currDirectory);
			}
			// Try and install the new version
			String jexJar = currDirectory+File.separator+"JExpressUpdater.jar"; 
			String newJexJar = currDirectory+File.separator+"NewJExpressUpdater.jar";
			if (logFileWriter!=null) {
				logFileWriter.println("jexJar: "+jexJar+", newJexJar: "+newJexJar);
			}
			File newUpdater = new File(newJexJar);
			if (newUpdater.exists()) {
				// Move the new JExpress to the old JExpress.
				if (logFileWriter!=null) {
					logFileWriter.println("Found NewJExpressUpdater.jar.  Installing into place. ");
				}
				// First delete the backup, then back up current, then replace with new.
				String oldJexJar = currDirectory+File.separator+"JExpressUpdater.jar.bu"; 
				File backupFile = new File(oldJexJar);
				if (backupFile.exists()) {
					if (logFileWriter!=null) {
						logFileWriter.println("Deleting "+oldJexJar);
					}
					backupFile.delete();
				}
				// Prompt for exiting the program.
				String prompt = "Please restart the TideScope Viewer.";
				String ok = "OK";
				String resourceString = m_customUpdater.getLocalizedString("RestartMessage");
				if (resourceString!=null && resourceString.length()>0) {
					prompt = resourceString;
				}
				resourceString = m_customUpdater.getLocalizedString("Ok");
				if (resourceString!=null) {
					ok = resourceString;
				}
				if (logFileWriter!=null) {
					logFileWriter.println("Prompting for shutdown and restart. (Prompt=\""+prompt+"\", OK=\""+ok+"\")");
				}
				UiPopups.note(prompt, ok);
				if (logFileWriter!=null) {
					logFileWriter.println("Turned off StartProgram");
				}
				// Turn off starting the program since now the updater jar will be replaced.
				setEnabledNamedPanel("StartProgram", false);
				// Setup the parameters for the updater.
				StringBuffer commandLine = new StringBuffer(getJavaPath());
				// The arguments are passed as current, backup, new, then current again; FileUtils
				// decides what each position means.
				commandLine.append(" -cp ./sr_data/sr_libs/sr_common.jar");
				commandLine.append(" com.tortelix.common.FileUtils");
				commandLine.append(" ").append(jexJar);
				commandLine.append(" ").append(oldJexJar);
				commandLine.append(" ").append(newJexJar);
				commandLine.append(" ").append(jexJar);
				// Start the program
				runProgram(commandLine.toString(), logFileWriter);
				// Exits so that the updater jar can be replaced while this JVM is no longer
				// running.
				System.exit(0);
			} else {
				if (logFileWriter!=null) {
					logFileWriter.println("NewJExpressUpdater.jar did not exist.");
				}
			}
			if (logFileWriter!=null) {
				logFileWriter.close();
			}
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			// Ignore
		}
	}
	
}
