package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.ui.UserNotices;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Wizard that runs an update as a fixed sequence of panels, optionally without showing them; all
 * settings come from the updater's property list.
 */
public class UpdateWizard extends Wizard implements UpdatePropertyNames, JExpressConstants, Runnable {
	
	private Updater updater = null;
	private boolean silentUpdate = false;
	
	/** Creates a new instance of UpdateWizard */
	UpdateWizard(Updater updater) {
		this.updater = updater;
	}
	
	/** Builds the wizard and adds its panels. */
	public void buildWizard() {
		// A click-free updater shows no navigation buttons, so its panels must move on without
		// user input.
		if (getPropertyList().getBooleanProperty("clickFreeUpdater", false)) {
			setIncludeButtons(false);
		}
		
		createPanel();
		
		// Set the button labels after creating the panel but before adding panels.
		setDefaultPreviousButtonLabel(CustomUpdater.getLocalizedString("BackButton"));
		setDefaultNextButtonLabel(CustomUpdater.getLocalizedString("NextButton"));
		setDefaultCancelButtonLabel(CustomUpdater.getLocalizedString("CancelButton"));
		setDefaultFinishedButtonLabel(CustomUpdater.getLocalizedString("FinishedButton"));
		
		// Nothing is added unless both checks pass, which leaves the wizard with no panels; each
		// check has already reported a fatal error through the updater by then.
		if (updaterReady()) {
			if (okToStart()) {
				addCustomWizardPanel("customBeforeUpdate");
				addPanel(new GetFileListPanel(getPropertyList()));
				// With automatic update checks only the file list is fetched and the updater
				// restarts with credentials; comparing, downloading and replacing files happen
				// only on the other path.
				if (getPropertyList().getBooleanProperty("autoUpdateCheck", false)) {
					addPanel(new RestartWithCredentials(getPropertyList()));
				} else {
					addCustomWizardPanel("customAfterGetFileList");
					addPanel(new CompareFilesPanel(getPropertyList()));
					addCustomWizardPanel("customAfterFilesCompared");
					addPanel(new DownloadFilesPanel(getPropertyList()));
					addCustomWizardPanel("customAfterFilesDownloaded");
					addPanel(new UpdateFilesPanel(getPropertyList()));
					addCustomWizardPanel("customAfterUpdate");
				}
				// The final panel is added on both paths so the wizard always ends on it once
				// started.
				addPanel(new FinalPanel(getPropertyList()));
			}
		}
	}
	
	/**
	 * The property overrides the wizard's own default position; the default is used when it is
	 * unset.
	 */
	public String getButtonsPosition() {
		return getPropertyList().getProperty("installButtonsPosition", super.getButtonsPosition());
	}
	
	public void startWizard() {
		
		// In silent mode the panels are driven by a separate thread instead of the normal wizard
		// start, so no user action is needed.
		if (silentUpdate) {
			logPanelNames();
			new Thread(this).start();
		} else {
			super.startWizard();
		}
	}
	
	/**
	 * Implements Runnable.
	 * This entire method is only invoked if updater panels should be silent.
	 * For each panel, it thread sleeps until the panel Next button is enabled.
	 */
	public void run() {
		CustomUpdater.log("silent update");
		WizardPanel wizardPanel;
		int panelIndexWhenStarted;

		// start with the first panel
		panelIndex = 0;
		// Both indexes are reset so the first panel is treated as newly shown.
		mostRecentPanelIndex = 0;

		showPanel(panelIndex);

		// The loop ends only when showNext moves the index past the last panel; if a panel never
		// enables Next, this thread waits forever.
		while (panelIndex < getPanels().size()) {

			// sleep for a while before starting
			OS.sleep(1000);

			// set stuff up for this panel
			panelIndexWhenStarted = panelIndex;
			// The starting index is kept so the wait below stops if something else changes the
			// panel first.
			wizardPanel = getPanel(panelIndexWhenStarted);
			
			// wait until the panel's next button is enabled
			while (panelIndexWhenStarted == panelIndex && !wizardPanel.getNextButton().isEnabled()) {
				Thread.yield();
				OS.sleep(100);
			}

			// make sure the user hasn't gone on
			if (panelIndexWhenStarted == panelIndex) {
				CustomUpdater.log("run (): about to show next panel");
				showNext();
			}

			Thread.yield();
		}
		CustomUpdater.log("thread done");
	}
	
