/*
 * Runs a step-by-step sequence of panels shown one at a time in a CardLayout, with Cancel, Back
 * and Next buttons. Panels are registered with addPanel after createPanel has built the card area
 * and buttons. Button clicks and calls to showPanel, showNext and showPrevious all end in
 * setPanel, which records the old and new index and queues work that paints the card, refreshes
 * the buttons and enters the panel. Disabled panels are skipped when stepping, and stepping past
 * the last enabled panel runs finish on the event thread. Leave and enter callbacks are posted to
 * the Swing event queue, track the entered panel's name in activePanel, and are forwarded to
 * message listeners as "leave" and "enter".
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.util.MessageDelegate;
import com.valbeza.util.MessageListener;
import com.valbeza.util.MessageSender;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Listens to its own three buttons and acts as a MessageSender: listeners added here receive the
 * "enter" and "leave" messages sent for each panel.
 */
public class Wizard extends JPanel implements ActionListener, MessageSender {

    /**
     * One log shared by every instance.
     */
    private static Log log = new Log("wizard");
    /**
     * Index into panels of the current panel; it changes only in setPanel, and its starting value
     * 0 is what startWizard shows.
     */
    protected int panelIndex;
    /**
     * Holds the oldIndex argument of the last setPanel call; it starts at 0, so before any switch
     * the first panel counts as the most recent one.
     */
    protected int mostRecentPanelIndex;
    /**
     * WizardPanel objects in the order they were added; it is also the monitor the enter and leave
     * runnables hold while they run.
     */
    private List panels;
    /**
     * Panel picked by the last setPanel runnable; updateButtons reads it, so it stays null until
     * the first switch has run.
     */
    private WizardPanel panel;
    private boolean cancelled;
    private boolean aborted;
    /**
     * Read once, inside createPanel.
     */
    private boolean includeButtons;
    /**
     * Stays false until the first setPanel call; it decides whether a leave is queued and whether
     * a request for the current index is ignored.
     */
    private boolean panelShown;

    // UI
    private JPanel cardPanel;
    /**
     * Name of the card paintPanel last showed, starting as ""; it is also the object paintPanel
     * locks.
     */
    private String lastCard;
    private JPanel buttons;
    /**
     * Makes the icon-and-text buttons and looks up icons by name.
     */
    private ButtonsIcons buttonsIcons;
    private JButton nextButton;
    private JButton previousButton;
    private JButton cancelButton;

    /**
     * Null means no override, so the look and feel's own background stays.
     */
    private Color backgroundColor;

    private String cancelButtonLabel;
    private String previousButtonLabel;
    private String nextButtonLabel;
    private String finishedButtonLabel;

    private String cancelButtonIconName;
    private String previousButtonIconName;
    private String nextButtonIconName;
    private String finishedButtonIconName;
    private String installButtonIconName;
    /**
     * Name of the entered panel, or "" when none is entered; the enter runnable sets it and the
     * leave runnable clears it.
     */
    private String activePanel;

    /**
     * Keeps the listeners that addListener registers and delivers the messages sent here.
     */
    private MessageDelegate messenger;

    // interface ActionListener

    public synchronized void actionPerformed(ActionEvent event) {
        // A click takes effect only when the current panel reports that button as enabled, so a
        // panel can refuse navigation even while the JButton itself is enabled; events from any
        // other source are ignored.
        Object object = event.getSource();

        if (object == previousButton) {
            if (getCurrentPanel().isPreviousButtonEnabled()) {
                log.write("previous button clicked");
                showPrevious();
            } else {
                log.write("previous button clicked but ignored");
            }
        } else if (object == nextButton) {
            if (getCurrentPanel().isNextButtonEnabled()) {
                log.write("next button clicked");
                showNext();
            } else {
                log.write("next button clicked but ignored");
            }
        } else if (object == cancelButton) {
            if (getCurrentPanel().isCancelButtonEnabled()) {
                log.write("cancel button clicked");
                cancel();
            } else {
                log.write("cancel button clicked but ignored");
            }
        }
    }

    //

    public List getPanels() {
        // Returns the internal list itself, so a panel added through it skips the setup that
        // addPanel does.
        return this.panels;
    }

