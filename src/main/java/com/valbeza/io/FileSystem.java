package com.valbeza.io;

import com.valbeza.lang.LangUtilities;
import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.TextDisplayable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * File system helpers: copying files, directory trees and streams, removing directory trees,
 * and getting class path resources as files or streams.
 *
 */
public class FileSystem {

	/**
	 * Each copy or CRC call allocates its own buffer of this many bytes, so calls never share one.
	 */
	private static final int BufferSize = 30000;

	/** Where the copy methods report the bytes written, if anyone is listening. */
	private static TextDisplayable textDisplay = null;

	/** Sets the object told of the bytes written by the copy methods, or null for none. */
	public static void setTextDisplay(TextDisplayable via) {
		textDisplay = via;
	}

	/**
	 * Copies file {from} to {to}. If {to} is an existing directory, the copy goes into it
	 * under the name of {from}. An existing file is overwritten in place, so it keeps its
	 * permissions.
	 */
	public static void copyFile(File from, File to) throws IOException {
		if (to.isDirectory()) {
			to = new File(to, from.getName());
		}
		// copyStreamToFile makes the parent directories of {to}, and closes the FileInputStream
		// even when the copy fails.
		copyStreamToFile(new FileInputStream(from), to.getPath());
	}

	public static void copyFile(String from, String to) throws IOException {
		copyFile(new File(from), new File(to));
	}

	/**
	 * Copies the directory tree {from} into directory {to}, merging it with what is there:
	 * missing directories are made and files of the same name are replaced.
	 */
	public static void copyDirectory(String from, File to) throws IOException {
		File fromDir = new File(from);
		// list() returns null both when {from} is missing and when it is not a readable directory,
		// so both cases throw here.
		String[] names = fromDir.list();
		if (names == null) {
			throw new FileNotFoundException("no such directory: " + from);
		}
		// The target is made before the loop, so an empty source still leaves an empty target
		// directory.
		to.mkdirs();
		for (int i = 0; i < names.length; i++) {
			File source = new File(fromDir, names[i]);
			File target = new File(to, names[i]);
			if (source.isDirectory()) {
				copyDirectory(source.getPath(), target);
			} else {
				copyFile(source, target);
			}
			TimeSharer.yield();
		}
	}

	public static void copyDirectory(String from, String to) throws IOException {
		copyDirectory(from, new File(to));
	}

	/**
	 * Deletes the directory and everything in it.
	 */
	public static void removeDirectory(File dir) {
		if (dir.isDirectory()) {
			String[] names = dir.list();
			// list() can return null for a directory that can't be read; then only the delete
			// below is tried.
			for (int i = 0; names != null && i < names.length; i++) {
				removeDirectory(new File(dir, names[i]));
				TimeSharer.yield();
			}
		}
		// This same call deletes plain files, which is how the recursion removes them. A failed
		// delete is ignored, so a directory that still holds something stays.
		dir.delete();
	}

	public static void removeDirectory(String dirname) {
		removeDirectory(new File(dirname));
	}

	/** Creates the file with no content, emptying it if it already exists. */
	public static void createEmptyFile(File file) throws IOException {
		new FileOutputStream(file).close();
	}

