package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.OS;

import java.awt.BorderLayout;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * ButtonsIcons creates buttons and panels of buttons that are associated
 * with OK, Cancel, Help, Next, Back, Quit and other buttons regularly
 * used in UIs.
 *
 */
final public class ButtonsIcons {
	public static final String AddIconName = "add-valbeza.png";
	public static final String EditIconName = "edit-valbeza.png";
	public static final String DeleteIconName = "del-valbeza.png";
	public static final String UpIconName = "up-valbeza.png";
	public static final String DownIconName = "down-valbeza.png";
	public static final String ResetIconName = "reset-valbeza.png";
	public static final String BrowseIconName = "browse-valbeza.png";

    public static final String Help2IconName = "help2-valbeza.png";
	public static final String YesButtonName = "yes-valbeza.png";
	public static final String NoButtonName = "no-valbeza.png";
	public static final String OkIconName = "ok-valbeza.png";
	public static final String CancelIconName = "cancel-valbeza.png";
	public static final String HelpIconName = "help-valbeza.png";

	public static final String PreviousIconName = "back-jexpress.png";
	public static final String NextIconName = "forward-jexpress.png";
	public static final String InstallIconName = "install-jexpress.png";
	public static final String FinishedIconName = "ok-jexpress.png";
	public static final String QuitIconName = "cancel-jexpress.png";

	public static final String OkButtonName = "OkButton";
	public static final String CancelButtonName = "CancelButton";
	public static final String HelpButtonName = "HelpButton";

    private static final String LogFilename = "buttonsicons";
    private static final Log log = new Log(LogFilename);

    /**
     * A Hashtable rejects null keys, so getIcon needs a non-null filename. Only icons that loaded
     * are stored, so a missing icon is searched for again on every call. The cache belongs to this
     * instance.
     */
    private Map icons; // icons already loaded, keyed by filename
    private boolean showIcons; // false makes buttons with text only
	private int totalButtons; // the total number of buttons in the panel
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;

    /**
     * Creates a panel with OK and Cancel buttons, or Cancel and OK on Mac OS X.
     *
     * @param okLabel       the label on the OK button
     * @param okTip         the tool tip on the OK button
     * @param cancelLabel   the label on the Cancel button
     * @param cancelTip     the tool tip on the Cancel button
     *
     * @return  the panel of buttons
     */
    public final JPanel getOkCancelPanel(String okLabel, String okTip, String cancelLabel, String cancelTip) {
        Box buttonBox = Box.createHorizontalBox(); // single row for now
        JPanel buttonsPanel;
		String buttonsPosition = BorderLayout.CENTER;
		// This must be set before getFirstButton and getSecondButton are called, because they
		// choose the platform order from this count.
		totalButtons = 2;

		/*
		 * For the OK button:
		 * - create button
		 * - set icon & interlaced text
		 * - set name
		 * - set tooltip
		 */
        okButton = getButton(okLabel, OkIconName, OkButtonName, okTip);
		/*
		 * For the Cancel button:
		 * - create button
		 * - set icon & interlaced text
		 * - set name
		 * - set tooltip
		 */
        cancelButton = getButton(cancelLabel, CancelIconName, CancelButtonName, cancelTip);

		/*
		 * Assemble the panel:
		 * - horizontal glue
		 * - first button
		 * - horizontal strut between buttons
		 * - second button
		 */
        buttonBox.add(Box.createHorizontalGlue(), buttonsPosition);
        buttonBox.add(getFirstButton());
        buttonBox.add(Box.createHorizontalStrut(75));
        buttonBox.add(getSecondButton());

        buttonsPanel = new JPanel();
        buttonsPanel.add(buttonBox);

        return buttonsPanel;
    } // getOkCancelPanel


    /**
     * Creates a panel with only an OK button, for one-way notification messages and dialogs.
     *
     * @param okLabel       the label on the OK button
     * @param okTip         the tool tip on the OK button
     *
     * @return  the panel of buttons
     */
    public final JPanel getOkPanel(String okLabel, String okTip) {
        Box buttonBox = Box.createHorizontalBox(); // single row for now
        JPanel buttonsPanel;
		String buttonsPosition = BorderLayout.CENTER;

		/*
		 * Assemble the panel:
		 * - horizontal glue before the button
		 */
        buttonBox.add(Box.createHorizontalGlue(), buttonsPosition);
		// getOkPanel adds its single button directly, so the order methods are not used here.
		totalButtons = 1;

		/*
		 * Create the OK button:
		 * - create button
		 * - set icon & interlaced text
		 * - set name
		 * - set tooltip
		 * - add button to panel
         */
        okButton = getIconTextButton(okLabel, OkIconName);
		okButton.setName(OkButtonName);
        buttonBox.add(okButton);
        // A null or empty tip leaves the button with no tool tip.
        if ((okTip != null) && (okTip.length() > 0)) {
			okButton.setToolTipText(okTip);
		}

        buttonsPanel = new JPanel();
        buttonsPanel.add(buttonBox);

        return buttonsPanel;
    } // getOkPanel


