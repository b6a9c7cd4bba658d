/*
 * Logs a stack trace each time a Swing component asks for repainting or revalidation from a thread
 * other than the Event Dispatch Thread. It does this by installing a RepaintManager subclass,
 * Checker, but only while the static enabled flag is true and the log reports that its log file
 * exists. Both constructors install the Checker, and startChecking installs it again through a new
 * instance. Checker looks at the calling thread in addInvalidComponent and addDirtyRegion, then
 * passes the request to the standard RepaintManager, so painting goes ahead as usual. The class
 * does not override run; given a Runnable, it runs it as a plain Thread, which is how SwingWorker
 * uses it.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class SwingCheckerThread extends Thread {

    //////////////////////////////////////////////////
    // Data
    //////////////////////////////////////////////////

    public static String SwingCheckerThreadLogName = "swingcheckerthread";
    /**
     * One log for the whole class, named by SwingCheckerThreadLogName; reports from every Checker
     * go here.
     */
    private static Log log = new Log(SwingCheckerThreadLogName);
    /**
     * Checked before each install. Turning it off stops later installs but does not remove a
     * Checker that is already in place, since setEnabled never touches the RepaintManager.
     */
    private static boolean enabled = true;

    //////////////////////////////////////////////////
    // Debugging
    //////////////////////////////////////////////////

    private static boolean LogThreadOk = false; // log when called from the EDT, but this is not an error

    //////////////////////////////////////////////////
    // Interface
    //////////////////////////////////////////////////

    public synchronized static void startChecking() {
        // The constructor already runs startChecker, so the explicit call installs a second
        // Checker over the first; the thread object is never started.
        if (enabled && log.logFileExists()) {
            (new SwingCheckerThread()).startChecker();
        }
    }

    //////////////////////////////////////////////////
    // Enabled toggle
    //////////////////////////////////////////////////

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean newEnabled) {
        enabled = newEnabled;
    }

    //////////////////////////////////////////////////
    // Implementation details
    //////////////////////////////////////////////////

    // Installs a RepaintManager that logs repaint requests made outside the Event Dispatch Thread.
    private final synchronized void startChecker() {
        // Checked again here because the constructors reach this method without going through
        // startChecking; if logFileExists reports false, nothing is installed.
        if (enabled && log.logFileExists()) {
            // From here on, repaint requests that Swing routes through the current RepaintManager
            // reach this Checker.
            RepaintManager.setCurrentManager(new Checker());
        }
    }

    public SwingCheckerThread() {
        // Runs on the thread doing the construction, not on the new thread, before start is ever
        // called.
        startChecker();
    }

    public SwingCheckerThread(Runnable runnableClass) {
        // The Runnable becomes the thread body; SwingWorker passes its background task here.
        super(runnableClass);
        startChecker();
    }

    //////////////////////////////////////////////////
    // Checking code
    //////////////////////////////////////////////////

    private class Checker extends RepaintManager {

        //////////////////////////////////////////////////
        // Swing thread checking
        //////////////////////////////////////////////////

        public synchronized void addInvalidComponent(JComponent jComponent) {
            // The check comes before delegating, so the logged trace shows the call chain that
            // asked for revalidation; the revalidation itself still happens.
            checkThread(jComponent);
            super.addInvalidComponent(jComponent);
        }

        public synchronized void addDirtyRegion(JComponent jComponent, int x, int y, int w, int h) {
            // The same check for repaint requests; the dirty region is always queued, so the check
            // never changes what gets painted.
            checkThread(jComponent);
            super.addDirtyRegion(jComponent, x, y, w, h);
        }

        private final void checkThread(JComponent component) {
            if (SwingUtilities.isEventDispatchThread()) {
                // LogThreadOk starts false, so calls made on the EDT log nothing.
                if (LogThreadOk) {
                    Throwable okStackTrace = new Exception("Called correctly in EDT. This is informational only. NOT AN ERROR.");
                    log.write(getStacktraceAsString(okStackTrace));
                }
            } else {
                // The Exception is never thrown; it only captures the current call stack, which is
                // then written to the log.
                Exception error = new Exception("Must be called from Swing/AWT Event Dispatch Thread");
                log.write(getStacktraceAsString(error));
            }
        }

        private final String getStacktraceAsString(Throwable throwable) {
            // Prints the trace into memory instead of System.err, so log.write receives a single
            // string.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            PrintStream printStream = new PrintStream(byteArrayOutputStream);
            throwable.printStackTrace(printStream);
            // Pushes any buffered output into the byte array before it is read.
            printStream.flush();
            // Decodes the bytes with the platform's default charset.
            return byteArrayOutputStream.toString();
        }

        //////////////////////////////////////////////////
        // Component tree dump
        //////////////////////////////////////////////////

        private final void dumpComponentTree(Component c) {
            // Walks from the component up through its parents, one entry per level, each indented
            // one tab deeper.
            log.write("----------Component Tree");
            resetTabCount();
            while (c != null) {
                // Example: a label inside a panel inside a frame gives the label at one tab, the
                // panel at two and the frame at three.
                log.write(getTabIndent() + c.toString());
                log.write(getTabIndent() + "Showing:" + c.isShowing() + " Visible: " + c.isVisible());
                incrementTabCount();
                c = c.getParent();
            }
        }

        /**
         * Indent depth shared by dumpComponentTree and getTabIndent.
         */
        private int tabCount;

        private final void resetTabCount() {
            tabCount = 1;
        }

        private final void incrementTabCount() {
            tabCount++;
        }

        private final String getTabIndent() {
            StringBuffer tabs = new StringBuffer();
            // One tab per level; a count of 0 gives an empty string.
            for (int i=0; i<tabCount; i++) tabs.append("\t");
            return tabs.toString();
        }

        //////////////////////////////////////////////////
        // Setup
        //////////////////////////////////////////////////
        
        private final void initialize() {
            // Starts at 0; dumpComponentTree sets it to 1 before it writes anything.
            tabCount = 0;
        }

        private Checker() {
            super();
            initialize();
        }
    }
}
