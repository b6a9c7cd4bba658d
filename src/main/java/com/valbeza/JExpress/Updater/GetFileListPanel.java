/*
 * Decides whether the installation needs an update and, if it does, gathers the installed and
 * offered manifests into the update directory. The decision compares a seconds value read from
 * JExpress/created.txt in the program directory with the same file at the update source. That file
 * is fetched over HTTP through GetWebFile or copied from a file path, depending on webUpdate.
 * enter runs a GetFileSwinger, which loads settings into the fields, then does the comparison and
 * fetches, then picks the next panel. Results are passed on through the shared property list,
 * including the manifest paths, filesUpdatedOk, totalNewFiles and errorInPanel.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressConvertAPI;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.HttpURLConnection;

public class GetFileListPanel extends StatusPanel implements UpdatePropertyNames, JExpressConstants {
    static private long totalBytes = 0L,
                        bytesWritten = 0L;
    /**
     * These paths and the host are reloaded from the property list in GetFileSwinger.swingBefore;
     * the constructor sets only hostName.
     */
    private String programDir,
                   updateDir,
                   updateUrl,
                   hostName,
                   progressLabel = "";
    private boolean webUpdate = true;
    private JarManifest updatedManifest,
                        remoteManifest;
    /**
     * updatedManifestFile is set by getLocalManifest, and both remote fetches place new.mf in its
     * parent directory, so the local manifest must be prepared first.
     */
    private File updatedManifestFile = null,
                 remoteManifestFile = null;
    
    public GetFileListPanel(PropertyList pl) {
        super(pl);
        // hostName stays null when webUpdate is false; getProgressBarText reads it only in the web
        // case, so the null is never dereferenced.
        if (getPropertyList().getBooleanProperty("webUpdate", true)) {
            hostName = getPropertyList().getProperty("hostName", "");
        }
        progressLabel = getProgressBarText();
        progressBarLabel.setText(progressLabel);
        CustomUpdater.log("   for GetFileListPanel");
    }
    
    public String getName() {
        return "GetFileListPanel";
    }

    public synchronized void prepareToEnter() {
        super.prepareToEnter();
        updateProgressBarLabel(progressLabel);
    }
    
    public synchronized void enter() {
        new GetFileSwinger().execute();
    }
        
    public int getEstimatedTime() {
        int time = 100;
        
        if (getPropertyList().getBooleanProperty("webUpdate", true)) {
            // Integer division rounds the file count down to whole blocks of 200. For example, 450
            // files gives 450 / 200 = 2, then 2 * 60 = 120, for a total of 220.
            time += getPropertyList().getIntProperty("totalFileCount") / 200 * 60;
        }

        return time;
    }
    
    /**
     * Look to see whether the current installation is older than what
     * the update source has to offer. If the offered installation is
     * not newer than the current one, we don't want to update.
     */
    private boolean updateNeeded() {
        final int MAX_SECONDS_DIFFERENCE = 1;
        boolean updateNeeded;
        long localSeconds,
             remoteSeconds;
        
        localSeconds = getLocalDate();
        remoteSeconds = getRemoteDate();

        // A date that could not be read comes back as -1 and forces an update. For example, local
        // 1000 and remote 1000 means no update, and remote 1001 means an update.
        if (localSeconds < 0
            || remoteSeconds < 0
            || remoteSeconds > localSeconds) { // don't downgrade
            updateNeeded = true;
        } else {
            updateNeeded = false;
        }
        
        return updateNeeded;
    }
    
    private long getLocalDate() {
        // Stays -1 when created.txt is missing or its first line cannot be parsed.
        long seconds = -1;
        File localFile,
             localJExpressDir;
        
        localJExpressDir = new File(programDir, "JExpress");
        localFile = new File(localJExpressDir, "created.txt");            
        if (localFile != null
            && localFile.exists()) {
            seconds = readSeconds(localFile);
        }

        CustomUpdater.log("local seconds: " + seconds);
        return seconds;
    }
    
    private long getRemoteDate() {
        long seconds = -1;
        boolean ok;
        
        try {
            // The remote created.txt goes into a temporary file with the prefix "jex", removed
            // when the JVM exits; any failure leaves the result at -1.
            File updateCreatedFile = File.createTempFile("jex", null);
            updateCreatedFile.deleteOnExit();
            if (webUpdate) {
                ok = getRemoteDateFileFromWeb(updateCreatedFile);
            } else {
                ok = getRemoteDateFileFromNetwork(updateCreatedFile);
            }
            if (ok) {
                seconds = readSeconds(updateCreatedFile);
            }
        } catch (Exception e) {
            CustomUpdater.log(e);
        }
        
        CustomUpdater.log("remote seconds: " + seconds);
        return seconds;
    }
    
    private boolean getRemoteDateFileFromWeb(File localOutputFile) {
        boolean ok;
        String remoteJExpressDir,
               remoteUrlName;
        
        // Builds the address updateUrl, then JExpress, then created.txt, using extendUrl.
        remoteJExpressDir = CustomUpdater.extendUrl(updateUrl, "JExpress");
        remoteUrlName = CustomUpdater.extendUrl(remoteJExpressDir, "created.txt");
        CustomUpdater.log("remoteJExpressDir: " + remoteJExpressDir);
        CustomUpdater.log("remoteUrlName: " + remoteUrlName);
        ok = getRemoteFileFromWeb(remoteUrlName, localOutputFile);
        
        return ok;
    }
    
    private boolean getRemoteDateFileFromNetwork(File localOutputFile) {
        boolean ok;
        File networkFile,
             networkJExpressDir;
        
        ok = true;
        // In the non-web case updateUrl is used as a file path, and a failed copy returns false.
        networkJExpressDir = new File(updateUrl, "JExpress");
        networkFile = new File(networkJExpressDir, "created.txt");
        CustomUpdater.log("networkJExpressDir: " + networkJExpressDir);
        CustomUpdater.log("networkFile: " + networkFile);
        CustomUpdater.log("updateCreatedFile: " + localOutputFile);
        try {
            FileSystem.copyFile(networkFile, localOutputFile);
        } catch (Exception e) {
            CustomUpdater.log(e.getMessage());
            ok = false;
        }
        
        return ok;
    }
    
    private long readSeconds(File f) {
        long timeInSeconds = -1;
        
        try {
            FileReader updateCreatedDateReader;
            BufferedReader b;
            String s;
            
            updateCreatedDateReader = new FileReader(f);
            b = new BufferedReader(updateCreatedDateReader);
            s = b.readLine();
            // Only the first line is parsed as a long; an empty file, where readLine gives null,
            // or non-numeric text throws and leaves -1.
            timeInSeconds = (new Long(s)).longValue();
            b.close();
            updateCreatedDateReader.close();
        } catch (Exception e) {
            CustomUpdater.log(e.getMessage());
        }
        
        return timeInSeconds;
    }
    
    /**
     * Report the update to the conversion tracker, if enabled.
     */
    private void trackUpdate() {
        if (getPropertyList().getBooleanProperty("trackConversions", false)) {
            String programName = getPropertyList().getProperty("programName", "");
            new JExpressConvertAPI(programName, updateUrl, "update");
        }
    }
        
    private boolean getManifests() {
        boolean ok = true;
        
        // ok starts true, so the local manifest is always read; the remote one is fetched only if
        // that succeeds.
        if (ok) {
            ok = getLocalManifest();
        }                
        if (ok) {
            // Both manifests could reside on the local machine,
            // if the user is updating from local files and the
            // updateUrl is a local file.
            ok = getRemoteManifest();
        }

        if (ok) {
            getPropertyList().setProperty("oldManifestFilename", updatedManifestFile.getPath());
            getPropertyList().setProperty("newManifestFilename", remoteManifestFile.getPath());
        } else {
            getPropertyList().setBooleanProperty("filesUpdatedOk", ok);
            CustomUpdater.log("Got manifests: " + ok);
        }
        
        return ok;
    }
    
    /**
     * Find out what the local installation has.
     */
    private boolean getLocalManifest() {
        // Always returns true: a failed copy or parse leaves an empty JarManifest rather than
        // stopping the update.
        boolean ok;
        File originalUpdateManifestFile,
             updatedJExpressDir,
             localUpdaterUpdatesJExpressDir,
             copiedUpdateManifestDir;
        FileInputStream manifestInput;
        String manifestFileName;
        
        ok = true;
        
        // The manifest path is stored with '/' separators and converted to the platform separator
        // here.
        manifestFileName = JarManifest.getManifestPathname().replace('/', File.separatorChar);
        updatedJExpressDir = new File(updateDir, "JExpress");
        updatedManifestFile = new File(updatedJExpressDir, manifestFileName);
        
        // The manifest directory is created so the copy below has a place to write to.
        copiedUpdateManifestDir = new File(updatedJExpressDir, JarManifest.getManifestDirname());
        if (!copiedUpdateManifestDir.exists()) {
            copiedUpdateManifestDir.mkdirs();
        }
                
        // Copy the installed manifest into the update directory.
        try {
            // The old copy is deleted first, so a failed copy cannot leave a previous manifest to
            // be read below.
            updatedManifestFile.delete();
            localUpdaterUpdatesJExpressDir = new File(programDir, "JExpress");
            originalUpdateManifestFile = new File(localUpdaterUpdatesJExpressDir, manifestFileName);
            FileSystem.copyFile(originalUpdateManifestFile, updatedManifestFile);
        } catch (Exception e) {
            CustomUpdater.log("Unable to copy the original manifest to " + updatedManifestFile);
        }
        
        try {
            manifestInput = new FileInputStream(updatedManifestFile);
            updatedManifest = new JarManifest(manifestInput);
            manifestInput.close();
        } catch (Exception e) {
            updatedManifest = new JarManifest();
            CustomUpdater.log("The manifest file (" + updatedManifestFile + ") didn't exist.");
            CustomUpdater.logError(e);
        }
        
        CustomUpdater.log("got local manifest: " + ok);
        return ok;
    }
    
    private boolean getRemoteManifest() {
        boolean ok;
        
        if (webUpdate) {
            ok = getRemoteManifestFromWeb();
        } else {
            ok = getRemoteManifestFromNetwork();
        }
        CustomUpdater.log("got remote manifest: " + ok);
        
        return ok;
    }
    
    private boolean getRemoteManifestFromWeb() {
        boolean ok;
        String remoteJExpressDirUrl,
               remoteManifestFileUrl,
               remoteManifestUrl;
        
        ok = true;
        
        // Builds updateUrl, then JExpress/JEX-INF/JEX-MANIFEST.MF, and downloads it as new.mf next
        // to the copied local manifest.
        remoteJExpressDirUrl = CustomUpdater.extendUrl(updateUrl, "JExpress");
        remoteManifestFileUrl = CustomUpdater.extendUrl(remoteJExpressDirUrl, "JEX-INF");
        remoteManifestUrl = CustomUpdater.extendUrl(remoteManifestFileUrl, "JEX-MANIFEST.MF");
        remoteManifestFile = new File(updatedManifestFile.getParent(), "new.mf");

        CustomUpdater.log("remoteJExpressDir: " + remoteJExpressDirUrl);
        CustomUpdater.log("remoteManifestUrlDir: " + remoteManifestFileUrl);
        CustomUpdater.log("remoteManifestUrlName: " + remoteManifestUrl);
        CustomUpdater.log("remoteManifestFile: " + remoteManifestFile);
        
        updateProgressBarLabel(CustomUpdater.getLocalizedString("GettingUpdateList"));
        ok = getRemoteFileFromWeb(remoteManifestUrl, remoteManifestFile);
        
        return ok;
    }
    
    private boolean getRemoteManifestFromNetwork() {
        boolean ok;
        File sourceFile,
             networkJExpressDir,
             networkManifestDir;
        String manifestFileName;
        
        ok = true;
        
        manifestFileName = JarManifest.getManifestPathname().replace('/', File.separatorChar);
        networkJExpressDir = new File(updateUrl, "JExpress");
        networkManifestDir = new File(networkJExpressDir, "JEX-INF");
        sourceFile = new File(networkManifestDir, "JEX-MANIFEST.MF");
        remoteManifestFile = new File(updatedManifestFile.getParent(), "new.mf");
        
        // The old new.mf is deleted first so that a failed copy does not leave a previous remote
        // manifest behind.
        remoteManifestFile.delete();
        try {
            FileSystem.copyFile(sourceFile, remoteManifestFile);
        } catch (Exception e) {
            // The error names the source file, which is built as
            // updateUrl/JExpress/JEX-INF/JEX-MANIFEST.MF.
            setLastError(CustomUpdater.getLocalizedString("BadNewManifest") + " " + sourceFile.getPath(), e);
            ok = false;
        }
        
        return ok;
    }

    /**
     * Read a file from the web.
     */
    private boolean getRemoteFileFromWeb(String fileUrl, File targetFile) {
        boolean ok;
        int maxMinToDownloadFile;
        GetWebFile getWebFile;
        
        // maxMinsToDownloadFile from the property list is passed to prepareConnection; the
        // download is attempted only if preparing the connection succeeds.
        maxMinToDownloadFile = getPropertyList().getIntProperty("maxMinsToDownloadFile");
        getWebFile = new GetWebFile(false);
        ok = getWebFile.prepareConnection(maxMinToDownloadFile);
        if (ok) {
            ok = getWebFile.get(fileUrl, targetFile);
        }

        // Let the user know what's happened
        if (!ok) {
            String suggestion = "",
                   message;
            int resultCode;
            // The default message is GetWebFile's final status; 404 and 401 results replace it
            // with localized text and a suggestion.
            message = getWebFile.getFinalStatus();
            resultCode = getWebFile.getResultCode();
            if (resultCode == 404) {
                message = CustomUpdater.getLocalizedString("FileNotFound");
                suggestion = CustomUpdater.getLocalizedString("GetTechSupport");
            } else if (resultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Records the authorization failure in the shared list as well as in the message.
                getPropertyList().setBooleanProperty("webAuthorizationFailed", true);
                message = CustomUpdater.getLocalizedString("NeedAuthorization");
                suggestion = CustomUpdater.getLocalizedString("AuthSuggestion");
            }
            CustomUpdater.log(message);
            ErrorLog.getLog().write(message);
            if (suggestion != null
                && suggestion.length() > 0) {
                ErrorLog.getLog().write(suggestion);
            }
            setLastError(message);
        }
        
        return ok;
    }

    private String getProgressBarText() {
        String pbLabel;
        if (getPropertyList().getBooleanProperty("webUpdate", true)) {
            String hostName = this.hostName;
            if (hostName.indexOf("http://") >= 0) {
                hostName = hostName.substring("http://".length());
            } else if (hostName.indexOf("https://") >= 0) {
                hostName = hostName.substring("https://".length());
            }
            pbLabel = CustomUpdater.getLocalizedString("ConnectingTo", hostName);
        } else {
            pbLabel = CustomUpdater.getLocalizedString("LookAtLocalFiles");
        }
        return pbLabel;
    }

    private class GetFileSwinger extends Swinger {
        
        private boolean ok = true;
        private boolean needUpdate = false;
        
        /**
         * Reloads every setting from the property list, so values written by earlier panels after
         * construction are used, and refreshes the label for the current host.
         */
        public void swingBefore() {
            CustomUpdater.log("GetFileListPanel active ");
            
            updateProgressBarLabel(progressLabel);
            
            hostName = getPropertyList().getProperty("hostName", "");
            updateUrl = getPropertyList().getProperty("updateUrl", "");
            updateDir = getPropertyList().getProperty("updateDir", "");
            programDir = getPropertyList().getProperty("programDir", "");
            webUpdate = getPropertyList().getBooleanProperty("webUpdate", true);
            
            progressLabel = getProgressBarText();
            updateProgressBarLabel(progressLabel);
        }
        
        public void workInBackground() {
            CustomUpdater.log("update url: " + updateUrl);
            CustomUpdater.log("host name: " + hostName);
            
            needUpdate = updateNeeded();
            if (needUpdate) {
                // In an update-check-only run, the need for an update is recorded without
                // reporting it or fetching manifests, and the panel still moves on.
                if ( getPropertyList().getBooleanProperty("autoUpdateCheck", false) ) {
                    ok = true;
                } else {
                    // tell server about update 
                    trackUpdate();
                    // get the file list
                    ok = getManifests();
                }
            } else {
                // A zero count is stored so later panels report no new files.
                getPropertyList().setProperty("totalNewFiles", 0);
                CustomUpdater.log("no need for an update");
            }
        }
        
        /**
         * There are three outcomes: a needed update moves on to the next panel, no update returns
         * to the last active panel, and a failure records this panel's name in errorInPanel before
         * returning there.
         */
        public void swingAfter() {
            if (ok) {
                if (needUpdate) {
                    showNextPanel();
                } else {
                    showLastActivePanel();
                }
            } else {
                CustomUpdater.log("Error in GetFileListPanel");
                getPropertyList().setProperty("errorInPanel", "GetFileListPanel");
                showLastActivePanel();
            }
        }
    };
}
