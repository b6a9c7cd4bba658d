/*
 * Downloads the files that CompareFilesPanel put in the shared files-to-update list, then records
 * them in the local manifest. On first entry, enter reads the update settings and the
 * totalNewFiles, filesUpdatedOk and fullUpdateOk flags from the property list, then runs a
 * DownloadSwinger. The swinger skips all work when there is nothing to fetch or an earlier step
 * failed. Otherwise getFiles fetches each section through downloadFile, and each file that
 * succeeds replaces its entry in the working updatedManifest. The manifest is then rewritten to
 * oldManifestFilename, and both flags are written back to the property list for FinalPanel to
 * read.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This panel downloads any new or updated files to the local file system.
 *
**/
public class DownloadFilesPanel extends StatusPanel implements UpdatePropertyNames {

    //
    // PANEL INTERFACE
    //

    public String getName() {
        return "DownloadFilesPanel";
    }
    
    public void enter() {
        // A second entry into the panel does no work and only advances, because panelActivated is
        // set on the first pass.
        if (panelActivated) {
            CustomUpdater.log("moving to next panel");
            showNextPanel();
        }
        else {
            panelActivated = true;

            CustomUpdater.log("DownloadFilesPanel active ");

            // read the update settings
            updateUrl = getPropertyList().getProperty("updateUrl", "");
            updateDir = getPropertyList().getProperty("updateDir", "");
            webUpdate = getPropertyList().getBooleanProperty("webUpdate", true);
            // The totalNewFiles count and the two flags are the values CompareFilesPanel left in
            // the property list; when the flags are absent they default to true.
            totalNewFiles = getPropertyList().getIntProperty("totalNewFiles");
            filesUpdatedOk = getPropertyList().getBooleanProperty("filesUpdatedOk", true);
            fullUpdateOk = getPropertyList().getBooleanProperty("fullUpdateOk", true);
            // This is the same list that CompareFilesPanel's isNewFile filled with the changed or
            // unknown manifest sections.
            filesToUpdate = CustomUpdater.getFilesToUpdateList();

            // update the status and progress bars,
            // and download the files
            DownloadSwinger swinger = new DownloadSwinger();
            swinger.execute();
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

    private class DownloadSwinger extends Swinger {
        
        boolean filesReady;
        
        /**
         * Gate example: with totalNewFiles 0, or with either flag already false, filesReady
         * becomes false and the panel moves on. The other hooks then skip their work, but
         * workInBackground still writes the two flags back.
         */
        public void swingBefore() {
            // if files are ready, then we can proceed normally;
            // if not, we should skip all our work and move to the next page
            if (totalNewFiles > 0 && filesUpdatedOk && fullUpdateOk) {
                CustomUpdater.log(new StringBuffer("downloading ").append(totalNewFiles).append(" files").toString());
                // update the status and progress bars
                summaryProgressBar.setMaximum(totalNewFiles);
                summaryProgressCount = 0;
                summaryProgressCountUpdates = true;
            }
            else {
                filesReady = false;
                showNextPanel();
            }
        }
        
        public void workInBackground() {
            if (filesReady) {
                try {
                    // get the local or updated version of the manifest file
                    String updatedManifestFilename = getPropertyList().getProperty("oldManifestFilename", "");
                    File updatedFile = new File(updatedManifestFilename);
                    
                    // The manifest is re-read from disk and then edited in memory, one file at a
                    // time, as downloads succeed.
                    updatedManifest = new JarManifest(updatedFile);

                    // for each new/updated file, download it
                    // and add its entry to the local manifest
                    filesUpdatedOk = getFiles();

                    // write the local manifest
                    try {
                        // The manifest is written even when getFiles failed partway, so that the
                        // files already fetched stay recorded.
                        FileOutputStream localOutStream = new FileOutputStream(updatedFile);
                        updatedManifest.write(localOutStream);
                        localOutStream.close();
                    }
                    catch (Exception e) {
                        filesUpdatedOk = false;
                        setError(new StringBuffer().append(CustomUpdater.getLocalizedString("BadLocalManifest")).append(' ').append(updatedFile.getPath()).toString());
                        CustomUpdater.logError(e);
                    }
                }
                catch (Exception e) {
                    setError(CustomUpdater.getLocalizedString("UnknownError"));
                    CustomUpdater.logError(e);
                    filesUpdatedOk = false;
                }
                // The manifest files are cleaned up whether or not the download worked; the status
                // bars are cleared only on success.
                CustomUpdater.cleanUpManifestFiles();
                if (filesUpdatedOk)
                    clearStatusBars();
            }

            getPropertyList().setBooleanProperty("filesUpdatedOk", filesUpdatedOk);
            getPropertyList().setBooleanProperty("fullUpdateOk", fullUpdateOk);
        }
        
        public void swingAfter() {
            // swingBefore has already moved on when there was nothing to download
            if (!filesReady)
                return;
            if (filesUpdatedOk) {
                showNextPanel();
            }
            else {
                CustomUpdater.logError("Error in DownloadFilesPanel");
                getPropertyList().setProperty("errorInPanel", "DownloadFilesPanel");
                showPanel("FinalPanel");
            }
        }

        private void initState() {
            filesReady = true;
        }

        private DownloadSwinger() {
            super();
            initState();
        }

    }

    /**
     * Returns the fullUpdateOk value left by the last downloadFile call. A null list skips the
     * loop and returns the current value of fullUpdateOk unchanged.
     */
    private final boolean getFiles() {
        if (filesToUpdate != null) {
            Iterator filesEnum = filesToUpdate.iterator();
            fullUpdateOk = true;
            while (fullUpdateOk && filesEnum.hasNext()) {
                Properties newSection = (Properties)filesEnum.next();
                // The counter is raised before the call, so downloadFile sees count starting at 1.
                // With three files the messages read "Updating 1 Of 3 Files.", then 2, then 3.
                summaryProgressCount++;
                fullUpdateOk = downloadFile(updateUrl, newSection, summaryProgressCount, totalNewFiles);
                newSection.getProperty("Name");
                TimeSharer.yield();
            }

            summaryProgressCountUpdates = false;
        }
        return fullUpdateOk;
    }

    /**
     * Returns true only while both shared flags are true. Each failure path in this method and in
     * its helpers clears filesUpdatedOk instead of returning its own result.
     */
    private final boolean downloadFile(String baseUrlName, Properties newSection, int count, int maxCount) {
        boolean ok = false;

        try {
            int MaxBytes = 50000;
            @SuppressWarnings("unused")
            String msOf = CustomUpdater.getLocalizedString("Of");
            String filepath = newSection.getProperty("Name");
            // A manifest name such as lib/app.jar becomes a platform-specific local path, while
            // backslashes are turned into slashes for the URL path.
            String fname = filepath.replace('/', File.separatorChar);
            String urlPath = filepath.replace('\\', '/');
            String countString =  new StringBuffer()
                .append(CustomUpdater.getLocalizedString("Updating"))
                .append(' ')
                .append(String.valueOf(count))
                .append(' ')
                .append(CustomUpdater.getLocalizedString("Of"))
                .append(' ')
                .append(maxCount)
                .append(' ')
                .append(CustomUpdater.getLocalizedString("Files"))
                .append('.')
                .toString();

            if (count > 0) {
                displaySummaryProgress(countString);
            }

            File localUpdatedFile = new File(updateDir, fname);
            // Both paths are made canonical, and a separator is added to the end of the directory
            // path. With updateDir /u, the name ../etc/x resolves to /etc/x and is rejected, and a
            // sibling path such as /ux/a does not pass as a prefix match for /u.
            if (!isInsideDirectory(new File(updateDir, "."), localUpdatedFile))
                throw new IOException("Invalid file name in manifest: " + filepath);

            // force the path to be there (it may not be, if it is a a new directory of files)
            String parentPath = localUpdatedFile.getParent();
            // The parent directories are created so that a file in a new subdirectory can be
            // written.
            if (parentPath != null)
                (new File(parentPath)).mkdirs();

            if (webUpdate) {
                URL url = new URL(CustomUpdater.extendUrl(baseUrlName, urlPath));

                // getFiles always passes a count of 1 or more, so the connecting message appears
                // only for callers that pass zero or less.
                if (count <= 0)
                    displaySummaryProgress(CustomUpdater.getLocalizedString("ConnectingTo", url.getHost()));

                ok = downloadWebFile(url, localUpdatedFile, fname);

                // The manifest entry is updated only after the file has arrived, so a failed
                // download leaves the old entry in place.
                if (ok)
                    updateUpdatedManifest(newSection);
            }
            else {
                ok = downloadNetworkFile(localUpdatedFile, fname);
                if (ok)
                    updateUpdatedManifest(newSection);
            }
        }
        catch (Exception e) {
            setError(CustomUpdater.getLocalizedString("UnknownError"));
            CustomUpdater.logError(e);
            filesUpdatedOk = false;
        }

        boolean allOk = false;
        if (fullUpdateOk && filesUpdatedOk)
            allOk = true;

        return allOk;
    }

    /**
     * Compares the paths as strings after canonicalising them, so ".." segments and symbolic links
     * are resolved before the check. Canonicalising can throw an IOException, which downloadFile's
     * catch turns into a failed download.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator))
            dirPath = dirPath + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private final boolean downloadWebFile(URL url, File localUpdatedFile, String fname) {
        boolean finished;

        try {
            // The per-file time limit, in minutes, comes from the user property list and is passed
            // straight to GetWebFile.
            int maxMins = CustomUpdater.getUserPropertyList().getIntProperty("maxMinsToDownloadFile");

            GetWebFile getWebFile = new GetWebFile();

            finished = false;

            // Start the file download
            if (getWebFile.get(url.toString(), localUpdatedFile, maxMins) && getWebFile.fileFinished()) {
                finished = true;
            }

            filesUpdatedOk = finished;
            if (filesUpdatedOk)
                setFileStatus(getWebFile.getFinalStatus());
            else
                setError(getWebFile.getFinalStatus());
        } catch (Exception e) {
            setError(CustomUpdater.getLocalizedString("UnknownError"));
            CustomUpdater.logError(e);
            filesUpdatedOk = false;
        }

        return filesUpdatedOk;
    }

    /**
    * Copies the file from the network update location to the update directory.
    **/
    private final boolean downloadNetworkFile(File localUpdatedFile, String fname) {
        try {
            // In network mode, updateUrl is treated as a directory path, and the file is copied
            // from there using the same relative name.
            File networkFile = new File(updateUrl, fname);
            FileSystem.copyFile(networkFile, localUpdatedFile);
            CustomUpdater.log(new StringBuffer("copied ").append(localUpdatedFile.getPath()).toString());
        }
        catch (Exception e) {
            setError(new StringBuffer().append(CustomUpdater.getLocalizedString("UnableToUpdate")).append(fname).toString());
            CustomUpdater.logError(e);
            filesUpdatedOk = false;
        }

        // The shared flag is returned, and this method only ever clears it on failure; it never
        // sets it to true.
        return filesUpdatedOk;
    }
    
    /**
     * Rebuilds the manifest, keeping the section order and replacing each section with the same
     * Name by the remote section. For example, [a, b, c] with a new b gives [a, b', c], while a
     * new d gives [a, b, c, d].
     */
    private final void updateUpdatedManifest(Properties newSection) {
        //
        // set the updated manifest entry for the current file to the remote entry
        //
        String newFilepath = newSection.getProperty("Name");
        JarManifest tempUpdatedManifest = new JarManifest();

        Iterator manifestEnum = updatedManifest.getItems().iterator();
        boolean matched = false;
        while (manifestEnum.hasNext()) {
            Properties localSection = (Properties)manifestEnum.next();
            String localFilepath = localSection.getProperty("Name");
            if (newFilepath.equals(localFilepath)) {
                tempUpdatedManifest.addSection(newSection);
                matched = true;
            }
            else {
                tempUpdatedManifest.addSection(localSection);
            }
            TimeSharer.yield();
        }
        
        // if we didn't match the new entry to it's old copy,
        // this is a new file, so just add it to the new manifest
        if (!matched)
            tempUpdatedManifest.addSection(newSection);

        updatedManifest = tempUpdatedManifest;
    }

    //
    // INTERNAL FIELDS
    //

    private String updateDir;
    private String updateUrl;
    /**
     * When true, files are fetched over a URL; when false, they are copied from updateUrl as a
     * directory.
     */
    private boolean webUpdate; // false for network update and copy
    private int totalNewFiles; // number of new files to download
    private boolean filesUpdatedOk;
    private boolean fullUpdateOk;
    private List filesToUpdate; // list of updated jar files relative to updateUrl
    /**
     * This is the working copy that is replaced after each successful file and written back to
     * oldManifestFilename.
     */
    private JarManifest updatedManifest; // updated version of local JAR files since last update

    private void initFields() {
        webUpdate = true;
        totalNewFiles = 0;
        filesUpdatedOk = true;
        fullUpdateOk = true;
        filesToUpdate = null;
        updatedManifest = null;
    }
    
    //
    // CONSTRUCTORS
    //

    public DownloadFilesPanel(PropertyList properties) {
        super(properties);
        initFields();
        CustomUpdater.log("  for DownloadFilesPanel");
    }

}
