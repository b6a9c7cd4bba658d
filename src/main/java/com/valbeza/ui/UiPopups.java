/*
 * Modal JOptionPane dialogs for questions, notices and errors, plus an AWT error dialog used when
 * the application cannot start. The overloads without a parent pass null, so JOptionPane uses its
 * default frame. The overloads with custom labels build an options array whose first entry lines
 * up with YES_OPTION. ask returns true only for the yes answer, so closing the dialog counts as
 * no. The question and notice dialogs load their icons through ButtonsIcons, while the Swing error
 * dialogs use the standard error icon.
 */
package com.valbeza.ui;

import com.valbeza.runtime.OS;
import com.valbeza.ui.awt.ErrorDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

public class UiPopups {

    //////////////////////////////////////////////////
    // Question
    //////////////////////////////////////////////////

    private static final String InfoIcon = "info-valbeza.png";
    private static final String QuestionIcon = "question-valbeza.png";

    public static boolean ask(Object question) {
        // With a null parent, JOptionPane places the dialog over its default frame.
        Component parentComponent = null;
        return ask(parentComponent, question);
    }

    public static boolean ask(Component parentComponent, Object question) {
        boolean result;
        ButtonsIcons bi = new ButtonsIcons();
        // The result is YES_OPTION, NO_OPTION or CLOSED_OPTION; only YES_OPTION gives true.
        int response = JOptionPane.showConfirmDialog(parentComponent, question, "Question", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, bi.getIcon(QuestionIcon));
        result = false;
        if (response == JOptionPane.YES_OPTION) result = true;
        return result;
    }

    public static boolean ask(Object question, String title, String yesOption, String noOption) {
        Component parentComponent = null;
        return ask(parentComponent, question, title, yesOption, noOption);
    }

    public static boolean ask(Component parentComponent, Object question, String title, String yesOption, String noOption) {
        // The yes label is also the default button.
        return ask(parentComponent, question, title, yesOption, noOption, yesOption);
    }

    public static boolean ask(Component parentComponent, Object question, String title, String yesOption, String noOption, String defaultOption) {
        boolean result;
        // With custom options, showOptionDialog returns the index of the chosen label: yesOption
        // at 0 equals YES_OPTION and noOption at 1 equals NO_OPTION. Closing the dialog returns
        // CLOSED_OPTION (-1), which gives false.
        Object[] possibleAnswers = { yesOption, noOption };
        ButtonsIcons bi = new ButtonsIcons();
        int response = JOptionPane.showOptionDialog(parentComponent, question, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, bi.getIcon(QuestionIcon), possibleAnswers, defaultOption);
        result = false;
        if (response == JOptionPane.YES_OPTION) result = true;
        return result;
    }

    //////////////////////////////////////////////////
    // Message
    //////////////////////////////////////////////////

    public static void note(Object message) {
        Component parentComponent = null;
        note(parentComponent, message);
    }

    public static void note(Component parentComponent, Object message) {
        String Title = "";
        ButtonsIcons bi = new ButtonsIcons();

        // An empty title, with the custom info icon.
        JOptionPane.showMessageDialog(parentComponent, message, "", JOptionPane.INFORMATION_MESSAGE, bi.getIcon(InfoIcon));
    }

    public static void note(Object message, String doneOption) {
        Component parentComponent = null;
        note(parentComponent, message, doneOption);
    }

    public static void note(Component parentComponent, Object message, String doneOption) {
        // A single button labelled doneOption; the result is ignored, since every outcome just
        // closes the notice.
        Object[] possibleAnswers = { doneOption };
        String title = "";

        ButtonsIcons bi = new ButtonsIcons();
        JOptionPane.showOptionDialog(parentComponent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, bi.getIcon(InfoIcon), possibleAnswers, doneOption);
    }

    //////////////////////////////////////////////////
    // Error
    //////////////////////////////////////////////////

    public static void noteError(Object message) {
        Component parentComponent = null;
        noteError(parentComponent, message);
    }

    public static void noteError(Component parentComponent, Object message) {
        // Title "Error", with the standard error icon.
        JOptionPane.showMessageDialog(parentComponent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void noteError(Object message, String doneOption) {
        Component parentComponent = null;
        noteError(parentComponent, message, doneOption);
    }

    public static void noteError(Component parentComponent, Object message, String doneOption) {
        // A null title shows no title text.
        String title = null;// no title
        Object[] possibleAnswers = { doneOption };
        int optionType = JOptionPane.YES_NO_OPTION, messageType = JOptionPane.ERROR_MESSAGE;

        // A null icon lets ERROR_MESSAGE supply the standard error icon.
        JOptionPane.showOptionDialog(parentComponent, message, title, optionType, messageType, null, possibleAnswers, doneOption);
    }

    public static void noteError(String title, Object message, String doneOption) {
        Component parentComponent = null;
        noteError(parentComponent, title, message, doneOption);
    }

    public static void noteError(Component parentComponent, String title, Object message, String doneOption) {
        Object[] possibleAnswers = { doneOption };
        int optionType = JOptionPane.YES_NO_OPTION, messageType = JOptionPane.ERROR_MESSAGE;

        // The same dialog as above, but with the given title.
        JOptionPane.showOptionDialog(parentComponent, message, title, optionType, messageType, null, possibleAnswers, doneOption);
    }

    //////////////////////////////////////////////////
    // Obsolete
    //////////////////////////////////////////////////

    public static void awtNoteError(String message) {
        // Uses the AWT ErrorDialog instead of JOptionPane; unexpectedStartupError reports through
        // it.
        ErrorDialog.show("Error", message);
    }

    //////////////////////////////////////////////////
    // Implementation details
    //////////////////////////////////////////////////

    public static void unexpectedStartupError() {
        String missingFiles = "Unable to start application. It's possible that you are missing class files.";
        String moreInfo = "\nAlso, be sure to start app from X-Windows environment.";
        // The X-Windows hint is added only on systems that OS reports as neither Windows nor Mac.
        if (! OS.isWindows() && ! OS.isMac()) {
            missingFiles += moreInfo;
        }

        awtNoteError(missingFiles);
    }
}