    /**
     * An unknown name is silently ignored. A disabled panel is skipped by showNext and
     * showPrevious, refused by showPanel, and passed over by isFirstPanel and isLastPanel.
     */
    public synchronized void setEnabledNamedPanel(String name, boolean state) {
        WizardPanel wizardPanel = getPanel(name);

        if (wizardPanel != null) {
            wizardPanel.setEnabled(state);
            log.write(name + " enabled: " + state);
        }
    }

    public synchronized void setBackgroundColor(Color newColor) {
        this.backgroundColor = newColor;

        // Before createPanel these panels don't exist yet; createPanel applies the stored colour
        // when it builds them.
        if (this.cardPanel != null) {
            this.cardPanel.setBackground(this.backgroundColor);
        }

        if (this.buttons != null) {
            this.buttons.setBackground(this.backgroundColor);
        }

        // Recolours every panel added so far; panels added later get the colour in addPanel.
        for (int ii=0; ii<this.panels.size(); ii++) {
            WizardPanel p = this.getPanel(ii);
            UiLayoutUtilities.setBackgroundColor(p, this.backgroundColor);
        }
    }

    /**
     * With false the buttons are made but not shown, so the panels must move on by themselves.
     * Must be called before createPanel.
     */
    public void setIncludeButtons(boolean include) {
        this.includeButtons = include;
    }

    /**
     * Not pushed to a button at once: updateButtons shows it on the last enabled panel, and
     * checkButtonSizes measures it when a panel is added.
     */
    public void setDefaultFinishedButtonLabel(String newFinishedText) {
        this.finishedButtonLabel = newFinishedText;
    }

    public void setDefaultFinishedButtonIconName(String newFinishedIconName) {
        this.finishedButtonIconName = newFinishedIconName;
    }

    public void setDefaultInstallButtonIconName(String newInstallIconName) {
        this.installButtonIconName = newInstallIconName;
    }

    public void setDefaultCancelButtonLabel(String newCancelText) {
        this.cancelButtonLabel = newCancelText;

        // Before createPanel there is no button, so only the stored default changes and
        // createPanel picks it up.
        if (this.cancelButton != null) {
            this.cancelButton.setText(this.getDefaultCancelButtonLabel());
            this.checkButtonLabel(this.cancelButton, this.getDefaultCancelButtonLabel());
        }
    }

    public void setDefaultCancelButtonIconName(String newCancelIconName) {
        this.cancelButtonIconName = newCancelIconName;
    }

    public synchronized void setDefaultPreviousButtonLabel(String newPreviousText) {
        this.previousButtonLabel = newPreviousText;

        if (this.previousButton != null) {
            this.previousButton.setText(this.getDefaultPreviousButtonLabel());
            this.checkButtonLabel(this.previousButton, this.getDefaultPreviousButtonLabel());
        }
    }

    public void setDefaultPreviousButtonIconName(String newPreviousIconName) {
        this.previousButtonIconName = newPreviousIconName;
    }

    public synchronized void setDefaultNextButtonLabel(String newNextText) {
        this.nextButtonLabel = newNextText;

        if (this.nextButton != null) {
            this.nextButton.setText(this.getDefaultNextButtonLabel());
            this.checkButtonLabel(nextButton, this.getDefaultNextButtonLabel());
        }
    }

    public void setDefaultNextButtonIconName(String newNextIconName) {
        this.nextButtonIconName = newNextIconName;
    }

    /**
     * Called from the setPanel runnable. It first waits for any other panel to be left, then posts
     * the enter work to the event queue.
     */
    private final synchronized void enterPanel(WizardPanel panel) {
        // make sure only one panel is active at once

        if ((this.activePanel.length() > 0) && (! this.activePanel.equals(panel.getName()))) {
            // Waits only when a different panel name is still active; entering the panel that is
            // already recorded does not wait.
            log.write(this.activePanel + " is active. Waiting...");
            // Keeps yielding until a leave runnable sets activePanel back to "".
            while (this.activePanel.length() > 0) {
                Thread.yield();
            }
        }

        // call the panel's enter method in the event thread

        synchronized(panels) {
            // Captures the panel it was given, so it enters that panel even if panelIndex has
            // moved by the time it runs.
            class PanelEnterer implements Runnable {
                WizardPanel panel;

                PanelEnterer(WizardPanel panel) {
                    this.panel = panel;
                }

                public void run() {
                    // synchronized so the panel doesn't switch during the thread run
                    synchronized(panels) {
                        // Set before enter() and the "enter" message, so the panel already counts
                        // as active while both run.
                        activePanel = this.panel.getName();
                        this.panel.enter();
                        messenger.sendMessage(this.panel, "enter");
                    }
                }
            };
            SwingUtilities.invokeLater(new PanelEnterer(panel));
        }
    }

