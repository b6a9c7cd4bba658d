/*
 * Runs the updater step that prepares the two manifests an update compares. One is a working copy
 * of the installed manifest, kept under the update directory. The other is a fresh manifest,
 * either fetched from the update site over HTTP or copied from a network path. enter reads the
 * directories and the mode from the shared property list, then a GetFileSwinger runs
 * getLocalManifest and then getRemoteManifest in its workInBackground step. On success both file
 * paths are stored in the property list; on failure the panel records itself as the error source
 * and jumps to FinalPanel.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;

/**
 * Gets the local manifest of files we have and the remote manifest of files
 * which is available from the update site, either from the web or from a
 * network drive.
 */
public class GetFileListPanel extends StatusPanel implements UpdatePropertyNames, JExpressConstants
{
    /**
     * The four location values are filled from the property list in enter, and each becomes an
     * empty string when its key is absent.
     */
    private String programDir;
    private String updateDir;
    private String updateUrl;
    private String hostName;

    private String webPageUsername;
    private String webPagePassword;
    private String proxyUsername;
    private String proxyPassword;

    /**
     * True selects the HTTP download in getRemoteManifest; false copies from updateUrl used as a
     * filesystem path. A missing property counts as true.
     */
    private boolean webUpdate;

    private JarManifest updatedManifest;
    /**
     * Working copy of the installed manifest under updateDir/JExpress. Its parent directory also
     * receives new.mf, so it must be set before either remote fetch runs.
     */
    private File updatedManifestFile;
    private JarManifest remoteManifest;
    /**
     * The new.mf file that receives the remote manifest, next to updatedManifestFile.
     */
    private File remoteManifestFile;

    private AutoProgressBar autoProgress;

    public String getName()
    {
        return "GetFileListPanel";
    }

    public void enter()
    {
        // The background task sets panelActivated on both outcomes, so entering this panel again
        // moves straight on instead of fetching again, until reset clears the flag.
        if (panelActivated) {
            showNextPanel();
        } else {
            hostName = getPropertyList().getProperty("hostName", "");
            updateUrl = getPropertyList().getProperty("updateUrl", "");
            updateDir = getPropertyList().getProperty("updateDir", "");
            programDir = getPropertyList().getProperty("programDir", "");
            webUpdate = getPropertyList().getBooleanProperty("webUpdate", true);

            GetFileSwinger swinger = new GetFileSwinger();
            swinger.execute();
        }
    }

    /**
     * Navigation is driven by GetFileSwinger.swingAfter, so neither wizard button is offered.
     */
    public boolean isNextButtonEnabled()
    {
        return false;
    }

    public boolean isPreviousButtonEnabled()
    {
        return false;
    }

    /**
     * Makes sure a working manifest exists under updateDir and loads it into updatedManifest. The
     * first run copies the installed manifest from programDir/JExpress; later runs reuse whatever
     * that copy already holds. A failed copy or parse is only logged.
     */
    public boolean getLocalManifest()
    {
        boolean ok = true;
        // The manifest pathname uses '/' separators, and converting them lets it be joined onto a
        // File on any platform.
        String manifestPathname = JarManifest.getManifestPathname().replace('/',
                                                                            File.separatorChar);
        TimeSharer.yield();

        File updatedManifestDir = new File(updateDir, "JExpress");
        updatedManifestFile = new File(updatedManifestDir, manifestPathname);
        if (!updatedManifestFile.exists()) {
            // Creates the manifest directory beneath updateDir/JExpress so the copy has a
            // destination. The result of mkdirs is not checked, so a failure surfaces as the copy
            // error below.
            File f = new File(updatedManifestDir, JarManifest.getManifestDirname());
            f.mkdirs();

            // Copy the original to the working location
            try {
                File manifestDir = new File(programDir, "JExpress");
                f = new File(manifestDir, manifestPathname);
                FileSystem.copyFile(f, updatedManifestFile);
            } catch (Exception e) {
                CustomUpdater.log("Unable to copy the original manifest to " + updatedManifestFile);
            }
        } else {
            CustomUpdater.log("The temporary manifest file (" + updatedManifestFile + ") exists");
        }

        // Open the cached updated manifest
        try {
            FileInputStream updatedInStream = new FileInputStream(updatedManifestFile);
            updatedManifest = new JarManifest(updatedInStream);
            updatedInStream.close();
        } catch (Exception e) {
            // Falls back to an empty manifest so the step can continue; the exception goes only to
            // the log.
            updatedManifest = new JarManifest();
            CustomUpdater.log("The manifest file (" + updatedManifestFile + ") didn't exist.");
            CustomUpdater.logError(e);
        }

        CustomUpdater.log("got local manifest: " + ok);
        return ok;
    }

    /**
     * The returned flag decides whether workInBackground publishes the manifest paths or marks the
     * update as failed.
     */
    public boolean getRemoteManifest()
    {
        boolean ok = true;
        if (webUpdate) {
            ok = getRemoteManifestFromWeb();
        } else {
            ok = getRemoteManifestFromNetwork();
        }
        CustomUpdater.log("got remote manifest: " + ok);
        return ok;
    }

