package com.valbeza.ui;

import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;

/**
 * Paints the filled part of a progress bar as a rounded bar in the bar's foreground colour.
 */
public class ProgressBarPainter implements Painter<JComponent> {

    public void paint(Graphics2D g, JComponent c, int width, int height) {
        g.setColor(c.getForeground());
        // The corner arcs are half the bar's height. For example, a height of 12 gives 6-pixel
        // arcs.
        g.fillRoundRect(0, 0, width, height, height / 2, height / 2);
    }
}