    /**
     * Called by setPanel while getCurrentPanel still returns the outgoing panel. A name mismatch
     * is only logged, and the leave is queued either way.
     */
    private final synchronized void leavePanel(WizardPanel panel) {

        // check to be sure that this panel is the active panel
        if ((this.activePanel.length() > 0) && (!this.activePanel.equals(panel.getName()))) {
            log.write("WARNING: leaving " + panel.getName() + " while " + this.activePanel + " is active.");
        } else {
            log.write("leaving " + panel.getName());
        }

        // call the panel's leave method in the event thread

        synchronized(panels) {
            // Runs leave(), then the "leave" message, then clears activePanel last, so an
            // enterPanel waiting in its loop resumes only after both have run.
            class PanelLeaver implements Runnable {
                WizardPanel panel;

                PanelLeaver(WizardPanel panel) {
                    this.panel = panel;
                }

                public void run() {
                    // synchronized so the panel doesn't switch during the thread run
                    synchronized(panels) {
                        this.panel.leave();
                        messenger.sendMessage(this.panel, "leave");
                        activePanel = "";
                    }
                }
            };
            SwingUtilities.invokeLater(new PanelLeaver(panel));
        }
    }

    /**
     * Returns null when no panel has that name.
     */
    public synchronized WizardPanel getPanel(String name) {
        WizardPanel wizardPanel = null;
        int i = getPanelIndex(name);
        if (i >= 0) {
            wizardPanel = getPanel(i);
        }
        return wizardPanel;
    }