	/** Alerts the Updater so it can do any cleanup, and exit if necessary. */
	public void cancel() {
		// Cancel proceeds only when the updater agrees; otherwise the wizard stays where it is.
		if (updater.cancelUpdate()) {
			CustomUpdater.log("user canceled update");
			super.cancel();
			updater.exitUpdater();
		}
	}
	
	/** Tells the Updater that the update is finished. */
	public void finish() {
		updater.exit();
	}
	
	/** If silent, then no stuff is shown at all except an abort dialog, which
	 ** is shown if some error occurs.
	 ** If not silent, all stuff is shown.
	 */
	public void setSilent(boolean silent) {
		CustomUpdater.log("setSilent("+silent+")");
		silentUpdate = silent;
	}
	
	/** Tells whether the update wizard information panels are being shown or not. */
	public boolean getSilent() {
		return silentUpdate;
	}
	
	/**
	 * Property value is a whitespace-separated list of class names, each optionally ending in
	 * ".class"; each class becomes a panel in list order. An empty value adds nothing.
	 */
	private void addCustomWizardPanel(String prop) {
		String cclass = getPropertyList().getProperty(prop, "");
		StringTokenizer tokens = new StringTokenizer(cclass);
		boolean customClass = tokens.hasMoreTokens();
		CustomUpdater.log("Custom classes " + prop + ": " + customClass);
		while (tokens.hasMoreTokens()) {
			String name = tokens.nextToken();
			if (name.trim().length() > 0) {
				if (name.endsWith(".class")) {
					// For example "a.b.MyPanel.class" becomes "a.b.MyPanel", the name
					// Class.forName expects.
					name = name.substring(0, name.length()-".class".length());
				}
				
				// Check for the dummy no-op class
				if (name.equalsIgnoreCase("com.valbeza.JExpress.Installer.JExpressCustomClass")) {
					CustomUpdater.log("no customer custom classes " + prop);
				}
				else {
					// A class that fails to load or construct is logged and skipped, so the
					// remaining panels are still added.
					addCustomClassPanel(name);
				}
			} else {
				CustomUpdater.log("no custom classes " + prop);
			}
		}
	}
	
	// Loads a custom class by name and adds it as a wizard panel.
	@SuppressWarnings("unchecked")
	void addCustomClassPanel(String fullClassName) {
		CustomUpdater.log("Adding custom class " + fullClassName);
		try {
			Class cls = Class.forName(fullClassName);
			Constructor constructor = null;
			Object[] initargs = null;
			
			// A constructor taking only the property list is preferred; the two-argument form with
			// the error log is tried only when it is absent.
			constructor = getConstructorWithProps(cls, fullClassName);
			
			// If that didn't work, try with properties and log.
			if (constructor == null) {
				constructor = getConstructorWithPropsAndLog(cls, fullClassName);
				if (constructor != null) {
					initargs = new Object[] {
						getPropertyList(),
						ErrorLog.getLog()
					};
				}
			}
			else {
				initargs = new Object[] { getPropertyList() };
			}
			
			if (constructor == null) {
				CustomUpdater.logError("Invalid constructors for " + fullClassName);
			}
			
			// Finally, if you have valid constructors, instantiate the class.
			else {
				try {
					WizardPanel customWizardPanel = (WizardPanel)constructor.newInstance(initargs);
					addPanel(customWizardPanel);
				} catch (Exception ex2) {
					CustomUpdater.logError("Error while adding panel for " + fullClassName, ex2);
				}
			}
		} catch (ClassNotFoundException ex) {
			CustomUpdater.logError("Unable to find class: " + fullClassName, ex);
		} catch (Exception ex) {
			CustomUpdater.logError("Unexpected error loading: " + fullClassName, ex);
		}
		
		CustomUpdater.log("Finished adding custom class " + fullClassName);
	}
	
