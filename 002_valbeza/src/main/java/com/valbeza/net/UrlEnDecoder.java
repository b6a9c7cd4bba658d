/*
 * Encodes through the standard URLEncoder, and decodes by splitting on '%' and '+' while keeping
 * those delimiters as tokens. Bytes from consecutive escapes gather in a buffer and become text
 * only before plain text, a '+' or the end, so a multi-byte character written as several escapes
 * decodes as one.
 */
package com.valbeza.net;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class UrlEnDecoder {

	public static String encode(String s) {
		return URLEncoder.encode(s);
	}

	public static String decode(String urlFragment) {
		String escape = "%", plus = "+";
		String decoded = "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringTokenizer tokenizer = new StringTokenizer(urlFragment, "%+", true);
		while (tokenizer.hasMoreTokens()) {
			String s = tokenizer.nextToken();
			if (s.equals(escape)) {
				String hex = tokenizer.nextToken();
				// Each '%' must be followed by at least two hex digits, or the tokenizer,
				// substring or parse throws.
				bytes.write(Integer.parseInt(hex.substring(0, 2), 16));
				if (hex.length() > 2) {
					decoded += flushBytes(bytes) + hex.substring(2);
				}
			}
			else if (s.equals(plus)) {
				decoded += flushBytes(bytes) + " ";
			} else {
				decoded += flushBytes(bytes) + s;
			}
		}
		return decoded + flushBytes(bytes);
	}

	private static String flushBytes(ByteArrayOutputStream bytes) {
		// Bytes become text with the platform's default charset.
		String text = new String(bytes.toByteArray());
		bytes.reset();
		return text;
	}
}
