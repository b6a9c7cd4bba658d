package com.valbeza.runtime;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

/**
 * Knows the Java runtime that launchers use: its home directory, version and
 * java executable, and builds and runs the command lines that start Java programs.
 * <P>Until setJavaHome names another one, the runtime is the running JVM.
 * <P>A command prefix is the start of a launcher's command line up to the main class:
 * the (quoted) java executable, any JVM parameters, the classpath switch and the
 * classpath, ending with a space, e.g. <code>/usr/lib/jvm/bin/java -Xmx64m -cp app.jar </code>.
 */
public class JRE {

  private static final String ClasspathSwitch = "-cp";
  private static final String Space = " ";

  /**
   * These are static, so one setJavaHome call changes the runtime for every launcher in this JVM.
   * Null or empty means the running JVM.
   */
  private static String javaHome = null;
  private static String javaVersion = null;

  /**
   * Sets the Java runtime that launchers use, e.g. one just installed.
   */
  public static void setJavaHome(String dir, String version) {
    javaHome = dir;
    javaVersion = version;
  }

  /**
   * @return the home directory of the Java runtime that launchers use
   */
  public static String getJavaHome() {
    String home = javaHome;
    if (home == null || home.length() <= 0) {
      home = System.getProperty("java.home", "");
    }
    return home;
  }

  /**
   * @return the version of the Java runtime that launchers use, e.g. "17.0.2"
   */
  public static String getJavaVersion() {
    String version = javaVersion;
    if (version == null || version.length() <= 0) {
      version = System.getProperty("java.version", "");
    }
    return version;
  }

  /**
   * @return the home directory of the running JVM, ending with a file separator
   */
  public static String getActiveJavaHome() {
    String home = System.getProperty("java.home", "");
    if (!home.endsWith(File.separator)) {
      home = home + File.separator;
    }
    return home;
  }

  /**
   * @return the switch that precedes the classpath on a java command line
   */
  public static String getClasspathSwitch() {
    return ClasspathSwitch;
  }

  /**
   * Same as getNativeExecutable(name, false).
   */
  public static String getNativeExecutable(String name) {
    return getNativeExecutable(name, false);
  }

  /**
   * Returns the full path of a java executable in the bin directory of getJavaHome().
   *
   * @param name the executable's name, or empty for java (javaw on Windows without a console);
   *             a full path is returned as it is
   * @param useConsole true if the program's output is shown in a console
   */
  public static String getNativeExecutable(String name, boolean useConsole) {
    String exe = name;
    if (exe == null || exe.length() <= 0) {
      // javaw starts without a console window, so it is the Windows default unless output should
      // show.
      exe = (OS.isWindows() && !useConsole) ? "javaw" : "java";
    }
    // The test ignores case, so "JAVA.EXE" does not become "JAVA.EXE.exe".
    if (OS.isWindows() && !exe.toLowerCase().endsWith(".exe")) {
      exe = exe + ".exe";
    }
    if (!new File(exe).isAbsolute()) {
      // For example, "java" with home /opt/jdk becomes /opt/jdk/bin/java on Linux.
      exe = new File(new File(getJavaHome(), "bin"), exe).getPath();
    }
    return exe;
  }

  /**
   * Builds a command prefix (see the class comment).
   *
   * @param jvmDir home of the Java runtime to use, or empty for getJavaHome()
   * @param classpath the classpath
   * @param jvmParameters parameters for the JVM, or empty
   * @param runAsAdmin not used here: elevation is up to the launcher that runs the command
   */
  public static String getCommandPrefix(String jvmDir, String classpath, String jvmParameters, boolean runAsAdmin) {
    String exe = getNativeExecutable("");
    if (jvmDir != null && jvmDir.length() > 0) {
      // Only the file name of the default executable is kept, so the java or javaw choice and the
      // .exe suffix carry over to jvmDir's bin directory.
      exe = new File(new File(jvmDir, "bin"), new File(exe).getName()).getPath();
    }
    String prefix = quote(exe) + Space;
    if (jvmParameters != null && jvmParameters.trim().length() > 0) {
      prefix = prefix + jvmParameters.trim() + Space;
    }
    // The trailing space lets the caller append the main class directly.
    return prefix + ClasspathSwitch + Space + quote(classpath) + Space;
  }

