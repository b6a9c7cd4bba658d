package com.valbeza.net;

import com.valbeza.util.HexString;

import java.net.URLEncoder;
import java.util.StringTokenizer;

public class UrlEnDecoder {

	public static String encode(String s) {
		return URLEncoder.encode(s);
	}

	/**
	 * Turns "+" into a space and "%xx" into its character; characters after the two hex digits in
	 * the same token are kept, so "a%41b" becomes "aAb".
	 */
	public static String decode(String urlFragment) {
		String escape = "%", plus = "+";
		String decoded = "";
		StringTokenizer tokenizer = new StringTokenizer(urlFragment, "%+", true);
		while (tokenizer.hasMoreTokens()) {
			String s = tokenizer.nextToken();
			if (s.equals(escape)) {
				// A trailing "%" with no token after it throws NoSuchElementException.
				String hex = tokenizer.nextToken();
				decoded += HexString.hexToCharString(hex)
						+ hex.substring(2);
			}
			else if (s.equals(plus)) {
				decoded += " ";
			} else {
				decoded += s;
			}
		}
		return decoded;
	}
}
