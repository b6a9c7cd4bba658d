/*
 * Writes and reads gzip-compressed tar archives with the Ant tar classes. For archiving,
 * archiveDirectory lists one directory's children, sets baseDir to that directory and calls
 * archiveFiles, which opens a tar-over-gzip stream. tarFiles then walks directories depth first,
 * and tarFile writes each entry named relative to baseDir, optionally hex-encoded as UTF-8 behind
 * "__utf8__". For extracting, unarchiveAllFiles hands each entry to untarFile, which decodes the
 * name, rejects paths outside the target, writes the data and optionally applies the mode and
 * modification time. File counts and sizes accumulate across archiving calls on one instance, and
 * log messages go to gzipper.log.
 */
package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.HexString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.apache.tools.tar.TarOutputStream;

public class GZipper {

	private static final int BUFFER_SIZE = 8192;

	private static final Log gzipLog = new Log("gzipper.log");


	public GZipper()
	{
		super();
		totalFiles = 0;
		uncompressedTotalFilesize = 0;
		logMsg("debugging " + debugging);
	}

	/**
	 * encodeFilenames decides whether encodeEntryName hex-encodes entry names. The field defaults
	 * to true.
	 */
	public GZipper(boolean encodeFilenames)
	{
		encodingNames = encodeFilenames;
		logMsg("encoding names: " + encodingNames);
	}

	public void setBaseDirectory(File baseFile)
	{
		setBaseDirectory(baseFile.getPath());
	}

	/**
	 * The trailing separator lets tarFile cut the prefix with substring, so base "/data" becomes
	 * "/data/" and "/data/a.txt" becomes "a.txt".
	 */
	public void setBaseDirectory(String theDirectory)
	{
		baseDir = theDirectory;
		if (!baseDir.endsWith(File.separator)) {
			baseDir = baseDir + File.separator;
		}
	}


	public void archiveDirectory(File aDirectory, File archiveName, boolean storePermissions) throws Exception
	{
		archiveDirectory(aDirectory.getPath(), archiveName.getPath(), storePermissions);
	}

	public void archiveDirectory(String aDirectory, String archiveFilename, boolean storePermissions) throws Exception
	{
		logMsg("archiveDirectory: " + aDirectory);
		List filenamesToArchive = new Vector();

		File dir = new File(aDirectory);
		String [] myFiles = dir.list();
		for (int p=0; p<myFiles.length; p++) {
			TimeSharer.yield();
			String filename = myFiles[p];
			File file = new File(dir, filename);
			filenamesToArchive.add(file.getPath());
		}

		// An empty directory produces no archive file at all.
		if (filenamesToArchive.size()>0) {
			setBaseDirectory(aDirectory);
			archiveFiles(filenamesToArchive, archiveFilename, storePermissions);
		}
	}

	public void archiveFiles(List namesList, String archiveName, boolean storePermissions) throws Exception
	{
		archiveFiles(namesList, new File(archiveName), storePermissions);
	}

	public void archiveFiles(List filenamesToArchive, File archiveName, boolean storePermissions) throws Exception
	{
		logMsg("archiveFiles");
		TarOutputStream tout = null;
		try {
			tout = new TarOutputStream(
				new GZIPOutputStream(
				new BufferedOutputStream(
				new FileOutputStream(archiveName))));
			tout.setDebug(debugging);
			// GNU long-name mode is needed because encoded names grow quickly. A 50-byte name
			// becomes 8 + 100 = 108 characters, past the 100-character header name field.
			tout.setLongFileMode(TarOutputStream.LONGFILE_GNU);
			tarFiles(filenamesToArchive, tout, storePermissions);
		} catch (Exception myException) {
			String message = "Problem creating TAR: " + myException.getMessage();
			logMsg(message);
			log(myException);
			// The original exception is kept as the cause, and the message carries the detail.
			throw new Exception(message, myException);
		} finally {
			try {
				// tout is still null if opening the stream failed. The exception that close then
				// raises is swallowed along with any close error.
				tout.close();
			} catch (Exception ignored) {
			}
		}
	}

