/*
 * Calls UserNotices.ask on a background thread while the test thread polls Window.getWindows for a
 * showing YesNoDialog. It finds a button by component name and clicks it on the Swing event
 * thread, then reads the value ask returned from a FutureTask.
 */
package com.valbeza.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class UserNoticesTest {

    /**
     * Searches the component tree depth-first and returns the first JButton whose getName equals
     * name, or null; a subtree that holds a match is searched twice, once to test and once to
     * return.
     */
    static JButton find(Container container, String name) {
        for (int i = 0; i < container.getComponentCount(); i++) {
            Component c = container.getComponent(i);
            if (c instanceof JButton && name.equals(c.getName())) {
                return (JButton) c;
            }
            if (c instanceof Container && find((Container) c, name) != null) {
                return find((Container) c, name);
            }
        }
        return null;
    }

    /** Shows the question, clicks the named button and returns the answer. */
    static boolean answer(Callable<Boolean> question, String buttonName) throws Exception {
        FutureTask<Boolean> task = new FutureTask<Boolean>(question);
        new Thread(task).start();
        JButton button = null;
        // Polls up to 100 times at 50 ms, about five seconds, for a showing dialog; if none
        // appears, button stays null when the click below runs.
        for (int i = 0; i < 100 && button == null; i++) {
            Thread.sleep(50);
            Window[] windows = Window.getWindows();
            for (int w = 0; w < windows.length; w++) {
                if (windows[w] instanceof YesNoDialog && windows[w].isShowing()) {
                    button = find((Container) windows[w], buttonName);
                }
            }
        }
        final JButton clicked = button;
        // Swing components are meant to be touched only on the event dispatch thread;
        // invokeAndWait returns once the click has been handled there.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                clicked.doClick();
            }
        });
        // The ten-second limit keeps a dialog that never returns from blocking the test; get then
        // throws TimeoutException instead.
        return task.get(10, TimeUnit.SECONDS).booleanValue();
    }

    /**
     * No answers false, as the trial check relies on; with three labels the answer is true only
     * for the button carrying the third, as the overwrite prompt relies on.
     */
    @Test
    public void answerIsTrueOnlyForTheTrueOption() throws Exception {
        assertFalse(answer(new Callable<Boolean>() {
            public Boolean call() {
                return UserNotices.ask("Warning", "Did you create this installer?", null, "Yes", "No", "No");
            }
        }, "CancelButton"));
        assertTrue(answer(new Callable<Boolean>() {
            public Boolean call() {
                return UserNotices.ask("Warning", "Overwrite /tmp/app?", null, "Overwrite", "Try again", "Overwrite", "Try again");
            }
        }, "OkButton"));
    }
}
