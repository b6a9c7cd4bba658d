/*
 * Static Swing helpers for windows and panels: choosing the look and feel, setting colours and
 * opacity across a component tree, wrapping components in bordered or padded panels, sizing and
 * centring frames, forcing repaints and moving focus. The tree helpers recurse depth-first through
 * Container children; setColors combines setBackgroundColor with setTextColors. The update
 * overloads all lead to UpdateComponent, and redraw leads to UiLayoutUtilitiesRedraw. The margin
 * helpers read the mutable static defaultMargin, and look-and-feel failures are reported through
 * UiPopups.
 */
package com.valbeza.ui;

import com.valbeza.io.ErrorLog;
import com.valbeza.runtime.OS;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public class UiLayoutUtilities {

    //////////////////////////////////////////////////
    // Data
    //////////////////////////////////////////////////

    // Default margin is our standard for addMargin and other space-adding utilities.
    final static int InitialDefaultMargin = 12;
    /**
     * Mutable and shared by getMarginBorder() and addMargin; it starts at 12, the EmptyBorder
     * inset in pixels on each side.
     */
    static int defaultMargin = InitialDefaultMargin;

    public static final String CrossPlatformLookAndFeelName = "javax.swing.plaf.multi.MultiLookAndFeel";
    public static final String WindowsLookAndFeelName = "javax.swing.plaf.windows.WindowsLookAndFeel";
    public static final String MotifLookAndFeelName = "javax.swing.plaf.motif.MotifLookAndFeel";

    //////////////////////////////////////////////////
    // Interface
    //////////////////////////////////////////////////

    public static boolean setLookAndFeel() {
        boolean ok = false;
        String lf = "none";
        try {
            try {
                // Unix other than macOS gets Motif; every other system gets the platform's own
                // system look and feel.
                if (OS.isUnix() && ! OS.isMacOsX()) {
                    lf = MotifLookAndFeelName;
                } else {
                    lf = UIManager.getSystemLookAndFeelClassName();
                }
                // If this throws, for example because the class cannot be loaded, the
                // cross-platform look and feel is tried next; only when that also fails is the
                // startup error shown and false returned.
                UIManager.setLookAndFeel(lf);
                ok = true;
            } catch (Exception e1) {
                try {
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                    ok = true;
                } catch (Exception e2) {
                    unexpectedStartupError();
                }
            }
        } catch (Exception e3) {
            // Reached only when the inner handler throws, that is, when unexpectedStartupError
            // itself fails; it is then called once more.
            unexpectedStartupError();
        }
        return ok;
    }

    public static void setBackgroundColor(Container mainContainer, Color backgroundColor) {
        // The container itself is coloured first; after that, only children of the listed types
        // are coloured and searched, so buttons, text fields and scroll panes keep their
        // background and their subtrees are not visited.
        mainContainer.setBackground(backgroundColor);
        for (int i = 0; i < mainContainer.getComponentCount(); i++) {
            Component subComponent = mainContainer.getComponent(i);
            if (subComponent instanceof JPanel
                    || subComponent instanceof JFrame
                    || subComponent instanceof JLabel
                    || subComponent instanceof JProgressBar
                    || subComponent instanceof JScrollBar
                    || subComponent instanceof JPopupMenu
                    || subComponent instanceof Border) {

                // Each listed Swing class is a Container, so this cast holds for them.
                setBackgroundColor((Container)subComponent, backgroundColor);
            }
        }
    }

    /**
     * Sets the text colour of the labels, check boxes, radio buttons and read-only text in the
     * component's tree, and the background colour as setBackgroundColor does and behind the
     * read-only text and in scroll panes. A null colour is left as it is. For a window the content
     * pane's tree is coloured.
     */
    public static void setColors(Component c, Color textColor, Color backgroundColor) {
        // A window's own background is left alone; colouring starts at its content pane.
        if (c instanceof RootPaneContainer) {
            c = ((RootPaneContainer)c).getContentPane();
        }
        if (backgroundColor != null && c instanceof Container) {
            setBackgroundColor((Container)c, backgroundColor);
        }
        // Runs even when backgroundColor is null, because setTextColors checks each colour on its
        // own.
        setTextColors(c, textColor, backgroundColor);
    }

    /**
     * Makes the component and the panels, labels, scroll panes, check boxes, radio buttons and
     * read-only text in its tree opaque or transparent. Buttons, lists, combo boxes, progress bars
     * and editable text keep their own setting. For a window the root pane's tree is changed.
     */
    public static void setOpaque(Component c, boolean opaque) {
        // Uses the root pane, not the content pane as setColors does, so the layered pane and
        // glass pane are changed as well.
        if (c instanceof RootPaneContainer) {
            c = ((RootPaneContainer)c).getRootPane();
        }
        // Editable text, buttons, lists, combo boxes and progress bars keep their own setting,
        // while read-only text is changed.
        if (c instanceof JComponent && !(c instanceof JButton || c instanceof JList
                || c instanceof JComboBox || c instanceof JProgressBar
                || (c instanceof JTextComponent && ((JTextComponent)c).isEditable()))) {
            ((JComponent)c).setOpaque(opaque);
        }
        // The children of buttons, lists and progress bars are still visited; only the insides of
        // a combo box are skipped.
        if (c instanceof Container && !(c instanceof JComboBox)) {
            Container container = (Container)c;
            for (int i = 0; i < container.getComponentCount(); i++) {
                setOpaque(container.getComponent(i), opaque);
            }
        }
    }

    private static void setTextColors(Component c, Color textColor, Color backgroundColor) {
        // Read-only text is coloured like a label; editable text keeps its colours.
        boolean readOnlyText = (c instanceof JTextComponent && !((JTextComponent)c).isEditable());
        if (textColor != null && (c instanceof JLabel || c instanceof JToggleButton || readOnlyText)) {
            c.setForeground(textColor);
        }
        // Scroll panes and viewports get the background here, because setBackgroundColor does not
        // colour them or descend into them.
        if (backgroundColor != null && (readOnlyText || c instanceof JScrollPane || c instanceof JViewport)) {
            c.setBackground(backgroundColor);
        }
        // Descends into every container, unlike setBackgroundColor, so text deep inside scroll
        // panes is reached.
        if (c instanceof Container) {
            Container container = (Container)c;
            for (int i = 0; i < container.getComponentCount(); i++) {
                setTextColors(container.getComponent(i), textColor, backgroundColor);
            }
        }
    }

    public static void update(Component c, int value) {
        // The primitive overloads box the value and cast both arguments, so the call resolves to
        // update(Object, Object).
        update((Object)c, (Object)new Integer(value));
    }

    public static void update(Object c, int value) {
        update(c, new Integer(value));
    }

    public static void update(Component c, boolean value) {
        update((Object)c, (Object)Boolean.valueOf(value));
    }

    public static void update(Object c, boolean value) {
        update(c, Boolean.valueOf(value));
    }

    public static void update(Component c, Object value) {
        update((Object)c, value);
    }

    public static void update(Object c, Object value) {
        // The UpdateComponent constructor does the work; the object itself is not kept.
        new UpdateComponent(c, value);
    }

    public static void adjustBounds(JFrame frame) {
        try {
            // Compares version strings as text: "1.5.0" and "11" sort at or above "1.4", "1.3.1"
            // sorts below. Any Exception or NoSuchMethodError is swallowed.
            String version = System.getProperty("java.version");
            if (version.compareTo("1.4") >= 0) {
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                // The usable desktop area reported by the graphics environment, which can be
                // smaller than the full screen.
                Rectangle bounds = ge.getMaximumWindowBounds();
                Rectangle frameBounds = frame.getBounds();
                // Moves the origin onto the screen, caps the size at the usable area, then shifts
                // left or up so the far edges fit. Example: usable width 1280 and a frame at x=900
                // with width 600 gives x=1280-600=680.
                if (frameBounds.x < 0)
                    frameBounds.x = 0;
                if (frameBounds.y < 0)
                    frameBounds.y = 0;
                if (frameBounds.width >= bounds.width)
                    frameBounds.width = bounds.width;
                if (frameBounds.height >= bounds.height)
                    frameBounds.height = bounds.height;
                if (frameBounds.x + frameBounds.width > bounds.width)
                    frameBounds.x = bounds.width - frameBounds.width;
                if (frameBounds.y + frameBounds.height > bounds.height)
                    frameBounds.y = bounds.height - frameBounds.height;
                frame.setBounds(frameBounds);
                // A frame whose size equals the usable area on both axes, whether after clamping
                // or from the start, is also maximised.
                if (frameBounds.width == bounds.width && frameBounds.height == bounds.height)
                    // Full screen
                    frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                frame.validate();
            }
        } catch (Exception e) {
            //empty
        } catch (NoSuchMethodError nsme) {
            //empty
        }
    }

    /**
     * Deferred with invokeLater, so the focus request and caret move run later on the EDT.
     */
    public static void setFocus(final Object field) {
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                setFieldFocus(field);
            }

            private final void setFieldFocus(Object field) {
                // A combo box focuses its editor component and puts the caret after the current
                // item, and a text field does the same with its text; a button just takes focus,
                // and any other type is ignored.
                if (field instanceof JComboBox) {
                    JComboBox comboBox = (JComboBox)field;
                    ComboBoxEditor editor = comboBox.getEditor();
                    JTextComponent component = (JTextComponent)editor.getEditorComponent();
                    int position = getEndPosition((String)editor.getItem());
                    component.requestFocusInWindow();
                    component.setCaretPosition(position);
                } else if (field instanceof JTextField) {
                    JTextField textField = (JTextField)field;
                    int position = getEndPosition(textField.getText());
                    textField.requestFocusInWindow();
                    textField.setCaretPosition(position);
                } else if (field instanceof JButton) {
                    JButton button = (JButton)field;
                    button.requestFocusInWindow();
                }
            }

            // Null text gives 0, which puts the caret at the start.
            private final int getEndPosition(String text) {
                int position = 0;
                if (text != null) {
                    position = text.length();
                }
                return position;
            }
        });
    }

    // Puts the label in a one-cell grid panel so it fills the available space.
    // Usage: centerLabel(myLabel);
    public static JPanel centerLabel(JLabel label) {
        JPanel panel = new JPanel();
        // A 1x1 GridLayout stretches the label to fill the whole panel; the label's own alignment
        // then places its text.
        panel.setLayout(new GridLayout(1, 1));
        panel.add(label);
        return panel;
    }

    // Walks up the parents to the enclosing JFrame; null if there is none.
    public static JFrame findJFrameParent(Container c) {
        Container jFrame;
        // Starts with c itself, so a JFrame passed in is returned as is; a null argument returns
        // null.
        for (jFrame = c; jFrame != null && ! (jFrame instanceof JFrame); jFrame = jFrame.getParent()) {
            ;
        }
        // The loop ends only on null or on a JFrame, so this cast holds.
        return (JFrame)jFrame;
    }

    // Usage: JFrame myJFrame = forceJFrameParent(this);
    public static JFrame forceJFrameParent(Container c) {
        Container jFrame = c;
        jFrame = findJFrameParent(jFrame);
        if (jFrame == null) {
            // The new frame is not shown and is not attached to c.
            jFrame = new JFrame();
        }
        return (JFrame)jFrame;
    }

    //////////////////////////////////////////////////
    // Space
    //////////////////////////////////////////////////

    // Usage: addBorder(myLabel, new LineBorder(Color.black, 1));
    public static JPanel addBorder(Component c, Border border) {
        JPanel panel = new JPanel();
        panel.setBorder(border);
        // Placing c in CENTER lets it fill the panel inside the border.
        panel.setLayout(new BorderLayout());
        panel.add(c, BorderLayout.CENTER);
        return panel;
    }

    public static JPanel addBevel(Component c, int style) {
        return addBorder(c, new BevelBorder(style));
    }

    public static JPanel addBeveledBorder(Component c) {
        // Ten pixels of padding inside a lowered bevel, whatever defaultMargin is.
        int BeveledMargin = 10;
        BevelBorder outerBorder = new BevelBorder(BevelBorder.LOWERED);
        Border innerBorder = new EmptyBorder(BeveledMargin, BeveledMargin, BeveledMargin, BeveledMargin);
        // The bevel sits on the outer panel and the padding on the inner one, so the padding lies
        // inside the bevel.
        JPanel outerPanel = new JPanel(new GridLayout(1, 1));
        outerPanel.setBorder(outerBorder);
        JPanel innerPanel = new JPanel(new GridLayout(1, 1));
        innerPanel.setBorder(innerBorder);
        innerPanel.add(c);
        outerPanel.add(innerPanel);
        return outerPanel;
    }

    public static JPanel addDoubleBevel(Component c, int style) {
        // Two nested panels with bevels of the same style give a doubled edge.
        JPanel panel = addBorder(c, new BevelBorder(style));
        return addBorder(panel, new BevelBorder(style));
    }

    public static JPanel addTitledBorder(Component c, String title, int titlePosition) {
        Border bevelBorder = new BevelBorder(BevelBorder.LOWERED);
        Border border;
        // A null title gives a plain lowered bevel. Otherwise the titlePosition argument is used
        // as the title's justification, and the title sits on the top edge.
        if (title != null) {
            border = new TitledBorder(bevelBorder, title, titlePosition, TitledBorder.TOP);
        } else {
            border = bevelBorder;
        }
        JPanel outerPanel = new JPanel(new GridLayout(1, 1));
        // A null title yields the name "nullBorder" through string concatenation.
        outerPanel.setName(title + "Border");
        outerPanel.setBorder(border);
        outerPanel.add(c);
        return outerPanel;
    }

    public static JPanel addMargin(Component c) {
        // Reads defaultMargin at call time; a later setDefaultMargin does not change borders
        // already made.
        return addBorder(c, getMarginBorder());
    }

    public static int getDefaultMargin() {
        return defaultMargin;
    }

    public static void setDefaultMargin(int m) {
        // Affects only margin borders made after this call.
        defaultMargin = m;
    }

    public static Border getMarginBorder() {
        return getMarginBorder(defaultMargin);
    }

    public static Border getMarginBorder(int margin) {
        return new EmptyBorder(margin, margin, margin, margin);
    }

    //////////////////////////////////////////////////
    // Threads
    //////////////////////////////////////////////////

    public static void paintNow(JComponent c) {
        // Paints the visible part at once, then, for a visible component, also toggles it through
        // forceRepaint so that Swing queues another repaint.
        c.paintImmediately(c.getVisibleRect());
        if (c.isVisible()) {
            forceRepaint(c);
        }
    }

    // Hides and disables the component, then restores its previous state to force a repaint.
    public static void forceRepaint(Component c) {
        // The state is saved first so the toggle puts it back exactly: a hidden component stays
        // hidden and a disabled one stays disabled.
        boolean enabled = c.isEnabled();
        boolean visible = c.isVisible();
        c.setVisible(false);
        c.setEnabled(false);
        if (visible) {
            c.setVisible(true);
        }
        if (enabled) {
            c.setEnabled(true);
        }
    }

    public static void redraw(Component c) {
        // The UiLayoutUtilitiesRedraw constructor does the work.
        new UiLayoutUtilitiesRedraw(c);
    }

    //////////////////////////////////////////////////
    // Positioning
    //////////////////////////////////////////////////

    public static void pack(JFrame frame) {
        // The first pack gives the frame real bounds for adjustBounds to clamp, and the frame is
        // packed again after that.
        frame.pack();
        try {
            adjustBounds(frame);
        } catch (Exception e) {
            // adjustBounds already swallows its own exceptions; this catch covers anything else.
            ErrorLog.getLog().write(e, "unable to adjust bounds");
        }
        frame.pack();
    }

    public static void centerOnScreen(Container c) {
        try {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Rectangle bounds = c.getBounds();
            if (bounds != null) {
                // Integer halving: a 1920x1080 screen and a 400x300 window give location (760,
                // 390). This uses the full screen size, not the usable area.
                c.setLocation((screenSize.width - bounds.width) / 2, (screenSize.height - bounds.height) / 2);
                repaintAll(c);
            }
        } catch (Exception e) {
            // debugging is false and nothing in the class changes it, so failures here pass
            // silently.
            if (debugging) {
                e.printStackTrace();
            }
        }
    }

    // Centers the component within its parent's bounds.
    public static void centerComponent(Component c) {
        try {
            Rectangle parentBounds = getParentBounds(c);
            Rectangle bounds = c.getBounds();
            // Example: a parent at (100, 50) sized 800x600 and a 200x100 child give (100+300,
            // 50+250) = (400, 300).
            c.setLocation(parentBounds.x + (parentBounds.width - bounds.width) / 2, parentBounds.y + (parentBounds.height - bounds.height) / 2);
            repaintAll(c);
        } catch (Exception e) {
            if (debugging) {
                e.printStackTrace();
            }
        }
    }

    public static Rectangle getParentBounds(Component c) {
        Rectangle bounds = null;
        try {
            if (c.getParent() != null) {
                // bounds() is the deprecated form of getBounds().
                bounds = c.getParent().bounds();
            }
            // Without a parent, use the whole screen
            if (bounds == null) {
                // Falls back to the screen size with its origin at (0, 0).
                bounds = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
            }
        } catch (Exception e) {
            if (debugging) {
                e.printStackTrace();
            }
        }
        // Null only when an exception was thrown before bounds was set.
        return bounds;
    }

    //////////////////////////////////////////////////
    // Popups
    //////////////////////////////////////////////////

    public static void unexpectedStartupError() {
        // setLookAndFeel calls this when no look and feel could be set.
        UiPopups.unexpectedStartupError();
    }

    //////////////////////////////////////////////////
    // Implementation details
    //////////////////////////////////////////////////

    private static boolean debugging = false;

    private final static void repaintAll(Component c) {
        if (c.isVisible()) {
            // Paints the component and its children straight away with its current Graphics, then
            // forceRepaint queues a normal repaint.
            c.paintAll(c.getGraphics());
            forceRepaint(c);
        }
    }
}