  /**
   * Returns the program that a launcher runs: the java executable of the command prefix
   * for a Java program, else the executable file itself, in installDir if not a full path.
   */
  public static String getExecutable(String installDir, boolean javaApp, boolean useConsole, String commandPrefix, String executableFile) {
    String exe;
    if (javaApp) {
      // getCommandArgs strips the quotes that getCommandPrefix added, so the first argument is the
      // bare executable path.
      List prefixArgs = Exec.getCommandArgs(commandPrefix);
      if (prefixArgs.isEmpty()) {
        exe = getNativeExecutable("", useConsole);
      }
      else {
        exe = (String) prefixArgs.get(0);
      }
    }
    else {
      exe = executableFile;
      if (!new File(exe).isAbsolute()) {
        exe = new File(installDir, exe).getPath();
      }
    }
    return exe;
  }

  /**
   * Returns the arguments that a launcher passes to getExecutable(): for a Java program
   * the rest of the command prefix, the main class and the command line arguments, else
   * only the command line arguments.
   */
  public static String getArguments(String installDir, boolean javaApp, boolean useConsole, String commandPrefix, String executableFile, String commandLineArguments) {
    String args = "";
    if (javaApp) {
      List prefixArgs = Exec.getCommandArgs(commandPrefix);
      // The loop starts at 1 to skip the executable. Each argument is quoted again because
      // splitting removed its quotes.
      for (int i = 1; i < prefixArgs.size(); i++) {
        args = args + quote((String) prefixArgs.get(i)) + Space;
      }
      args = args + executableFile;
    }
    if (commandLineArguments != null && commandLineArguments.length() > 0) {
      // trim drops the leading space left when args is still empty, as for a program that isn't
      // Java.
      args = (args + Space + commandLineArguments).trim();
    }
    return args;
  }

  /**
   * Adjusts the classpath of a command prefix to the directory dir that the command runs in:
   * with absolute true each relative entry becomes a full path in dir, else each full path in
   * dir becomes relative to it (so the directory can move and its name needs no quotes).
   *
   * @return the prefix with the adjusted classpath, or as it is if nothing changed
   */
  public static String adjustJreClasspath(String commandPrefix, String dir, boolean absolute) {
    String prefix = commandPrefix;
    List args = Exec.getCommandArgs(commandPrefix);
    // indexOf gives -1 when the switch is absent, which makes cpIndex 0 and fails the test below.
    // A switch as the last argument fails the size test.
    int cpIndex = args.indexOf(ClasspathSwitch) + 1;
    if (dir != null && dir.length() > 0 && cpIndex > 0 && cpIndex < args.size()) {
      Path base = Paths.get(dir).toAbsolutePath().normalize();
      String oldClasspath = (String) args.get(cpIndex);
      // split takes a regular expression; ":" and ";" have no special meaning in one.
      String[] entries = oldClasspath.split(File.pathSeparator);
      String classpath = "";
      for (int i = 0; i < entries.length; i++) {
        String entry = entries[i];
        // normalize removes "." and ".." parts. With dir /opt/app and absolute true, "./lib/a.jar"
        // becomes "/opt/app/lib/a.jar"; with absolute false, "/opt/app/lib/a.jar" becomes
        // "lib/a.jar".
        Path path = Paths.get(entry).normalize();
        if (absolute && !path.isAbsolute()) {
          entry = base.resolve(path).normalize().toString();
        }
        else if (!absolute && path.isAbsolute() && path.startsWith(base)) {
          // relativize of two equal paths gives an empty path, which would make an empty classpath
          // entry, hence ".".
          entry = base.equals(path) ? "." : base.relativize(path).toString();
        }
        classpath = classpath + (i > 0 ? File.pathSeparator : "") + entry;
      }
      // The prefix is rebuilt only on a change, so an unchanged one keeps its spacing and quoting.
      // A rebuilt one is in the standard form, ending with a space.
      if (!classpath.equals(oldClasspath)) {
        args.set(cpIndex, classpath);
        prefix = "";
        for (int i = 0; i < args.size(); i++) {
          prefix = prefix + quote((String) args.get(i)) + Space;
        }
      }
    }
    return prefix;
  }

