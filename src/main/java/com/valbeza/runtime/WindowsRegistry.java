/*
 * Reads and changes the Windows registry by driving an external helper program through temporary
 * files. Each helper operation writes one tab-separated line (action, key, subkey, and optionally
 * type and data) to a spec file, runs the helper with the registry subcommand and that file's
 * path, then reads the first line of a results file whose second tab field is the status; "ok", in
 * any case, means success. Query results come from the last two fields and enumeration results
 * from the fields after the status. Both temp file names are fixed, so calls must not overlap.
 * Import and export instead run Regedit from the Windows directory.
 */
package com.valbeza.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Alters the system's registry.<br><br>
 *
 */
public class WindowsRegistry extends WindowsCmdFile implements WindowsConstants
{
   /**
    * Returns the data of the specified subkey, or null on failure.
    */
   public static String getData( String keyName, String subKeyName )
   {
      String results = null;
      // Null comes back both when the helper can't be run and when the status is not ok; an ok
      // status with no typed value gives an empty string instead.
      if (runCommand( QueryRegistryEntry, keyName, subKeyName ))
      {
         results = getQueryResults();
      }
      return results;
   }

   public static String getStringData( String keyName, String subKeyName )
   {
      return getData( keyName, subKeyName );
   }

   /**
    * Adds the key keyName\subKeyName: a subkey with no value.
    */
   public static boolean addKey( String keyName, String subKeyName )
   {
      // The empty string is non-null, so the request still carries a String type and an empty data
      // field.
      return addSubkey( keyName, subKeyName, "" );
   }

   /**
    * Adds the specified subkey and value.
    */
   public static boolean addSubkey( String keyName, String subKeyName, String subKeyData )
   {
      return runSimpleCommand( WindowsConstants.AddRegistryEntry, keyName, subKeyName, StringType, subKeyData );
   }

   public static boolean addSubkey( String keyName, String subKeyName, Integer subKeyData )
   {
      // The Integer is written through string concatenation, so 5 becomes the field "5" after
      // "DWord"; a null Integer drops both type and data from the line.
      return runSimpleCommand( WindowsConstants.AddRegistryEntry, keyName, subKeyName, DWordType, subKeyData );
   }

   /**
    * Replace the existing value with the new value.
    */
   public static boolean replaceData( String keyName, String subKeyName, String subKeyData )
   {
      return runSimpleCommand( WindowsConstants.ReplaceRegistryEntry, keyName, subKeyName, StringType, subKeyData );
   }

   public static boolean replaceData( String keyName, String subKeyName, Integer subKeyData )
   {
      return runSimpleCommand( WindowsConstants.ReplaceRegistryEntry, keyName, subKeyName, DWordType, subKeyData );
   }

   /**
    * Replaces the value with binary data, given as a string of hex characters.
    */
   public static boolean replaceBinaryData( String keyName, String subKeyName, String subKeyData )
   {
      // The hex string is sent unchanged; toUnicode below produces strings in that form.
      return runSimpleCommand( WindowsConstants.ReplaceRegistryEntry, keyName, subKeyName, BinaryType, subKeyData );
   }

   /**
    * Appends a this String to an existing String.
    */
   public static boolean appendData( String keyName, String subKeyName, String subKeyData )
   {
      return runSimpleCommand( WindowsConstants.AppendRegistryEntry, keyName, subKeyName, StringType, subKeyData );
   }

   /**
    * Prepends this String to an existing String.
    */
   public static boolean prependData( String keyName, String subKeyName, String subKeyData )
   {
      return runSimpleCommand( WindowsConstants.PrependRegistryEntry, keyName, subKeyName, StringType, subKeyData );
   }

   /**
    * Deletes the specified subkey.
    */
   public static boolean deleteSubkey( String keyName, String subKeyName )
   {
      // The type and empty data are sent only to fill the request line; the result depends only on
      // the status field.
      return runSimpleCommand( WindowsConstants.DeleteRegistryEntry, keyName, subKeyName,
                               StringType, "" );
   }

