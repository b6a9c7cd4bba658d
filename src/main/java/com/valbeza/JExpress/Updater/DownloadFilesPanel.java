/*
 * Fetches every file queued for update, either over HTTP or by copying from a network path, into
 * the update directory, and records each fetched file in the local jar manifest. DownloadSwinger
 * reads settings from the property list and moves straight to the next panel when nothing is
 * queued or an earlier step failed. Otherwise it fetches the files one by one, then writes the
 * rebuilt manifest over the old manifest file. Jar files, including packed .jex.gz files after
 * unpacking, go onto the shared new-jar list. The shared flags filesUpdatedOk and fullUpdateOk are
 * set by the helpers and stored back into the property list, so later panels can see them.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.io.UnpackJarFile;
import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Download all the new files from the update server.
 */
public class DownloadFilesPanel
    extends StatusPanel
    implements UpdatePropertyNames, TextDisplayable {

    private static final long MEG = 1024 * 1024;

    /**
     * Static, so the byte total adds up across every instance of this panel in the process, not
     * per download run.
     */
    private static long bytesWritten = 0;

    /**
     * File counter used by both the web and the network paths. Each file is pre-incremented before
     * its progress is shown, so the first file reports 1.
     */
    private int count = 0;
    private String updateDir;
    private String updateUrl;

    private boolean webUpdate = true;
    private int totalNewFiles = 0;
    /**
     * Set per file by the URL download overload and by the failure handlers, and combined into
     * each per-file result.
     */
    private boolean filesUpdatedOk = true;
    /**
     * Set by the web and network loops. Once false, those loops stop at the next iteration check.
     */
    private boolean fullUpdateOk = true;
    private boolean showOverallProgress = true;
    private boolean showFileProgress = false;

    private List filesToUpdate = null;
    private List newJarFiles = null;
    /**
     * Starts as the parsed old manifest. Each successfully fetched file's section is merged in,
     * and the result is written back to disk when the work step finishes.
     */
    private JarManifest updatedManifest = null;

    private GetWebFile getWebFile = null;

    public DownloadFilesPanel(PropertyList propertyList) {
        super(propertyList);

        // The same property is read again in swingBefore, where it controls the per-file progress
        // text.
        if (propertyList.getBooleanProperty("showOverallProgress",true))
            progressBarLabel.setText(CustomUpdater
                .getLocalizedString("PreparingToUpdate"));
        CustomUpdater.log("  for DownloadFilesPanel");
    }

    public String getName() {
        return "DownloadFilesPanel";
    }

    public synchronized void prepareToEnter() {
        super.prepareToEnter();
        setIndeterminate(false);
    }

    public synchronized void enter() {
        (new DownloadSwinger()).execute();
    }

    public int getPanelProgressShares() {
        // Five base shares plus one per 30 MiB of uncompressed data. The long division truncates
        // before rounding, so 100 MiB gives 104857600 / 31457280 = 3 and 8 shares in all.
        return 5 + Math.round(getPropertyList().getLongProperty("uncompressedTotalSize") / (30 * MEG));
    }

    /**
     * Display this text in the GUI to inform the user
     * of our progress.  This can be used to report
     * information that may not be represented well,
     * if at all, by a percentage complete, such as
     * the current file being downloaded.
     */
    public void displayText(String text) {
        updateProgressBarLabel(text);
    }

    /**
     * Accumulate and log the number of bytes written so far.
     */
    public void displayProgress(int bytesWrittenThisTime) {
        // Only adds up and logs the running total. No GUI element is updated here.
        bytesWritten += bytesWrittenThisTime;

        CustomUpdater.log("total accumulated bytes (so far): "
            + (new Long(bytesWritten)).toString());
    }

    /**************************************************
     * Private Section
     ***************************************************/


    private class DownloadSwinger
        extends Swinger {

        /**
         * Cleared when swingBefore has already moved to the next panel, so workInBackground does
         * no fetching and swingAfter does not navigate a second time.
         */
        boolean filesReady = true;

        public void swingBefore() {
            CustomUpdater.log("DownloadFilesPanel active ");

            updateUrl = getPropertyList().getProperty("updateUrl", "");
            updateDir = getPropertyList().getProperty("updateDir", "");
            webUpdate = getPropertyList().getBooleanProperty("webUpdate", true);
            showOverallProgress = getPropertyList().getBooleanProperty("showOverallProgress",true);
            CustomUpdater.log("show overall progress: " + showOverallProgress);
            showFileProgress = getPropertyList().getBooleanProperty("showFileProgress",false);
            CustomUpdater.log("show file progress: " + showFileProgress);
            totalNewFiles = getPropertyList().getIntProperty("totalNewFiles");
            filesUpdatedOk = getPropertyList().getBooleanProperty("filesUpdatedOk", true);
            fullUpdateOk = getPropertyList().getBooleanProperty("fullUpdateOk", true);

            filesToUpdate = CustomUpdater.getFilesToUpdateList();
            newJarFiles = CustomUpdater.getNewJarFiles();

            // Fetching happens only when files are queued and no earlier panel has cleared either
            // status flag. Otherwise the panel is skipped at once.
            if ((totalNewFiles > 0) && filesUpdatedOk && fullUpdateOk) {
                CustomUpdater.log("downloading " + totalNewFiles + " files");
                if (showOverallProgress)
                    updateProgressBarLabel(CustomUpdater
                        .getLocalizedString("PreparingToUpdate",
                            (new Integer(totalNewFiles)).toString()));
            }
            else {
                filesReady = false;
                showNextPanel();
            }
        }

        public void workInBackground() {
            if (filesReady) {

                try {
                    String manifestFilename =
                        getPropertyList().getProperty("oldManifestFilename", "");
                    File oldManifestFile = new File(manifestFilename);
                    // The manifest is loaded before any download, so each fetched file's section
                    // can be merged into it as the loop goes.
                    updatedManifest = new JarManifest(oldManifestFile);

                    filesUpdatedOk = getFiles();

                    try {
                        // Runs after getFiles whatever its result, so sections for files fetched
                        // before a failure are still saved to the old manifest file.
                        FileOutputStream fileOut =
                            new FileOutputStream(oldManifestFile);
                        updatedManifest.write(fileOut);
                        fileOut.close();
                    }
                    catch (Exception e) {
                        // if we already failed, only log this
                        if (filesUpdatedOk) {
                            filesUpdatedOk = false;
                            setLastError(CustomUpdater
                                .getLocalizedString("BadLocalManifest")
                                + " " + oldManifestFile.getPath(), e);
                        } else
                            CustomUpdater.log(e);
                    }
                }
                catch (Exception e) {
                    // if we already failed, only log this
                    if (filesUpdatedOk) {
                        filesUpdatedOk = false;
                        setLastError(CustomUpdater
                            .getLocalizedString("UnknownError"), e);
                    } else
                        CustomUpdater.log(e);
                }

                if (filesUpdatedOk) {
                }
            }

            // Store values back in properties
            getPropertyList().setBooleanProperty("filesUpdatedOk", filesUpdatedOk);
            getPropertyList().setBooleanProperty("fullUpdateOk", fullUpdateOk);
        }

        public void swingAfter() {
            // swingBefore already called showNextPanel in this case.
            if (!filesReady)
                return;
            if (filesUpdatedOk)
                showNextPanel();
            else {
                CustomUpdater.logError("Error in DownloadFilesPanel");
                getPropertyList().setProperty("errorInPanel",
                    "DownloadFilesPanel");
                // On failure the panel records its own name under errorInPanel and goes back to
                // the previously shown panel.
                showLastActivePanel();
            }
        }
    }

    private boolean getFiles() {
        // With no list of files the method returns the current fullUpdateOk unchanged, which is
        // true unless the property said otherwise.
        if (filesToUpdate != null) {
            if (webUpdate)
                fullUpdateOk = getWebFiles();
            else
                fullUpdateOk = getNetworkFiles();
        }
        return fullUpdateOk;
    }

    private boolean getWebFiles() {
        PropertyList properties = getPropertyList();
        int minutes =
            properties.getIntProperty("maxMinsToDownloadFile");

        getWebFile =
            new GetWebFile(showFileProgress, this);
        // If the connection cannot be prepared, no file is attempted and the final status from
        // GetWebFile becomes the lastError property.
        fullUpdateOk = getWebFile.prepareConnection(minutes);
        if (fullUpdateOk) {
            Iterator iterator = filesToUpdate.iterator();
            // Stops at the first file that fails. Later files are neither fetched nor counted.
            while (fullUpdateOk && iterator.hasNext()) {
                Properties item = (Properties) iterator.next();
                fullUpdateOk = downloadWebFile(updateUrl, item, totalNewFiles);
                String name = item.getProperty("Name");
                TimeSharer.yield();
            }
        }
        else
            CustomUpdater.logError("Unable to open web connection");

        if (fullUpdateOk)
            CustomUpdater.log("got all web files");
        else {
            getPropertyList().setProperty("lastError",
                getWebFile.getFinalStatus());
            CustomUpdater.log(getWebFile.getFinalStatus());
        }
        return fullUpdateOk;
    }

    /**
     * Download the next web file.
     */
    private boolean downloadWebFile(String updateUrl, Properties manifestItem,
        int totalNewFiles) {
        // Stays true when the file is skipped as already downloaded, so its manifest section is
        // still merged and its jar still listed.
        boolean result = true;

        try {
            String jarFileName = manifestItem.getProperty("Name");
            // The name is converted to the platform separator for the local path, then back to
            // forward slashes for the URL. On Windows, "lib/a.jar" becomes "lib\a.jar" locally and
            // stays "lib/a.jar" in the URL.
            jarFileName = jarFileName.replace('/', File.separatorChar);
            String next = jarFileName.replace('\\', '/');

            if (showOverallProgress)
                showProgress(++count, totalNewFiles);

            // Throws IOException for a name that resolves outside updateDir. The outer catch turns
            // that into an unknown-error failure for this file.
            File downloadFile = getDownloadFile(jarFileName);
            String downloadDirName = downloadFile.getParent();
            if (downloadDirName != null) {
                File downloadDir = new File(downloadDirName);
                // Creates any missing parent folders before the download writes the file.
                downloadDir.mkdirs();
            }

            CustomUpdater.log("next manifest name: " + jarFileName);

            URL url = new URL(CustomUpdater.extendUrl(updateUrl, next));

            boolean downloadFileOk = true;

            // Check to see if we already got it
            if (downloadFile.exists() && (downloadFile.length() > 0)) {

                Properties properties = JarManifest.createSection(
                    downloadFile.getPath(), manifestItem.getProperty("Name"));

                if (properties != null) {

                    String newDigest = manifestItem.getProperty("SHA-Digest");
                    String newMdDigest = manifestItem.getProperty("MD5-Digest");
                    String digest = properties.getProperty("SHA-Digest");
                    String mdDigest = properties.getProperty("MD5-Digest");

                    if (newDigest.equals(digest) && newMdDigest.equals(mdDigest)) {
                        downloadFileOk = false;
                        CustomUpdater.log(jarFileName + " already downloaded");
                    }
                    else {
                        CustomUpdater.log(jarFileName + " incomplete download");
                        CustomUpdater.log(" local md5: " + mdDigest);
                        CustomUpdater.log(" new md5:   " + newMdDigest);
                        CustomUpdater.log(" local sha: " + digest);
                        CustomUpdater.log(" new sha:   " + newDigest);
                    }
                }  // manifest item checked ok
            }  // file exists

            if (downloadFileOk) {

                result = downloadWebFile(url, downloadFile, jarFileName);
            }

            // update the manifest for next time
            if (result) {
                updateUpdatedManifest(manifestItem);
                // Runs after the manifest merge, so a failed unpack still leaves the file's
                // section in the manifest.
                result = updateJarFile(jarFileName, downloadFile.getPath());
            }

        }
        catch (Exception e) {
            result = false;
            setLastError(CustomUpdater.getLocalizedString("UnknownError"), e);
        }

        CustomUpdater.log("ok: " + result);
        CustomUpdater.log("full update ok: " + fullUpdateOk);
        CustomUpdater.log("files update ok: " + filesUpdatedOk);

        // Also false when this file succeeded but a shared flag was already cleared, which stops
        // the calling loop.
        return result && fullUpdateOk && filesUpdatedOk;
    }

    private boolean downloadWebFile(URL url, File outputFile, String jarFileName) {

        try {
            // Success needs both a completed transfer and a finished file, as reported by
            // GetWebFile.
            filesUpdatedOk = getWebFile.get(url.toString(), outputFile)
                && getWebFile.fileFinished();

            if (filesUpdatedOk) {

                if (showFileProgress) {
                    String statusString = getWebFile.getFinalStatus();
                    if (statusString != null
                        && statusString.trim().length() > 0) {
                        updateProgressBarLabel(statusString);
                        CustomUpdater.log("final status: " + statusString);
                    }
                }

            } else {
                String infoString = "";
                String status = getWebFile.getFinalStatus();
                // An HTTP 401 sets webAuthorizationFailed for later panels and replaces the status
                // with a localized authorization message. The extra hint goes only to the error
                // log.
                if (getWebFile.getResultCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    getPropertyList()
                        .setBooleanProperty("webAuthorizationFailed",
                            true);
                    status = CustomUpdater.getLocalizedString("NeedAuthorization");
                    infoString = CustomUpdater.getLocalizedString("AuthSuggestion");
                }

                setLastError(status);

                if (infoString != null && infoString.length() > 0)
                    ErrorLog.getLog().write(infoString);
            }
        }
        catch (Exception e) {
            filesUpdatedOk = false;
            setLastError(CustomUpdater
                .getLocalizedString("UnknownError"), e);
        }

        return filesUpdatedOk;
    }

    private boolean getNetworkFiles() {
        Iterator iterator = filesToUpdate.iterator();
        // Reset here, unlike the web path, which takes it from prepareConnection.
        fullUpdateOk = true;
        while (fullUpdateOk && iterator.hasNext()) {
            Properties item = (Properties) iterator.next();
            fullUpdateOk = downloadNetworkFile(
                updateUrl, item, totalNewFiles);

            String name = item.getProperty("Name");
            TimeSharer.yield();
        }

        return fullUpdateOk;
    }

    private boolean downloadNetworkFile(String updateUrl, Properties manifestItem,
        int totalNewFiles) {
        boolean result = true;

        try {
            String jarFileName = manifestItem.getProperty("Name");
            jarFileName = jarFileName.replace('/', File.separatorChar);
            String next = jarFileName.replace('\\', '/');

            if (showOverallProgress)
                showProgress(++count, totalNewFiles);

            File downloadFile = getDownloadFile(jarFileName);
            String downloadDirName = downloadFile.getParent();
            if (downloadDirName != null) {
                File downloadDir = new File(downloadDirName);
                downloadDir.mkdirs();
            }

            try {
                FileSystem.copyFile(
                    new File(updateUrl, jarFileName), downloadFile);
                CustomUpdater.log("copied " + downloadFile.getPath());
            }
            catch (Exception e) {
                result = false;
                this.setLastError(CustomUpdater
                    .getLocalizedString("UnableToUpdate", jarFileName), e);
            }

            // Update the manifest for next time;
            // the new files were saved to disk above
            if (result) {
                updateUpdatedManifest(manifestItem);
                result = updateJarFile(jarFileName, downloadFile.getPath());
            }
        }
        catch (Exception e) {
            result = false;
            setLastError(CustomUpdater
                .getLocalizedString("UnknownError"), e);
        }

        // The same combined result as the web path, so either loop stops on the first failure.
        return result && fullUpdateOk && filesUpdatedOk;
    }

    private File getDownloadFile(String jarFileName) throws IOException {
        File downloadFile = new File(updateDir, jarFileName);
        // Uses canonical paths so that ".." parts and links are resolved before the prefix check.
        // With updateDir "/u", the name "lib/a.jar" resolves to "/u/lib/a.jar" and passes, while
        // "../a.jar" resolves to "/a.jar" and is rejected.
        String basePath = new File(updateDir, ".").getCanonicalPath();
        // The trailing separator stops a sibling such as "/u2" from passing as being inside "/u".
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        if (!downloadFile.getCanonicalPath().startsWith(basePath))
            throw new IOException("Invalid file name: " + jarFileName);
        return downloadFile;
    }

    private void showProgress(int count, int totalNewFiles) {
        displayProgress(CustomUpdater.getLocalizedString("Updating") + " "
            + String.valueOf(count) + " " + CustomUpdater.getLocalizedString("Of")
            + " " + totalNewFiles + " " + CustomUpdater.getLocalizedString("Files"));
        try {
            // Integer percentage. For file 3 of 8, this is 300 / 8 = 37. If the update throws, for
            // example when the total is zero, the bar is stepped by the count instead.
            updateProgressBar(100 * count / totalNewFiles);
        }
        catch (Exception e) {
            incrementProgressBar(count);
        }
    }

    private boolean updateJarFile(String jarFileName, String path) {

        boolean ok = true;
        String lowerCasePath = path.toLowerCase();
        if (lowerCasePath.endsWith(".jar")
            || lowerCasePath.endsWith(".jex.gz")) {
            CustomUpdater.log("unpacking " + path);

            // Only .jex.gz files are unpacked, and only when packJarFile is set. Without it, a
            // .jex.gz file is left as is, is not listed, and still returns true.
            if (getPropertyList().getBooleanProperty("packJarFile", false)
                && lowerCasePath.endsWith(".jex.gz")) {

                ok = new UnpackJarFile().unpack(path);
                CustomUpdater.log("unpacked jar file ok: " + ok);
                if (ok) {
                    // Cuts the name at the first ".jex.gz". "/u/lib/app.jar.jex.gz" becomes
                    // "/u/lib/app.jar", which then ends in ".jar" and gets listed.
                    int lastIndex = lowerCasePath.indexOf(".jex.gz");
                    path = path.substring(0, lastIndex);
                    lowerCasePath = path.toLowerCase();

                    lastIndex = jarFileName.toLowerCase().indexOf(".jex.gz");
                    // The relative name is trimmed the same way, so the new-jar list holds the
                    // unpacked jar's name rather than the packed one.
                    jarFileName = jarFileName.substring(0, lastIndex);

                    CustomUpdater.log("unpacked jar: " + jarFileName);
                }
            }

            if (lowerCasePath.endsWith(".jar")) {
                newJarFiles.add(jarFileName);
                CustomUpdater.log("added jar to list: " + jarFileName);
            }
            
        }

        return ok;
    }

    /**
     * Builds a new manifest in the same section order, with the section whose Name matches swapped
     * for the new item. If no section matches, the item is added at the end. A file updated twice
     * therefore keeps a single section.
     */
    private void updateUpdatedManifest(Properties manifestItem) {

        String key = manifestItem.getProperty("Name");
        JarManifest totalManifest = new JarManifest();
        boolean foundKey = false;

        Iterator iterator =
            updatedManifest.getItems().iterator();
        while (iterator.hasNext()) {
            Properties item = (Properties) iterator.next();
            String name = item.getProperty("Name");
            if (key.equals(name)) {
                totalManifest.addSection(manifestItem);
                foundKey = true;
            }
            else
                totalManifest.addSection(item);

            // Yields once per section, so large manifests share time with other work while they
            // are rebuilt.
            TimeSharer.yield();
        }

        if (!foundKey)
            totalManifest.addSection(manifestItem);

        updatedManifest = totalManifest;
    }

}
