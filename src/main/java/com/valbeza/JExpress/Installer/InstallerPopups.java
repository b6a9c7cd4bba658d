/*
 * Static helpers that show question and notice dialogs with localized titles and button labels.
 * Each call looks up its strings through Localize, builds a new UserNotices and delegates to it,
 * so no dialog state is kept between calls. The shorter ask overloads chain into longer ones,
 * filling in a Question title, null reasons and the localized Yes label. noteWarning and
 * noteError(String) wrap their single message in a one-item list.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.ui.UserNotices;

import java.util.List;
import java.util.Vector;

public class InstallerPopups {

    private static final Log log = new Log("popups.log");

    /**
    Ask the user a question
     */
    public static boolean ask(String question) {
        return ask(question, null);
    }

    /**
     * Worked example: ask(q) reaches the four-argument form with title Question, reasons null and
     * yesButtonLabel set to the localized Yes.
     */
    public static boolean ask(String question, java.util.List reasons) {
        return ask(Localize.strings().getString("Question"), question, reasons, Localize.strings().getString("Yes"));
    }

    /**
     * The button texts are always the localized Yes and No. yesButtonLabel is passed on
     * separately, so callers choose only that value, not the button texts.
     */
    public static boolean ask(String title, String question, java.util.List reasons, String yesButtonLabel) {

        String yes = Localize.strings().getString("Yes");
        String no = Localize.strings().getString("No");

        UserNotices notices = new UserNotices();
        return notices.ask(title, question, reasons, yes, no, yesButtonLabel);
    }

    /**
@see UserNotices#ask(String, String, List, String, String, String, String)
     */
    public static boolean ask(String title, String question, List reasons, String button1, String yesButtonLabel, String cancelButtonLabel) {
        // The cancel label is passed twice, as button3 and as defaultButton, so the third button
        // is the default.
        return ask(title, question, reasons, button1, yesButtonLabel, cancelButtonLabel, cancelButtonLabel);
    }

    public static boolean ask(String title, String question, List reasons, String button1, String button2, String button3, String defaultButton) {

        UserNotices notices = new UserNotices();
        return notices.ask(title, question, reasons, button1, button2, button3, defaultButton);
    }

    /**
    Use a warning dialog to notify the user of a warning
     */
    public static void noteWarning(String question) {

        String warning = Localize.strings().getString("Warning");
        // The extra text is empty, and the message travels as the only entry of the reasons list.
        String extra = "";
        String ok = Localize.strings().getString("Ok");

        java.util.List reasons = new Vector();
        reasons.add(question);

        UserNotices notices = new UserNotices();
        notices.note(warning, extra, reasons, ok);

    }

    /**
    Use an Installer dialog to notify the user of something
     */
    public static void note(String question) {
        String ok = Localize.strings().getString("Ok");

        UserNotices notices = new UserNotices();
        notices.note(question, ok);

    }

    /**
    Use an Installer dialog to notify the user of something
     */
    public static void note(String question, java.util.List reasons) {
        String ok = Localize.strings().getString("Ok");

        UserNotices notices = new UserNotices();
        notices.note(question, reasons, ok);

    }

    /**
    Use an Installer error dialog to notify the user of an error
     */
    public static void noteError(String message) {

        String title = Localize.strings().getString("Error");
        String extra = "";
        String ok = Localize.strings().getString("Ok");

        java.util.List reasons = new Vector();
        reasons.add(message);

        UserNotices notices = new UserNotices();
        notices.note(title, extra, reasons, ok);

    }

    /**
     * Takes the caller's list as given and passes no extra text, unlike the single-message form.
     */
    public static void noteError(java.util.List reasons) {

        String title = Localize.strings().getString("Error");
        String ok = Localize.strings().getString("Ok");

        UserNotices notices = new UserNotices();
        notices.note(title, reasons, ok);

    }
}
