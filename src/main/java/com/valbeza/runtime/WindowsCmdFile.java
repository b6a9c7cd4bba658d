package com.valbeza.runtime;

import com.valbeza.io.FileSystem;

import java.io.File;

/**
 * Base of the classes that drive the WinCmds helper program: they write a spec file into the
 * temp directory, run the helper through WindowsUtils.runCommand and read its results file.<br><br>
 *
 * The helper and the other native Windows files ship as resources; they are extracted into the
 * temp directory the first time they are needed.
 *
 */
public class WindowsCmdFile implements WindowsConstants
{
   /**
    * Returns the full path of the WinCmds helper program in the temp directory, or null if it is
    * neither there nor a resource.
    */
   protected static String getCommandProgramFilename()
   {
      String filename = null;
      // Null here means the helper is neither in the temp directory nor a resource; the null then
      // becomes the first element of the caller's command array.
      File f = extractFile( getWindowsCommandsFilename() );
      if (f != null)
      {
         filename = f.getPath();
      }
      return filename;
   }

   /**
    * Returns the file name of the WinCmds helper program, without a directory.
    */
   protected static String getWindowsCommandsFilename()
   {
      return WindowsCommandsFilename;
   }

   /**
    * Returns the named file in the temp directory. If it isn't there yet it is written from the
    * resource of that name (a data directory or the class path). Returns null if neither has it.
    */
   protected static File extractFile( String filename )
   {
      File f = new File( WindowsUtils.tempFilename( filename ) );
      // A file already in the temp directory is used as it is, so the resource never replaces an
      // earlier copy.
      if (!f.exists())
      {
         try
         {
            FileSystem.getResourceAsFile( filename, f.getPath() );
         }
         catch (Exception e)
         {
            // A failed extraction is only remembered; the exists check below decides the result.
            WindowsUtils.rememberError( "Unable to extract " + filename, e );
         }
      }
      // Checked again, not inferred from the lack of an exception, so a copy that left no file
      // still gives null.
      if (!f.exists())
      {
         WindowsUtils.log( "no " + filename + " in " + f.getParent() + " or the resources" );
         f = null;
      }
      return f;
   }
}
