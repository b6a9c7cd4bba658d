/*
 * Asks a two-way question. Callers set the labels and the default button, call createPanel, show
 * the dialog, then read yes() or no(). createPanel builds the button panel, attaches one listener
 * to both buttons and focuses the default one. The listener records the click in answerYes and
 * calls exit. answerYes starts true and only a No click sets it false, so yes() reports true
 * unless No was clicked.
 */
package com.valbeza.ui;

import com.valbeza.runtime.OS;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class YesNoDialog extends PopupDialog {

    /**
     * Read only in createPanel to pick the default button and the initial focus, so it must be set
     * before that call.
     */
    private boolean defaultYes;
    private boolean answerYes;
    /**
     * Read only when createPanel builds the buttons, so setting them later does not relabel the
     * shown buttons.
     */
    private String yesLabel;
    private String noLabel;
    private JButton yesButton;
    private JButton noButton;

    public void setYesLabel(String newYesLabel) {
        yesLabel = newYesLabel;
    }

    public void setNoLabel(String newNoLabel) {
        noLabel = newNoLabel;
    }

    public void setYesToDefault() {
        defaultYes = true;
    }

    public void setNoToDefault() {
        defaultYes = false;
    }

    public boolean yes() {
        return answerYes;
    }

    public boolean no() {
        return !answerYes;
    }

    /**
     * Must run after the setters and before setVisible; pack comes before centring so the dialog
     * already has its size.
     */
    public void createPanel() {
        JPanel panel = getPanel(getButtonsPanel());
        createButtonListeners();
        getContentPane().add(panel);
        pack();
        if (defaultYes) {
            getRootPane().setDefaultButton(yesButton);
            UiLayoutUtilities.setFocus(yesButton);
        } else {
            getRootPane().setDefaultButton(noButton);
            UiLayoutUtilities.setFocus(noButton);
        }
        UiLayoutUtilities.centerOnScreen(this);
    }

    private final JPanel getButtonsPanel() {
        ButtonsIcons buttonsIcons = new ButtonsIcons();
        // The yes and no buttons take the OK and Cancel places, with no icons, and are named after
        // those places.
        JPanel panel = buttonsIcons.getOkCancelPanel(yesLabel, null, noLabel, null);
        yesButton = buttonsIcons.getOkButton();
        yesButton.setName("OkButton");
        noButton = buttonsIcons.getCancelButton();
        noButton.setName("CancelButton");
        return panel;
    }

    /**
     * On Mac OS X the No button counts as the first button and Yes as the second.
     */
    private final JButton getFirstButton() {
        JButton button = yesButton;
        if (OS.isMacOsX()) {
            button = noButton;
        }
        return button;
    }

    private final JButton getSecondButton() {
        JButton button = noButton;
        if (OS.isMacOsX()) {
            button = yesButton;
        }
        return button;
    }

    /**
     * A single listener serves both buttons and tells them apart by event source.
     */
    private final void createButtonListeners() {
        ButtonListener buttonListener = new ButtonListener();
        yesButton.addActionListener(buttonListener);
        noButton.addActionListener(buttonListener);
    }

    /**
     * Yes is the default button and the starting answer, with the labels "Yes" and "No".
     */
    private final void initFields() {
        defaultYes = true;
        answerYes = true;
        yesLabel = "Yes";
        noLabel = "No";
    }

    public YesNoDialog(Frame parentFrame) {
        super(parentFrame);
        initFields();
    }

    public YesNoDialog(Dialog parentDialog) {
        super(parentDialog);
        initFields();
    }

    public YesNoDialog() {
        initFields();
    }

    private class ButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == yesButton) {
                answerYes = true;
                exit();
            } else if (object == noButton) {
                answerYes = false;
                exit();
            }
        }
    }
}