    /**
     * Linear search by name from index 0, so with duplicate names the first match wins. It returns
     * -1 when nothing matches, and a null name never matches.
     */
    public synchronized int getPanelIndex(String name) {
        WizardPanel wizardPanel = null;
        boolean found = false;
        
        for (int i=0; i<panels.size() && !found; i++) {
            wizardPanel = getPanel(i);
            String panelName = wizardPanel.getName();
            if (panelName.equals(name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * At least one panel must have been added, because getPanel(int) reads the list directly.
     */
    public synchronized WizardPanel getCurrentPanel() {
        return getPanel(panelIndex);
    }

    /**
     * Scans backwards from the panel before the current one, skipping disabled panels. For
     * example, with panel 0 disabled and panel 1 current, ii goes from 0 to -1, so panel 1 counts
     * as first. The current panel's own enabled state is not checked.
     */
    public synchronized boolean isFirstPanel() {
        int ii;
        for (ii=this.panelIndex-1; (ii >= 0) && (!isPanelIndexEnabled(ii)); ii--) {
        }
        boolean isFirst = (ii < 0);
        log.write("is first active panel:" + isFirst);
        return isFirst;
    }

    /**
     * Mirrors isFirstPanel going forwards. For example, with 3 panels, current index 1 and panel 2
     * disabled, ii runs to 3, which equals the size, so the current panel counts as last.
     */
    public synchronized boolean isLastPanel() {
        int ii;
        for (ii=this.panelIndex+1; (ii < this.panels.size()) && (!isPanelIndexEnabled(ii)); ii++) {
        }
        boolean isLast = (ii == this.panels.size());
        log.write("is last active panel: " + isLast);
        return isLast;
    }

    /**
     * Set by both cancel and abort, and nothing shown here resets it.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    public synchronized String getMostRecentPanelName() {
        String name = "";
        // A negative index gives an empty name.
        if (this.mostRecentPanelIndex >= 0) {
            WizardPanel wizardPanel = getPanel(this.mostRecentPanelIndex);
            if (wizardPanel != null) {
                name = wizardPanel.getName();
            }
        }
        return name;
    }

    public int getMostRecentPanelIndex() {
        return mostRecentPanelIndex;
    }

    public int getPanelIndex() {
        return panelIndex;
    }

    public JButton getNextButton() {
        return nextButton;
    }

    public JButton getPreviousButton() {
        return previousButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    // return the background color the application set
    // to override the default look and feel background
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    // return the finished button text
    public String getDefaultFinishedButtonLabel() {
        return finishedButtonLabel;
    }

    // return the finished button icon name
    public String getDefaultFinishedButtonIconName() {
        return finishedButtonIconName;
    }

    // return the install button icon name
    public String getDefaultInstallButtonIconName() {
        return installButtonIconName;
    }

    // return the cancel button text
    public String getDefaultCancelButtonLabel() {
        return cancelButtonLabel;
    }

    // return the cancel button icon name
    public String getDefaultCancelButtonIconName() {
        return cancelButtonIconName;
    }

    // return the previous button text
    public String getDefaultPreviousButtonLabel() {
        return previousButtonLabel;
    }

    // return the previous button icon name
    public String getDefaultPreviousButtonIconName() {
        return previousButtonIconName;
    }

    // return the next button text
    public String getDefaultNextButtonLabel() {
        return nextButtonLabel;
    }

    // return the next button icon name
    public String getDefaultNextButtonIconName() {
        return nextButtonIconName;
    }

    /**
     * The cast is needed because panels is a raw list; an index outside 0..size-1 throws from
     * Vector.get.
     */
    public synchronized WizardPanel getPanel(int i) {
        return (WizardPanel) panels.get(i);
    }

    public boolean isPanelIndexEnabled(int i) {
        return getPanel(i).isEnabled();
    }

    //

    public String getButtonsPosition() {
        // createPanel reads this once: NORTH or SOUTH gives a horizontal button box, and any other
        // region gives a vertical one. The method is public and not final, so a subclass can
        // override it.
        return BorderLayout.SOUTH;
    }

    // TODO: this would be way cool if it was an actual panel
    public void createPanel() {
        // Builds the card area and the button panel inside a runnable passed to
        // SwingRunner.invokeAndWait. addPanel, cancel and updateButtons dereference the fields set
        // here, so this must run before any of them.
        SwingRunner.invokeAndWait(new Runnable() {
            public final void run() {
                // Margin is the empty border around the button panel. The minimum widths become a
                // strut along its top edge, so the button row is never narrower than that.
                final int Margin = 12;
                final int MinHorizontalButtonBoxWidth = 350;
                final int MinVerticalButtonBoxWidth = 150;
                final Border emptyBorder = new EmptyBorder(Margin, Margin, Margin, Margin);

                Wizard.this.setLayout(new BorderLayout());

                Wizard.this.cardPanel = new JPanel();
                Wizard.this.cardPanel.setLayout(new CardLayout());
                if (Wizard.this.backgroundColor != null) {
                    Wizard.this.cardPanel.setBackground(Wizard.this.backgroundColor);
                }
                Wizard.this.add(cardPanel, BorderLayout.CENTER);

                Box buttonBox;
                int minButtonBoxWidth;
                String buttonsPosition = Wizard.this.getButtonsPosition();

                if (buttonsPosition.equals(BorderLayout.NORTH) || buttonsPosition.equals(BorderLayout.SOUTH)) {
                    buttonBox = Box.createHorizontalBox();
                    minButtonBoxWidth = MinHorizontalButtonBoxWidth;
                } else {
                    buttonBox = Box.createVerticalBox();
                    minButtonBoxWidth = MinVerticalButtonBoxWidth;
                }

                // Glue goes before, between and after the three buttons, so they spread evenly
                // along the box.
                buttonBox.add(buttonGlue(buttonsPosition));

                Wizard.this.cancelButton = Wizard.this.buttonsIcons.getIconTextButton(Wizard.this.getDefaultCancelButtonLabel(), Wizard.this.getDefaultCancelButtonIconName());
                // All three buttons start disabled; updateButtons enables them for each panel.
                Wizard.this.cancelButton.setEnabled(false);
                Wizard.this.cancelButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                buttonBox.add(Wizard.this.cancelButton);

                buttonBox.add(buttonGlue(buttonsPosition));

                Wizard.this.previousButton = Wizard.this.buttonsIcons.getIconTextButton(Wizard.this.getDefaultPreviousButtonLabel(), Wizard.this.getDefaultPreviousButtonIconName());
                Wizard.this.previousButton.setEnabled(false);
                Wizard.this.previousButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                buttonBox.add(Wizard.this.previousButton);

                buttonBox.add(buttonGlue(buttonsPosition));

                String nextButtonLabel = null;
                // Starts the next button with the longer of the two labels. With the defaults,
                // "Finished" (8 characters) beats "Next" (4). checkButtonLabel likewise only ever
                // makes a button's text longer.
                if (Wizard.this.getDefaultFinishedButtonLabel().length() > Wizard.this.getDefaultNextButtonLabel().length()) {
                    nextButtonLabel = Wizard.this.getDefaultFinishedButtonLabel();
                } else {
                    nextButtonLabel = Wizard.this.getDefaultNextButtonLabel();
                }
                log.write("initial next button label: " + nextButtonLabel);

                Wizard.this.nextButton = Wizard.this.buttonsIcons.getIconTextButton(nextButtonLabel, Wizard.this.getDefaultNextButtonIconName());
                Wizard.this.nextButton.setEnabled(false);
                // Unlike the other two buttons, Next puts its text before its icon.
                Wizard.this.nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
                buttonBox.add(Wizard.this.nextButton);

                buttonBox.add(buttonGlue(buttonsPosition));

                Wizard.this.buttons = new JPanel();
                Wizard.this.buttons.setLayout(new BorderLayout());
                Wizard.this.buttons.setBorder(emptyBorder);
                if (Wizard.this.backgroundColor != null) {
                    Wizard.this.buttons.setBackground(Wizard.this.backgroundColor);
                }
                Wizard.this.buttons.add(buttonBox, BorderLayout.CENTER);
                Wizard.this.buttons.add(Box.createHorizontalStrut(minButtonBoxWidth), BorderLayout.NORTH);

                // When left out, the buttons are still built and get their listeners, so the
                // getters and updateButtons keep working on them.
                if (Wizard.this.includeButtons) {
                    Wizard.this.add(Wizard.this.buttons, buttonsPosition);
                }

                addActionListeners();
            }
        });
    }

    /**
     * Uses the same NORTH/SOUTH test as createPanel, so the glue runs along the box's axis.
     */
    public Component buttonGlue(String position) {
        Component glue;
        if (position.equals(BorderLayout.NORTH) || position.equals(BorderLayout.SOUTH)) {
            glue = Box.createHorizontalGlue();
        } else {
            glue = Box.createVerticalGlue();
        }
        return glue;
    }

    /**
     * Needs createPanel to have run, because it adds to cardPanel and measures the buttons. The
     * panel's name is its card key, and its index is the list size before adding, so the third
     * panel added gets index 2.
     */
    public synchronized void addPanel(WizardPanel p) {
        p.setWizard(this);
        if (this.backgroundColor != null) {
            p.setBackground(this.backgroundColor);
        }
        this.cardPanel.add(p, p.getName());
        // Lengthens each button's text to the longest label this panel or the defaults could give
        // it.
        this.checkButtonSizes(p);
        this.panels.add(p);
        log.write("added " + p.getName() + " as index: " + String.valueOf(panels.size()-1));
    }

    /**
     * Shows the panel at panelIndex, which is 0 unless a subclass has set it. If that panel is
     * disabled, showPanel only logs, so nothing is shown.
     */
    public void startWizard() {
        logPanelNames();
        showPanel(this.panelIndex);
    }

    protected void logPanelNames() {
        ListIterator panelList = this.panels.listIterator();
        while (panelList.hasNext()) {
            WizardPanel wizardPanel = (WizardPanel) panelList.next();
        }
    }

    /**
     * Tells the named panel to reset itself.
     * @param name the panel's name
     * @return true if the panel was found
     */
    public synchronized boolean resetPanel(String name) {
        boolean ok = false;
        WizardPanel wizardPanel = getPanel(name);
        if (wizardPanel != null) {
            // Leaves the panel on screen; which panel is shown does not change.
            wizardPanel.reset();
            ok = true;
        }
        return ok;
    }

    public synchronized void showPanel(String name) {
        int i = getPanelIndex(name);
        // An unknown name is ignored without a log entry.
        if (i >= 0) {
            this.showPanel(i);
        }
    }

    /**
     * Out-of-range and disabled indexes are only logged. Otherwise the current index is passed as
     * oldIndex and becomes mostRecentPanelIndex.
     */
    public synchronized void showPanel(int i) {
        if (i <0 || i >= this.panels.size()) {
            log.write("unable to show out of range panel " + i);
        } else if (!this.isPanelIndexEnabled(i)) {
            log.write("unable to show disabled panel " + i);
        } else {
            log.write("starting to show " + this.getPanelID(i));
            this.setPanel(i, this.panelIndex);
        }
    }

    /**
     * Unlike showNext, this does not ask the current panel whether it is ok. For example, with
     * current index 3, panel 2 disabled and panel 1 enabled, the loop stops at 1 and shows it; if
     * no earlier panel is enabled, nothing happens.
     */
    public synchronized void showPrevious() {
        int i;
        for (i = this.panelIndex - 1; (i >= 0) && (!this.isPanelIndexEnabled(i)); i--) {
        }

        if (i >= 0) {
            showPanel(i);
        }
    }

    public synchronized void showNext() {
        // A panel that is not ok keeps the wizard where it is.
        if (this.getCurrentPanel().isOk()) {
            int i;
            // For example, with 4 panels, current index 2 and panel 3 disabled, i reaches 4, which
            // is not below the size, so finish runs instead of a switch.
            for (i = this.panelIndex + 1; (i < this.panels.size()) && (!this.isPanelIndexEnabled(i)); i++) {
            }

            if (i < this.panels.size()) {
                log.write("showNext (): about to show next panel");
                this.showPanel(i);
            } else {
                log.write("showNext (): finish");
                this.runFinish();
            }
        }
    }

    /**
     * Needs the buttons from createPanel. It disables all three and tells every panel, enabled or
     * not, but it neither leaves the current panel nor changes panelIndex.
     */
    public void cancel() {
        this.cancelled = true;
        this.cancelButton.setEnabled(false);
        this.previousButton.setEnabled(false);
        this.nextButton.setEnabled(false);

        for (int i=0; i<this.panels.size(); i++) {
            WizardPanel p = this.getPanel(i);
            p.userCanceled();
        }
    }

    /**
     * Like cancel, but it also sets aborted and leaves the buttons as they are.
     */
    public void abort() {
        this.aborted = true;
        this.cancelled = true;
        for (int i=0; i<this.panels.size(); i++) {
            WizardPanel p = this.getPanel(i);
            p.userCanceled();
        }
    }

    /**
     * The hook runFinish calls on the event thread after the last enabled panel; it is public and
     * not final, so a subclass can override it.
     */
    public void finish() {
    }

    // interface MessageSender

    public void addListener(MessageListener listener) {
        // The listener must not be null, since its class name is read before it is handed to the
        // messenger.
        log.write("added listener for " + listener.getClass().getName());
        messenger.addListener(listener);
    }

    //

    public void updateButtons() {
        String buttonText = panel.getPreviousButtonLabel();
        if (buttonText == null) {
            buttonText = this.getDefaultPreviousButtonLabel();
        }
        this.previousButton.setText(buttonText);
        log.write("previousButton: " + this.previousButton.getText());

        String buttonIcon = panel.getPreviousButtonIconName();
        if (buttonIcon == null) {
            buttonIcon = getDefaultPreviousButtonIconName();
        }
        this.previousButton.setIcon(buttonsIcons.getIcon(buttonIcon));
        log.write("previousIcon: " + buttonIcon);

        buttonText = panel.getNextButtonLabel();
        if (buttonText == null) {
            buttonText = getDefaultNextButtonLabel();
        }
        this.nextButton.setText(buttonText);
        log.write("nextButton: " + this.nextButton.getText());

        buttonIcon = panel.getNextButtonIconName();
        if (buttonIcon == null) {
            buttonIcon = getDefaultNextButtonIconName();
        }
        this.nextButton.setIcon(buttonsIcons.getIcon(buttonIcon));
        log.write("nextIcon: " + buttonIcon);

        buttonText = panel.getCancelButtonLabel();
        if (buttonText == null) {
            buttonText = getDefaultCancelButtonLabel();
        }
        this.cancelButton.setText(buttonText);
        log.write("cancelButton: " + this.cancelButton.getText());

        buttonIcon = panel.getCancelButtonIconName();
        if (buttonIcon == null) {
            buttonIcon = getDefaultCancelButtonIconName();
        }
        this.cancelButton.setIcon(buttonsIcons.getIcon(buttonIcon));
        log.write("cancelIcon: " + buttonIcon);

        // If a panel is both first and last, this branch wins, so Next keeps its normal label
        // instead of the finished one.
        if (this.isFirstPanel()) {
            this.nextButton.setEnabled(panel.isNextButtonEnabled());
            // On the first enabled panel Back is forced off, whatever the panel reports.
            this.previousButton.setEnabled(false);
            this.cancelButton.setEnabled(panel.isCancelButtonEnabled());
        }
        else if (this.isLastPanel()) {
            // On the last enabled panel the finished label and icon replace whatever next label
            // the panel gave.
            this.nextButton.setText(getDefaultFinishedButtonLabel());
            this.nextButton.setIcon(buttonsIcons.getIcon(getDefaultFinishedButtonIconName()));
            this.nextButton.setEnabled(panel.isNextButtonEnabled());
            this.previousButton.setEnabled(panel.isPreviousButtonEnabled());
            this.cancelButton.setEnabled(panel.isCancelButtonEnabled());
        } else {
            this.nextButton.setEnabled(panel.isNextButtonEnabled());
            this.previousButton.setEnabled(panel.isPreviousButtonEnabled());
            this.cancelButton.setEnabled(panel.isCancelButtonEnabled());
        }
        // These log the panel's own states, which can differ from the buttons, for example Back on
        // the first panel.
        log.write("cancel button " + (panel.isCancelButtonEnabled() ? "" : "not ") + "enabled");
        log.write("previous button " + (panel.isPreviousButtonEnabled() ? "" : "not ") + "enabled");
        log.write("next button " + (panel.isNextButtonEnabled() ? "" : "not ") + "enabled");

        // The panel's own default button comes first, then Next if enabled, then Back. If none
        // applies, the previous default button stays.
        JButton defaultButton = panel.wizardGetDefaultButton();
        if (defaultButton != null) {
            this.setDefaultButton(defaultButton);
        } else if (this.nextButton.isEnabled()) {
            this.setDefaultButton(this.nextButton);
        } else if (this.previousButton.isEnabled()) {
            this.setDefaultButton(this.previousButton);
        }
    }

    protected void paintPanel(String name) {
        synchronized(this.lastCard) {
            // Showing the same card twice in a row does nothing, and that includes the repaint.
            if (!name.equals(this.lastCard)) {
                CardLayout layout = (CardLayout) cardPanel.getLayout();
                layout.show(cardPanel, name);
                UiLayoutUtilities.paintNow(this.cardPanel);
                this.lastCard = name;
            }
        }
    }

    // UI

    private final void addActionListeners() {
        // Routes all three buttons' clicks to actionPerformed; createPanel calls this once, after
        // building them.
        this.previousButton.addActionListener(this);
        this.nextButton.addActionListener(this);
        this.cancelButton.addActionListener(this);
    }

    private final synchronized void setPanel(final int newIndex, int oldIndex) {
        // Asking for the current panel again is ignored, except before any panel was shown. That
        // exception lets startWizard show the start panel while panelIndex already points to it.
        if ((newIndex == this.panelIndex) && this.panelShown) {
            log.write("tried to set panel to current panel " + this.getPanelID(panelIndex));
        } else {
            log.write("setting panel to " + this.getPanelID(newIndex));

            // The first call has no previous panel, so no leave is
            // queued. Every later switch leaves the current panel before panelIndex moves.
            if (this.panelShown) {
                this.leavePanel(this.getCurrentPanel());
            }
            this.panelShown = true;

            // showPanel passes the index that was current before the switch, so this becomes the
            // previous panel.
            this.mostRecentPanelIndex = oldIndex;
            this.panelIndex = newIndex;

            // The panel index is captured when this runnable is queued. A switch overtaken by a
            // later one before it runs shows nothing, so only the latest panel is entered, once.
            SwingRunner.invokeLater(new Runnable() {
                public final void run() {
                    if (newIndex != panelIndex) {
                        return;
                    }
                    log.write("switching to panel " + newIndex);

                    // The panel field is assigned here on the event thread, just before
                    // updateButtons reads it.
                    panel = getPanel(newIndex);
                    log.write("new panel is " + panel.getName());

                    // The panel is prepared before its card is painted, and before it is entered.
                    panel.prepareToEnter();

                    paintPanel(panel.getName());

                    // refresh the button labels, icons and states for the new panel
                    updateButtons();

                    log.write("finished showing (but not activating) panel " + getPanelID(newIndex));

                    // enterPanel posts the actual enter as a later event, so the card is painted
                    // and the buttons are refreshed before the panel's enter() runs.
                    enterPanel(panel);
                }
            });
        }
    }

    /**
     * Builds a log label such as "summary (panel 2)" for the panel at index 2.
     */
    private final synchronized String getPanelID(int panelIndex) {
        WizardPanel wizPanel = this.getPanel(panelIndex);
        return wizPanel.getName() + " (panel " + panelIndex + ')';
    }

    private final void setDefaultButton(JButton button) {
        // The wizard must already sit inside a root pane, since JComponent.getRootPane returns
        // null otherwise.
        this.getRootPane().setDefaultButton(button);
        button.requestFocusInWindow();
        log.write("default button " + button.getLabel());
    }

    private final void loadResources(WizardPanel p) {
        buttonsIcons.getIcon(p.getPreviousButtonIconName());
        buttonsIcons.getIcon(p.getNextButtonIconName());
        buttonsIcons.getIcon(p.getCancelButtonIconName());

        buttonsIcons.getIcon(p.getDefaultPreviousButtonIconName());
        buttonsIcons.getIcon(p.getDefaultNextButtonIconName());
        buttonsIcons.getIcon(p.getDefaultCancelButtonIconName());
        buttonsIcons.getIcon(p.getDefaultInstallButtonIconName());
        buttonsIcons.getIcon(p.getDefaultFinishedButtonIconName());
    }

    /**
     * Each button's text ends up as the longest of its current text and the candidate labels; the
     * next button is also checked against the finished label. For example, "Next" becomes
     * "Continue" if a panel uses that label, and a later "Finished" of equal length leaves it as
     * is.
     */
    private final void checkButtonSizes(WizardPanel p) {
        this.checkButtonLabel(this.previousButton, p.getPreviousButtonLabel());
        this.checkButtonLabel(this.nextButton, p.getNextButtonLabel());
        this.checkButtonLabel(this.cancelButton, p.getCancelButtonLabel());
        this.checkButtonLabel(this.previousButton, this.getDefaultPreviousButtonLabel());
        this.checkButtonLabel(this.nextButton, this.getDefaultNextButtonLabel());
        this.checkButtonLabel(this.cancelButton, this.getDefaultCancelButtonLabel());
        this.checkButtonLabel(this.nextButton, this.getDefaultFinishedButtonLabel());
    }

    private final void checkButtonLabel(JButton button, String label) {
        // A null label is ignored, and only a strictly longer label replaces the text.
        if ((label != null) && (label.length() > button.getText().length())) {
            button.setText(label);
        }
    }

    public void restoreWizardDefaults() {
        // Resets only the text, not the icons or enabled states, and may shorten text that
        // checkButtonSizes lengthened.
        this.previousButton.setText(this.getDefaultPreviousButtonLabel());
        this.nextButton.setText(this.getDefaultNextButtonLabel());
        this.cancelButton.setText(this.getDefaultCancelButtonLabel());
    }

    private final void runFinish() {
        // Posted to the event queue, so finish runs after the events already queued, including the
        // last panel switch; every thread's stack trace is logged first.
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                log.write("running finish, hopefully all other swing events are done");
                log.write("All active stack traces:\n" + ThreadManager.allStackTracesToString());
                finish();
            }
        });
    }

    // INITIALIZATION

    private final void initialize() {
        // Sets the starting state of every field. The default labels and icon names set here are
        // what createPanel uses unless the setters run first.
        this.aborted = false;
        this.includeButtons = true;
        this.activePanel = "";
        this.backgroundColor = null;
        this.buttonsIcons = new ButtonsIcons();
        this.buttons = null;

        this.cardPanel = null;
        this.cancelButton = null;
        this.cancelled = false;
        this.cancelButtonIconName = "cancel-jexpress.png";
        this.cancelButtonLabel = "Cancel";
        this.finishedButtonIconName = "ok-jexpress.png";
        this.finishedButtonLabel = "Finished";
        this.installButtonIconName = "install-jexpress.png";
        this.lastCard = "";
        this.messenger = new MessageDelegate();
        this.mostRecentPanelIndex = 0;
        this.nextButton = null;
        this.nextButtonIconName = "forward-jexpress.png";
        this.nextButtonLabel = "Next";
        this.panel = null;
        this.panelIndex = 0;
        this.panelShown = false;
        this.panels = new Vector();
        this.previousButton = null;
        this.previousButtonIconName = "back-jexpress.png";
        this.previousButtonLabel = "Back";
    }

    public Wizard() {
        // No Swing components are built here; createPanel builds them.
        initialize();
    }

}
