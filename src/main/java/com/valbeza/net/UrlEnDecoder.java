package com.valbeza.net;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 *  Basic URL EnDecoder.
 */
public class UrlEnDecoder {

	   /**
	    *  Encode a string an application/x-www-form-urlencoded string.
		*  The string rules are simple in this case: just URLEncode it.
		*  @return the encoded string.
		*/
	   public static String encode(String s) {
		   return URLEncoder.encode(s);
		   }


	   /**
	    *  Decode a string from application/x-www-form-urlencoded format.
		*  The string rules are simple in this case: just URL decode it.
		*  @return the decoded string.
		*/
	   public static String decode(String encodedS) {

	      String s = "";
	      ByteArrayOutputStream pending = new ByteArrayOutputStream();

		  // Delimiters are returned as tokens so "%" and "+" can be told apart from text.
		  StringTokenizer st = new StringTokenizer(encodedS,
												   "%+",
												   true);
		  String t;
		  while (st.hasMoreTokens()) {

			  t = st.nextToken();

			  if (t.equals("%")) {
				 // The token after "%" holds the two hex digits plus any following text up to the
				 // next delimiter, e.g. "41bc" gives "A" + "bc". A trailing "%" throws
				 // NoSuchElementException.
				 t = st.nextToken();
				 pending.write(hexValue(t).charAt(0));
				 String rest = t.substring(2);
				 if (rest.length() > 0) {
					s += flush(pending) + rest;
					}
				 }
			  else if (t.equals("+")) {
				 s += flush(pending) + ' ';
				 }
			  else {
				 s += flush(pending) + t;
				 }

			  }

		  return s + flush(pending);

		  }



	   // Takes a two-character String and returns a one-character
	   // String with a byte value equal to the hex value of the
	   // two-character String.
	   private static final String hexValue(String s) {

		  String hexDigits = "0123456789ABCDEF";
		  String sUpper    = s.toUpperCase();
		  int    d1;

		  try {
			 // A non-hex digit gives -1 from indexOf, so the computed char is off rather than
			 // rejected.
			 d1 = (hexDigits.indexOf(sUpper.charAt(0)));
			 }
		  catch (StringIndexOutOfBoundsException e1) {
			 d1 = 0;
			 }

		  int d2;

		  try {
			 d2 = (hexDigits.indexOf(sUpper.charAt(1)));
			 }
		  catch (StringIndexOutOfBoundsException e2) {
			 d2 = 0;
			 }

		  char [] c = new char[1];
		  // Each escape becomes one char holding one byte; decode combines consecutive bytes
		  // into characters.
		  c[0] = (char) (d1 * 16 + d2);
		  String cs = new String(c);
		  return cs;

		  }


	   // Decodes the pending escaped bytes into text and empties the buffer.
	   private static String flush(ByteArrayOutputStream pending) {
		  String cs = pending.toString();
		  pending.reset();
		  return cs;
		  }


	}
