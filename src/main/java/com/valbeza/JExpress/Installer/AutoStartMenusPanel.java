package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.UnixMenus;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Installer panel that, after the menu items exist, adds an auto-start entry for every menu marked
 * for it: a copied shortcut on Windows, a symlink on KDE and a login item on Mac OS X.
 */
public class AutoStartMenusPanel extends StatusPanel
                                 implements InstallPropertyNames, JExpressConstants
{
    private final static String LogFilename = "autostartup.log";
    private final static String MacAutoStartDirname = "Library/Preferences";
    private final static String MacAutoStartFilename = "loginwindow.plist";

    /**
     * Shared by every instance and opened lazily by startLog(), so all panels append to one
     * autostartup.log.
     */
    private static Log autostartLog = null;

    /**
     * Set only in swingAfter(), so entering the panel again skips straight to the next panel
     * instead of creating the entries a second time.
     */
    private boolean updated = false;

    // progress bar message
    private String progressLabel;

    // all files setup at startup
    private List autoStartList = null;

    // ---------------------------------------------------------------------
    public AutoStartMenusPanel( PropertyList pl )
    {
        super( pl );

        progressLabel = Localize.strings().getString( "Configuring" )
            + " "
            + Localize.strings().getString( "SettingUpAutoStartup" );
        progressBarLabel.setText( progressLabel );

        autoStartList = new Vector();
    }

    // ---------------------------------------------------------------------
    /**
     * Called when panel is entered
     */
    public synchronized void enter()
    {
        // Set up the menus
        if (updated) {
            // Re-entry after a successful pass, such as coming back to this panel, must not repeat
            // the work.
            log( "startup menus already configured" );
            showNextPanel();
        }
        else {
            log( "starting to add startup menus" );
            // The work runs on a Swinger background thread; showNextPanel() is called from
            // swingAfter() once it finishes.
            new MenusSwinger().execute();
        }
    }


    // ---------------------------------------------------------------------
    public String getName()
    {
        return( "AutoStartMenusPanel" );
    }

    // ----------------------------------------------------------------------
    public void userCanceled()
    {
    }

    // ---------------------------------------------------------------------
    /**
     * Set up any autostartup commands that have been requested
     * by the user.
     */
    private void configureAutoStart()
        throws Exception
    {
        // Walks every entry of the "menus" property list and sets up auto start for those that
        // pass MenuUtilities.menuOk and have menuAutoStartup set to true.
        log( "configuring auto startup" );

        // Submenu that holds the app's menu items
        int i = 0;
        String submenu = getPropertyList().getProperty( "submenu", "" );
        // The submenu is stored with '/' separators, so on Windows "Tools/MyApp" becomes
        // "Tools\MyApp" before it is joined to the menu directory.
        submenu = submenu.replace( '/', File.separatorChar );

        // For every menu item, check to see if it checked for auto startup.
        PropertyList pl = getPropertyList().getPropertyListProperty( "menus" );
        for (Enumeration e = pl.propertyNames(); e.hasMoreElements();) {
            String menu = pl.getProperty( (String)e.nextElement() );
            PropertyList menuUserSetup = new PropertyList();
            // Each value in "menus" is a serialized PropertyList that holds the settings for one
            // menu item.
            menuUserSetup.fromString( menu );

            if (MenuUtilities.menuOk( menuUserSetup, getPropertyList() )) {
                // Create the menu item for auto startup, if the user
                // requested it
                if (menuUserSetup.getBooleanProperty( "menuAutoStartup", false )) {
                    // A menu item without menuAutoStartup is skipped, because the flag defaults to
                    // false.
                    setupAutoStartup( submenu, menuUserSetup );
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    private void setupAutoStartup( String submenu,
                                   PropertyList menu )
    {
        // Location of the install directory on end user's machine
        String installDir = getPropertyList().getProperty( "applicationDirectory", "." );

        if (isWindows()) {
            autoStartWindows( submenu, menu, installDir );
        }
        else if (isMacOsX()) {
            autoStartMac( menu, installDir );
        }
        else if (isUnix()) {
            autoStartUnix( submenu, menu, installDir );
        }
        else {
            log( "unable to configure auto start on this OS" );
        }
    }

    // ---------------------------------------------------------------------
    private void autoStartUnix( String appSubdir,
                                PropertyList menu,
                                String installDir )
    {
        log( "configuring unix" );

        // Only KDE is handled; when either KDE directory is missing or empty, nothing is created
        // and only a log line is written.
        UnixMenus unixMenu = new UnixMenus();

        // ------------------------------------------------------
        // Configure KDE
        // ------------------------------------------------------
        // KDE menu for GNU/Linux
        String kdeMenuDir = UnixMenus.getKdeMenuDir();

        // KDE's auto startup dir
        String kdeAutoStartDir = unixMenu.getKdeAutostartDir();

        // ------------------------------------------------------
        // Name of the menu item to start automatically
        String name = menu.getProperty( "longName" );

        // ------------------------------------------------------
        if (kdeMenuDir!=null && kdeMenuDir.length()>0
        &&  kdeAutoStartDir!=null && kdeAutoStartDir.length()>0) {
            // Both directories must be non-null and non-empty, otherwise the paths built below
            // would have no root.
            setupKdeAutoStart( kdeMenuDir, kdeAutoStartDir,
                               appSubdir, name, installDir );
        }
        else {
            log( "unable to configure the auto startup" );
        }
    }

    // ---------------------------------------------------------------------
    private void setupKdeAutoStart( String kdeMenuDir,
                                    String kdeAutoStartDir,
                                    String appSubdir,
                                    String name,
                                    String installDir )
    {
        // The menu item for this app will already have been created
        File appMenuDir = new File( UnixMenus.getSubmenuDir( kdeMenuDir, appSubdir ) );
        // This .desktop file is created by an earlier panel; this method links to it and does not
        // check that it exists.
        String menuItemPathname = new File( appMenuDir, UnixMenus.getKdeMenuName( name, "" )+".desktop" ).getPath();

        // The "Autostart " prefix keeps the name apart from the menu item's own .desktop name.
        File autoStartFile = new File( kdeAutoStartDir, "Autostart "+name+".desktop" );
        String autoStartPathname = autoStartFile.getPath();

        // Just in case we're overwriting an existing autostart item
        autoStartFile.delete();

        log( "setting up kde autostart" );

        // Create autostart file
        UnixCommands.ln( menuItemPathname,
                         autoStartPathname );

        // Set permissions for the autostart item.
        UnixCommands.chmod( "0744", autoStartPathname );

        log( "linked "+menuItemPathname+" to "+autoStartPathname );
        autoStartList.add( autoStartPathname );

        // Set up uninstaller to delete this file.
        configUninstaller( autoStartPathname, installDir );
    }

    // ---------------------------------------------------------------------
    private void autoStartWindows( String appSubdir,
                                   PropertyList menu,
                                   String installDir )
    {
        String name = menu.getProperty( "longName" );
        // A menu without a longName cannot be matched to its .lnk file, so it is skipped without a
        // log line.
        if (stringHasContent( name )) {
            // Should the menu item be installed for all users or just
            // the current user?
            boolean allUsers = menu.getBooleanProperty( "menuAllUsers", false );
            if (allUsers) {
                log( "configuring "+name+" for all users" );
            }
            else {
                log( "configuring "+name+" for local user" );
            }

            // Is there a menu item for this program?  The startup item will be
            // duplicated from that menu entry.
            File startupTarget = getWindowsLink( appSubdir, menu, allUsers );
            if (startupTarget==null || !startupTarget.exists()) {
                // If the menu item wasn't found using the -allUsers property,
                // try again with a not -allUsers
                log( "can't find link in first menus dir" );
                // The shortcut may have been placed under the other scope, so the opposite
                // all-users setting is tried before giving up.
                startupTarget = getWindowsLink( appSubdir, menu, !allUsers );
            }

            if (startupTarget!=null && startupTarget.exists()) {
                // The Startup folder still follows the requested allUsers scope, even when the
                // shortcut was found under the other scope.
                String pathAutoStartDir = getWindowsStartupDir( allUsers );
                if (stringHasContent( pathAutoStartDir )) {
                    File startupLink = new File( pathAutoStartDir, "Autostart "+name+".lnk" );

                    // Create an auto startup item that duplicates the menu item that was
                    // already set up.
                    copyFile( startupTarget.getPath(), startupLink.getPath() );

                    autoStartList.add( startupLink.getPath() );

                    // Set up uninstaller to delete this file.
                    configUninstaller( startupLink.getPath(), installDir );
                }
            }
            else {
                log( "can't create auto startup because can't find corresponding link in any menus dir" );
            }
        }
    }

    // ---------------------------------------------------------------------
    /**
     * Find the menu item to copy for Windows auto startup
     */
    private File getWindowsLink( String subdir, PropertyList menu, boolean allUsers )
    {
        File pathLink = null;
        String name = menu.getProperty( "longName" );
        if (stringHasContent( name )) {
            String pathMenuDir = getWindowsMenuDir( allUsers );
            if (stringHasContent( pathMenuDir )) {
                File dirPath = null;
                // When no submenu is given, the shortcut is looked for directly in the Programs
                // directory.
                if (stringHasContent( subdir )) {
                    // Open subdir is specified
                    dirPath = new File( pathMenuDir, subdir );
                }
                else {
                    // Use path to main menu dir if not opening submenu/subdir
                    dirPath = new File( pathMenuDir );
                }

                // Uses the upper-case ".LNK" extension; Windows file names are case-insensitive,
                // so this matches name.lnk.
                pathLink = new File( dirPath, name+".LNK" );
                log( "windows link: "+pathLink.getPath() );
            }
            else {
                log( "unable to get windows menu dir" );
            }
        }
        else {
            log( "no long name for menu" );
        }

        return pathLink;
    }

    // ---------------------------------------------------------------------
    private String getWindowsMenuDir( boolean allUsers )
    {
        // Find the Programs directory on the user's computer.
        String pathMenuDir = WindowsDirs.getMenuDir( getWindowsUser(allUsers) );
        if (pathMenuDir!=null) {
            log( "menus dir "+pathMenuDir );
        }
        else {
            log( "unable to get program menus dir " );
        }

        return( pathMenuDir );
    }

    // ---------------------------------------------------------------------
    private String getWindowsStartupDir( boolean allUsers )
    {
        // Find the Startup menu directory on the user's computer.
        String pathAutoStartDir = WindowsDirs.getStartupMenuDir( getWindowsUser(allUsers) );
        if (pathAutoStartDir!=null) {
            log( "startup dir "+pathAutoStartDir );
        }
        else {
            log( "unable to get startup menus dir " );
        }

        return( pathAutoStartDir );
    }

    // ---------------------------------------------------------------------
    private String getWindowsUser( boolean allUsers )
    {
        // These are the user-scope keys passed to WindowsDirs: "currentUser" by default, or
        // "allUsers".
        String user = "currentUser";
        if (allUsers) {
            user = "allUsers";
        }

        return( user );
    }

    // ---------------------------------------------------------------------
    private void autoStartMac( PropertyList menu,
                               String installDir )
    {
        // Empty defaults keep the length checks below from failing when either name is missing.
        String menuLongname = menu.getProperty( "longName", "" );
        String menuShortname = menu.getProperty( "shortName", "" );
        boolean launchJavaCommand = menu.getBooleanProperty( "useJavaCommandPrefix" );
        boolean launchJavaConsole = menu.getBooleanProperty( "useJavaConsole" );
        boolean automatic_update = menu.getBooleanProperty( "menuAutoUpdate" );

        log( "configuring "+menuShortname );

        // With autoupdateEveryStartup set, a menu marked for auto update is forced to use the Java
        // command path without a console, so it gets its own startup command file.
        if (getPropertyList().getBooleanProperty( "autoupdateEveryStartup" )) {
            if (automatic_update && !launchJavaCommand) {
                launchJavaCommand = true;
                launchJavaConsole = false;
            }
        }

        // Branch A writes a new .command file that runs the app bundle's MacOS launcher.
        if (menuLongname.length()>0 && launchJavaCommand && !launchJavaConsole) {
            File app_dir = new File( installDir, menuLongname+".app" );
            File contents_dir = new File( app_dir, "Contents" );
            File mac_os_dir = new File( contents_dir, "MacOS" );
            // For example, installDir/MyApp.app/Contents/MacOS/myapp for longName "MyApp" and
            // shortName "myapp".
            String command = new File( mac_os_dir, menuShortname ).getPath();
            // Quotes the path when it contains a space, so the shell reads it as a single word.
            if (command.indexOf(" ")>=0) {
                // command may have spaces in it
                command = "\""+command+"\"";
            }

            File jexpress_dir = new File( installDir, "JExpress" );
            // The file goes in installDir/JExpress and is named autostart.<shortName>.command.
            File auto_file = new File( jexpress_dir, "autostart." + menuShortname+".command" );
            String auto_pathname = auto_file.getPath();

            // Create the startup command file
            try {
                FileOutputStream fout = new FileOutputStream( auto_file );
                PrintWriter writer = new PrintWriter( fout );

                // Put the startup command in the file
                writer.println( command );
                // Closing the writer flushes the command line; without the close the file could be
                // left empty.
                writer.close();
                fout.close();

                // Set the startup command file to be executable
                UnixCommands.chmod( "0755", auto_pathname );
                log( "created " + auto_pathname );
            }
            catch (Exception e) {
                // When writing fails, the file is still registered as a login item and with the
                // uninstaller below.
                log( e );
            }

            // Register the startup command as a login item
            setupMacAutoStart( auto_pathname );
            autoStartList.add( auto_pathname );

            // Set up uninstaller to delete this file.
            configUninstaller( auto_pathname, installDir );
        }
        else if (menuShortname.length() > 0) {
            // Branch B moves the existing <shortName>.command to autostart.<shortName>.command and
            // leaves a symlink at the old name.
            String original_cmd_name = menuShortname + ".command";
            String auto_cmd_name = "autostart." + menuShortname + ".command";

            String cmd_pathname = installDir + File.separator + original_cmd_name;
            String auto_pathname = installDir + File.separator + auto_cmd_name;

            // The login item is registered before the move, so it points at a path that exists
            // only once reconfigMacAutoStart succeeds.
            setupMacAutoStart( auto_pathname );
            // If the registered command file exists, move it to the startup
            // command and link the registered command to it.
            reconfigMacAutoStart( cmd_pathname, auto_pathname );

            // Set up uninstaller to delete this file.
            configUninstaller( auto_pathname, installDir );
        }
    }

    // ---------------------------------------------------------------------
    private void setupMacAutoStart( String pathHiddentCommand )
    {
        // This placeholder in the XML template is replaced by the command path.
        String pathToken = "$autoStartCommand";
        // The single quotes keep the plist XML together as one argument for the defaults command.
        String inserterData = "'" +
          "<dict>" +
            "<key>Hide</key><false/>" +
            "<key>Path</key><string>" +
              pathToken +
            "</string>" +
          "</dict>" +
        "'";

        try {
            // Find the $autoStartCommand token in the string
            int offset = inserterData.indexOf( pathToken );
            // Always true, since the token is in the literal; the check only guards the substring
            // arithmetic.
            if (offset!=-1) {
                // Backup the loginwindow.plist file before modifying it
                backupPlistFile();

                // Construct the new xml entry
                String prefix = inserterData.substring( 0, offset );
                String suffix = inserterData.substring( offset+pathToken.length() );
                String entry = prefix+pathHiddentCommand+suffix;

                // Set up the command to run
                String currentDir = System.getProperty( "user.home", "." );
                // -array-add appends one dictionary, so running this twice adds a duplicate login
                // item.
                String command = "defaults write loginwindow AutoLaunchedApplicationDictionary -array-add "+entry;

                // Run the command
                Exec.runCommand( command, currentDir );
                log( "issued command: "+command );
            }
        }
        catch (Throwable x) {
            // Throwable is caught so a failing defaults call cannot stop the background install.
            log( x );
        }
    }

    // ---------------------------------------------------------------------
    private void reconfigMacAutoStart( String pathOriginalCommand, String pathHiddentCommand )
    {
        // Move the original command file to the autostart location
        File autoCommand = new File( pathOriginalCommand );
        File newCommand = new File( pathHiddentCommand );
        // Make sure the startup command isn't already in place
        newCommand.delete();

        if (autoCommand.exists()) {
            // Move shell script to new location
            autoCommand.renameTo( newCommand );

            // Create link from old location to new location
            UnixCommands.ln( pathHiddentCommand, pathOriginalCommand );

            // Set permissions for new file.
            UnixCommands.chmod( "0755", pathOriginalCommand );
            log( "linked "+pathHiddentCommand+" to "+pathOriginalCommand );
        }
        else {
            log( pathOriginalCommand + " not found" );
        }
    }

    // ---------------------------------------------------------------------
    /**
     * Save a backup of the loginwindow.plist file before making any changes
     * to it.
     */
    private void backupPlistFile()
    {
        try {
            // getPlistFilename returns null when the plist is missing; new File(null) then throws,
            // and the catch below logs it, so no backup is made.
            File plist = new File( getPlistFilename() );
            // "null.backup" would never be built here, because the line above throws first.
            File backup = new File( getPlistFilename()+".backup" );
            // Just in case a backup already exists
            backup.delete();
            FileSystem.copyFile( plist, backup );
            log( "backuped plist to: "+backup.getPath() );
        }
        catch (Throwable x) {
            log( x );
        }
    }

    // ---------------------------------------------------------------------
    private String getPlistFilename()
    {
        String filename = null;

        String home_dir = System.getProperty( "user.home", "." );
        File plistDir = new File( home_dir, MacAutoStartDirname );
        File plistFile = new File( plistDir, MacAutoStartFilename );
        // Returns null instead of a path when the plist does not exist yet.
        if (plistFile.exists()) {
            filename = plistFile.getPath();
        }
        else {
            log( "unable to find: " + plistFile.getPath() );
        }

        return filename;
    }

    // ---------------------------------------------------------------------
    private static boolean stringHasContent( String s )
    {
        // Must be a string with at least one char
        return s!=null && s.length()>0;
    }

    // ---------------------------------------------------------------------
    private boolean copyFile( String src, String dest )
    {
        boolean copied = false;

        File out = new File( dest );
        // Removes any existing file at dest before copying over it.
        out.delete();

        try {
            FileSystem.copyFile( src, dest );
            log( "copied " + src + " to " + dest );
            copied = true;
        }
        catch (Exception e) {
            log( e );
        }

        return( copied );
    }

    // ---------------------------------------------------------------------
    private void configUninstaller( String filename, String temp_dir )
    {
        CustomUninstaller uninstaller = new CustomUninstaller();
        uninstaller.deleteFile( filename );
        // Stores the delete request under the name "autostartupuinstall" in the given directory,
        // which callers pass as the install directory.
        uninstaller.tempSave( temp_dir, "autostartupuinstall" );
        log( "setup to delete file during uninstall: " + filename );
    }

    // ---------------------------------------------------------------------
    private class MenusSwinger extends Swinger
    {
        /**
         * Never set to true and never read.
         */
        boolean ok = false;

        /**
         * Set up the progress bar
         */
        public void swingBefore()
        {
            // Update progress bar label
            CustomInstaller.log( "Adding startup menus" );
            AutoStartMenusPanel.this.log( "adding startup menus" );
            updateProgressBarLabel( progressLabel );
        }

        // ---------------------------------------------------------------------
        /**
         * Run the install in a background thread because it can be
         * very slow.
         */
        public void workInBackground()
        {
            try  {
                // An exception skips the rest of the menus, but swingAfter still marks the panel
                // updated and moves on.
                configureAutoStart();
            }
            catch (Exception e) {
                ok = false;
                AutoStartMenusPanel.this.log( "Unexpected error adding startup menus." );
                CustomInstaller.logException( "Unable to set up startup menus.", e );
            }
        }

        // ---------------------------------------------------------------------
        /**
         * Enter the next panel
         */
        public void swingAfter()
        {
            // Set even after a failure, so the panel does not retry when it is entered again.
            updated = true;

            CustomInstaller.log( "Finished adding startup menus" );
            AutoStartMenusPanel.this.log( "finished adding startup menus" );
            showNextPanel();
        }
    }

    // ---------------------------------------------------------------------
    private void log( String s )
    {
        startLog();
        autostartLog.write( s );
    }
    private void log( Throwable e )
    {
        startLog();
        autostartLog.write( e );
    }
    private void startLog()
    {
        if (autostartLog==null) {
            // Created on first use, so no log file appears unless something is logged.
            autostartLog = new Log( LogFilename );
        }
    }
    private void stopLogging()
    {
        if (autostartLog!=null) {
            autostartLog.stopLogging();
        }
    }
}