    /**
     * Creates a panel with OK, Cancel and Help buttons, or Help, Cancel and OK on Mac OS X.
     *
     * @param okLabel       the label on the OK button
     * @param okTip         the tool tip on the OK button
     * @param cancelLabel   the label on the Cancel button
     * @param cancelTip     the tool tip on the Cancel button
     * @param helpLabel     the label on the Help button
     * @param helpTip       the tool tip on the Help button
     *
     * @return  the panel of buttons
     */
    public final JPanel getOkCancelHelpPanel(String okLabel, String okTip, String cancelLabel, String cancelTip,
                                             String helpLabel, String helpTip) {
        Box buttonBox = Box.createHorizontalBox(); // single row for now
        JPanel buttonsPanel;
		String buttonsPosition = BorderLayout.CENTER;
		totalButtons = 3;

		/*
		 * For the OK button:
		 * - create button
		 * - set icon & interlaced text
		 * - set name
		 * - set tooltip
		 */
        okButton = getButton(okLabel, OkIconName, OkButtonName, okTip);
		/*
		 * For the Cancel button:
		 * - create button
		 * - set icon & interlaced text
		 * - set name
		 * - set tooltip
		 */
        cancelButton = getButton(cancelLabel, CancelIconName, CancelButtonName, cancelTip);
		/*
		 * For the Help button:
		 * - on Mac OS X, an icon-only button
		 * - otherwise create button, set icon & interlaced text, name and tooltip
		 */
		if (OS.isMacOsX()) {
			// On Mac OS X the Help button gets no name and no tool tip, so helpTip is not used
			// there.
			helpButton = getIconButton(helpLabel, Help2IconName);
		} else {
			helpButton = getButton(helpLabel, Help2IconName, HelpButtonName, helpTip);
		}

		/*
		 * Assemble the panel:
		 * - horizontal glue
		 * - the three buttons separated by horizontal struts
		 */
        buttonBox.add(Box.createHorizontalGlue(), buttonsPosition);
        buttonBox.add(getFirstButton());
		if (OS.isMacOsX()) {
       		// On Mac OS X the wider gap separates the Help button from the Cancel and OK pair.
       		buttonBox.add(Box.createHorizontalStrut(150));
		} else {
        	buttonBox.add(Box.createHorizontalStrut(75));
		}
        buttonBox.add(getSecondButton());
        buttonBox.add(Box.createHorizontalStrut(75));
        buttonBox.add(getThirdButton());

        buttonsPanel = new JPanel();
        buttonsPanel.add(buttonBox);

        return buttonsPanel;
    } // getOkCancelHelpPanel


    /**
     * Gets the button used to respond affirmatively.
     *
     * @return  the OK button
     */
    public final JButton getOkButton() {
        // Each panel method replaces the buttons it creates. These getters therefore return the
        // buttons from the most recent panel that made them, or null before any panel has.
        return okButton;
    } // getOkButton


    /**
     * Gets the button used to respond negatively or cancel.
     *
     * @return  the Cancel button
     */
    public final JButton getCancelButton() {
        return cancelButton;
    } // getCancelButton


    /**
     * Gets the button used to provide help.
     *
     * @return  the Help button
     */
    public final JButton getHelpButton() {
        return helpButton;
    } // getHelpButton


    /**
     * Creates an icon button, which does not have a text label, just the icon
	 * on the button; the label is used only if the icon cannot be found.
     *
     * @param label     the label used when there is no icon
     * @param iconFilename   the name of an icon file
     *
     * @return      the button created
     */
    public final JButton getIconButton(String label, String iconFilename) {
		JButton aButton;
		debug(new StringBuffer().append(label).append(':').append(iconFilename).toString());

		ImageIcon aIcon = showIcons ? getIcon(iconFilename) : null;
        if (aIcon != null) {
            aButton = new JButton(aIcon);
        } else {
            // Without an icon the label is the only content, so the button still shows something.
            aButton = new JButton(label);
        }

        return aButton;
    } // getIconButton


    /**
     * Creates a button with the icon to the left of the text label.
     *
     * @param label     the text label on the button
     * @param iconFilename   the name of an icon file
     *
     * @return      the button created
     */
    public final JButton getIconTextButton(String label, String iconFilename) {
		JButton aButton;
		debug(new StringBuffer().append(label).append(':').append(iconFilename).toString());

		ImageIcon aIcon = showIcons ? getIcon(iconFilename) : null;
        if (aIcon != null) {
            aButton = new JButton(label, aIcon);
        } else {
            aButton = new JButton(label);
        }

        return aButton;
    } // getIconTextButton


