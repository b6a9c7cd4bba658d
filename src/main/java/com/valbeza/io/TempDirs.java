package com.valbeza.io;

import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.WindowsCommands;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Creates any missing directories of the structure specified by the provided <code>pathname</code>
 * or <code>file</code> argument.
 *
 */
public class TempDirs {

    private Log log = new Log("tempdirs");
    private Stack createdDirs = new Stack();

    /**
     * Creates any missing directories of the structure specified by the provided <code>pathname</code>
     * argument.
     *
     * @param pathname the structure to create
     */
    public TempDirs(String pathname) {
        this(new File(pathname));
    }

    /**
     * Creates any missing directories of the structure specified by the provided <code>file</code>
     * argument.
     *
     * @param base the structure to create
     */
    public TempDirs(File base) {

        logMessage("making any missing subdirectories: " + base);
        
        String filepath = base.getPath();
        // Empty segments are dropped by the tokenizer, so repeated separators are ignored. A
        // Windows drive prefix such as "C:" becomes the first, relative, segment.
        StringTokenizer tok = new StringTokenizer(filepath, File.separator);
        if (tok.hasMoreTokens()) {
            // Make any missing directories
            String t = tok.nextToken();
            String prefix = getDirPrefix(filepath);
            File dir = new File(prefix+t);
            logMessage("initial subdir: " + dir.getPath());
            if ( ! dir.exists()) {
                makeDir(dir);
            }
            while (tok.hasMoreTokens()) {
                t = tok.nextToken();
                dir = new File(dir, t);
                if (dir.exists()) {
                    logMessage("exists: " + dir.getPath());
                }
                else {
                    makeDir(dir);
                }
            }
        }
    }

    /**
     * Creates any missing directories of the structure specified by the provided <code>file</code>
     * argument and sets the specified permissions on each directory created.  e.g. if there were two
     * directories created we would execute ...
     *
     *   chmod permissions xxx/1
     *   chmod permissions xxx/1/2
     *
     * @param base the structure to create
     */
    public TempDirs(File base, String permissions) {
        // The path is made absolute first, so the chmod below applies to the full directory paths.
        this(base.getAbsolutePath(), permissions);
    }

    /**
     * Creates any missing directories of the structure specified by the provided <code>pathname</code>
     * argument and sets the specified permissions on each directory created.  e.g. if there were two
     * directories created we would execute ...
     *
     *   chmod permissions xxx/1
     *   chmod permissions xxx/1/2
     *
     * @param pathname the structure to create
     */
    public TempDirs(String pathname, String permissions) {
        this(pathname);

        // Only directories that this instance created get the permissions; directories that
        // already existed are left alone.
        Iterator i = createdDirs.iterator();
        while (i.hasNext()) {
            String dirPath = (String) i.next();
           
            if (OS.isUnix()) {
                UnixCommands.chmod(permissions, dirPath);
            } else {
                File dir = new File(dirPath);
                if (OS.isWindows()) {
                    // Build the options for changing the permissions, recursively for directories
                    List options = null; 
                    boolean recursive = false;
                    boolean validPermission = true;
                    boolean writable = false;
                    
                    if (dir.isDirectory()) {
                        recursive = true;
                    } 

                    String permission = permissions;
                    // From a four-digit mode such as "0755", only "755" is used.
                    if (permission.length() > 3) { 
                        // Use the last 3 digits only
                        permission = permission.substring(1);
                    }
                    for (int j = 0; j < permission.length() && validPermission; j++) {
                        try {
                            Integer p = Integer.valueOf(permission.substring(j, j + 1));
                            // Any digit of 6 or 7 grants write, for example in "755"; the
                            // directory is then made read-write with -r, and otherwise it is made
                            // read-only with +r.
                            if (p.intValue() > 5) {
                                writable = true;
                            }
                        } catch (Exception e) {
                            validPermission = false;
                        }
                    }
                    if (validPermission) {
                        options = new Vector();
                        if (writable) {
                            options.add("-r");
                        } else {
                            options.add("+r");  
                        }
                        if (recursive) {
                            options.add("/s");
                            options.add("/d");
                        }
                    }
                    
                    if (options != null && options.size() > 0) {
                        WindowsCommands.changePermissions(dirPath, options);
                    }           
                }
            }
        }
    }

    /**
     * Returns a List containing the pathnames of all of the directories
     * created, in the order they were created (from parent to child).
     */
    public List getCreatedDirs() {
        return createdDirs;
    }

    /**
     * Deletes the directories lower in the structure first.
     */
    public void delete() {
        // Popping the stack removes the deepest directories first, so each parent is already empty
        // when it is deleted. delete() on a directory that is not empty silently fails.
        while ( ! createdDirs.empty()) {
            String dirPath = (String) createdDirs.pop();
            File dir = new File(dirPath);
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    dir.delete();
                }
                else {
                    logMessage(dirPath + " is not a directory");
                }
            }
            else {
                logMessage(dirPath + " does not exist");
            }
        }
    }

    private String getDirPrefix(String filepath) {
        String prefix = "";
        if (filepath.startsWith(File.separator)) {
            // Absolute paths start with a separator
            prefix = File.separator;
        }
        return prefix;
    }

    private void makeDir(File newDir) {
        // The path is recorded even when mkdir fails, so delete() and chmod may meet directories
        // that do not exist.
        newDir.mkdir();
        createdDirs.push(newDir.getPath());
        logMessage("created: " + newDir.getPath());
    }
    
    private void logMessage(String msg) {
        log.write(msg);
    }
}
