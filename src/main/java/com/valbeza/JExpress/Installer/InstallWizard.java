/*
 * Builds and drives the installer's sequence of wizard panels, choosing each panel from settings
 * in the installer's shared PropertyList. buildWizard first passes two gates, the evaluation check
 * and the JVM version checks, then adds the standard panels in a fixed order, with custom panel
 * classes loaded by reflection at named points. Some steps write back into the property list for
 * later panels, notably startAppName and uninstallCommand. In silent mode startWizard runs the
 * panels on a background thread that advances each one once its Next button is enabled, and
 * nothing is painted. Cancel, abort and finish all end with installer.exit().
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileGroup;
import com.valbeza.io.Log;
import com.valbeza.runtime.JavaLauncherConstants;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements Runnable only so that the silent-install loop in run() can drive the inherited wizard
 * on its own thread.
 */
public class InstallWizard extends Wizard implements JExpressConstants, InstallPropertyNames, JavaLauncherConstants, Runnable {
    private static com.valbeza.io.Log log = new com.valbeza.io.Log("installwizard");
    /**
     * When true, panels are not painted, the cancel confirmation is skipped and startWizard hands
     * control to run() instead of the inherited UI loop.
     */
    private boolean silentInstall = false;
    private Installer installer;
    /**
     * Starts true and is cleared only by setInstallButton, at the end of buildWizard, when a
     * custom panel is configured to follow the directory panel.
     */
    private boolean showInstallNowButtonOnDirectoryPanel = true;
    /**
     * Stays null unless setCustomBackgroundColor is called, and is applied only at the end of
     * buildWizard, so it must be set before the wizard is built.
     */
    private Color backgroundColor = null;

    /**
     * Package-private, so only code in this package can create the wizard; all settings are read
     * through this installer's property list.
     */
    InstallWizard(Installer installer) {
        this.installer = installer;
    }