    /**
     * Sets whether the buttons made afterwards show their icons. The default is true.
     *
     * @param show  false for buttons with only their text labels
     */
    public final void setShowIcons(boolean show) {
        showIcons = show;
    } // setShowIcons


    /**
	 * Gets an icon from a file, an image location or the classpath.
	 * Caches the result so that we don't incur the penalty of reloading
	 * it every time.
     *
     * @param   iconFilename name of icon (may be fully qualified)
     * @return              icon if exists, null if not
     */
    public final ImageIcon getIcon(String iconFilename) {
        ImageIcon iImageIcon = (ImageIcon) icons.get(iconFilename);
        if (iImageIcon == null) {
			log(new StringBuffer().append(iconFilename).append(" not in cache").toString());
            // Sources are tried in order: file, installed image location, then classpath. A file
            // in the current directory or in 'icons' therefore takes precedence over the same name
            // on the classpath.
            iImageIcon = getIconAsFile(iconFilename);
        }
        if (iImageIcon == null) {
            iImageIcon = getIconAsImage(iconFilename);
        }
        if (iImageIcon == null) {
            iImageIcon = getIconAsResource(iconFilename);
        }
        if (iImageIcon == null) {
			log(new StringBuffer().append(iconFilename).append(" not found").toString());
        }

        return iImageIcon;
    } // getIcon


    /**
	 * Gets an icon from the classpath, usually the jar file.
	 * Caches the result so that we don't incur the penalty of reloading
	 * it every time.
     *
     * @param       iconFilename name of icon (may be fully qualified) in classpath
     * @return      icon if exists, null if not
     */
	private final ImageIcon getIconAsResource(String iconFilename) {
        ImageIcon iImageIcon = (ImageIcon) icons.get(iconFilename);
        if (iImageIcon == null) {
            String resourceName = iconFilename;
			// Class.getResource resolves a name without a leading slash relative to this class's
			// package. The slash makes it relative to the classpath root, so "ok-valbeza.png" is
			// looked up as "/ok-valbeza.png".
			if (!iconFilename.startsWith("/")) {
				resourceName = new StringBuffer("/").append(iconFilename).toString();
			}
            URL url = this.getClass().getResource(resourceName);
            if (url != null) {
                ImageIcon nImageIcon = new ImageIcon(url);
                if (imageOk(nImageIcon, iconFilename)) {
                    iImageIcon = nImageIcon;
					log(new StringBuffer("got image icon ").append(iconFilename).append(" as a resource: ").append(resourceName).toString());
					icons.put(iconFilename, iImageIcon);
                } else {
					log(new StringBuffer("unable to get image ").append(iconFilename).append(" as resource: ").append(resourceName).toString());
				}
            } else {
				log(new StringBuffer("unable to get url for ").append(resourceName).toString());
			}
		}

        return iImageIcon;
	} // getIconAsResource


    /**
	 * Checks for the icon as a file relative to the current directory, and
	 * tries the 'icons' subdirectory too.
	 * Caches the result so that we don't incur the penalty of reloading
	 * it every time.
     *
     * @param       iconFilename name of icon (may be fully qualified)
     * @return      icon if exists, null if not
     */
    private final ImageIcon getIconAsFile(String iconFilename) {
        ImageIcon iImageIcon = (ImageIcon) icons.get(iconFilename);
        if (iImageIcon == null) {
            // Try the name as given, and then in the 'icons' subdirectory.
            try {
                File imageFile = new File(iconFilename);
                // Only the given name is tested for existence. The 'icons' path is tried
                // regardless and, if it is missing, fails the size check in imageOk.
                if (!imageFile.exists()) {
                    imageFile = new File("icons", iconFilename);
                }
                // An ImageIcon built from a missing or unreadable file reports a size of -1 rather
                // than throwing.
                ImageIcon nImageIcon = new ImageIcon(imageFile.getPath());
                if (imageOk(nImageIcon, imageFile.getPath())) {
                    iImageIcon = nImageIcon;
					log(new StringBuffer("got ").append(iconFilename).append(" as a file: ").append(imageFile.getPath()).toString());
					icons.put(iconFilename, iImageIcon);
                } else {
					log(new StringBuffer("unable to get ").append(iconFilename).append(" as a file: ").append(imageFile.getPath()).toString());
				}
            } catch (Exception ex) {
                log(ex);
			}
		}

        return iImageIcon;
	} // getIconAsFile