	/**
	 * Returns null when the class has no public constructor taking a PropertyList.
	 */
	Constructor getConstructorWithProps(Class cls, String fullClassName) {
		Constructor constructor = null;
		try {
			Class plcls = Class.forName("com.valbeza.util.PropertyList");
			constructor = cls.getConstructor(new Class[] { plcls });
		} catch (NoSuchMethodException ex) {
			CustomUpdater.log("No matching constructor with only properites for " + fullClassName);
		} catch (Exception ex) {
			CustomUpdater.log("Unexpected error getting constructor with properties for  \"" + fullClassName + "\" " + ex.getMessage());
		}
		return constructor;
	}
	
	/**
	 * Returns null when the class has no public (PropertyList, Log) constructor.
	 */
	Constructor getConstructorWithPropsAndLog(Class cls, String fullClassName) {
		Constructor constructor = null;
		try {
			Class plcls = Class.forName("com.valbeza.util.PropertyList");
			Class logcls = Class.forName("com.valbeza.io.Log");
			constructor = cls.getConstructor(new Class[] { plcls, logcls });
		} catch (NoSuchMethodException ex) {
			CustomUpdater.log("No matching constructor with only properites and error log for " + fullClassName);
		} catch (Exception ex) {
			CustomUpdater.log("Unexpected error getting constructor with properties for  \"" + fullClassName + "\" " + ex.getMessage());
		}
		return constructor;
	}
	
	/**
	 * Silent updates skip painting so no panel appears on screen.
	 */
	protected void paintPanel(String panelName) {
		if (!silentUpdate) {
			super.paintPanel(panelName);
		}
	}
	
	private boolean okToStart() {
		boolean ok = true;
		String updateUrl = getPropertyList().getProperty("updateUrl", "");
		// An https update URL needs Java 1.6 or later; the version is compared as a string.
		if (updateUrl.startsWith("https:")) {
			if (JRE.getJavaVersion().compareTo("1.6") < 0) {
				String msg = "The update url requires Java 1.6 or later.";
				CustomUpdater.logError(msg);
				updater.fatalError(msg);
				ok = false;
			}
		}
		return ok;
	}
	
	private boolean updaterReady() {
		boolean ok = true;
		// The check applies only when the before-update property begins with the placeholder
		// custom class name.
		if (needsToRegister()) {
			try {
				String yes = Localize.strings().getString("Yes");
				String no = Localize.strings().getString("No");
				List msgs = new Vector();
				msgs.add("If not, this is an unlicensed copy of this updater software.");
				msgs.add("The updater is only licensed by Example Vendor for the developer's in-house evaluation, and this notice does not appear with a purchased license.");
				ok = (new UserNotices()).ask(Localize.strings().getString("Warning"), "Did you create this updater?", msgs, yes, no, Localize.strings().getString("No"));
				if (ok) {
					// "secs" is read as milliseconds since the epoch because Date takes
					// milliseconds; a missing or non-numeric value throws and ends in the catch
					// below.
					long secsLong = (new Long(getPropertyList().getProperty("secs"))).longValue();
					// 6 * 24 * 60 * 60 * 1000 = 518,400,000 ms, so the updater stops working six
					// days after the recorded time.
					Date mustRegisterDate = new Date(secsLong + 6 * 24 * 60 * 60 * 1000);
					Date today = new Date();
					ok = !today.after(mustRegisterDate);
				}
				if (!ok) {
					updater.fatalError("Exiting. This updater may only be used for in-house evaluation, and for 5 days after it was created.");
				}
			} catch (Exception ex) {
				ok = false;
				updater.fatalError("Exiting trial updater. Contact support@vendor.example");
				ErrorLog.getLog().write(ex);
			}
		}
		return ok;
	}
	
	private boolean needsToRegister() {
		return (getPropertyList().getProperty("customBeforeUpdate", "").startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass"));
	}
	
	// convenience method
	private PropertyList getPropertyList() {
		return updater.getPropertyList();
	}
}