    /**
     * Sets up the wizard panels.
     */
    public void buildWizard() {
        // A click-free installer hides the wizard buttons and also skips the license and readme
        // panels further down, since nobody could click through them.
        boolean clickFree = getPropertyList().getBooleanProperty("clickFreeInstaller", false);
        if (clickFree) {
            setIncludeButtons(false);
        }

        // Runs before the default button labels are set and before any panel is added, which is
        // the order the inline comment below relies on.
        createPanel();
        
        // Set the default button labels before adding panels.
        setDefaultPreviousButtonLabel(Localize.strings().getString("BackButton"));
        setDefaultNextButtonLabel(Localize.strings().getString("NextButton"));
        setDefaultCancelButtonLabel(Localize.strings().getString("CancelButton"));
        setDefaultFinishedButtonLabel(Localize.strings().getString("FinishedButton"));
        
        // okToStart runs only when installerReady succeeds, so a failed evaluation check never
        // triggers the JVM checks; each failing check has already shown a fatal error before the
        // else branch exits.
        if (installerReady() && okToStart()) {
            // The password panel goes first, ahead of even the custom before-install panels.
            if (installer.passwordRequired()) {
                addPanel(new PasswordPanel(getPropertyList()));
            }
            // Install panels
            addCustomWizardPanel("customBeforeInstallWizardPanelClass");
            
            // A non-empty customWelcomeFilename picks the HTML welcome panel, and otherwise the
            // plain one; setting showWelcomePanel to false drops both.
            if (getPropertyList().getBooleanProperty("showWelcomePanel", true)) {

                String customWelcomeFilename = getPropertyList().getProperty("customWelcomeFilename", "");
                if (customWelcomeFilename != null && customWelcomeFilename.length() > 0) {
                    installer.log("custom welcome file: " + customWelcomeFilename);
                    addPanel(new WelcomeHtmlPanel(getPropertyList()));
                } else {
                    addPanel(new WelcomePanel(getPropertyList()));
                }
            }
            
            addCustomWizardPanel("customAfterWelcomeWizardPanelClass");
            
            // installLicenseFilename and installReadmeFilename are looked up through
            // installer.fileSpecified, so each panel appears only when that file is configured.
            if (installer.fileSpecified("installLicenseFilename") && !clickFree) {
                addPanel(new LicensePanel(getPropertyList()));
            }
            
            addCustomWizardPanel("customAfterLicenseWizardPanelClass");
            
            if (installer.fileSpecified("installReadmeFilename") && !clickFree) {
                addPanel(new ReadMePanel(getPropertyList()));
            }
            
            addCustomWizardPanel("customAfterReadMeWizardPanelClass");
            
            // Multiple file groups with one install type get the single-type selection panel; any
            // other mix of several groups or components gets the multiple-types panel.
            if (installer.multipleFileGroups() || installer.multipleComponents()) {
                if (installer.multipleFileGroups() && installer.singleInstallType()) {
                    addPanel(new InstallSingleTypePanel(getPropertyList()));
                } else {
                    addPanel(new InstallMultipleTypesPanel(getPropertyList()));
                }
                addCustomWizardPanel("customAfterMultipleInstallsWizardPanelClass");
            }
            
            // A servlet install gets one directory panel per configured file group, built by
            // addMultipleAppDirectoryPanels; every other install gets one directory panel.
            if (installer.isServlet()) {
                addMultipleAppDirectoryPanels();
            } else {
                // Assign an install directory
                if (!getPropertyList().getBooleanProperty("promptForInstallDir", true)) {
                    // When the user is not to be asked for a directory, NoAskDirPanel is added
                    // ahead of the DirectoryPanel, and the directory panel itself is still added.
                    addPanel(new NoAskDirPanel(getPropertyList()));
                }
                addPanel(new DirectoryPanel(getPropertyList()));
            }
            
            addCustomWizardPanel("customAfterDirectoryWizardPanelClass");
            
            // The JVM panel is added only when the nativeJvmInstalledInTemp property is set.
            if (getPropertyList().getBooleanProperty("nativeJvmInstalledInTemp", false)) {
                addPanel(new InstallJvmPanel(getPropertyList()));
            }
            
            // The call runs for what it writes: on secure Windows with an existing registry entry
            // and uninstaller, needToUninstallOldWinVersion stores uninstallCommand in the
            // property list before the files panel is added.
            if (needToUninstallOldVersion()) {
                // nothing to do
            }
            
            addPanel(new InstallFilesPanel(getPropertyList()));
            
            // The next-type panel is added only when there are several file groups and several
            // install types.
            if (installer.multipleFileGroups() && installer.multipleInstallTypes()) {
                addPanel(new InstallNextTypePanel(getPropertyList()));
            }
            
            addCustomWizardPanel("customAfterFilesInstalledWizardPanelClass");
            
            addPanel(new MenusPanel(getPropertyList()));
            
            // needAutoStartMenus must run here, before addFinalPanel, because it may set
            // startAppName, and that property decides which final panel is added.
            if (needAutoStartMenus()) {
                addPanel(new AutoStartMenusPanel(getPropertyList()));
            }
            
            addCustomWizardPanel("customAfterMenusWizardPanelClass");

            addPanel(new UninstallPanel(getPropertyList()));
            
            if (installer.multipleComponents()) {
                addPanel(new InstallNextComponent(getPropertyList()));
            }
            
            addCustomWizardPanel("customAfterInstallWizardPanelClass");

            // Chooses between LaunchAppPanel and FinalPanel, so it must stay after
            // needAutoStartMenus.
            addFinalPanel();

            if (backgroundColor != null) {
                setBackgroundColor(backgroundColor);
            }

            // Reads customAfterDirectoryWizardPanelClass and may turn off the Install Now button
            // that DirectoryPanel asks for through showInstallButtonOnDirectoryPanel.
            setInstallButton();
            
        } else {
            // Reached when the evaluation check or a JVM check fails; each of those has already
            // reported the error.
            installer.exit();
        }
    }
    
    /**
     * Silent mode logs the panel names and starts run() on a new thread, so the caller returns at
     * once; otherwise the inherited interactive wizard starts.
     */
    public void startWizard() {
        if (silentInstall) {
            logPanelNames();
            Thread installerThread = new Thread(this);
            installerThread.start();
        } else {
            super.startWizard();
        }
    }
    
    public void cancel() {
        cancel(true);
    }
    
