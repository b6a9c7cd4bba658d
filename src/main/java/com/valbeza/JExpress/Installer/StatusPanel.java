/*
 * Progress panel shown during work that cannot be stopped. Every setLabels form writes to the
 * progress bar label, and all three navigation buttons report disabled. The single-argument
 * constructor applies the progress bar and background colors from CustomInstaller when they are
 * set. The two-argument constructor leaves the default colors.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.ProgressPanel;
import com.valbeza.util.PropertyList;

import java.awt.Color;

public class StatusPanel extends ProgressPanel
                         implements InstallPropertyNames, JExpressConstants {
    public StatusPanel(PropertyList propertyList) {
        super(propertyList);

        Color barColor = CustomInstaller.getProgressBarColor();
        if (barColor != null) {
            setForegroundColor(barColor);
        }

        Color bgColor = CustomInstaller.getBackgroundColor();
        if (bgColor != null) {
            setBackgroundColor(bgColor);
        }
    }

    public StatusPanel(PropertyList propertyList, Log log) {
        super(propertyList);
    }

    public void setLabels(String label) {
        updateProgressBarLabel(label);
    }

    public void setLabels(String label1, String label2) {
        // Joins the two labels with a space: "Installing" and "docs" show as "Installing docs".
        updateProgressBarLabel(label1 + " " + label2);
    }

    public void setLabels(String label1, String label2, String label3) {
        // Only the third label reaches the progress bar; the first two are not shown.
        updateProgressBarLabel(label3);
    }

    @Override
    public boolean isCancelButtonEnabled() {
        return false;
    }

    @Override
    public boolean isPreviousButtonEnabled() {
        return false;
    }

    @Override
    public boolean isNextButtonEnabled() {
        return false;
    }
}
