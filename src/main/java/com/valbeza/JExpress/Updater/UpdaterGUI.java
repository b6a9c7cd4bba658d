/*
 * Builds the updater's Swing frame around an UpdateWizard and drives its start-up. setUp must
 * supply the Updater before configFrame, which records the decoration choice and runs init. init
 * sets the look and feel, lays out the frame, installs the close listener, starts the wizard and
 * shows the frame unless the update is silent; a failure in these steps ends in updater.exit().
 * During layout, createUpdaterPanel builds the wizard first and then places it beside an optional
 * logo panel, according to the installImagePosition property. The flags decorateFrame,
 * isImageInBackground and isOpaqueBackground, set along the way, decide which components turn
 * transparent and which panel gets the colors.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GradientBackgroundPainter;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ImagePanel;
import com.valbeza.ui.LookAndFeel;
import com.valbeza.ui.Marquee;
import com.valbeza.ui.ProgressBarPainter;
import com.valbeza.ui.TransparentBackground;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.plaf.nimbus.RoundedBorder;

public class UpdaterGUI implements UpdatePropertyNames, InstallPropertyNames, JExpressConstants {
	
	private Updater updater = null;
	private JFrame jframe = null;
	/**
	 * Read from the "silentUpdater" property in setup and passed to the wizard in createWizardBox.
	 * When true, the frame is never made visible, and UpdateWizard walks through its panels on its
	 * own thread.
	 */
	private boolean silentUpdate = false;
	
	/**
	 * When false, the frame is undecorated, the main panel is wrapped in a transparent panel, and
	 * setColors colors mainPanel instead of the frame.
	 */
	private boolean decorateFrame = true;
	
	// convenience variables
	private UpdateWizard updateWizard;
	/**
	 * updaterPanel is the outermost panel put into the frame. mainPanel is set in every branch of
	 * createUpdaterPanel except the decorated transparent one, and it is always set when the frame
	 * is undecorated, which is the case where setColors uses it.
	 */
	private JPanel updaterPanel;
	private JPanel mainPanel;
	
	/**
	 * Set only by createLogoPanel and only when an image filename exists. It holds the marquee
	 * itself, while createPanel places the bevelled wrapper that createLogoPanel returns.
	 */
	private JPanel logoPanel = null; // optional panel with the logo image and marquee
	private JPanel wizardPanel = null;
	private Box wizardBox = null;
	private Marquee logoMarquee = null;
	
	private boolean isOpaqueBackground = true;
	private boolean isImageInBackground = false;
	
	public UpdaterGUI() {
		jframe = new JFrame();
	}
	
	// -----------------------------------------------------------------------
	// Public
	
	protected void setUp(Updater updater) {
		// Must run before configFrame, because init, the wizard and every image and color lookup
		// read this updater.
		this.updater = updater;
	}
	
	/**
	 * setUndecorated has to be called while the frame is not displayable, so it comes here, before
	 * init packs the frame.
	 */
	public void configFrame(boolean decorateFrame) {
		this.decorateFrame = decorateFrame;
		
		jframe.setName("Updater JFrame");
		if (!this.decorateFrame) {
			jframe.setUndecorated(true);
		}
		
		init();
	}
	
	// -----------------------------------------------------------------------
	// Protected
	
	// Return the big panel that the UpdaterGUI puts in a frame.
	protected JPanel getUpdaterPanel() {
		return updaterPanel;
	}
	
	// Return the logo panel which contains the logo image and marquee or null if there is none.
	protected JPanel getLogoPanel() {
		return logoPanel;
	}
	
	// Return the marquee so that you can call stop() on it when appropriate.
	protected Marquee getMarquee() {
		return logoMarquee;
	}
	
	// Return the wizard panel, which contains the update wizard.
	protected JPanel getWizardPanel() {
		return wizardPanel;
	}
	
	// Return the wizard box, which contains the wizard panel.
	protected Box getWizardBox() {
		return wizardBox;
	}
	
	// Return whether the main updater panel in the frame is marked as opaque.
	protected boolean isOpaque() {
		return isOpaqueBackground;
	}
	
	protected void hide() {
		if (updaterPanel != null) {
			CustomUpdater.log("Hiding updater panel");
			updaterPanel.setVisible(false);
			CustomUpdater.log("Updater panel hidden");
		}
		CustomUpdater.log("Hiding updater");
		jframe.setVisible(false);
		CustomUpdater.log("Updater hidden");
	}
	
	protected void freeResources() {
		jframe.dispose();
	}
	
	/**
	 * The order matters: the wizard is built inside layoutFrame, so startWizard can only follow
	 * it, and makeVisible comes last so the frame appears fully laid out. In silent mode,
	 * startWizard launches the wizard thread and makeVisible does nothing.
	 */
	private void init() {
		makeInvisible();
		boolean ok = setup();
		if (ok) {
			try {
				layoutFrame();
				setupListeners();
				startWizard();
				makeVisible();
			} catch (Exception ex) {
				ok = false;
				Updater.logError(ex);
			}
		}
		if (!ok) {
			CustomUpdater.log("exiting after error setting up");
			updater.exit();
		}
	}
	
	/**
	 * Catches Throwable because a missing library shows up as NoClassDefFoundError, which is an
	 * Error. In silent mode, a missing class is reported on standard output, other errors are only
	 * logged, and no dialog is shown.
	 */
	private boolean setup() {
		boolean ok = false;
		
		silentUpdate = Updater.getBooleanProperty("silentUpdater", false);
		
		try {
			setLookAndFeel();
			setMinimizedIcon();
			CustomUpdater.log("set up the look and feel");
			ok = true;
		} catch (Throwable e) {
			if (e instanceof NoClassDefFoundError) {
				if (silentUpdate) {
					System.out.println("Missing class. See errors.log for more details");
				} else {
					UserNotices notices = new UserNotices();
					notices.awtNoteError("Missing class. See errors.log for more details");
				}
				Updater.logError(e);
			} else {
				if (!silentUpdate) {
					UserNotices notices = new UserNotices();
					notices.awtNoteError("Unable to start updater. See errors.log for more details");
				}
				Updater.logError(e);
			}
		}
		
		CustomUpdater.log("set up ok: " + ok);
		return ok;
	}
	
	private void startWizard() {
		CustomUpdater.log("starting wizard");
		updateWizard.startWizard();
	}
	
	/**
	 * createUpdaterPanel must run first, because it sets isImageInBackground and
	 * isOpaqueBackground, which the code below reads.
	 */
	private void layoutFrame() {
		CustomUpdater.log("creating frame");
		createUpdaterPanel();
		if (isImageInBackground) {
			TransparentBackground background = new TransparentBackground(jframe);
			background.setLayout(new BorderLayout());
			background.add("Center", getUpdaterPanel());
			jframe.getContentPane().add("Center", background);
		} else {
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add("Center", getUpdaterPanel());
			jframe.getContentPane().add("Center", panel);
		}
		
		setColors();
		
		// no title for non-latin languages
		String language = updater.getLanguage();
		// Locale.CHINESE, SIMPLIFIED_CHINESE and TRADITIONAL_CHINESE all report the language "zh",
		// so in effect the title is skipped for the "ja", "ko" and "zh" languages.
		if (!language.equals(Locale.JAPANESE.getLanguage()) &&
				!language.equals(Locale.KOREAN.getLanguage()) &&
				!language.equals(Locale.CHINESE.getLanguage()) &&
				!language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) &&
				!language.equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
			jframe.setTitle(getTitle());
		} else {
			CustomUpdater.log("no title; non-latin language: " + language);
		}
		
		// An image background or an undecorated frame makes only the wizard box tree and the root
		// pane transparent. Otherwise, a non-opaque background makes the whole frame tree
		// transparent.
		if (isImageInBackground || !decorateFrame) {
			UiLayoutUtilities.setOpaque(wizardBox, false);
			jframe.getRootPane().setOpaque(false);
			CustomUpdater.log("set wizard box and its children transparent");
		} else if (!isOpaqueBackground) {
			UiLayoutUtilities.setOpaque(jframe, false);
			jframe.getRootPane().setOpaque(false);
			CustomUpdater.log("set updater panel transparent");
		}
		
		// The frame is packed before its bounds are adjusted and it is centered, so both steps
		// work from its real preferred size.
		jframe.pack();
		UiLayoutUtilities.adjustBounds(jframe);
		jframe.setResizable(false);
		
		SwingUtilities.updateComponentTreeUI(jframe);
		UiLayoutUtilities.centerOnScreen(jframe);
		
		updateWizard.restoreWizardDefaults();
	}
	
	private void setupListeners() {
		// The frame does nothing on close itself; the window listener
		// exits or cancels when the window is closed.
		jframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// On close, UpdaterWindow either exits or cancels, depending on whether the wizard is on
		// its last panel.
		UpdaterWindow uw = new UpdaterWindow();
		jframe.addWindowListener(uw);
	}
	
	private void makeVisible() {
		if (!silentUpdate) {
			jframe.setVisible(true);
			CustomUpdater.log("Make updater visible");
		}
	}
	
	private void makeInvisible() {
		jframe.setVisible(false);
	}
	
	private void setMinimizedIcon() {
		try {
			String imageFilename = updater.getImageFilename("minimizedImageFilename");
			if (imageFilename != null && imageFilename.length() > 0) {
				LookAndFeel.setMinimizedIcon(jframe, imageFilename);
				CustomUpdater.log("set minimized image from " + imageFilename);
			} else {
				CustomUpdater.log("no image defined so no minimized icon set");
			}
		} catch (Exception e) {
			Updater.logError(e);
		}
	}
	
	private void setLookAndFeel() {
		String interfaceName = Updater.getProperty("lookAndFeelInterface");
		String theme = Updater.getProperty("lafTheme");
		
		try {
			CustomUpdater.log("look and feel: " + interfaceName);
			// Synth and a themed Nimbus load their settings relative to UpdaterGUI.class. Nimbus
			// with no theme or "Default" falls back to "Native", and other interfaces get the
			// theme only when LookAndFeel reports that they support themes.
			if (interfaceName.equals("Synth")) {
				LookAndFeel.set(interfaceName, UpdaterGUI.class);
			} else if (interfaceName.equals("Nimbus")) {
				if (theme == null || theme.equals("Default")) {
					LookAndFeel.set(interfaceName, "Native");
				} else {
					LookAndFeel.set(interfaceName, UpdaterGUI.class);
				}
			} else {
				if (theme != null && LookAndFeel.lafSupportsThemes(interfaceName)) {
					LookAndFeel.set(interfaceName, theme, "Native");
				} else {
					LookAndFeel.set(interfaceName, "Native");
				}
			}
		} catch (Exception e) {
			// Any failure is logged and followed by the no-argument LookAndFeel.set(), so start-up
			// continues with a default look.
			Updater.logError(e);
			LookAndFeel.set();
		}
	}
	
	
	private void createUpdaterPanel() {
		int margin = UiLayoutUtilities.getDefaultMargin();
		
		CustomUpdater.log("creating panels");
		
		createWizardBox();
		
		// Defaults to "West". A "Background" position counts as an image background only if an
		// image filename exists.
		String position = Updater.getProperty("installImagePosition", "West");
		isImageInBackground = position.equals("Background") && updater.getImageFilename() != null;
		
		// && binds tighter than ||, so this reads decorateFrame || (!isImageInBackground && image
		// exists). For example, an undecorated frame with a West image is opaque (false || (true
		// && true)), while an undecorated frame with no image is not (false || (true && false)).
		isOpaqueBackground = decorateFrame || !isImageInBackground && updater.getImageFilename() != null;
		CustomUpdater.log("Image is in background: " + isImageInBackground);
		CustomUpdater.log("Background is opaque: " + isOpaqueBackground);
		
		JPanel panel1 = createPanel(position);
		
		// A decorated frame uses the laid-out panel directly. An undecorated one nests it in a
		// transparent, rounded-border panel, and the border is left off under Synth.
		if (isImageInBackground || !isOpaqueBackground) {
			if (decorateFrame) {
				updaterPanel = panel1;
				
			} else {
				this.mainPanel = panel1;
				this.mainPanel.setName("MainPanel");
				
				updaterPanel = new JPanel();
				updaterPanel.setLayout(new BorderLayout());
				updaterPanel.setOpaque(false);
				if (!LookAndFeel.getActiveLookAndFeel().equals("Synth")) {
					updaterPanel.setBorder(new RoundedBorder());
				}
				updaterPanel.add(mainPanel);
			}
			if (updaterPanel.getBackground() != null) {
				CustomUpdater.log("updater panel background color: " + updaterPanel.getBackground().toString());
			}
		} else {
			mainPanel = panel1;
			mainPanel.setName("MainPanel");
			
			// In the opaque case, the main panel is surrounded by the default margin as an empty
			// border.
			updaterPanel = new JPanel();
			updaterPanel.setLayout(new BorderLayout());
			updaterPanel.setBorder(UiLayoutUtilities.getMarginBorder(margin));
			updaterPanel.add(mainPanel);
		}
		
		getUpdaterPanel().setName("UpdaterPanel");
	}
	
	// Lays out the wizard box and the optional logo panel by image position.
	private JPanel createPanel(String position) {
		JPanel panel = new JPanel();
		GridBagControl gbc = new GridBagControl(panel);
		GridBagConstraints wizcon = getWizConstraints(gbc);
		
		// With a background image, the GridBag panel is replaced by the panel that ImagePanel
		// returns around the wizard box, so wizcon is not used. Without an image, the wizard box
		// simply fills the GridBag panel.
		if (position.equals("Background")) {
			CustomUpdater.log("background image");
			if (updater.getImageFilename() == null) {
				gbc.add(wizcon, wizardBox);
			} else {
				ButtonsIcons buttonsIcons = new ButtonsIcons();
				ImageIcon imageIcon = buttonsIcons.getIcon(updater.getImageFilename());
				panel = ImagePanel.wrapInBackgroundImage(wizardBox, imageIcon, 0, 0);
			}
		} else {
			// make logo panel
			JPanel logoPanel = createLogoPanel();
			
			// For each side position, the logo panel and a spacer go before or after the wizard
			// box. If there is no logo, only the wizard box is added. Any other position value
			// adds nothing and is only logged.
			if (position.equals("West")) {
				if (logoPanel != null) {
					gbc.add(logoPanel);
					gbc.addBlankCell();
				}
				gbc.add(wizcon, wizardBox);
				
			} else if (position.equals("North")) {
				if (logoPanel != null) {
					gbc.add(logoPanel);
					gbc.addBlankRow();
				}
				gbc.add(wizcon, wizardBox);
				
			} else if (position.equals("East")) {
				gbc.add(wizcon, wizardBox);
				if (logoPanel != null) {
					gbc.addBlankCell();
					gbc.add(logoPanel);
				}
				
			} else if (position.equals("South")) {
				gbc.add(wizcon, wizardBox);
				if (logoPanel != null) {
					gbc.addBlankRow();
					gbc.add(logoPanel);
				}
				
			} else {
				CustomUpdater.log("image position: " + position);
			}
		}
		
		return panel;
	}
	
	/**
	 * Building the wizard here also runs buildWizard, which may show a licence prompt or end the
	 * update through fatalError before any frame is shown.
	 */
	private Box createWizardBox() {
		CustomUpdater.log("creating wizard box");
		wizardBox = Box.createVerticalBox();
		
		// make wizard panel
		wizardPanel = new JPanel();
		wizardPanel.setName("WizardPanel");
		wizardPanel.setLayout(new BorderLayout());
		
		// add wizard
		CustomUpdater.log("Instantiating wizard panel");
		updateWizard = new UpdateWizard(updater);
		updateWizard.setSilent(silentUpdate);
		updateWizard.buildWizard();
		CustomUpdater.log("Done instantiating and building wizard panel");
		wizardPanel.add(updateWizard, BorderLayout.CENTER);
		
		// add wizard panel to wizard box
		wizardBox.add(wizardPanel);
		
		return wizardBox;
	}
	
	/**
	 * Returns null when there is no image filename. Otherwise it returns a bevelled wrapper around
	 * logoPanel.
	 */
	private JPanel createLogoPanel() {
		JPanel panel1 = null;
		
		String imageFilename = updater.getImageFilename();
		if (imageFilename != null) {
			
			CustomUpdater.log("imageIconFilename: " + imageFilename);
			
			logoPanel = new JPanel();
			logoPanel.setName("LogoPanel");
			logoPanel.setLayout(new BorderLayout());
			
			// add marquee
			CustomUpdater.log("Creating marquee");
			logoMarquee = new Marquee();
			logoMarquee.setName("Marquee");
			CustomUpdater.log("Finished creating marquee");
			logoMarquee.setBackgroundFilename(imageFilename);
			logoPanel.add(logoMarquee.getPanel(), BorderLayout.CENTER);
			CustomUpdater.log("Added marquee to logo panel");
			
			// add struts
			Dimension ps = new Dimension();
			
			ButtonsIcons buttonsIcons = new ButtonsIcons();
			ImageIcon imageIcon = buttonsIcons.getIcon(imageFilename);
			// The two struts and the fixed sizes pin the logo panel to the image's dimensions. If
			// the icon cannot be loaded, the sizes stay at 0 by 0.
			if (imageIcon != null) {
				logoPanel.add(Box.createHorizontalStrut(imageIcon.getIconWidth()), BorderLayout.NORTH);
				logoPanel.add(Box.createVerticalStrut(imageIcon.getIconHeight()), BorderLayout.WEST);
				ps.height = imageIcon.getIconHeight();
				ps.width = imageIcon.getIconWidth();
				CustomUpdater.log("Image width is " + imageIcon.getIconWidth());
				CustomUpdater.log("Image height is " + imageIcon.getIconHeight());
			}
			logoPanel.setPreferredSize(ps);
			logoPanel.setMinimumSize(ps);
			logoPanel.setMaximumSize(ps);
			CustomUpdater.log("Added struts to logo panel");
			
			// add double bevels
			JPanel panel = UiLayoutUtilities.addDoubleBevel(logoPanel, 1);
			panel.setName("BevelPanel");
			
			// return logo panel
			panel1 = new JPanel();
			panel1.setName("ImagePanel");
			panel1.setLayout(new BorderLayout());
			panel1.add(panel, BorderLayout.CENTER);
			CustomUpdater.log("Added double bevel to logo panel");
		} else {
			CustomUpdater.log("logo panel and marquee unavailable because no image");
		}
		
		return panel1;
	}
	
	/**
	 * Fill BOTH with a weight of 1 on both axes gives the wizard box all the spare space, so the
	 * logo keeps its fixed size.
	 */
	private GridBagConstraints getWizConstraints(GridBagControl gbc) {
		GridBagConstraints c = gbc.getConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		return c;
	}
	
	private void setColors() {
		Color textColor = updater.getTextColor();
		Color backgroundColor = updater.getBackgroundColor();
		
		if (decorateFrame) {
			UiLayoutUtilities.setColors(jframe, textColor, backgroundColor);
			
		} else {
			UiLayoutUtilities.setColors(mainPanel, textColor, backgroundColor);
		}
	}
	
	/**
	 * The "programName" property supplies the title base, and "JExpress" is used when that
	 * property is missing or empty.
	 */
	private String getTitle() {
		String title = "JExpress";
		
		String thisTitle = Updater.getProperty("programName");
		if (thisTitle != null && thisTitle.length() > 0) {
			title = thisTitle;
		}
		
		// For example programName "Acme" gives "Acme Updater"; empty or missing gives "JExpress
		// Updater".
		title += " Updater";
		
		return title;
	}
	
	private void addPainters() {
		GradientBackgroundPainter painter1 = new GradientBackgroundPainter();
		ProgressBarPainter painter2 = new ProgressBarPainter();
	}
	
	// -----------------------------------------------------------------------
	// Inner Class
	private class UpdaterWindow extends WindowAdapter {
		
		/**
		 * Closing on the last panel exits normally. On any other panel, it goes through
		 * UpdateWizard.cancel, which stops the update only if updater.cancelUpdate() agrees.
		 */
		public void windowClosing(WindowEvent we) {
			if (we.getSource() == jframe) {
				CustomUpdater.log("window closing");
				if (updateWizard.isLastPanel()) {
					CustomUpdater.log("exiting updater");
					updater.exit();
				} else {
					CustomUpdater.log("canceling updater");
					updateWizard.cancel();
				}
			}
		}
	}
}
