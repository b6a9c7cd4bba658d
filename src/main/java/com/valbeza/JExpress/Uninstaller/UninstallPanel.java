package com.valbeza.JExpress.Uninstaller;

import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.io.File;

import javax.swing.JPanel;

/**
 * Runs the uninstall commands the installer saved in the instructions directory through
 * JUninstall's interpreter, shows its notices and progress, and sets "uninstallOk".
 */
public class UninstallPanel
		extends WizardPanel
		implements UninstallPropertyNames
{

	private final Log uninstallLog = new Log("juninstall");
	private final JUninstall interpreter;
	private final boolean commandsOk;
	private boolean uninstallDone = false;

	/**
	 * The commands are read here, so the program name from their title line is known for the
	 * notices.
	 */
	public UninstallPanel( PropertyList conf )
	{
		super(conf);
		String appDir = getPropertyList().getProperty("applicationDirectory", "");
		File commandFile = new File(getPropertyList().getProperty("instructionsPathname", ""), "uninstall");
		boolean silent = getPropertyList().getBooleanProperty("silentUninstall", false);

		interpreter = new JUninstall(appDir, commandFile.getPath(), silent, Localize.strings(), uninstallLog);
		commandsOk = interpreter.parseCommands();

		setupPanel();
		interpreter.setStatus(Localize.strings().getString("PreparingToUninstall") + ' ' + interpreter.programName);
	}

	/**
	 * Runs the commands only once; a later enter moves straight on.
	 */
	@Override
	public synchronized void enter()
	{
		if (uninstallDone) {
			showNextPanel();
		} else {
			new UninstallSwinger().execute();
		}
	}

	@Override
	public boolean isOk()
	{
		return uninstallDone;
	}

	@Override
	public String getName()
	{
		return "UninstallPanel";
	}

	// nothing can be stopped or undone once the files are going
	@Override
	public boolean isCancelButtonEnabled()
	{
		return false;
	}

	@Override
	public boolean isPreviousButtonEnabled()
	{
		return false;
	}

	@Override
	public boolean isNextButtonEnabled()
	{
		return false;
	}

	private void setupPanel()
	{
		setLayout(new BorderLayout());
		setBorder(UiLayoutUtilities.getMarginBorder());

		GridBagConstraints textConstraints = GridBagControl.getDefaultConstraints();
		textConstraints.weightx = 1.0;
		textConstraints.fill = GridBagConstraints.HORIZONTAL;

		JPanel panel = new JPanel();
		GridBagControl gridBag = new GridBagControl(panel);
		gridBag.addVerticalSpace();
		gridBag.addCentered(interpreter.createNoticesPanel());
		gridBag.endRow(textConstraints, interpreter.createProgressPanel());
		gridBag.addVerticalSpace();
		add(panel, BorderLayout.CENTER);
	}

	/**
	 * Runs the commands off the event thread, then moves on to the final panel.
	 */
	private class UninstallSwinger extends Swinger
	{
		public void workInBackground()
		{
			boolean ok = commandsOk && interpreter.uninstall();
			UiLayoutUtilities.update(interpreter.summaryProgressBar, interpreter.summaryProgressBar.getMaximum());
			if (ok) {
				interpreter.setStatus(interpreter.programName + ' ' + Localize.strings().getString("Done"));
			} else {
				interpreter.setStatus(Localize.strings().getString("UnableToUninstall"));
			}

			// Windows keeps the running uninstaller's files, so the directory goes at next boot
			String appDir = getPropertyList().getProperty("applicationDirectory", "");
			if (OS.isWindows() && new File(appDir).exists()) {
				UninstallWindows.removeOnReboot(appDir, interpreter.programName, uninstallLog);
			}

			getPropertyList().setBooleanProperty("uninstallOk", ok);
			Uninstaller.log("uninstall ok: " + ok);
			uninstallDone = true;
		}

		public void swingAfter()
		{
			showNextPanel();
		}
	}
}