	public void unarchiveAllFiles(String tarGzfileName, File parentDir) throws Exception
	{
		logMsg("opening: " + tarGzfileName);

		FileInputStream fis = new FileInputStream(tarGzfileName);
		TarInputStream tin = null;
		try {
			tin = new TarInputStream(new GZIPInputStream(new BufferedInputStream(fis)));

			logMsg("Expanding: " + tarGzfileName + " into " + parentDir.getPath());

	    	TarEntry currentEntry = null;
	    	boolean emptyTar = true;
	    	// Extracts entries one by one in archive order until the stream reports no next entry.
	    	while ((currentEntry = tin.getNextEntry()) != null) {
	    		emptyTar = false;
	    		untarFile(currentEntry, parentDir, tin);
	    	}
	    	// An archive with no entries is treated as a failure, not as a successful no-op.
	    	if (emptyTar) {
	    		throw new Exception("archive '" + tarGzfileName + "' is empty");
	    	}
			logMsg("expand complete");
		} finally {
			try {
				tin.close();
			} catch (Exception ignored) {
			}
		}

		logMsg("unarchiveAllFiles to: " + parentDir.getPath());
	}

	/**
	 * Only tarFile adds to this total, so it reflects archiving and stays unchanged by extraction.
	 */
	public long getTotalFilesizes()
	{
		logMsg("total uncompressed file size for all files: " + new Long(uncompressedTotalFilesize).toString());
		return uncompressedTotalFilesize;
	}

	public int getCount()
	{
		logMsg("file count: " + String.valueOf(totalFiles));
		return totalFiles;
	}

	public void setTextDisplay(TextDisplayable newTextDisplay)
	{
		textDisplay = newTextDisplay;
		logMsg("set textDisplay in gzipper");
	}

	public void setTextExtensions(String newTextExtensions)
	{
		textExtensions = newTextExtensions;
		logMsg("set text extensions: " + textExtensions);
	}

	public void setModifiedDate(boolean setDate)
	{
		setLastModifiedDate = setDate;
	}

	public void setModeFlag(boolean setFlag)
	{
		modeFlag = setFlag;
	}


	private List files = new Vector();

	private String textExtensions = null;

	private TextDisplayable textDisplay = null;

	private boolean setLastModifiedDate = false;

	private boolean modeFlag = false;

	/**
	 * No setter changes this field here. While it is true, untarFile rewrites existing files
	 * whatever their age.
	 */
	private boolean overwrite = true;

	private boolean encodingNames = true;


	private String baseDir = null;

	private int totalFiles = 0;
	private long uncompressedTotalFilesize = 0;
	
	private boolean debugging = false;

