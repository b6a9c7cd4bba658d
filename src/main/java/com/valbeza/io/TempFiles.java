package com.valbeza.io;

import java.io.File;
import java.util.Vector;

/**
 * Keeps the default directory for temporary files and a list of the temporary files and
 * directories to delete when the program is done.
 *
 */
public class TempFiles {

	private static File defaultDirectory = null;
	/**
	 * Insertion order is kept so delete() can remove the files last added first. Duplicates are
	 * kept out by File.equals, which compares path names, so "a/../b" and "b" are separate
	 * entries.
	 */
	private static Vector files = new Vector();

	/** Returns the system's temporary directory. */
	public static String getDefaultTempDirectory() {
		return System.getProperty("java.io.tmpdir");
	}

	public static void setDefaultDirectory(File dir) {
		// null restores the system temporary directory as the default.
		defaultDirectory = dir;
	}

	public static void setDefaultDirectory(String dirname) {
		setDefaultDirectory(new File(dirname));
	}

	/**
	 * Returns the directory set with setDefaultDirectory, or the system's temporary directory
	 * if none was set.
	 */
	public static File getDefaultDirectory() {
		File dir = defaultDirectory;
		if (dir == null) {
			dir = new File(getDefaultTempDirectory());
		}
		return dir;
	}

	/** Returns the file of that name in the default directory. */
	public static File getFile(String name) {
		return new File(getDefaultDirectory(), name);
	}

	/** Adds a file or directory to delete later. */
	public static synchronized void add(File file) {
		if (!files.contains(file)) {
			files.add(file);
		}
	}

	/**
	 * Adds a file or directory to delete later. A relative pathname is taken as relative to the
	 * default directory.
	 */
	public static void add(String pathname) {
		File file = new File(pathname);
		if (!file.isAbsolute()) {
			// The path is resolved when it is added, so a later change of default directory does
			// not move it.
			file = new File(getDefaultDirectory(), pathname);
		}
		add(file);
	}

	/**
	 * Deletes the files added, the last added first, so a directory added before its files is
	 * empty by the time its turn comes. A directory that is not empty is left in place.
	 */
	public static synchronized void delete() {
		while (!files.isEmpty()) {
			File file = (File) files.remove(files.size() - 1);
			// The result is ignored. A file that cannot be deleted is dropped from the list
			// anyway.
			file.delete();
		}
	}

	/**
	 * Makes directory {name} in directory {parent}, or uses it if it is already there.
	 * @return the pathname of the directory, or null if it can't be made or written
	 */
	public static String createTempSubdirectory(String parent, String name) {
		String pathname = null;
		if (parent != null && parent.length() > 0) {
			File dir = new File(parent, name);
			// Also makes missing parents. Its result is ignored because it is false for an
			// existing directory; the checks below decide.
			dir.mkdirs();
			if (dir.isDirectory() && dir.canWrite()) {
				pathname = dir.getPath();
			}
		}
		return pathname;
	}
}
