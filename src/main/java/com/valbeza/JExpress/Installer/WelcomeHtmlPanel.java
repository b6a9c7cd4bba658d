/*
 * Shows a welcome page as a read-only JEditorPane inside a scroll pane that fills a transparent
 * panel, with the welcome file name taken from the "customWelcomeFilename" property and handed to
 * the TextPanel constructor. getPanel builds that layout, and getName reports
 * "TrialWelcomeHtmlPanel" instead of "WelcomePanel" when the TrialCopy property is true or no
 * property list is present.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class WelcomeHtmlPanel extends TextPanel
	implements JExpressConstants, InstallPropertyNames, InstallerConstants
{
	public WelcomeHtmlPanel(PropertyList propertyList)
	{
		super(propertyList, propertyList.getProperty("customWelcomeFilename"));
	}

	@Override
	protected TransparentJPanel getPanel() 
	{
		setLayout(new BorderLayout());
		
		TransparentJPanel tempPanel = new TransparentJPanel();
		GridBagControl control = new GridBagControl(tempPanel);

		// The text pane copies the transparent panel's background so the page blends with the
		// surrounding panel.
		backgroundColor = tempPanel.getBackground();
		
		textPane = new JEditorPane();
		textPane.setEditable(false);
		textPane.setForeground(foregroundColor);
		textPane.setBackground(backgroundColor);
		textScrollPane = new JScrollPane(textPane);
		textScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		textScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		GridBagConstraints constraints = control.getConstraints();
		// Fill BOTH with both weights at 1 makes the scroll pane take all the space the grid cell
		// gets.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1;
		constraints.weighty = 1;
		control.endRow(constraints, textScrollPane);

		return tempPanel;
	}

	public String getName()
	{
		String name = "WelcomePanel";

		if (trialCopy()) {
			name = "TrialWelcomeHtmlPanel";
		}

		return name;
	}

	private boolean trialCopy()
	{
		PropertyList propertyList;
		boolean trial;
		
		propertyList = getPropertyList();
		// A missing property list counts as a trial copy, so the trial name is reported.
		if (propertyList == null) {
			trial = true;
		} else {
			trial = propertyList.getBooleanProperty("TrialCopy", false);
		}

		return trial;
	}
}
