/*
 * String constants shared by the Windows runtime classes through implementing this interface. They
 * name the helper executable, the subcommands passed to it as its second argument, the temporary
 * spec and result files it reads and writes, the registry action words, and the value type names
 * written into registry requests.
 */
package com.valbeza.runtime;

/**
 * Constants used by the Windows runtime classes.
 *
 */
public interface WindowsConstants
{
   /**
    * WindowsUtils.runCommand compares a command's file name with this, ignoring case, to tell the
    * helper apart from system programs.
    */
   String WindowsCommandsFilename = "WinCmds.exe";

   String MenuSpecFilename = "specmenu";

   String DesktopSpecFilename = "specdesktop";

   /**
    * Temp file into which WindowsRegistry writes its one tab-separated request line before running
    * the helper.
    */
   String RegistrySpecFilename = "specreg";

   String CurrentUser = "currentUser";

   /**
    * WindowsDirs compares its user argument with AllUsers; any other value, including CurrentUser
    * or null, takes the current-user path.
    */
   String AllUsers = "allUsers";

   /**
    * Sent as the helper's second argument, followed by the spec file path.
    */
   String WindowsRegistryEditorCommand = "registry";

   String WindowsProgramsMenuCommand = "programsMenu";

   String WindowsDelProgramsMenu = "deleteProgramsMenu";

   String WindowsCmdLogFilename = "wincmds";

   String WindowsStartupMenuCommand = "startupMenu";

   String WindowsProgramManagerDirCommand = "progmandir";

   String WindowsDesktopCommand = "desktop";

   String WindowsAddProgramsMenu = "addProgramsMenu";

   String WindowsAddStartupMenu = "addStartupMenu";

   String WindowsDelStartupMenu = "deleteStartupMenu";

   String WindowsAddDesktop = "addDesktop";

   String WindowsDelDesktop = "deleteDesktop";

   String WindowsPathShortenerCommand = "shortname";

   String WindowsNtCommand = "nt";

   String WindowsDirCommand = "windir";

   String WindowsAppDataCommand = "appdatadir";

   String WindowsMenusDirCommand = "menusdir";

   String WindowsStartupMenusDirCommand = "startmenusdir";

   String WindowsDesktopDirCommand = "desktopdir";

   String WindowsFreeDiskSpaceCommand = "freespace";

   String WindowsPathCommand = "path";

   String WindowsEnvVariableCommand = "envvar";

   String ShortnameFilename = "winsname.txt";

   String RegistryResultsFilename = "regstats.txt";

   String NtResultsFilename = "winnt.txt";

   /**
    * WindowsDirs reads the trimmed first line of this file as the directory name, then deletes it.
    */
   String DirectoryResultsFilename = "windir.txt";

   String FreeDiskSpaceResultsFilename = "winspace.txt";

   String PathOutputFilename = "winpath.txt";

   String EnvOutputFilename = "winenv.txt";

   //
   // Registry actions
   //
   String AddRegistryEntry = "add";

   String ReplaceRegistryEntry = "replace";

   String AppendRegistryEntry = "append";

   String PrependRegistryEntry = "prepend";

   String DeleteRegistryEntry = "delete";

   String DeleteAttributeRegistryEntry = "deleteattrib";

   String ExistsRegistryEntry = "exists";

   /**
    * A query result line carries its type and data as its last two tab fields.
    */
   String QueryRegistryEntry = "query";

   String EnumKeyRegistryEntry = "enumkey";

   String EnumValueRegistryEntry = "enumvalue";

   String InvokerFilename = "invoker.exe";

   /**
    * Type names are written as the fourth request field and matched case-insensitively against
    * results; Integer data goes out as DWord.
    */
   String StringType = "String";

   String DWordType = "DWord";

   String BinaryType = "Binary";
}
