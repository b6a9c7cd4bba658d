/*
 * Runs `ErrorDialog.main` on its own thread and polls `Window.getWindows` every 50 ms until a
 * showing `ErrorDialog` appears. Then, on the AWT event thread, it collects the dialog's Label
 * texts and fires Ok's action event. Joining the main thread proves that the click let `main`
 * return. The test then checks the title, the labels, the hidden dialog and its disposed owner.
 */
package com.valbeza.ui.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ErrorDialogTest {

    /** main shows its lines, and Ok closes the dialog, frees its window and lets main return. */
    @Test(timeout = 20000)
    public void showsItsLinesAndOkClosesIt() throws Exception {
        Thread main = new Thread(new Runnable() {
            public void run() {
                ErrorDialog.main(new String[0]);
            }
        });
        main.start();
        ErrorDialog dialog = null;
        // The loop has no exit of its own; only the 20-second test timeout ends it if no dialog
        // shows.
        while (dialog == null) {
            Thread.sleep(50);
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i] instanceof ErrorDialog && windows[i].isShowing()) {
                    dialog = (ErrorDialog) windows[i];
                }
            }
        }
        final ErrorDialog shown = dialog;
        final List lines = new ArrayList();
        // `invokeAndWait` reads the components and clicks Ok on the event thread, and it finishes
        // both before `join` is reached.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                for (int i = 0; i < shown.getComponentCount(); i++) {
                    if (shown.getComponent(i) instanceof Label) {
                        lines.add(((Label) shown.getComponent(i)).getText());
                    }
                }
                // `dispatchEvent` delivers the action straight to the button's listeners, with no
                // real mouse click.
                shown.okButton.dispatchEvent(new ActionEvent(shown.okButton, ActionEvent.ACTION_PERFORMED, "Ok"));
            }
        });
        main.join();
        assertEquals("Error test", shown.getTitle());
        // Only Label children are counted, so the buttons are left out.
        assertEquals(2, lines.size());
        assertEquals("line 2", lines.get(1));
        assertFalse(shown.isShowing());
        // An owner that is no longer displayable shows that its native window was freed.
        assertFalse(shown.getOwner().isDisplayable());
    }
}