	private void untarFile(TarEntry currentEntry, File parentDir, TarInputStream tin) throws IOException
	{
		String decodedFilename = decodeEntryName(currentEntry.getName());
		File targetFile = new File(parentDir, decodedFilename);
		// Entries whose resolved path leaves parentDir, such as "../x", stop the whole extraction
		// with an IOException before anything is written for them.
		if (!isWithinDirectory(parentDir, targetFile)) {
			logMsg("Entry " + decodedFilename + " is outside of " + parentDir.getPath());
			throw new IOException("Entry '" + decodedFilename + "' is outside of the target directory");
		}

		try {
			// When overwrite is false, an existing file whose lastModified is at least the entry's
			// time is kept.
			if (!overwrite && targetFile.exists() && targetFile.lastModified() >= currentEntry.getModTime().getTime()) {
				logMsg("Skipping " + targetFile.getPath() + " as it is up-to-date");
				return;
			}
			
			logMsg("expanding " + decodedFilename + " to " + targetFile.getPath());

			// Parent directories are created first because a file entry may come before, or
			// without, its directory entry.
			File parent = targetFile.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			
			if (currentEntry.isDirectory()) {
				targetFile.mkdirs();
			} else {
				int count = 0;
				byte[] buffer = new byte[BUFFER_SIZE];
				FileOutputStream fout = null;
				try {
					fout = new FileOutputStream(targetFile);
					// TarInputStream reads only the current entry's data and returns -1 at that
					// entry's end, so each file gets exactly its own bytes.
					while ((count = tin.read(buffer)) >= 0) {
						fout.write(buffer, 0, count);

						if (textDisplay!=null) {
							// Progress is reported per chunk of at most BUFFER_SIZE bytes.
							textDisplay.displayProgress(count);
						}
					}
					// Closing here and then nulling the stream makes the close in finally fail
					// harmlessly, so the stream is not closed twice.
					fout.close();
					fout = null;
				} finally {
					try {
						fout.close();
					} catch (Exception ignored) {
					}
				}
			}

			// The entry's permission bits are passed to chmod as an octal mode, e.g. "755".
			if (OS.isUnix() && modeFlag) {
				String mode = "";
				// The mask keeps the permission, setuid, setgid and sticky bits and drops the
				// file-type bits, so 0100755 becomes 0755 and the string "755".
				mode = Integer.toOctalString(currentEntry.getMode() & 07777);
				UnixCommands.chmod(mode, targetFile.getPath());
				logMsg(decodedFilename + "'s mode: " + mode);
			}

			if (setLastModifiedDate) {
				targetFile.setLastModified(currentEntry.getModTime().getTime());
			}
		} catch (FileNotFoundException ex) {
			logMsg("Unable to expand to file " + targetFile.getPath());
			log(ex);
			throw ex;
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
	 * separator stops a sibling such as "/out2" from passing as being inside "/out".
	 */
	static boolean isWithinDirectory(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath)) {
			return true;
		}
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}

	/**
	 * Each directory's own entry is written before its children, with recursion one level per
	 * subdirectory.
	 */
	private void tarFiles(List filenamesToArchive, TarOutputStream tarOut, boolean storePermissions) throws Exception
	{
		for (int m=0; m<filenamesToArchive.size(); m++) {
			String entry = (String)filenamesToArchive.get(m);
			File currentFile = new File(entry);
			tarFile(currentFile, tarOut, storePermissions);
			if (currentFile.isDirectory()) {
				String[] fileList = currentFile.list();
				List filenameChildList = new Vector();
				for (int n=0; n < fileList.length; n++) {
					String currentFilename = fileList[n];
					File childFile = new File(currentFile, currentFilename);
					filenameChildList.add(childFile.getPath());
				}
				if (filenameChildList.size() > 0) {
					tarFiles(filenameChildList, tarOut, storePermissions);
				}
			}
		}
	}

	private void tarFile(File currentFile, TarOutputStream tarOut, boolean storePermissions) throws Exception
	{
		InputStream bis = null;

		// This relative, slash-separated name is used for logging and for the initial TarEntry.
		// encodeEntryName later replaces it with the stored name.
		String tarFileLocation = currentFile.getPath();
		if (baseDir != null) {
			tarFileLocation = tarFileLocation.substring(baseDir.length());
		}
		tarFileLocation = tarFileLocation.replace(File.separator, "/");

		if ( currentFile.isDirectory() && !tarFileLocation.endsWith("/")) {
			tarFileLocation += "/";
		}

		TarEntry te = new TarEntry(tarFileLocation);

		te.setModTime(currentFile.lastModified());

		// On Unix with storePermissions, the real permissions are used unless the lookup returns
		// -1. Otherwise non-directory files ending in ".bin" or ".sh", or with no dot in the name,
		// are marked as a regular file with mode 755.
		if (OS.isUnix() && storePermissions) {
			int myNumericPermissions = UnixCommands.getPermissions(currentFile.getPath());
			if (myNumericPermissions > -1) {
				te.setMode(myNumericPermissions);
				logMsg("   set mode for " + tarFileLocation + ": " + myNumericPermissions);
			}
		} else {
			String filename = currentFile.getName();
			if ( !currentFile.isDirectory() &&
				(filename.endsWith(".bin") || filename.endsWith(".sh") || filename.indexOf(".")<0)
				
			) {
				te.setMode(0100755);			
				logMsg("   set mode to executable for " + tarFileLocation);
			}
		}

		if (!currentFile.isDirectory()) {
			// largest size the tar header's octal size field can hold
			if ( currentFile.length() > 8589934591L ){
				throw new Exception("Resource: " + currentFile + " larger than "
				+ 8589934591L + " bytes.");
			}
			te.setSize(currentFile.length());
			// Only regular files count toward totalFiles and the uncompressed size.
			uncompressedTotalFilesize+=currentFile.length();
			totalFiles++;
		}

		try {
			te.setName(encodeEntryName(currentFile));

			tarOut.putNextEntry(te);

			if (!currentFile.isDirectory()) {
				
				bis = new BufferedInputStream(new FileInputStream(currentFile));
				int count = 0;
				byte data[] = new byte[BUFFER_SIZE];
				
				// The first pass writes zero bytes because count starts at 0. After that, each
				// pass writes the chunk read on the previous pass, stopping once read returns -1.
				do {
					tarOut.write(data, 0, count);
					count = bis.read(data, 0, data.length);
				} while(count != -1);
			}
			
			tarOut.closeEntry();
			logMsg("   " + tarFileLocation + ": " + new Date(currentFile.lastModified()).toString());
		} catch (Exception e) {
			log("Unable to archive: " + tarFileLocation);
			log(e);
			throw new Exception("Unable to archive: " + tarFileLocation);
		} finally {
			try {
				// bis stays null for directories, and the resulting exception is ignored.
				bis.close();
			} catch (Exception ignored) {
			}
		}
	}

