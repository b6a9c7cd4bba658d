/*
 * Builds and shows the uninstaller's window. initFrame records whether the frame is decorated,
 * then calls init. init hides the frame, sets the look and feel, lays the frame out around a new
 * UninstallWizard, adds the close listener, starts the wizard and shows the frame. Any failure
 * along the way exits through the Uninstaller with -1. silentUninstall, read during setup, keeps
 * the frame hidden throughout. Closing the window ends the uninstaller on the wizard's last panel
 * and cancels the wizard on any other.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.LookAndFeel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Builds the uninstaller frame around the uninstall wizard, and exits the uninstaller if setup
 * fails.
 */
public class UninstallerGUI implements UninstallPropertyNames, JExpressConstants {
	
	/**
	 * Supplies the properties and colors, and is what exit and closeUninstaller act on.
	 */
	private Uninstaller uninstaller = null;
	private JFrame jframe = null;
	/**
	 * Set in setup from "silentUninstall"; while it is true, makeVisible never shows the frame.
	 */
	private boolean silentUninstall = false;
	
	/**
	 * False makes the frame undecorated; initFrame applies this before init shows the frame.
	 */
	private boolean decorateFrame = true;
	
	// convenience variables
	private UninstallWizard uninstallWizard;
	private JPanel uninstallerPanel;
	
	public UninstallerGUI(Uninstaller uninstaller) {
		this.uninstaller = uninstaller;
		// The frame stays empty until layoutFrame fills it.
		jframe = new JFrame();
	}
	
	// -----------------------------------------------------------------------
	// Public
	
	public void initFrame(boolean decorateFrame) {
		this.decorateFrame = decorateFrame;
		
		jframe.setName("Uninstaller JFrame");
		if (!this.decorateFrame) {
			jframe.setUndecorated(true);
		}
		
		// Setup, layout and wizard start all happen here, so this call either shows the frame or
		// exits the uninstaller.
		init();
	}
	
	// -----------------------------------------------------------------------
	// Protected
	
	protected void setVisible(boolean visible) {
		// Showing still honors silent mode, because makeVisible skips a silent uninstall.
		if (visible) {
			makeVisible();
		} else {
			makeInvisible();
		}
	}
	
	protected void freeResources() {
		jframe.dispose();
	}
	
	private void init() {
		// Hidden first, so nothing appears while the components are built.
		makeInvisible();
		// The look and feel has to be set before any components are created so they use it.
		boolean ok = setup();
		if (ok) {
			try {
				layoutFrame();
				setupListeners();
				startWizard();
				makeVisible();
			} catch (Exception ex) {
				// A failure in layout, listeners or wizard start is logged and treated like a
				// failed setup.
				ok = false;
				Uninstaller.logError(ex);
			}
		}
		if (!ok) {
			Uninstaller.log("exiting after error setting up");
			uninstaller.exit(-1);
		}
	}
	
	private boolean setup() {
		boolean ok = false;
		
		// Read before the look and feel is set, so a failure there knows whether a dialog may be
		// shown.
		silentUninstall = uninstaller.getBooleanProperty("silentUninstall", false);
		
		try {
			// setLookAndFeel handles its own Exceptions, so this catch mostly sees Errors such as
			// NoClassDefFoundError.
			setLookAndFeel();
			Uninstaller.log("set up the look and feel");
			ok = true;
		} catch (Throwable e) {
			// in silent mode no dialog may be shown
			if (e instanceof NoClassDefFoundError) {
				// In silent mode only a missing class is reported, on the console; any other
				// failure is then only logged.
				if (silentUninstall) {
					System.out.println("Missing class. See errors.log for more details");
				} else {
					new UserNotices().awtNoteError("Missing class. See errors.log for more details");
				}
			} else if (!silentUninstall) {
				new UserNotices().awtNoteError("Unable to start uninstaller. See errors.log for more details");
			}
			Uninstaller.logError(e);
		}
		
		Uninstaller.log("set up ok: " + ok);
		return ok;
	}
	
	private void startWizard() {
		Uninstaller.log("starting wizard");
		uninstallWizard.startWizard();
	}
	
