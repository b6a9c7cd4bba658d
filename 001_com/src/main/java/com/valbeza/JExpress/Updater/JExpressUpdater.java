/*
 * Command-line entry point for the updater. main turns on anti-aliased Swing text, opens the
 * updater log and records the program class name and its arguments. It then runs an instance
 * through SwingRunner.invokeAndWait. run creates the Updater, hands it the saved class name and
 * arguments, and starts it on a SwingCheckerThread. Startup failures are shown to the user and end
 * the process with exit code -1.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.ui.SwingCheckerThread;
import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.StringConversions;

import java.io.File;

public class JExpressUpdater implements Runnable
{
    private static final boolean debugging = false;
    /**
     * Set by parseArgs before run hands them to the Updater; both stay null when no class name is
     * given.
     */
    private static String classname = null;
    private static String[] prgArgs = null;
    private static Log updaterLog;

    public static void main(String[] args)
    {
        try {

            // Turn on anti-aliased text
            System.getProperties().setProperty("swing.aatext", "true");

            // The log must exist before the first log call, because log writes to updaterLog
            // without a null check.
            updaterLog = new Log("updater");
            if (args == null) {
                log("no args passed on command line");
            } else {
                String s = StringConversions.fromStrings(args);
                log("parsing args: " + s);
                parseArgs(args);
            }

            // run only creates and launches the updater, so the update itself continues on the
            // thread that run starts.
            SwingRunner.invokeAndWait(new JExpressUpdater());

        } catch (RuntimeException e) {
            UserNotices.awtNoteError("Unable to start updater (" + e.getMessage() + ')');
            System.exit(-1);
        }
    }

    public void run()
    {
        try {
            log("about to instantiate updater");
            Updater updater = new Updater();
            if (updater == null) {
                log("unable to instantiate updater");
                UserNotices.awtNoteError("Unable to instantiate updater");
                System.exit(-1);
            } else {
                updater.saveCommandLineArgs(classname, prgArgs);
                log("about to start updater thread");
                new SwingCheckerThread(updater).start();
                log("updater thread launched");
            }
        } catch (RuntimeException e) {
            log("Unable to start updater (" + e.getMessage() + ')');
            UserNotices.awtNoteError("Unable to start updater (" + e.getMessage() + ')');
            System.exit(-1);
        }
    }

    /**
     * Expects an optional program directory, then the program class name, then the program's own
     * arguments. The first argument is dropped only when its File path equals user.dir, ignoring
     * case. For example, with user.dir /opt/app, the arguments {"/opt/app", "Main", "a b"} give
     * classname Main and prgArgs {"\"a b\""}.
     */
    private static final void parseArgs(String[] args)
    {
        int argsIndex = 0;

        if (args.length > argsIndex) {

            // Bypass any old program directory parameter
            String programDirName = args[argsIndex];
            String userDirName = System.getProperty("user.dir");
            File programDir = new File(programDirName);
            File userDir = new File(userDirName);

            if (programDir.getPath().equalsIgnoreCase(userDir.getPath())) {
                argsIndex++;
                log("bypassing old program directory parameter: " + programDir.getPath());
            } else {
                log("program directory not passed on command line: " + programDirName);
            }
        }

        if (args.length > argsIndex) {
            classname = args[argsIndex];
            log("Program class " + classname);
            argsIndex++;

            if (args.length > argsIndex) {
                // Keep the remaining args for the program
                prgArgs = new String[args.length - argsIndex];

                int j = 0;
                for (int i=argsIndex; i<args.length; i++) {

                    if (args[i] != null) {
                        args[i] = args[i].trim();
                        if (args[i].length() > 0) {
                            // Embed strings with spaces in quotes
                            if (args[i].indexOf(" ") == -1) {
                                prgArgs[j++] = args[i];
                            } else {
                                // For example, the argument my file is stored as "my file", quotes
                                // included.
                                prgArgs[j++] = "\"" + args[i] + '"';
                            }
                            log("Arg[" + i + "] \"" + args[i] + '"');
                        }
                    }
                }
            } else {
                // With no program arguments, a single empty string is stored rather than an empty
                // array.
                prgArgs = new String[1];
                prgArgs[0] = "";
            }
        }
    }

    private static final void log(String s)
    {
        updaterLog.write(s);
    }
}
