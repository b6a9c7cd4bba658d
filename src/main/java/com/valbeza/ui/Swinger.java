/*
 * Runs a three-step job: swingBefore on the Event Dispatch Thread, workInBackground on a worker
 * thread, then swingAfter back on the EDT, using two chained SwingWorkers. execute starts a
 * StartSwingWorker whose background step does nothing, so its done runs swingBefore on the EDT and
 * then launches an EndSwingWorker. That worker runs workInBackground and then calls swingAfter in
 * its own done. A Throwable from any step is stored in gotError and lastError, and the later steps
 * are skipped once gotError is set. Subclasses override the three hooks, and each default does
 * nothing.
 */
package com.valbeza.ui;

abstract public class Swinger {

    //////////////////////////////////////////////////
    // Data
    //////////////////////////////////////////////////

    private StartSwingWorker startSwingWorker;
    private EndSwingWorker endSwingWorker;
    private boolean gotError;
    private Throwable lastError;

    //////////////////////////////////////////////////
    // App
    //////////////////////////////////////////////////

    public void swingBefore() {
        ;
    };

    public void workInBackground() {
        ;
    }

    public void swingAfter() {
        ;
    }

    //////////////////////////////////////////////////
    // Use
    //////////////////////////////////////////////////

    public void execute() {
        // Makes a new StartSwingWorker on each call; gotError and lastError are not cleared, so
        // after a failed run the later steps stay skipped.
        startSwingWorker = new StartSwingWorker();
        startSwingWorker.execute();
    }

    public boolean isDone() {
        boolean finished = false;
        // endSwingWorker is only set after swingBefore returns, so this stays false until then,
        // and stays false for good if swingBefore throws.
        if (endSwingWorker != null) {
            // SwingWorker sets DONE after done() returns, so true means swingAfter has finished or
            // was skipped.
            finished = endSwingWorker.isDone();
        }
        return finished;
    }

    public boolean isError() {
        return gotError;
    }

    public Throwable getLastError() {
        return lastError;
    }

    //////////////////////////////////////////////////
    // State
    //////////////////////////////////////////////////

    private final void setGotError(boolean e) {
        gotError = e;
    }

    private final void setLastError(Throwable t) {
        lastError = t;
    }

    //////////////////////////////////////////////////
    // Implementation
    //////////////////////////////////////////////////

    private class StartSwingWorker extends SwingWorker {
        public Object doInBackground() {
            // The value is thrown away; this worker exists only so that its done() runs on the EDT
            // after its thread ends.
            return new Object();
        }

        public void done() {
            try {
                swingBefore();
                // The second worker is created on the EDT after swingBefore returns, which fixes
                // the order of the three steps.
                endSwingWorker = new EndSwingWorker();
                endSwingWorker.execute();
            } catch (Throwable e) {
                setGotError(true);
                setLastError(e);
            }
        }
    }

    private class EndSwingWorker extends SwingWorker {
        public Object doInBackground() {
            // Skips the background work if swingBefore failed or an earlier run left an error.
            if (! isError()) {
                try {
                    workInBackground();
                } catch (Throwable e) {
                    setGotError(true);
                    setLastError(e);
                }
            }
            return new Object();
        }

        public void done() {
            // Skips swingAfter once any earlier step has recorded an error.
            if (! isError()) {
                try {
                    swingAfter();
                } catch (Throwable e) {
                    setGotError(true);
                    setLastError(e);
                }
            }
        }
    }

    //////////////////////////////////////////////////
    // Setup
    //////////////////////////////////////////////////

    private final void initialize() {
        startSwingWorker = null;
        endSwingWorker = null;
        gotError = false;
        lastError = null;
    }

    public Swinger() {
        initialize();
    }
}
