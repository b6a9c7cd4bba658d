package com.valbeza.JExpress.Uninstaller;

import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Tells the user whether the program was uninstalled. Finishing here ends the uninstaller with
 * the exit code that "uninstallOk" gives.
 */
public class FinalPanel
		extends WizardPanel
		implements UninstallPropertyNames
{

	private final boolean silent;
	private final String programName;
	private JWordWrapLabel messageField = null;
	private JButton finishedButton = null;

	public FinalPanel( PropertyList conf )
	{
		super(conf);
		// silent and programName are read once at construction, so later changes to the property
		// list do not reach them.
		silent = getPropertyList().getBooleanProperty("silentUninstall", false);
		programName = getPropertyList().getProperty("programName", "");
		setupPanel();
	}

	@Override
	public synchronized void enter()
	{
		String message;
		// uninstallOk is read on every enter(), so the message matches the result at the moment
		// the panel is shown.
		if (getPropertyList().getBooleanProperty("uninstallOk", false)) {
			message = programName + ' ' + Localize.strings().getString("Done");
		} else {
			message = Localize.strings().getString("UnableToUninstall") + ' ' + programName;
		}
		Uninstaller.log(message);
		UiLayoutUtilities.update(messageField, message);

		// a silent uninstall finishes without waiting for the user
		if (silent) {
			showNextPanel();
		}
	}

	@Override
	public String getName()
	{
		return "FinalPanel";
	}

	// everything is removed, so there is nothing to go back to or cancel
	@Override
	public boolean isPreviousButtonEnabled()
	{
		return false;
	}

	@Override
	public boolean isCancelButtonEnabled()
	{
		return false;
	}

	@Override
	public String getNextButtonIconName()
	{
		return getDefaultFinishedButtonIconName();
	}

	private void setupPanel()
	{
		setLayout(new BorderLayout());
		setBorder(UiLayoutUtilities.getMarginBorder());

		JPanel panel = new JPanel();
		GridBagControl gridBag = new GridBagControl(panel);
		// The first text is the success message, and enter() always replaces it.
		messageField = new JWordWrapLabel(programName + ' ' + Localize.strings().getString("Done"), Fonts.Big);
		// A null colour lets the Swing label take its parent's colour.
		messageField.setForeground(CustomUninstaller.getTextColor());
		messageField.setBackground(CustomUninstaller.getBackgroundColor());
		gridBag.endRow(messageField);

		// A click-free uninstaller has no wizard buttons, so the panel brings its own.
		if (getPropertyList().getBooleanProperty("clickFreeUninstaller", false)) {
			finishedButton = new ButtonsIcons().getIconTextButton(Localize.strings().getString("FinishedButton"), "ok-valbeza.png");
			finishedButton.addActionListener(new ActionListener());
			gridBag.addBlankRow();
			gridBag.addCentered(finishedButton);
		}
		add(panel, BorderLayout.CENTER);
	}

	/**
	 * This inner class is named ActionListener and hides java.awt.event.ActionListener inside
	 * FinalPanel, so the interface has to be written out in full.
	 */
	private class ActionListener implements java.awt.event.ActionListener
	{

		@Override
		public void actionPerformed( ActionEvent event )
		{
			// Only the panel's own button moves on.
			if (event.getSource() == finishedButton) {
				showNextPanel();
			}
		}
	}
}
