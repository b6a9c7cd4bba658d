/*
 * Gives installer code a static entry point for asking about the current installation, reading
 * resources, localizing text, logging and launching the installed application. Most methods pass
 * the call straight to the object returned by Installer.getInstaller() and keep no state of their
 * own. The localized-string methods go to Localize.strings() instead. launchApp, getProductUrl and
 * needSeparateDataDir combine several lookups and return their own result.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.net.UrlValid;
import com.valbeza.runtime.CommandMap;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.ui.Marquee;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.awt.Container;
import java.io.InputStream;

import javax.swing.JPanel;

public class CustomInstaller
    implements InstallPropertyNames, InstallerConstants
{
    // -----------------------------------------------------
    public static boolean multipleDirInstall()
    {
        // The answer comes from the installer's isServlet check; there is no separate
        // multiple-directory flag behind this method.
        return( Installer.getInstaller().isServlet() );
    }

    // -----------------------------------------------------
    public static boolean multipleFileGroups()
    {
        return( Installer.getInstaller().multipleFileGroups() );
    }

    // -----------------------------------------------------
    public static boolean multipleComponents()
    {
        return( Installer.getInstaller().multipleComponents() );
    }

    // -----------------------------------------------------
    public static boolean singleInstallType()
    {
        return( Installer.getInstaller().singleInstallType() );
    }

    // -----------------------------------------------------
    public static String getUserClasspath()
    {
        return( Installer.getInstaller().getUserClasspath() );
    }

    // -----------------------------------------------------
    public static JPanel getLogoPanel()
    {
        return( Installer.getInstaller().getLogoPanel() );
    }

    // -----------------------------------------------------
    public static void repackWindow()
    {
        Installer.getInstaller().repackWindow();
    }

    // -----------------------------------------------------
    public static boolean isOpaque()
    {
        return( Installer.getInstaller().isOpaque() );
    }

    // -----------------------------------------------------
    public static Color getBackgroundColor()
    {
        return( Installer.getInstaller().getBackgroundColor() );
    }

    // -----------------------------------------------------
    public static Color getProgressBarColor()
    {
        return( Installer.getInstaller().getProgressBarColor() );
    }

    // -----------------------------------------------------
    public static Color getTextColor()
    {
        return( Installer.getInstaller().getTextColor() );
    }

    // -----------------------------------------------------
    public static Marquee getMarquee()
    {
        return( Installer.getInstaller().getMarquee() );
    }

    // -----------------------------------------------------
    public static void updateMarquee( Marquee marquee )
    {
        Installer.getInstaller().updateMarquee( marquee );
    }

    // -----------------------------------------------------
    public static boolean makeInstallerSilent()
    {
        // A failed switch to silent mode is logged here as well as returned, so callers that
        // ignore the result still leave a trace in the installer log.
        boolean ok = Installer.getInstaller().makeInstallerSilent();
        if (!ok)
            log( "unable to change installer to silent" );
        return( ok );
    }

    // -----------------------------------------------------
    public static boolean getResourceAsFile( String filename )
    {
        return( Installer.getInstaller().getResourceAsFile( filename ) );
    }

    // -----------------------------------------------------
    public static boolean getResourceAsFile( String filename, String dir )
    {
        return( Installer.getInstaller().getResourceAsFile( filename, dir ) );
    }

    // -----------------------------------------------------
    public static InputStream getResourceAsStream( String filename )
    {
        return( Installer.getInstaller().getResourceAsStream( filename ) );
    }

    // -----------------------------------------------------
    public static boolean extractFile( String filename )
    {
        return( Installer.getInstaller().extractFile( filename ) );
    }

    // -----------------------------------------------------
    public static String getImageFilename()
    {
        return( Installer.getInstaller().getImageFilename() );
    }

    // -----------------------------------------------------
    public static String getStartDirectory()
    {
        return( Installer.getInstaller().getStartDirectory() );
    }

    // -----------------------------------------------------
    public static String getTempDirectory()
    {
        return( Installer.getInstaller().getTempDirectory() );
    }

    // -----------------------------------------------------
    /**
     * Return the language the installer is using
     */
    public static String getLanguage()
    {
        return( Installer.getInstaller().getLanguage() );
    }

    // -----------------------------------------------------
    public static String getLocalizedString( String key )
    {
        return( Localize.strings().getString( key ) );
    }

    // -----------------------------------------------------
    public static String getLocalizedString( String key, String param )
    {
        return( Localize.strings().getString( key, param ) );
    }

    // -----------------------------------------------------
    public static String getLocalizedString( String key, String[] params )
    {
        return( Localize.strings().getString( key, params ) );
    }

    // -----------------------------------------------------
    public static void setVisible( boolean visible )
    {
        Installer.getInstaller().getInstallerPanel().setVisible( visible );
    }

    public static void setInstallerVisible( boolean visible )
    {
        // The installer panel is hidden or shown first, then the installer object itself, so both
        // levels end up with the same visibility.
        setVisible( visible );
        Installer.getInstaller().setVisible( visible );
    }

    // -----------------------------------------------------
    /**
     * If the application builds files that have to match
     * this library, then it needs to use this static method.
     */
    public static String installerCreatedBy()
    {
        return( Installer.getInstaller().installerCreatedBy() );
    }

    // -----------------------------------------------------
    /**
     * launchApp
     *
     * @param   appLabel    The Properties label for the menu item
     *                      and for the name of the command to execute.
     * @param   c           ignored
     */
    public static boolean launchApp( String appLabel, Container c )
    {
        // The result starts as true and turns false in only two cases: no command is mapped to
        // appLabel, or starting or running the command throws an Exception. The Container argument
        // is never read.
        boolean success = true;

        // CommandMap resolves the label to a command line; a null result means nothing is mapped,
        // and the method returns false without trying to run anything.
        String cmd = CommandMap.get( appLabel );
        log( "initial command: " + cmd );

        if (cmd!=null) {
            try  {
                // Quote the command name unless it starts with a space
                if (cmd.indexOf(" ")!=0) {
                    cmd = "\""+cmd+"\"";
                }
                log( "final command: " + cmd );

                // On Mac and Windows the app is started without waiting. On other systems the
                // installer is made invisible first and the command goes through Exec.runCommand;
                // "app finished" is logged only after that call returns.
                if (OS.isMac() || OS.isWindows()) {
                    Exec.startAppWithoutWaiting( cmd );
                }
                else {
                    // Make the installer invisible before launching the app
                    Installer.getInstaller().setInvisible();

                    // Execute the app
                    log( "launching app" );
                    Exec.runCommand( cmd );
                    log( "app finished" );
                }
            }
            catch (Exception ioe) {
                // Any Exception from starting or running the command lands here, and the failed
                // command text is logged. getMessage() may be null, and that null is passed to
                // log.
                success = false;
                log( "unable to launch: " + cmd );
                log( ioe.getMessage() );
            }
        }
        else {
            success = false;
            log( "nothing to launch" );
        }

        return( success );
    }

    // -----------------------------------------------------
    /**
     * Return the URL to the product's home page, if available.
     * Otherwise, return null.
     *
     * @return  the product's home page URL, or null.
     */
    public static String getProductUrl()
    {
        String webSite = Installer.getInstaller().getPropertyList().getProperty( "webSite" );
        String downloadUrl = Installer.getInstaller().getPropertyList().getProperty( "downloadUrl" );
        String homeUrl = null;

        // webSite takes priority. downloadUrl is used only if webSite fails UrlValid.isHostOk. For
        // example, an unusable webSite and a good downloadUrl return downloadUrl, and if both fail
        // the result stays null.
        if (UrlValid.isHostOk( webSite)) {
            homeUrl = webSite;
        }
        else if (UrlValid.isHostOk( downloadUrl )) {
            homeUrl = downloadUrl;
        }

        return homeUrl;
    }

    // -----------------------------------------------------
    /**
     * Return true if a separate data directory is needed, and
     * false in all other situations.
     * <p>
     * A separate data directory is needed on Windows when we're
     * installing a "Secure" app, since a secure app can't write
     * to its own installation directory.
     * <p>
     * A separate data directory is needed on Mac when we're
     * installing the app in the /Applications directory, since
     * that directory is shared by all users and therefore
     * not writeable to individual users.
     *
     * @return  true if a separate data directory is needed
     */
    public static boolean needSeparateDataDir()
    {
        boolean needed = false;

        // The secure-Windows test runs first, so the Mac check below is only reached when it is
        // false.
        if (OS.isSecureWindows()) {
            needed = true;
        }
        else if (OS.isMacOsX()) {
            // installerDir = /Applications
            String installerDir = Installer.getInstaller().getPropertyList().getProperty( "applicationDirectory", "" );
            // This is a plain prefix test on the configured path. /Applications/MyApp matches, and
            // so does any path that merely begins with those characters. If applicationDirectory
            // is missing, its default of an empty string never matches, so no separate data
            // directory is reported.
            if (installerDir.startsWith( "/Applications" )) {
                needed = true;
            }
        }

        return needed;
    }

    // -----------------------------------------------------
    /**
     * Stop the installation
     */
    public static void exit()
    {
        Installer.getInstaller().exit();
    }

    // -----------------------------------------------------
    /**
     * Show a dialog and exit the app
     */
    public static void fatalError( String msg )
    {
        Installer.getInstaller().fatalError( msg );
    }


    // -----------------------------------------------------
    public static void logToInstaller( String msg )
    {
        // This is another name for log; both end up in the installer's log method.
        log( msg );
    }

    public static void log( String msg )
    {
        Installer.getInstaller().log( msg );
    }

    public static void logError( String msg )
    {
        Installer.getInstaller().logError( msg );
    }

    public static void logException( String title, Exception ex )
    {
        // Null is passed as the first argument, so only the title and the exception reach the
        // installer's logException.
        Installer.getInstaller().logException( null, title, ex );
    }

    // -----------------------------------------------------
    private static void hideParent( Container c )
    {
        // A null container is ignored. Otherwise the loop climbs getParent() until it reaches the
        // top-most ancestor, which is normally the window, and hides that ancestor rather than the
        // container passed in.
        if (null!=c) {
            while (c.getParent()!=null) {
                c = c.getParent();
            }
            c.hide();
        }
    }

    // -----------------------------------------------------
    private void neverCalled()
    {
        new JExpressCustomClass( new PropertyList() );
    }
}
