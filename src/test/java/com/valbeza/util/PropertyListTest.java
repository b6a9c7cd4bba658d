/*
 * Nests one PropertyList as a value inside another, and that one inside a third, then writes the
 * outer list as ISO-8859-1 text and loads it back. Names must keep insertion order, zeta before
 * alpha, not sorted order. Values holding " = " and backslashes must survive both levels. A nested
 * list that is absent must read back as empty, not null.
 */
package com.valbeza.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class PropertyListTest {

    /** The installer walks the menus nested in jex.control in the order the file gives them. */
    @Test
    public void nestedListKeepsOrderAndValuesThroughAFile() throws Exception {
        PropertyList menu = new PropertyList();
        menu.setProperty("longName", "Demo = App");
        menu.setProperty("workingDir", "C:\\apps\\demo");
        PropertyList menus = new PropertyList();
        menus.setProperty("zeta", menu.toString());
        menus.setProperty("alpha", "shortName=alpha");
        PropertyList control = new PropertyList();
        control.setProperty("menus", menus.toString());

        PropertyList loaded = new PropertyList();
        loaded.load(new ByteArrayInputStream(control.toString().getBytes("ISO-8859-1")));
        PropertyList loadedMenus = loaded.getPropertyListProperty("menus");
        assertEquals(Arrays.asList("zeta", "alpha"), loadedMenus.propertyNamesList());
        PropertyList loadedMenu = new PropertyList();
        loadedMenu.fromString(loadedMenus.getProperty("zeta"));
        assertEquals("Demo = App", loadedMenu.getProperty("longName"));
        assertEquals("C:\\apps\\demo", loadedMenu.getProperty("workingDir"));
        assertEquals(0, loaded.getPropertyListProperty("absent").size());
    }
}
