package com.valbeza.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;

/**
 * Paints a component's background as a gradient from a lighter shade of its background colour at
 * the top to the colour itself at the bottom.
 */
public class GradientBackgroundPainter implements Painter<JComponent> {

    public void paint(Graphics2D g, JComponent c, int width, int height) {
        Color color = c.getBackground();
        // The gradient runs vertically from y 0 to the full height, so every column of pixels
        // looks the same.
        g.setPaint(new GradientPaint(0, 0, color.brighter(), 0, height, color));
        g.fillRect(0, 0, width, height);
    }
}
