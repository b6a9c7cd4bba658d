/*
 * Last wizard page: reports whether installation succeeded and, on Windows, which menu entry
 * starts the program. The constructor builds the program name with its version and reserves label
 * width with a blank string as long as the longest possible status. That step also sets
 * startProgram, which showFinalStatus appends to the message. enter skips the page for silent
 * installs and for successful installs with showFinalPanel off; click-free installs leave it on
 * their own after four seconds.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.runtime.OS;
import com.valbeza.util.PropertyList;

import java.util.Timer;
import java.util.TimerTask;

public class FinalPanel extends StatusPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

	protected String fullProgramName = "";
	/**
	 * Set only by getBlankMaxStatus when menu instructions apply; null means no start hint is
	 * shown.
	 */
	protected String startProgram = null;
	protected boolean nextButtonEnabled = false;

	public FinalPanel(PropertyList propertyList) {

		super(propertyList);

		// Full program name with version (if any)
		fullProgramName = propertyList.getProperty("packageName", "");
		String packageVersion = propertyList.getProperty("packageVersion", "");
		if ((packageVersion != null) && (packageVersion.length() > 0)) {
			fullProgramName += " " + packageVersion;
		}
		CustomInstaller.log("full program name: " + fullProgramName);

		// Reserve space for maximum status size
		updateProgressBarLabel(getBlankMaxStatus());
	}

	/**
	 * installSuccessful defaults to true, so a missing flag counts as success.
	 */
	public synchronized void enter() {
		maximize();
		if (getPropertyList().getBooleanProperty("silentInstall", false)) {
			CustomInstaller.log("exiting final panel silently");
			showNextPanel();
		} else {
			boolean success = getPropertyList().getBooleanProperty("installSuccessful", true);
			if ((success == true) && (getPropertyList().getBooleanProperty("showFinalPanel", true) == false)) {
				CustomInstaller.log("exiting final panel automatically");
				showNextPanel();
			} else {
				showFinalStatus(success);
			}
		}
	}

	public boolean isNextButtonEnabled() {
		return nextButtonEnabled;
	}

	public String getNextButtonIconName() {
		return getDefaultFinishedButtonIconName();
	}

	public String getName() {
		return "FinalPanel";
	}

	public int getEstimatedTime() {
		int seconds = 0;
		return seconds;
	}

	private void showFinalStatus(boolean success) {

		String status;
		if (success) {
			status = fullProgramName + ' ' + Localize.strings().getString("InstallationComplete");
		} else {
			status = fullProgramName + ' ' + Localize.strings().getString("InstallationUnsuccessful");
		}
		if (startProgram == null) {
			updateProgressBarLabel(status);
		} else {
			CustomInstaller.log("ready to start: " + startProgram);
			updateProgressBarLabel(status + ' ' + startProgram);
		}
		CustomInstaller.log("final status: " + status);

		if (getPropertyList().getBooleanProperty("clickFreeInstaller", false)) {
			startExitTimer();
		}
		
		nextButtonEnabled = true;
		setNextButtonEnabled(nextButtonEnabled);
		CustomInstaller.log("enabled next button");
	}

	/**
	 * Without menuToStart, builds the menu path from the submenu with slashes turned into bars.
	 * For example, submenu Tools/Java and package App give Tools|Java | App.
	 */
	private String getMenuName() {
		String menuName = getPropertyList().getProperty("menuToStart");
		if ((menuName == null) || (menuName.length() <= 0)) {
			String submenu = getPropertyList().getProperty("submenu", "").replace('/', '|');
			String submenuName;
			if ((submenu != null) && (submenu.length() > 0)) {
				submenuName = submenu + " | ";
			} else {
				submenuName = "";
			}
			String programName = getPropertyList().getProperty("packageName", "Java applications");
			menuName = submenuName + programName;
		}
		return menuName;
	}

	/**
	 * True only on Windows with tellUserHowToStart set and at least one entry in the menus
	 * property list.
	 */
	private boolean needMenuStatus() {
		boolean needIt = false;

		if (OS.isWindows() && getPropertyList().getBooleanProperty("tellUserHowToStart")) {
			needIt = getPropertyList().getPropertyListProperty("menus").propertyNames().hasMoreElements();
		}

		return needIt;
	}

	private String getBlankMaxStatus () {

		String status = fullProgramName + ' ' + Localize.strings().getString("InstallationUnsuccessful");

		if (needMenuStatus()) {
			String useMenu = getMenuName();
			if ((useMenu != null) && (useMenu.length() > 0)) {
				startProgram = Localize.strings().getString("ToStartProgram") + ' ' +
					Localize.strings().getString("SelectMenu") + ' ' + useMenu;
				status += " " + startProgram;
			}
		}

		// Blank string as long as the longest status
		String blankStatus;
		// Turns every character into a space, so the reserved width matches the failure message
		// plus any start hint; the fixed fallback is used only if this throws.
		try {
			char[] text = status.toCharArray();
			for (int i = 0; i < text.length; i++) {
				text[i] = ' ';
			}
			blankStatus = String.valueOf(text);
		} catch (Exception ignore) {
			blankStatus = "                                         ";
			CustomInstaller.log(ignore.getMessage());
		}
		CustomInstaller.log("blank status length: " + blankStatus.length());

		return blankStatus;
	}

	private void startExitTimer() {
		// Fires once after 4000 ms and advances the wizard from the timer's thread.
		new Timer().schedule(new ExitTimer(), 4000);
		CustomInstaller.log("set timer to exit");
	}

	private class ExitTimer extends TimerTask {
		public synchronized void run() {
			CustomInstaller.log("exiting final panel");
			showNextPanel();
		}
	}
}
