package com.valbeza.ui;

import com.valbeza.io.ErrorLog;

import javax.swing.SwingUtilities;

/**
 * Runs tasks on the AWT Event Dispatch Thread.
 */
public class SwingRunner {

    /**
     * Runs the task on the Event Dispatch Thread and waits until it is done. On that thread
     * already, the task runs directly. An error in the task is logged, not thrown.
     */
    public static void invokeAndWait(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(task);
            } catch (Exception e) {
                // An exception from the task arrives wrapped, as does an interrupt while waiting;
                // either is logged and the caller returns normally.
                ErrorLog.getLog().write(e);
            }
        }
    }

    /**
     * Queues the task on the Event Dispatch Thread and returns at once, even when called on that
     * thread, so the task runs after the events already waiting.
     */
    public static void invokeLater(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private SwingRunner() {
    }
}
