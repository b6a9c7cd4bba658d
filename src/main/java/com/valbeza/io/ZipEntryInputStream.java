package com.valbeza.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the content of one entry of a zip file. Closing it leaves the zip file open.
 *
 */
public class ZipEntryInputStream extends FilterInputStream {

	/**
	 * The entry stream belongs to zipFile, so it works only while zipFile stays open, and closing
	 * zipFile ends it as well.
	 */
	public ZipEntryInputStream(ZipFile zipFile, ZipEntry entry) throws IOException {
		super(zipFile.getInputStream(entry));
	}
}