	/** Adds the content of file {from} to the end of file {to}, creating {to} if needed. */
	public static void appendFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to, true);
			try {
				copyStreams(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copies {in} to {out} up to the end of {in}; neither stream is closed.
	 */
	public static void copyStreams(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BufferSize];
		// The loop ends only at -1; a read that returns 0 writes nothing and reads again.
		int count = in.read(buffer);
		while (count >= 0) {
			out.write(buffer, 0, count);
			if (textDisplay != null) {
				// Reports the size of this chunk, not a running total: a 45000-byte copy reports
				// 30000, then 15000.
				textDisplay.displayProgress(count);
			}
			TimeSharer.yield();
			count = in.read(buffer);
		}
		out.flush();
	}

	/**
	 * Writes {in} to the file {pathname}, making its directory if needed, and closes {in}.
	 */
	public static void copyStreamToFile(InputStream in, String pathname) throws IOException {
		try {
			File file = new File(pathname);
			// The absolute form gives a bare name like "a.txt" the working directory as its
			// parent; the relative form would have none.
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			OutputStream out = new FileOutputStream(file);
			try {
				copyStreams(in, out);
			} finally {
				out.close();
			}
		} finally {
			// {in} is closed even when the directory or the output file can't be made.
			in.close();
		}
	}

	/** Returns the CRC-32 of the file's content, as a zip entry holds it. */
	public static long getCrc(File file) throws IOException {
		CRC32 crc = new CRC32();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[BufferSize];
			int count = in.read(buffer);
			while (count >= 0) {
				crc.update(buffer, 0, count);
				count = in.read(buffer);
			}
		} finally {
			in.close();
		}
		// The unsigned 32-bit CRC is held in a long, so it is never negative; an empty file gives
		// 0.
		return crc.getValue();
	}

	/**
	 * Reads until {buffer} is full or the stream ends. Returns the number of bytes read, or -1
	 * when the stream had already ended.
	 */
	public static int read(BufferedInputStream in, byte[] buffer) throws IOException {
		int total = 0;
		int count = 0;
		// read may return fewer bytes than asked, so it is called until the buffer is full or -1
		// comes back.
		while (total < buffer.length && count >= 0) {
			count = in.read(buffer, total, buffer.length - total);
			if (count > 0) {
				total += count;
			}
		}
		// A short final block returns its length, and -1 comes only on the next call. For example,
		// 45000 bytes read into a 30000-byte buffer give 30000, then 15000, then -1.
		if (total == 0 && count < 0) {
			total = -1;
		}
		return total;
	}

	/**
	 * Returns true if no file can be made in the directory, or it is not a directory.
	 */
	public static boolean isDirWriteProtected(String dirname) {
		boolean writeProtected = true;
		File dir = new File(dirname);
		if (dir.isDirectory()) {
			try {
				// Writability is tested by making and deleting a real file; any IOException counts
				// as write protected.
				File probe = File.createTempFile("jex", ".tmp", dir);
				probe.delete();
				writeProtected = false;
			} catch (IOException e) {
				writeProtected = true;
			}
		}
		return writeProtected;
	}

	/** Returns true if the directory is a file system root, such as "/" or "C:\". */
	public static boolean isRootDirectory(File dir) {
		File file;
		try {
			// The canonical form resolves "..", so "/tmp/.." counts as a root; the absolute form
			// is the fallback.
			file = dir.getCanonicalFile();
		} catch (IOException e) {
			file = dir.getAbsoluteFile();
		}
		return file.getParentFile() == null;
	}

	/**
	 * Returns the named data file from a DataFinder directory, else the class path resource,
	 * else null.
	 */
	public static InputStream getResourceAsStream(String name) {
		// "data\a.txt" becomes "/data/a.txt"; a name already starting with "/" keeps a single
		// slash.
		String resourceName = name.replace('\\', '/');
		return LangUtilities.getResourceAsStream(resourceName.startsWith("/") ? resourceName : "/" + resourceName);
	}

	/**
	 * Returns the named file from the working directory, else from a DataFinder directory or
	 * the class path, else null.
	 */
	public static InputStream getFileStream(String name) throws IOException {
		InputStream in = null;
		File file = new File(name);
		// isFile is used, so a directory of that name falls through to the resource lookup.
		if (file.isFile()) {
			in = new FileInputStream(file);
		} else {
			in = getResourceAsStream(name);
		}
		return in;
	}

	/**
	 * Writes the resource {name} (see getResourceAsStream) to a file. {dir} is the directory
	 * to write it in, or the pathname of the file itself when it is not an existing directory;
	 * when null the file is {name} in the working directory.
	 * @return false if there is no such resource
	 */
	public static boolean getResourceAsFile(String name, String dir) throws IOException {
		boolean ok = false;
		InputStream in = getResourceAsStream(name);
		if (in != null) {
			File file;
			if (dir == null) {
				// A name with directories, such as "conf/a.txt", gets those directories made under
				// the working directory.
				file = new File(name);
			} else if (new File(dir).isDirectory()) {
				file = new File(dir, name);
			} else {
				file = new File(dir);
			}
			copyStreamToFile(in, file.getPath());
			ok = true;
		}
		return ok;
	}

	/**
	 * Makes sure the file {name} exists: if it doesn't, the resource of that name is written
	 * to it, its line endings made the platform's if it is a text file.
	 * @return false if the file is missing and there is no such resource
	 */
	public static boolean getFile(String name) throws IOException {
		// exists() is also true for a directory, which then counts as present.
		boolean ok = new File(name).exists();
		if (!ok) {
			InputStream in = getResourceAsStream(name);
			if (in != null) {
				// This calls the two-argument overload, which closes the stream.
				ok = getFile(name, new LineEndingInputFilter(name, in));
			}
		}
		return ok;
	}

	/**
	 * Writes {in} to the file {name} and closes {in}.
	 */
	public static boolean getFile(String name, InputStream in) throws IOException {
		copyStreamToFile(in, name);
		// Always true; a failure comes out as an IOException instead.
		return true;
	}
}
