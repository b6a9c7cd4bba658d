/*
 * Undecorated window that paints an optional background image with lines of text, an optional
 * centered bottom line and an optional close button. Setters only store values and log them;
 * getPanel builds a BorderLayout panel with a MainTextPanel in the center and, when a close label
 * is set, a button panel to the south, and showWindow installs that panel, packs and shows the
 * window. updatePanel reapplies changed settings to the panel getPanel built, swapping the button
 * panel, so it must come after getPanel. With an image, MainTextPanel's preferred size, and so the
 * packed window, follows the image size.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * Marquee window that displays text on a marquee-sized window,
 * with optional background image.
 */
@SuppressWarnings("serial")
public class Marquee extends JWindow
{
    /**
     * Static, so every marquee writes to the same Log, created on the first message by
     * startLogging.
     */
    private static Log log = null;

    private String fontName = new JLabel().getName();
    private int fontSize = 0;
    private String backgroundFilename = null;
    private Color backgroundColor = null;
    private Color textColor = Color.black;
    /**
     * Text lines, each cast to String when painted or measured; the first line is drawn centered
     * and the rest at the left margin. The list is kept by reference, so painting sees later
     * changes to it.
     */
    private List text = null;
    /**
     * Margins in pixels around the text area; the top margin is also the baseline of the first
     * line.
     */
    private int topMargin = 25;
    private int bottomMargin = 25;
    private int leftMargin = 10;
    private int rightMargin = 10;
    private String bottomText = null;
    private JButton closeButton = null;
    private String closeLabel = null;
    private String closeTip = null;
    /**
     * When set, the close button becomes the root pane's default button, so Enter activates it,
     * and it asks for focus.
     */
    private boolean setDefaultButton = false;
    /**
     * Number of children added to marqueePanel; the button panel, when present, is the last child,
     * at marqueeIndex - 1.
     */
    private int marqueeIndex = 0;
    private JPanel marqueePanel;
    private MainTextPanel mainPanel;
    private JPanel buttonPanel;

    private boolean debugging = false;

    public Marquee()
    {
    }

    public void showWindow()
    {
        logMessage("showing marquee");

        setContentPane(getPanel());
        pack();
        setVisible(true);
    }

    /**
     * Builds a new panel with the marquee's content.
     */
    public JPanel getPanel()
    {
        // Starts a fresh panel, so the child count restarts at zero.
        marqueeIndex = 0;
        marqueePanel = new JPanel(new BorderLayout());
        setComponentBackground(marqueePanel);

        mainPanel = new MainTextPanel();
        marqueePanel.add(mainPanel, BorderLayout.CENTER);
        marqueeIndex++;

        buttonPanel = getButtonPanel();
        if (buttonPanel != null)
        {
            marqueePanel.add(buttonPanel, BorderLayout.SOUTH);
            marqueeIndex++;
        }

        logMessage("got marquee");

        return marqueePanel;
    }

    public JPanel updatePanel()
    {
        JPanel bp;

        // Reuses marqueePanel and mainPanel from getPanel; before getPanel, mainPanel is null and
        // this throws NullPointerException.
        setComponentBackground(marqueePanel);

        mainPanel.setup();

        // The new button panel is built before the old one is removed; if the close label is now
        // null, bp is null and the window is left with no button.
        bp = getButtonPanel();
        if (buttonPanel != null)
        {
            // Example: with the main panel and a button panel there are two children, so index 1
            // is removed and the count drops to 1.
            marqueePanel.remove(marqueeIndex-1);
            marqueeIndex--;
            buttonPanel = null;
        }

        if (bp != null)
        {
            buttonPanel = bp;
            marqueePanel.add(buttonPanel, BorderLayout.SOUTH);
            marqueeIndex++;
        }

        logMessage("updated marquee");

        return marqueePanel;
    }

    public void exit()
    {
        dispose();
    }

    /**
     * Null until a button panel has been built with a close label; each build replaces it with a
     * new button.
     */
    public JButton getCloseButton()
    {
        return closeButton;
    }

    public void setBackgroundFilename(String filename)
    {
        backgroundFilename = filename;

        logMessage("setBackgroundFilename: " + backgroundFilename);
    }

    public void setBackgroundColor(Color color)
    {
        backgroundColor = color;

        logMessage("setBackgroundColor: " + backgroundColor);
    }