    /**
     * The buttons' enabled states are saved first, so that choosing Continue puts them back
     * exactly as they were, whatever the current panel had set.
     */
    public void cancel(boolean showDialog) {
        boolean okToCancel = true;
        boolean savedCancelButtonEnabled = getCancelButton().isEnabled();
        boolean savedPreviousButtonEnabled = getPreviousButton().isEnabled();
        boolean savedNextButtonEnabled = getNextButton().isEnabled();
        
        // The buttons are disabled while the question is open so the user cannot move between
        // panels behind the dialog; silent installs and callers passing false cancel with no
        // question.
        if (showDialog && !silentInstall) {
            getCancelButton().setEnabled(false);
            getPreviousButton().setEnabled(false);
            getNextButton().setEnabled(false);
            
            String title = Localize.strings().getString("Warning");
            String question = Localize.strings().getString("WantToStopInstall");
            String stopTheInstaller = Localize.strings().getString("StopNow");
            String continueInstall = Localize.strings().getString("Continue");
            List bullets = new Vector();
            bullets.add(Localize.strings().getString("IncompleteInstall"));
            String yesDefault = stopTheInstaller;
            // The stop choice is also passed as the default answer, and a true result means the
            // user chose to stop.
            okToCancel = InstallerPopups.ask(title, question, bullets, stopTheInstaller, continueInstall, yesDefault);
        }
        
        // The window is hidden and the cancel logged before the inherited cancel runs, and
        // installer.exit() comes last.
        if (okToCancel) {
        	installer.setInvisible();
        	installer.log("user canceled");
            super.cancel();
        	installer.exit();
        } else {
            // The user chose to continue, so the three buttons get back the states saved on entry.
            getCancelButton().setEnabled(savedCancelButtonEnabled);
            getPreviousButton().setEnabled(savedPreviousButtonEnabled);
            getNextButton().setEnabled(savedNextButtonEnabled);
        }
    }

    /**
     * Logs, lets the base wizard abort, then exits the installer, in the same order cancel uses.
     */
    public void abort() {
    	installer.log("aborting installer");
        super.abort();
    	installer.exit();
    }
    
    /**
     * Goes straight to installer.exit() without calling the inherited finish.
     */
    public void finish() {
    	installer.exit();
    }
    
    /**
     * True unless setInstallButton found a custom panel configured after the directory panel.
     */
    public boolean showInstallButtonOnDirectoryPanel() {
        return showInstallNowButtonOnDirectoryPanel;
    }
    
    /**
     * Must be set before startWizard, which reads the flag once to choose the silent thread or the
     * interactive wizard.
     */
    public void setSilent(boolean silent) {
        log.write("setSilent(" + silent + ")");
        silentInstall = silent;
    }
    
    public boolean getSilent() {
        return silentInstall;
    }
    
    // Runnable interface

    public void run() {
        // Silent-install loop: resets the inherited panel indexes to 0, shows the first panel,
        // then repeatedly waits for the current panel to enable Next and calls showNext.
        log.write("silent install");
        panelIndex = 0;
        mostRecentPanelIndex = 0;
        showPanel(panelIndex);
        
        // The loop ends only when panelIndex reaches the number of panels, so it depends on
        // showNext or the panels themselves moving the index forward.
        while (panelIndex < getPanels().size()) {
            OS.sleep(1000);
            int currentIndex = panelIndex;
            // The inner wait polls every 100 ms and also stops if panelIndex changes, for example
            // when a panel advances by itself while work is running.
            WizardPanel currentPanel = getPanel(currentIndex);
            // Wait until this panel's next button is enabled.
            while (currentIndex == panelIndex && !currentPanel.getNextButton().isEnabled()) {
                Thread.yield();
                OS.sleep(100);
            }
            // showNext is called only if the index is still the one sampled above; a panel that
            // moved on by itself is not skipped a second time.
            if (currentIndex == panelIndex) {
                log.write("run (): about to show next panel");
                showNext();
            }
            Thread.yield();
        }
        log.write("thread done");
    }
    
    /**
     * An installButtonsPosition property overrides the position the base wizard would use.
     */
    public String getButtonsPosition() {
        return getPropertyList().getProperty("installButtonsPosition", super.getButtonsPosition());
    }

    /**
     * Paint requests are dropped in silent mode, so no window is shown while run() steps through
     * the panels.
     */
    protected void paintPanel(String panelName) {
        // Don't bother bringing up the window or painting a panel
        // if the installer is silent.
        if (!silentInstall) {
            super.paintPanel(panelName);
        }
    }
    
    /**
     * Only stores the color; buildWizard applies it after all panels are added, so later calls
     * have no effect through this path.
     */
    protected void setCustomBackgroundColor(Color customBackgroundColor) {
        backgroundColor = customBackgroundColor;
    }

    /**
     * Only Windows is checked; on every other OS this returns false.
     */
    protected boolean needToUninstallOldVersion() {
        boolean stop = false;

        if (OS.isWindows()) {
            stop = needToUninstallOldWinVersion();
        }
        
        return stop;
    }

