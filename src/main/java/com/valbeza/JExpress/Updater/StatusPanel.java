/*
 * Shows updater progress: a panel that places an "Updating" heading and the program name above the
 * progress bar inherited from ProgressPanel, with setters that send text and percentages to that
 * bar and its label. The constructor applies optional colors from CustomUpdater. getPanel builds
 * the layout later and replaces both status labels, so label updates reach the visible labels only
 * after getPanel has run. Failures are recorded through setLastError in the shared property list
 * and in the updater log.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ProgressPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusPanel extends ProgressPanel implements UpdatePropertyNames, InstallPropertyNames, JExpressConstants {
    /**
     * The maximum width in characters for a message.
     */
    private static final int MaxMessageWidth = 40;

    /**
     * Read from the programName property in getPanel and shown by lowerStatusLabel; it is null
     * until then.
     */
    protected String programName;
    protected JLabel upperStatusLabel;
    protected JLabel lowerStatusLabel;   // to display the program name
    private boolean useBorderLayout = true;

    public StatusPanel(PropertyList plist) {
        super(plist);
        // Space-filled placeholders let the label setters work before getPanel, which replaces
        // both labels with the ones it actually lays out.
        upperStatusLabel = new JLabel("                                  ");
        lowerStatusLabel = new JLabel("                                  ");

        Color color = CustomUpdater.getProgressBarColor();
        if (color != null) {
            // Set the progress bar's foreground color now
            this.setForegroundColor(color);
        }
        color = CustomUpdater.getBackgroundColor();
        if (color != null) {
            // Set the background color now
            this.setBackgroundColor(color);
        }
    }

    public StatusPanel(PropertyList plist, Log log) {
        this(plist);
    }

    public void displayProgress(String msg) {
        updateProgressBarLabel(msg);
    }

    public void displayProgress(int newProgressPercent) {
        updateProgressBar(newProgressPercent);
    }

    public void displayProgress(String newLabel, int newProgressPercent) {
        updateProgressBarLabel(newLabel);
        updateProgressBar(newProgressPercent);
    }

    public void updateUpperStatusLabel(String newLabel) {
        UiLayoutUtilities.update(upperStatusLabel, newLabel);
    }

    public void updateLowerStatusLabel(String newLabel) {
        UiLayoutUtilities.update(lowerStatusLabel, newLabel);
    }

    /**
     * Marks the update as failed in the shared property list by setting filesUpdatedOk to false
     * and lastError to the message, then writes the message to the updater log.
     */
    public void setLastError(String msg) {
        PropertyList plist = getPropertyList();
        plist.setBooleanProperty("filesUpdatedOk", false);
        plist.setProperty("lastError", msg);
        CustomUpdater.log("Last error: " + msg);
    }

    /**
     * Same as the one-argument form, and also writes the exception's details to the error log.
     */
    public void setLastError(String msg, Exception ex) {
        setLastError(msg);
        CustomUpdater.logError(ex);
    }


    /**
     * The panels move on by themselves when their work is done, so Next stays disabled; a silent
     * update waits for it before showing the next panel.
     */
    public boolean isNextButtonEnabled() {
        return false;
    }

    protected void setStatus(String str) {
        updateProgressBarLabel(str);
    }

    protected void setMaximum(int progressMax) {
    }

    protected void setErrorLabel(String msg) {
        updateProgressBarLabel(msg);
    }

    protected JPanel getPanel() {
        CustomUpdater.log("Creating panel");
        // Get the program's name
        programName = getPropertyList().getProperty("programName", "");

        // Uses the full layout with the notices panel unless clickFreeUpdater is true and
        // installImageFilename is set; e.g. clickFreeUpdater true with an image file gives false,
        // so only the progress bar is shown.
        useBorderLayout = !getPropertyList().getBooleanProperty("clickFreeUpdater", false) || (getPropertyList().getProperty("installImageFilename") == null);
        JPanel panel = new JPanel();
        GridBagControl gbc = new GridBagControl(panel);
        GridBagConstraints constraints = GridBagControl.fillHorizontalConstraints(GridBagControl.getDefaultConstraints());

        String updatingStr = CustomUpdater.getLocalizedString("Updating");

        // Initialize the status labels
        upperStatusLabel = new JLabel(updatingStr, JLabel.CENTER);
        // programName defaults to an empty string, so this label is blank when the property is
        // missing.
        lowerStatusLabel = new JLabel(programName, JLabel.CENTER);

        if (useBorderLayout) {
            gbc.addVerticalSpace();
            gbc.endRow(getNoticesPanel());
        } else {
            gbc.addVerticalSpace();
        }

        // Add the progress bar
        gbc.addVerticalSpace();
        gbc.add(constraints, getProgressPanel());
        gbc.endRow();

        gbc.addVerticalSpace();
        gbc.addVerticalSpace();

        // The 12-pixel margin and the BorderLayout are set on this panel itself, not on the inner
        // panel that is returned.
        if (useBorderLayout) {
            setLayout(new BorderLayout());
            setBorder(UiLayoutUtilities.getMarginBorder(12));
        }
        return panel;
    }

    private JPanel getNoticesPanel() {
        JPanel panel = new JPanel();
        if (useBorderLayout) {
            panel.setLayout(new BorderLayout());
        }
        GridBagControl gbc = new GridBagControl(panel);
        GridBagControl.fillHorizontalConstraints(GridBagControl.getDefaultConstraints());

        // Add the upper status label
        gbc.addCentered(upperStatusLabel);
        // Add the program name label
        gbc.endRow(lowerStatusLabel);
        return panel;
    }

}
