package com.valbeza.ui;

import java.awt.GridLayout;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A label that shows a list of text lines, one line per element.
 */
public class JMultiLineLabel extends JPanel {

    /**
     * Replaces the lines shown. Each element is shown as its string value.
     */
    public void setText(List lines) {
        removeAll();
        // Zero rows and one column lets the grid grow to one equal-height row per line.
        setLayout(new GridLayout(0, 1));
        Iterator iterator = lines.iterator();
        while (iterator.hasNext()) {
            add(new JLabel(String.valueOf(iterator.next())));
        }
        // Needed so a panel already on screen lays out and shows the new lines.
        revalidate();
        repaint();
    }
}
