/*
 * Stand-in for org.jdesktop.swingx.plaf.nimbus.RoundedBorder from SwingX, which no served
 * package holds. Only the no-argument constructor is used: a border with rounded corners around
 * the installer and updater panels of undecorated windows.
 */
package org.jdesktop.swingx.plaf.nimbus;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

public class RoundedBorder extends AbstractBorder {

    private static final int Arc = 16;

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(c.getForeground());
        g2.drawRoundRect(x, y, width - 1, height - 1, Arc, Arc);
        g2.dispose();
    }

    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        insets.top = insets.left = insets.bottom = insets.right = Arc / 2;
        return insets;
    }
}
