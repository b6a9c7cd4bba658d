package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.util.Base64;
import com.valbeza.util.Cancelable;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * JarManifest reads and writes jar manifests.
 *
 */
public class JarManifest implements Cancelable {
	
	public boolean isJar() {
		return isJar;
	}

	/**
	 * Return the JAR Manifest header as a property list.
	 */
	public Properties getHeader() {
		return headerSection;
	}

	void addHeader(String attribute, String value) {
		if (headerSection == null) {
			headerSection = new Properties();
		}
		headerSection.put(attribute, value);
	}

	/** Return the JAR Manifest items as a list. */
	public List getItems() {
		return (Vector) manifest.clone();
	}

	public void clear() {
		manifest = new Vector();
	}

	public void addSection(Properties section) {
		if (!canceled) {
			manifest.add(section);
		}
	}

	public void write(ZipOutputStream zOut) throws Exception {
		// Marked as a jar even when canceled, since the caller has chosen to write a manifest into
		// this zip.
		isJar = true;
		if (!canceled) {
			// add the manifest
			ZipEntry zEntry = new ZipEntry(getManifestPathname());
			zOut.putNextEntry(zEntry);
			PrintWriter out = new PrintWriter(zOut);
			write(out);
			String version = System.getProperty("java.version");
			// Plain string comparison of the version, so "1.10" sorts before "1.2"; on runtimes
			// reported below 1.2 the writer is closed, which also closes the zip stream.
			if (version.compareTo("1.2") < 0) {
				out.close();
			} else {
				// flush only, leaving the underlying stream open
				out.flush();
			}
			zOut.closeEntry();
		}
	}
	/**
	 * Write the manifest file to the specified output stream.
	 */
	public void write(OutputStream os) throws Exception {
		if (!canceled) {
			PrintWriter out = new PrintWriter(os);
			write(out);
			String version = System.getProperty("java.version");
			if (version.compareTo("1.2") < 0) {
				out.close();
			} else {
				// flush only, leaving the underlying stream open
				out.flush();
			}
		}
	}

	/**
	 * Write the manifest file to the specified writer.
	 */
	public void write(PrintWriter out) throws Exception {
			
		if (manifest == null) {
			return;
		}
	
		if (canceled) {
			return;
		}

		// the header section must start with the major.minor version number
		out.println(ManifestVersion + ": " + ManifestVersionNumber);
	
		// add the remaining header values

		if (headerSection != null) {
			PropertyList properties = new PropertyList(headerSection);
			// Always true after a constructor call; the header names come from the PropertyList
			// order rather than the hash order of the Properties.
			if (properties != null) {
				Iterator headers = properties.propertyNamesList().iterator();
				while (headers.hasNext()) {
					String attribute = (String) headers.next();
					if (attribute.equals(ManifestVersion)) {
						continue;
					}
					String value = headerSection.getProperty(attribute, "");
					out.println(attribute + ": " + value);
				}
			}
		}
		// blank line terminates the header section
		out.println();

		// next write out each of the individual name digest sections in turn
		Iterator sections = manifest.iterator();
		while (sections.hasNext() && !canceled) {
			Properties section = (Properties) sections.next();
			// A missing attribute is left out of the section as written.
			writeAVPair(section, Name, out);					// mandatory
			writeAVPair(section, DigestAlgorithms, out);		// mandatory
			writeAVPair(section, SHADigest, out);
			writeAVPair(section, MD5Digest, out);
			// blank line terminates a name section
			out.println();
			TimeSharer.yield();
		}
	}
	
