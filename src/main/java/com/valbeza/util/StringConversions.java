package com.valbeza.util;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Turns a list of strings into one string and back. Each element is couched in double quotes,
 * with a backslash before any quote or backslash inside it, and the elements are separated by a
 * space: ["a b", "c\"d"] gives "a b" "c\"d". Elements may hold any text, nested lists included.
 */
public class StringConversions {

    public static String fromVector(Vector strings) {
        return fromList(strings);
    }

    public static String fromList(List strings) {
        StringBuffer couched = new StringBuffer();
        if (strings != null) {
            Iterator i = strings.iterator();
            while (i.hasNext()) {
                Object item = i.next();
                // A null element becomes "", so it reads back as an empty string.
                String text = (item == null) ? "" : item.toString();
                // The space goes only between elements; one element gives "x" with no space.
                if (couched.length() > 0) {
                    couched.append(' ');
                }
                couched.append('"');
                for (int c = 0; c < text.length(); c++) {
                    char ch = text.charAt(c);
                    // Escaping these two keeps the closing quote findable: c"d is written as
                    // "c\"d".
                    if (ch == '"' || ch == '\\') {
                        couched.append('\\');
                    }
                    couched.append(ch);
                }
                couched.append('"');
            }
        }
        // A null or empty list gives "". A list holding one empty string gives a pair of quotes,
        // so the two read back differently.
        return couched.toString();
    }

    public static String fromStrings(String[] strings) {
        Vector list = new Vector();
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                list.addElement(strings[i]);
            }
        }
        return fromList(list);
    }

    /** Returns the elements of a string from fromList; null or "" gives an empty vector. */
    public static Vector toVector(String couched) {
        Vector strings = new Vector();
        if (couched != null) {
            StringBuffer item = null;
            boolean escaped = false;
            for (int c = 0; c < couched.length(); c++) {
                char ch = couched.charAt(c);
                // Anything outside quotes, the separating spaces included, is skipped.
                if (item == null) {
                    // between elements: wait for the opening quote
                    if (ch == '"') {
                        item = new StringBuffer();
                    }
                }
                else if (escaped) {
                    // The character after a backslash is kept as it is, whatever it is.
                    item.append(ch);
                    escaped = false;
                }
                else if (ch == '\\') {
                    escaped = true;
                }
                else if (ch == '"') {
                    strings.addElement(item.toString());
                    item = null;
                }
                else {
                    item.append(ch);
                }
            }
        }
        // An unclosed last element is dropped, so "a" "b reads back as [a].
        return strings;
    }

    public static List toList(String couched) {
        // The result is a new Vector the caller may change.
        return toVector(couched);
    }
}
