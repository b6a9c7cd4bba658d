package com.valbeza.runtime;

import com.valbeza.JExpress.JExpressConstants;

import java.io.File;

/**
 * The native Windows launcher for Java programs. It runs the program named in the properties
 * file beside it; a copy of it becomes each menu's launcher and Uninstall.exe.<br><br>
 *
 * To use: simply call a static method.
 *
 */
public class WindowsJavaApp
{
   /**
    * The same launcher with a manifest that asks Windows for administrator rights.
    */
   private static final String AdminFilename = "JavaApp-admin.exe";

   /**
    * Returns the launcher that runs with the user's own rights, extracted into the temp
    * directory, or null if it can't be had.
    */
   public static File getRegularFile()
   {
      // The same name the installer uses for its launcher resource; a copy already in the temp
      // directory is returned as it is.
      return WindowsCmdFile.extractFile( JExpressConstants.StartWinAppFilename );
   }

   /**
    * Returns the launcher that runs as administrator, extracted into the temp directory, or null
    * if it can't be had.
    */
   public static File getAdminFile()
   {
      // There is no fallback to the regular launcher when this resource is missing.
      return WindowsCmdFile.extractFile( AdminFilename );
   }
}
