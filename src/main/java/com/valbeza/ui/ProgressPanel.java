package com.valbeza.ui;

import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A wizard panel that shows a progress bar with a label under it.
 *
 * <p>The bar shows the whole wizard's progress. Each enabled panel owns a part of the bar in
 * proportion to its {@link WizardPanel#getEstimatedTime estimated time}, and the percentages
 * this panel reports through {@link #updateProgressBar updateProgressBar} move the bar across
 * its own part.</p>
 */
public class ProgressPanel extends WizardPanel {

    private static final int MaxProgress = 100;

    protected JLabel progressBarLabel;

    private AutoProgressBar progressBar;
    private Wizard wizard;
    private Color backgroundColor;

    /**
     * This panel's part of the bar, set in prepareToEnter, and how far into it the panel is.
     */
    private int progressStart;
    private int progressEnd;
    private int panelPercent;

    /**
     * Works out this panel's part of the bar from the estimated times of the enabled panels, and
     * moves the bar to its start.
     * Subclasses that override this must call it.
     */
    public synchronized void prepareToEnter() {
        long total = 0;
        long before = 0;
        long own = 0;
        boolean found = false;
        // Only enabled panels share the bar, in order. found is set before this panel's time is
        // counted, so its own time is never added to before.
        for (int i = 0; i < wizard.getPanels().size(); i++) {
            WizardPanel panel = wizard.getPanel(i);
            if (panel == this) {
                found = true;
            }
            if (panel.isEnabled()) {
                // A negative estimate counts as 0.
                int time = Math.max(0, panel.getEstimatedTime());
                total += time;
                if (panel == this) {
                    own = time;
                } else if (!found) {
                    before += time;
                }
            }
        }
        if (total > 0) {
            // The long arithmetic multiplies before dividing. For example, enabled times 10, 30
            // and 60 with this panel second give total 100, before 10 and own 30, so the part runs
            // from 10 to 40.
            progressStart = (int) (before * MaxProgress / total);
            progressEnd = (int) ((before + own) * MaxProgress / total);
        } else {
            // When every estimate is 0, this panel gets the whole bar. If this panel is disabled,
            // own is 0 and start equals end.
            progressStart = 0;
            progressEnd = MaxProgress;
        }
        panelPercent = 0;
        progressBar.setValueNow(progressStart);
        progressBar.start();
    }

    /**
     * Shows the text under the progress bar. May be called from any thread.
     */
    public void updateProgressBarLabel(String text) {
        UiLayoutUtilities.update(progressBarLabel, text);
    }

    /**
     * Moves the bar to the given percentage of this panel's work; more than 100 counts as 100.
     * May be called from any thread.
     */
    public void updateProgressBar(int percent) {
        panelPercent = Math.min(percent, 100);
        // For example, a part from 10 to 40 at 50% gives 10 + 30 * 50 / 100 = 25.
        progressBar.setValue(progressStart + (progressEnd - progressStart) * panelPercent / 100);
    }

    public void incrementProgressBar() {
        incrementProgressBar(1);
    }

    public void incrementProgressBar(int percent) {
        // Increments add up from the last value and are capped at 100 by updateProgressBar.
        updateProgressBar(panelPercent + percent);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    /**
     * Stops the bar where it is.
     */
    public void stopProgressBar() {
        progressBar.stop();
    }

    /**
     * Fills the bar: the whole wizard's work is done.
     */
    public void maximize() {
        progressBar.maximize();
    }

    /**
     * The colour of the bar.
     */
    public void setForegroundColor(Color color) {
        progressBar.setForeground(color);
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
        UiLayoutUtilities.setBackgroundColor(this, color);
    }

    /**
     * Makes a panel holding the progress bar and its label.
     */
    protected JPanel getProgressPanel() {
        JPanel barPanel = new JPanel(new BorderLayout(0, 6));
        barPanel.add(progressBar, BorderLayout.NORTH);
        barPanel.add(progressBarLabel, BorderLayout.CENTER);
        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.add(barPanel, BorderLayout.CENTER);
        return progressPanel;
    }

    /**
     * Makes the panel's content. By default, the progress panel centred between spaces.
     * Subclasses override this for another layout.
     */
    protected JPanel getPanel() {
        JPanel panel = new JPanel();
        GridBagControl gbc = new GridBagControl(panel);
        gbc.addVerticalSpace();
        gbc.endRow(GridBagControl.fillHorizontalConstraints(GridBagControl.getDefaultConstraints()), getProgressPanel());
        gbc.addVerticalSpace();
        return panel;
    }

    /**
     * The content is built here, when the wizard adds the panel, rather than in the constructor,
     * so that what subclasses set in their own constructors is in place.
     */
    public void setWizard(final Wizard wizard) {
        super.setWizard(wizard);
        this.wizard = wizard;
        progressBar.setName(getName() + " progress bar");
        // Removes earlier content, so setting the wizard again does not stack a second content
        // panel.
        removeAll();
        add(getPanel(), BorderLayout.CENTER);
        // The children built just above did not exist when setBackgroundColor ran, so its colour
        // is applied again.
        if (backgroundColor != null) {
            UiLayoutUtilities.setBackgroundColor(this, backgroundColor);
        }
    }

    public ProgressPanel(PropertyList properties) {
        super(properties);
        setLayout(new BorderLayout());
        progressBar = new AutoProgressBar();
        progressBar.setMaximum(MaxProgress);
        // A single space keeps the label's height before any text is shown.
        progressBarLabel = new JLabel(" ", JLabel.CENTER);
        progressStart = 0;
        progressEnd = MaxProgress;
        panelPercent = 0;
    }
}
