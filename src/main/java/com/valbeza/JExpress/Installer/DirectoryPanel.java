/*
 * Wizard page that lets the user choose the installation directory, either for the whole package
 * or for one named component. On the first entry, enter either copies applicationDirectory into
 * the field and moves on (silent install) or runs DirSwinger. DirSwinger may warn that an older
 * version is replacing a newer one, looks up the default directory in the background, then fills
 * the field and enables Next. The Browse worker and the Action listener handle the browse, install
 * and cancel buttons, and isOk hands the typed path to VerifyDirectory. The inited flag, reset and
 * the applicationDirectory properties link repeated visits to the page.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressPropertyStore;
import com.valbeza.io.FileGroup;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.WindowsUtils;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DirectoryPanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

	/**
	 * Holds the chosen path; isOk validates its text, and DirSwinger places the caret at its end.
	 */
	protected JTextField dirname;
	private JLabel title;
	private JButton browseButton;
	private JButton installButton;
	private JButton cancelButton;
	/**
	 * Empty for the single-directory constructor; otherwise the component name, which suffixes the
	 * panel name and the property key in multiple-directory installs. DirSwinger may replace it
	 * with the install type text.
	 */
	private String component = null;
	/**
	 * Name of the last file group in fileGroupsTypes, cached after the first successful lookup.
	 */
	private String lastServletName = null;
	/**
	 * Start directory for Browse; set from the computed default and then from each browse result.
	 */
	private File defaultDirectory = null;
	private boolean silentInstall = false;
	/**
	 * When true, the panel shows its own OK and Cancel buttons instead of relying on the frame's
	 * buttons.
	 */
	private boolean clickFreeInstaller = false;
	private boolean showInstall = false;
	private boolean nextButtonEnabled = false;
	/**
	 * Set on the first enter so the default-directory lookup runs once, until reset clears it.
	 */
	private boolean inited = false;
	/**
	 * Created lazily by logDirMessage and shared by every instance.
	 */
	private static Log log = null;

	/**
	 * Uses the localized generic title and tooltip and an empty component, so getName stays
	 * DirectoryPanel even in multiple-directory installs.
	 */
	public DirectoryPanel(PropertyList propertyList) {
		super(propertyList);
		setupPanel(Localize.strings().getString("InstallDir"), Localize.strings().getString("DirToolTip"));
		component = "";
	}

	public DirectoryPanel(PropertyList propertyList, String component, String description) {
		super(propertyList);
		setupPanel(component, description);
		this.component = component;
	}

	/**
	 * On later entries only a silent install advances; an interactive user keeps whatever is in
	 * the field. On the first entry a silent install takes applicationDirectory as given and skips
	 * the background lookup.
	 */
	public synchronized void enter() {

		if (inited) {
			if (silentInstall) {
				showNextPanel();
			}
		} else {
			inited = true;
			silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
			logDirMessage("silent install: " + silentInstall);
			// Application directory
			if (silentInstall) {
				String dir = getPropertyList().getProperty("applicationDirectory", "");
				dirname.setText(dir);
				logDirMessage("install dir: " + dir);
				showNextPanel();
			} else {
				getDirectory();
			}
		}
	}

	private void getDirectory() {
		DirSwinger swinger = new DirSwinger();
		swinger.execute();
	}

	/**
	 * Delegates the check to VerifyDirectory with this component and the property list; in silent
	 * mode a failed check aborts the install, because no user is there to correct the path.
	 */
	public boolean isOk() {
		boolean verified = VerifyDirectory.isOk(dirname.getText(), component, getPropertyList());
		if (!verified && silentInstall) {
			abort();
		}
		return verified;
	}
	
	/**
	* Only show the Install Now button on the last screen.
	* @returns the next button label
	*/
	public String getNextButtonLabel() {
		
		String label = null;
		
		// The Install label appears only when showInstallNowButton allows it for this panel.
		if (showInstallNowButton()) {
			label = Localize.strings().getString("InstallButton");
		} else {
			label = Localize.strings().getString("NextButton");
		}
		logDirMessage("next button label: " + label);
		return label;
	}
	
	/**
	* Only show the Install Now button on the last screen.
	* @returns the next button icon name
	*/
	public String getNextButtonIconName() {
		
		String name = null;
		
		if (showInstallNowButton()) {
			name = getDefaultInstallButtonIconName();
		} else {
			name = getDefaultNextButtonIconName();
		}
		
		return name;
	}

	public boolean isNextButtonEnabled() {
		logDirMessage("next button enabled: " + nextButtonEnabled);
		return nextButtonEnabled;
	}

	/**
	 * Clears inited so the next enter recomputes the default, and removes the stored directory.
	 * The key carries the component suffix only in multiple-directory installs, e.g. component
	 * Docs removes applicationDirectoryDocs.
	 */
	public void reset() {
		
		inited = false;
		nextButtonEnabled = false;
		
		// remove
		if (CustomInstaller.multipleDirInstall()) {
			getPropertyList().removeProperty("applicationDirectory" + component);
		} else {
			getPropertyList().removeProperty("applicationDirectory");
		}
		getPropertyList().removeProperty("oldApplicationDirectory");
	}

	/**
	 * Gives each component's panel a distinct name, e.g. DirectoryPanelDocs, when multiple
	 * directories are installed.
	 */
	public String getName() {
		String name = "DirectoryPanel";
		if ((component != null) && CustomInstaller.multipleDirInstall()) {
			name += component;
		}
		return name;
	}

	/**
	 * Posts the updates through invokeLater, so the title and tooltips change on the event
	 * dispatch thread even when this is called from a worker.
	 */
	public void changeLabels(final String newTitle, final String newToolTip) {
		// Update the gui on the Swing thread
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
				title.setText(newTitle);
				dirname.setToolTipText(newToolTip);
				browseButton.setToolTipText(newToolTip);
				}
			});
	}

	protected void setSilentOverwrte(boolean overwrite) {
		VerifyDirectory.setSilentOverwrte(overwrite);
	}

	protected void setOverwritePrompt(String overwritePromptTitle) {
		VerifyDirectory.setOverwritePrompt(overwritePromptTitle);
	}

	/**
	 * Creates the shared "directory" log on first use, then appends the message.
	 */
	protected static void logDirMessage(String message) {
		if (log == null) {
			log = new Log("directory");
		}
		log.write(message);
	}

	/**
	 * Runs from the constructors before component is assigned, so it works only from its arguments
	 * and the property list. Builds the title, the path field and the browse button in a grid,
	 * then wires one listener to all buttons.
	 */
	private void setupPanel(String componentNamePassed, String componentDescriptionPassed) {

		clickFreeInstaller = getPropertyList().getBooleanProperty("clickFreeInstaller", false);

		// components have their own title and tool tips where as the whole program has a generic title and tool tip
		String panelTitle = componentNamePassed;
		// A null name falls back to the package's safePackageName.
		if (panelTitle == null) {
			panelTitle = getPropertyList().getProperty("safePackageName");
		}

		String panelToolTip = componentDescriptionPassed;
		if (panelToolTip==null) {
			panelToolTip = Localize.strings().getString("DirToolTip");
		}

		setLayout(new BorderLayout());
		setBorder(UiLayoutUtilities.getMarginBorder());
		GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.EAST;

		GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;

		GridBagConstraints fieldc = GridBagControl.getDefaultConstraints();
		// A weightx of 1 with horizontal fill lets the path field take the spare width of its row.
		fieldc.weightx = 1;
		fieldc.fill = GridBagConstraints.HORIZONTAL;

		GridBagConstraints buttonc = GridBagControl.getDefaultConstraints();
		buttonc.fill = GridBagConstraints.HORIZONTAL;

		TransparentJPanel parent = new TransparentJPanel();
		GridBagControl grid;
		grid = new GridBagControl(parent);
		grid.addVerticalSpace();

		// The title should be the component description if applicable.
		// That would give the user a clear indication that they are
		// changing the location of a component.
		String title = null;
		// In multiple-directory installs the description becomes the title, so the user sees which
		// component is being placed; an empty description falls back to the name.
		if (CustomInstaller.multipleDirInstall()) {
			title = panelToolTip;
		}
		if ((title == null) || (title.length() <= 0)) {
			title = panelTitle;
		}

		parent.setName(title);
		this.title = new JLabel(title);
		Fonts.setFont(this.title, Fonts.Bold);
		grid.addCentered(this.title);
		grid.endRow();
		grid.addVerticalSpace();

		// Full size and easy to see
		this.dirname = new JTextField();
		dirname.setToolTipText(panelToolTip);
		dirname.setEditable(true);
		grid.add(fieldc, dirname);

		String browseLabel = Localize.strings().getString("BrowseButton");
		this.browseButton = new ButtonsIcons().getIconTextButton(browseLabel, "browse-valbeza.png");
		grid.endRow(buttonc, browseButton);

		grid.addVerticalSpace();

		// Both branches assign installButton and cancelButton, which the listener registration
		// below needs. Only the click-free branch adds them to the panel.
		if (clickFreeInstaller) {
			// Without the click-free installer, these buttons will be in the JExpress frame buttons panel.
			grid.addCentered(getExtraButtons());
		} else {
			this.installButton = new JButton("Install");
			this.cancelButton = new JButton("Cancel");
		}

		add(parent);

		// event listeners
		Action action = new Action();
		browseButton.addActionListener(action);
		installButton.addActionListener(action);
		cancelButton.addActionListener(action);
		
		// Clear any previous Windows error
		WindowsUtils.clearError();
		
		logDirMessage("setupPanel");
	}

	/**
	 * Lays out Cancel, a blank cell and OK in one row so the two buttons sit apart and centered.
	 * Assigns installButton and cancelButton as a side effect.
	 */
	private TransparentJPanel getExtraButtons() {

		ButtonsIcons buttonsIcons = new ButtonsIcons();
		GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
		
		GridBagConstraints fieldc = GridBagControl.getDefaultConstraints();
		fieldc.weightx = 1;
		fieldc.fill = GridBagConstraints.HORIZONTAL;

		TransparentJPanel jPanel = new TransparentJPanel();
		GridBagControl grid = new GridBagControl(jPanel);

		installButton = buttonsIcons.getIconTextButton(Localize.strings().getString("Ok"), "yes-valbeza.png");
		cancelButton = buttonsIcons.getIconTextButton(Localize.strings().getString("CancelButton"), "no-valbeza.png");

		grid.add(fieldc, cancelButton);
		// Center the two buttons
		grid.addBlankCell();
		grid.add(fieldc, installButton);
		grid.endRow();

		return jPanel;
	}

	/**
	 * Starts from the installer's setting. In multiple-directory installs it then suppresses the
	 * button unless this component is the last file group, e.g. groups App and Docs give the
	 * button only to the Docs panel. A null component keeps the installer's setting.
	 */
	private boolean showInstallNowButton() {
		
		this.showInstall = Installer.getInstaller().showInstallButtonOnDirectoryPanel();
		
		// only the last directory panel should show the Install Now button
		if (CustomInstaller.multipleDirInstall()) {
			if ((component != null) && (!component.equals(getLastServletName()))) {
				showInstall = false;
			}
		}
		logDirMessage("show install button: " + showInstall);
		return showInstall;
	}

	/**
	 * Parses fileGroupsTypes and walks every group, keeping the last name. An empty list leaves
	 * the name null, so the scan repeats on each call.
	 */
	private String getLastServletName() {
		if (lastServletName == null) {
			FileGroupsListEditor listEditor = new FileGroupsListEditor(new ListEditor());
			listEditor.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));
			Iterator iterator = listEditor.getItems().iterator();
			while (iterator.hasNext()) {
				FileGroup item = (FileGroup)iterator.next();
				lastServletName = item.getName();
			}
		}
		return lastServletName;
	}

	/**
	 * Copies the stored previous version and, when it still exists, the stored directory into the
	 * property list before any check. Later steps therefore see them even when checkPreVersion is
	 * off.
	 */
	private boolean isOldVersion(String packageName, String packageVersion) {
		
		boolean oldVersion = false;
		JExpressPropertyStore propertyStore = new JExpressPropertyStore(packageName);
		presetPrevVersion(propertyStore);
		presetAppDir(propertyStore);
		if (getPropertyList().getBooleanProperty("checkPreVersion", false)) {
			oldVersion = oldVersion(packageName, packageVersion);
		}
		
		return oldVersion;
	}
	
	/**
	 * Returns true only when the previous version, the new version and the previous directory are
	 * all non-empty and the new version sorts first by case-insensitive string comparison. For
	 * example, new 2.1 against previous 2.3 compares negative, giving true.
	 */
	private boolean oldVersion(String packageName, String newPackageVersion) {
		
		boolean oldVersion = false;
		String prevVersion = getPropertyList().getProperty("previousVersion", "").trim();
		String prevDir = getPropertyList().getProperty("previousApplicationDir", "");
		
		if ((prevVersion.length() > 0) && (newPackageVersion.length() > 0) && (prevDir.length() > 0)) {
			int compareVersions = newPackageVersion.compareToIgnoreCase(prevVersion);
			logDirMessage("new version compared to prev version result: " + compareVersions);
			oldVersion = (compareVersions < 0);
		}
		
		if (oldVersion) {
			logDirMessage("found older version of " + packageName);
			logDirMessage("  old version: " + prevVersion);
			logDirMessage("  new version: " + newPackageVersion);
			logDirMessage("      old dir: " + prevDir);
		}
		return oldVersion;
	}
	
	private void presetPrevVersion(JExpressPropertyStore propertyStore) {
		String prevVersion = propertyStore.getProperty("packageVersion", "").trim();
		getPropertyList().setProperty("previousVersion", prevVersion);
	}
	
	/**
	 * Only an existing directory is adopted; it becomes both previousApplicationDir and the
	 * current applicationDirectory.
	 */
	private void presetAppDir(JExpressPropertyStore propertyStore) {
		String appDir = propertyStore.getProperty("applicationDirectory", "");
		if (appDir.length() > 0) {
			File dir = new File(appDir);
			if (dir.exists() && dir.isDirectory()) {
				getPropertyList().setProperty("previousApplicationDir", appDir);
				getPropertyList().setProperty("applicationDirectory", appDir);
				logDirMessage("set previous dir: " + appDir);
			}
		}
	}
	
	/**
	 * The dir and titleText fields carry the results of workInBackground to swingAfter.
	 */
	private class DirSwinger extends Swinger {
		
		File dir = null;
		String titleText = null;
		
		/**
		 * When an older version would replace a newer one, asks whether to use a new location.
		 * Choosing it appends the package version to applicationDirectory, e.g. C:\App becomes
		 * C:\App-2.1. The field, Browse and Next stay disabled until swingAfter re-enables them.
		 */
		public void swingBefore() {
			
			String packageName = getPropertyList().getProperty("packageName", "").trim();
			String packageVersion = getPropertyList().getProperty("packageVersion", "").trim();
			setOpaque(true);
			if (isOldVersion(packageName, packageVersion)) {
				String title = Localize.strings().getString("Warning");
				String newLocationLabel = Localize.strings().getString("NewLocation");
				String overwriteLabel = Localize.strings().getString("Overwrite");
				List messages = new Vector();
				String messagePrefix = Localize.strings().getString("FoundOlderVersion", packageName);
				messages.add(messagePrefix);
				boolean newLocation = InstallerPopups.ask(title, Localize.strings().getString("InstallOlderVersion"), messages, newLocationLabel, overwriteLabel, newLocationLabel);
				logDirMessage("new install location: " + newLocationLabel);
				if (newLocation) {
					String appDir = getPropertyList().getProperty("applicationDirectory", "");
					String version = getPropertyList().getProperty("packageVersion", "");
					getPropertyList().setProperty("applicationDirectory", appDir + '-' + version);
					logDirMessage("new app dir: " + appDir + '-' + version);
				}
				dirname.setEnabled(false);
				browseButton.setEnabled(false);
				setNextButtonEnabled(false);
				logDirMessage("disabled directory panel");
			}
		}

		/**
		 * In multiple-component installs, the install type with any html wrapper tags removed
		 * becomes both the title text and the component. The default directory is then looked up;
		 * any exception is logged and leaves dir null.
		 */
		public void workInBackground() {

			try {
				if (CustomInstaller.multipleComponents()) {
					
					titleText = getPropertyList().getProperty("installType", "");
					// Remove the html prefix or suffix at installation time to support old packages
					titleText = titleText.replace("<html>", "");
					titleText = titleText.replace("</html>", "");
					
					if ((titleText != null) && (titleText.length() > 0)) {
						logDirMessage("multiple component title text: " + titleText);
						
						// the component name needs to be set in order for the component description to be loaded from the filegroup
						// when continuing to the next panel.
						component = titleText;
					}
				}
				
				int javaFonts = 1;
				if (CustomInstaller.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
					File fontsFile = new File(JRE.getActiveJavaHome() + "lib", "font.getPropertyList()." + Locale.JAPANESE.getLanguage());
					boolean exists = fontsFile.exists();
					logDirMessage("japanese font file exists: " + exists);
				}
				
				// Must follow the component reassignment above so the default matches the selected
				// install type.
				String defaultDirName = VerifyDirectory.getDefaultInstallationDirectory(component, getPropertyList());
				if (defaultDirName == null) {
					logDirMessage("unable to get default installation directory");
				} else {
					this.dir = new File(defaultDirName);
					defaultDirectory = dir;
					logDirMessage("set default installation directory: " + dir.getPath());
				}
			} catch (Exception e) {
				CustomInstaller.logException("Fatal error", e);
				logDirMessage("unexpected error");
			}

		}

		/**
		 * Appends the localized InstallDir label to the install-type title, shows the default path
		 * if one was found, and re-enables input. In click-free mode the panel's OK button gets
		 * focus; otherwise the frame's Next becomes the default button.
		 */
		public void swingAfter() {
			
			if ((titleText != null) && (titleText.length() > 0)) {
				String installDir = Localize.strings().getString("InstallDir");
				title.setText(titleText + " " + installDir);
			}
			if (dir != null) {
				dirname.setText(dir.getPath());
			}
			setFocus(dirname);

			dirname.setEnabled(true);
			browseButton.setEnabled(true);
			nextButtonEnabled = true;

			if (clickFreeInstaller) {
				installButton.setEnabled(nextButtonEnabled);
				UiLayoutUtilities.setFocus(installButton);
			} else {
				// Update the default button to make sure the correct next button is
				// highlighted.
				setNextButtonEnabled(nextButtonEnabled);
				setDefaultButton(NextButton);
			}
			logDirMessage("enabled directory buttons");
		}
		
		private void setFocus(JTextField field) {
			// Need to put the cursor at the end so that users can see
			// and change the end of the directory.  This is extremely important
			// to preserve the program name in the directory, even if they
			// make a mistake and have to change the middle.
			JTextField textField = field;
			String text = textField.getText();
			int end = 0;
			if (text != null) {
				end = text.length();
			}
			textField.requestFocusInWindow();
			textField.setCaretPosition(end);
		}
	}

	/**
	 * Opens the directory chooser at defaultDirectory; a null result leaves the field and buttons
	 * unchanged.
	 */
	private class Browse extends Swinger {

		File newDir = null;

		public void workInBackground() {

			File currentDir = defaultDirectory;
			newDir = VerifyDirectory.browse(DirectoryPanel.this, currentDir, getPropertyList());
		}

		public void swingAfter() {
			if (newDir != null) {
				// Remember the chosen directory for the next browse
				defaultDirectory = newDir;

				// Show the new path
				dirname.setText(newDir.getPath());

				dirname.setEnabled(true);
				browseButton.setEnabled(true);
				// Next is enabled only for a non-empty path.
				if (dirname.getText().length() > 0) {
					nextButtonEnabled = true;
					setNextButtonEnabled(nextButtonEnabled);
					// Update the default button to make sure the correct next button is
					// highlighted.
					setDefaultButton(NextButton);
				}
			}
		}
	}

	private class Action implements ActionListener {

		public void actionPerformed(ActionEvent ev) {

			Object source = ev.getSource();
			if (source == browseButton) {
				logDirMessage("browse button clicked");
				new Browse().execute();
			} else if (source == installButton) {
				showNextPanel();
			} else if (source == cancelButton) {
				cancel();
			}
		}
	}
}
