package com.valbeza.ui;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * The fonts shared by the installer, updater and uninstaller windows.
 */
public class Fonts {

    public static final Font Dialog = new Font("Dialog", Font.PLAIN, 12);
    public static final Font Bold = new Font("Dialog", Font.BOLD, 12);
    public static final Font Big = new Font("Dialog", Font.BOLD, 16);

    /**
     * Sets the label's font. When the font cannot show the label's text, as with some Asian
     * languages, the label keeps its own font family and only takes the style and size.
     */
    public static void setFont(JLabel label, Font font) {
        String text = label.getText();
        if (text == null || font.canDisplayUpTo(text) == -1) {
            label.setFont(font);
        } else {
            label.setFont(label.getFont().deriveFont(font.getStyle(), font.getSize2D()));
        }
    }

    private Fonts() {
    }
}
