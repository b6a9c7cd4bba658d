package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * Adds and removes shortcuts in the Windows programs menu, the startup menu and on the
 * desktop.<br><br>
 *
 * Each change is one record in the "specmenu" file, one field a line, which the WinCmds
 * helper carries out with its programsMenu command. A record starts with the action, the
 * submenu folder, the shortcut's name and the user ("currentUser" or "allUsers"), the same
 * four lines the uninstaller's specmenu file holds; a record that adds a shortcut goes on
 * with the target, its arguments, the working directory, the icon and the description.
 *
 */
public class WindowsMenus extends WindowsCmdFile implements WindowsConstants
{
   public static final String WindowsMenusLogFilename = "winmenus";

   /**
    * Every record and every failure is written here.
    */
   private Log log;

   /**
    * Replaced, not cleared, by each addMenuItem, so a list handed out earlier keeps its entries.
    */
   private List createdDirs;

   /**
    * Creates WindowsMenus with its own log named winmenus.
    */
   public WindowsMenus()
   {
      this( new Log( WindowsMenusLogFilename ) );
   }

   public WindowsMenus( Log parentsLog )
   {
      // The caller's log is shared, not copied.
      log = parentsLog;
      createdDirs = new Vector();
   }

   /**
    * Adds a shortcut to the programs menu, in the submenu folder, which is made if missing.
    * For a Java program the shortcut runs java from the command prefix with the executable as
    * main class, else the executable, taken relative to installDir. Returns true once the helper
    * has run.
    */
   public boolean addMenuItem( String folder, String name, String installDir,
                               boolean javaApp, boolean useConsole, String commandPrefix,
                               String executable, String arguments, String description,
                               String iconFilename, String user, String workingDir )
   {
      // the submenu folders made for this item
      createdDirs = new Vector();
      // If the menu folder can't be found, nothing is made but the helper still runs.
      String menuDir = WindowsDirs.getMenuDir( user );
      // An empty folder puts the shortcut straight into the programs menu, so no directory is
      // made.
      if (menuDir != null && folder.length() > 0)
      {
         MakeDirs md = new MakeDirs();
         // Made before the helper runs, so the new folders can be handed out through
         // getCreatedDirs.
         md.mkdirs( new File( menuDir, folder ) );
         createdDirs.addAll( md.getCreatedDirs() );
      }

      return addShortcut( WindowsAddProgramsMenu, folder, name, installDir, javaApp, useConsole,
                          commandPrefix, executable, arguments, description, iconFilename, user,
                          workingDir );
   }

   /**
    * Adds a shortcut to the desktop, as addMenuItem does to the programs menu.
    */
   public boolean addDesktopShortcut( String folder, String name, String installDir,
                                      boolean javaApp, boolean useConsole, String commandPrefix,
                                      String executable, String arguments, String description,
                                      String iconFilename, String user, String workingDir )
   {
      // No folders are made here, and createdDirs is left as it was.
      return addShortcut( WindowsAddDesktop, folder, name, installDir, javaApp, useConsole,
                          commandPrefix, executable, arguments, description, iconFilename, user,
                          workingDir );
   }

   public void deleteMenuItem( String folder, String name, String user )
   {
      runMenuCommand( new String[] { WindowsDelProgramsMenu, folder, name, user } );
   }

   public void deleteStartupMenuItem( String name, String user )
   {
      // The startup menu has no submenu, but the empty folder line is still written so the user
      // stays on the fourth line.
      runMenuCommand( new String[] { WindowsDelStartupMenu, "", name, user } );
   }

   public void deleteDesktopShortcut( String folder, String name, String user )
   {
      runMenuCommand( new String[] { WindowsDelDesktop, folder, name, user } );
   }

   /**
    * Returns the submenu folders the last addMenuItem made, parent first.
    */
   public List getCreatedDirs()
   {
      return createdDirs;
   }

   ///////////////////////////////////////////////////////////////////////////
   //
   // Private worker methods
   //
   ///////////////////////////////////////////////////////////////////////////
   private final boolean addShortcut( String action, String folder, String name, String installDir,
                                      boolean javaApp, boolean useConsole, String commandPrefix,
                                      String executable, String arguments, String description,
                                      String iconFilename, String user, String workingDir )
   {
      // A quoted executable is meant for a command line; the shortcut wants the bare path.
      if (executable.length() > 1 && executable.startsWith( "\"" ) && executable.endsWith( "\"" ))
      {
         executable = executable.substring( 1, executable.length() - 1 );
      }
      // Both JRE calls get the same inputs, so the target and its arguments match.
      String target = JRE.getExecutable( installDir, javaApp, useConsole, commandPrefix, executable );
      String targetArguments = JRE.getArguments( installDir, javaApp, useConsole, commandPrefix,
                                                 executable, arguments );
      // A null or empty working directory means installDir.
      if (workingDir == null || workingDir.length() <= 0)
      {
         workingDir = installDir;
      }
      log.write( action + ": " + folder + File.separator + name + " for " + user );
      log.write( "    runs " + target + " " + targetArguments + " in " + workingDir );

      // The order is the record layout the helper reads. A null field is written as the text
      // "null", and an empty one as an empty line.
      return runMenuCommand( new String[] { action, folder, name, user, target, targetArguments,
                                            workingDir, iconFilename, description } );
   }

   /**
    * Writes the record to the spec file and runs the helper on it. Returns true once the helper
    * has run.
    */
   private final boolean runMenuCommand( String[] record )
   {
      // True unless writing or running throws; the helper's own outcome is not read.
      boolean ok = true;
      // One fixed spec file name for every record, overwritten each time.
      String cmdFilename = WindowsUtils.tempFilename( MenuSpecFilename );
      File specmenu = new File( cmdFilename );
      try
      {
         FileOutputStream fOut = new FileOutputStream( specmenu );
         PrintWriter pWriter = new PrintWriter( fOut );
         for (int i = 0; i < record.length; i ++)
         {
            // One field a line, so a field holding a line break would shift every later field.
            pWriter.println( record[i] );
         }
         // Closed before the helper runs so the whole record is on disk.
         pWriter.close();
         fOut.close();

         String[] command = new String[] { getCommandProgramFilename(),
                                           WindowsProgramsMenuCommand,
                                           cmdFilename };
         WindowsUtils.runCommand( command );
         // Left in place if the helper throws.
         specmenu.delete();
      }
      catch (Exception e)
      {
         ok = false;
         // record[0] is the action and record[2] the shortcut's name.
         log.write( "Unable to " + record[0] + " " + record[2] );
         log.write( e );
         WindowsUtils.rememberError( "Unable to " + record[0] + " " + record[2], e );
      }
      return ok;
   }
}
