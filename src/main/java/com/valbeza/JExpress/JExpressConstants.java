/*
 * Collects the fixed strings, flags and defaults shared across the build, install, update and
 * uninstall code: directory and file names, package and class names, file extensions, command-line
 * switches, placeholder tokens, command words, a few numbers and colours. Some values are composed
 * from others at compile time, such as the class names built from the package strings and the
 * cross-platform file name built from three tokens. The String, int and boolean fields are
 * constants copied into each class that reads them, so a change needs those classes recompiled.
 * The three Color fields are set when the interface is initialised.
 */
package com.valbeza.JExpress;

import java.awt.Color;

public interface JExpressConstants {

    public static final String CopyrightSuffix  = " \u00A9 1997-2008 Examplesoft";
    public static final String Copyright  = "Copyright " + " \u00A9 1997-2008 Examplesoft";

    /**
     * The four tool directory names differ only in their last word, Loader, Installer, Updater or
     * Uninstaller.
     */
    public static final String LoaderDirectory = "JExpressLoader";
    public static final String InstallerDirectory = "JExpressInstaller";
    public static final String UpdaterDirectory = "JExpressUpdater";
    public static final String UninstallerDirectory = "JExpressUninstaller";

    public static final String UserJExpressDirectory = "JExpress";

    public static final String WebPagesDirectory = "webpages";
    public static final String UpdatesDirectory = "updates";
    public static final String PlatformsDirectory = "platforms";

    public static final String JavaDirectory = "PureJava";
    public static final String WindowsDirectory = "Windows";
    public static final String StandaloneDirectory = "Standalone";
    public static final String WebDirectory = "Web";

    public static final String TempDirectory = "temp";
    public static final String UserInstallerDirectory = "install";
    public static final String UpdateManifestDirectory = "JEX-INF";


    public static final String CustomUninstallDir = "CustomUninstaller";
    public static final String UninstallerSubdir = "uninstaller";
    public static final String InstallersSubdir = "installers";

    public static final String ConfigDirectory = "config";

    /**
     * These dotted package strings feed the class names composed further down, so changing one
     * also changes those derived names.
     */
    public static final String BuildPackage = "com.valbeza.JExpress.Build";
    public static final String InstallerPackage = "com.valbeza.JExpress.Installer";
    public static final String LoaderPackage = "com.valbeza.JExpress.Loader";
    public static final String UpdaterPackage = "com.valbeza.JExpress.Updater";
    public static final String UninstallerPackage = "com.valbeza.JExpress.Uninstaller";
    /**
     * Despite Package in its name, the value ends with a class name, SkinLookAndFeel, so it holds
     * a full class name rather than a package.
     */
    public static final String SkinLFPackage = "com.l2fprod.gui.plaf.skin.SkinLookAndFeel";

    /**
     * Extensions are stored without a leading dot, so callers supply the dot when joining them to
     * a base name.
     */
    public static final String ClassFileExtension = "class";
    public static final String HtmlFileExtension = "html";
    public static final String WindowsIconExtension = "ico";
    public static final String MacOsXIconExtension = "icns";
    public static final String KdePngIconExtension = "png";
    public static final String KdeXpmIconExtension = "xpm";
    public static final String JarFileExtension = "jar";
    public static final String ZipFileExtension = "zip";
    /**
     * Unlike the others, this extension has an inner dot. Joining app, a dot and this value gives
     * app.tar.gz, so splitting that name on its last dot yields only gz.
     */
    public static final String GzipFileExtension = "tar.gz";
    public static final String BatchFileExtension = "bat";

    /**
     * JarFileSuffix and ProjectFileSuffix differ only in case, Jex against jex, which matters on
     * file systems that tell case apart.
     */
    public static final String JarFileSuffix = "Jex";

    public static final String ProjectFileSuffix = "jex";

    /**
     * The tokens share the form of square brackets around a dollar sign and a word, the same form
     * used by AppDirVariable and its neighbours further down.
     */
    public static final String AppNameVariable = "[$AppName]";
    public static final String VersionVariable = "[$Version]";
    public static final String PlatformVariable = "[$Platform]";
    /**
     * Composed at compile time from the tokens above, this reads
     * [$AppName]-[$Platform]-installer-[$Version].jar. Replacing the tokens with App, Windows and
     * 1.0 would give App-Windows-installer-1.0.jar.
     */
    public static final String CrossPlatformExecName = AppNameVariable + "-" + PlatformVariable + "-installer-" + VersionVariable +"." + JarFileExtension;
    public static final String CrossPlatformName = "cross-platform";

    public static final String InstallOptionsFilename = "jex.control";
    public static final String PlatformOptionsFilename = "platform.properties";
    public static final String DefaultOptionsFilename = "jex.developer";
    public static final String DefaultProjectFilename = "default";

