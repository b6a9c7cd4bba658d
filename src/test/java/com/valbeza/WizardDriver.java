package com.valbeza;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * For the wizard tests: runs a program's main in this JVM and plays scripted steps on its windows,
 * as a user would. The program ends the JVM itself, with its own exit code.
 * Usage: WizardDriver [click:&lt;button text&gt; | type:&lt;text&gt;]... -- &lt;main class&gt; [args]...
 * click waits for a showing, enabled JButton or AWT Button with that text in any window and
 * clicks it; type sets the text of the first editable text field of a showing window. A step that
 * finds nothing within 60 s ends the JVM with 99.
 */
public class WizardDriver {

    /** The class path of a child java that runs the driver for the program in jar. */
    public static String classpath(String jar) throws Exception {
        return jar + File.pathSeparator + new File(WizardDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    public static void main(String[] args) throws Exception {
        int split = Arrays.asList(args).indexOf("--");
        List<String> steps = Arrays.asList(args).subList(0, split);
        Thread player = new Thread(() -> play(steps));
        player.setDaemon(true);
        player.start();
        Class.forName(args[split + 1]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, split + 2, args.length));
    }

    private static void play(List<String> steps) {
        try {
            for (String step : steps) {
                String value = step.substring(step.indexOf(':') + 1);
                Component[] found = new Component[1];
                for (long end = System.currentTimeMillis() + 60000; found[0] == null; Thread.sleep(200)) {
                    if (System.currentTimeMillis() > end) {
                        System.err.println("WizardDriver: nothing for " + step);
                        System.exit(99);
                    }
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window window : Window.getWindows()) {
                            found[0] = found[0] != null ? found[0] : find(window, step.startsWith("click:"), value);
                        }
                    });
                }
                System.err.println("WizardDriver: " + step);
                Component c = found[0];
                SwingUtilities.invokeLater(() -> {
                    if (c instanceof AbstractButton) {
                        ((AbstractButton) c).doClick();
                    } else if (c instanceof Button) {
                        c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ((Button) c).getActionCommand()));
                    } else if (c instanceof JTextField) {
                        ((JTextField) c).setText(value);
                    } else {
                        ((TextField) c).setText(value);
                    }
                });
                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(98);
        }
    }

    /** The first showing, enabled button labelled text, or editable text field, in c. */
    private static Component find(Component c, boolean button, String text) {
        if (!c.isShowing() || !c.isEnabled()) {
            return null;
        }
        if (button ? (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                || (c instanceof Button && text.equals(((Button) c).getLabel()))
                : (c instanceof JTextField && ((JTextField) c).isEditable()) || (c instanceof TextField && ((TextField) c).isEditable())) {
            return c;
        }
        Component[] children = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            Component found = find(child, button, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