	private String encodeEntryName(File targetFile)
	{
		String entryName = targetFile.getPath();
		
		if (baseDir != null) {
			entryName = entryName.substring(baseDir.length());
		}

		entryName = entryName.replace(File.separator, "/");

		if (targetFile.isDirectory() && !entryName.endsWith("/")) {
			entryName += "/";
		}

		String outputName;

		// Each UTF-8 byte becomes two hex digits behind the "__utf8__" prefix, so a 7-byte name
		// becomes 8 + 14 = 22 characters.
		if (encodingNames) {
			try {
				byte[] utf8Bytes = entryName.getBytes("UTF-8");
				String utf8HexText = HexString.bytesToHex(utf8Bytes);
				
				outputName = "__utf8__" + utf8HexText;
			} catch (Exception e) {
				log(e);
				outputName = entryName;
			}
			logMsg(entryName + " encoded as " + outputName);
		} else {
			outputName = entryName;
		}
		
		return outputName;
	}

	private String decodeEntryName(String encodedName)
	{
		String decodedName;
		
		try {
			// The first eight characters are dropped without checking that they are "__utf8__". A
			// name shorter than eight characters throws here, and any failure falls back to the
			// raw entry name.
			byte[] data = HexString.hexToBytes(encodedName.substring("__utf8__".length()));
			decodedName = new String(data, "UTF8");
		} catch (Exception e) {
			log(e);
			decodedName = encodedName;
		}

		if (decodedName != null) {
			// Both slash kinds become the platform separator, and one leading separator is dropped
			// so an absolute entry name resolves under parentDir.
			decodedName = decodedName.replace("/", File.separator).replace("\\", File.separator);
			if (decodedName.length() > 0 && decodedName.charAt(0) == File.separatorChar) {
				decodedName = decodedName.substring(1);
			}
		}

		logMsg(encodedName + " decoded as " + decodedName);
		return decodedName;
	}

	/**
	 * Every message goes to gzipper.log, and it is echoed to the console only while debugging.
	 */
	private void logMsg(String msg)
	{
		gzipLog.write(msg);
		
		if (debugging) {
			System.out.println(msg);
		}
	}

	/**
	 * Also shows the message on the text display when one has been set.
	 */
	private void log(String msg)
	{
		logMsg(msg);
		if (textDisplay!=null) {
			textDisplay.displayText(msg);
		}
	}

	/**
	 * Exceptions go only to the log file, never to the console or the text display.
	 */
	private void log(Exception ex)
	{
		gzipLog.write(ex);
	}
}
