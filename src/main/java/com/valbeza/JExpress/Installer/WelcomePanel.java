package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;

public class WelcomePanel extends WizardPanel
	implements JExpressConstants, InstallPropertyNames, InstallerConstants
{
	public WelcomePanel(PropertyList propertyList)
	{
		super(propertyList);
		addPanel();
	}

	/**
	 * silentInstall is checked first and wins. clickFreeInstaller is read only when silentInstall
	 * is false, and with neither set the page waits for the user.
	 */
	public synchronized void enter()
	{
		String silentInstall = "silentInstall";
		boolean silent = getPropertyList().getBooleanProperty(silentInstall, false);
		if (silent) {
			showNextPanel();
		} else {
			silentInstall = "clickFreeInstaller";
			silent = getPropertyList().getBooleanProperty(silentInstall, false);
			if (silent) {
				TimerTask exitTimer = new ExitTimer();
				Timer timer = new Timer();

				// Runs the task once, 2000 ms after enter, on the Timer's own thread.
				timer.schedule(exitTimer, 2000);
			}
		}
	}

	public String getName()
	{
		String name = "WelcomePanel";
		if (trialCopy()) {
			name = "TrialWelcomePanel";
		}
		return name;
	}

	private void addPanel()
	{
		centeredLabelConstraints = GridBagControl.getDefaultConstraints();
		centeredLabelConstraints.anchor = GridBagConstraints.CENTER;

		setLayout(new BorderLayout());
		setBorder(UiLayoutUtilities.getMarginBorder());

		borderPanel = new TransparentJPanel();
		borderPanel.setLayout(new BorderLayout());



		authorString = getPropertyList().getProperty("author", "");
		packageCopyrightString = getPropertyList().getProperty("packageCopyright", "");
		webSiteString = getPropertyList().getProperty("webSite", "");

		// With any of the three strings non-empty, the package lines sit at the top and the
		// product details fill the centre. Otherwise the package lines alone take the centre.
		if (authorString.length()>0 || packageCopyrightString.length()>0 || webSiteString.length()>0) {
			// aboutPanel is called on both branches, and it must run before the message below,
			// because it is what sets packageString.
			borderPanel.add(aboutPanel(), BorderLayout.NORTH);
			borderPanel.add(productPanel(), BorderLayout.CENTER);
		} else
			borderPanel.add(aboutPanel(), BorderLayout.CENTER);
		
		add(borderPanel);

		String message;
		if (trialCopy()) {
			message = "Installing trial ";
		} else {
			message = "Installing full ";
		}
		message += packageString;
		if (packageCopyrightString.length() > 0) {
			message += (", " + packageCopyrightString);
		}
		if (webSiteString.length() > 0) {
			message += (", " + webSiteString);
		}
		CustomInstaller.log(message);
	}

	private TransparentJPanel aboutPanel()
	{
		TransparentJPanel panel;	
		GridBagControl control;

		panel = new TransparentJPanel();
		control = new GridBagControl(panel);
		
		control.endRow();
		installingLabel = new JLabel(Localize.strings().getString("AboutToInstall"));
		Fonts.setFont(installingLabel, Fonts.Big);
		control.addCentered(installingLabel);

		packageString = getPropertyList().getProperty("packageName", "");
		String value = getPropertyList().getProperty("packageVersion", "");
		// The version is appended after a space only when it is non-empty, so a missing version
		// leaves just the package name.
		if (value!=null && value.length()>0) {
			packageString += (" " + value);
		}
		packageName = new JLabel(packageString);
		Fonts.setFont(packageName, Fonts.Big);
		control.addCentered(packageName);

		CustomInstaller.log("Installing " + packageString);
		
		return panel;
	}

	private TransparentJPanel productPanel()
	{
		TransparentJPanel panel;
		GridBagControl control;
		
		panel = new TransparentJPanel();
		control = new GridBagControl(panel);
		
		control.addVerticalSpace();
		
		JLabel label;
		if (authorString.length()>0) {
			// The split marker is the two characters backslash and n, not a newline. Only the
			// first occurrence splits, so "A\nB" in the property shows as two bold lines, "A" and
			// "B".
			int index = authorString.indexOf("\\n");
	
			if (index < 0) {
				label = new JLabel(authorString);
				Fonts.setFont(label, Fonts.Bold);
				control.addCentered(label);
			} else {
				label = new JLabel(authorString.substring(0, index));
				Fonts.setFont(label, Fonts.Bold);
				control.addCentered(label);
				// Skips the two-character marker, so the second line starts right after it.
				label = new JLabel(authorString.substring(index + "\\n".length()));
				Fonts.setFont(label, Fonts.Bold);
				control.addCentered(label);
			}
		}

		if (packageCopyrightString.length()>0) {
			label = new JLabel(packageCopyrightString);
			Fonts.setFont(label, Fonts.Bold);
			control.addCentered(label);
		}

		if (webSiteString.length()>0) {
			label = new JLabel(webSiteString);
			Fonts.setFont(label, Fonts.Bold);
			control.addCentered(label);
		}
		
		control.addVerticalSpace();

		return panel;
	}

	private boolean trialCopy()
	{
		PropertyList propertyList;
		boolean trial;
		
		propertyList = getPropertyList();
		// A missing property list counts as a trial copy.
		if (propertyList == null) {
			trial = true;
		} else {
			trial = propertyList.getBooleanProperty("TrialCopy", false);
		}

		return trial;
	}

	private TransparentJPanel borderPanel;

	private JLabel installingLabel;
	private JLabel packageName;

	private String packageString;
	private String authorString;
	private String packageCopyrightString;
	private String webSiteString;

	private GridBagConstraints centeredLabelConstraints;

	/**
	 * Fired once by the Timer scheduled in enter. It advances the wizard from the timer thread,
	 * and it synchronizes on this task rather than on the panel.
	 */
	private class ExitTimer extends TimerTask
	{
		public synchronized void run()
		{
			showNextPanel();
		}
	}
}