    /**
	 * Gets an image from one of the possible image locations, where it might be installed.
	 * Caches the result so that we don't incur the penalty of reloading
	 * it every time.
     *
     * @param   iconFilename name of icon (may be fully qualified)
     * @return              icon if exists, null if not
     */
    private final ImageIcon getIconAsImage(String iconFilename) {
        ImageIcon iImageIcon = (ImageIcon) icons.get(iconFilename);
        if (iImageIcon == null) {
            try {
                ImageIcon nImageIcon = LangUtilities.getImageIcon(iconFilename, "");
                if (imageOk(nImageIcon, iconFilename)) {
                    iImageIcon = nImageIcon;
					log(new StringBuffer("got ").append(iconFilename).append(" as an image").toString());
					icons.put(iconFilename, iImageIcon);
                } else {
					log(new StringBuffer("unable to get ").append(iconFilename).append(" as an image").toString());
				}
            } catch (Exception ex) {
                log(new StringBuffer("Error: Unable to getImageIcon ").append(iconFilename).toString());
				log(ex);
			}
		}

        return iImageIcon;
	} // getIconAsImage


    /**
	 * Tests to see if an image is considered okay.
     *
     * @param   imageIcon an image to test
     * @param   iconName to display in the error message
     * @return  true if we have a decent image
     */
    private final boolean imageOk(ImageIcon imageIcon, String iconName) {
        // A zero or negative width or height is how a failed load shows, so such an icon is
        // rejected and is never cached.
        boolean ok = true;
        if (imageIcon == null) {
			ok = false;
            log(new StringBuffer("image icon ").append(iconName).append(" is null").toString());
        } else if ((imageIcon.getIconWidth() <= 0) || (imageIcon.getIconHeight() <= 0)) {
			ok = false;
			String width = String.valueOf(imageIcon.getIconWidth());
			String height = String.valueOf(imageIcon.getIconHeight());
            log(new StringBuffer("image icon ").append(iconName).append(" size: ").append(width).append(" x ").append(height).toString());
		}

        return ok;
	} // imageOk


    /**
	 * Gets the button placed first, in the order used on this platform.
     *
     * @return  a button
     */
    private final JButton getFirstButton() {
		// Off Mac OS X the order is always OK, Cancel, Help. On Mac OS X it is Cancel, OK for two
		// buttons and Help, Cancel, OK for three.
		JButton button = okButton;
        if (OS.isMacOsX()) {
			if (totalButtons == 2) button = cancelButton;
			else if (totalButtons == 3) button = helpButton;
		}
		return button;
	} // getFirstButton


    /**
	 * Gets the button placed second, in the order used on this platform.
     *
     * @return  a button
     */
    private final JButton getSecondButton() {
		JButton button = cancelButton;
        if (OS.isMacOsX()) {
			if (totalButtons == 2) button = okButton;
			else if (totalButtons == 3) button = cancelButton;
		}
		return button;
	} // getSecondButton


    /**
	 * Gets the button placed third, in the order used on this platform.
     *
     * @return  a button
     */
    private final JButton getThirdButton() {
		JButton button = helpButton;
        // This is called only for the three-button panel, where OK goes last on Mac OS X.
        if (OS.isMacOsX()) button = okButton;

		return button;
	} // getThirdButton


    /**
	 * <p>Creates a button:</p>
	 * <ul>
	 * <li>create button</li>
	 * <li>set icon and interlaced text label</li>
	 * <li>set button name</li>
	 * <li>set tooltip</li>
	 * </ul>
	 * <p>We don't add the button to the panel here, because we need to change the position of buttons on Mac OS X.</p>
     *
     * @param label     the interlaced text label
     * @param iconFilename   the name of an icon file
     * @param buttonName  the internal name of the button
     * @param tip		 the tool tip
     *
     * @return      the button created
     */
	private final JButton getButton(String label, String iconFilename, String buttonName, String tip) {
		JButton aButton;

		/*
		 * Create the button:
		 * - create button
		 * - set icon & interlaced text
		 * - set name
		 * - set tooltip
		 */
        aButton = getIconTextButton(label, iconFilename);
		aButton.setName(buttonName);
        if ((tip != null) && (tip.length() > 0)) aButton.setToolTipText(tip);

		return aButton;
	} // getButton


    /**
     * Writes messages to the log.
     *
     * @param   s the message to write
     */
    private final void log(String s) {
        log.write(s);
		debug(s);
	} // log (String)


    /**
     * Writes the stack trace of an exception to the log.
     *
     * @param   e the exception whose trace to write
     */
    private final void log(Exception e) {
        log.write(e);
	} // log (Exception)


    private final void debug(String message) {
	} // debug


    private final void this_() {
        icons = new Hashtable();
        showIcons = true;
		// Until a panel method sets the count, the order methods treat the panel as holding one
		// button.
		totalButtons = 1;
        okButton = null;
        cancelButton = null;
        helpButton = null;
	} // this_


    /**
     * Creates a new ButtonsIcons to help create similar panels of buttons.
     *
     */
    public ButtonsIcons() {
        super();

        this_();
    } // ButtonsIcons

} // class ButtonsIcons
