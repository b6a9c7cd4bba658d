package com.valbeza.JExpress.Updater;

import com.valbeza.io.JarManifest;
import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This panel gets both local and remote manifests, and compares them.
 *
**/
public class CompareFilesPanel extends StatusPanel implements UpdatePropertyNames {

    //
    // PANEL INTERFACE
    //

    public String getName() {
        return "CompareFilesPanel";
    }
    
    /**
     * Called each time the panel is shown. Once panelActivated is set, the comparison is not
     * repeated and the wizard just moves on.
     */
    public void enter() {
        CustomUpdater.log("CompareFilesPanel active");
        if (panelActivated) {
            showNextPanel();
        }
        else {
            // get the local version info file,
            // and the remote version info file
            try {
                // get the local or "new" manifest (ie new only in time)
                String updatedManifestFilename = getPropertyList().getProperty("oldManifestFilename", "");
                // The "old" manifest file holds the local state that DownloadFilesPanel rewrites
                // after each pass, so it is loaded here as updatedManifest.
                File updatedFile = new File(updatedManifestFilename);
                
                // start with update from last update
                updatedManifest = new JarManifest(updatedFile);
                
                // get the previously downloaded remote manifest
                String remoteManifestFilename = getPropertyList().getProperty("newManifestFilename", "");
                File remoteFile = new File(remoteManifestFilename);
                // A missing or unreadable manifest throws here and lands in the catch below, and
                // no swinger is started.
                remoteManifest = new JarManifest(remoteFile);

                // update the status and progress bars,
                // and compare the manifests
                CompareSwinger swinger = new CompareSwinger();
                swinger.execute();
            } catch (Exception e) {
                setError(CustomUpdater.getLocalizedString("UnknownError"));
                CustomUpdater.logError(e);
                // DownloadFilesPanel only downloads while filesUpdatedOk is true, so recording
                // false makes it skip its work.
                getPropertyList().setBooleanProperty("filesUpdatedOk", false);
            }
        }
    }

    public boolean isNextButtonEnabled() {
        return false;
    }
    
    public boolean isPreviousButtonEnabled() {
        return false;
    }
    
    //
    // INTERNAL METHODS
    //

    private class CompareSwinger extends Swinger {
        
        /**
         * Both start as true and 0 through initState and are only changed by workInBackground.
         */
        private boolean ok;
        int totalNewFiles;
        
        public void swingBefore() {
            // update the status and progress bars
            setSummaryStatus(CustomUpdater.getLocalizedString("ComparingFiles"));
            int maxFiles = 0;
            if (remoteManifest != null) {
                maxFiles = remoteManifest.getItems().size();
            }
            // The bar counts remote entries, because countNewFiles steps summaryProgressCount once
            // per remote entry, new or not. With no remote manifest the maximum is 0.
            summaryProgressBar.setMaximum(maxFiles);
            summaryProgressCount = 0;
            summaryProgressCountUpdates = true;
        }
        
        public void workInBackground() {
            // isNewFile fills these lists in place. DownloadFilesPanel gets its download list
            // through the same CustomUpdater call.
            filesToUpdate = CustomUpdater.getFilesToUpdateList();
            newJarFiles = CustomUpdater.getNewJarFiles();
            
            try {
                // compare the manifests:
                // for each file entry in the remote manifest,
                // look for same entry in local manifest, and determine
                // if the remote is newer

                // for each new file, add its entry to the list of files
                // to be downloaded from wherever
                Iterator manifestEnum = remoteManifest.getItems().iterator();
                // With an empty remote manifest, totalNewFiles stays 0 from initState. A null
                // remoteManifest throws here and is handled as an error.
                if (manifestEnum.hasNext()) {
                    totalNewFiles = countNewFiles();
                }
            }
            catch (Exception e) {
                setError(CustomUpdater.getLocalizedString("UnknownError"));
                CustomUpdater.logError(e);
                ok = false;
                getPropertyList().setBooleanProperty("filesUpdatedOk", ok);
            }
            // Published even after an error. DownloadFilesPanel only downloads when this is above
            // zero.
            getPropertyList().setProperty("totalNewFiles", totalNewFiles);
        }
        
        public void swingAfter() {
            if (ok) {
                String message = CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles));
                setSummaryStatus(message);
                