    public static final String DefaultJpegUpdaterImage = "jexupd.jpg";
    public static final String DefaultUpdaterIcon = "jexupd";
    public static final String DefaultJpegInstallerImage = "jexinst.jpg";
    public static final String RawLoaderFilename = "load.class";
    public static final String CustomLoaderPrefix = "load";
    public static final String StandalonePureJavaPrefix = "install";
    public static final String RegistrationFilename = "JExpressRegistration.class";
    public static final String SystemChangesFilename = "changes.txt";
    public static final String VersionFilename = "version.txt";
    public static final String UserUpdatePropertiesFilename = "update.control";
    public static final String NativeStartDirFilename = "startdir.txt";
    public static final String NativePropertiesFilename = "native.properties";

    public static final String JExpressJpegLogoFilename = "jexlogo-West.png";

    public static final String StartWinAppFilename = "JavaApp.exe";
    public static final String AutoRunInfFilename = "AUTORUN.INF";

    public static final String NativeInstallerLog = "jinstall.log";
    public static final String UpdateManifestFilename = "JEX-MANIFEST.MF";

    public static final String MacInstallerCommandFilename = "jinstall.command";

    public static final String GzipListFilename = "gzipList.txt";

    public static final String Classpath = "classpath";
    public static final String FilesList = "filesList";
    public static final String SingleFileGroup = "singleFileGroup";
    public static final String CustomLookAndFeel = "customLookAndFeel";
    public static final String NativeLookAndFeel = "nativeLookAndFeel";
    public static final String MetalLookAndFeel = "metalLookAndFeel";
    public static final String ThemePackFilename = "themePackFilename";
    public static final String TellUserHowToStart = "tellUserHowToStart";
    public static final String SelectedNativePlatformsWithJvm = "selectedNativePlatformsWithJvm";
    public static final String SelectedNativePlatformsNoJvm = "selectedNativePlatformsNoJvm";

    public static final String CustomInstallClassesDir = "customInstallClassesDir";
    public static final String CustomUninstallClassesDir = "customUninstallClassesDir";
    public static final String CustomUpdateClassesDir = "customUpdateClassesDir";
    public static final String PlatformsParentDir = "platformsParentDir";

    public static final String CurrentProjectFilename = "currentProjectFilename";
    public static final String RecentJexProjects = "recentJexProjects";

    public static final String UserInterface = "userInterface";
    public static final String DefaultBrowser = "browser";
    public static final String DefaultLookAndFeel = "lookAndFeel";
    public static final String DefaultThemePack = "themePack";
    public static final String DefaultUseTooltips = "useTooltips";
    public static final String DefaultTempDirectory = "tempDirectory";

    public static final String UpdateScriptName = "update";
    public static final String UpdateMenuPrefix = "Update "; // ends with a space

    // Java app launcher property names; the space-padded values are placeholders
    public static final String JavaAppProgramName                  = "programName";
    public static final String JavaAppExecutable                   = "execFilename";
    public static final String JavaAppArguments                    = "args";
    /**
     * The trailing space lets further arguments be appended straight after this value without the
     * two running together.
     */
    public static final String JavaAppStandardArguments            = "-Dswing.aatext=true ";
    public static final String JavaAppWorkingDirectory             = "workingDir";
    public static final String JavaAppStartDir                     = "startDir";
    /**
     * The long run of spaces is part of the value, so trimming or reformatting the literal changes
     * the string and its length.
     */
    public static final String JavaAppPropertiesFilename           = "QzjQzjJavaAppPropertiesFilename" + "                                                                                                                                                                                                                                                                             ";
    public static final String JavaAppPropertiesAltDir             = "QzyQzyJavaAppPropertiesAltDir" + "                                                                                                                                                                                                                                                                               ";

    /**
     * StandardUserClasspath is a dot followed by a space, not a bare dot.
     */
    public static final String StandardUserClasspath = ". ";

    // StandardJvmExtraParameters ends with a space
    public static final String StandardJvmExtraParameters = " ";

    /**
     * BasedirPlaceHolder is three dots in square brackets and lacks the dollar sign of the tokens
     * above, so a search for the [$ form will not find it.
     */
    public static final String BasedirPlaceHolder = "[...]";

    public static final String LocalBuildProperty = "localBuildDirectory";

    /**
     * The three search settings are distinct lowercase words, so a case-sensitive equals check
     * must match that case.
     */
    public static final String SearchEverywhereForJvm = "all";
    public static final String SearchPathForJvm = "path";
    public static final String SearchNowhereForJvm = "no";

