/*
 * Shows a modal AWT dialog with one centered bold label for each message line and an OK button
 * below them. The static show methods create the dialog, block until it is hidden, then dispose
 * the owning Frame. The layout is built in addNotify, so the constructors must set title and
 * message first. Both the OK button and the window's close box reach done(), which hides the
 * dialog and so ends the modal wait.
 */
package com.valbeza.ui.awt;

import com.valbeza.ui.Fonts;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ErrorDialog extends Dialog {

    static final boolean debugging = false;

    static final String DefaultTitle = "Error";

    Label errorLabel;

    TextArea textArea;

    Panel buttonPanel;

    Button okButton;

    String title;

    String message[];

    void okButton_Clicked(ActionEvent event) {
        done();
    }

    void ErrorDialog_WindowClosing(WindowEvent event) {
        done();
    }

    /**
     * Only hides the dialog; disposal is left to the static show, which disposes the owner once
     * show returns.
     */
    void done() {
        hide();
        debug("done");
    }

    public synchronized void show() {
        debug("called show ()");
        super.show();
        debug("exited show ()");
    }

    /**
     * Runs when the native peer is created, before the dialog first appears. A null message array
     * throws NullPointerException at message.length.
     */
    public void addNotify() {
        super.addNotify();
        int MinRows = 1;
        debug("message length is " + message.length);
        // One grid row per message line plus one for the button panel, so two lines give three
        // rows with 5-pixel gaps.
        int rowCount = MinRows + message.length;
        setLayout(new GridLayout(rowCount, 1, 5, 5));
        // Adds the insets so the content area itself stays 430 by 270.
        resize(430 + insets().left + insets().right, 270
                + insets().top + insets().bottom);
        setBackground(new Color(0xc0c0c0));
        for (int i = 0; i < message.length; i++) {
            Label label = new Label(message[i], Label.CENTER);
            label.setFont(Fonts.Bold);
            add(label);
        }
        buttonPanel = new Panel();
        // With a null layout, the reshape calls below set absolute pixel positions.
        buttonPanel.setLayout(null);
        buttonPanel.reshape(insets().left, insets().top, 430, 86);
        add(buttonPanel);
        okButton = new Button("Ok");
        okButton.reshape(0 + 197, 0 + 25, 60, 40);
        buttonPanel.add(okButton);
        setTitle(title);
        Window lWindow = new Window();
        addWindowListener(lWindow);
        Action lAction = new Action();
        okButton.addActionListener(lAction);
    }

    public static void show(String title, String msg) {
        String message[] = new String[1];
        message[0] = msg;
        show(title, message);
    }

    public static void show(String title, String message[]) {
        ErrorDialog errorDialog = new ErrorDialog(title, message);
        // A modal dialog's show blocks here until done() hides it.
        errorDialog.show();
        // once closed, the hidden Frame made as owner goes too, and with it the dialog, so the
        // program can end
        errorDialog.getOwner().dispose();
    }

    public static void main(String args[]) {
        String message[] = { "test", "line 2" };
        ErrorDialog.show("Error test", message);
    }

    static void debug(String foo) {
    }

    public ErrorDialog(String newMessage) {
        this(DefaultTitle, newMessage);
    }

    public ErrorDialog(String newTitle, String newMessage) {
        // Each dialog gets its own new, never-shown Frame as owner.
        super(new Frame(), true);
        title = newTitle;
        message = new String[1];
        message[0] = newMessage;
    }

    public ErrorDialog(String newTitle, String newMessage[]) {
        super(new Frame(), true);
        title = newTitle;
        message = new String[newMessage.length];
        // Copies into a new array, so later changes to the caller's array do not affect the
        // labels.
        System.arraycopy(newMessage, 0, message, 0, newMessage.length);
    }

    class Window extends WindowAdapter {

        final ErrorDialog dialog;

        public void windowClosing(WindowEvent event) {
            Object object = event.getSource();
            // Reacts only when the closing window is this dialog.
            if (object == dialog) {
                dialog.ErrorDialog_WindowClosing(event);
            }
        }

        Window() {
            super();
            dialog = ErrorDialog.this;
        }
    }

    class Action implements ActionListener {

        final ErrorDialog dialog;

        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            // Reacts only to events from this dialog's OK button.
            if (object == dialog.okButton) {
                dialog.okButton_Clicked(event);
            }
        }

        Action() {
            dialog = ErrorDialog.this;
        }
    }
}
