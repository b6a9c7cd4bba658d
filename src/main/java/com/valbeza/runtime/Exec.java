package com.valbeza.runtime;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Runs and launches commands, and splits and quotes command lines.
 * <P>A command line is split at white space outside quotes; a double or single
 * quoted part stays in one argument and loses its quotes, so
 * <code>"/opt/my app/run" -x</code> gives the two arguments
 * <code>/opt/my app/run</code> and <code>-x</code>. Backslashes are kept as they
 * are, so Windows paths pass unchanged.
 * <P>The started programs share this program's standard input, output and error.
 */
public class Exec {

  private static final char DoubleQuote = '"';
  private static final char SingleQuote = '\'';

  /**
   * Runs the command and waits for it to finish.
   */
  public static void runCommand(String[] commandArray) throws Exception {
    // The exit code from waitFor is dropped, so a command that fails raises no exception here;
    // only a failure to start it does.
    start(commandArray, null).waitFor();
  }

  /**
   * Splits the command line, runs it and waits for it to finish.
   */
  public static void runCommand(String command) throws Exception {
    runCommand(getCommandAsStringArray(command));
  }

  /**
   * Splits the command line, runs it in the directory dir and waits for it to finish.
   */
  public static void runCommand(String command, String dir) throws Exception {
    start(getCommandAsStringArray(command), new File(dir)).waitFor();
  }

  /**
   * Runs the command and waits for it to finish, as runCommand(String) does.
   */
  public static void execCommand(String command) throws Exception {
    runCommand(command);
  }

  /**
   * Runs a shell command line, e.g. one with a redirection like <code>&gt;results.log</code>,
   * in the directory dir and waits for it to finish. The line goes to /bin/sh, or to cmd.exe
   * on Windows.
   */
  public static void launchCommand(String command, String dir) throws Exception {
    String[] shellCommand;
    if (OS.isWindows()) {
      // The whole line goes to the shell as one argument, so the shell, not getCommandArgs, splits
      // it and handles quotes and redirections.
      shellCommand = new String[] { "cmd.exe", "/c", command };
    }
    else {
      shellCommand = new String[] { "/bin/sh", "-c", command };
    }
    start(shellCommand, new File(dir)).waitFor();
  }

  /**
   * Splits the command line and starts it without waiting for it to finish.
   */
  public static void startAppWithoutWaiting(String command) throws Exception {
    // The Process is dropped, and the program keeps running after this returns.
    start(getCommandAsStringArray(command), null);
  }

  /**
   * Splits a command line into its arguments, as described in the class comment.
   *
   * @return List of Strings, empty for a null or blank command
   */
  public static List getCommandArgs(String command) {
    List args = new Vector();
    if (command != null) {
      StringBuffer arg = new StringBuffer();
      boolean inArg = false;
      char quote = 0;
      for (int i = 0; i < command.length(); i++) {
        char c = command.charAt(i);
        // Inside quotes every character up to the same quote is kept, including white space and
        // the other kind of quote. An unclosed quote keeps the rest of the line in the argument.
        if (quote != 0) {
          if (c == quote) {
            quote = 0;
          }
          else {
            arg.append(c);
          }
        }
        else if (c == DoubleQuote || c == SingleQuote) {
          quote = c;
          // The argument counts as begun at the opening quote, so "" gives an empty argument.
          inArg = true;
        }
        else if (Character.isWhitespace(c)) {
          // A run of white space ends one argument and adds no empty ones.
          if (inArg) {
            args.add(arg.toString());
            arg.setLength(0);
            inArg = false;
          }
        }
        else {
          arg.append(c);
          inArg = true;
        }
      }
      // The last argument has no white space after it to end it.
      if (inArg) {
        args.add(arg.toString());
      }
    }
    return args;
  }

  /**
   * Splits a command line into its arguments, as getCommandArgs does.
   */
  public static String[] getCommandAsStringArray(String command) {
    return getCommandAsStringArray(getCommandArgs(command));
  }

  /**
   * @return the arguments in the list as an array
   */
  public static String[] getCommandAsStringArray(List commandArgs) {
    return (String[]) commandArgs.toArray(new String[commandArgs.size()]);
  }

  /**
   * Surrounds the argument with double quotes, unless it is quoted already,
   * so it stays one argument in a command line or script.
   */
  public static String quoteArg(String arg) {
    String quotedArg = arg;
    // The length test keeps a lone '"' from counting as both the opening and the closing quote.
    if (arg.length() < 2 || arg.charAt(0) != DoubleQuote || arg.charAt(arg.length() - 1) != DoubleQuote) {
      quotedArg = DoubleQuote + arg + DoubleQuote;
    }
    return quotedArg;
  }

  /**
   * @return true if the string holds a space, tab or other white space character
   */
  public static boolean hasWhiteSpace(String s) {
    boolean whiteSpace = false;
    for (int i = 0; i < s.length() && !whiteSpace; i++) {
      whiteSpace = Character.isWhitespace(s.charAt(i));
    }
    return whiteSpace;
  }

  /**
   * Starts the command in dir (the current directory if null).
   */
  static Process start(String[] commandArray, File dir) throws Exception {
    ProcessBuilder builder = new ProcessBuilder(commandArray);
    builder.directory(dir);
    // With inherited streams there are no pipes to drain, so waitFor cannot stall on a full output
    // buffer.
    builder.inheritIO();
    return builder.start();
  }
}