   public static boolean deleteKey( String keyName, String subKeyName )
   {
      return deleteSubkey( keyName, subKeyName );
   }

   /**
    * Deletes the value named attributeName from the key.
    */
   public static boolean deleteAttribute( String keyName, String attributeName )
   {
      // The value name travels in the subkey field of the request line.
      return runSimpleCommand( WindowsConstants.DeleteAttributeRegistryEntry, keyName, attributeName,
                               StringType, "" );
   }

   /**
    * Determines whether or not the specified key exists in the registry.
    */
   public static boolean exists( String fullKey )
   {
      boolean ok = false;
      // The whole key goes in the key field with an empty subkey, and success is read from the
      // status field alone.
      if (runCommand( WindowsConstants.ExistsRegistryEntry, fullKey, "" ))
      {
         ok = resultsOk( ExistsRegistryEntry );
      }
      return ok;
   }

   /**
    * Enumerates the subkeys of the specified key. Returns a List of the
    * subkeys, or null on failure.
    */
   public static List enumerate( String keyName, String subKeyName )
   {
      List results = null;
      // enumerate and enumerateData differ only in the action word sent to the helper.
      if (runCommand( EnumKeyRegistryEntry, keyName, subKeyName ))
      {
         results = getEnumerateResults();
      }
      return results;
   }

   /**
    * Enumerates the values of the specified key. Returns a List of the
    * values, or null on failure.
    */
   public static List enumerateData( String keyName, String subKeyName )
   {
      List results = null;
      if (runCommand( EnumValueRegistryEntry, keyName, subKeyName ))
      {
         results = getEnumerateResults();
      }
      return results;
   }

   public static boolean importEntries( String regFilename )
   {
      // Stays false without running anything when not on Windows, when regFilename is missing, or
      // when neither Regedit file exists.
      boolean ok = false;
      if (OS.isWindows())
      {
         File f = new File( regFilename );
         if (f.exists())
         {
            String winDir = WindowsDirs.getWindowsDirectory();
            // If the Windows directory lookup returns null, File treats the name as relative to
            // the working directory.
            f = new File( winDir, "Regedit.exe" );
            if (!f.exists())
            {
               f = new File( winDir, "Regedit32.exe" );
            }
            if (f.exists())
            {
               try
               {
                  // /s runs Regedit without prompting.
                  String[] command = new String[] { f.getPath(), "/s", regFilename };
                  WindowsUtils.runCommand( command );
                  // ok only means runCommand returned without throwing; Regedit's own outcome is
                  // not read.
                  ok = true;
               }
               catch (Exception e)
               {
                  WindowsUtils.rememberError( "Unable to import registry entries", e );
               }
            }
         }
      }
      return ok;
   }

   public static boolean exportEntries( String regFilename, String regKey )
   {
      boolean ok = false;
      if (OS.isWindows())
      {
         File f = new File( regFilename );
         if (f.exists())
         {
            // Removes any earlier export so Regedit writes a new file.
            f.delete();
         }
         String winDir = WindowsDirs.getWindowsDirectory();
         f = new File( winDir, "Regedit.exe" );
         if (!f.exists())
         {
            f = new File( winDir, "Regedit32.exe" );
         }
         if (f.exists())
         {
            // A key containing a space is quoted unless it already starts or ends with a quote, so
            // My App\Key becomes "My App\Key" and stays one argument.
            if (regKey.indexOf( " " ) != -1 &&
                !regKey.startsWith( "\"" ) &&
                !regKey.endsWith( "\"" ))
            {
               regKey = "\"" + regKey + '"';
            }
            try
            {
               WindowsUtils.log( "exporting: " + regKey + " to " + regFilename );
               // /e makes Regedit write the given key to regFilename.
               String[] command = new String[] { f.getPath(), "/e", regFilename, regKey };
               WindowsUtils.runCommand( command );
               ok = true;
            }
            catch (Exception e)
            {
               WindowsUtils.rememberError( "Unable to export registry entries", e );
            }
         }
      }
      return ok;
   }

