package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A panel that paints an image behind its content. It paints no background of its own, so
 * where the image is transparent, whatever lies behind the panel shows through.
 */
public class ImagePanel extends JPanel {

    private ImageIcon image;
    private int x;
    private int y;

    /**
     * Puts the content in a panel that paints the image at x, y behind it. The panel is at least
     * as big as the image.
     */
    public static JPanel wrapInBackgroundImage(Component content, ImageIcon image, int x, int y) {
        ImagePanel panel = new ImagePanel(image, x, y);
        // In BorderLayout's centre, the content fills whatever space the panel has.
        panel.add(content, BorderLayout.CENTER);
        return panel;
    }

    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (image != null) {
            // With x 10 and an image 200 wide, the panel is at least 210 wide.
            size.width = Math.max(size.width, x + image.getIconWidth());
            size.height = Math.max(size.height, y + image.getIconHeight());
        }
        return size;
    }

    /**
     * super.paintComponent is not called, because the panel is not opaque and has no background to
     * clear. Children are painted after this, so they appear over the image.
     */
    protected void paintComponent(Graphics g) {
        if (image != null) {
            image.paintIcon(this, g, x, y);
        }
    }

    private ImagePanel(ImageIcon image, int x, int y) {
        super(new BorderLayout());
        setOpaque(false);
        this.image = image;
        this.x = x;
        this.y = y;
    }
}