                // With nothing to download, the manifest files and update directory are no longer
                // needed, so they are removed before moving on.
                if (totalNewFiles > 0)
                    clearStatusBars();
                else {
                    CustomUpdater.cleanUpManifestFiles();
                    CustomUpdater.removeUpdateDir();
                }
                showNextPanel();
            }
            else {
                CustomUpdater.logError("Error in CompareFilesPanel");
                getPropertyList().setProperty("errorInPanel", "CompareFilesPanel");
                showPanel("FinalPanel");
            }
        }
        
        private void initState() {
            ok = true;
            totalNewFiles = 0;
        }

        private CompareSwinger() {
            super();
            initState();
        }

    }

    /**
     * Returns how many remote entries are new or changed. Each remote entry costs one scan of the
     * local manifest.
     */
    private final int countNewFiles() {
        int newFiles = 0;
        int count, maxFiles;

        Iterator manifestEnum = remoteManifest.getItems().iterator();
        if (manifestEnum.hasNext()) {

            maxFiles = remoteManifest.getItems().size();
            count = 0;
            while (manifestEnum.hasNext()) {
                PropertyList newSection = new PropertyList((Properties)manifestEnum.next());
                if (isNewFile(newSection))
                    newFiles++;
                count++;
                summaryProgressCount++;
                // For example, the third of ten entries passes {"3", "10"} to the "Comparing"
                // message.
                String[] variables = { String.valueOf(count), String.valueOf(maxFiles) };
                String comparingString = CustomUpdater.getLocalizedString("Comparing", variables);
                displaySummaryProgress(comparingString);
                TimeSharer.yield();
            }

            summaryProgressCountUpdates = false;

            // An install that is already current counts as a full update. This flag is only set
            // when the remote manifest has entries.
            if (newFiles <= 0)
                getPropertyList().setBooleanProperty("fullUpdateOk", true);
        }
        return newFiles;
    }
    
    /**
     * An entry is new when its Name is absent locally or its SHA-Digest differs. Only the first
     * local entry with the same Name is compared. With no local manifest, nothing is new and the
     * lists stay unchanged.
     */
    private final boolean isNewFile(Properties newSection) {
        boolean isNew = false;
        // look for same entry in updated manifest
        if (updatedManifest != null) {
            String newFilepath = newSection.getProperty("Name");
            String newHash = newSection.getProperty("SHA-Digest");
            boolean found = false;
            
            Iterator manifestEnum = updatedManifest.getItems().iterator();
            CustomUpdater.log(new StringBuffer("looking up ").append(newFilepath).append(" with hash").append(newHash).toString());

            while (manifestEnum.hasNext() && !found) {
                Properties localSection = (Properties)manifestEnum.next();
                String localFilepath = localSection.getProperty("Name");
                String localHash = localSection.getProperty("SHA-Digest");
                if (newFilepath.equals(localFilepath)) {
                    // not new if found and hash same
                    found = true;
                    isNew = !newHash.equals(localHash);

                    // add it to the list if it is a new section
                    if (isNew)
                        filesToUpdate.add(newSection);
                }
                TimeSharer.yield();
            }
            
            // if we didn't find it, we have a new file
            if (!found) {
                isNew = true;

                // add it to the list
                filesToUpdate.add(newSection);

                String tempFilepath = newFilepath.toLowerCase();
                // The suffix check ignores case, so "Lib/App.JAR" is listed too, keeping its
                // original spelling. Changed jars that already exist locally are not added here.
                if (tempFilepath.endsWith(".jar")) {
                    newJarFiles.add(newFilepath);
                }
            }
        }
        return isNew;
    }

    //
    // INTERNAL FIELDS
    //

    private JarManifest updatedManifest; // updated version of local JAR files since last update
    private JarManifest remoteManifest; // remote manifest (downloaded)
    private List filesToUpdate; // list of updated jar files relative to updateUrl
    private List newJarFiles; // list of new jar files relative to parent dir

    private void initFields() {
        updatedManifest = null;
        remoteManifest = null;
        filesToUpdate = null;
        newJarFiles = null;
    }
    
    //
    // CONSTRUCTORS
    //

    public CompareFilesPanel(PropertyList properties) {
        super(properties);
        initFields();
        CustomUpdater.log("  for CompareFilesPanel");
    }

}
