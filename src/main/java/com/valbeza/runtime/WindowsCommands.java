package com.valbeza.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Windows helpers: file attributes, short path names, the environment and the processor.<br><br>
 *
 * File attributes are changed with Windows' own attrib command, short names come from the
 * WinCmds helper, and the environment and processor are read from the environment variables
 * Windows sets.<br><br>
 *
 * To use: simply call a static method.
 *
 */
public class WindowsCommands extends WindowsCmdFile implements WindowsConstants
{
   private static final String AttribCommand = "attrib";

   /**
    * Changes the attributes of the file or directory with attrib, e.g. {"+h", "/s", "/d"}
    * hides it. With the switches /s (and /d) on a directory, its contents get the same change.
    * Returns true once attrib has run.
    */
   public static boolean changePermissions( String path, List attribArgs )
   {
      // attrib takes the attributes before the path and the switches after it.
      List attributes = new Vector();
      List switches = new Vector();
      // Each group keeps its order, e.g. {"+h", "/s", "-r", "/d"} gives attributes +h -r and
      // switches /s /d.
      Iterator i = attribArgs.iterator();
      while (i.hasNext())
      {
         String arg = (String)i.next();
         if (arg.startsWith( "/" ))
         {
            switches.add( arg );
         }
         else
         {
            attributes.add( arg );
         }
      }

      // The path itself is changed first and without switches, so a directory's own attributes
      // change as well as its contents.
      boolean ok = runAttrib( attributes, path, new Vector() );
      // With /s attrib looks for the name in every subdirectory, so the contents of a
      // directory are named by "dir\*".
      if (ok && switches.size() > 0 && new File( path ).isDirectory())
      {
         // Switches on a plain file are dropped, and a failed first run skips this one.
         ok = runAttrib( attributes, new File( path, "*" ).getPath(), switches );
      }
      return ok;
   }

   /**
    * Sets the hidden attribute of the file or directory.
    */
   public static void hideFile( String path )
   {
      List args = new Vector();
      args.add( "+h" );
      // The result is discarded; a failure shows only as the error runAttrib remembered.
      changePermissions( path, args );
   }

   /**
    * Returns the 8.3 form of the path, e.g. C:\PROGRA~1 for C:\Program Files, or the path as it
    * is if the helper can't give it.
    */
   public static String getAncientShortPath( String path )
   {
      String shortPath = path;
      // Off Windows the path comes back unchanged.
      if (OS.isWindows())
      {
         // The helper writes its results file into the temp directory given as the third argument.
         String[] command = new String[] { getCommandProgramFilename(),
                                           WindowsPathShortenerCommand,
                                           WindowsUtils.getTempDir(),
                                           path };
         // The same fixed name on every call; it is deleted after reading.
         String resultsFilename = WindowsUtils.tempFilename( ShortnameFilename );
         try
         {
            WindowsUtils.runCommand( command );
            File sf = new File( resultsFilename );
            // A missing results file throws here, so the original path is returned.
            BufferedReader in = new BufferedReader( new FileReader( sf ) );
            String line = in.readLine();
            in.close();
            // Deleted after reading so a later call can't pick up this result.
            sf.delete();
            // A blank first line keeps the original path.
            if (line != null && line.trim().length() > 0)
            {
               shortPath = line.trim();
            }
         }
         catch (Exception e)
         {
            WindowsUtils.rememberError( "Unable to get the short name of " + path, e );
         }
      }
      return shortPath;
   }

   /**
    * Returns the PATH environment variable, or an empty string if there is none.
    */
   public static String getSystemPath()
   {
      String path = System.getenv( "PATH" );
      if (path == null)
      {
         path = "";
      }
      return path;
   }

   /**
    * Returns the environment variables as name=value strings.
    */
   public static String[] getEnvironment()
   {
      List environment = new Vector();
      // The order is that of the map's iteration, which is not defined.
      Iterator i = System.getenv().entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry variable = (Map.Entry)i.next();
         // A variable with an empty value gives "NAME=".
         environment.add( variable.getKey() + "=" + variable.getValue() );
      }
      return (String[])environment.toArray( new String[environment.size()] );
   }

   /**
    * Returns the architecture this program runs as, in lower case: "x86", "amd64", "ia64" or
    * "arm64". A 32 bit Java on 64 bit Windows gives "x86".
    */
   public static String getProcessorArchitecture()
   {
      // PROCESSOR_ARCHITECTURE names the architecture of the running process, not of the machine.
      String architecture = System.getenv( "PROCESSOR_ARCHITECTURE" );
      if (architecture == null)
      {
         // Used where the variable is unset; os.arch spellings are not limited to the four above.
         architecture = System.getProperty( "os.arch", "" );
      }
      // An unset os.arch gives "", never null.
      return architecture.toLowerCase();
   }

   /**
    * Returns true if the processor is a 64 bit one, even when this program runs as 32 bit.
    */
   public static boolean is64BitProcessorArchitecture()
   {
      String architecture = getProcessorArchitecture();
      // Under WOW64 the process's own architecture is x86, which would not end in 64.
      if (isWow64Process())
      {
         // The processor's own architecture, as Windows tells a 32 bit program
         architecture = System.getenv( "PROCESSOR_ARCHITEW6432" );
      }
      // E.g. "AMD64" from PROCESSOR_ARCHITEW6432 passes even though it isn't lowercased, since
      // "64" has no case.
      return architecture.endsWith( "64" );
   }

   /**
    * Returns true if this program runs as 32 bit on 64 bit Windows.
    */
   public static boolean isWow64Process()
   {
      // Windows sets this variable only for a 32 bit process on 64 bit Windows.
      return System.getenv( "PROCESSOR_ARCHITEW6432" ) != null;
   }

   ///////////////////////////////////////////////////////////////////////////
   //
   // Private worker methods
   //
   ///////////////////////////////////////////////////////////////////////////
   private static final boolean runAttrib( List attributes, String path, List switches )
   {
      // True unless runCommand throws; attrib's own exit status is not looked at here.
      boolean ok = true;
      List command = new Vector();
      command.add( AttribCommand );
      command.addAll( attributes );
      // The order is attributes, path, switches, e.g. attrib +h C:\dir\* /s /d.
      command.add( path );
      command.addAll( switches );
      try
      {
         WindowsUtils.runCommand( Exec.getCommandAsStringArray( command ) );
      }
      catch (Exception e)
      {
         ok = false;
         WindowsUtils.rememberError( "Unable to change the attributes of " + path, e );
      }
      return ok;
   }
}