    /**
     * On secure Windows, looks for the package's Uninstall registry key and, if the uninstaller it
     * names exists, stores a quiet uninstall command in uninstallCommand; returns true only in
     * that case.
     */
    private boolean needToUninstallOldWinVersion() {
        boolean stop = false;
        if (OS.isSecureWindows()) {
            String packageName = getPropertyList().getProperty("packageName", "").trim();
            // With multiple components the key name comes from installType instead of packageName,
            // with any <html> and </html> tags removed, so a label such as "<html>Server</html>"
            // looks up the key "Server".
            if (CustomInstaller.multipleComponents()) {
                packageName = getPropertyList().getProperty("installType", "").trim();
                packageName = packageName.replace("<html>", "");
                packageName = packageName.replace("</html>", "");
            }
            // File.separator is a backslash on Windows, the only OS that reaches this code, so it
            // joins the Uninstall path and the package name like the other key separators.
            String registryKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall" + File.separator + packageName;
            stop = WindowsRegistry.exists(registryKey);
            log.write("need to uninstall old version: " + stop);
            if (stop) {
                try {
                    // Get the old uninstaller from the registry
                    String uninstaller = WindowsRegistry.getStringData(registryKey, "UninstallString");
                    if (uninstaller == null) {
                        log.write("no uninstall string found in registry");
                    } else {
                        if (uninstaller.endsWith(" -q")) {
                            uninstaller = uninstaller.substring(0, uninstaller.lastIndexOf(" -q"));
                        }
                        // The result is narrowed to whether that file is present, so a stale
                        // registry entry whose uninstaller is gone gives false.
                        stop = new File(uninstaller).exists();
                       if (stop) {
                           // Make sure the uninstaller is wrapped in quotes that its path is
                           // correctly delimited from command options.
                           if ((uninstaller.indexOf(" ") > 0) && !uninstaller.startsWith("\"")) {
                               uninstaller =  "\"" + uninstaller + "\"";
                           }
                           getPropertyList().setProperty("uninstallCommand", uninstaller + " " + "-q");
                           log.write("uninstall command: " + uninstaller);
                       } else {
                           log.write("uninstaller doesn't exist: " + uninstaller);
                       }
                    }
                } catch(Exception ex) {
                    // Any registry or file error counts as no old version to remove, and the
                    // install goes on.
                    stop = false; 
                    // Nothing we can do about it, so inform but still attempt to proceed.
                    ErrorLog.getLog().write("Unable to uninstall earlier version, but proceeding anyways.");
                    ErrorLog.getLog().write(ex);
                } 
            }
        }
        return stop;
    }
    
    private void addFinalPanel() {
        // A launch panel is shown only when some app name to start is known and the user did not
        // ask for a silent install; otherwise the plain final panel ends the wizard.
        if (getPropertyList().getProperty("startAppName", "").length() > 0
                && !getPropertyList().getBooleanProperty("userRequestedSilentInstall", false)) {
            // Launcher installed
            addPanel(new LaunchAppPanel(getPropertyList()));
        } else {
            // No launcher found, so just show the final panel
            addPanel(new FinalPanel(getPropertyList()));
        }
    }
    
    /**
     * Returns <b>true</b> if at least one of the selected
     * menus is set to run automatically on startup.
     */
    private boolean needAutoStartMenus() {
        // autoStartup latches once any accepted menu has menuAutoStartup, and launcherFound stops
        // startAppName from being overwritten after the first match.
        boolean autoStartup = false;
        boolean launcherFound = false;
        // The menus property is itself a property list whose values are serialized per-menu
        // property lists, each parsed below with fromString.
        PropertyList menus = getPropertyList().getPropertyListProperty("menus");
        // ... for each configured menu
        String menuName;
        // Menus are visited in propertyNamesList order, so when several menus qualify to start
        // after install, the first one in that order supplies startAppName.
        Vector menuNames = menus.propertyNamesList();
        int numberOfMenus = menuNames.size();
        for (int i = 0; i < numberOfMenus; i++) {
            // get its name (and the menu properties)
            menuName = (String)menuNames.elementAt(i);
            String menuProperties = menus.getProperty(menuName);
            if (menuProperties != null) {
                PropertyList menu = new PropertyList();
                menu.fromString(menuProperties);
                // Only menus that MenuUtilities.menuOk accepts for the current settings count, for
                // both the auto-start answer and the launcher choice.
                if (MenuUtilities.menuOk(menu, getPropertyList())) {
                    if (!autoStartup) {
                        autoStartup = menu.getBooleanProperty("menuAutoStartup", false);
                    }
                    // Menus installed as services are never picked as the app to launch, even with
                    // menuStartAfterInstall set.
                    if (!launcherFound && !menu.getBooleanProperty("menuInstallAsService", false)) {
                        if (menu.getBooleanProperty("menuStartAfterInstall", false)) {
                            launcherFound = true;
                            // the launch goes by the name MenusPanel registers in CommandMap: the long name, else the short one
                            getPropertyList().setProperty("startAppName", menu.getProperty("longName", menu.getProperty("shortName", "")).trim());
                        }
                    }
                }
            }
        }        
        
        log.write("menuAutoStartup" + ": " + autoStartup);
        
        return autoStartup;
    }

