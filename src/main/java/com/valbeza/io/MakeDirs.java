/*
 * Creates a directory path one level at a time from the top down, recording in a list every
 * directory it actually made and logging each step to the "makedirs" log. The list lives on the
 * instance, so it grows across calls. The permission variant first runs this walk, then uses a
 * Unix helper, or on other systems File.mkdirs plus, on Windows, a read-only attribute change
 * derived from the permission digits.
 */
package com.valbeza.io;

import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.WindowsCommands;

import java.io.File;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * MakeDirs is a helper for creating a directory path.
 *
 */
public class MakeDirs {

  private Log log;
  private List createdDirs;
  
  /**
   * Creates any missing directories in the path.
   */  
  public void mkdirs(String dir) {
    mkdirs(new File(dir));
  }

  /**
   * Creates each missing directory of dirPath in turn, from the top down,
   * and records the ones it made.
   */
  public void mkdirs(File dirPath) {

    logMessage("making any missing subdirectories: " + dirPath);
    
    String dir = dirPath.getPath();
    // Separators are dropped and empty parts skipped, so getDirPrefix restores a leading root:
    // "/a/b" yields tokens "a" and "b", giving "/a" and then "/a/b".
    StringTokenizer tokens = new StringTokenizer(dir, File.separator);
    if (tokens.hasMoreTokens()) {
      String subdirName = tokens.nextToken();
      File subdir = new File(getDirPrefix(dir) + subdirName);
      logMessage("initial subdir: " + subdir.getPath());
      boolean ok = createSubdir(subdir);
      // Stops at the first level that cannot be made; deeper levels are not tried.
      while ((tokens.hasMoreTokens()) && ok) {
        subdirName = tokens.nextToken();
        subdir = new File(subdir, subdirName);
        ok = createSubdir(subdir);
      }
    }
    logMessage("   ok: " + dirPath.exists());
  }

  /**
   * On Unix this function also
   * creates all of the missing parent directories of dir with the
   * specified permissions.
   */
  public void mkdirs(File dirPath, String permissions) {
    mkdirs(dirPath.getAbsolutePath(), permissions);
  }
  
  public boolean mkdirs(String dirPath, String permissions) {
    mkdirs(dirPath);
    boolean ok;
      if (OS.isUnix()) {
      ok = UnixCommands.mkdirs(dirPath, permissions);
    } else {
      File dirFile = new File(dirPath);
      ok = dirFile.mkdirs();
      if (OS.isWindows()) {
        List args = new Vector();
        boolean writeable = false;
        boolean directory = dirFile.isDirectory();
        boolean goodPermissions = true;
        String p = permissions;
        // A four-character mode drops its first digit, so "0755" is read as "755".
        if (p.length() > 3) {
          p = p.substring(1);
        }
        for (int i=0; (i<p.length()) && goodPermissions; i++) {
          try {
            int d = Integer.valueOf(p.substring(i, i + 1));
            // A digit of 6 or 7 includes the write bit: "755" counts as writeable and gives "-r",
            // while "555" gives "+r".
            if (d > 5) {
              writeable = true;
            }
          } catch (Exception e) {
            // A non-digit stops the scan and leaves args empty, so no permission change runs and
            // ok stays the File.mkdirs result.
            goodPermissions = false;
          }
        }
        if (goodPermissions) {
          if (writeable) {
            args.add("-r");
          } else {
            args.add("+r");
          }
          if (directory) {
            args.add("/s");               // recursive
            args.add("/d");               // subdirs also
          }
        }
        if (args.size() > 0) {
          ok = WindowsCommands.changePermissions(dirPath, args);
        }
      }
    }
    return ok;
  }
  /**
   * Returns the instance's own list, holding paths created by every mkdirs call so far.
   */
  public List getCreatedDirs() {
    return createdDirs;
  }
  //--------------------------------------------------------------

  private final boolean createSubdir(File subdir) {
    boolean ok = true;
    // Directories that already exist count as success but are not recorded as created.
    if (subdir.exists()) {
      logMessage("exists: " + subdir.getPath());
    } else {
      subdir.mkdir();
      // Success is judged by exists() after mkdir, so a directory that appears by any means still
      // counts as created.
      if (subdir.exists()) {
        ok = true;
        createdDirs.add(subdir.getPath());
        logMessage("created: " + subdir.getPath());
      } else {
        ok = false;
        logMessage("unable to make " + subdir.getPath());
      }
    }
    return ok;
  }
  private final String getDirPrefix(String dir) {
    String prefix = "";
    if (dir.startsWith(File.separator)) {
      prefix = File.separator;
    }
    return prefix;
  }
  private final void logMessage(String msg) {
    log.write(msg);
  }
  //--------------------------------------------------------------

  private final void init() {
    log = new Log("makedirs");
    createdDirs = new Vector();
  }
	public MakeDirs() {
    init();
  }
}
