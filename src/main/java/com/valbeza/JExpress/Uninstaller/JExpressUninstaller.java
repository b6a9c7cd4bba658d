package com.valbeza.JExpress.Uninstaller;

import com.valbeza.ui.UiPopups;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
 * Entry point of the uninstaller that the installer registers. It is started in the application
 * directory, loads JExpress/uninstaller/uninstall.control, takes the program name and the custom
 * panel classes from the command list beside it and hands everything to Uninstaller.
 */
public class JExpressUninstaller implements UninstallPropertyNames
{

	public static void main( String[] args )
	{
		// Without user.dir the relative path "." is used.
		File appDir = new File(System.getProperty("user.dir", "."));
		File instructionsDir = new File(new File(appDir, "JExpress"), "uninstaller");
		File instructionsFile = new File(instructionsDir, "uninstall");
		PropertyList properties = new PropertyList();
		try {
			// The control file is loaded first so the catch below can read silentUninstall. If
			// this load itself fails, the flag is unset and a popup is shown.
			properties.load(new File(instructionsDir, "uninstall.control"));

			// the first title line names the program; the customclasses line names the custom panels
			BufferedReader in = new BufferedReader(new FileReader(instructionsFile));
			String line = in.readLine();
			while (line != null) {
				StringTokenizer tokens = new StringTokenizer(line, "\t");
				// A line with no tab gives its whole text as the command and "" as the value. A
				// blank line gives "" for both and matches nothing.
				String command = tokens.hasMoreTokens() ? tokens.nextToken() : "";
				String value = tokens.hasMoreTokens() ? tokens.nextToken() : "";
				// A programName already in uninstall.control wins over every title line.
				if (command.equalsIgnoreCase("title") && properties.getProperty("programName") == null) {
					properties.setProperty("programName", value);
				} else if (command.equalsIgnoreCase("customclasses")) {
					// Later customclasses lines overwrite earlier ones, so the last one counts.
					properties.setProperty("customclasses", value);
				}
				line = in.readLine();
			}
			in.close();
		} catch (Exception e) {
			String[] error = {"You must start the uninstaller from the",
				"directory where the program was installed."
			};
			// as the updater does, a silent uninstaller reports on the console
			if (properties.getBooleanProperty("silentUninstall", false)) {
				System.out.println(error[0] + " " + error[1]);
			} else {
				UiPopups.note(error);
			}
			System.exit(-1);
		}
		// These are set after loading, so they replace any same keys from uninstall.control.
		properties.setProperty("applicationDirectory", appDir.getPath());
		properties.setProperty("instructionsPathname", instructionsDir.getPath());

		Uninstaller uninstaller = new Uninstaller(properties);
		if (uninstaller.setup()) {
			uninstaller.startUninstaller();
		} else {
			System.exit(-1);
		}
	}
}
