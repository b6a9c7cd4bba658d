package com.valbeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Properties with typed accessors and a key list kept in insertion order, so a file loaded from
 * disk lists its keys in the order it holds them. A nested list is stored as one string value,
 * the properties text that toString gives, and read back with getPropertyListProperty.
 */
public class PropertyList extends Properties {

    /** The keys in the order they were first added. */
    private final Vector names = new Vector();

    public PropertyList() {
    }

    /**
     * Copies the entries of the given properties, in their key order when they come from another
     * PropertyList.
     */
    public PropertyList(Properties properties) {
        // For a plain Properties source this includes its defaults, which are copied as ordinary
        // entries.
        Enumeration keys = properties.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            setProperty(key, properties.getProperty(key));
        }
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        // load and setProperty both come through here, so a loaded file lists its keys in file
        // order.
        Object old = super.put(key, value);
        // Only a new key is listed; replacing a value keeps the key at its first place.
        if (old == null) {
            names.addElement(key);
        }
        return old;
    }

    @Override
    public synchronized Object remove(Object key) {
        // Removing a key that isn't present changes neither the list nor the map.
        names.removeElement(key);
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        names.removeAllElements();
        super.clear();
    }

    /** Returns the keys in insertion order. */
    public synchronized Vector propertyNamesList() {
        // A copy, so callers can iterate while this list changes, and changes to the copy don't
        // reach this list.
        return (Vector) names.clone();
    }

    @Override
    public Enumeration propertyNames() {
        // Only this list's own keys; unlike Properties, keys of a defaults list are left out.
        return propertyNamesList().elements();
    }

    @Override
    public Enumeration keys() {
        // Same order as propertyNames, so anything walking keys() sees insertion order.
        return propertyNamesList().elements();
    }

    public void removeProperty(String key) {
        remove(key);
    }

    /** Adds every property of the given list, replacing values under the same key. */
    public void addProperties(PropertyList properties) {
        // Walks the source in its order; keys new here go to the end, and existing keys keep their
        // place.
        Iterator keys = properties.propertyNamesList().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            setProperty(key, properties.getProperty(key));
        }
    }

    public boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
    }

    /** "true" in any case is true, any other value false; the default is used when absent. */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        // The value is trimmed first, so " TRUE " is true; "yes" and "1" are false.
        return Boolean.valueOf(value.trim()).booleanValue();
    }

    public void setBooleanProperty(String key, boolean value) {
        setProperty(key, String.valueOf(value));
    }

    public int getIntProperty(String key) {
        return getIntProperty(key, 0);
    }

    /** The default is used when the key is absent or its value is not a number. */
    public int getIntProperty(String key, int defaultValue) {
        try {
            // An absent key parses "" and falls to the default through the exception. An
            // out-of-range value such as "2147483648" also gives the default.
            return Integer.parseInt(getProperty(key, "").trim());
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setIntProperty(String key, int value) {
        setProperty(key, String.valueOf(value));
    }

    public void setProperty(String key, int value) {
        setIntProperty(key, value);
    }

    /** Returns 0 when the key is absent or its value is not a number. */
    public long getLongProperty(String key) {
        try {
            // As in getIntProperty, an absent key parses "" and so returns 0.
            return Long.parseLong(getProperty(key, "").trim());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setLongProperty(String key, long value) {
        setProperty(key, String.valueOf(value));
    }

    /** Returns the nested list stored under the key, an empty list when there is none. */
    public PropertyList getPropertyListProperty(String key) {
        PropertyList list = new PropertyList();
        // The nested text goes through load, so escapes that toString wrote are undone.
        list.fromString(getProperty(key, ""));
        return list;
    }

    /** Adds the properties held in the text that toString gives. */
    public void fromString(String properties) {
        try {
            // Keys already present get the new value but keep their position.
            load(new StringReader(properties));
        }
        catch (IOException e) {
            // a string reader doesn't fail
        }
    }

    /** Returns the list as properties text, one key a line, in key order. */
    @Override
    public synchronized String toString() {
        StringWriter out = new StringWriter();
        try {
            // With a null comment, store writes only the date comment line before the entries.
            store(out, null);
        }
        catch (IOException e) {
            // a string writer doesn't fail
        }
        // drop the date comment that store writes first
        String text = out.toString();
        // Cuts up to the first '\n', so a "\r\n" separator goes with it. An empty list leaves "".
        return text.substring(text.indexOf('\n') + 1);
    }

    public void load(File file) throws IOException {
        // A stream is read as ISO 8859-1, and the stream is closed even when load fails.
        InputStream in = new FileInputStream(file);
        try {
            load(in);
        }
        finally {
            in.close();
        }
    }

    public void save(String path) throws IOException {
        // Written as ISO 8859-1 with other characters escaped, and the date comment is kept here.
        OutputStream out = new FileOutputStream(path);
        try {
            store(out, null);
        }
        finally {
            out.close();
        }
    }

    /** store writes the keys in this order too. */
    @Override
    public Set entrySet() {
        // Rebuilt from the key list on every call, so it follows the current order.
        LinkedHashSet entries = new LinkedHashSet();
        Iterator keys = propertyNamesList().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            entries.add(new AbstractMap.SimpleImmutableEntry(key, get(key)));
        }
        // The entries are snapshots: setValue is refused, and later puts don't show in a set
        // already returned.
        return Collections.unmodifiableSet(entries);
    }
}
