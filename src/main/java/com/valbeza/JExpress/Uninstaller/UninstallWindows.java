package com.valbeza.JExpress.Uninstaller;

import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.WindowsMenus;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.runtime.WindowsServices;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
 * 
 * Perform tweaks under windows post-uninstall
 */
public final class UninstallWindows implements UninstallPropertyNames
{

	/**
	 * Reads tab-separated commands from the "specreg" file in the instructions directory and
	 * applies each line in order; any read failure stops processing and is only logged.
	 */
	public static void reconfigureRegistry( PropertyList properties, Log log )
	{
		try {
			// The registry entry file contains the registry reconfigure commands.
			// Each line has up to 5 values separated by tab characters:
			//
			// command		regkey		keyname		regtype		regvalue
			//
			// where:
			// command is "add", "replace", "delete" or "deleteattrib"
			// regkey is a pathname to the containing key, e.g. "HKEY_LOCAL_MACHINE\SOFTWARE"
			// keyname is the keyname to be applied
			// regtype is the data type
			// regvalue is the value data to apply

			String appDirPathname = properties.getProperty("instructionsPathname", "");
			File file = new File(appDirPathname, "specreg");
			BufferedReader entries = new BufferedReader(new FileReader(file));
			String line = entries.readLine();
			while (line != null) {
				// Each line is parsed on its own, so a bad line is logged without stopping later
				// lines.
				reconfigRegEntry(line, log);
				line = entries.readLine();
			}
			entries.close();
		} catch (Exception e) {
			log.write("Unable to reconfigure registry");
			log.write(e);
		}
	}

	/**
	 * Removes shortcuts listed in "specmenu", which holds records of four lines: command, item
	 * name, link and user name.
	 */
	public static void removeMenus( PropertyList properties, Log log )
	{
		try {
			WindowsMenus wm = new WindowsMenus();
			String appDirPathname = properties.getProperty("instructionsPathname", "");
			File file = new File(appDirPathname, "specmenu");
			BufferedReader menu = new BufferedReader(new FileReader(file));
			String line = "";
			String name = "";
			String link = "";
			String dir = "";
			String userName = "";
			line = getLine(menu);
			// A record cut short at end of file passes null for the missing fields to removeMenu.
			while (line != null) {
				name = getLine(menu);
				link = getLine(menu);
				userName = getLine(menu);
				removeMenu(line, name, link, userName, wm, log);
				line = getLine(menu);
			}
			menu.close();
		} catch (Exception e) {
			log.write("Unable to remove menus");
			log.write(e);
		}
	}

	public static void removeService( String serviceExe, String serviceName, Log log )
	{
		try {
			WindowsServices ws = new WindowsServices();
			ws.removeService(serviceExe, serviceName);
			log.write("removed Windows service: " + serviceExe);
		} catch (Exception e) {
			log.write("Unable to remove service: " + serviceExe);
			log.write(e);
		}
	}

	/**
	 * Queues a RunOnce command that removes the directory at next boot; "RD /Q" without "/S" only
	 * succeeds if the directory is empty by then.
	 */
	public static void removeOnReboot(String dir, String name, Log log)
	{
		File dirFile = new File(dir);
		if (dirFile.exists()) {
			String quotedDir = Exec.quoteArg(dir);
			String want = "cmd.exe" + " /c RD " + quotedDir + " /Q";
			String regkey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion" + File.separator + "RunOnce";
			String regName = "Delete empty dir for " + name;
			if (WindowsRegistry.exists(regkey)) {
				log.write("adding to registry key: " + regkey);
				log.write("               command: " + want);

				// replaceData under a name fixed per product means a repeated call overwrites the
				// entry instead of adding a second one.
				WindowsRegistry.replaceData(regkey, regName, want);

				log.write("prepared to delete " + dir + " on reboot");
			} else {
				log.write("unable to add delete dir; no runonce key: " + regkey);
			}
		} else {
			log.write("app dir already removed");
		}
	}

