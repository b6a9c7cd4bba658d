/*
 * Wizard step that fixes the installation directory without asking the user. In a silent install
 * that already has applicationDirectory it just moves on. Otherwise DirSwinger gets the default
 * directory from VerifyDirectory in the background and validates it. On success it disables the
 * matching DirectoryPanel so that panel is skipped. swingAfter then always shows the next panel.
 * The component field holds the file group or install type name. It suffixes the panel name and
 * the property keys in multi-directory installs and is replaced by the installType value when
 * there are multiple components.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

public class NoAskDirPanel extends WizardPanel
                           implements InstallPropertyNames
{
    private String component = null;
    private static Log log = new Log("noaskdir.log");

    public NoAskDirPanel(PropertyList propertyList) {
        super(propertyList);
        this.component = "";
    }

    /**
     * The file group name becomes the component, which distinguishes this panel and its directory
     * property per group.
     */
    public NoAskDirPanel(PropertyList propertyList, String fileGroupName,
                         String fileGroupFilename) {
        super(propertyList);
        this.component = fileGroupName;
    }

    @Override
    public synchronized void enter() {

        if (getPropertyList().getBooleanProperty("silentInstall", false) &&
            getPropertyList().getProperty("applicationDirectory") != null) {
            showNextPanel();
        } else {
            DirSwinger swinger = new DirSwinger();
            swinger.execute();
        }
    }

    /**
     * A fixed estimate that does not depend on the install.
     */
    public int getEstimatedTime() {
        return 30;
    }

    @Override
    public String getName() {
        String name = "NoAskDirPanel";
        // In a multi-directory install the name carries the component, for example
        // "NoAskDirPanelDocs" for component "Docs", so each group's panel can be addressed
        // separately.
        if (component != null &&
            CustomInstaller.multipleDirInstall()) {
            name = name + component;
        }
        return name;
    }

    @Override
    public void reset()
    {
        super.reset();

        if (CustomInstaller.multipleDirInstall()) {
            // In a multi-directory install only this component's key is removed; the shared
            // applicationDirectory key is left alone.
            getPropertyList().removeProperty("applicationDirectory" +
                                             component);
        } else {
             getPropertyList().removeProperty("applicationDirectory");
        }
        getPropertyList().removeProperty("oldApplicationDirectory");
    }

    private class DirSwinger extends Swinger
    {
        @Override
        public void workInBackground()
        {
            boolean ok = false;

            try {

                if (CustomInstaller.multipleComponents()) {

                    // With multiple components the directory is chosen for the selected install
                    // type, with HTML wrappers stripped so it matches plain names.
                    component = getPropertyList().getProperty(
                            "installType", "");
                    component = component.replace("<html>", "");
                    component = component.replace("</html>", "");
                    log.write("multiple component: " + component);
                }

                VerifyDirectory.setSilentOverwrte(true);

                String dir = VerifyDirectory.getDefaultInstallationDirectory(
                        component, getPropertyList());

                if (dir == null) {
                    log.write("unable to get default installation directory");
                } else {

                    ok = VerifyDirectory.isOk(dir, component,
                            getPropertyList());
                    if (ok) {

                        log.write("set installation directory: " + dir);

                        // Builds the same suffixed name that the component's DirectoryPanel
                        // reports, so that setEnabledNamedPanel disables the right panel and the
                        // user is not asked for a directory already chosen.
                        String dirPanelName = "DirectoryPanel";
                        if (CustomInstaller.multipleDirInstall() &&
                            component != null) {
                            dirPanelName = dirPanelName + component;
                        }
                        setEnabledNamedPanel(dirPanelName, false);
                        log.write("disabled: " + dirPanelName);

                    }
                    else {
                        log.write("unable to get preset installation directory");
                    }
                }

                // An abort goes back only when the installer sets
                // abortIfErrorWithDefaultInstallDir. Otherwise the install continues even if no
                // directory was set here.
                if (!ok && getPropertyList().getBooleanProperty(
                        "abortIfErrorWithDefaultInstallDir", false))
                {
                    log.write("aborting install");
                    showLastActivePanel();
                }

            } catch (Exception e) {
                // Errors are logged and not rethrown, so swingAfter still advances.
                CustomInstaller.logException("Fatal error", e);
                log.write("unexpected error");
            }
        }

        @Override
        public void swingAfter()
        {
            showNextPanel();
        }
    }
}
