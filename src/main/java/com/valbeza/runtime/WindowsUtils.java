package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.File;

/**
 * Provides support for logging errors and running windows utilities.<br><br>
 *
 */
public class WindowsUtils implements WindowsConstants
{
   /**
    * Created lazily by startLog with logFilename. Every log and rememberError call writes through
    * it.
    */
   private static Log winLog = null;

   private static String logFilename = WindowsCmdLogFilename;

   private static String tempDirName = null;

   private static boolean loggingCmds = false;

   /**
    * Execute the command specified by <code>commandArray</code>.
    */
   public static void runCommand( String[] commandArray ) throws Exception
   {
      String programDir = null;

      // grab the program's name, either a system command or the WinCmds.exe program
      String command = "";
      // For the helper program, the logged name is its subcommand, e.g.
      // {"C:\x\WinCmds.exe","registry",...} logs "registry". An empty array logs "" and is still
      // passed to Exec.
      if (commandArray.length > 0)
      {
         command = commandArray[ 0 ];

         // get the name of the command to run
         File execFile = new File( command );
         String name = execFile.getName();

         // let's see if this is the WinCmds command
         if (WindowsCommandsFilename.equalsIgnoreCase( name ))
         {
            // then grab the directory name
            programDir = execFile.getParent();

            // get the subcommand
            if (commandArray.length > 1)
            {
               command = commandArray[ 1 ];
            }
         }
      }

      log( "starting to run command: " + command );
      // Exceptions from Exec propagate to the caller, and "finished" is logged only after a normal
      // return.
      Exec.runCommand( commandArray );
      log( "finished running command" );
   }

   /**
    * Returns the full path of the WinCmds helper program, or null if it can't be had.
    */
   public static String getCommandProgramFilename()
   {
      return WindowsCmdFile.getCommandProgramFilename();
   }

   public static String getWindowsCommandsFilename()
   {
      return WindowsCmdFile.getWindowsCommandsFilename();
   }

   /**
    * Returns true if there was an error.
    */
   public static boolean isError()
   {
      // Error state lives in LangUtilities, so it is shared with every other class that reports
      // through it.
      return LangUtilities.isError();
   }

   /**
    * Returns the last Exception, if any.
    */
   public static Exception getLastException()
   {
      return LangUtilities.getLastException();
   }

   /**
    * Returns the last error message, if any.
    */
   public static String getLastError()
   {
      return LangUtilities.getLastError();
   }

   /**
    * Clears the last error message and Exception.
    */
   public static void clearError()
   {
      LangUtilities.clearError();
   }

   /**
    * Remembers the exception for later reporting.
    */
   public static void rememberError( Exception e )
   {
      // Each rememberError variant also writes to the log.
      LangUtilities.rememberError( e );
      log( e );
   }

   /**
    * Remembers the error message for later reporting.
    */
   public static void rememberError( String s )
   {
      LangUtilities.rememberError( s );
      log( s );
   }

   /**
    * Remembers the error message and exception for later reporting.
    */
   public static void rememberError( String s, Exception e )
   {
      LangUtilities.rememberError( s, e );
      log( s );
      log( e );
   }

   /**
    * Returns the full path of the temporary file with the given name.
    */
   public static String tempFilename( String specFilename )
   {
      String filename = "";
      // The canonical path is preferred, falling back to the absolute path if canonicalization
      // throws.
      File f = TempFiles.getFile( specFilename );
      try
      {
         filename = f.getCanonicalPath();
      }
      catch (Exception e)
      {
         filename = f.getAbsolutePath();
      }
      return filename;
   }

   public static String getTempDir()
   {
      String tempDir;
      File f = TempFiles.getDefaultDirectory();
      try
      {
         tempDir = f.getCanonicalPath();
      }
      catch (Exception e)
      {
         tempDir = f.getAbsolutePath();
      }
      return tempDir;
   }

   /////////////////////////////////////////////////////////
   //
   // Logging
   //
   /////////////////////////////////////////////////////////
   public static void log( String s )
   {
      startLog();
      winLog.write( s );
   }

   public static void log( Exception e )
   {
      startLog();
      winLog.write( e );
   }

   public static boolean getLogging()
   {
      startLog();
      return winLog.getLogging();
   }

   public static void startLog()
   {
      // Only the first call creates the log, so later changes to logFilename have no effect.
      if (winLog == null)
      {
         winLog = new Log( logFilename );
      }
   }

   public static String getTempDirName()
   {
      if (tempDirName == null)
      {
         // Computed once and cached, so later changes to the default temp directory are not
         // reflected.
         tempDirName = WindowsCommands.getAncientShortPath( getTempDir() );
      }
      return tempDirName;
   }
}
