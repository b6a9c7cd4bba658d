package com.valbeza.ui;

import java.awt.Color;
import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * A modal dialog in which the user picks a directory.
 */
public class DirectorySelectionDialog {

    /**
     * Shared by every dialog: the directory each one opens in, and its colours (null keeps the
     * look and feel's).
     */
    private static File defaultDirectory;
    private static Color textColor;
    private static Color backgroundColor;

    private Container parent;
    private String prompt;

    public static void setDefaultDirectory(File directory) {
        defaultDirectory = directory;
    }

    public static void setTextColor(Color color) {
        textColor = color;
    }

    public static void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    /**
     * The prompt is the dialog's title and the label of its select button.
     */
    public void setPrompt(String newPrompt) {
        prompt = newPrompt;
    }

    /**
     * Shows the dialog and waits for the user.
     *
     * @return the chosen directory, or null if the user cancelled
     */
    public File getSelection() {
        // A null default directory makes the chooser open in the user's default directory.
        JFileChooser chooser = new JFileChooser(defaultDirectory);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        if (prompt != null) {
            chooser.setDialogTitle(prompt);
        }
        UiLayoutUtilities.setColors(chooser, textColor, backgroundColor);

        File selection = null;
        // With a null prompt, the title and the select button keep the look and feel's own text.
        // Any result other than approve gives null, including closing the window.
        if (chooser.showDialog(parent, prompt) == JFileChooser.APPROVE_OPTION) {
            selection = chooser.getSelectedFile();
        }
        return selection;
    }

    public DirectorySelectionDialog(Container parent) {
        this.parent = parent;
    }
}
