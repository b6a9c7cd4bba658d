package com.valbeza.runtime;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.lang.LangUtilities;
import com.valbeza.util.PropertyList;

import java.io.File;

/**
 * Writes the properties file that a native launcher reads to start a Java program:
 * installDir/JExpress/&lt;programName&gt;.properties with the program name, the java
 * executable, its arguments, the start directory and the JVM version wanted.
 */
public class JavaLauncher {

  private static final String JExpressSubdir = "JExpress";
  private static final String PropertiesExtension = ".properties";

  /**
   * Writes the launcher's properties file.
   *
   * @param programName the program's (long) name, also the file's name
   * @param installDir where the program is installed
   * @param workingDir the directory to start in, saved when it isn't installDir
   * @param commandPrefix the java command up to the main class (see JRE)
   * @param executableFile the main class
   * @param commandLineArguments the program's arguments
   * @param jvmRequiredVersion the JVM version required, or empty
   * @param jvmMinVersion the lowest JVM version, or empty
   * @param jvmMaxVersion the highest JVM version, or empty
   */
  public static void createPropertiesFile(String programName, String installDir, String workingDir,
                                          String commandPrefix, String executableFile, String commandLineArguments,
                                          String jvmRequiredVersion, String jvmMinVersion, String jvmMaxVersion) {
    PropertyList properties = new PropertyList();
    properties.setProperty(JExpressConstants.JavaAppProgramName, programName);
    properties.setProperty(JExpressConstants.JavaAppExecutable,
                           JRE.getExecutable(installDir, true, false, commandPrefix, executableFile));
    properties.setProperty(JExpressConstants.JavaAppArguments, JExpressConstants.JavaAppStandardArguments
                           + JRE.getArguments(installDir, true, false, commandPrefix, executableFile, commandLineArguments));
    // Empty versions are left out of the file rather than saved as empty values.
    setVersion(properties, "jvmRequiredVersion", jvmRequiredVersion);
    setVersion(properties, "jvmMinVersion", jvmMinVersion);
    setVersion(properties, "jvmMaxVersion", jvmMaxVersion);
    // A start directory is saved only when it differs from installDir.
    if (workingDir != null && workingDir.length() > 0 && !workingDir.equals(installDir)) {
      properties.setProperty(JExpressConstants.JavaAppStartDir, workingDir);
    }

    File dir = new File(installDir, JExpressSubdir);
    File propertiesFile = new File(dir, programName + PropertiesExtension);
    // Failures are recorded with LangUtilities, not thrown, so callers learn of them only by
    // checking for an error.
    try {
      // The mkdirs result is ignored because it is false when the directory already exists.
      dir.mkdirs();
      properties.save(propertiesFile.getPath());
    }
    catch (Exception e) {
      LangUtilities.rememberError("Unable to create " + propertiesFile.getPath(), e);
    }
  }

  private static void setVersion(PropertyList properties, String name, String version) {
    if (version != null && version.length() > 0) {
      properties.setProperty(name, version);
    }
  }
}
