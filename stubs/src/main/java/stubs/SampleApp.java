/*
 * Stand-in for the application a package installs: the tiny program SamplePackage packs into the
 * sample package's sample.jar. When started it writes started.txt into its working directory: one
 * line per argument, then the java.library.path it was started with, so a run of its launch script
 * can be seen on disk.
 */
package stubs;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class SampleApp {

    public static void main(String[] args) throws IOException {
        PrintWriter out = new PrintWriter(new FileWriter("started.txt"));
        for (int i = 0; i < args.length; i++) {
            out.println(args[i]);
        }
        out.println("java.library.path=" + System.getProperty("java.library.path", ""));
        out.close();
    }
}
