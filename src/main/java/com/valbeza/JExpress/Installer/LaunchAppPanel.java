/*
 * Final wizard panel that starts the installed application, named by the startAppName property,
 * and then moves on. Entering the panel maximizes it and runs a ConfigSwinger, which has three
 * steps. swingBefore rereads the name and refreshes the labels. workInBackground calls
 * CustomInstaller.launchApp with the parent container and keeps the outcome in the shared ok flag.
 * swingAfter reads that flag: on success it shows the next panel. On failure in an interactive
 * install it shows the UnableToStartApp text and enables Next.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.awt.Container;

public class LaunchAppPanel extends FinalPanel
implements InstallPropertyNames, JExpressConstants
{
    static Log log = new Log("launchapp");

    /**
     * The application name shown in the labels and passed to launchApp; the constructor,
     * swingBefore and the background step all read or set it.
     */
    private String launchMenu = "";

    public LaunchAppPanel(PropertyList propertyList) {
        super(propertyList);
        launchMenu = propertyList.getProperty("startAppName", "");
        setLabels(Localize.strings().getString("ReadyToStart", ""), launchMenu);
    }

    @Override
    public synchronized void enter() {

        maximize();

        // The parent container is captured on the calling thread and handed to launchApp in the
        // background step.
        Container parent = getParent();

        ConfigSwinger swinger = new ConfigSwinger(parent);
        swinger.execute();
    }

    @Override
    public String getName() {
        return "LaunchMenuPanel";
    }

    private class ConfigSwinger extends Swinger
    {
        boolean ok = true;
        Container parent;

        public ConfigSwinger(Container parent) {
            this.parent = parent;
        }

        @Override
        public void swingBefore() {
            // Reread here so that a startAppName set after construction is the one that gets
            // launched and shown.
            launchMenu = getPropertyList().getProperty("startAppName", "");
            setLabels(Localize.strings().getString("ReadyToStart", ""), launchMenu);
        }

        @Override
        public void workInBackground() {

            ok = CustomInstaller.launchApp(launchMenu, parent);
            if (ok) {
                log.write("launched: " + launchMenu);

                // Pauses only on Windows and Mac, and only after a successful launch, before
                // swingAfter moves to the next panel.
                if (OS.isWindows() || OS.isMac()) {
                    ThreadManager.sleep(3);
                }
            }
        }

        @Override
        public void swingAfter() {

            // In a silent install a failed launch changes nothing here: nothing is logged, the
            // labels stay and Next keeps its state.
            if (ok) {
                showNextPanel();
            } else if (!getPropertyList().getBooleanProperty("silentInstall", false)) {
                log.write("unable to launch: " + launchMenu);

                setLabels(Localize.strings().getString("UnableToStartApp", ""), launchMenu);

                nextButtonEnabled = true;
                setNextButtonEnabled(nextButtonEnabled);
            }
        }
    }
}