	/**
	 * Tokens fill fields strictly by position; StringTokenizer skips empty tokens, so two adjacent
	 * tabs shift later values left rather than leaving a blank field.
	 */
	private static void reconfigRegEntry( String entry, Log log )
	{
		String command = null;
		String keyName = null;
		String key = null;
		String type = null;
		String value = null;
		StringTokenizer st = new StringTokenizer(entry, "\t");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (command == null) {
				command = token;
			} else if (key == null) {
				key = token;
			} else if (keyName == null) {
				keyName = token;
			} else if (type == null) {
				type = token;
			} else if (value == null) {
				value = token;
			} else {
				log.write("too many tokens in registry entry: " + token);
			}
		}
		// A blank line leaves command null, and the call below then throws NullPointerException,
		// which ends reading the whole file.
		reconfigRegEntry(command, key, keyName, type, value, log);
	}

	/**
	 * The parameters are named keyName then key, the reverse of the caller's key then keyName, so
	 * here keyName is the containing path and key is the entry name.
	 */
	private static void reconfigRegEntry( String command, String keyName, String key, String type, String value, Log log )
	{
		int index = 0;
		if (command.equals("add") || command.equals("replace")) {
			if ((value != null) && (value.length() > 0)) {
				// we have a value, replace it regardless of whether it's an
				// existing key or an attribute
				if (!WindowsRegistry.exists(keyName)) {
					// Creates the missing leaf key under its parent before writing the value; a
					// path with no backslash is left uncreated and replaceData is tried anyway.
					index = keyName.lastIndexOf("\\");
					if (index > 0) {
						boolean result = WindowsRegistry.addKey(keyName.substring(0, index), keyName.substring(index + 1));
						log.write("added " + keyName + " successfully: " + result);
					}
				}
				WindowsRegistry.replaceData(keyName, key, value);
				log.write(command + " " + key + " with " + value);
			} else {
				// there's no value, so assume this is supposed to be a key
				boolean result = WindowsRegistry.addKey(keyName, key);
				log.write("added " + keyName + "\\" + key + " successfully: " + result);
			}
		} else if (command.equals("delete")) {
			String fullKey = keyName + "\\" + key;

			// look for a key or an attribute and delete it as appropriate
			boolean result = false;
			// "delete" removes a subkey if one exists with that name, otherwise it treats the name
			// as a value under the key.
			if (WindowsRegistry.exists(fullKey)) {
				result = WindowsRegistry.deleteKey(keyName, key);
			} else {
				result = WindowsRegistry.deleteAttribute(keyName, key);
			}
			log.write("deleted " + fullKey + " successfully: " + result);
		} else if (command.equals("deleteattrib")) {
			// assume we're trying to delete an attribute
			boolean result = WindowsRegistry.deleteAttribute(keyName, key);
			log.write("deleted " + key + " from " + keyName + " successfully: " + result);
		} else {
			log.write("unknown command: " + command);
		}
	}

	private static void removeMenu( String cmd, String item, String link, String userName, WindowsMenus wm, Log log )
	{
		log.write("deleting " + link + " from " + cmd + " for " + userName);
		if (cmd.equals("deleteProgramsMenu")) {
			wm.deleteMenuItem(item, link, userName);
		} else if (cmd.equals("deleteStartupMenu")) {
			wm.deleteStartupMenuItem(link, userName);
		} else if (cmd.equals("deleteDesktop")) {
			wm.deleteDesktopShortcut(item, link, userName);
		} else {
			log.write("unknown menu command: " + cmd);
		}
	}

	/**
	 * Returns null both at end of file and on a read error, so callers treat either as the end of
	 * input.
	 */
	private static String getLine( BufferedReader reader )
	{
		// this is here solely to ease error handling for the calling methods
		String line = null;
		try {
			line = reader.readLine();
		} catch (Exception e) {}
		return line;
	}
}
