/*
 * Points user.home at a temporary home whose KDE, GNOME, Xfce and Desktop folders already exist
 * and compiles a small Hello class into an app folder. UnixMenus then writes a launch script and
 * the menu entries for that class. The test runs the script from another directory and checks that
 * the stored argument "one" and the runtime argument "two" both reach Hello. It then reads each
 * .desktop entry for its Exec and Name lines.
 */
package com.valbeza.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnixMenusTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Read when the test instance is built, before the test changes the property, so restoreHome
     * can put back the JVM-wide value.
     */
    private final String userHome = System.getProperty("user.home");

    @After
    public void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    /** Compiles a class Hello into dir that writes its arguments, joined by '|', to ran.txt in the current directory. */
    static void compileHello(File dir) throws Exception {
        File source = new File(dir, "Hello.java");
        Files.write(source.toPath(), ("public class Hello { public static void main(String[] a) throws Exception {"
            + " java.nio.file.Files.write(java.nio.file.Paths.get(\"ran.txt\"), String.join(\"|\", a).getBytes()); } }").getBytes("UTF-8"));
        // JavaCompiler.run returns 0 on success; the null streams make it use the standard System
        // streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
    }

    /** The installer's Java menu: a launch script that starts the class, and its KDE, GNOME, Xfce and desktop entries. */
    @Test
    public void launchScriptStartsTheJavaClassAndMenusAreWritten() throws Exception {
        File home = temp.newFolder("home");
        File kde = new File(home, ".kde/share/applnk");
        File gnome = new File(home, ".gnome-desktop");
        File xfce = new File(home, ".local/share/applications");
        File desktop = new File(home, "Desktop");
        kde.mkdirs();
        gnome.mkdirs();
        xfce.mkdirs();
        desktop.mkdirs();
        System.setProperty("user.home", home.getPath());
        // The space in "my app" lets the script start and the Exec lines match only if the path is
        // quoted.
        File appDir = temp.newFolder("my app");
        compileHello(appDir);

        UnixMenus menu = new UnixMenus();
        menu.setSubmenu("Tools");
        menu.setInstallDir(appDir.getPath());
        menu.setLaunchDirName(appDir.getPath());
        menu.setLongName("My App");
        menu.setShortName("myapp");
        menu.setExecutableFile("Hello");
        menu.setCommandLineArguments("one");
        menu.setIconFilename("app.png");
        menu.setAddDesktopShortcut(true);
        menu.addLaunchScript(true, false, JRE.getCommandPrefix("", ".", "", false));

        File script = new File(appDir, "myapp");
        assertEquals(script.getPath(), CommandMap.get("My App"));
        // The process starts in the temporary root, yet ran.txt is read from appDir, where Hello
        // writes to its current directory; so the script itself must move into the launch
        // directory.
        Process p = new ProcessBuilder(script.getPath(), "two").directory(temp.getRoot()).inheritIO().start();
        assertEquals(0, p.waitFor());
        assertEquals("one|two", new String(Files.readAllBytes(new File(appDir, "ran.txt").toPath()), "UTF-8"));

        File[] entries = { new File(kde, "Utilities/Tools/MyApp.desktop"), new File(gnome, "Utilities/Tools/MyApp.desktop"),
                           new File(xfce, "MyApp.desktop"), new File(desktop, "MyApp.desktop") };
        for (File entry : entries) {
            String text = new String(Files.readAllBytes(entry.toPath()), "UTF-8");
            assertTrue(entry + ": " + text, text.contains("Exec=\"" + script.getPath() + "\"") && text.contains("Name=My App"));
        }
    }
}
