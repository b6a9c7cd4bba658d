/*
 * Gives callers one object for Unix desktop integration: launch scripts and KDE or GNOME menu
 * entries go to a UnixMenus instance, while path, permission and link operations go to static
 * UnixCommands methods. Construction builds the UnixMenus with a Log and hands the same Log to
 * UnixCommands, so an object must be constructed before any wrapper that uses unixMenus runs.
 * Error state is read and cleared through static UnixMenus methods, and chmod failures are fed
 * into that same state.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;

/**
 * Facade for a set of Unix OS calls.
 *
 */
public class UnixOS
{
   /**
    * Log name used only by the no-argument constructor, which has no parent log to share.
    */
   public static final String UnixOsLogFilename = "unixcmds";

   //
   // Unix menus
   //
   private static UnixMenus unixMenus;

   //
   // Error state, kept by UnixMenus
   //
   public static boolean isError() { return UnixMenus.isError(); }
   /**
    * These are static and backed by UnixMenus, so they report errors from any UnixOS object,
    * including failures recorded by chmod below.
    */
   public static Exception getLastException() { return UnixMenus.getLastException(); }
   public static String getLastError() { return UnixMenus.getLastError(); }
   public static void clearError() { UnixMenus.clearError(); }

   //
   // Facade wrappers to Unix menus.
   //
   public void setLaunchDirName( String dirName ) { unixMenus.setLaunchDirName( dirName ); }
   /**
    * The addLaunchScript overloads differ only in how many options they take; each forwards its
    * arguments unchanged and in the same order to the matching UnixMenus overload.
    */
   public void addLaunchScript( String menuName, String dir, String longName, String shortName, String executableFile,
                                String commandLineArguments, String icon )
   { unixMenus.addLaunchScript( menuName, dir, longName, shortName, executableFile, commandLineArguments, icon ); }
   public void addLaunchScript( String menuName, String dir, String longName, String shortName, boolean useJavaCommandPrefix,
                                boolean useJavaConsole, String javaCommandPrefix, String executableFile, String commandLineArguments, String icon )
   {
      unixMenus.addLaunchScript( menuName, dir, longName, shortName, useJavaCommandPrefix, useJavaConsole,
                                 javaCommandPrefix, executableFile, commandLineArguments, icon );
   }
   /**
    * Adds the addKdeMenu and addGnomeMenu flags, passed straight through to UnixMenus.
    */
   public void addLaunchScript( String menuName, String dir, String longName, String shortName, boolean useJavaCommandPrefix,
                                boolean useJavaConsole, String javaCommandPrefix, String executableFile, String commandLineArguments, 
                                String icon, boolean addKdeMenu, boolean addGnomeMenu)
   {
      unixMenus.addLaunchScript( menuName, dir, longName, shortName, useJavaCommandPrefix, useJavaConsole,
                                 javaCommandPrefix, executableFile, commandLineArguments, icon, addKdeMenu, addGnomeMenu );
   }
   /**
    * Same as the previous overload plus echoMessage, also passed through unchanged.
    */
   public void addLaunchScript( String menuName, String dir, String longName, String shortName, boolean useJavaCommandPrefix,
                                boolean useJavaConsole, String javaCommandPrefix, String executableFilename,
                                String commandLineArguments, String icon, boolean addKdeMenu, boolean addGnomeMenu,
                                String echoMessage)
   {
      unixMenus.addLaunchScript( menuName, dir, longName, shortName, useJavaCommandPrefix, useJavaConsole,
                                 javaCommandPrefix, executableFilename, commandLineArguments, icon, addKdeMenu, addGnomeMenu, echoMessage );
   }
   public void deleteLaunchScript( String scriptName ) { unixMenus.deleteLaunchScript( scriptName ); }
   public void deleteLaunchScript( String scriptName, String folderName, String menuName ) { unixMenus.deleteLaunchScript( scriptName, folderName, menuName ); }
   public boolean createKdeMenu( String folderName, String longName, String shortName,
                                 String startCommand, String icon, boolean useConsole )
   {
      return unixMenus.createKdeMenu( folderName, longName, shortName, startCommand, icon, useConsole );
   }
   public void deleteKdeMenu( String folderName, String menuName ) { unixMenus.deleteKdeMenu( folderName, menuName ); }
   public String getKdeMenuName( String folderName, String longName, String shortName )
   {
      return unixMenus.getKdeMenuName( folderName, longName, shortName );
   }
   /**
    * Calls a static UnixMenus method, so the answer does not depend on which UnixOS object is
    * asked.
    */
   public String getKdeMenuDir() { return UnixMenus.getKdeMenuDir(); }
   public boolean createGnomeMenu( String folderName, String longName, String shortName, String startCommand,
                                   String icon, boolean useConsole )
   {
      return unixMenus.createGnomeMenu( folderName, longName, shortName, startCommand, icon, useConsole );
   }
   public void deleteGnomeMenu( String folderName, String menuName ) { unixMenus.deleteGnomeMenu( folderName, menuName ); }
   public String getGnomeMenuDir() { return UnixMenus.getGnomeMenuDir(); }

   //
   // Facade wrappers to methods in UnixCommands()
   //
   public String getSystemPath() { return UnixCommands.getSystemPath(); }
   public void chmod( String permissions, String fullpath )
   {
      // A false return from UnixCommands.chmod becomes a remembered error naming the path, so
      // callers find out through isError and getLastError rather than a return value.
      if (!UnixCommands.chmod( permissions, fullpath ))
      {
         unixMenus.rememberError( "Unable to change the permissions on " + fullpath );
      }
   }
   public void ln( String existingFilename, String linkedFilename )
   {
      UnixCommands.ln( existingFilename, linkedFilename );
   }
   public void symbolicallyLinkFile( String existingFilename, String linkedFilename )
   {
      UnixCommands.symbolicallyLinkFile( existingFilename, linkedFilename );
   }


   //
   // Constructor
   //
   private final void init( Log log )
   {
      // unixMenus is static, so every UnixOS object shares it and each construction replaces the
      // instance earlier objects were using.
      unixMenus = new UnixMenus( log );
      // The same Log goes to the static UnixCommands side, so both halves of the facade write to
      // one log.
      UnixCommands.setLog( log );
   }

   public UnixOS()
   {
      // Creates a fresh Log named by UnixOsLogFilename.
      init( new Log( UnixOsLogFilename ) );
   }

   public UnixOS( Log parentsLog )
   {
      // Reuses the caller's Log so Unix command output lands in the caller's log.
      init( parentsLog );
   }
}
