/*
 * Shows the last step of an update: it reads the update's outcome from the shared property list,
 * reports success or failure in the status labels, and then either starts the updated program or
 * lets the user leave. enter runs a FinalSwinger. Its swingBefore sets readyToStartApp and the
 * labels, its workInBackground starts the program, and its swingAfter reacts to the result, so the
 * fields set first are read by the later steps. In click-free mode an exit button is shown, and a
 * four-second timer moves to the next panel unless the user clicks Exit first. isOk replaces the
 * updater itself when the newUpdater property is set.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.ErrorLog;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.PropertyList;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

public class FinalPanel extends StatusPanel implements UpdatePropertyNames {

    /**
     * The four fields below are refreshed from the property list or the updater by
     * prepareFinalPanel, and these defaults hold only until it runs.
     */
    protected boolean filesUpdatedOk = true;
    protected boolean fullUpdateOk = true;
    protected int totalNewFiles = 0;
    protected boolean newUpdater = false;
    /**
     * Returned by isNextButtonEnabled; it becomes true only when the user has to press the next
     * button to leave.
     */
    protected boolean nextButtonEnabled = false;
    /**
     * Created in getProgressPanel; null until then, and only placed in the layout and wired to the
     * listener in click-free mode.
     */
    private JButton exitButton = null;
    /**
     * Set only by startExitTimer; the exit button's listener cancels it so the panel is not
     * advanced a second time.
     */
    private Timer exitTimer = null;
    
    public FinalPanel(PropertyList pl) {
        super(pl);
        // With no programName property, the label is a leading space followed by the localized
        // "Done" text.
        progressBarLabel.setText( pl.getProperty("programName", "") + " " + CustomUpdater.getLocalizedString("Done"));
        CustomUpdater.log("  for " + getName());
    }
    
    public synchronized void prepareToEnter() {
        super.prepareToEnter();
    }
    
    public synchronized void enter() {
        new FinalSwinger().execute();
    }
    
    public int getEstimatedTime() {
        return 0;
    }
    
    /**
     * Disables the exit button and, if needed, updates the updater.
     * Always reports ok.
     */
    public boolean isOk() {
        boolean ok;
        ok = true;
        // The button is disabled so the panel cannot be left again once it has been confirmed.
        if (exitButton != null) {
            exitButton.setEnabled(false);
            Updater.log("exit button disabled");
        } else {
            Updater.log("exit button is null");
        }
        // Reads the newUpdater property from the list, not the field of the same name, which is
        // computed in prepareFinalPanel from needToUpdateUpdater.
        if (getPropertyList().getBooleanProperty("newUpdater", false)) {
            Updater.getUpdater().updateUpdater();
        }
        Updater.log("final panel is ok: " + ok);
        return ok;
    }
    
    public String getName() {
        return "FinalPanel";
    }
    
    public boolean isNextButtonEnabled() {
        return nextButtonEnabled;
    }
    
    public String getNextButtonIconName() {
        return getDefaultFinishedButtonIconName();
    }
    
    /**
     * The exit button is built on every call, but it is added to the grid and given a listener
     * only when clickFreeUpdater is true; otherwise it exists but is never shown.
     */
    protected JPanel getProgressPanel() {
        JPanel progressPanel = super.getProgressPanel();
        exitButton = new ButtonsIcons().getIconTextButton(CustomUpdater.getLocalizedString("Exit"), "exit-valbeza.png");
        CustomUpdater.log("exit button: " + exitButton);
        if ( getPropertyList().getBooleanProperty("clickFreeUpdater", false) ) {
            GridBagControl gc = new GridBagControl(progressPanel);
            gc.addBlankRow();
            gc.endRow(exitButton);
            // The inner ActionListener class of this panel, not the AWT interface it implements.
            ActionListener al = new ActionListener();
            exitButton.addActionListener(al);
            CustomUpdater.log("added exit button and listener");
        }
        return progressPanel;
    }
    
    protected void prepareFinalPanel() {
        boolean autoUpdater = CustomUpdater.autoUpdater();
        
        // finishedUpdate is stored as the inverse of this result, so the update only counts as
        // finished when the updater itself needs no replacement.
        newUpdater = Updater.getUpdater().needToUpdateUpdater();
        filesUpdatedOk = getPropertyList().getBooleanProperty("filesUpdatedOk", true);
        fullUpdateOk = getPropertyList().getBooleanProperty("fullUpdateOk", true);
        totalNewFiles = getPropertyList().getIntProperty("totalNewFiles");
        getPropertyList().setBooleanProperty("finishedUpdate", !newUpdater);
        
        // In click free mode the exit button becomes the default button
        if ( exitButton != null
             && getPropertyList().getBooleanProperty("clickFreeUpdater", false)
             && getRootPane() != null) {
            getRootPane().setDefaultButton(exitButton);
            CustomUpdater.log("highlighted exit button");
        } else {
            CustomUpdater.log("exit button: " + exitButton);
            CustomUpdater.log("click free: " + getPropertyList().getBooleanProperty("clickFreeUpdater", false));
            CustomUpdater.log("root pane: " + getRootPane());
        }
        
        CustomUpdater.log(getName() + " active");
        CustomUpdater.log("finished button icon: " + getDefaultFinishedButtonIconName());
        CustomUpdater.log("next button icon: " + getNextButtonIconName());
        CustomUpdater.log("fullUpdateOk: " + fullUpdateOk);
        CustomUpdater.log("filesUpdatedOk: " + filesUpdatedOk);
        CustomUpdater.log("totalNewFiles: " + totalNewFiles);
        CustomUpdater.log("newUpdater: " + newUpdater);
        CustomUpdater.log("autoUpdater: " + autoUpdater);
    }
    
    public class FinalSwinger extends Swinger {
        
        /**
         * ok starts true so that swingAfter reports no start failure when the program was never
         * launched.
         */
        boolean ok = true,
                readyToStartApp = true, 
                silentUpdater = false; 
        String programName = null;
        
        public void swingBefore() {
            silentUpdater = getPropertyList().getBooleanProperty("silentUpdater", false);
            programName = getPropertyList().getProperty("programName", "");
            
            prepareFinalPanel();
            
            // The program is started only when the auto-updater is active and the updater does not
            // need replacing. For example, autoUpdater true with newUpdater false starts it, and
            // any other combination does not.
            if (!CustomUpdater.autoUpdater()
                || newUpdater) {
                readyToStartApp = false;
            }
            CustomUpdater.log("Ready to start app: " + readyToStartApp);
            
            // Both the full-update flag and the file-update flag must be true to report success.
            if (fullUpdateOk
                && filesUpdatedOk) {
                reportUpdateOk();
            } else { 
                reportUpdateFailed();
            }
            
            if (readyToStartApp) {
                updateProgressBarLabel(CustomUpdater.getLocalizedString("StartingProgram") + " " + programName);
            } else {
                // When the app is not started, the user leaves either by the exit button in
                // click-free mode or by the next button otherwise.
                if ( getPropertyList().getBooleanProperty("clickFreeUpdater", false) ) {
                    // the user will click "Exit"
                    CustomUpdater.log("user must click EXIT");
                } else {
                    nextButtonEnabled = true;
                    setNextButtonEnabled(nextButtonEnabled);
                    CustomUpdater.log("enabled next button");
                }
            }
        }
        
        public void workInBackground() {
            if (readyToStartApp) {
                CustomUpdater.log("starting " + programName);
                ok = Updater.getUpdater().startProgram();
            }
        }
        
        /**
         * A silent updater advances immediately, but the failure and timer checks below still run
         * after showNextPanel.
         */
        public void swingAfter() {
            if (silentUpdater)
                showNextPanel();
            
            if (!ok
                && readyToStartApp) {
                String error = "Unable to start program. Is the program executable? Is there enough memory? Try to make more memory available and try update again.";
                Updater.log(error);
                ErrorLog.getLog().write(error);
                updateLowerStatusLabel(CustomUpdater.getLocalizedString("UnableToStartProgram"));
                updateProgressBarLabel(CustomUpdater.getLocalizedString("UnableToStartProgram"));
                nextButtonEnabled = true;
                setNextButtonEnabled(nextButtonEnabled);
            } else if ( getPropertyList().getBooleanProperty("clickFreeUpdater", false)
                        && !getPropertyList().getBooleanProperty("newUpdater", false) ) {
                Updater.log("preparing to exit the click free updater");
                startExitTimer();
            }
        }
        
        /**
         * Picks one of three sets of label texts. With the auto-updater and a new updater, the
         * user is told to restart. With the auto-updater alone, it says the program is starting.
         * Without the auto-updater, it shows the count of new files.
         */
        private void reportUpdateOk() {
            CustomUpdater.log("Total files updated: " + totalNewFiles);
            CustomUpdater.log("Program updated ok");
            maximize();
            if (CustomUpdater.autoUpdater()) {
                if (newUpdater) {
                    // Temporarily disable auto-updater
                    getPropertyList().setProperty("programClass", "");
                    getPropertyList().setBooleanProperty("startNonJavaApp", false);
                    CustomUpdater.log("temporarily disabled auto-updater");
                    
                    updateUpperStatusLabel(CustomUpdater.getLocalizedString("ClickFinished"));
                    updateLowerStatusLabel(CustomUpdater.getLocalizedString("Restart"));
                    updateProgressBarLabel(CustomUpdater.getLocalizedString("Restart"));
                    
                    CustomUpdater.log("new updater; user must start app manually");
                } else {
                    updateUpperStatusLabel(CustomUpdater.getLocalizedString("StartingProgram"));
                    updateLowerStatusLabel(programName);
                    updateProgressBarLabel(CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles)));
                    CustomUpdater.log("no need to update updater");
                }
            } else {
                updateUpperStatusLabel(programName + " " + CustomUpdater.getLocalizedString("Done"));
                updateLowerStatusLabel(CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles)));
                updateProgressBarLabel(CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles)));
            }
        }
        
        /**
         * The reason comes from the lastError property and falls back to the generic
         * "UnableToUpdate" text when none is set. A dialog is shown only if the app would have
         * been started and the run is not silent.
         */
        private void reportUpdateFailed() {
            stopProgressBar();
            String unableToUpdate = CustomUpdater.getLocalizedString("UnableToUpdate");
            updateUpperStatusLabel(unableToUpdate);
            updateLowerStatusLabel(programName);
            CustomUpdater.log(unableToUpdate + " " + programName);
            ErrorLog.getLog().write(unableToUpdate + " " + programName);
            String unableToUpdateReason = getPropertyList().getProperty("lastError", 
                                                      unableToUpdate); 
            updateProgressBarLabel(unableToUpdateReason);
            ErrorLog.getLog().write(unableToUpdateReason);
            
            if (readyToStartApp && !silentUpdater) {
                String windowTitle = unableToUpdate;
                String mainMessage = unableToUpdate + " " + programName;
                String errorWord = CustomUpdater.getLocalizedString("Error");
                List detailedList = new Vector();
                // The reason is prefixed with the localized error word unless it already starts
                // with it, ignoring case. For example, with the word "Error", "error: disk full"
                // is kept as it is and "disk full" becomes "Error: disk full".
                if (unableToUpdateReason.toLowerCase().startsWith(errorWord.toLowerCase())) {
                    detailedList.add(unableToUpdateReason);
                } else {
                    detailedList.add(errorWord + ": " + unableToUpdateReason);
                }
                String buttonLabel = CustomUpdater.getLocalizedString("Ok");
                new UserNotices().noteError(windowTitle, mainMessage, detailedList, buttonLabel);
            }
        }
    }

    private void startExitTimer() {
        // The delay is in milliseconds, so the panel moves on four seconds after the program step
        // has finished.
        int delay = 4000;
        exitTimer = new Timer();
        // The task runs once, on the timer's own background thread.
        exitTimer.schedule(new ExitTimer(), delay);
        CustomUpdater.log("set timer to exit");
    }
    
    /**
     * Disables the exit button before advancing, so the button can no longer be used once the
     * timer has moved the panel on.
     */
    private class ExitTimer extends TimerTask {
        public synchronized void run() {
            CustomUpdater.log("exiting final panel");
            if (exitButton != null) {
                exitButton.setEnabled(false);
                CustomUpdater.log("exit button disabled");
            }
            showNextPanel();
        }
    }

    private class ActionListener implements java.awt.event.ActionListener {
        public void actionPerformed(ActionEvent an_event) {
            // Cancelling the pending timer keeps it from calling showNextPanel again after the
            // click has already advanced the panel.
            if (exitTimer != null) {
                exitTimer.cancel();
            }
            showNextPanel();
        }
    }
}
