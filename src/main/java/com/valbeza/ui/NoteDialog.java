package com.valbeza.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Display a dialog with a message and OK button
 */

public class NoteDialog extends PopupDialog {

  // ------------------------------------------------------------------
  // Public methods

  public void setOkLabel(String newOkLabel) { okLabel = newOkLabel; }

  /**
   * Must be called after the title, header, note and label are set, because the panel is built
   * from their current values.
   */
  public void createPanel() {
    JPanel panel = getPanel(getButtonsPanel());

    // set default button so the user can just hit <enter>
    getRootPane().setDefaultButton(okButton);

    // set the initial focus
    UiLayoutUtilities.setFocus(okButton);

    // listen for the default button
    createButtonListeners();

    // pack has to come after the panel is added so the dialog is sized to its content.
    getContentPane().add(panel);

    // size the window to hug the panel
    pack();

    // center the dialog on the screen
    UiLayoutUtilities.centerOnScreen(this);
  }

  // ------------------------------------------------------------------
  // Private methods

  /** build the buttons panel */
  private final JPanel getButtonsPanel() {
    ButtonsIcons buttonsIcons = new ButtonsIcons();
    JPanel panel = buttonsIcons.getOkPanel(okLabel, null);
    okButton = buttonsIcons.getOkButton();
    // Gives the button a fixed name that other code can look it up by.
    okButton.setName("OkButton");
    return panel;
  }

  // ------------------------------------------------------------------
  // Button listeners

  /** create button listeners */
  private final void createButtonListeners() {
    ButtonListener buttonListener = new ButtonListener();
    okButton.addActionListener(buttonListener);
  }

  /** close the dialog when OK is pressed */
  private class ButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      Object object = e.getSource();

      // Only the OK button is listened to, but the source is still checked before closing.
      if(object == okButton) exit();
    }
  }

  // ------------------------------------------------------------------
  // Nitty gritty

  /** Variables used by more than one method need to be initialized before used */
  private final void initFields() {
    // Set after the superclass constructor, so setOkLabel only takes effect when called after
    // construction.
    okLabel  = "OK";
    okButton = null;
  }

  // ------------------------------------------------------------------
  // Private members

  private String okLabel;
  private JButton okButton;

  // ------------------------------------------------------------------
  // Icon Resources

  private static final String InfoIcon  = "info-valbeza.png";
  private static final String ErrorIcon = "error-valbeza.png";

  // ------------------------------------------------------------------
  // Constructors

  public NoteDialog(Frame parentFrame)   { super(parentFrame); initFields(); }
  public NoteDialog(Dialog parentDialog) { super(parentDialog); initFields(); }
  public NoteDialog()                    { initFields(); }

}