    // A trial installer stops working after the expiration date, and displays a trial message.
    private boolean installerReady() {
        boolean ready = true;
        // The evaluation check applies only when customBeforeInstallWizardPanelClass starts with
        // the marker class name; addCustomWizardPanel never adds that marker as a panel.
        String customInstallerClass = installer.getProperty("customBeforeInstallWizardPanelClass", "");
        if (customInstallerClass.startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass")) {
            // Ask if the user is the developer
            try {
                List bullets = new Vector();
                bullets.add("If not, this is an unlicensed copy of this installation software.");
                bullets.add("The installer is only licensed by Acme Installers for the developer's in-house evaluation, and this notice does not appear with a purchased license.");
                // The saved silentInstall flag is forced to false so the question below is really
                // shown, and it is put back only when the check passes.
                boolean silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
                getPropertyList().setBooleanProperty("silentInstall", false);
                // A true answer only lets the date check run; answering No leaves ready false and
                // ends in the fatal error.
                ready = InstallerPopups.ask(Localize.strings().getString("Warning"), "Did you create this installer?", bullets, Localize.strings().getString("No"));
                if (ready) {
                    // secs is read as milliseconds since the epoch, and a missing or non-numeric
                    // value throws, which lands in the catch below and stops the installer.
                    long secs = new Long(getPropertyList().getProperty("secs")).longValue();
                    // Expires six days after the installer was created
                    secs = secs + (6*24*3600000L);
                    Date expirationDate = new Date(secs);
                    // The limit is inclusive: the installer stays usable up to the exact instant
                    // six days of milliseconds after secs, e.g. 6*24*3600000 = 518400000 ms added.
                    ready = !new Date().after(expirationDate);
                }
                if (ready) {
                    getPropertyList().setBooleanProperty("silentInstall", silentInstall);
                    installer.log("restored silent install to: " + getPropertyList().getBooleanProperty("silentInstall", false));
                } else {
                    installer.fatalError("Exiting. This installer may only be used for in-house evaluation, and for 5 days after it was created.");
                }
            } catch (Exception ex) {
                // Any failure in the check, including a bad secs value, is treated as not ready
                // and reported as fatal.
                ready = false;
                installer.fatalError("Exiting trial installer. Contact support@vendor.example");
                ErrorLog.getLog().write(ex);
            }
        }
        return ready;
    }

    /**
     * The pack check runs first, and the Mac JVM check runs only if it passes and the OS is Mac OS
     * X.
     */
    private boolean okToStart() {
        boolean okToStart = true;
        
        // Check pack requirement
        okToStart = packVersionOk();
        
        // Check mac jvm requirement on mac
        if (okToStart && OS.isMacOsX()) {
            okToStart = macJvmVersionOk();
        }
        
        return okToStart;
    }
    
    /**
     * Only matters when packJarFile is set; then the current java.version must not sort below
     * "1.6" as a string.
     */
    private boolean packVersionOk() {
        boolean okToStart = true;
        String version = System.getProperty("java.version", "");
        // String comparison: "1.5.0_22" sorts below "1.6" and fails, while "1.8.0_292" and
        // "11.0.2" sort above it, the latter because '1' sorts after '.'.
        if (getPropertyList().getBooleanProperty("packJarFile", false)) {
            // We are packing .jar files, so make sure we can unpack in this jvm.
            if (version.compareTo("1.6") < 0) {
                okToStart = false;
                String errorMessage = Localize.strings().getString("Pack200BadJvmVersion");
                logError(errorMessage);
                logError("Wrong jvm version to unpack jar files; jvm version: " + version);
                installer.fatalError(errorMessage);
            }
        }
        
        return okToStart;
    }