   /**
    * Given a string, returns its bytes in the platform's default charset as
    * hex, two characters per byte, followed by a terminating "0000".
    */
   public static String toUnicode( String ascii )
   {
      String data = ascii;
      // Null and empty input come back unchanged, without the terminator.
      if (data != null && data.length() > 0)
      {
         WindowsUtils.log( "input: \"" + data + '"' );
         try
         {
            // getBytes uses the platform default charset, so "AB" gives bytes 0x41 0x42 and the
            // result "41420000".
            byte[] bytes = data.getBytes();
            StringBuffer output = new StringBuffer();
            for (int i = 0; i < bytes.length; i ++)
            {
               // Masking with 0xff turns a negative byte into 0 to 255, so byte -1 becomes "ff";
               // padding makes 0x0a "0a" so each byte is exactly two characters.
               String hex = Integer.toHexString( bytes[i] & 0xff );
               while (hex.length() < 2)
               {
                  hex = "0" + hex;
               }
               output.append( hex );
            }
            // terminating zeros
            output.append( "0000" );
            data = output.toString();
         }
         catch (Exception e)
         {
            WindowsUtils.log( e );
         }
      }
      return data;
   }


   ///////////////////////////////////////////////////////////////////////////
   //
   // Private worker methods
   //
   ///////////////////////////////////////////////////////////////////////////
   private static final String getQueryResults()
   {
      String results = null;
      String resultsFilename = WindowsUtils.tempFilename( RegistryResultsFilename );
      File f = new File( resultsFilename );
      try
      {
         FileReader fr = new FileReader( f );
         BufferedReader envVarReader = new BufferedReader( fr );
         // Only the first line is read; a file with no lines gives a null line, which makes the
         // StringTokenizer constructor throw, so the catch below records the error and null is
         // returned.
         String s = envVarReader.readLine();

         int index = 0;
         String penultimate = "";
         String ultimate = "";
         String status = "";

         // StringTokenizer drops empty fields, so consecutive tabs collapse and an empty data
         // field shifts which token ends up last.
         StringTokenizer tokens = new StringTokenizer( s, "\t" );
         while (tokens.hasMoreTokens())
         {
            penultimate = ultimate;
            ultimate = tokens.nextToken();
            if (index == 1)
            {
               status = ultimate;
            }
            index ++;
         }

         // For "query\tok\tString\tC:\Docs", status is ok, penultimate is String and the result is
         // C:\Docs; for "query\tok", penultimate is "query", so the result is "".
         if (status.equalsIgnoreCase( "ok" ))
         {
            // Here's the results we want
            if (penultimate.equalsIgnoreCase( StringType ) ||
                penultimate.equalsIgnoreCase( DWordType ) ||
                penultimate.equalsIgnoreCase( BinaryType ))
            {
               results = ultimate;
            }
            else
            {
               // No typed value, so return an empty string
               results = "";
            }
         }
         envVarReader.close();
         fr.close();
      }
      catch (Exception e)
      {
         WindowsUtils.rememberError( "Unable to query registry entries", e );
      }
      // The results file is deleted whether or not reading succeeded, so the next command never
      // sees it.
      f.delete();

      return results;
   }

   private static final List getEnumerateResults()
   {
      List results = null;
      String resultsFilename = WindowsUtils.tempFilename( RegistryResultsFilename );
      File f = new File( resultsFilename );
      try
      {
         FileReader fr = new FileReader( f );
         BufferedReader envVarReader = new BufferedReader( fr );
         String s = envVarReader.readLine();

         List tokenList = new Vector();
         int index = 0;
         String token = "";
         String status = "";

         // Field 0 is skipped, field 1 is the status and the rest are kept in order, so
         // "enumkey\tok\tA\tB" gives [A, B].
         StringTokenizer tokens = new StringTokenizer( s, "\t" );
         while (tokens.hasMoreTokens())
         {
            token = tokens.nextToken();
            if (index == 0)
            {
               // we ignore this token
            }
            else if (index == 1)
            {
               status = token;
            }
            else
            {
               tokenList.add( token );
            }
            index ++;
         }

         // Any status other than ok leaves results null, even when fields were collected.
         if (status.equalsIgnoreCase( "ok" ))
         {
            // Here's the results we want
            results = tokenList;
         }
         envVarReader.close();
         fr.close();
      }
      catch (Exception e)
      {
         // Failures here are only logged, not remembered, so they do not set the shared error
         // state.
         WindowsUtils.log( "Unable to query registry entries" );
         WindowsUtils.log( e );
      }
      f.delete();

      return results;
   }

