/*
 * Builds two FileGroups and stores each group's properties text as one element of a vector under
 * "fileGroupsTypes". The test writes that PropertyList out as ISO-8859-1 text and loads it back,
 * as a control file would be. FileGroupsListEditor.fromString must then rebuild both groups with
 * name, description and elements intact. An empty string must give no groups at all.
 */
package com.valbeza.ui;

import static org.junit.Assert.assertEquals;

import com.valbeza.io.FileGroup;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class FileGroupsListEditorTest {

    /** The file groups stored in jex.control's "fileGroupsTypes" come back whole. */
    @Test
    public void fileGroupsComeBackFromTheControlFile() throws Exception {
        // The quotes in the description and the backslash in C:\guide pass through both the vector
        // string and the property file text, and must come back unchanged.
        FileGroup docs = new FileGroup("Docs", "The \"manual\"", new Vector(Arrays.asList("docs", "C:\\guide")));
        FileGroup app = new FileGroup("App", "", new Vector(Arrays.asList("bin")));
        Vector stored = new Vector();
        stored.add(docs.getProperties().toString());
        stored.add(app.getProperties().toString());
        PropertyList control = new PropertyList();
        control.setProperty("fileGroupsTypes", StringConversions.fromVector(stored));
        PropertyList loaded = new PropertyList();
        loaded.load(new ByteArrayInputStream(control.toString().getBytes("ISO-8859-1")));

        FileGroupsListEditor editor = new FileGroupsListEditor(new ListEditor());
        editor.fromString(loaded.getProperty("fileGroupsTypes", ""));
        Vector groups = editor.getItems();

        assertEquals(2, groups.size());
        FileGroup first = (FileGroup) groups.get(0);
        assertEquals("Docs", first.getName());
        assertEquals("The \"manual\"", first.getDescription());
        assertEquals(Arrays.asList("docs", "C:\\guide"), first.getElements());
        assertEquals("App", ((FileGroup) groups.get(1)).getName());
        assertEquals(Arrays.asList("bin"), ((FileGroup) groups.get(1)).getElements());

        editor.fromString("");
        assertEquals(0, editor.getItems().size());
    }
}
