/*
 * Base wizard panel for the updater that builds a status display and gives subclasses methods to
 * update it. The constructor lays out a notices area with an action line and a host line, a
 * summary area with a progress bar and one status label, and a rights notice, all inside a margin.
 * Each text setter cuts messages longer than 40 characters and appends an ellipsis before updating
 * its label, and summary text is also written to the updater log. panelActivated lets a subclass
 * skip repeated work until reset clears it.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Show the user what's going on.
 */
public class StatusPanel extends WizardPanel implements UpdatePropertyNames, InstallPropertyNames
{
    /**
     * A 50-character message shows as its first 40 characters followed by "...".
     */
    private static final int MaxMessageWidth = 40;

    /**
     * Static, so it is shared by every panel in the process; setError sets it.
     */
    private static boolean errorReported = false;

    private String programName;

    // Our GUI

    protected JLabel action;
    protected JLabel status;
    protected JLabel hostLabel;

    protected AutoProgressBar summaryProgressBar;
    /**
     * displaySummaryProgress pushes summaryProgressCount to the bar only while this flag is true;
     * initFields starts the flag as false and the count as 0.
     */
    protected boolean summaryProgressCountUpdates;
    protected int summaryProgressCount;

    protected boolean panelActivated;

    public void reset()
    {
        panelActivated = false;
    }

    protected void clearStatusBars()
    {
        displaySummaryProgress("");
        displayFileProgress("");
    }

    protected void displaySummaryProgress(String text)
    {
        if (summaryProgressBar != null && summaryProgressCountUpdates) {
            UiLayoutUtilities.update(summaryProgressBar, summaryProgressCount);
        }
        setSummaryStatus(text);
    }

    protected void setSummaryStatus(String msg)
    {
        // The null check covers calls made before createSummaryPanel creates the label, and in
        // that case nothing is logged either. msg must be non-null because its length is read.
        if (status != null) {
            if (msg.length() > MaxMessageWidth) {
                msg = msg.substring(0, MaxMessageWidth) + "...";
            }
            UiLayoutUtilities.update(status, msg);

            CustomUpdater.log(msg);
        }
    }

    /**
     * Forwards to the summary display, so a single status label serves both summary and file
     * progress.
     */
    protected void displayFileProgress(String text)
    {
        displaySummaryProgress(text);
    }

    protected void setFileStatus(String text)
    {
        // setSummaryStatus logs the text that may have been cut, so this call logs the full text
        // as well.
        setSummaryStatus(text);
        CustomUpdater.log(text);
    }

    // Error status messages
    void setError(String msg)
    {
        setSummaryStatus( CustomUpdater.getLocalizedString("UnableToUpdate") );
        setFileStatus( CustomUpdater.getLocalizedString("SeeErrorsLog") );
        CustomUpdater.log(msg);
        errorReported = true;
    }

    protected void setAction(String msg)
    {
        if (action != null) {
            if (msg.length() > MaxMessageWidth) {
                msg = msg.substring(0, MaxMessageWidth) + "...";
            }
            UiLayoutUtilities.update(action, msg);
        }
    }

    protected void setHostLabel(String msg)
    {
        if (hostLabel != null) {
            if (msg.length() > MaxMessageWidth) {
                msg = msg.substring(0, MaxMessageWidth) + "...";
            }
            UiLayoutUtilities.update(hostLabel, msg);
        }
    }

    // Creates the whole status panel
    private final void addPanel()
    {
        final int PanelMargin = 12;
        programName = getPropertyList().getProperty("packageName");

        CustomUpdater.log("Creating panels");

        // Status panel
        JPanel statusPanel = new JPanel();
        GridBagControl gc = new GridBagControl(statusPanel);
        gc.addVerticalSpace();
        gc.endRow( getNoticesPanel() );
        gc.addVerticalSpace();
        gc.endRow( getProgressPanel() );
        gc.addVerticalSpace();
        gc.addVerticalSpace();
        gc.endRow( getCopyrightPanel() );

        setLayout(new BorderLayout());
        setBorder( UiLayoutUtilities.getMarginBorder(PanelMargin) );
        add(statusPanel);
    }

    // Creates the notices panel and returns it.
    private final JPanel getNoticesPanel()
    {
        JPanel noticesPanel = new JPanel(new BorderLayout());
        GridBagControl gc = new GridBagControl(noticesPanel);

        // Create the output labels
        String text = CustomUpdater.getLocalizedString("Updating");
        action = new JLabel(text, SwingConstants.CENTER);
        gc.endRow(action);

        hostLabel = new JLabel(programName, SwingConstants.CENTER);

        gc.endRow(hostLabel);

        return noticesPanel;
    }

    private final JPanel getCopyrightPanel()
    {
        JPanel copyrightPanel = new JPanel();
        GridBagControl gc = new GridBagControl(copyrightPanel);

        JLabel copyright = new JLabel("Copyright  \u00a9 1997-2008 Sample Vendor", SwingConstants.CENTER);
        Fonts.setFont(copyright, Fonts.Small);
        gc.endRow(UiLayoutUtilities.centerLabel(copyright));

        String text = CustomUpdater.getLocalizedString("RightsReserved");
        JLabel rights = new JLabel(text, SwingConstants.CENTER);
        Fonts.setFont(rights, Fonts.Small);
        gc.endRow(UiLayoutUtilities.centerLabel(rights));

        return copyrightPanel;
    }

    // Creates the progress panel and returns it.
    private final JPanel getProgressPanel()
    {
        JPanel progressPanel = new JPanel();
        GridBagControl gc = new GridBagControl(progressPanel);

        gc.add( createSummaryPanel() );

        return progressPanel;
    }

    /**
     *  Create the summary progress panel.
     */
    private final JPanel createSummaryPanel()
    {
        JPanel summaryPanel = new JPanel();
        GridBagControl gc = new GridBagControl(summaryPanel);

        summaryProgressBar = new AutoProgressBar();
        // getName is overridable; GetFileListPanel returns a constant, so its bar is named
        // "GetFileListPanel progress bar" even though this runs from the superclass constructor.
        summaryProgressBar.setName(getName() + " progress bar");
        summaryProgressBar.start();
        gc.endRow(summaryProgressBar);

        gc.endRow();

        status = new JLabel("                                        ");

        gc.endRow(status);

        return summaryPanel;
    }

    private final void initFields()
    {
        summaryProgressCountUpdates = false;
        summaryProgressCount = 0;
        panelActivated = false;
    }

    /**
     * initFields runs before addPanel, so the layout is built from cleared progress state. A
     * subclass constructor runs only after this one returns.
     */
    public StatusPanel(PropertyList properties)
    {
        super(properties);
        initFields();
        addPanel();
    }

    public StatusPanel(PropertyList properties, Log errorLog)
    {
        this(properties);
    }
}
