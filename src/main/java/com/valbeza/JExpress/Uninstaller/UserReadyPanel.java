/*
 * Asks the user to confirm the uninstall before it starts, showing a localized question with the
 * program name and relabeling the wizard's buttons so that Next reads Yes and Cancel reads No. The
 * constructor reads the silent flag and the program name and builds the layout once. enter then
 * either skips straight to the next panel for a silent uninstall or refreshes the question text.
 * Extra Yes and No buttons inside the panel are shown only for a click-free uninstaller, where the
 * wizard hides its own buttons, and their clicks go through the inner listener to the same next
 * and cancel actions.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.io.Log;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Displays a yes/no button question panel. The question is:
 * "Ready to uninstall "Product Name"?"  The button panel has
 * a yes/no option.
 */
public class UserReadyPanel
		extends WizardPanel
		implements UninstallPropertyNames
{

	private static final boolean debugging = false;
	/**
	 * Writes to its own log named ready, separate from the uninstaller log.
	 */
	private final Log uninstallLog = new Log("ready");
	private final boolean silent;
	private final String programName;
	private String uninstallQuestion = null;
	private JWordWrapLabel questionField = null;
	private JButton yesButton;
	private JButton noButton;

	public UserReadyPanel( PropertyList conf )
	{
		super(conf);
		silent = getPropertyList().getBooleanProperty("silentUninstall", false);
		programName = getPropertyList().getProperty("programName", "");

		log("Silent uninstall: " + silent);
		log("Program name: " + programName);

		setupPanel();
	}

	@Override
	public synchronized void enter()
	{
		// In silent mode the panel advances at once, so nothing waits on an answer.
		if (silent) {
			// if performing a silent uninstall, then skip prompting the user
			log("skip prompting user");
			showNextPanel();
		} else {
			// otherwise refresh the question before displaying
			if (((questionField != null) && (uninstallQuestion != null))) {
				UiLayoutUtilities.update(questionField, uninstallQuestion);
				log("updated standard panel");
			}
		}
	}

	@Override
	public String getName()
	{
		return "ReadyPanel";
	}

	// don't let the user go back once they've started uninstalling
	@Override
	public boolean isPreviousButtonEnabled()
	{
		return (false);
	}

	@Override
	public String getNextButtonLabel()
	{
		return Localize.strings().getString("Yes");
	}

	@Override
	public String getCancelButtonLabel()
	{
		return Localize.strings().getString("No");
	}

	@Override
	public String getNextButtonIconName()
	{
		// the yes button uses the finished icon
		return (getDefaultFinishedButtonIconName());
	}

	private void setupPanel()
	{
		setLayout(new BorderLayout());
		setBorder(UiLayoutUtilities.getMarginBorder());

		JPanel panel = new JPanel();
		GridBagControl gridBag = new GridBagControl(panel);

		gridBag.endRow(getQuestionPanel());
		gridBag.addCentered(getExtraButtons());

		// Both buttons are created in getExtraButtons even when they are not placed, so these
		// calls never see null.
		ActionListener al = new ActionListener();
		yesButton.addActionListener(al);
		noButton.addActionListener(al);

		add(panel, BorderLayout.CENTER);
		log("set up standard panel");
	}

	private JPanel getQuestionPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		GridBagControl gridBag = new GridBagControl(panel);
		// The program name is filled into the localized UninstallNow text, and that text is kept
		// so enter can refresh the label with it.
		uninstallQuestion = Localize.strings().getString("UninstallNow", programName);
		questionField = new JWordWrapLabel(uninstallQuestion, Fonts.Big);
		questionField.setForeground(CustomUninstaller.getTextColor());
		questionField.setBackground(CustomUninstaller.getBackgroundColor());
		gridBag.addCentered(questionField);
		log("set up standard question");
		return (panel);
	}

	// this panel is in addition to the wizard's next/cancel buttons
	private JPanel getExtraButtons()
	{
		ButtonsIcons appIcons = new ButtonsIcons();
		GridBagConstraints gbcons = GridBagControl.getDefaultConstraints();
		gbcons.weightx = 1.0;
		gbcons.fill = GridBagConstraints.HORIZONTAL;
		JPanel buttonPanel = new JPanel();
		GridBagControl gridBag = new GridBagControl(buttonPanel);

		boolean clickFreeUninstaller = getPropertyList().getBooleanProperty("clickFreeUninstaller", false);

		yesButton = appIcons.getIconTextButton(Localize.strings().getString("Yes"), "yes-valbeza.png");
		noButton = appIcons.getIconTextButton(Localize.strings().getString("No"), "no-valbeza.png");
		// For a click-free uninstaller the buttons sit in one row as No, blank cell, Yes;
		// otherwise the row stays empty and the wizard's relabeled buttons do the job.
		if (clickFreeUninstaller) {
			gridBag.add(gbcons, noButton);
			gridBag.addBlankCell();
			gridBag.add(gbcons, yesButton);
			gridBag.endRow();
		} else {
			gridBag.endRow();
		}
		return buttonPanel;
	}

	private void log( String msg )
	{
		uninstallLog.write(msg);
	}

	private class ActionListener implements java.awt.event.ActionListener
	{

		@Override
		public void actionPerformed( ActionEvent event )
		{
			Object source = event.getSource();

			// Yes moves on to the next panel in the wizard and No cancels the wizard, the same
			// actions as the relabeled wizard buttons.
			if (source == yesButton) {
				showNextPanel();
			} else if (source == noButton) {
				cancel();
			}
		}
	}
}