	private void layoutFrame() {
		Uninstaller.log("creating frame");
		// Creates uninstallWizard, which startWizard and the window listener use, so layoutFrame
		// must run before both.
		createUninstallerPanel();
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add("Center", uninstallerPanel);
		jframe.getContentPane().add("Center", panel);
		
		UiLayoutUtilities.setColors(jframe, uninstaller.getTextColor(), uninstaller.getBackgroundColor());
		jframe.setTitle(getTitle());
		
		// pack sizes the frame to its contents, and adjustBounds, centering and the fixed size
		// then work from that size.
		jframe.pack();
		UiLayoutUtilities.adjustBounds(jframe);
		jframe.setResizable(false);
		
		// Refreshes every component for the look and feel chosen in setup.
		SwingUtilities.updateComponentTreeUI(jframe);
		UiLayoutUtilities.centerOnScreen(jframe);
		
		uninstallWizard.restoreWizardDefaults();
	}
	
	private void setupListeners() {
		// The frame does nothing on close itself; the window listener
		// exits or cancels when the window is closed.
		jframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		jframe.addWindowListener(new UninstallerWindow());
	}
	
	private void makeVisible() {
		if (!silentUninstall) {
			jframe.setVisible(true);
			Uninstaller.log("Make uninstaller visible");
		}
	}
	
	private void makeInvisible() {
		jframe.setVisible(false);
	}
	
	private void setLookAndFeel() {
		// "Native" is the default interface; lafTheme has no default, so null means no theme was
		// chosen.
		String interfaceName = uninstaller.getProperty("lookAndFeelInterface", "Native");
		String theme = uninstaller.getProperty("lafTheme", null);
		
		try {
			Uninstaller.log("look and feel: " + interfaceName);
			// Synth, and Nimbus with a theme other than "Default", are given this class; for
			// example, Nimbus with lafTheme "Default" calls set("Nimbus", "Native").
			if (interfaceName.equals("Synth")) {
				LookAndFeel.set(interfaceName, UninstallerGUI.class);
			} else if (interfaceName.equals("Nimbus")) {
				if (theme == null || theme.equals("Default")) {
					LookAndFeel.set(interfaceName, "Native");
				} else {
					LookAndFeel.set(interfaceName, UninstallerGUI.class);
				}
			} else {
				// Any other interface uses the theme only when one is set and the interface
				// supports themes; otherwise the theme is ignored.
				if (theme != null && LookAndFeel.lafSupportsThemes(interfaceName)) {
					LookAndFeel.set(interfaceName, theme, "Native");
				} else {
					LookAndFeel.set(interfaceName, "Native");
				}
			}
		} catch (Exception e) {
			Uninstaller.logError(e);
			// Falls back to the default look and feel so the uninstaller can still start.
			LookAndFeel.set();
		}
	}
	
	private void createUninstallerPanel() {
		Uninstaller.log("creating panels");
		// Built after the look and feel is set, so the wizard's panels use it.
		uninstallWizard = new UninstallWizard(uninstaller);
		uninstallWizard.buildWizard();
		Uninstaller.log("Done instantiating and building wizard panel");
		
		uninstallerPanel = new JPanel();
		uninstallerPanel.setName("UninstallerPanel");
		uninstallerPanel.setLayout(new BorderLayout());
		uninstallerPanel.setBorder(UiLayoutUtilities.getMarginBorder(UiLayoutUtilities.getDefaultMargin()));
		uninstallerPanel.add(uninstallWizard, BorderLayout.CENTER);
	}
	
	/**
	 * For example programName "Acme" gives "Acme Uninstaller"; empty or missing gives "JExpress
	 * Uninstaller".
	 */
	private String getTitle() {
		String title = "JExpress";
		
		String thisTitle = uninstaller.getProperty("programName");
		if (thisTitle.length() > 0) {
			title = thisTitle;
		}
		
		title += " Uninstaller";
		
		return title;
	}
	
	// -----------------------------------------------------------------------
	// Inner Class
	private class UninstallerWindow extends WindowAdapter {
		
		public void windowClosing(WindowEvent we) {
			// Acts only for this uninstaller's own frame.
			if (we.getSource() == jframe) {
				Uninstaller.log("window closing");
				// On the last panel the uninstall is over, so closing ends the uninstaller; on an
				// earlier panel the wizard is cancelled instead.
				if (uninstallWizard.isLastPanel()) {
					Uninstaller.log("exiting uninstaller");
					uninstaller.closeUninstaller();
				} else {
					Uninstaller.log("canceling uninstaller");
					uninstallWizard.cancel();
				}
			}
		}
	}
}
