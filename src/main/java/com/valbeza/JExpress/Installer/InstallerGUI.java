/*
 * Builds and shows the installer's main window around an InstallWizard, driven by an Installer
 * supplied through setUp, which must be called before configFrame. configFrame runs the whole
 * sequence. It applies decoration, and then init sets the look and feel and minimized icon, lays
 * out the panels, wires the close handler, starts the wizard and shows the frame. Any failure
 * along the way calls installer.exit(). The installImagePosition property and the install image
 * decide the layout: the wizard box sits beside a bevelled logo and marquee panel, or over the
 * image as a background. Decoration and image placement together decide which panels are opaque
 * and which receive the text and background colors.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GradientBackgroundPainter;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ImagePanel;
import com.valbeza.ui.LookAndFeel;
import com.valbeza.ui.Marquee;
import com.valbeza.ui.ProgressBarPainter;
import com.valbeza.ui.RepackWindow;
import com.valbeza.ui.TransparentBackground;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.Sort;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.plaf.nimbus.RoundedBorder;

final class InstallerGUI extends Object implements InstallPropertyNames, JExpressConstants {

    private static final boolean debugging = false;
    // reference objects
    private Installer installer = null;
    private JFrame jframe = null;
    /**
     * Read from the silentInstall property in setup. When true, the frame is never made visible,
     * and setup errors go to standard output or the log instead of dialogs.
     */
    private boolean silentInstall = false;
    private boolean decorateFrame = true;
    private InstallWizard installWizard = null;
    /**
     * Cached answer for showInstallButtonOnDirectoryPanel. It stays true until a wizard exists to
     * ask.
     */
    private boolean showInstallNowButton = true;
    private boolean createdTempDir = false;
    private String installImageFilename = null;
    private JPanel installerPanel = null;
    private JPanel mainPanel = null;
    private JPanel logoPanel = null;
    private JPanel wizardPanel = null;
    private Box wizardBox = null;
    private Marquee logoMarquee = null;
    /**
     * Both flags are computed in createInstallerPanel and then steer transparency in layoutFrame.
     * isOpaque exposes the first one to other code.
     */
    private boolean isOpaqueBackground = true;
    private boolean isImageInBackground = false;

    public InstallerGUI() {
        // The frame exists from construction so that configFrame can change its decoration before
        // anything makes it displayable.
        jframe = new JFrame();
    }

    /**
     * Must run before configFrame, because every later step logs through this installer and reads
     * its properties.
     */
    protected void setUp(Installer installer) {
        this.installer = installer;
    }

    public void configFrame(boolean decorateFrame) {
        this.decorateFrame = decorateFrame;
        jframe.setName("Installer JFrame");
        // Set Undecorated before initializing
        if (!this.decorateFrame) {
            // Swing only allows setUndecorated while the frame is not displayable, so this must
            // come before init packs or shows it.
            jframe.setUndecorated(true);
            installer.log("jframe is not decorated");
        }

        init();
    }

    protected void freeResources() {

        jframe.dispose();

    }

    protected boolean isOpaque() {
        return this.isOpaqueBackground;
    }

    protected JPanel getInstallerPanel() {
        return installerPanel;
    }

    protected JPanel getMainPanel() {
        return mainPanel;
    }

    protected JPanel getLogoPanel() {
        return logoPanel;
    }

    protected Marquee getMarquee() {
        return logoMarquee;
    }

    protected JPanel getWizardPanel() {
        return wizardPanel;
    }

    protected Box getWizardBox() {
        return wizardBox;
    }

    /**
    Update the Marquee's background image
     */
    protected void updateMarquee(Marquee marquee) {

        installer.log("updating marquee");

        // Stored even when no logo panel exists because there is no install image. In that case
        // getMarquee returns it, but nothing is redrawn.
        this.logoMarquee = marquee;

        // Get the logo panel, which displays the logo and contains the marquee
        // panel
        if (logoPanel != null) {

            // Remove the current marquee panel
            logoPanel.remove(0);

            // Add the new marquee panel
            logoPanel.add(logoMarquee.updatePanel(), BorderLayout.CENTER);

            // Redraw the logo panel
            UiLayoutUtilities.redraw(logoPanel);

        }

    }

    protected void repackWindow() {

        RepackWindow repack = new RepackWindow(jframe);
        repack.repack();

        installer.log("repacking installer's window");

    }

    protected void setInvisible() {
        makeInvisible();
    }

    protected void setVisible(boolean visible) {

        if (visible) {
            makeVisible();
        } else {
            makeInvisible();
        }

    }

    /**
     * Returns true until the wizard has been created. After that, each call refreshes the cached
     * value from the wizard.
     */
    protected boolean showInstallButtonOnDirectoryPanel() {
        if (installWizard != null) {
            showInstallNowButton = installWizard.showInstallButtonOnDirectoryPanel();
        }
        return showInstallNowButton;
    }

    // =======================================================
    // Private Methods
    // =======================================================
    private void init() {

        // Keeps the frame hidden while it is configured and laid out, so a half-built window is
        // never shown.
        makeInvisible();

        // setup catches its own errors and reports them as false. The later steps can throw, and
        // the catch below turns any exception into the same false result.
        boolean setup = setup();

        if (setup) {
            try {
                layoutFrame();
                setupListeners();
                startWizard();
                // Shown last, after the wizard has started. In a silent install this does nothing.
                makeVisible();
            } catch (Exception e) {
                setup = false;
                installer.logError(e);
            }
        }

        if (setup == false) {
            // Any failure in setup or in the layout sequence ends the installer rather than
            // leaving a partial window.
            installer.exit();
        }

    }

    private boolean setup() {

        boolean ok;
        // Read first because it decides how the errors below are reported.
        silentInstall = installer.getBooleanProperty("silentInstall", false);

        try {

            // The look and feel is set first
            setLookAndFeel();


            setMinimizedIcon();

            installer.log("Configured the installer");

            ok = true;      // everything worked

        } catch (Throwable t) {
            ok = false;

            if (t instanceof NoClassDefFoundError) {

                // A missing class is reported on standard output in a silent install and in a
                // dialog otherwise. Other failures show a dialog only when not silent, and both
                // kinds are logged.
                if (silentInstall) {
                    System.out.println("Missing class. See errors.log for more details");
                } else {
                    UserNotices notices = new UserNotices();
                    notices.awtNoteError("Missing class. See errors.log for more details");
                }
                installer.logError(t);

            } else {

                if (silentInstall == false) {
                    UserNotices notices = new UserNotices();
                    notices.awtNoteError("Unable to start installer. See errors.log for more details");
                }
                installer.logError(t);
            }

        }

        installer.log("set up ok: " + ok);

        return ok;
    }

    private void startWizard() {

        installer.log("starting wizard");

        // Open the wizard
        installWizard.startWizard();

    }

    private void layoutFrame() {

        installer.log("creating frame");

        // Create install panels
        createInstallerPanel();

        // A background image is wrapped in TransparentBackground tied to the frame. Otherwise a
        // plain BorderLayout panel holds the installer panel at the content pane's center.
        if (this.isImageInBackground) {
            // Wrap the installer panel in a TransparentBackground panel
            TransparentBackground transparent = new TransparentBackground(jframe);
            transparent.setLayout(new BorderLayout());
            transparent.add(BorderLayout.CENTER, getInstallerPanel());

            // Set the transparent panel into the frame's content pane.
            jframe.getContentPane().add(BorderLayout.CENTER, transparent);

        } else {
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.add(BorderLayout.CENTER, getInstallerPanel());
            jframe.getContentPane().add(BorderLayout.CENTER, panel);
        }

        // Runs after the panels exist, because an undecorated frame colors mainPanel, which
        // createInstallerPanel sets.
        setColors();

        // A null language makes the equals call below throw, which init catches and turns into an
        // exit.
        String language = installer.getLanguage();

        // No frame title for non-latin languages
        if (language.equals(Locale.JAPANESE.getLanguage())
                || language.equals(Locale.KOREAN.getLanguage())
                || language.equals(Locale.CHINESE.getLanguage())
                || language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
                || language.equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {

            installer.log("no title; non-latin language: " + language);

        } else {

            jframe.setTitle(getTitle());

        }

        // With a background image or an undecorated frame, make the wizard and
        // its children transparent; otherwise make the whole frame transparent
        // if the background isn't opaque.
        if (isImageInBackground || !decorateFrame) {
            // Set the wizard and any components which would block the image transparent
            UiLayoutUtilities.setOpaque(wizardBox, false);
            jframe.getRootPane().setOpaque(false);
            installer.log("set wizard box and its children transparent");
        } else if (!isOpaqueBackground) {
            // Set the entire frame transparent
            UiLayoutUtilities.setOpaque(jframe, false);
            jframe.getRootPane().setOpaque(false);
            installer.log("set installer panel transparent");
        }

        // Packing sizes the frame from the preferred sizes set earlier, including the logo panel's
        // fixed size. The bounds are then adjusted and locked against resizing.
        jframe.pack();

        UiLayoutUtilities.adjustBounds(jframe);

        jframe.setResizable(false);

        // Reapplies the look and feel to every component now in the frame, before the frame is
        // centered.
        SwingUtilities.updateComponentTreeUI(jframe);
        UiLayoutUtilities.centerOnScreen(jframe);

        // Runs after layout and before init calls startWizard.
        installWizard.restoreWizardDefaults();
    }

    private void setupListeners() {

        // Closing then goes only through InstallerWindow, which cancels the wizard instead of the
        // frame closing itself.
        jframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        InstallerWindow window = new InstallerWindow();
        jframe.addWindowListener(window);

    }

    private void makeVisible() {
        if (!silentInstall) {
            jframe.setVisible(true);
            installer.log("Make installer visible");
        }
    }

    private void makeInvisible() {
        jframe.setVisible(false);
    }

    private void createInstallerPanel() {

        installer.log("Creating panels");

        // Built first because every layout below places the wizard box. This call also creates
        // installWizard.
        wizardBox = createWizardBox();

        // Defaults to West. Only Background, West, North, East and South arrange anything in
        // createPanel.
        String panePosition = installer.getProperty("installImagePosition",
                "West");

        // The image is only in the background if the position is background
        // and an image filename is set.
        this.isImageInBackground = panePosition.equals("Background")
                && installer.getImageFilename() != null;
        // Worked example: a decorated frame is always opaque. Undecorated with position Background
        // and an image gives false. Undecorated with West and an image gives true. Undecorated
        // with no image gives false.
        this.isOpaqueBackground = decorateFrame || (!isImageInBackground && installer.getImageFilename() != null);

        installer.log("Image is in background: " + isImageInBackground);
        installer.log("Background is opaque: " + isOpaqueBackground);

        // createPanel may also set logoPanel and logoMarquee as a side effect.
        JPanel panePanel = createPanel(panePosition);

        // Taken for a background image or a transparent background. Otherwise the pane panel goes
        // inside an installer panel with a margin border.
        if (isImageInBackground || !isOpaqueBackground) {

            if (decorateFrame) {
                // A decorated frame uses the pane panel as the InstallerPanel
                installerPanel = panePanel;
            } else {
                // For an undecorated frame, place the MainPanel in a separate
                // InstallerPanel with rounded corners.
                mainPanel = panePanel;
                mainPanel.setName("MainPanel");
                installerPanel = createInstallerPanelBase();

                if (!LookAndFeel.getActiveLookAndFeel().equals("Synth")) {
                    installerPanel.setBorder(new RoundedBorder());
                }

                installerPanel.add(mainPanel);

                installer.log("rounding corners for undecorated frame");
            }

            if (installerPanel.getBackground() != null) {
                installer.log("installer panel background color: " + installerPanel.getBackground().toString());
            }

        } else {

            // Create an InstallerPanel to insure consistent margins
            // and set the MainPanel which contains the pane panel
            // as a component of the InstallerPanel.
            mainPanel = panePanel;
            mainPanel.setName("MainPanel");
            installerPanel = createInstallerPanelBase();
            installerPanel.setBorder(UiLayoutUtilities.getMarginBorder());
            installerPanel.add(mainPanel);

        }

        installerPanel.setName("InstallerPanel");

    }

    /**
     * Returns a GridBag panel holding the logo and wizard box in the order the position names. For
     * Background with an image, it returns a panel from ImagePanel that draws the image behind the
     * wizard box at offset 0,0.
     */
    private JPanel createPanel(String startLocation) {

        JPanel panel = new JPanel();

        GridBagControl gb = new GridBagControl(panel);

        GridBagConstraints wizConstraints = getWizConstraints(gb);

        // Display the install image in the background behind the wizard
        if (startLocation.equals("Background")) {
            installer.log("background image");

            if (installer.getImageFilename() == null) {
                // Without an image, Background falls back to the wizard box alone in the grid.
                gb.add(wizConstraints, wizardBox);
            } else {
                // Create the button icons,
                ButtonsIcons bi = new ButtonsIcons();
                ImageIcon image = bi.getIcon(installer.getImageFilename());

                // and display the background image in the panel
                panel = ImagePanel.wrapInBackgroundImage(wizardBox,
                        image,
                        0,
                        0);
                installer.log("Image width is " + image.getIconWidth());
                installer.log("Image height is " + image.getIconHeight());
            }

        } else {

            // Null when there is no install image. In that case each position below adds only the
            // wizard box, with no spacer.
            JPanel imagePanel = createLogoPanel();

            // Arrange the panes as specified.
            // The wizardPanel resides in the WizardBox.
            if (startLocation.equals("West")) {

                if (imagePanel != null) {
                    gb.add(imagePanel);
                    gb.addBlankCell();
                }

                gb.add(wizConstraints, wizardBox);

            } else if (startLocation.equals("North")) {

                if (imagePanel != null) {
                    gb.add(imagePanel);
                    gb.addBlankRow();
                }

                gb.add(wizConstraints, wizardBox);

            } else if (startLocation.equals("East")) {

                gb.add(wizConstraints, wizardBox);

                if (imagePanel != null) {
                    gb.addBlankCell();
                    gb.add(imagePanel);
                }

            } else if (startLocation.equals("South")) {

                gb.add(wizConstraints, wizardBox);

                if (imagePanel != null) {
                    gb.addBlankRow();
                    gb.add(imagePanel);
                }

            } else {
                // Any other position is only logged, and the returned panel holds neither the
                // wizard box nor the logo.
                installer.log("image position: " + startLocation);
            }

        }

        return panel;

    }

    /**
     * A transparent BorderLayout panel, so only its child and its border paint.
     */
    private JPanel createInstallerPanelBase() {

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BorderLayout());

        return panel;

    }

    private Box createWizardBox() {

        // The vertical box holds only wizardPanel, which holds the wizard at its center.
        Box box = Box.createVerticalBox();
        box.setName("WizardBox");

        // Create a panel to contain the installWizard
        wizardPanel = new JPanel();
        wizardPanel.setName("WizardPanel");
        wizardPanel.setLayout(new BorderLayout());

        // Add the wizard pane / installer to the dialog
        installer.log("Instantiating wizard panels");
        installWizard = new InstallWizard(installer);
        installWizard.setName("InstallWizard");
        // Silence is passed only when true, and before buildWizard is called. Otherwise the wizard
        // keeps its own default.
        if (silentInstall) {
            installWizard.setSilent(silentInstall);
        }

        installWizard.buildWizard();

        installer.log("Done instantiating and building wizard panels");

        wizardPanel.add(installWizard, BorderLayout.CENTER);

        box.add(wizardPanel);

        return box;

    }

    /**
     * Returns null and leaves logoPanel and logoMarquee untouched when there is no install image.
     * Otherwise it sets both fields, which getLogoPanel, getMarquee and updateMarquee then use.
     */
    private JPanel createLogoPanel() {
        JPanel imagePanel = null;

        // Display the image
        String imageFilename = installer.getImageFilename();
        if (imageFilename == null) {

            installer.log("logo panel and marquee unavailable because no image");

        } else {

            installer.log("imageIconFilename: " + imageFilename);

            logoPanel = new JPanel();
            logoPanel.setName("LogoPanel");
            logoPanel.setLayout(new BorderLayout());

            // LogoPanel is going to contain the
            // Marquee panel

            // Create the marquee and create its marquee panel
            installer.log("Creating marquee");

            logoMarquee = new Marquee();
            logoMarquee.setName("Marquee");

            installer.log("Finished creating marquee");

            // Set the marquee's background image
            logoMarquee.setBackgroundFilename(imageFilename);

            // Add the marquee panel to the logopanel
            logoPanel.add(logoMarquee.getPanel(), BorderLayout.CENTER);

            installer.log("Added marquee to logo panel");

            // Get the image's dimensions and
            //  set the logo panel's sizes to the same dimensions
            Dimension dimension = new Dimension();
            ButtonsIcons bi = new ButtonsIcons();
            ImageIcon imageIcon = bi.getIcon(imageFilename);

            // The struts, image-width wide at the top and image-height tall at the left, plus
            // equal preferred, minimum and maximum sizes, hold the panel at the image's size. A
            // 400 by 300 image gives a fixed 400 by 300 panel. If the icon is null, the size stays
            // 0 by 0.
            if (imageIcon != null) {
                logoPanel.add(Box.createHorizontalStrut(imageIcon.getIconWidth()), BorderLayout.NORTH);
                logoPanel.add(Box.createVerticalStrut(imageIcon.getIconHeight()), BorderLayout.WEST);
                dimension.height = imageIcon.getIconHeight();
                dimension.width = imageIcon.getIconWidth();
                installer.log("Image width is " + imageIcon.getIconWidth());
                installer.log("Image height is " + imageIcon.getIconHeight());

            }

            logoPanel.setPreferredSize(dimension);
            logoPanel.setMinimumSize(dimension);
            logoPanel.setMaximumSize(dimension);

            installer.log("Added struts to logo panel");

            // Add a double bevel to the logo panel
            JPanel etchedPanel = UiLayoutUtilities.addDoubleBevel(logoPanel, 1);

            etchedPanel.setName("BevelPanel");

            imagePanel = new JPanel();
            imagePanel.setName("ImagePanel");
            imagePanel.setLayout(new BorderLayout());
            imagePanel.add(etchedPanel, BorderLayout.CENTER);

            installer.log("Added double bevel to logo panel");

        }

        return imagePanel;

    }

    /**
     * Full fill with weights of 1.0 lets the wizard box take all spare grid space, while the logo
     * keeps its fixed size.
     */
    private GridBagConstraints getWizConstraints(GridBagControl gb) {

        GridBagConstraints constraints = gb.getConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;

        return constraints;
    }

    private void setColors() {

        Color textColor = installer.getTextColor();
        Color backgroundColor = installer.getBackgroundColor();

        // Set the background color of the main frame
        if (decorateFrame) {
            UiLayoutUtilities.setColors(jframe, textColor, backgroundColor);
        } else {
            UiLayoutUtilities.setColors(mainPanel, textColor, backgroundColor);
        }

    }

    private void setMinimizedIcon() {

        // Failures here are logged but do not make setup fail.
        try {

            String filename = installer.getImageFilename("minimizedImageFilename");

            if (filename == null) {
                installer.log("no image defined so no minimized icon set");
            } else {
                LookAndFeel.setMinimizedIcon(jframe, filename);
                installer.log("set minimized image: " + filename);
            }

        } catch (Exception e) {
            installer.logError(e);
        }

    }

    private void setLookAndFeel() {

        // With no lookAndFeelInterface property, the equals call throws NullPointerException, and
        // the catch turns that into the default LookAndFeel.set().
        String installerLookAndFeelFormat = installer.getProperty("lookAndFeelInterface");
        String theme = installer.getProperty("lafTheme");

        try {

            installer.log("look and feel: " + installerLookAndFeelFormat);

            // Synth, and Nimbus with a theme other than Default, are set relative to this class.
            // Other Nimbus cases use Native. Formats with a supported theme pass the theme before
            // Native.
            if (installerLookAndFeelFormat.equals("Synth")) {
                LookAndFeel.set(installerLookAndFeelFormat, InstallerGUI.class);

            } else if (installerLookAndFeelFormat.equals("Nimbus")) {

                if (theme != null && !theme.equals("Default")) {
                    LookAndFeel.set(installerLookAndFeelFormat, InstallerGUI.class);
                } else {
                    LookAndFeel.set(installerLookAndFeelFormat, "Native");
                }

            } else if (theme != null && LookAndFeel.lafSupportsThemes(installerLookAndFeelFormat)) {
                LookAndFeel.set(installerLookAndFeelFormat, theme, "Native");
            } else {
                LookAndFeel.set(installerLookAndFeelFormat, "Native");
            }

        } catch (Exception e) {
            installer.logError(e);
            LookAndFeel.set();
        }

    }

    /**
     * Logs each descendant's opacity depth first, children before their parent, naming each by its
     * component name or else its class name.
     */
    private void logOpaqueComponents(Container container) {

        Component[] components = container.getComponents();

        for (int i = 0; i < components.length; i++) {

            try {
                Container component = (Container) components[i];
                if (component.getComponentCount() > 0) {
                    logOpaqueComponents((JComponent) component);
                }
            } catch (Exception e) {
            }

        }

        String name = container.getName();

        if (name == null
                || name.length() <= 0) {

            name = container.getClass().getName();

        }

        if (name == null) {
            name = "Unnamed component";
        }

        installer.log(name + " opaque: " + container.isOpaque());

    }

    /**
     * Defaults to Installer. A non-empty packageName gives the localized InstallerTitle formatted
     * with that name.
     */
    private String getTitle() {

        String title = "Installer";
        String packageName = installer.getProperty("packageName", "");

        if (packageName != null
                && packageName.length() > 0) {

            title = Localize.strings().getString("InstallerTitle", packageName);

        } else {

            Vector properties = new Vector();

            Sort.list(properties);

        }

        return title;

    }

    private void addPainters() {

        GradientBackgroundPainter gradientPainter = new GradientBackgroundPainter();

        ProgressBarPainter progressBarPainter = new ProgressBarPainter();

    }

// Nested classes
// ==========================================================
    private class InstallerWindow extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent event) {
            Object source = event.getSource();
            // Because the frame does nothing on close, a close request from the installer's frame
            // is turned into a wizard cancel here.
            if (source == InstallerGUI.this
                    || (jframe != null && source == jframe)) {
                installer.log("user clicked close button");
                installWizard.cancel();
            }

        }
    }
}