    // Checks the current jvm, then the installed mac jvms, against the
    // required version or the min/max version range.
    private boolean macJvmVersionOk() {
        // Whether the current JVM or an installed one is accepted, failure reports a fatal error
        // naming the version to get from MacOS.getJvmVersion.
        boolean okToStart = true;
        final String REQUIRED_VERSION_PROPERTY = "jvmRequiredVersion";
        final String MIN_VERSION_PROPERTY = "jvmMinVersion";
        final String MAX_VERSION_PROPERTY = "jvmMaxVersion";

        String requiredVersion = getPropertyList().getProperty(REQUIRED_VERSION_PROPERTY, "");
        String minVersion = getPropertyList().getProperty(MIN_VERSION_PROPERTY, "");
        String maxVersion = getPropertyList().getProperty(MAX_VERSION_PROPERTY, "");
        String errorMessage;

        // The running JVM is tried first; each later directory search runs only if everything
        // before it failed.
        boolean currentJvmOk = currentJvmOk(requiredVersion, minVersion, maxVersion);
        if (!currentJvmOk) {
            // Each entry of these directories whose name starts with a digit is treated as an
            // installed version and tested by the same rules.
            currentJvmOk = macJvmVersionOk("/System/Library/Frameworks/JavaVM.framework/Versions", requiredVersion, minVersion, maxVersion);
        }
        
        if (!currentJvmOk) {
            currentJvmOk = macJvmVersionOk("/Library/Java/JavaVirtualMachines", requiredVersion, minVersion, maxVersion);
        }
        
        // Then see if the Java applet plugin has a matching version.
        if (!currentJvmOk) {
            String internetPlugin = "/Library/Internet Plug-Ins/JavaAppletPlugin.plugin";
            currentJvmOk = macJvmVersionOk(internetPlugin, requiredVersion, minVersion, maxVersion);
        }
        
        // The log line shows the required version when one is set, otherwise the min and max pair.
        if (!currentJvmOk) {
            okToStart = false;
            String jvmVersion = MacOS.getJvmVersion(requiredVersion, minVersion, maxVersion);
            errorMessage = Localize.strings().getString("UpgradeMacJvm", jvmVersion);
            logError(errorMessage);
            if (requiredVersion.length() > 0) {
                logError("Required version: " + requiredVersion);
            } else {
                logError("Min version: " + minVersion + " Max version: " + maxVersion);
            }
            installer.fatalError(errorMessage);
        }
        
        return okToStart;
    }

    /**
     * Scans the entries of one directory and stops at the first entry that both looks like a
     * version and passes macVersionOk; a missing directory makes list() return null and the result
     * false.
     */
    private boolean macJvmVersionOk(String jvmPluginDirName, String requiredVersion, String minVersion, String maxVersion) {
        boolean versionOk = false;
        if (!versionOk) {
            File jvmPluginDirectory = new File(jvmPluginDirName);
            String [] versions = jvmPluginDirectory.list();
            if (versions != null) {
                String version;
                for (int i = 0 ; !versionOk && i < versions.length; i++) {
                    version = versions[i];
                    if (macDirIsVersion(version)) {
                        // The argument order matches macVersionOk's signature, which takes the
                        // minimum before the required version.
                        versionOk = macVersionOk(version, minVersion, requiredVersion, maxVersion);
                    }
                }
            } // else directory doesn't exist
        }
        return versionOk;
    }
    
    /**
     * A required version wins over min and max and is matched as a prefix, so "1.8" accepts
     * "1.8.0_292"; with nothing set, any JVM passes.
     */
    private boolean currentJvmOk(String requiredVersion, String minVersion, String maxVersion) {
        boolean jvmOk = false;
        final String CURRENT_JVM_PROPERTY = "java.version";
        String currentJvmVersion = System.getProperty(CURRENT_JVM_PROPERTY, "");
        if (requiredVersion.length() > 0) {
            jvmOk = currentJvmVersion.startsWith(requiredVersion);
            if (!jvmOk) {
                installer.log("current jvm version:  " + currentJvmVersion);
                installer.log("required jvm version: " + requiredVersion);
            }
        } else {
            if (minVersion.length() > 0) {
                if (maxVersion.length() > 0) {
                    // Min and max are an inclusive range.
                    // NB: versions compare as strings, so double digits like 1.6.0_10
                    // will be treated as less than 1.6.0_9.
                    jvmOk = (currentJvmVersion.compareToIgnoreCase(minVersion) >= 0
                            && currentJvmVersion.compareToIgnoreCase(maxVersion) <= 0);
                } else {
                    // Min, but no max
                    jvmOk = currentJvmVersion.compareToIgnoreCase(minVersion) >= 0;
                }
            } else if (maxVersion.length() > 0) {
                // Max, but no min
                jvmOk = currentJvmVersion.compareToIgnoreCase(maxVersion) <= 0;
            } else {
                // No required, min, or max versions defined
                jvmOk = true;
                installer.log("no required, min, or max versions defined");
            }
            
            if (!jvmOk) {
                installer.log("current jvm version: " + currentJvmVersion);
                installer.log("min jvm version:     " + minVersion);
                installer.log("max jvm version:     " + maxVersion);
            }
        }

        return jvmOk;
    }
    