    /**
     * Only stores the list; the widest-line width used for layout is recomputed at the next
     * getPanel or updatePanel.
     */
    public void setText(List text)
    {
        this.text = text;

        int size = 0;
        if (this.text != null)
        {
            size = this.text.size();
        }

        logMessage("set text size: " + size);
    }

    public void setTextColor(Color color)
    {
        textColor = color;

        logMessage("setTextColor: " + textColor);
    }

    public void setFontName(String name)
    {
        fontName = name;

        logMessage("setFontName: " + fontName);
    }

    public void setFontSize(int size)
    {
        fontSize = size;

        logMessage("setFontSize: " + fontSize);
    }

    public void setBottomText(String text)
    {
        bottomText = text;

        logMessage("setBottomText: " + bottomText);
    }

    public void setTopMargin(int size)
    {
        topMargin = size;

        logMessage("setTopMargin: " + topMargin);
    }

    public void setBottomMargin(int size)
    {
        bottomMargin = size;

        logMessage("setBottomMargin: " + bottomMargin);
    }

    public void setLeftMargin(int size)
    {
        leftMargin = size;

        logMessage("setLeftMargin: " + leftMargin);
    }

    public void setRightMargin(int size)
    {
        rightMargin = size;

        logMessage("setRightMargin: " + rightMargin);
    }

    public void setCloseLabel(String label)
    {
        closeLabel = label;

        logMessage("setCloseLabel: " + closeLabel);
    }

    public void setCloseTip(String tip)
    {
        closeTip = tip;

        logMessage("setCloseTip: " + closeTip);
    }

    public void setDefaultButton(boolean flag)
    {
        setDefaultButton = flag;

        logMessage("setDefaultButton: " + setDefaultButton);
    }

    /**
     * Returns null when no close label is set. Glue before the button pushes it to the right end
     * of the box.
     */
    private JPanel getButtonPanel()
    {
        Box buttonBox;
        JPanel buttonPanel = null;

        if (closeLabel != null)
        {
            buttonBox = Box.createHorizontalBox();
            buttonBox.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
            closeButton = new JButton(closeLabel);
            closeButton.setName("CloseButton");
            buttonBox.add(closeButton);
            closeButton.addActionListener(new ButtonAction());
            setComponentBackground(closeButton);

            if (closeTip != null)
            {
                closeButton.setToolTipText(closeTip);
            }

            buttonPanel = new JPanel();
            setComponentBackground(buttonPanel);
            buttonPanel.add(buttonBox);

            if (setDefaultButton)
            {
                getRootPane().setDefaultButton(closeButton);
                closeButton.requestFocusInWindow();
            }
        }

        return buttonPanel;
    }

    /**
     * A null background color leaves the component's own background.
     */
    private void setComponentBackground(JComponent c)
    {
        if (backgroundColor != null)
        {
            c.setBackground(backgroundColor);
        }
    }

    /**
     * Also echoes the message to standard output when debugging is on.
     */
    private void logMessage(String msg)
    {
        startLogging();
        log.write(msg);
        debug(msg);
    }

