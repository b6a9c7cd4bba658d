package com.valbeza.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Executes the WinCmds command specialized for gathering information about
 * system directories.<br><br>
 *
 * To use: simply call a static method.
 *
 */
public class WindowsDirs extends WindowsCmdFile implements WindowsConstants
{
   /**
    * Under HKEY_CURRENT_USER and HKEY_LOCAL_MACHINE, Windows keeps the paths of its folders here.
    */
   private static final String ShellFoldersKey = "\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";

   public static String getWindowsDirectory()
   {
      return getDirName( WindowsDirCommand );
   }

   //
   // Locations of menu folders
   //
   public static String getProgramManagerDirectory()
   {
      return getDirName( WindowsProgramManagerDirCommand );
   }

   public static String getAppDataDirectory()
   {
      return getDirName( WindowsAppDataCommand );
   }

   public static String getMenuDir()
   {
      return getDirName( WindowsMenusDirCommand );
   }

   public static String getStartupMenuDir()
   {
      return getDirName( WindowsStartupMenusDirCommand );
   }

   public static String getDesktopDir()
   {
      return getDirName( WindowsDesktopDirCommand );
   }

   //
   // The same folders for a user: CurrentUser or AllUsers
   //
   public static String getAppDataDirectory( String user )
   {
      return getDirName( WindowsAppDataCommand, "Common AppData", user );
   }

   public static String getMenuDir( String user )
   {
      return getDirName( WindowsMenusDirCommand, "Common Programs", user );
   }

   public static String getStartupMenuDir( String user )
   {
      return getDirName( WindowsStartupMenusDirCommand, "Common Startup", user );
   }

   /**
    * Returns the current user's Documents folder. WinCmds has no command for it, so it is read
    * where Windows records it.
    */
   public static String getDocumentsDirectory()
   {
      return WindowsRegistry.getData( "HKEY_CURRENT_USER" + ShellFoldersKey, "Personal" );
   }

   ///////////////////////////////////////////////////////////////////////////
   //
   // Private worker methods
   //
   ///////////////////////////////////////////////////////////////////////////
   /**
    * The helper's commands give the current user's folders; those of all users are read where
    * Windows records them.
    */
   private static final String getDirName( String dirCommand, String commonFolderName, String user )
   {
      String dirName;
      if (AllUsers.equals( user ))
      {
         dirName = WindowsRegistry.getData( "HKEY_LOCAL_MACHINE" + ShellFoldersKey, commonFolderName );
      }
      else
      {
         dirName = getDirName( dirCommand );
      }
      return dirName;
   }

   private static final String getDirName( String dirCommand )
   {
      // Stays null when not on Windows, when running or reading fails, or when the results file is
      // empty.
      String dirName = null;
      if (OS.isWindows())
      {
         // The helper writes its results file into the temp directory given as the third argument.
         String[] command = new String[] { getCommandProgramFilename(),
                                           dirCommand,
                                           WindowsUtils.getTempDir() };
         try
         {
            WindowsUtils.runCommand( command );
            // Read from a fixed name in the temp directory.
            String resultsFilename = WindowsUtils.tempFilename( DirectoryResultsFilename );
            try
            {
               File sf = new File( resultsFilename );
               FileReader fr = new FileReader( sf );
               BufferedReader in = new BufferedReader( fr );
               String line = in.readLine();
               if (line != null)
               {
                  // Only the first line is used, with surrounding whitespace trimmed.
                  dirName = line.trim();
               }
               fr.close();
               in.close();
               // The results file is deleted only after a successful read; after a read error it
               // is left in place.
               sf.delete();
            }
            catch (Exception e)
            {
               WindowsUtils.rememberError( "Unable to read " + resultsFilename, e );
            }
         }
         catch (Exception e)
         {
            WindowsUtils.rememberError( "Unable to execute command " + command, e );
         }
      }
      return dirName;
   }
}
