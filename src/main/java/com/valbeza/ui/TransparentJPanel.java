package com.valbeza.ui;

import javax.swing.JPanel;

/**
 * A panel that paints no background of its own, so the image or colour behind it shows through.
 */
public class TransparentJPanel extends JPanel {

    public TransparentJPanel() {
        // Swing then paints whatever lies beneath before this panel's children.
        setOpaque(false);
    }
}
