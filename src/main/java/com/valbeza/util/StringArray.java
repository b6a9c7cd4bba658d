package com.valbeza.util;

import java.util.Vector;

/**
 * A growable list of strings.
 */
public class StringArray {

    private Vector strings = new Vector();

    /** Adds the string at the end; returns true when it was added. */
    public boolean addItem(String item) {
        // Nulls and duplicates are kept, so the result is always true.
        strings.addElement(item);
        return true;
    }

    public int getCount() {
        return strings.size();
    }

    /** Returns the string at the index, or null when the index is out of range. */
    public String getItem(int index) {
        // Out of range gives null instead of an exception; a stored null also comes back as null.
        if (index < 0 || index >= strings.size()) {
            return null;
        }
        return (String) strings.elementAt(index);
    }

    /** Replaces the list with the given strings; null empties it. */
    public void setStrings(String[] newStrings) {
        // Copied element by element, so later changes to the array don't reach this list.
        strings.removeAllElements();
        if (newStrings != null) {
            for (int i = 0; i < newStrings.length; i++) {
                strings.addElement(newStrings[i]);
            }
        }
    }
}
