package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Unix file and environment commands: permissions, links and the environment.
 * <P>A numeric mode is octal, as for the chmod command: "755", "0754".
 */
public class UnixCommands {

  private static final String PermissionLetters = "rwxrwxrwx";

  private static Log log = new Log(UnixOS.UnixOsLogFilename);

  /**
   * Sets the log these commands write to.
   */
  public static void setLog(Log newLog) {
    log = newLog;
  }

  /**
   * Changes the permissions of a file or directory, like the chmod command.
   *
   * @param mode an octal mode like "755" or "0754", or any mode the chmod command takes,
   *             e.g. "+x" or "-R 0755"
   * @param path the file or directory
   * @return true if the permissions were changed
   */
  public static boolean chmod(String mode, String path) {
    boolean ok = false;
    String m = mode.trim();
    try {
      // Only a plain 1 to 4 digit octal mode without setuid, setgid or sticky bits (07000) is set
      // directly. Modes like "4755", "+x" and "-R 0755" go to the chmod command instead.
      if (m.matches("[0-7]{1,4}") && (Integer.parseInt(m, 8) & 07000) == 0) {
        int bits = Integer.parseInt(m, 8);
        StringBuffer permissions = new StringBuffer();
        for (int i = 0; i < PermissionLetters.length(); i++) {
          // 0400 >> i steps from owner read (0400) down to others execute (01), one letter per
          // bit. For example, 0754 gives "rwxr-xr--".
          boolean set = (bits & (0400 >> i)) != 0;
          permissions.append(set ? PermissionLetters.charAt(i) : '-');
        }
        // File systems without POSIX permissions throw UnsupportedOperationException here, and the
        // catch turns that into false.
        Files.setPosixFilePermissions(Paths.get(path), PosixFilePermissions.fromString(permissions.toString()));
        ok = true;
      }
      else {
        List command = new Vector();
        command.add("chmod");
        command.addAll(Exec.getCommandArgs(m));
        command.add(path);
        // waitFor blocks until the command ends, and only exit status 0 counts as success.
        ok = (Exec.start(Exec.getCommandAsStringArray(command), null).waitFor() == 0);
      }
    }
    catch (Exception e) {
      log.write("unable to chmod " + mode + " " + path);
      log.write(e);
    }
    return ok;
  }

  /**
   * @return the mode of the file as the stat system call gives it (file type and permission
   *         bits, e.g. 0100755), or -1 if it can't be read
   */
  public static int getPermissions(String path) {
    int mode = -1;
    try {
      // Fails where the file system has no "unix" attribute view, leaving -1.
      mode = ((Integer) Files.getAttribute(Paths.get(path), "unix:mode")).intValue();
    }
    catch (Exception e) {
      log.write("unable to get the permissions of " + path);
      log.write(e);
    }
    return mode;
  }

  /**
   * Makes the directory and any missing parents, and gives the directory the permissions.
   *
   * @return true if the directory exists with the permissions
   */
  public static boolean mkdirs(String path, String permissions) {
    File dir = new File(path);
    // The result is ignored, and an already existing directory still passes because isDirectory is
    // checked. chmod runs only when the path is a directory.
    dir.mkdirs();
    return dir.isDirectory() && chmod(permissions, path);
  }

  /**
   * Links the file or directory existing under the name linked with a symbolic link,
   * like ln -s (a directory such as a Mac .app bundle can't be hard linked).
   *
   * @return true if the link was made
   */
  public static boolean ln(String existing, String linked) {
    boolean ok = false;
    try {
      // The link path comes first and the target second. This throws if linked already exists, but
      // existing need not exist, so a dangling link can be made.
      Files.createSymbolicLink(Paths.get(linked), Paths.get(existing));
      ok = true;
      log.write("linked " + existing + " to " + linked);
    }
    catch (Exception e) {
      log.write("unable to link " + existing + " to " + linked);
      log.write(e);
    }
    return ok;
  }

  /**
   * Same as ln.
   */
  public static boolean symbolicallyLinkFile(String existing, String linked) {
    return ln(existing, linked);
  }

  /**
   * @return the PATH environment variable, or an empty string if it isn't set
   */
  public static String getSystemPath() {
    String path = System.getenv("PATH");
    return path == null ? "" : path;
  }

  /**
   * @return the environment variables as "name=value" strings
   */
  public static String[] getEnvironment() {
    Map env = System.getenv();
    List environment = new Vector();
    for (Object name : env.keySet()) {
      // Entries follow the map's iteration order, which is not sorted.
      environment.add(name + "=" + env.get(name));
    }
    return Exec.getCommandAsStringArray(environment);
  }
}
