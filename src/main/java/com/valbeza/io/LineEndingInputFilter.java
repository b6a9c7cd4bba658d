package com.valbeza.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads a stream, changing the line endings of text (CR LF, CR or LF) to the platform's.
 * A stream is text when its file name ends with one of the text extensions, or after
 * setIsText(true); anything else passes through unchanged.
 *
 */
public class LineEndingInputFilter extends FilterInputStream {

	private static final int CR = '\r';
	private static final int LF = '\n';

	/** File name extensions of text files, lower case, without the dot. */
	private static Vector textExtensions = toExtensions("txt");

	/**
	 * Platform separator bytes in the default charset, or "\n" if the property is unset. For
	 * example "\r\n" gives the bytes 13, 10.
	 */
	private static final byte[] lineSeparator = System.getProperty("line.separator", "\n").getBytes();

	private boolean isText = false;

	/** Bytes of a line separator still to be returned. */
	private int separatorIndex = lineSeparator.length;
	/** A byte read ahead after a CR, or -2 for none. */
	private int readAhead = -2;

	/**
	 * Sets the file name extensions of text files, e.g. "txt html properties"; they may be
	 * separated by white space or commas and may start with ".".
	 */
	public static void setTextExtensions(String extensions) {
		textExtensions = toExtensions(extensions);
	}

	public LineEndingInputFilter(String filename, InputStream in) {
		super(in);
		isText = isTextFilename(filename);
	}

	public LineEndingInputFilter(InputStream in) {
		super(in);
	}

	/** Whether the stream is text, whatever its file name. */
	public void setIsText(boolean text) {
		isText = text;
	}

	@Override
	public int read() throws IOException {
		if (!isText) {
			return in.read();
		}
		// Separator bytes still pending go out before any new input. separatorIndex starts at the
		// separator's length, which means none are pending.
		if (separatorIndex < lineSeparator.length) {
			return lineSeparator[separatorIndex++] & 0xff;
		}
		int c;
		if (readAhead != -2) {
			c = readAhead;
			readAhead = -2;
		} else {
			c = in.read();
		}
		if (c == CR) {
			// A CR needs one byte of lookahead to tell CR LF from a lone CR. A byte other than LF,
			// including -1 at end of stream, is returned by the next call.
			readAhead = in.read();
			if (readAhead == LF) {
				readAhead = -2;
			}
			c = LF;
		}
		// Every line end becomes the first separator byte now and the rest later. With "\r\n",
		// both "\r\n" and "\n" in the input come out as 13, then 10.
		if (c == LF) {
			separatorIndex = 1;
			c = lineSeparator[0] & 0xff;
		}
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (!isText) {
			return in.read(b, off, len);
		}
		int count = 0;
		int c = 0;
		while (count < len && c >= 0) {
			c = read();
			if (c >= 0) {
				b[off + count] = (byte) c;
				count++;
			}
		}
		// -1 only when nothing was read and len > 0. A len of 0 returns 0.
		if (count == 0 && len > 0) {
			count = -1;
		}
		return count;
	}

	private static boolean isTextFilename(String filename) {
		boolean text = false;
		if (filename != null) {
			String name = filename.toLowerCase();
			// Both '/' and '\\' separate directories on every platform, so a dot in a directory
			// name such as "v1.2/readme" gives no extension.
			int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
			name = name.substring(slash + 1);
			int dot = name.lastIndexOf('.');
			if (dot >= 0) {
				text = textExtensions.contains(name.substring(dot + 1));
			}
		}
		return text;
	}

	private static Vector toExtensions(String extensions) {
		Vector list = new Vector();
		if (extensions != null) {
			StringTokenizer tokens = new StringTokenizer(extensions, " \t\n\r\f,");
			while (tokens.hasMoreTokens()) {
				String extension = tokens.nextToken().toLowerCase();
				list.add(extension.startsWith(".") ? extension.substring(1) : extension);
			}
		}
		return list;
	}
}
