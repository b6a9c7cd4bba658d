package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.util.MessageListener;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The parent class for a series of panels in a {@link com.valbeza.ui.Wizard}.
 *
 * <p>Set the properties using {@link #setPropertyList setPropertyList}
 * and read them using {@link #getPropertyList getPropertyList}.</p>
 *
 * @see com.valbeza.ui.Wizard
 */

public class WizardPanel
    extends JPanel
    implements MessageListener {

    /**
     * The button constants are compared by reference (==), so callers must pass these exact
     * objects; an equal Integer created elsewhere does not match.
     */
    public final static Integer NoDefault = new Integer(0);
    public final static Integer PreviousButton = new Integer(1);
    public final static Integer NextButton = new Integer(2);
    public final static Integer CancelButton = new Integer(3);

    /**
     * A shared log for every panel. The Log arguments in the constructors are not used.
     */
    private final static Log log = new Log("wizardpanel");

    private final static int SecondsPerProgressShare = 60;

    private PropertyList properties;
    private Wizard wizard;
    private boolean enabled;

    private Integer defaultWizardButton;
    private boolean nextButtonEnabled;
    private boolean previousButtonEnabled;
    /**
     * Defaults are set in initFields: no default button, all buttons enabled.
     */
    private boolean cancelButtonEnabled;

    /**
     * Subclasses should override this when necessary.
     * {@link #enter enter} calls this with an argument of true,
     * and {@link #leave leave} calls this with an argument of false.
     * By default, does nothing.
     */
    public synchronized void setActive( final boolean active ) {
    }

    /**
     * Called by the wizard just before the panel is shown and entered.
     * Subclasses should override this when necessary.
     * By default, does nothing.
     */
    public synchronized void prepareToEnter() {
    }

    /**
     * Called when the panel is being activated.
     * Subclasses should override this when necessary.
     * By default, calls {@link #setActive setActive} with an argument of true.
     */
    public synchronized void enter() {
        // Override if necessary.
        setActive( true );
    }

    /**
     * Called when the user leaves this panel.
     * Subclasses should override this when necessary.
     * By default, calls {@link #setActive setActive} with an argument of false.
     */
    public synchronized void leave() {
        setActive( false );
    }

    /**
     * The seconds this panel's work is expected to take: its weight in the wizard's overall
     * progress. Panels that wait for the user should count nothing.
     * By default, the panel's progress shares at 60 seconds each.
     */
    public int getEstimatedTime() {
        return getPanelProgressShares() * SecondsPerProgressShare;
    }

    /**
     * The panel's part of the wizard's overall progress, in shares of about a minute's work.
     * Subclasses override this or getEstimatedTime when they do work.
     * By default, none.
     */
    public int getPanelProgressShares() {
        return 0;
    }

    /**
     * Set the property list for this panel.
     */
    public void setPropertyList( final PropertyList properties ) {
        this.properties = properties;
    }

    /**
     * Set whether this panel is enabled.
     */
    public void setEnabled( final boolean enable ) {
        this.enabled = enable;
    }

    /**
     * Enable or disable the panel with the given name.
     */
    public void setEnabledNamedPanel( final String name, final boolean enable ) {
        wizard.setEnabledNamedPanel( name, enable );
    }

    /**
     * Do not call this method.  For Wizard internal use only.
     */
    public void setWizard( final Wizard wizard ) {
        // Must be called before any method that uses the wizard; until then those methods throw a
        // NullPointerException. Also registers this panel to receive messages from the wizard.
        this.wizard = wizard;
        this.wizard.addListener( this );
    }

    /**
     * Get the property list for this panel.
     */
    public PropertyList getPropertyList() {
        return properties;
    }

    /**
     * For Wizard internal use only.
     */
    public JButton wizardGetDefaultButton() {
        JButton defaultButton = null;
        // Returns null for NoDefault or any other value.
        if ( PreviousButton == defaultWizardButton ) {
            defaultButton = wizard.getPreviousButton();
        } else if ( NextButton == defaultWizardButton ) {
            defaultButton = wizard.getNextButton();
        } else if ( CancelButton == defaultWizardButton ) {
            defaultButton = wizard.getCancelButton();
        }
        return defaultButton;

    }

    /**
     * Gets the default button on this panel
     */
    public Integer getDefaultButton() {
        return defaultWizardButton;
    }

    /**
     * Sets the default button on this panel
     */
    public void setDefaultButton( final Integer newDefaultWizardButton ) {
        // Any value other than the three button constants, including null, becomes NoDefault.
        if ( newDefaultWizardButton == PreviousButton
             || newDefaultWizardButton == NextButton
             || newDefaultWizardButton == CancelButton ) {
            defaultWizardButton = newDefaultWizardButton;
        } else {
            defaultWizardButton = NoDefault;
        }

        updateWizardButtons();
    }

    /**
     * Determines whether the Previous button exists on this page.
     * The default is true.
     */
    public boolean getPreviousButtonExists() {
        return true;
    }

    /**
     * Determines whether the Next button exists on this page.
     * The default is true.
     */
    public boolean getNextButtonExists() {
        return true;
    }

    /**
     * Override this method to provide a label for the Previous button.
     */
    public String getPreviousButtonLabel() {
        return null;
    }

    /**
     * Override this method to provide a label for the Next button.
     */
    public String getNextButtonLabel() {
        return null;
    }

    /**
     * Override this method to provide a label for the Cancel button.
     */
    public String getCancelButtonLabel() {
        return null;
    }

    /**
     * Override this method to provide
     * an icon to show on the Previous button.
     */
    public String getPreviousButtonIconName() {
        return null;
    }

    /**
     * Override this method to provide
     * an icon to show on the Next button.
     */
    public String getNextButtonIconName() {
        return null;
    }


    /**
     * Override this method to provide
     * an icon to show on the Cancel button.
     */
    public String getCancelButtonIconName() {
        return null;
    }


    /**
     * Get the default icon to show on the Previous button.
     */
    public String getDefaultPreviousButtonIconName() {
        return wizard.getDefaultPreviousButtonIconName();
    }

    /**
     * Get the default icon to show on the Next button.
     */
    public String getDefaultNextButtonIconName() {
        return wizard.getDefaultNextButtonIconName();
    }

    /**
     * Get the default icon to show on the Cancel button.
     */
    public String getDefaultCancelButtonIconName() {
        return wizard.getDefaultCancelButtonIconName();
    }

    /**
     * Get the default icon to show on the Finished button.
     */
    public String getDefaultFinishedButtonIconName() {
        return wizard.getDefaultFinishedButtonIconName();
    }

    /**
     * Get the default icon to show on the Install button.
     */
    public String getDefaultInstallButtonIconName() {
        return wizard.getDefaultInstallButtonIconName();
    }

    /**
     * Is the current page ok?
     *
     * Subclasses should override this when necessary.
     * By default, returns true.
     */
    public boolean isOk() {
        return true;
    }

    /**
     * Get the name associated with this page.
     */
    public String getName() {
        // Panels are identified by class name, so two panels of the same class look alike to
        // isCurrentPanel.
        return this.getClass().getName();
    }

    /**
     * A convenience method; gets the Next button from the parent Wizard.
     */
    public final JButton getNextButton() {
        return wizard.getNextButton();
    }

    /**
     * A convenience method; gets the Previous button from the parent Wizard.
     */
    public final JButton getPreviousButton() {
        return wizard.getPreviousButton();
    }

    /**
     * Determines whether the Next button is enabled on this page.
     * The default is true.
     */
    public boolean isNextButtonEnabled() {
        return nextButtonEnabled;
    }

    /**
     * Enables or disables the Next button.
     * The default is true.
     */
    public void setNextButtonEnabled( boolean enable ) {
        nextButtonEnabled = enable;
        updateWizardButtons();
    }

    /**
     * Determines whether the Previous button is enabled on this page.
     * The default is true.
     */
    public boolean isPreviousButtonEnabled() {
        return previousButtonEnabled;
    }

    /**
     * Enables or disables the Previous button.
     * The default is true.
     */
    public void setPreviousButtonEnabled( boolean enable ) {
        previousButtonEnabled = enable;
        updateWizardButtons();
    }

    /**
     * Determines whether the Cancel button is enabled.
     * The default is true.
     */
    public boolean isCancelButtonEnabled() {
        return cancelButtonEnabled;
    }

    /**
     * Enables or disables the Cancel button.
     * The default is true.
     */
    public void setCancelButtonEnabled( boolean enable ) {
        cancelButtonEnabled = enable;
        updateWizardButtons();
    }

    /**
     * Return true if this panel is the current panel of the wizard.
     */
    public final boolean isCurrentPanel() {
        boolean isCurrent = false;
        // Compares names, not identities, so another panel of the same class also counts as
        // current.
        String name = wizard.getCurrentPanel().getName();
        if ( name != null ) {
            if ( name.equals( getName() ) ) {
                isCurrent = true;
            }
        }
        return isCurrent;
    }

    /**
     * Get the index of the most recently shown panel.
     */
    public final int getMostRecentPanelIndex() {
        return wizard.getMostRecentPanelIndex();
    }

    /**
     * Get the name of the most recently shown panel.
     */
    public final String getMostRecentPanelName() {
        return wizard.getMostRecentPanelName();
    }

    /**
     * Get the index of the panel in the stack of panels.
     */
    public final int getPanelIndex() {
        return wizard.getPanelIndex();
    }

    /**
     * Is this panel enabled?
     */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isWindows() {
        return OS.isWindows();
    }

    public boolean isWindows2000() {
        return OS.isWindows2000();
    }

    public boolean isWindowsNT() {
        return OS.isWindowsNT();
    }

    public boolean isWindows98() {
        return OS.isWindows98();
    }

    public boolean isWindows95() {
        return OS.isWindows95();
    }

    public boolean isWindowsXP() {
        return OS.isWindowsXP();
    }

    public boolean isUnix() {
        return OS.isUnix();
    }

    public boolean isLinux() {
        return OS.isLinux();
    }

    public boolean isAix() {
        return OS.isAix();
    }

    public boolean isHpUnix() {
        return OS.isHpUnix();
    }

    public boolean isSolaris() {
        return OS.isSolaris();
    }

    public boolean isMac() {
        return OS.isMac();
    }

    public boolean isMacOsX() {
        return OS.isMacOsX();
    }

    public boolean isOs2() {
        return OS.isOs2();
    }

    public boolean isNetware() {
        return OS.isNetware();
    }

    public boolean isMpeUnix() {
        return OS.isMpeUnix();
    }

    /**
     * Called when the panel needs to reset its user interface
     * to display its latest property values.
     * Subclasses should override this when necessary.
     */
    public void reset() {
        // Override if necessary.
    }

    /**
     * Called when the user cancels the wizard.
     * Subclasses should override this when necessary.
     * By default, does nothing.
     */
    public void userCanceled() {
        // Override if necessary
    }

    /**
     * Cancels the wizard.
     */
    public void cancel() {
        wizard.cancel();
    }

    /**
     * Aborts the wizard.
     */
    public void abort() {
        wizard.abort();
    }

    /**
     * Show a panel.
     */
    public void showPanel( int index ) {
        // Only the current panel may change the page. Other callers are logged with a stack trace
        // and nothing happens.
        if ( isCurrentPanel() ) {
            wizard.showPanel( index );
        } else {
            log.write( getName()
                       + " called showPanel, but the current panel is "
                       + wizard.getCurrentPanel().getName() );
            log.write( new Throwable() );
        }
    }

    /**
     * Show a panel.
     */
    public void showPanel( String panelName ) {
        if ( isCurrentPanel() ) {
            wizard.showPanel( panelName );
        } else {
            log.write( getName()
                       + " called showPanel, but the current panel is "
                       + wizard.getCurrentPanel().getName() );
            log.write( new Throwable() );
        }
    }

    /**
     * Asks the wizard to reset the named panel.
     */
    public boolean resetPanel( String panelName ) {
       return wizard.resetPanel( panelName );
    }

    /**
     * Show the previous panel.
     */
    public void showPreviousPanel() {
        if ( isCurrentPanel() ) {
            wizard.showPrevious();
        } else {
            log.write( getName()
                       + " called showPreviousPanel, but the current panel is "
                       + wizard.getCurrentPanel().getName() );
            log.write( new Throwable() );
        }
    }

    /**
     * Show the next panel.
     */
    public void showNextPanel() {
        if ( isCurrentPanel() ) {
            wizard.showNext();
        } else {
            log.write( getName()
                       + " called showNextPanel, but the current panel is "
                       + wizard.getCurrentPanel().getName() );
            log.write( new Throwable() );
        }
    }

    /**
     * Show the last enabled panel, e.g. the final panel after an error.
     */
    public void showLastActivePanel() {
        int i = wizard.getPanels().size() - 1;
        while ( i >= 0 && !wizard.isPanelIndexEnabled( i ) ) {
            i--;
        }
        showPanel( i );
    }

    /**
     * Convenience method to display a Yes/No popup and return the answer.
     */
    public boolean ask( final String question ) {
        boolean result = UiPopups.ask( question );
        return result;
    }

    /**
     * Convenience method to display a Yes/No popup and return the answer.
     */
    public boolean ask( final String question, final String title, final String yes, final String no ) {
        boolean result = UiPopups.ask( question, title, yes, no );
        return result;
    }

    /**
     * Convenience method to display a message with an Ok button that
     * continues when clicked.
     */
    public void note( final String message ) {
        UiPopups.note( message );
    }

    /**
     * Convenience method to display a message with an Ok button that
     * continues when clicked
     */
    public void note( final String message, final String okMessage ) {
        UiPopups.note( message, okMessage );
    }

    public void note( final String[] message ) {
        JOptionPane.showMessageDialog( wizard, message );
    }

    public void gotMessage( final Object object, final Object message ) {
    }

    /**
     * Only the current panel pushes its button state to the wizard. Other panels just store the
     * state until they are shown.
     */
    private final void updateWizardButtons() {
        if ( isCurrentPanel() ) {
            wizard.updateButtons();
        }
    }

    private final void initFields() {
        defaultWizardButton = NoDefault;
        nextButtonEnabled = true;
        previousButtonEnabled = true;
        cancelButtonEnabled = true;
    }

    /**
     * Create a panel for the given property list.
     */
    public WizardPanel( final PropertyList properties ) {
        this();
        this.properties = properties;
    }

    /**
     * Create a panel for the given property list.
     */
    public WizardPanel( final PropertyList properties, final Log log ) {
        // The log argument is ignored; the shared static log is used.
        this( properties );
    }

    /**
     * Create a panel for the given property list, and add the given panel.
     */
    public WizardPanel( final JPanel panel, final PropertyList properties ) {
        this( properties );

        setLayout( new BorderLayout() );
        add( panel );
    }

    /**
     * Create a panel for the given property list, and add the given panel.
     */
    public WizardPanel( final JPanel panel, final PropertyList properties, final Log log ) {
        this( panel, properties );
    }

    /**
     * Every other constructor goes through here, so field defaults are always set.
     */
    public WizardPanel() {
        initFields();
        enabled = true;
    }

}
