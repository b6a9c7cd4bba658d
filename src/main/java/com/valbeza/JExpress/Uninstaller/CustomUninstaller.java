package com.valbeza.JExpress.Uninstaller;

import java.awt.Color;

/** Methods that customizations can use to access the uninstaller.
  */
public class CustomUninstaller {

    /** Returns the text color of the uninstaller, or null when the installer set none.
     *
     * @return The text color.
     */
    public static Color getTextColor() {
        return Uninstaller.getUninstaller().getTextColor();
    }

    /** Returns the background color of the uninstaller, or null when the installer set none.
     *
     * @return The background color.
     */
    public static Color getBackgroundColor() {
        return Uninstaller.getUninstaller().getBackgroundColor();
    }
}
