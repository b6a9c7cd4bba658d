package com.valbeza.ui;

import com.valbeza.io.Log;

import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;
import javax.swing.plaf.synth.SynthLookAndFeel;

/**
 * Chooses the Swing look and feel by the names the installer and updater settings use:
 * "Native", "Metal", "Nimbus", "Motif", "GTK", "Windows", "NimROD" or a class name, and "Synth"
 * with a theme file.
 */
public class LookAndFeel {

    private static final Log log = new Log("lookandfeel");

    /**
     * Sets the default look and feel, the cross-platform one.
     */
    public static void set() {
        try {
            // If the cross-platform look and feel cannot be set, the failure is only logged and
            // the current look and feel stays.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            log.write(e);
        }
    }

    /**
     * Sets the named look and feel. If it cannot be set, the fallback name is tried, and then the
     * default.
     */
    public static void set(String name, String fallbackName) {
        set(name, null, fallbackName);
    }

    /**
     * Sets the named look and feel with the named theme, for look and feels that have themes.
     * If it cannot be set, the fallback name is tried, and then the default.
     */
    public static void set(String name, String theme, String fallbackName) {
        try {
            // The theme counts only for Metal, and it is set before setLookAndFeel so that
            // installing Metal picks it up. Theme names other than Ocean, Steel and Default leave
            // Metal's current theme as it is.
            if (theme != null && "Metal".equals(name)) {
                if (theme.equals("Ocean")) {
                    MetalLookAndFeel.setCurrentTheme(new OceanTheme());
                } else if (theme.equals("Steel") || theme.equals("Default")) {
                    MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
                }
            }
            UIManager.setLookAndFeel(getClassName(name));
        } catch (Exception e) {
            log.write("unable to set look and feel " + name + ": " + e);
            try {
                // The fallback is set without a theme. A null fallback name maps to the system
                // look and feel in getClassName.
                UIManager.setLookAndFeel(getClassName(fallbackName));
            } catch (Exception e2) {
                log.write("unable to set look and feel " + fallbackName + ": " + e2);
                set();
            }
        }
        // This logs whichever look and feel ended up active, including one reached through a
        // fallback.
        log.write("look and feel: " + getActiveLookAndFeel());
    }

    /**
     * Sets the named look and feel. Synth reads its theme from "synth.xml" next to the given class;
     * other look and feels are set as with the "Native" fallback. Throws if Synth's theme cannot
     * be loaded.
     */
    public static void set(String name, Class resourceBase) throws Exception {
        if ("Synth".equals(name)) {
            // "Synth" gives "synth.xml", found relative to resourceBase's package.
            String themeName = name.toLowerCase() + ".xml";
            InputStream in = resourceBase.getResourceAsStream(themeName);
            if (in == null) {
                throw new IllegalArgumentException("no " + themeName + " next to " + resourceBase.getName());
            }
            SynthLookAndFeel synth = new SynthLookAndFeel();
            // resourceBase also resolves the images and other resources that the theme file names.
            synth.load(in, resourceBase);
            in.close();
            UIManager.setLookAndFeel(synth);
            log.write("look and feel: " + getActiveLookAndFeel());
        } else {
            set(name, "Native");
        }
    }

    /**
     * Only Metal, NimROD and Synth have themes.
     */
    public static boolean lafSupportsThemes(String name) {
        return "Metal".equals(name) || "NimROD".equals(name) || "Synth".equals(name);
    }

    /**
     * The short name of the active look and feel, e.g. "Metal", "Nimbus" or "Synth".
     */
    public static String getActiveLookAndFeel() {
        // This is the look and feel's ID, which can differ from the names getClassName accepts.
        return UIManager.getLookAndFeel().getID();
    }

    /**
     * Shows the image as the frame's icon, e.g. on the task bar when minimized. A missing image
     * leaves the icon as it is.
     */
    public static void setMinimizedIcon(JFrame frame, String imageFilename) {
        ImageIcon icon = new ButtonsIcons().getIcon(imageFilename);
        if (icon != null) {
            frame.setIconImage(icon.getImage());
        } else {
            log.write("no minimized icon " + imageFilename);
        }
    }

    private static String getClassName(String name) {
        // A name not listed below is returned unchanged and used as a look and feel class name.
        String className = name;
        // Both null and "Native" mean the platform's system look and feel.
        if (name == null || name.equals("Native")) {
            className = UIManager.getSystemLookAndFeelClassName();
        } else if (name.equals("Metal")) {
            className = "javax.swing.plaf.metal.MetalLookAndFeel";
        } else if (name.equals("Nimbus")) {
            className = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
        } else if (name.equals("Motif")) {
            className = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
        } else if (name.equals("GTK")) {
            className = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
        } else if (name.equals("Windows")) {
            className = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
        } else if (name.equals("NimROD")) {
            className = "com.nilo.plaf.nimrod.NimRODLookAndFeel";
        }
        return className;
    }

    private LookAndFeel() {
    }
}
