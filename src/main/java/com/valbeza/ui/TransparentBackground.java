package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * A background that makes a window look transparent: it paints the part of the screen that lay
 * behind the window when it was built. Where no screen picture can be taken it paints nothing.
 */
public class TransparentBackground extends JComponent {

    /**
     * One log shared by every instance.
     */
    private static final Log log = new Log("transparentbackground");

    private Image background;

    protected void paintComponent(Graphics g) {
        // getLocationOnScreen throws unless the component is showing, so painting is skipped until
        // then.
        if (background != null && isShowing()) {
            Point origin = getLocationOnScreen();
            // Shifting the full-screen picture by the component's screen position lines it up: at
            // 300,200 the image is drawn at -300,-200.
            g.drawImage(background, -origin.x, -origin.y, null);
        }
    }

    /**
     * Takes the picture of the screen now, so it must be built before the frame is shown.
     */
    public TransparentBackground(JFrame frame) {
        try {
            Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
            background = new Robot().createScreenCapture(screen);
        } catch (Exception e) {
            log.write("no screen picture: " + e);
        }
        // repaint when the window moves, so the picture behind it stays in place
        frame.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent event) {
                repaint();
            }
        });
    }
}