	public void writeAVPair(Properties section, String attribute, PrintWriter out) 
		throws Exception {

		String value = section.getProperty(attribute);
		if (value != null) {
			out.println(attribute + ": " + value);
		}
	}
	/**
	 * Create a manifest section with the digests of a file.
	 */
	public static Properties createSection(String fullPath, String entryPathname) {
		Properties section = null;
		try {
			File f = new File(fullPath);
			FileInputStream fIn = new FileInputStream(f.getPath());
	
			MessageDigest sha = MessageDigest.getInstance("SHA");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			DigestInputStream shaIn = new DigestInputStream(fIn, sha);
			// Each read passes through both digests, MD5 on the outside and SHA inside, so one
			// pass over the file yields both.
			DigestInputStream entryIn = new DigestInputStream(shaIn, md5);
	
			final int MaxBytes = 30000;
			byte[] bytes = new byte[MaxBytes];
			int bytesRead = entryIn.read(bytes);
			// The final read returns -1 and is added in as well, so the logged total is one less
			// than the real byte count for a non-empty file.
			long totalBytes = bytesRead;
			while (bytesRead > 0) {
				TimeSharer.yield();
				bytesRead = entryIn.read(bytes);
				totalBytes = totalBytes + bytesRead;
			}
			log("totalBytesRead: " + totalBytes);
	
			// convert to zip-entry format
			entryPathname = entryPathname.replace(File.separatorChar, '/');
			// Colons, such as a drive letter, are turned into '|' so the name contains no ':' that
			// the parser would take as the attribute separator.
			entryPathname = entryPathname.replace(':', '|');
	
			section = new Properties();
			section.put(Name, entryPathname);
			section.put(DigestAlgorithms, "SHA MD5");
			section.put(SHADigest, base64(shaIn));
			section.put(MD5Digest, base64(entryIn));

			log("created section for " + entryPathname + " (" + fullPath + ')');

			entryIn.close();
			shaIn.close();
			fIn.close();
		} catch (Exception e) {
			log("Error adding entry to manifest " + entryPathname);
			log(e);
		}

		return section;
	}
	public void parseManifest(InputStream inStream) throws JarException {
				
		isJar = true;

		lineNumber = 1;

		log("started to parse manifest");
			
		try {
			in = inStream;
			try {
				// The first section is always taken as the header, including its Manifest-Version
				// line.
				if (moreTokens()) {
					headerSection = parseSection();
				}
	
				log("starting to add sections");
				while (moreTokens() && !canceled) {
					addSection(parseSection());
					TimeSharer.yield();
				}	
				log("finished adding sections");
			} catch (IOException e) {
				e.printStackTrace();
				throw new JarException(
					"Unable to parse manifest at line " + lineNumber + ": " + e);
			}
			// Closes the caller's stream here; the constructors that close it again afterwards
			// close it a second time.
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			// IO failures are wrapped twice: the inner JarException with the line number is caught
			// here and rewrapped.
			throw new JarException("Manifest stream not readable: " + e);
		}

		log("finished parsing manifest");
	}
	public static String getManifestPathname() {
		return MetaInformationPathname + '/' + ManifestFilename;
	}
	public static String getManifestDirname() {
		return MetaInformationPathname;
	}
	public static String getManifestFilename() {
		return ManifestFilename;
	}
	Properties parseSection() throws JarException, IOException {

		// parse the AV pairs up to the first blank line

		log("starting to parseSection");
	
		Properties section = new Properties();

		int count = 0;
		int t = nextToken();
		// A newline right away means a blank line, which ends the section, possibly with no pairs.
		while(t != '\n' && t != EOF && !canceled) {
			pushBack(t); // allow parseAvPair to do its job
			parseAvPair(section);
			t = nextToken();
			TimeSharer.yield();
		}

		// eat extra blank lines
		while(t == '\n' && t != EOF && !canceled) {
			t = nextToken();
			TimeSharer.yield();
		}

		// parsed up to the next attribute/value pair
		pushBack(t);

		log("finished parseSection");

		return section;
	}

	void parseAvPair(Properties section) throws JarException, IOException {
		
		log("starting to parseAvPair");
	
		StringBuffer attribute = new StringBuffer();
		int t = nextToken();
		while (t != ':' && t != '\n' && t != EOF && !canceled) {
			attribute.append((char) t);
			t = nextToken();
			TimeSharer.yield();
		}
		if (!canceled) {
			// A line without a colon, or one that reaches end of input, is rejected with the
			// current line number.
			if (t != ':') {
				throw new JarException("Colon expected in manifest at line " + lineNumber);
			}
			t = nextToken();		// skip the colon
			if (t != ' ') {
				throw new JarException("Space expected in manifest at line " + lineNumber);
			}
			StringBuffer value = new StringBuffer();
			boolean more = true;
			t = nextToken();		// skip the leading space
			
			// allow continuation with a leading space on the next line
			while (more) {
				// A newline followed by a space is a continuation: both are dropped and the value
				// goes on from the next character.
				if (t == '\n') {
					t = nextToken();
					if (t != ' ') {
						pushBack(t);
						more = false;
						section.put(attribute.toString(), value.toString());
						log("   attribute: " + attribute.toString()
							+ " value: " + value.toString());
					}
				} else if (t == EOF) {
					more = false;
				} else {
					value.append((char) t);
				}
	
				if (more) {
					t = nextToken();
				}
	
				TimeSharer.yield();
			}
		}

		log("finished parseAvPair");
	}
	boolean moreTokens() {
		boolean more = false;
		try {
			int t = nextToken();
			pushBack(t);
			more = (t != EOF);
		} catch (Exception e) {
			more = false;
		}
		return more;
	}
	int nextToken() throws IOException {
		
		int t;

		// CR and CRLF line ends are returned as EOL;
		// one token and one raw character can be pushed back
	
		if (isPushedBack) {
			t = pushedBackToken;
			if (t != EOF) {
				isPushedBack = false;
			}
		} else if(isPushedBackRaw) {
			t = pushedBackTokenRaw;
			isPushedBackRaw = false;
		} else {
			t = in.read();
			// A lone CR becomes a newline and the character after it is kept as a raw push-back;
			// CRLF collapses to one newline.
			if(t == CarriageReturn) {
				t = in.read();
				if (t != EOL) {
					pushBackRaw(t);
					t = EOL;
				}
			}
			if(t == EOL) {
				lineNumber++;
			}
			// Pushing back EOF makes the stream look exhausted from here on, even if callers push
			// back other tokens later.
			if (t == EOF) {
				pushBack(t);
			}
		}
		return t;
	}
	// Base64 of the stream's digest
	private static final String base64(DigestInputStream out) {
		return Base64.toString(out.getMessageDigest().digest());
	}
	void pushBack(int t) {
		isPushedBack = true;
		pushedBackToken = t;
	}
	void pushBackRaw(int t) {
		isPushedBackRaw = true;
		pushedBackTokenRaw = t;
	}