    private boolean macDirIsVersion(String version) {
        boolean ok = false;
        
        // Names that are null, empty, or not starting with a decimal digit are rejected, so an
        // entry like "Current" is skipped.
        if (version != null && version.length() >= 1) {
            // A jvm version dir starts with a digit.
            ok = (Character.getType(version.charAt(0)) == Character.DECIMAL_DIGIT_NUMBER);
            if (!ok) {
                installer.log("Rejecting possible jvm dir: " + version);
            }
        }
        
        return ok;
    }

    private boolean macVersionOk(String version, String requiredMinVersion, String requiredVersion, String requiredMaxVersion) {
        // Unlike currentJvmOk, a required version must match the directory name exactly (ignoring
        // case), not as a prefix, and range checks are case-sensitive.
        boolean versionOk = false;
        
        if (requiredVersion.length() > 0) {
            // We have a required version, not a range
            versionOk = version.equalsIgnoreCase(requiredVersion);
        } else if (requiredMaxVersion.length() > 0) {
            // It's a range
            versionOk = (version.compareTo(requiredMinVersion) >= 0
                    && version.compareTo(requiredMaxVersion) <= 0 );
        } else {
            // We just have a min
            versionOk = version.compareTo(requiredMinVersion) >= 0;
        }
        
        // With no required or max version the minimum alone decides, and an empty minimum accepts
        // every name, since any string sorts at or above "".
        installer.log("version " + version + ": " + versionOk);

        return versionOk;
    }
    
    /**
     * Show the Install Now button unless a custom panel is going to follow
     */
    private void setInstallButton() {
        String installNowButtonOnDirectoryPanel;
        // Any non-blank custom class configured after the directory panel turns off the Install
        // Now button there, so the user still reaches that custom panel.
        installNowButtonOnDirectoryPanel = getPropertyList().getProperty("customAfterDirectoryWizardPanelClass", "").trim();
        if (installNowButtonOnDirectoryPanel != null && installNowButtonOnDirectoryPanel.length() > 0) {
            showInstallNowButtonOnDirectoryPanel = false;
        }
    }
    
    /**
     * The property may list several class names separated by whitespace, e.g. "com.x.PanelA.class
     * com.x.PanelB" adds PanelA then PanelB in that order.
     */
    private void addCustomWizardPanel(String propertyName) {
        String customClassNames = installer.getProperty(propertyName, "");
        StringTokenizer tokenizer = new StringTokenizer(customClassNames);
        while (tokenizer.hasMoreTokens()) {
            String customClassName = tokenizer.nextToken();
            if (customClassName.length() > 0) {
                // A ".class" suffix is dropped so Class.forName gets a plain class name.
                if (customClassName.endsWith(".class")) {
                    customClassName = customClassName.substring(0, customClassName.length() - ".class".length());
                }
                // The trial marker class is never added as a panel.
                if (!customClassName.equalsIgnoreCase("com.valbeza.JExpress.Installer.JExpressCustomClass")) {
                    addCustomClassPanel(customClassName);
                }
            }
        }
    }
    
