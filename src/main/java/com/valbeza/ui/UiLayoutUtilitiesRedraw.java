package com.valbeza.ui;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Lays out and repaints a component on the Event Dispatch Thread. Constructing one schedules the
 * redraw.
 */
public class UiLayoutUtilitiesRedraw implements Runnable {

    private Component component;

    public void run() {
        // invalidate first so validate lays the component out even if it was already valid.
        component.invalidate();
        component.validate();
        component.repaint();
    }

    public UiLayoutUtilitiesRedraw(Component c) {
        component = c;
        // Field set before queuing.
        SwingUtilities.invokeLater(this);
    }
}
