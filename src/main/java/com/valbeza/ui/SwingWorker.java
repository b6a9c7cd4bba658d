package com.valbeza.ui;

import javax.swing.SwingUtilities;

/**
 * Runs doInBackground on a new thread and then done on the Event Dispatch Thread. The thread is
 * created in the constructor, so each instance runs once.
 */
public abstract class SwingWorker {
    private volatile int state; /* Use getState() and setState() to read and modify this. */
    private Object value;
    private Thread thread;
    private ThreadVar threadVar;

    /**
     * Class to maintain reference to current worker thread
     * under separate synchronization control.
     */
    private static class ThreadVar {
        private Thread thread;
        ThreadVar(Thread t) { thread = t; }
        synchronized Thread get() { return thread; }
        synchronized void clear() { thread = null; }
    }

    protected synchronized Object getValue() {
        return value;
    }

    private final synchronized void setValue(Object x) {
        value = x;
    }

    /**
     * Compute the value to be returned by the <code>get</code> method.
     */
    public abstract Object doInBackground();

    /**
     * Executed on the <i>Event Dispatch Thread</i>
     * after the <code>doInBackground</code> method
     * is finished.  The default
     * implementation does nothing.  Subclasses may override this
     * method to perform completion actions, such as
     * updating GUI components.  The value returned
     * by the <code>get</code> method can be retrieved and processed here.
     *
     * @see #doInBackground
     * @see #get
     */
    public void done() {
    }

    public static final int PENDING = 0;
    public static final int STARTED = 1;
    public static final int DONE = 2;

    /**
     * Returns the state of this <code>SwingWorker</code>.
     *
     * @return the current state
     * @see #PENDING
     * @see #STARTED
     * @see #DONE
     */
    public final int getState() {
        return state;
    }

    /**
     * Sets the state of this <code>SwingWorker</code>.
     *
     * @param newState the new state
     * @see #PENDING
     * @see #STARTED
     * @see #DONE
     */
    private final void setState(int newState) {
        state = newState;
    }

    /**
     * Indicates if this <code>SwingWorker</code> has completed.
     *
     * @return <code>true</code> if the worker has completed, <code>false</code> otherwise.
     */
    public final boolean isDone() {
        boolean result = false;
        if (getState() == DONE)
            result = true;
        return result;
    }

    public void interrupt() {
        Thread t = threadVar.get();
        if (t != null) {
            t.interrupt();
        }
        // Once cleared, get() returns the current value without waiting. That value may still be
        // null while the interrupted work is running.
        threadVar.clear();
    }

    /**
     * Waits for the worker thread and returns the value created
     * during the computation, or <code>null</code> if interrupted while waiting.
     *
     * @return the value created by the computation,
     *         or <code>null</code> if interrupted.
     */
    public Object get() {
        while (true) {
            Thread t = threadVar.get();
            if (t == null) {
                return getValue();
            }
            try {
                // Loops to re-read the thread after join and returns once it has been cleared.
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // propagate
                return null;
            }
        }
    }

    /**
     * Starts this <code>SwingWorker</code>'s worker thread.
     */
    public void execute() {
        Thread t = threadVar.get();
        if (t != null) {
            // After completion or interrupt the thread is cleared and this does nothing. A second
            // call before then makes Thread.start throw IllegalThreadStateException.
            t.start();
        }
    }

    private final void initialize() {
        // Overwritten by PENDING straight after in the constructor.
        state = -1;
    }

    /**
     * Creates the worker thread without starting it.
     * When started by <code>execute</code>, the thread calls the
     * <code>doInBackground</code> method and stores the returned value.
     * The <code>done</code> method is executed afterwards,
     * on the <i>Event Dispatch Thread</i>.
     *
     * @see #execute()
     * @see #getValue
     * @see #doInBackground()
     * @see #done()
     */
    public SwingWorker() {
        initialize();

        setState(PENDING);
        final Runnable runDone = new Runnable() {
            public final void run() {
                done();
                // DONE is set only after done() returns. If done throws, isDone stays false.
                setState(DONE);
            }
        };

        Runnable runBackground = new Runnable() {
            public final void run() {
                try {
                    setState(STARTED);
                    SwingCheckerThread.startChecking();
                    setValue(doInBackground());
                } finally {
                    // Clearing in finally lets get() return even if doInBackground throws. In that
                    // case invokeLater is skipped, so done never runs and the state stays STARTED.
                    threadVar.clear();
                }
                // Queued only after the value is stored, so a call to get() inside done returns at
                // once.
                SwingUtilities.invokeLater(runDone);
            }
        };

        // Constructing a SwingCheckerThread may install the repaint-checking manager.
        Thread t = new SwingCheckerThread(runBackground);
        threadVar = new ThreadVar(t);
    }
}
