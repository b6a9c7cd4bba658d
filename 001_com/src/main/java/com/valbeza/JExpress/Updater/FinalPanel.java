/*
 * Shows the outcome of the update and decides whether to launch the updated program. enter reads
 * the flags and counts that the earlier panels left in the property list, asks the Updater whether
 * the updater itself must be replaced, and records finishedUpdate as the opposite of that answer.
 * The FinalSwinger then shows either success or "UnableToUpdate". It tries to start the program
 * unless no programClass is set, or unless a full update went through and a new updater is
 * pending. If the start works, the Updater exits; otherwise the Next button is enabled so the user
 * can finish.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

/**
 * Displays final status, and starts the updated app if conditions are ok.
 *
**/
public class FinalPanel extends StatusPanel implements UpdatePropertyNames {
    
    //
    // PANEL INTERFACE
    //
    
    public String getName() {
        return "FinalPanel";
    }
    
    public void enter() {
        filesUpdatedOk = getPropertyList().getBooleanProperty("filesUpdatedOk", true);

        programClass = getPropertyList().getProperty("programClass");
        // An empty programClass is treated the same as a missing one, so that the swinger will not
        // try to start anything.
        if (programClass != null && programClass.length() <= 0)
            programClass = null;

        newUpdater = Updater.getUpdater().needToUpdateUpdater();
        filesUpdatedOk = getPropertyList().getBooleanProperty("filesUpdatedOk", true);
        fullUpdateOk = getPropertyList().getBooleanProperty("fullUpdateOk", true);
        totalNewFiles = getPropertyList().getIntProperty("totalNewFiles");

        // finishedUpdate is false whenever a new updater is still pending.
        getPropertyList().setBooleanProperty("finishedUpdate", !newUpdater);

        CustomUpdater.log("FinalPanel active ");
        CustomUpdater.log(new StringBuffer("finished button icon: ").append(getDefaultFinishedButtonIconName()).toString());
        CustomUpdater.log(new StringBuffer("next button icon: ").append(getNextButtonIconName()).toString());
        CustomUpdater.log(new StringBuffer("fullUpdateOk: ").append(fullUpdateOk).toString());
        CustomUpdater.log(new StringBuffer("filesUpdatedOk: ").append(filesUpdatedOk).toString());
        CustomUpdater.log(new StringBuffer("totalNewFiles: ").append(totalNewFiles).toString());
        CustomUpdater.log(new StringBuffer("newUpdater: ").append(newUpdater).toString());
        CustomUpdater.log(new StringBuffer("programClass: ").append(programClass).toString());

        FinalSwinger swinger = new FinalSwinger();
        swinger.execute();
    }

    public boolean isOk() {
        boolean ok = true;
        // This reads the "newUpdater" property, not the newUpdater field set in enter. The method
        // always returns true, whether or not updateUpdater runs.
        boolean newUpdate = getPropertyList().getBooleanProperty("newUpdater", false);
        if (newUpdate)
            Updater.getUpdater().updateUpdater();
        return ok;
    }

    public String getNextButtonIconName() {
        return getDefaultFinishedButtonIconName();
    }
    
    public boolean isCancelButtonEnabled() {
        return false;
    }
    
    public boolean isPreviousButtonEnabled() {
        return false;
    }
    
    //
    // INTERNAL METHODS
    //

    private class FinalSwinger extends Swinger {

        boolean ok;
        boolean readyToStartApp;
        
        public void swingBefore() {
            if (fullUpdateOk && filesUpdatedOk) {
                setAction(CustomUpdater.getLocalizedString("Done"));
                setSummaryStatus(CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles)));

                // show 100%
                summaryProgressBar.setMaximum(100);
                summaryProgressBar.setValue(100);

                CustomUpdater.log(new StringBuffer("Total files updated: ").append(totalNewFiles).toString());
                CustomUpdater.log("Program updated");
            }
            else {
                CustomUpdater.log("Unable to update");
                String msg = CustomUpdater.getLocalizedString("UnableToUpdate");
                setAction(msg);
                setError(msg);
            }

            // if no program class defined, or file updates are complete and there is a new updater,
            // then don't try to start the app; otherwise, go ahead and do it
            if (programClass == null) {
                readyToStartApp = false;
            }
            else if (fullUpdateOk && newUpdater) {
                readyToStartApp = false;
                getPropertyList().setProperty("programClass", "");
                setAction(CustomUpdater.getLocalizedString("ClickFinished"));
                setHostLabel(CustomUpdater.getLocalizedString("Restart"));
                CustomUpdater.log("new update; user must start app manually");
            }

            // When the program is not being started, enabling Next is the only way to leave this
            // panel, because Previous and Cancel are disabled.
            if (readyToStartApp) {
                setAction(CustomUpdater.getLocalizedString("StartingProgram"));
            }
            else {
                // let the user finish the updater
                setNextButtonEnabled(true);
                CustomUpdater.log("enabled next button");
            }
        }
        
        public void workInBackground() {
            if (readyToStartApp) {
                // start the updated program
                CustomUpdater.log(new StringBuffer("starting ").append(programClass).toString());

                // The result is kept in ok, so that swingAfter can either exit the Updater or let
                // the user leave by hand.
                ok = Updater.getUpdater().startProgram();
            }
        }
        
        public void swingAfter() {
            if (readyToStartApp) {
                if (ok) {
                    Updater.getUpdater().exit();
                }
                else {
                    setSummaryStatus(CustomUpdater.getLocalizedString("UnableToStartProgram"));
                    // let user exit updater anyway
                    setNextButtonEnabled(true);
                }
            }
        }

        private void initState() {
            ok = true;
            readyToStartApp = true;
        }

        private FinalSwinger() {
            super();
            initState();
        }

    }

    //
    // INTERNAL FIELDS
    //

    private boolean filesUpdatedOk;
    private boolean fullUpdateOk;
    private int totalNewFiles;

    private boolean newUpdater;
    private String programClass;

    private void initFields() {
        filesUpdatedOk = true;
        fullUpdateOk = true;
        totalNewFiles = 0;

        newUpdater = false;
        programClass = null;
    }
    
    //
    // CONSTRUCTORS
    //

    public FinalPanel(PropertyList properties) {
        super(properties);
        initFields();
        CustomUpdater.log("  for FinalPanel");
    }

}