    /**
     * Re-reads updateUrl and hostName with the values from enter as fallbacks, so any selection
     * stored after enter ran is used. The manifest URL is built by extending updateUrl with
     * JExpress, JEX-INF and JEX-MANIFEST.MF in turn, and each stage is logged.
     */
    public boolean getRemoteManifestFromWeb()
    {
        boolean ok = true;

        // Get the user's update selection
        updateUrl = getPropertyList().getProperty("updateUrl", updateUrl);
        hostName = getPropertyList().getProperty("hostName", hostName);

        String remoteJExpressDir = CustomUpdater.extendUrl(updateUrl, "JExpress");
        String remoteManifestUrlDir = CustomUpdater.extendUrl(remoteJExpressDir, "JEX-INF");
        String remoteManifestUrlName = CustomUpdater.extendUrl(remoteManifestUrlDir,
                                                    "JEX-MANIFEST.MF");
        CustomUpdater.log("remoteJExpressDir: " + remoteJExpressDir);
        CustomUpdater.log("remoteManifestUrlDir: " + remoteManifestUrlDir);
        CustomUpdater.log("remoteManifestUrlName: " + remoteManifestUrlName);

        // Get the remote manifest
        String message = CustomUpdater.getLocalizedString("ConnectingTo", hostName);
        setSummaryStatus(message);

        // This uses updatedManifestFile, so getLocalManifest must already have run.
        remoteManifestFile = new File(updatedManifestFile.getParent(), "new.mf");

        // Get the maxMinutesToWait
        int maxMins = CustomUpdater.getUserPropertyList().getIntProperty("maxMinsToDownloadFile");

        // Get the remote manifest
        GetWebFile getWebFile = new GetWebFile();
        // maxMins comes from the user property list, and GetWebFile applies a time limit only when
        // it is positive.
        ok = getWebFile.get(remoteManifestUrlName, remoteManifestFile, maxMins);

        return ok;
    }

    /**
     * Copies updateUrl/JExpress/JEX-INF/JEX-MANIFEST.MF, with updateUrl treated as a directory
     * path, to new.mf beside the working manifest.
     */
    public boolean getRemoteManifestFromNetwork()
    {
        boolean ok = true;

        String manifestPathname = JarManifest.getManifestPathname().replace('/', File.separatorChar);
        File networkJExpressDir = new File(updateUrl, "JExpress");
        File networkManifestDir = new File(networkJExpressDir, "JEX-INF");
        File networkManifestFile = new File(networkManifestDir, "JEX-MANIFEST.MF");

        remoteManifestFile = new File(updatedManifestFile.getParent(), "new.mf");

        // Get the remote manifest
        remoteManifestFile.delete();
        try {
            FileSystem.copyFile(networkManifestFile, remoteManifestFile);
        } catch (Exception e) {
            // setError shows the generic failure lines, and this detailed message with the network
            // path goes only to the log.
            setError( CustomUpdater.getLocalizedString("BadNewManifest") + ' ' + networkManifestFile.getPath() );
            CustomUpdater.logError(e);
            ok = false;
        }

        return ok;
    }

    /**
     * ok carries the result of workInBackground into swingAfter, which chooses between the next
     * panel and FinalPanel.
     */
    private class GetFileSwinger extends Swinger
    {
        private boolean ok;

        public void swingBefore()
        {
            CustomUpdater.log("GetFileListPanel active ");
            setSummaryStatus(CustomUpdater.getLocalizedString("PreparingToUpdate"));
            // Starts the progress bar again; StatusPanel already started it when it built the
            // layout.
            summaryProgressBar.start();

            setSummaryStatus(CustomUpdater.getLocalizedString("LookAtLocalFiles"));
        }

        public void workInBackground()
        {
            ok = getLocalManifest();
            if (ok) {
                // The remote step runs only after the local one because it derives the location of
                // new.mf from updatedManifestFile.
                ok = getRemoteManifest();
            }
            if (ok) {
                // Save the old and the new manifest filenames
                getPropertyList().setProperty("oldManifestFilename", updatedManifestFile.getPath());
                getPropertyList().setProperty("newManifestFilename", remoteManifestFile.getPath());
            } else {
                getPropertyList().setBooleanProperty("filesUpdatedOk", false);
                CustomUpdater.log("Got manifests: false");
            }
            // This is set whether the step succeeded or failed.
            panelActivated = true;
        }

        public void swingAfter()
        {
            if (ok) {
                if (autoProgress != null) { autoProgress.stop(); }
                clearStatusBars();
                showNextPanel();
            } else {
                CustomUpdater.log("Error in GetFileListPanel");
                // Records this panel as the source of the failure before jumping to FinalPanel
                // instead of advancing.
                getPropertyList().setProperty("errorInPanel", "GetFileListPanel");
                showPanel("FinalPanel");
            }
        }
    }

    private final void initFields()
    {
        webUpdate = true;
        updatedManifestFile = null;
        remoteManifestFile = null;
        autoProgress = null;
    }

    /**
     * The superclass constructor builds the status widgets, and initFields then resets this
     * panel's own state.
     */
    public GetFileListPanel(PropertyList properties)
    {
        super(properties);
        initFields();
        CustomUpdater.log("   for GetFileListPanel");
    }
}
