package com.valbeza.ui;

import com.valbeza.io.FileGroup;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.util.Iterator;
import java.util.Vector;

/**
 * Lets a list editor hold file groups. The string form of the list, as the installer keeps it in
 * "fileGroupsTypes", is a couched list (see StringConversions) of the groups' property lists,
 * each in its PropertyList string form.
 */
public class FileGroupsListEditor {

    private ListEditor listEditor;

    /**
     * Sets the editor's items to the file groups in the string.
     *
     * @param groups String with couched property lists of file groups
     */
    public void fromString(String groups) {
        Vector items = new Vector();
        // Each element must be a String that holds one group's property list in PropertyList
        // string form.
        Iterator iterator = StringConversions.toVector(groups).iterator();
        while (iterator.hasNext()) {
            // A new PropertyList for each group, so no properties are shared between groups.
            PropertyList properties = new PropertyList();
            properties.fromString((String) iterator.next());
            items.add(new FileGroup(properties));
        }
        // setItems stores a clone, so the vector built here is not shared with the editor.
        listEditor.setItems(items);
    }

    /**
     * Get a clone of the editor's items, the file groups.
     */
    public Vector getItems() {
        return listEditor.getItems();
    }

    public FileGroupsListEditor(ListEditor listEditor) {
        this.listEditor = listEditor;
    }
}