  /**
   * Replaces the classpath entries "." and "./..." with installDir and the path in it.
   */
  public static String changeDotsToCurrentDirectory(String classpath, String installDir) {
    String[] entries = classpath.split(File.pathSeparator);
    String newClasspath = "";
    for (int i = 0; i < entries.length; i++) {
      String entry = entries[i];
      if (entry.equals(".")) {
        entry = installDir;
      }
      else if (entry.startsWith("." + File.separator)) {
        // substring(2) drops the "." and the separator: with installDir /opt/app, "./lib/a.jar"
        // becomes "/opt/app/lib/a.jar".
        entry = new File(installDir, entry.substring(2)).getPath();
      }
      newClasspath = newClasspath + (i > 0 ? File.pathSeparator : "") + entry;
    }
    return newClasspath;
  }

  /**
   * Changes the '/' and '\' file separators to this system's, leaving everything else,
   * including the path separators, as it is.
   */
  public static String convertOnlyFileSeparators(String path) {
    // On Unix a backslash inside a file name is turned into '/' as well.
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  /**
   * Starts a Java program in a new JVM without waiting for it to finish.
   *
   * @param programName the name shown for the program (Mac OS X dock), or empty
   * @param iconPathname the program's icon (Mac OS X dock), or empty
   * @param command the main class followed by any arguments
   * @param classpath the classpath, or null
   * @param jvmParameters parameters for the JVM, or null
   * @param dir the directory to start in
   * @param showOutputWindow true to keep the program's console (java rather than javaw)
   */
  public static void execJRE(String programName, String iconPathname, String command, String classpath, String jvmParameters, File dir, boolean showOutputWindow) throws Exception {
    Exec.start(getJavaCommand(programName, iconPathname, command, classpath, jvmParameters, showOutputWindow), dir);
  }

  /**
   * Runs a Java program in a new JVM, as execJRE does, and waits for it to finish.
   */
  public static void execApp(String programName, String iconPathname, String command, String classpath, String jvmParameters, File dir, boolean showOutputWindow) throws Exception {
    Exec.start(getJavaCommand(programName, iconPathname, command, classpath, jvmParameters, showOutputWindow), dir).waitFor();
  }

  private static String[] getJavaCommand(String programName, String iconPathname, String command, String classpath, String jvmParameters, boolean showOutputWindow) {
    List args = new Vector();
    args.add(getNativeExecutable("", showOutputWindow));
    // JVM options must come before the classpath and the main class; anything after the main class
    // goes to the program.
    if (OS.isMacOsX()) {
      if (programName != null && programName.length() > 0) {
        args.add("-Xdock:name=" + programName);
      }
      if (iconPathname != null && iconPathname.length() > 0) {
        args.add("-Xdock:icon=" + iconPathname);
      }
    }
    // A null or blank value gives an empty list and adds nothing.
    args.addAll(Exec.getCommandArgs(jvmParameters));
    if (classpath != null && classpath.length() > 0) {
      args.add(ClasspathSwitch);
      args.add(classpath);
    }
    args.addAll(Exec.getCommandArgs(command));
    return Exec.getCommandAsStringArray(args);
  }

  /**
   * Quotes a command line argument that holds white space.
   */
  private static String quote(String arg) {
    return Exec.hasWhiteSpace(arg) ? Exec.quoteArg(arg) : arg;
  }
}
