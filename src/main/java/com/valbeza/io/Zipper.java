package com.valbeza.io;

import com.valbeza.lang.TimeSharer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks zip files.
 *
 */
public class Zipper {

	/**
	 * Extracts every entry of the zip file into directory {dir}, making the directories needed.
	 */
	public static void unzipFilesToDirectory(String zipPathname, File dir) throws IOException {
		// A failure while opening the archive throws before the try, so there is nothing to close
		// in that case.
		ZipFile zipFile = new ZipFile(zipPathname);
		try {
			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// Zip entry names always use "/" as separator, so it is changed to the local
				// separator before the path is built.
				File file = new File(dir, entry.getName().replace('/', File.separatorChar));
				// The check runs before any directory or file is made for this entry, so a
				// rejected entry writes nothing; entries already extracted stay on disk.
				if (!GZipper.isWithinDirectory(dir, file)) {
					throw new IOException("Zip entry is outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					InputStream in = new ZipEntryInputStream(zipFile, entry);
					FileSystem.copyStreamToFile(in, file.getPath());
				}
				// Yields once per entry, so a large archive still gives other threads time.
				TimeSharer.yield();
			}
		} finally {
			// Closing the archive also ends any entry stream that is still open.
			zipFile.close();
		}
	}
}
