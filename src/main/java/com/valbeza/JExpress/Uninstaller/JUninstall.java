/*
 * Removes an installed program by replaying the command script at JExpress/uninstall under the
 * working directory, in a small Swing window or silently with -q. main locates the script and
 * install directory; the constructor parses its tab-separated lines into Command objects, builds
 * the window, asks for confirmation and starts run() on a new thread. uninstall() passes each
 * Command to runCommand, which calls a built-in handler for files, manifest, services, registry
 * and menus or runs an external program, then sweeps empty directories. The shared ok flag decides
 * the exit code, and every status message is logged as well as shown.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressConvertAPI;
import com.valbeza.JExpress.JExpressPropertyStore;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.LinuxServices;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UiPopups;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class JUninstall extends JFrame implements JExpressConstants, Runnable {
    static final boolean debug = false;

    // display
    static final int Margin = 20;

    /**
     * Receives every status message and error; the public constructor creates it as
     * juninstall.log, while the second constructor takes the caller's log.
     */
    Log uninstallLog;

    // name of program
    String programName;

    // absolute path directory where program is installed
    String installDir;

    // absolute path of filename (scripts) with commands describing install
    String instructionsFilename;

    // optional arguments for running program
    String[] programArgs;

    // true if uninstall is having no errors
    boolean ok;

    // true if doing the uninstall without any confirmations or distractions
    boolean silentUninstall;

    /**
     * Holds the manifest most recently read by deleteManifest; deleteManifestFiles walks its
     * items.
     */
    JarManifest localManifest;
    Thread programThread;
    LocaleTranslator locale;

    // Vector of Commands built from parsing instructionsFilename
    Vector commands;

    // display
    JLabel action;
    JLabel status;
    JButton finishedButton;
    JProgressBar summaryProgressBar;
    AutoProgressBar autoProgress;

    // progress bar counting; counting is only done while summaryProgressCountUpdates is on
    boolean summaryProgressCountUpdates;
    int summaryProgressCount;
    /**
     * Set to the manifest's item count by deleteManifestFiles; run() fills the bar to this value
     * at the end, so it stays 0 when no delmanifest command ran.
     */
    int maxProgress;

    /**
     * Reads the options, finds the script and install directory from the working directory, and
     * hands them to the constructor, which does the rest.
     */
    public static void main(String[] args) {
        String programName = null;
        String installDir = null;
        String instructionsFilename = null;
        String[] programArgs = null;
        int argsIndex;
        int i, j;
        boolean silent = false;

        argsIndex = 0;
        // ignore the first arg, which is the JUninstall class name
        if (args.length > argsIndex && args[argsIndex].equals("com.valbeza.JExpress.Uninstaller.JUninstall")) {
            argsIndex++;
        }
        // The argument after the optional class name is always consumed; only -q, in any case,
        // turns on silent mode. Example: args "-q a" give silent with programArgs {"a"}, while
        // args "a b" drop "a" and give programArgs {"b"}.
        if (args.length > argsIndex) {
            String arg = args[argsIndex];
            argsIndex++;
            if (arg.equalsIgnoreCase("-q"))
                silent = true;
        }
        // optional args for program
        if (args.length > argsIndex) {
            programArgs = new String[args.length - argsIndex];
            j = 0;
            for (i = argsIndex; i < args.length; i++)
                programArgs[j++] = args[i];
        } else {
            // With no further arguments programArgs holds one empty string rather than being
            // empty.
            programArgs = new String[1];
            programArgs[0] = "";
        }

        instructionsFilename = getInstructionsFilename();

        // A null script name means JExpress/uninstall is missing, empty or a directory, so the
        // user is told and the process ends with code 0.
        if (instructionsFilename != null) {
            installDir = getInstallDir();
            new JUninstall(installDir, instructionsFilename, silent, programArgs);
        } else {
            String[] error = {"You must start the uninstaller from the",
                "directory where the program was installed."
            };
            UiPopups.note(error);
            System.exit(0);
        }
    }

    /**
     * Runs on the thread started by the constructor, after the user confirmed or at once when
     * silent; the command work itself happens in uninstallProgram().
     */
    public void run() {
        startAutoProgress();
        uninstallProgram();
        stopAutoProgress();
        // Snaps the bar to its final value, whatever the automatic progress left it at.
        UiLayoutUtilities.update(summaryProgressBar, maxProgress);

        // display is already updated while uninstall is going.  just add the last update.
        if (ok) {
            log("Program uninstalled");
            String msg = getLocalizedString("Done");
            setAction(msg);
            String statMsg = "";
            setStatus(msg);
        } else {
            String msg = getLocalizedString("UnableToUninstall");
            setAction(msg);
        }

        // Silent mode ends the process here with the exit code taken from ok; otherwise the window
        // waits for the Finished button or the window close.
        if (silentUninstall) {
            finishedButton.setEnabled(false);
            exit();
        } else {
            getRootPane().setDefaultButton(finishedButton);
            finishedButton.setEnabled(true);
        }
    }

    /**
     * Asks the user to confirm and returns true for Yes; the question is split onto two lines when
     * it is long.
     */
    boolean readyToUninstall() {
        String line1 = "";
        String line2 = "";
        String uninstallNow = getLocalizedString("UninstallNow", programName);

        // Cuts at the last space in the first half of the text. Example: a 50-character question
        // has half 25; if the last space before index 25 is at 20, line1 is characters 0 to 19 and
        // line2 starts at 21. With no space there, line1 keeps the whole text and line2 stays
        // empty.
        if (uninstallNow.length() > 40) {
            int half = uninstallNow.length() / 2;
            int cutIndex = uninstallNow.substring(0, half).lastIndexOf(" ");

            if (cutIndex != -1) {
                line1 = uninstallNow.substring(0, cutIndex);
                line2 = uninstallNow.substring(cutIndex + 1);
            } else
                line1 = uninstallNow;
        } else {
            line1 = uninstallNow;
        }

        String[] question = {
            line1,
            line2
        };
        return (UiPopups.ask(question, getLocalizedString("Question"),
                getLocalizedString("Yes"), getLocalizedString("No")));
    }

    void createPanels() {
        int margin = UiLayoutUtilities.getDefaultMargin();
        EmptyBorder emptyBorder = new EmptyBorder(margin, margin, margin, margin);
        GridBagConstraints textConstraints = GridBagControl.getDefaultConstraints();
        textConstraints.weightx = 1.0;
        textConstraints.fill = GridBagConstraints.HORIZONTAL;

        Container c = getContentPane();
        c.setLayout(new BorderLayout());

        // bevel border to make uninstaller window look nicer
        JPanel uninstallerPanel = new JPanel();
        uninstallerPanel.setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel();
        GridBagControl gc = new GridBagControl(mainPanel);
        gc.addVerticalSpace();
        gc.addCentered(createNoticesPanel());
        gc.addVerticalSpace();
        gc.endRow(textConstraints, createProgressPanel());

        ButtonsIcons buttonsIcons = new ButtonsIcons();
        finishedButton = buttonsIcons.getIconTextButton(getLocalizedString("FinishedButton"), "ok-valbeza.png");
        finishedButton.setEnabled(false);
        gc.addCentered(finishedButton);
        gc.addBlankRow();

        gc.addVerticalSpace();
        gc.addCentered(createCopyrightPanel());
        gc.addBlankRow();

        JPanel borderedPanel = new JPanel();
        borderedPanel.setLayout(new BorderLayout());
        borderedPanel.setBorder(emptyBorder);
        borderedPanel.add(UiLayoutUtilities.addBevel(mainPanel, javax.swing.border.BevelBorder.LOWERED));
        uninstallerPanel.add(borderedPanel);

        c.add(uninstallerPanel, BorderLayout.CENTER);

        JUninstallAction lAction = new JUninstallAction();
        finishedButton.addActionListener(lAction);

        JUninstallWindow lWindow = new JUninstallWindow();
        addWindowListener(lWindow);

        // Packing first gives the frame its final size, which the fixed size and the centering
        // that follow rely on.
        pack();
        setResizable(false);
        UiLayoutUtilities.centerOnScreen(this);

        // this message is updated by the run() process
        String message = getLocalizedString("PreparingToUninstall") + ' ' + programName;
        setStatus(message);
    }

    /**
     * Two bold centered lines: the localized "Uninstalling" text and the program name taken from
     * the script's title command.
     */
    JPanel createNoticesPanel() {
        JPanel noticesPanel = new JPanel(new BorderLayout());
        GridBagControl gc = new GridBagControl(noticesPanel);

        JLabel uninstallMessage = new JLabel(getLocalizedString("Uninstalling"), javax.swing.SwingConstants.CENTER);
        LocaleTranslator.setFont(uninstallMessage, new Font("Dialog", Font.BOLD, 12));
        JLabel product = new JLabel(programName, javax.swing.SwingConstants.CENTER);
        LocaleTranslator.setFont(product, new Font("Dialog", Font.BOLD, 12));

        gc.endRow(uninstallMessage);
        gc.endRow(product);
        gc.addBlankRow();

        return noticesPanel;
    }

    JPanel createCopyrightPanel() {
        JPanel copyrightPanel = new JPanel();

        Font smallFont = new Font("Dialog", Font.PLAIN, 10);

        GridBagControl gc = new GridBagControl(copyrightPanel);

        JLabel copyright = new JLabel("Copyright (c) 1997-2005 Acme Software, Inc.", SwingConstants.CENTER);
        LocaleTranslator.setFont(copyright, smallFont);
        JLabel rights = new JLabel(getLocalizedString("RightsReserved"), javax.swing.SwingConstants.CENTER);
        LocaleTranslator.setFont(rights, smallFont);
        gc.add(copyright);
        gc.endRow(rights);

        return copyrightPanel;
    }

    /*
     * Create a panel that contains the summary progress bar and the status label.
     */
    JPanel createProgressPanel() {
        int BorderMargin = 25;
        // make space around the panel, to make it a little less squishy
        JPanel statusPanel = new JPanel(new BorderLayout());
        // Border of 25 on every side; the GridLayout set next replaces the BorderLayout, so the
        // bar fills row one and the status label row two, and the CENTER constraint has no effect.
        statusPanel.setBorder(new EmptyBorder(25, 25, 25, 25));
        statusPanel.setLayout(new GridLayout(2, 1));

        summaryProgressBar = new JProgressBar();
        statusPanel.add(summaryProgressBar, BorderLayout.CENTER);
        status = new JLabel("");
        statusPanel.add(status);

        return statusPanel;
    }

    /**
     * Wraps a centered label in a one-cell GridLayout panel so the label stretches across the
     * panel's width.
     */
    JPanel createLabel(String text) {
        return (createLabelPanel(new JLabel(text, SwingConstants.CENTER)));
    }

    JPanel createLabelPanel(JLabel l) {
        JPanel p = new JPanel();
        p.setLayout(new GridLayout(1, 1));
        p.add(l);
        return (p);
    }

    /**
     * uninstall() is evaluated first, so it always runs; the result is false when uninstall fails
     * or when any step already cleared ok.
     */
    private final void uninstallProgram() {
        ok = uninstall() && ok;
    }

    void JUninstall_WindowClosing(WindowEvent event) {
        exit();
    }

    /**
     * Exit code is 0 while ok holds and -1 once any step cleared it; the window is hidden before
     * the JVM stops.
     */
    void exit() {
        int result = 0;
        if (!ok) {
            result = -1;
        }
        setVisible(false);
        System.exit(result);
    }

    /**
     * Parse the file describing the uninstall commands.
     */
    boolean parseCommands() {
        boolean parseOk = true;

        setStatus(getLocalizedString("ParsingCommands"));
        try {
            String originalInstallDir = "";
            // A missing or unreadable file throws here and lands in the outer catch, which reports
            // NoInstructionsFile.
            BufferedReader in = new BufferedReader(new FileReader(instructionsFilename));
            try {
                String line = in.readLine();
                // Parsing stops at the first bad line because parseOk is part of the loop test;
                // the constructor then exits without running any command.
                while (parseOk && line != null) {
                    // Placeholders are replaced before the line is split on tabs. StringTokenizer
                    // merges consecutive tabs, so an empty field between two tabs is dropped, and
                    // a blank line yields no tokens and takes the BadCommandInFile branch.
                    StringTokenizer tokens = new StringTokenizer(replacePlaceholders(line), "\t");
                    if (tokens.hasMoreTokens()) {
                        String commandName = tokens.nextToken();
                        Vector args = new Vector();
                        while (tokens.hasMoreTokens()) {
                            args.addElement(tokens.nextToken());
                        }
                        try {
                            // programName starts as "", so only the first title line with an
                            // argument sets it.
                            if (commandName.equalsIgnoreCase("title") && args.size() > 0) {
                                if (programName.length() <= 0) {
                                    programName = (String) args.firstElement();
                                }
                            } else if (commandName.equalsIgnoreCase("installdir")
                                    && args.size() > 0) {
                                // remember the original name of the install dir
                                if (originalInstallDir.length() <= 0) {
                                    originalInstallDir = (String) args.firstElement();
                                }
                            }
                            // Every line, title and installdir included, becomes a Command; at run
                            // time those two have no handler in runInternalCommand and do nothing.
                            commands.addElement(new Command(commandName, args));
                        } catch (Throwable e) {
                            note(getLocalizedString("BadCommand") + " \""
                                    + line + "\": " + e);
                            parseOk = false;
                        }
                    } else {
                        note(getLocalizedString("BadCommandInFile") + ' '
                                + instructionsFilename);
                        parseOk = false;
                    }
                    line = in.readLine();
                    TimeSharer.yield();
                }
            } catch (IOException e) {
                note(getLocalizedString("ErrorReadingFile") + ' '
                        + instructionsFilename);
                parseOk = false;
            }
            in.close();
        } catch (Throwable e) {
            note(getLocalizedString("NoInstructionsFile") + ' '
                    + instructionsFilename);
            parseOk = false;
        }

        return (parseOk);
    }

    /**
     * Uninstall the program by executing each command, then clean up the
     * install directory.
     * @return true if the uninstall succeeded, otherwise false
     */
    boolean uninstall() {
        // Only an exception counts as failure here; handlers that merely log a failed delete or
        // rename let the loop go on.
        boolean uninstallOk = true;
        Enumeration cmds = commands.elements();
        // The first command that throws ends the loop, and the remaining commands are skipped.
        while (uninstallOk && cmds.hasMoreElements()) {
            Command command = (Command) cmds.nextElement();
            try {
                runCommand(command.name, command.args);
            } catch (Throwable e) {
                uninstallOk = false;
                note(getLocalizedString("BadCommand") + ' '
                        + command.name + ' ' + e);
                e.printStackTrace();
            }
            // allow others to run for a while now and then
            TimeSharer.yield();
        }

        // Delete the JExpress directory that will be left over under the install directory.
        if (uninstallOk && installDir.length() > 0) {
            // The leftover JExpress directory is removed only when every command succeeded.
            File dir = new File(installDir, "JExpress");
            FileSystem.removeDirectory(dir);
            deleteDirTreeIfEmpty(installDir);
        }
        // erase any empty directories under the install directory, then the install directory itself
        if (installDir.length() > 0) {
            // Runs even after a failed command, so a partial uninstall still drops empty
            // directories; File.delete on the install directory succeeds only once it is empty.
            deleteEmptyDirs(installDir);
            File dir = new File(installDir);
            dir.delete();
        }
        return (uninstallOk);
    }

    /**
     * Run the uninstall command given.  If it is one of the internal command
     * names, it's built into this class.  Else, it's a program, and is
     * executed outside of this program.
     */
    void runCommand(String command, Vector arguments)
            throws Exception {
        if (!isInternalCommand(command)) {
            String message = getLocalizedString("ExecutingCommand") + ' ' + command;
            // Slot 0 holds the program itself, so the array is one longer than the arguments.
            // Example: command "tool" with arguments "a" and "b" becomes {"tool", "a", "b"}.
            String[] commandArgs = new String[arguments.size() + 1];
            int index = 0;

            // special status messages for these windows commands
            if (command.indexOf("WinCmds.exe") != -1 && arguments.size() > 0) {
                String arg = (String) arguments.firstElement();
                if (arg.indexOf("registry") != -1) {
                    message = getLocalizedString("UpdatingRegistry");
                } else if (arg.indexOf("programsMenu") != -1) {
                    message = getLocalizedString("RemovingMenus");
                }
            }
            setStatus(message);

            // index starts at 0 and is incremented before each store, so the arguments fill slots
            // 1 onward.
            commandArgs[index] = command;

            Enumeration args = arguments.elements();
            while (args.hasMoreElements()) {
                String arg = (String) args.nextElement();
                index++;
                commandArgs[index] = arg;
            }
            // Anything this throws propagates to uninstall(), which stops the run.
            Exec.runCommand(commandArgs);
        } else {
            runInternalCommand(command, arguments);
        }
    }

    /**
     * If the command is an internal command, return true.
     * Otherwise, return false.
     */
    boolean isInternalCommand(String command) {
        // Matching ignores case. Names accepted here with no branch in runInternalCommand, such as
        // title, installdir and customclasses, are treated as internal and do nothing at run time.
        boolean internalCommand = false;
        if (command.equalsIgnoreCase("title")
                || command.equalsIgnoreCase("delmanifest")
                || command.equalsIgnoreCase("deltree")
                || command.equalsIgnoreCase("deldirifempty")
                || command.equalsIgnoreCase("delfile")
                || command.equalsIgnoreCase("installdir")
                || command.equalsIgnoreCase("renfile")
                || command.equalsIgnoreCase("copyfile")
                || command.equalsIgnoreCase("overwritefile")
                || command.equalsIgnoreCase("customclasses")
                || command.equalsIgnoreCase("delpropstorage")
                || command.equalsIgnoreCase("dellinuxservice")
                || command.equalsIgnoreCase("delwinservice")
                || command.equalsIgnoreCase("trackUninstall")
                || command.equalsIgnoreCase("registry")
                || command.equalsIgnoreCase("programsMenu")) {
            internalCommand = true;
        }
        return (internalCommand);
    }

    /**
     * Run the internal command given, such as deleting, renaming or copying files.
     */
    void runInternalCommand(String command, Vector arguments) {
        // A command with no arguments does nothing, whatever its name.
        Enumeration args = arguments.elements();
        if (args.hasMoreElements()) {
            String param1 = (String) args.nextElement();
            if (param1 == null) {
                param1 = "";
            }

            // substitute the actual app dir path for the current
            // installDir as needed.
            if (param1.startsWith("[$AppDir]")) {
                int index = param1.indexOf("[$AppDir]");
                param1 = installDir
                        + param1.substring(index + "[$AppDir]".length());
            }

            // The second argument defaults to ""; arguments beyond the second are ignored.
            String param2 = "";
            if (args.hasMoreElements()) {
                param2 = (String) args.nextElement();
                if (param2 == null) {
                    param2 = "";
                }
            }

            // The handler is chosen by name, ignoring case; param1 is the main path and param2 the
            // target for renfile, copyfile and overwritefile.
            if (command.equalsIgnoreCase("delmanifest")) {
                deleteManifest(param1);
            } else if (command.equalsIgnoreCase("deltree")) {
                deleteTree(param1);
            } else if (command.equalsIgnoreCase("deldirifempty")) {
                delDirIfEmpty(param1);
            } else if (command.equalsIgnoreCase("delfile")) {
                deleteFile(param1);
            } else if (command.equalsIgnoreCase("renfile")) {
                renameFile(param1, param2);
            } else if (command.equalsIgnoreCase("copyfile")) {
                copyFile(param1, param2);
            } else if (command.equalsIgnoreCase("overwritefile")) {
                overwriteFile(param1, param2);
            } else if (command.equalsIgnoreCase("delpropstorage")) {
                // the properties the installer kept for the product in the user's home
                if (!new JExpressPropertyStore(param1).delete()) {
                    log("unsuccessful deleting property storage " + param1);
                }
            } else if (command.equalsIgnoreCase("dellinuxservice")) {
                // the service runs the launch script named
                log("removed service " + param1 + ": " + new LinuxServices().removeService(param1));
            } else if (command.equalsIgnoreCase("delwinservice")) {
                // the installer writes the service name, then the program that runs it
                UninstallWindows.removeService(param2, param1, uninstallLog);
            } else if (command.equalsIgnoreCase("trackUninstall")) {
                trackUninstall(param1, param2);
            } else if (command.equalsIgnoreCase("registry") || command.equalsIgnoreCase("programsMenu")) {
                // Windows: the spec file's folder holds specreg and specmenu
                PropertyList spec = new PropertyList();
                spec.setProperty("instructionsPathname", new File(param1).getParent());
                if (command.equalsIgnoreCase("registry")) {
                    setStatus(getLocalizedString("UpdatingRegistry"));
                    UninstallWindows.reconfigureRegistry(spec, uninstallLog);
                } else {
                    setStatus(getLocalizedString("RemovingMenus"));
                    UninstallWindows.removeMenus(spec, uninstallLog);
                }
            }
        }
    }

    /**
     * Tells the product's web site (url) that the program is uninstalled, and waits until the
     * notice has been sent.
     */
    void trackUninstall(String productName, String url) {
        // Waits with no time limit, polling every 100 ms, so the uninstall thread is held until
        // the notice finishes; interrupts are ignored.
        JExpressConvertAPI notice = new JExpressConvertAPI(productName, url, "uninstall");
        while (!notice.finishedNotice()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        log("uninstall notice sent: " + notice.noticeSentOk());
    }

    /**
     * The installer writes the application, Java home and user home directories as
     * [$AppDir], [$JavaHomeDir] and [$UserHomeDir] anywhere in a line; this puts back the
     * directories of this run.
     */
    String replacePlaceholders(String line) {
        // String.replace swaps every occurrence, not only the first. Example: with install
        // directory /opt/app, each AppDirVariable in the line becomes /opt/app.
        line = line.replace(AppDirVariable, installDir);
        line = line.replace(JavaHomeVariable, JRE.getActiveJavaHome());
        return line.replace(UserHomeVariable, System.getProperty("user.home", ""));
    }

    /**
     * Shows an error; a silent uninstall only logs it, since nobody is there to close the note.
     */
    void note(String message) {
        log(message);
        if (!silentUninstall) {
            UiPopups.note(message, getLocalizedString("Ok"));
        }
    }

    /**
     * Deletes the manifest that JExpress built upon installing
     * a program.
     */
    void deleteManifest(String dirName) {
        // deletes all files in the manifest file, and then deletes the manifest.
        String deletingString = getLocalizedString("DeletingManifest");
        setStatus(deletingString);
        // The manifest's relative pathname uses '/', converted to the platform separator so the
        // path under dirName/JExpress resolves.
        String pathname = JarManifest.getManifestPathname().replace('/', File.separatorChar);
        File manifestDir = new File(dirName, "JExpress");
        File localManifestFile = new File(manifestDir, pathname);
        try {
            FileInputStream localInStream = new FileInputStream(localManifestFile);
            localManifest = new JarManifest(localInStream);
            localInStream.close();
            try {
                deleteManifestFiles(dirName, localManifest);
            } catch (Throwable e) {
                log(e);
            }
        } catch (Throwable e) {
            String message = getLocalizedString("ManifestMissing") + ' ' + localManifestFile.getPath();
            // A missing or unreadable manifest is reported, but the cleanup below still runs.
            note(message);
        }
        // Removes the manifest file, then its directory if now empty, then dirName if empty; the
        // JExpress directory itself is left for uninstall() to remove after all commands succeed.
        pathname = JarManifest.getManifestPathname().replace('/', File.separatorChar);
        // the manifest read above, under JExpress, not a file of the program's own
        File f = new File(manifestDir, pathname);
        f.delete();
        f = new File(manifestDir, JarManifest.getManifestDirname());
        deleteDirIfEmpty(f.getPath());
        deleteDirIfEmpty(dirName);
    }

    /**
     * Renames only when the source exists and the target does not; the renameTo result is not
     * checked, so a failed rename never stops the uninstall.
     */
    void renameFile(String fromFile, String toFile) {
        String message = getLocalizedString("Renaming") + ' ' + fromFile;
        setStatus(message);

        File f = new File(fromFile);
        if (f != null && f.exists()) {
            File t = new File(toFile);
            if (t != null && !t.exists()) {
                f.renameTo(t);
            }
        }
    }

    /**
     * Never replaces an existing target, and copy errors are swallowed.
     */
    void copyFile(String fromFile, String toFile) {
        String message = getLocalizedString("Copying") + ' ' + fromFile;
        setStatus(message);

        File f = new File(fromFile);
        if (f != null && f.exists()) {
            File t = new File(toFile);
            if (t != null && !t.exists()) {
                try {
                    FileSystem.copyFile(fromFile, toFile);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Like copyFile but replaces an existing target; errors are still swallowed.
     */
    void overwriteFile(String fromFile, String toFile) {
        String message = getLocalizedString("Copying") + ' ' + fromFile;
        setStatus(message);

        File f = new File(fromFile);
        if (f != null && f.exists()) {
            File t = new File(toFile);
            if (t != null) {
                try {
                    FileSystem.copyFile(fromFile, toFile);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * A failed delete is only logged. The parent directory is removed if empty even when the file
     * was already gone.
     */
    void deleteFile(String name) {
        String message = getLocalizedString("Deleting") + ' ' + name;
        setStatus(message);

        File f = new File(name);
        if (f != null && f.exists()) {
            f.delete();
            if (f.exists()) {
                log("unsuccessful deleting " + f.getPath());
            }
        }
        if (f != null && f.getParent() != null) {
            deleteDirIfEmpty(f.getParent());
        }
    }

    /**
     * Delete the tree of files name by the dirName.
     */
    void deleteTree(String dirName) {
        // A null name is skipped, with no status message.
        if (dirName != null) {
            String message = getLocalizedString("DeletingDirectory") + ' ' + dirName;
            setStatus(message);
            FileSystem.removeDirectory(dirName);
        }
    }

    /**
     * Status-reporting wrapper around deleteDirIfEmpty.
     */
    void delDirIfEmpty(String dirName) {
        String message = getLocalizedString("DeletingDirectory") + ' ' + dirName;
        setStatus(message);
        deleteDirIfEmpty(dirName);
    }

    /**
     * Status-reporting wrapper around the recursive deleteEmptyDir.
     */
    void deleteEmptyDirs(String dirName) {
        String message = getLocalizedString("DeletingDirectory") + ' ' + dirName;
        setStatus(message);
        deleteEmptyDir(dirName);
    }

    /**
     * Filesystem roots and non-directories are skipped.
     */
    void deleteEmptyDir(String dirName) {
        // recursively delete empty subdirectories, then the directory itself if it is empty
        File directory = new File(dirName);
        if (directory.isDirectory() && !FileSystem.isRootDirectory(directory)) {
            String[] files = directory.list();
            for (int i = 0; i < files.length; i++) {
                if (!files[i].equals(".") && !files[i].equals("..")) {
                    File f = new File(directory, files[i]);
                    if (f.isDirectory()) {
                        String[] subFiles = f.list();
                        // Recurses only into non-empty subdirectories, then removes the
                        // subdirectory if it is now empty, so nested empty chains go bottom-up.
                        // Example: for a/b/c with c empty, the call on a recurses into b, which
                        // deletes c and then itself; back in a, b is gone, and a is deleted if
                        // nothing else remains.
                        if (subFiles.length > 0) {
                            deleteEmptyDir(f.getPath());
                        }
                        if (f.exists()) {
                            String[] subDirFiles = f.list();
                            if (subDirFiles.length <= 0) {
                                f.delete();
                                if (f.exists()) {
                                    log("unsuccessful deleting " + f.getPath());
                                }
                            }
                        }
                    }
                }
            }
            String[] dirFiles = directory.list();
            if (dirFiles.length <= 0) {
                // ok takes the result of this delete, so a failed delete of a directory that was
                // empty clears ok and makes exit return -1.
                ok = directory.delete();
                if (directory.exists()) {
                    log("unsuccessful deleting " + directory.getPath());
                }
            }
        }
    }

    /**
     * Delete the files named in the manifest.  After each file, call deleteDirIfEmpty
     * for its parent directories up to dirName to delete those that are now empty.
     */
    void deleteManifestFiles(String dirName, JarManifest manifest) {
        // Iterates over a copy of the items.
        Enumeration manifestEnum = new Vector(manifest.getItems()).elements();
        String deletingString = getLocalizedString("Deleting");
        String ofString = getLocalizedString("Of");
        int count = 0;
        int maxFiles = manifest.getItems().size();
        // The bar's maximum is the item count and counting is switched on, so each file advances
        // the bar by one through displaySummaryProgress; summaryProgressBar must exist, that is
        // createProgressPanel must have run.
        maxProgress = maxFiles;
        summaryProgressBar.setMaximum(maxProgress);
        summaryProgressCount = 0;
        summaryProgressCountUpdates = true;
        while (manifestEnum.hasMoreElements()) {
            Properties newSection = (Properties) manifestEnum.nextElement();
            String filename = newSection.getProperty("Name");
            filename = filename.replace('/', File.separatorChar);
            File f = new File(dirName, filename);
            if (f.exists()) {
                f.delete();
                if (f.exists()) {
                    log("unsuccessful deleting " + f.getPath());
                }
            }
            count++;
            // update progress bar
            displaySummaryProgress(deletingString + ' ' + filename
                    + ' ' + String.valueOf(count)
                    + ' ' + ofString + ' ' + String.valueOf(maxFiles));

            File topLevelDir = new File(dirName);
            try {
                boolean dirEmpty = true;

                // Canonical paths make the climb comparable with dirName's canonical path.
                // Example: dirName /opt/app and file lib/x/y.jar try /opt/app/lib/x, then
                // /opt/app/lib, and stop before /opt/app itself or at the first directory that is
                // not empty.
                f = new File(f.getCanonicalPath());
                String parent = f.getParent();
                // The comparison with the top directory ignores case.
                while (dirEmpty && parent != null
                        && !parent.equalsIgnoreCase(topLevelDir.getCanonicalPath())) {
                    // setting dirEmpty here assures that if one is not empty, we don't
                    // attempt to empty more sub directories
                    dirEmpty = deleteDirIfEmpty(parent);
                    f = new File(parent);
                    parent = f.getParent();
                    TimeSharer.yield();
                }
            } catch (Throwable e) {
                // A failure while climbing clears ok but does not stop the loop; the next file is
                // still handled.
                ok = false;
                log(e);
            }

            // allow others to run for a while now and then
            TimeSharer.yield();
        }
        // if we got through this ok, clean up
        if (ok) {
            setStatus(getLocalizedString("DeletedAllFiles"));
        }
    }

    /**
     * Returns true when the directory was empty even if deleting it failed; false when it is
     * missing, not a directory, unlistable or not empty.
     */
    boolean deleteDirIfEmpty(String dirName) {
        boolean dirEmpty = false;

        File dir = new File(dirName);
        if (dir.exists() && dir.isDirectory()) {
            String[] files = dir.list();
            if (files != null && files.length <= 0) {
                dir.delete();
                dirEmpty = true;
                if (dir.exists()) {
                    log("unsuccessful deleting " + dir.getPath());
                }
            }
        }
        return (dirEmpty);
    }

    /**
     * Each entry name is passed without its parent, so java.io.File resolves it against the
     * process's working directory.
     */
    void deleteDirTreeIfEmpty(String dirName) {
        File directory = new File(dirName);
        String[] files = directory.list();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                deleteDirIfEmpty(files[i]);
            }
        }
    }

    /**
     * Prints each element with its index to standard output, e.g. "0: tool".
     */
    void showCommand(String[] commandArgs) {
        for (int i = 0; i < commandArgs.length; i++) {
            System.out.println(String.valueOf(i) + ": " + commandArgs[i]);
        }
    }

    /**
     * Centers from the current bounds, so the frame must already be sized; paintAll then repaints
     * it at once.
     */
    void centerOnScreen(Container c) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle bounds = c.getBounds();
        c.setLocation((screenSize.width - bounds.width) / 2,
                (screenSize.height - bounds.height) / 2);
        c.paintAll(c.getGraphics());
    }

    /**
     * status is still null while parseCommands runs in the constructor, so those early messages
     * only reach the log.
     */
    void setStatus(String msg) {
        if (status != null) {
            UiLayoutUtilities.update(status, msg);
        }
        log(msg);
    }

    /**
     * Counts only while summaryProgressCountUpdates is on, which deleteManifestFiles sets; each
     * call moves the bar one step toward maxProgress.
     */
    void displaySummaryProgress(String text) {
        if (summaryProgressCountUpdates) {
            summaryProgressCount++;
            UiLayoutUtilities.update(summaryProgressBar, summaryProgressCount);
        }
    }

    void setAction(String msg) {
        if (action != null) {
            LocaleTranslator.setFont(action, new Font("Dialog", Font.BOLD, 12));
            UiLayoutUtilities.update(action, msg);
        }
    }

    /**
     * The first call only constructs the AutoProgressBar; start() is called only on one that
     * already exists.
     */
    void startAutoProgress() {
        if (autoProgress != null) {
            autoProgress.start();
        } else {
            autoProgress = new AutoProgressBar(summaryProgressBar);
        }
    }

    void stopAutoProgress() {
        if (autoProgress != null) {
            autoProgress.stop();
        }
    }

    String getLocalizedString(String key) {
        return (locale.getString(key));
    }

    /**
     * Fills a variable into the localized text, as readyToUninstall does with programName for
     * UninstallNow.
     */
    String getLocalizedString(String key, String variable) {
        return (locale.getString(key, variable));
    }

    /**
     * Writes to uninstallLog, which both constructors set before their first log call.
     */
    void log(String s) {
        uninstallLog.write(s);
    }

    void log(Throwable e) {
        uninstallLog.write(e);
    }

    void log(String s, Throwable e) {
        log(s);
        log(e);
    }

    /**
     * Returns the working directory's path, or null when it is not an existing directory; main
     * uses it as the install directory.
     */
    private static final String getInstallDir() {
        String dirname = null;
        File dir = new File(System.getProperty("user.dir"));

        if (dir.exists() && dir.isDirectory()) {
            dirname = dir.getPath();
        }

        return (dirname);
    }

    /**
     * The script must exist, be non-empty and not be a directory; otherwise null is returned and
     * main stops.
     */
    private static final String getInstructionsFilename() {
        String filename = null;
        // the uninstall command script is in the JExpress dir
        File jexpressDir = new File(System.getProperty("user.dir"), "JExpress");
        File instructionsFile = new File(jexpressDir, "uninstall");
        if (instructionsFile.exists() && instructionsFile.length() > 0
                && !instructionsFile.isDirectory()) {
            filename = instructionsFile.getPath();
        }

        return (filename);
    }

    /**
     * Ends the process with the exit code derived from ok.
     */
    void finishedButton_Clicked(ActionEvent event) {
        exit();
    }

    /**
     * ok starts true so that only failures change it, and programName starts empty so the script's
     * first title fills it.
     */
    private final void initFields() {
        // name of program
        this.programName = "";

        // absolute path directory where program is installed
        this.installDir = "";

        // true if uninstall is having no errors
        this.ok = true;

        // true if uninstall should be without any user interaction
        this.silentUninstall = false;

        autoProgress = null;
    }

    public JUninstall(String installDirname, String instructionsFile,
            boolean silent, String[] programArgs) {
        initFields();

        // The log file juninstall.log is written to the temp directory, whose default is set to
        // the user's home first.
        TempFiles.setDefaultDirectory(System.getProperty("user.home"));
        Log.setUseTempDirectory(true);
        uninstallLog = new Log("juninstall.log");
        this.locale = new LocaleTranslator(".resources");
        silentUninstall = silent;

        commands = new Vector();

        this.installDir = installDirname;
        this.instructionsFilename = instructionsFile.trim();
        log("Install dir " + installDir);
        log("Instructions in " + instructionsFilename);

        UiLayoutUtilities.setLookAndFeel();

        // Parsing comes before createPanels because the panels show programName, which the
        // script's title line supplies.
        if (parseCommands()) {
            createPanels();
            setTitle("JExpress Uninstaller");
            // Silent mode shows no window and skips the question, starting the uninstall thread
            // straight away.
            if (!silentUninstall) {
                show();
            }
            if (silentUninstall || readyToUninstall()) {
                Thread t = new Thread(this);
                t.start();
            } else {
                // Declining ends the process with no command run, and ok is still true.
                exit();
            }
        } else {
            exit();
        }
    }

    /**
     * Prepares only the interpreter, for the uninstall wizard's UninstallPanel: it shows the
     * notices and progress panels made here, then calls parseCommands() and uninstall(). No
     * window is shown and nothing runs on its own.
     */
    JUninstall(String installDirname, String instructionsFile, boolean silent,
            LocaleTranslator locale, Log log) {
        // The caller owns locale and log. parseCommands must run before createNoticesPanel so
        // programName is set, and createProgressPanel before uninstall, since deleteManifestFiles
        // updates summaryProgressBar.
        initFields();
        uninstallLog = log;
        this.locale = locale;
        silentUninstall = silent;
        commands = new Vector();
        this.installDir = installDirname;
        this.instructionsFilename = instructionsFile.trim();
        log("Install dir " + installDir);
        log("Instructions in " + instructionsFilename);
    }

    /**
     * Forwards clicks from the Finished button only, to finishedButton_Clicked.
     */
    class JUninstallAction implements ActionListener {

        final JUninstall outer;

        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == outer.finishedButton) {
                outer.finishedButton_Clicked(event);
            }
        }

        JUninstallAction() {
            outer = JUninstall.this;
        }
    }

    /**
     * Closing the window ends the process the same way as the Finished button, even while the
     * uninstall thread is still working.
     */
    class JUninstallWindow extends WindowAdapter {

        final JUninstall outer;

        public void windowClosing(WindowEvent event) {
            Object object = event.getSource();
            if (object == outer) {
                outer.JUninstall_WindowClosing(event);
            }
        }

        JUninstallWindow() {
            outer = JUninstall.this;
        }
    }
}
