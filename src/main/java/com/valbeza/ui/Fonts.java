package com.valbeza.ui;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * The fonts shared by the installer, updater and uninstaller windows.
 */
public class Fonts {

    /**
     * All three use the logical Dialog family, so the platform picks the actual face. Sizes are in
     * points.
     */
    public static final Font Dialog = new Font("Dialog", Font.PLAIN, 12);
    public static final Font Bold = new Font("Dialog", Font.BOLD, 12);
    public static final Font Big = new Font("Dialog", Font.BOLD, 16);

    /**
     * Sets the label's font.
     */
    public static void setFont(JLabel label, Font font) {
        label.setFont(font);
    }

    private Fonts() {
    }
}