    /**
     * Loads the class by name and tries constructors in a fixed order, (PropertyList) first and
     * then (PropertyList, Log); failures are only logged, so a bad class never stops the wizard.
     */
    private void addCustomClassPanel(String customClassName) {
        try {
            Class customWizardPanelClass = Class.forName(customClassName);
            
            Constructor constructor = null;
            Object initArgs[] = null;

            // firstAction records that a usable constructor was found, so the second form is
            // looked up only when the first is missing.
            boolean firstAction = false;
            if (!firstAction) {
                // See if the custom wizard panel takes only our property list as the argument
                constructor = getConstructorWithProps(customWizardPanelClass, customClassName);
                if (constructor != null) {
                    initArgs = new Object[]{ getPropertyList() };
                    firstAction = true;
                }
            }
            
            if (!firstAction) {
                // See if the custom wizard panel takes only our property list and error log as the arguments
                constructor = getConstructorWithPropsAndLog(customWizardPanelClass, customClassName);
                if (constructor != null) {
                    initArgs = new Object[]{ getPropertyList(), ErrorLog.getLog() };
                    firstAction = true;
                }
            }
            
            // Neither constructor form exists, so no panel is added for this class.
            if (constructor == null) {
                logError("Invalid constructors for " + customClassName);
            } else {
                try {
                    // The new instance must be a WizardPanel; a failing constructor or a failed
                    // cast is logged and the panel is left out.
                    addPanel((WizardPanel)constructor.newInstance(initArgs));
                } catch (Exception ex) {
                    logError("Error while adding panel for " + customClassName, ex);
                }
            }
        } catch (ClassNotFoundException ex) {
            logError("Unable to find class: " + customClassName, ex);
        } catch (Exception ex) {
            logError("Unexpected error loading: " + customClassName, ex);
        }
    }

    /**
     * Returns the public one-argument constructor taking PropertyList, or null; the "Added" line
     * is logged once the constructor is found, before any instance exists.
     */
    private Constructor getConstructorWithProps(Class clazz, String customClassName) {
        Constructor constructor = null;
        
        try {
            Class propsClass = Class.forName("com.valbeza.util.PropertyList");
            constructor = clazz.getConstructor(new Class[]{propsClass});
            installer.log("Added " + customClassName + " with properties parameter");
        } catch (NoSuchMethodException ex) {
            installer.log("No matching constructor with only properites for " + customClassName);
        } catch (Exception ex) {
            installer.log("Unexpected error getting constructor with properties for " + " \"" + customClassName + "\" " + ex.getMessage());
        }
        
        return constructor;
    }
    
    /**
     * Same lookup for a public two-argument (PropertyList, Log) constructor; the caller passes
     * ErrorLog.getLog() as the second argument.
     */
    private Constructor getConstructorWithPropsAndLog(Class clazz, String customClassName) {
        Constructor constructor = null;
        
        try {
            Class propsClass = Class.forName("com.valbeza.util.PropertyList");
            Class logClass = Class.forName("com.valbeza.io.Log");
            constructor = clazz.getConstructor(new Class[]{propsClass, logClass});
            installer.log("Added " + customClassName + " with properties and error log parameters");
        } catch (NoSuchMethodException ex) {
            installer.log("No matching constructor with only properites and error log for " + customClassName);
        } catch (Exception ex) {
            installer.log("Unexpected error getting constructor with properties for " + " \"" + customClassName + "\" " + ex.getMessage());
        }
        
        return constructor;
    }

    /**
     * One NoAskDirPanel (when the user is not to be asked) and one DirectoryPanel are added per
     * file group, each given that group's name and description, in the order of the
     * fileGroupsTypes property.
     */
    private void addMultipleAppDirectoryPanels() {
        FileGroupsListEditor list = new FileGroupsListEditor(new com.valbeza.ui.ListEditor());
        list.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));
        // The unchecked cast assumes FileGroupsListEditor keeps FileGroup items; an empty
        // fileGroupsTypes adds no directory panels.
        for (FileGroup fileGroup : (Vector<FileGroup>)list.getItems()) {
            // Assign an install directory
            if (!getPropertyList().getBooleanProperty("promptForInstallDir", true)) {
                addPanel(new NoAskDirPanel(getPropertyList(), fileGroup.getName(), fileGroup.getDescription()));
            }
            addPanel(new DirectoryPanel(getPropertyList(), fileGroup.getName(), fileGroup.getDescription()));
        }
    }
    
    /**
     * Every read and write goes to the installer's list, so values written here, such as
     * startAppName, are seen by the installer and the panels.
     */
    private PropertyList getPropertyList() {
        return installer.getPropertyList();
    }

    /**
     * These helpers write to the shared ErrorLog, not the installwizard Log that the other
     * messages go to.
     */
    private void logError(String error) {
        ErrorLog.getLog().write(error);
    }
    private void logError(Exception ex) {
        ErrorLog.getLog().write(ex.toString());
    }
    /**
     * The message is written first and then the exception, as two separate log writes.
     */
    private void logError(String error, Exception ex) {
        ErrorLog.getLog().write(error);
        ErrorLog.getLog().write(ex);
    }
}
