/*
 * Holds a named group of elements, with the name, description and element list stored in one
 * PropertyList under fixed keys, so the whole group travels as its properties. setElements
 * flattens the Vector into a single string through StringConversions, and getElements rebuilds a
 * new Vector from that string on each call. A static TextDisplayable, shared by every group,
 * receives displayText messages once one has been set.
 */
package com.valbeza.io;

import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.util.Vector;

public class FileGroup
{
	public FileGroup()
	{
		this(new PropertyList());
	}

	public FileGroup(PropertyList properties)
	{
		this.properties = properties;
	}

	public FileGroup(String groupName, String groupDescription, Vector groupElements)
	{
		properties = new PropertyList();
		setName(groupName);
		setDescription(groupDescription);
		setElements(groupElements);
	}

	public void setName(String groupName)
	{
		properties.setProperty(Name, groupName);
	}

	/**
	 * Returns "" when no name has been stored.
	 */
	public String getName()
	{
		return properties.getProperty(Name, "");
	}

	public void setDescription(String description)
	{
		properties.setProperty(Description, description);
	}

	public String getDescription()
	{
		return properties.getProperty(Description, "");
	}

	/**
	 * Elements are kept as one string, so a change made to the Vector after this call is not
	 * reflected in the group.
	 */
	public void setElements(Vector groupElements)
	{
		properties.setProperty(Elements, StringConversions.fromVector(groupElements));
	}

	public Vector getElements()
	{
		return StringConversions.toVector(properties.getProperty(Elements, ""));
	}

	/**
	 * Replaces the backing list outright, so the name, description and elements then come from the
	 * new list.
	 */
	public void setProperties(PropertyList properties)
	{
		this.properties = properties;
	}

	public PropertyList getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return getName();
	}

	public static void setTextDisplay(TextDisplayable displayer)
	{
		FileGroup.displayer = displayer;
	}

	/**
	 * Does nothing until setTextDisplay has supplied a displayer.
	 */
	public static void displayText(String message)
	{
		if (displayer != null) {
			displayer.displayText(message);
		}
	}

	private static final String Name = "name";
	private static final String Description = "description";
	private static final String Elements = "elements";

	private PropertyList properties;

	private static TextDisplayable displayer;
}