    /**
     * This is a file name ("JExpressInstaller.class"), while the names below are dotted class
     * names such as "com.valbeza.JExpress.Installer.JExpressInstaller".
     */
    public static final String InstallerMainClass = "JExpressInstaller." + ClassFileExtension;
    public static final String JExpressInstallerClassName = InstallerPackage + ".JExpressInstaller";
    /**
     * The updater and uninstaller names follow the same form from their own packages, for example
     * com.valbeza.JExpress.Updater.JExpressUpdater. JExpressCustomClassName reuses the installer
     * package.
     */
    public static final String JExpressUpdaterClassName = UpdaterPackage + ".JExpressUpdater";
    public static final String JExpressUninstallerClassName = UninstallerPackage + ".JExpressUninstaller";
    public static final String JExpressCustomClassName = InstallerPackage + ".JExpressCustomClass";

    public static final String LoaderPrefixControl = "control";

    /**
     * These three flags are single letters with no leading dash, while the arguments from
     * ThemePackArgument down include the dash in their value; keep that split in mind when adding
     * a switch.
     */
    public static final String SilentInstallFlag = "q";      // NO_I18N
    public static final String PropertiesFlag    = "s";      // NO_I18N
    public static final String ExtraParametersFlag = "p";    // NO_I18N
    public static final String ThemePackArgument = "-pack";  // NO_I18N
    public static final String VersionArgument = "-version"; // NO_I18N
    public static final String BasePathArgument = "-basedir"; // NO_I18N
    /**
     * The old and new build-directory spellings differ by one letter, buildir against builddir,
     * and both are kept as separate constants.
     */
    public static final String BuildDirArgumentOld = "-buildir"; // NO_I18N
    public static final String BuildDirArgumentNew = "-builddir"; // NO_I18N

    public static final String SkinPLAF = "SkinLF";
    public static final String ModernThemePack = "modernthemepack.zip";

    public static final String KeystoreDbFilename = "identitydb.obj";

    /**
     * Each of these three values is a marker word followed by a run of spaces and a closing dot,
     * so both the length and the final dot are part of the value.
     */
    public static final String InstallerUrlPatchableString = "QzInstallerFileListUrl" + "                                                                     .";
    public static final String ControlUrlPatchableString  = "QzControlUrl"             + "                                                                               .";
    public static final String ZipSkipPatchableString  =    "QzZipSkip"              + "                                                                                  .";

    /**
     * The uninstall command words are each a single lowercase word with no spaces.
     */
    public static final String UninstallInstructions = "uninstall";
    public static final String DelManifestCommand = "delmanifest";
    public static final String DelTreeCommand = "deltree";
    public static final String DelDirIfEmptyCommand = "deldirifempty";
    public static final String DelFileCommand = "delfile";
    public static final String RenFileCommand = "renfile";
    public static final String CopyFileCommand = "copyfile";
    public static final String OverwriteFileCommand = "overwritefile";
    public static final String TitleCommand = "title";
    public static final String CustomClassesCommand = "customclasses";

    public static final String JExpressWizardApp = "JExpress Wizard";
    public static final String JExpressAdvancedApp = "JExpress Advanced";

    public static final String JExpressApp = "JExpress";

    public static final int WizardEdition = 2;
    public static final int AdvancedEdition = 3;

    /**
     * The start and end markers mirror each other, (** against **).
     */
    public static final String EditionStarts = "(**";
    public static final String EditionEnds = "**)";

    /**
     * As a compile-time constant boolean, this value is fixed into each reading class when that
     * class is compiled, so changing it means recompiling every class that tests it.
     */
    public static final boolean LoaderIsInPackage = false;

    public static final String ExitLabel = "Exit";
    public static final String ExitIconName = "exit-jexpress.png";

    public static final String SearchIconName = "search-jexpress.png";

    public static final String AppDirVariable = "[$AppDir]";
    public static final String JavaHomeVariable = "[$JavaHomeDir]";
    public static final String UserHomeVariable = "[$UserHomeDir]";
    public static final String ProgFilesDirVariable = "[$ProgFilesDir]";
    public static final String WindowsDirVariable = "[$WinDir]";

    /**
     * The example project's name contains a space, and its extension matches ProjectFileSuffix.
     */
    public static final String ExampleProject = "Hello World.jex";

    public static final String ProjectsSubdir = "projects";

    /**
     * The wizards' colours when the package names none.
     */
    public static final Color DefaultTextColor = Color.black;
    public static final Color DefaultBackgroundColor = Color.white;
    /**
     * The value 0x3366cc packs red 0x33 (51), green 0x66 (102) and blue 0xcc (204) into one int,
     * as the Color(int) constructor reads it. The black and white defaults reuse the library's
     * shared Color instances.
     */
    public static final Color DefaultProgressBarColor = new Color(0x3366cc);

}