	public void setCancel(boolean c) {
		this.canceled = c;
	}

	public boolean isCanceled() { return this.canceled; }

	
	//-------------------------------------------
					
	private static final void log(String msg) {
		if (jarManifestLog != null) {
			jarManifestLog.write(msg);
		}  
	}
	private static final void log(Exception t) {
		if (jarManifestLog != null) {
			jarManifestLog.write(t);
		}  
	}
	//-------------------------------------------
					
	// header AV pairs
	public static final String Name = "Name";
	public static final String DigestAlgorithms = "Digest-Algorithms";
	public static final String SHADigest = "SHA-Digest";
	public static final String MD5Digest = "MD5-Digest";			// optional
	public static final String ManifestVersion = "Manifest-Version";
	public static final String ManifestVersionNumber = "1.0";

	// .jar files are .zip file format, which have a META-INF subdirectory reserved for all sorts 
	// of information that wasn't relevant, didn't fit or wasn't needed by the .zip archive
	public static final String MetaInformationPathname = "META-INF";
	static final String ManifestFilename = "MANIFEST.MF";

	// control characters
	static final char Space = ' ';
	static final char Colon = ':';
	static final int CarriageReturn = 13;
	static final int EOL = '\n';
	static final int EOF = -1;			// java.io.Reader.read behavior

	static final String JarManifestLogFilename = "jarmanifest";
	private static Log jarManifestLog;
	
	//-------------------------------------------
					
	boolean isJar;						// could this be a jar, or is it a random zip?
	InputStream in;
	
	Vector manifest;					// vector of Properties objects describing
										// each name and its digest
	Properties headerSection;			// header attribute value pairs

	boolean isPushedBack;
	int pushedBackToken;
	boolean isPushedBackRaw;
	int pushedBackTokenRaw;

	int lineNumber;              // in the manifest
	
	boolean canceled;

	//-------------------------------------------
					
	private final void init() {
		manifest = new Vector();
		canceled = false;
	}
	/**
	 * Reads the manifest from the zip file, if it has one.
	 */
	JarManifest(ZipFile zf) throws Exception {

		init();
		
		// The log is static and is replaced by each constructor, so all instances write to the
		// most recent one.
		jarManifestLog = new Log(JarManifestLogFilename);

		if (zf != null) {
			ZipEntry ze = zf.getEntry(getManifestPathname());
			if (ze != null) {
				InputStream inStream = new ZipEntryInputStream(zf, ze);
				parseManifest(inStream);
				inStream.close();
			}
		}
	}
	/**
	 * If the manifest is null or not readable, an attempt to parse the file
	 * will throw an exception.
	 */
	public JarManifest(File manifest) throws Exception {
		init();
		jarManifestLog = new Log(JarManifestLogFilename);

		FileInputStream inStream = new FileInputStream(manifest);
		parseManifest(inStream);
		inStream.close();
	}
	/**
	 * If inStream is null or not readable, an attempt to parse the stream
	 * will throw an exception.
	 */
	public JarManifest(InputStream inStream) throws JarException {
		init();
		jarManifestLog = new Log(JarManifestLogFilename);

		parseManifest(inStream);
	}
	/**
	 * Create an empty jar manifest.
	 */
	public JarManifest() {
		init();
		jarManifestLog = new Log(JarManifestLogFilename);
	}
}
