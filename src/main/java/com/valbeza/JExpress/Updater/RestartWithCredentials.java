/*
 * Status panel that, when entered, starts the command in the fullAutoUpdateName property as a
 * separate process without waiting. It records the outcome as fullUpdateOk. On success it aborts
 * the current updater; on failure it logs an error and returns to the last active panel.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.ErrorLog;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

public class RestartWithCredentials extends StatusPanel implements UpdatePropertyNames {
	
	public RestartWithCredentials(PropertyList properties) {
		super(properties);
		progressBarLabel.setText(CustomUpdater.getLocalizedString("RestartingWithCredentials"));
		CustomUpdater.log("  for " + getName());
	}
	
	public synchronized void enter() {
	    (new RestartSwinger()).execute();
	}
	
	public String getName() {
		return "RestartWithCredentials";
	}
	
	public int getEstimatedTime() {
		return 20;
	}
	
	public class RestartSwinger extends Swinger {
	    boolean ok = true;
	    public void workInBackground() {
	    	try {
		    	String command = RestartWithCredentials.this.getPropertyList().getProperty("fullAutoUpdateName", "");
				if (command != null && command.trim().length() > 0) {
					command = command.trim();
		            // After the trim the command cannot begin with a space, so it is wrapped in
		            // quotes here.
		            if (command.indexOf(" ") != 0) {
		            	command = "\"" + command + "\"";
		            }
		            if (OS.isWindows()) {
		            	// start the second stage through the command interpreter
		            	command = "cmd.exe /c " + Exec.quoteArg(command);
		        	}
					Updater.log("command to start 2nd stage: " + command);
		            Exec.startAppWithoutWaiting(command);
				}
				else {
					// An empty or missing fullAutoUpdateName leaves nothing to start, which counts
					// as a failure.
					ok = false;
					ErrorLog.getLog().write("No full auto update property defined");
				}
	    	}
	    	catch (Exception e) {
	    	    ok = false;
	    	    ErrorLog.getLog().write(e);
	    	}
	    }
	    /**
	     * ok is false when the property was empty or when starting the process threw.
	     */
	    public void swingAfter() {
			RestartWithCredentials.this.getPropertyList().setBooleanProperty("fullUpdateOk", ok);
			if (ok) {
				Updater.log("stopping the first phase of the update");
				CustomUpdater.abortUpdater();
			}
			else {
				ErrorLog.getLog().write("Unable to update " + RestartWithCredentials.this.getPropertyList().getProperty("programName", ""));
				RestartWithCredentials.this.showLastActivePanel();
			}
	    }
	}
}
