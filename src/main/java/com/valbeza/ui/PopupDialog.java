package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Popup modal dialog for displaying messages.
 */

abstract class PopupDialog extends JDialog {

  // dialog Fields
  private String title;
  private String header;
  /**
   * Each element is cast to String when the panel is built.
   */
  private List note;
  private String iconName;
  /**
   * null keeps the look and feel's colour.
   */
  private Color textColor;
  private Color backgroundColor;

  // ------------------------------------------------------------------
  // Public methods

  public void setTitle(String newTitle) { title = newTitle; }
  public void setHeader(String newHeader) { header = newHeader; }
  public void setNote(List newNote) { note = newNote; }
  public void setIconName(String newIconName) { iconName = newIconName; }

  /**
   * Colours the dialog's text and background, both what is already built and the panel built
   * afterwards.
   */
  public void setColors(Color newTextColor, Color newBackgroundColor) {
    textColor = newTextColor;
    backgroundColor = newBackgroundColor;
    UiLayoutUtilities.setColors(this, textColor, backgroundColor);
  }

  // ------------------------------------------------------------------
  // Protected methods

  protected JPanel getPanel(JPanel buttonsPanel) {
    int Margin = 15;
    EmptyBorder emptyBorder = new EmptyBorder(Margin, Margin, Margin, Margin);

    // Create the component container, i.e. the main panel, and
    // set its main layout manager.
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());

    // add a border to the panel so the children don't smush against
    // the sides
    panel.setBorder(emptyBorder);

    // Use a layout manager to lay out the content as a grid.
    GridBagControl gc = new GridBagControl(panel);

    // add a icon if there is one
    if(iconName != null && iconName.length() > 0) {
      ButtonsIcons bi = new ButtonsIcons();
      JLabel iconLabel = new JLabel(bi.getIcon(iconName));
      gc.add(GridBagControl.getLabelConstraints(), iconLabel);

      // put 3 spaces between the icon and the text
      gc.add(new JLabel("   "));
    }

    gc.endRow(getTextPanel());

    // only provide the requested buttons
    if(buttonsPanel != null) {

      // add a nice big gap to separate the above from the buttons
      gc.addBlankRow();
      gc.addCentered(buttonsPanel);
    }

    // add a title to dialog
    if(title != null && title.length() > 0) super.setTitle(title);

    UiLayoutUtilities.setColors(panel, textColor, backgroundColor);

    return panel;
  }

  /** get rid of the dialog */
  protected void exit() {
    setVisible(false);
    dispose();
  }

  // ------------------------------------------------------------------
  // Private methods

  private final JPanel getTextPanel() {
    JPanel panel = new JPanel();

    // Use a layout manager to lay out the content as a grid.
    GridBagControl gc = new GridBagControl(panel);

    // put the heading in first, and put it in a font larger than the content
    if(header != null && header.length() > 0) gc.endRow(GridBagControl.getTextConstraints(), getHeaderPane());

    if(note == null || note.size() <= 0) return panel;

    // add the content, and place it in pane that wraps long lines
    Iterator iterator = note.iterator();

    while(iterator.hasNext()) {

      // The blank line is added before every element, including empty ones that are skipped right
      // after.
      gc.endRow(new JLabel(" ")); // separate paragraphs with a blank line

      String paragraph = (String) iterator.next();

      if(paragraph == null || paragraph.length() <= 0) continue;

      // leave some space between the first level header and the rest of the text
      if(header != null && header.length() > 0) gc.add(new JLabel("        "));

      gc.endRow(GridBagControl.getTextConstraints(), new JWordWrapLabel(paragraph));
    }

    return panel;
  }

  private final JScrollPane getHeaderPane() {
    JWordWrapLabel label = new JWordWrapLabel(header, Fonts.Big);
    return label;
  }

  // ------------------------------------------------------------------
  // Nitty gritty

  /** Variables used by more than one method need to be initialized before used */
  private final void initFields() {
    title = header = iconName = null;
    note = null;
  }

  // ------------------------------------------------------------------
  // Constructors

  public PopupDialog(Frame parentFrame) {
    // The second argument makes the dialog modal.
    super(parentFrame, true);
    initFields();
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  public PopupDialog(Dialog parentDialog) {
    super(parentDialog, true);
    initFields();
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  public PopupDialog() {
    initFields();
    // No owner is given here, so modality is set explicitly.
    this.setModal(true);
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

}