   private static final boolean runSimpleCommand( String action,
                                                  String keyName,
                                                  String subKeyName,
                                                  String subKeyType,
                                                  Object subKeyData )
   {
      // False if the spec file couldn't be written or the helper couldn't be run; otherwise the
      // answer comes from the status field.
      boolean ok = runCommand( action, keyName, subKeyName, subKeyType, subKeyData );
      if (ok)
      {
         ok = resultsOk( action );
      }
      return ok;
   }

   private static final boolean runCommand( String action, String keyName, String subKeyName )
   {
      // Null type and data leave the request line with only action, key and subkey.
      return runCommand( action, keyName, subKeyName, null, null );
   }

   private static final boolean runCommand( String action,
                                            String keyName,
                                            String subKeyName,
                                            String subKeyType,
                                            Object subKeyData )
   {
      boolean ok = true;
      WindowsUtils.log( action + ": " + keyName + '\\' + subKeyName );
      String resultsFilename = WindowsUtils.tempFilename( RegistryResultsFilename );
      File f = new File( resultsFilename );
      // Removing an old results file ensures a helper that writes nothing makes resultsOk fail to
      // open the file and return false, rather than read a previous command's status.
      f.delete();

      String cmdFilename = WindowsUtils.tempFilename( RegistrySpecFilename );
      File specreg = new File( cmdFilename );

      try
      {
         FileOutputStream fOut = new FileOutputStream( specreg );
         PrintWriter pWriter = new PrintWriter( fOut );
         // For example "replace\tHKEY_CURRENT_USER\Software\X\tName\tDWord\t5"; type and data are
         // appended only when both are non-null.
         String line = action + '\t' + keyName + '\t' + subKeyName;
         if (subKeyType != null && subKeyData != null)
         {
            line += '\t' + subKeyType + '\t' + subKeyData;
         }
         pWriter.println( line );
         // Closing flushes the line to disk before the helper is started and reads it.
         pWriter.close();
         fOut.close();

         String[] command = new String[] { getCommandProgramFilename(),
                                           WindowsConstants.WindowsRegistryEditorCommand,
                                           cmdFilename };
         // If runCommand throws, the delete below is skipped and the spec file stays in the temp
         // directory.
         WindowsUtils.runCommand( command );
         specreg.delete();
      }
      catch (Exception e)
      {
         ok = false;
         WindowsUtils.log( "Unable to " + action );
         WindowsUtils.log( e );
      }
      return ok;
   }

   private static final boolean resultsOk( String action )
   {
      boolean ok = false;
      String resultsFilename = WindowsUtils.tempFilename( RegistryResultsFilename );
      File f = new File( resultsFilename );
      try
      {
         FileReader fr = new FileReader( f );
         BufferedReader envVarReader = new BufferedReader( fr );
         String s = envVarReader.readLine();

         int index = 0;
         String token = "";

         StringTokenizer tokens = new StringTokenizer( s, "\t" );
         // Only the first two fields are read; a line with a single field is judged by that field
         // alone.
         while (tokens.hasMoreTokens() && index < 2)
         {
            token = tokens.nextToken();
            index ++;
         }

         // The match ignores case, so "add\tOK" counts as success; a missing or empty file gives
         // false.
         if (token.equalsIgnoreCase( "ok" ))
         {
            ok = true;
         }
         envVarReader.close();
         fr.close();
      }
      catch (Exception e)
      {
         WindowsUtils.log( e );
      }
      f.delete();

      return ok;
   }
}
