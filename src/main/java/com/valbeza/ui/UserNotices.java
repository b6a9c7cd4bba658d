/*
 * Builds and shows question, note and error dialogs through static methods. Each shorter overload
 * fills in a default and calls the next longer one, until one method configures the dialog.
 * Questions use YesNoDialog and read the answer right after setVisible returns. Notes and errors
 * use NoteDialog with an info or error icon, while awtNoteError goes through ErrorDialog. The two
 * colours are static state shared by every dialog built after they are set, and each builder sets
 * labels, icon and colours before createPanel, with setVisible last.
 */
package com.valbeza.ui;

import com.valbeza.ui.awt.ErrorDialog;

import java.awt.Color;
import java.util.List;
import java.util.Vector;

public class UserNotices {

    /**
     * File names handed to each dialog's setIconName: questions get QuestionIcon, notes InfoIcon
     * and errors ErrorIcon.
     */
    private static final String InfoIcon
                = "info-valbeza.png";
    private static final String QuestionIcon
                = "question-valbeza.png";
    private static final String ErrorIcon
                = "error-valbeza.png";

    /**
     * The colours of every dialog shown afterwards; null keeps the look and feel's.
     */
    private static Color textColor;
    private static Color backgroundColor;

    public static void setTextColor(Color newTextColor) {
        textColor = newTextColor;
    }

    public static void setBackgroundColor(Color newBackgroundColor) {
        backgroundColor = newBackgroundColor;
    }

    /**
     * The shorter ask overloads fill in, in turn, a null explanation, yesOption as the default
     * answer and yesOption as the option meaning true. So ask(t, q, "Yes", "No") returns true
     * exactly when the Yes button is clicked.
     */
    public static boolean ask(String title,
                              String question,
                              String yesOption,
                              String noOption) {
        List explanation = null;
        return ask(title, question, explanation, yesOption, noOption);
    }

    public static boolean ask(String title,
                              String question,
                              List explanation,
                              String yesOption,
                              String noOption) {
        String defaultAnswer = yesOption;
        return ask(title, question, explanation, yesOption, noOption, defaultAnswer);
    }

    public static boolean ask(String title,
                              String question,
                              List explanation,
                              String yesOption,
                              String noOption,
                              String defaultAnswer) {
        return ask(title, question, explanation, yesOption, noOption, yesOption, defaultAnswer);
    }

    /**
     * Shows firstOption in the Yes place and secondOption in the No place, and returns true only
     * when the button carrying trueOption, one of the two, is clicked; when trueOption equals
     * firstOption that is the first button. defaultAnswer must not be null. Only
     * a value equal to secondOption makes that button the default; any other value makes
     * firstOption the default.
     */
    public static boolean ask(String title,
                              String question,
                              List explanation,
                              String firstOption,
                              String secondOption,
                              String trueOption,
                              String defaultAnswer) {
        boolean ok;

        YesNoDialog dialog = new YesNoDialog();
        dialog.setTitle(title);
        dialog.setHeader(question);
        dialog.setNote(explanation);
        dialog.setIconName(QuestionIcon);
        dialog.setYesLabel(firstOption);
        dialog.setNoLabel(secondOption);
        if ( defaultAnswer.equals(secondOption) ) {
            dialog.setNoToDefault();
        } else {
            dialog.setYesToDefault();
        }
        dialog.setColors(textColor, backgroundColor);
        dialog.createPanel();
        dialog.setVisible(true);

        // A null trueOption matches only a null firstOption; otherwise equals decides. Example:
        // first "Retry", second "Quit", trueOption "Quit" gives firstIsTrue false, so the result
        // is dialog.no(), true when Quit was clicked.
        boolean firstIsTrue = (trueOption == null) ? (firstOption == null) : trueOption.equals(firstOption);
        ok = firstIsTrue ? dialog.yes() : dialog.no();

        return ok;
    }

    /**
     * Wraps the single message in a one-element list, the shape the longer overloads take, and
     * labels the button "OK".
     */
    public static void note(String noteMessage) {
        List explanation = new Vector();
        explanation.add(noteMessage);
        String okLabel = "OK";
        note(explanation, okLabel);
    }

    public static void note(String noteMessage,
                            String okLabel) {
        List explanation = new Vector();
        explanation.add(noteMessage);
        note(explanation, okLabel);
    }

    public static void note(List explanation,
                            String okLabel) {
        String header = null;
        note(header, explanation, okLabel);
    }

    /**
     * The title here is an empty string, not null, whereas the noteError chain passes a null
     * title.
     */
    public static void note(String header,
                            List explanation,
                            String okLabel) {
        String title = "";
        note(title, header, explanation, okLabel);
    }

    public static void note(String title,
                            String header,
                            List explanation,
                            String okLabel) {
        NoteDialog dialog = new NoteDialog();
        dialog.setTitle(title);
        dialog.setHeader(header);
        dialog.setNote(explanation);
        dialog.setIconName(InfoIcon);
        dialog.setOkLabel(okLabel);
        // The current colour references are passed now, so a later setTextColor or
        // setBackgroundColor does not change a dialog already built.
        dialog.setColors(textColor, backgroundColor);
        dialog.createPanel();
        dialog.setVisible(true);
    }

    /**
     * The error overloads mirror the note chain but end with a null title and a null header, and
     * show ErrorIcon.
     */
    public static void noteError(String message) {
        noteError(message, "OK");
    }

    public static void noteError(String message,
                                 String okLabel) {
        String title = null;
        noteError(title, message, okLabel);
    }

    public static void noteError(String title,
                                 String message,
                                 String okLabel) {
        String header = null;
        List explanation = new Vector();
        explanation.add(message);
        noteError(title, header, explanation, okLabel);
    }

    public static void noteError(String title,
                                 String header,
                                 List explanation,
                                 String okLabel) {
        NoteDialog dialog = new NoteDialog();
        dialog.setTitle(title);
        dialog.setHeader(header);
        dialog.setNote(explanation);
        dialog.setIconName(ErrorIcon);
        dialog.setOkLabel(okLabel);
        dialog.setColors(textColor, backgroundColor);
        dialog.createPanel();
        dialog.setVisible(true);
    }

    public static void awtNoteError(String message) {
        // Shows the error in a plain AWT dialog rather than a Swing one.
        String heading = "Error";
        ErrorDialog.show(heading, message);
    }

    /**
     * Reports a failed start through the AWT path with a fixed message.
     */
    public static void unexpectedStartupError() {
        String errorMsg = "Unable to start application."
                          + " It's possible that you are missing class files.";
        awtNoteError(errorMsg);
    }

}