    private void logException(Exception ex)
    {
        startLogging();
        log.write(ex);
        if (debugging)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The log is switched on explicitly only in debugging mode.
     */
    private void startLogging()
    {
        if (log == null)
        {
            log = new Log("marquee");
            if (debugging)
            {
                log.setLogging(true);
            }
        }
    }

    private void debug(String msg)
    {
        if (debugging)
        {
            System.out.println(msg);
        }
    }

    //-----------------------------------------------------------------------------------------
    private class MainTextPanel extends JComponent
    {
        private ImageIcon imageIcon;
        /**
         * Widest text line in pixels under the component font, set by calculateMaxWidth; paintText
         * centers a region that wide plus the side margins.
         */
        private int maxTextWidth = 0;

        public MainTextPanel()
        {
            logMessage("instantiating MainTextPanel");

            setup();
        }

        @Override
        public void paintComponent(Graphics g)
        {
            FontMetrics fm;

            // paint the background first, then the text over it
            g.setColor(textColor);
            fm = g.getFontMetrics();

            if (imageIcon != null)
            {
                imageIcon.paintIcon(this, g, 1, 1);
            }

            if (bottomText != null)
            {
                // kludgey, should be alignment
                g.drawString(bottomText, (getWidth() - fm.stringWidth(bottomText)) / 2, getHeight() - 5);
            }

            // Null or empty text leaves only the image and bottom text.
            if (text != null && text.size() > 0)
            {
                paintText(g, fm);
            }

            logMessage("painted component");
        }

        @Override
        public Dimension getPreferredSize()
        {
            // Example: a 300 by 100 image gives a preferred size of 301 by 101.
            Dimension d = null;
            if (imageIcon == null)
            {
                d = super.getPreferredSize();
            }
            else
            {
                // the icon is painted at a 1 pixel offset
                d = new Dimension(1 + imageIcon.getIconWidth(), 1 + imageIcon.getIconHeight());
            }
            return d;
        }

        private void paintText(Graphics g, FontMetrics fm)
        {
            Graphics tg;
            int line, x, y, width, height, max;
            String textLine;

            try
            {
                width = maxTextWidth + leftMargin + rightMargin;
                height = getHeight() + topMargin + bottomMargin;
                x = (getWidth() - width) / 2;
                y = topMargin;

                logMessage("text area: x:" + x + " y:" + topMargin + " w:" + width + " h:" + height);

                // Drawing through tg is translated to the region and clipped to it, so the x and y
                // used below are relative to the region.
                tg = g.create(x, topMargin, width, height);

                line = 0;
                y = topMargin;
                height = fm.getHeight();
                // Only lines that fit between the margins are drawn: a 200-pixel panel with
                // margins of 25 and 25 and a 15-pixel line height allows 150 / 15 = 10 lines, so a
                // 12-line list shows its first 10.
                max = Math.min(text.size(), (getHeight() - topMargin - bottomMargin) / height);

                for (textLine = null; line < max; ++line)
                {
                    textLine = (String) text.get(line);
                    if (line == 0)
                    {
                        // center first text line
                        x = (width - (leftMargin + fm.stringWidth(textLine))) / 2;
                        tg.drawString(textLine, x, y);
                        y += fm.getHeight();
                    }
                    else
                    {
                        // Later lines start at the left margin, each one line height below the
                        // previous one.
                        tg.drawString((String) text.get(line), leftMargin, y);
                        y += fm.getHeight();
                    }
                }

                logMessage("painted " + line + " text lines");
            }
            catch (Exception ex)
            {
                // Any failure, such as a list element that is not a String, is logged and stops
                // the remaining lines of this paint without propagating.
                logException(ex);
            }
        }

        /**
         * Called by the constructor and by updatePanel, so the image, font, color and width follow
         * the current settings.
         */
        public void setup()
        {
            ButtonsIcons icons = new ButtonsIcons();
            boolean gotIcon;

            imageIcon = icons.getIcon(backgroundFilename);

            gotIcon = imageIcon != null;
            logMessage("got " + backgroundFilename + ": " + gotIcon);

            // Fonts.Big is set before measuring, so calculateMaxWidth measures with it.
            setFont(Fonts.Big);
            setForeground(textColor);

            if (text != null && text.size() > 0)
            {
                calculateMaxWidth();
            }
            else
            {
                logMessage("no main text to display");
            }
        }

        private void calculateMaxWidth()
        {
            FontMetrics fm;

            fm = getFontMetrics(getFont());

            maxTextWidth = 0;
            for (String s : (List<String>) text)
            {
                maxTextWidth = Math.max(maxTextWidth, fm.stringWidth(s));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    private class MainHtmlPanel extends JComponent
    {
        private ImageIcon imageIcon;

        public MainHtmlPanel()
        {
            logMessage("instantiating MainHtmlPanel");

            setup();
        }

        @Override
        public void paintComponent(Graphics g)
        {
            FontMetrics fm;

            g.setColor(textColor);
            fm = g.getFontMetrics();

            if (imageIcon != null)
            {
                imageIcon.paintIcon(this, g, 1, 1);
            }

            if (text != null && text.size() > 0)
            {
            }

            logMessage("painted component");
        }

        @Override
        public Dimension getPreferredSize()
        {
            Dimension d = null;
            if (imageIcon == null)
            {
                d = super.getPreferredSize();
            }
            else
            {
                // the icon is painted at a 1 pixel offset
                d = new Dimension(1 + imageIcon.getIconWidth(), 1 + imageIcon.getIconHeight());
            }
            return d;
        }

        public void setup()
        {
            ButtonsIcons icons = new ButtonsIcons();
            boolean gotIcon;

            imageIcon = icons.getIcon(backgroundFilename);

            gotIcon = imageIcon != null;
            logMessage("got " + backgroundFilename + ": " + gotIcon);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    private class ButtonAction implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
            // Disposes the window and then logs the click.
            if (ae.getSource() == closeButton)
            {
                exit();
                logMessage("close button clicked");
            }
        }
    }
}
