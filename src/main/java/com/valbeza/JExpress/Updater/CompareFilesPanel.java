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
 * Compares the local manifest with the downloaded one. It appends the files that differ to the
 * updater's download list and the files the remote no longer has to its removal list. It records
 * the totals as properties.
 */
public class CompareFilesPanel 
        extends StatusPanel
        implements UpdatePropertyNames {
    
    private JarManifest
        updatedManifest = null,
        remoteManifest  = null;
    
    private List
        filesToUpdate = null,
        filesToRemove = null;
    
    private String
        progressLabel = "";
    
    public CompareFilesPanel(PropertyList properties) {
        super(properties);
        
        progressLabel = CustomUpdater.getLocalizedString("ComparingFiles");
        progressBarLabel.setText(progressLabel);
        
        CustomUpdater.log("  for CompareFilesPanel");
    }
    
    public String getName() {
        return "CompareFilesPanel";
    }
    
    /**
     * Resets the label in case an earlier run or an error left other text on the progress bar.
     */
    public synchronized void prepareToEnter() {
        super.prepareToEnter();
        updateProgressBarLabel(progressLabel);
    }
    
    /**
     * Returns straight away. The next panel, or the last active panel on failure, is shown from
     * CompareSwinger.swingAfter.
     */
    public synchronized void enter() {
        CustomUpdater.log("CompareFilesPanel active");
        
        // The comparison of the manifest files can take a long
        // time to complete and needs to be performed in the 
        // background so it doesn't hang the program.
        new CompareSwinger().execute();
    }
    
    public int getEstimatedTime() {
        int time = 100;
        if (getPropertyList().getBooleanProperty("webUpdate", true)) {
            // Adds 60 for each full 200 files. With integer division, 450 files gives 450/200 = 2,
            // so 100 + 120 = 220. Fewer than 200 files adds nothing.
            time += (getPropertyList().getIntProperty("totalFileCount") / 200) * 60;
        }
        return time;
    }
    
    /** 
     * Generates a list of the files in the remote manifest that
     * need to be downloaded. This calculation is based on the
     * SHA and MD5 digests of the files on the user's system 
     * compared to the remote files. The number of files that
     * need to be downloaded is returned.
     */
    private int countNewFiles() {
        int count = 0;

        Iterator iterator = remoteManifest.getItems().iterator();
        if (iterator.hasNext()) {
            int i = 0;
            PropertyList list;
            int totalRemoteItems = remoteManifest.getItems().size();
            int percent = 0;
            // A guard against division by zero. This branch is reached only when the iterator has
            // an item.
            if (totalRemoteItems <= 0)
                totalRemoteItems = 1;
            while (iterator.hasNext()) {
                list = new PropertyList((Properties)iterator.next());
                if (isNewFile(list))
                    count++;
                i++;
                // Progress goes by items checked, not by files found new. The third of four items
                // gives 75.
                percent = (int)(100.0*((double)i/(double)totalRemoteItems));
                updateProgressBar(percent);
                CustomUpdater.log("percent: " + percent);
                TimeSharer.yield();
            }
            
            // Sets fullUpdateOk only when every remote file matched a local one. It is never
            // cleared here.
            if (count <= 0)
                getPropertyList().setBooleanProperty("fullUpdateOk", true);
        }

        return count;
    }

    /** Returns true if the local file doesn't match the remote file. */
    private boolean isNewFile(Properties file) {
        boolean isNewFile = false;
        
        // If there is no local manifest, nothing is counted as new and the download list is left
        // untouched.
        if (updatedManifest != null) {
            // If the SHA digest or MD5 digest of the local file with the
            // same name doesn't match the digests of the remote file,
            // then the local file needs to be replaced by the remote file.
            String 
                fileName      = file.getProperty("Name"),
                fileHashSha1  = file.getProperty("SHA-Digest"),
                fileHashMd5   = file.getProperty("MD5-Digest"),
                localFileName,
                localHashSha1,
                localHashMd5;
            
            boolean
                fileFound = false;
            
            Iterator iterator = updatedManifest.getItems().iterator();
            CustomUpdater.log("looking up " + fileName + " with hash" + fileHashSha1);
            // The scan stops at the first entry with the same name, so a later duplicate name in
            // the local manifest is never compared.
            while (iterator.hasNext() && !fileFound) {
                Properties localFile = (Properties)iterator.next();
                localFileName = localFile.getProperty("Name");
                localHashSha1 = localFile.getProperty("SHA-Digest");
                localHashMd5  = localFile.getProperty("MD5-Digest");
                if (fileName.equals(localFileName)) {
                    fileFound = true;
                    // A file counts as unchanged only when both its SHA and its MD5 digests equal
                    // the local ones.
                    isNewFile = !fileHashSha1.equals(localHashSha1) ||
                                !fileHashMd5.equals(localHashMd5);
                    if (isNewFile)
                        filesToUpdate.add(file);
                }
                TimeSharer.yield();
            }
            
            if (!fileFound) {
                // The file wasn't found so it is a new file to download
                isNewFile = true;
                filesToUpdate.add(file);
            }
        }
        
        return isNewFile;
    }

    /** Collects the files that are not in the new manifest file and returns their count. */
    private int getObsoleteFileList() {
        int count = 0;

        Iterator iterator = updatedManifest.getItems().iterator();
        if (iterator.hasNext()) {
            int i = 0;
            PropertyList list;
            int totalLocalItems = updatedManifest.getItems().size();
            int percent = 0;
            // The loop reports no progress while obsolete files are collected.
            int step = (totalLocalItems <= 0)? 1 : 100/totalLocalItems;
            while (iterator.hasNext()) {
                list = new PropertyList((Properties)iterator.next());
                if (isFileObsolete(list))
                    count++;
                TimeSharer.yield();
            }
        }

        return count;
    }

    /** Returns true if the local file doesn't match a file in the remote manifest. */
    private boolean isFileObsolete(Properties file) {
        boolean obsolete = false;
        
        if (remoteManifest != null) {
            // If no file in the remote manifest has the name of the
            // local file, then the local file is obsolete.
            String 
                fileName      = file.getProperty("Name"),
                remoteFileName;
            
            boolean
                fileFound = false;
            
            Iterator iterator = remoteManifest.getItems().iterator();
            CustomUpdater.log("looking for " + fileName);
            while (iterator.hasNext() && !fileFound) {
                Properties remoteItem = (Properties)iterator.next();
                remoteFileName = remoteItem.getProperty("Name");
                // Names are compared exactly as written in the manifests, with '/' separators.
                if (fileName.equals(remoteFileName)) {
                    fileFound = true;
                }
                TimeSharer.yield();
            }
            
            if (!fileFound) {
                // The file isn't in the remote manifest so it is obsolete
                obsolete = true;
                // The name is added with the platform separator, while the comparison above used
                // the manifest form.
                filesToRemove.add(fileName.replace('/',File.separatorChar));
            }
        }
        
        return obsolete;
    }
    
    /**
     * The long comparison runs in workInBackground. swingBefore and swingAfter only update the
     * label and pick the next panel from the results.
     */
    private class CompareSwinger extends Swinger {
        private boolean ok = true;
        int
            totalNewFiles      = 0,
            totalObsoleteFiles = 0;
        
        public void swingBefore() {
            updateProgressBarLabel(progressLabel);
        }
        
        public void workInBackground() {
            try {
                File file;
                // Load up the old manifest so we can compare it to the new one
                String oldFileName = getPropertyList().getProperty("oldManifestFilename", "");
                file = new File(oldFileName);
                updatedManifest = new JarManifest(file);

                // Load up the new (downloaded) manifest file so we can compare to the old local one
                String newFileName = getPropertyList().getProperty("newManifestFilename", "");
                file = new File(newFileName);
                remoteManifest = new JarManifest(file);
                filesToUpdate = CustomUpdater.getFilesToUpdateList();
                filesToRemove = CustomUpdater.getFilesToRemoveList();

                // Now we need to figure out which files need to be downloaded.
                if (remoteManifest.getItems().iterator().hasNext())
                    totalNewFiles = countNewFiles();

                // Optionally collect the local files that are no longer
                // in the remote manifest.
                boolean deleteObsoleteFiles = getPropertyList().getBooleanProperty("deleteObsoleteFiles", false);
                // When this option is off, totalObsoleteFiles stays 0 and its property is not
                // written.
                if (deleteObsoleteFiles) {
                    totalObsoleteFiles = getObsoleteFileList();
                    getPropertyList().setProperty("totalObsoleteFiles", totalObsoleteFiles);
                    CustomUpdater.log("totalObsoleteFiles: " + totalObsoleteFiles);
                }
            } catch (Exception e) {
                // The totals keep whatever was counted before the failure.
                ok = false;
                setLastError(CustomUpdater.getLocalizedString("UnknownError"), e);
            }
            
            // This is written even after a failure, so later panels always find a value.
            getPropertyList().setProperty("totalNewFiles", totalNewFiles);
            CustomUpdater.log("totalNewFiles: " + totalNewFiles);
        }

        public void swingAfter() {
            if (ok) {
                // Nothing differs, so the manifests and the update directory are removed before
                // moving on. The label shows the count, which is zero here.
                if (totalNewFiles <=0 &&
                    totalObsoleteFiles <= 0) {
                    String label = CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles));
                    updateProgressBarLabel(label);
                    CustomUpdater.cleanUpManifestFiles();
                    CustomUpdater.removeUpdateDir();
                    CustomUpdater.log("nothing to update");
                }
                showNextPanel();
            } else {
                CustomUpdater.logError("Error in CompareFilesPanel");
                // Records which panel failed before going back to the last active panel.
                getPropertyList().setProperty("errorInPanel", "CompareFilesPanel");
                showLastActivePanel();
            }
        }
    }
    
}
