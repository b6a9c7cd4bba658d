/*
 * Decides at the start of an update wizard whether the update panels run. When activated, it
 * appends to sr_data/logs/promptUpdate.log and reads the license credentials. If updating is
 * optional, it asks the user with localized text. A refusal, or a download site that does not
 * answer a GET with HTTP 200, turns off the downloading and updating panels through disableUpdate.
 * If updating is not optional, only reachability is checked, and control then moves to the next
 * panel.
 */
import com.valbeza.JExpress.Updater.CustomUpdater;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.UiPopups;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.tortelix.permissions.Credentials;

import java.awt.BorderLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JLabel;

public class PromptUpdate extends WizardPanel implements UpdatePropertyNames {
	
	// Private Fields
	private CustomUpdater m_customUpdater = new CustomUpdater();
	/**
	 * This is a relative path, so the data and log files are resolved against the process's
	 * working directory.
	 */
	private String m_dataDir = "sr_data";
	private String m_jexpressDir = "JExpress";
	private String m_topDirectory;
	private File m_dataDirectory;
	
	/**
	 * Creates a new update controller.
	 */
	public PromptUpdate(PropertyList properties, Log errorLog) {
		// Super
		super(properties, errorLog);
		// Allow a custom panel
		setLayout(new BorderLayout());
		// Shows the localized "CheckUpdate" text, or an English fallback when no resource is
		// found.
		JLabel notice = null;
		// Announce that we are checking for updates.
		String resourceString = m_customUpdater.getLocalizedString("CheckUpdate");
		if (resourceString!=null) {
			notice = new JLabel(resourceString, JLabel.CENTER);
		} else {
			notice = new JLabel("Checking for updates...", JLabel.CENTER);
		}
		add(notice);
	}
	
	/**
	 * Treats the site as reachable only when a GET returns exactly 200. Any other status, such as
	 * 404 or 500, or any IOException, including a MalformedURLException from a bad URL, yields
	 * false.
	 */
	private boolean connectionAvailable(String downloadSite) {
		boolean available = true;
		try {
			URL url = new URL(downloadSite);
			HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
			httpUrlConnection.setRequestMethod("GET");
			httpUrlConnection.connect();
			int responseCode = httpUrlConnection.getResponseCode();
			if (responseCode!=HttpURLConnection.HTTP_OK) {
				available = false;
			}
			httpUrlConnection.disconnect();
		} catch (IOException ex) {
			available = false;
		}
		return available;
	}
	
	/**
	 * Turns off the five panels that fetch and apply files so the wizard skips them, and sets
	 * fullUpdateOk to true.
	 */
	private void disableUpdate() {
		// Disable all updating panels.
		setEnabledNamedPanel("CompareFilesPanel", false);
		setEnabledNamedPanel("GetFileListPanel", false);
		setEnabledNamedPanel("DownloadFilesPanel", false);
		setEnabledNamedPanel("UpdateFilesPanel", false);
		setEnabledNamedPanel("RestartWithCredentials", false);
		getPropertyList().setBooleanProperty("fullUpdateOk", true);
	}
	
	/**
	* @see NamedPanel#setActive
	*/  
	@Override
	public void setActive(boolean active) {
		PrintWriter logFileWriter = null;
		if (active) {
			// Get the current directory
			m_topDirectory = System.getProperty("user.dir");
			// Setup the download site
			String downloadSite = getPropertyList().getProperty("downloadUrl","http://downloads.example");
			// And log file
			File logFile = new File(m_dataDir+File.separator+"logs"+File.separator+"promptUpdate.log");
			try {
				// Opened in append mode with auto-flush, so each println reaches the file at once.
				// If the logs directory cannot be written, the writer stays null and every later
				// log line is skipped.
				logFileWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)),true);
				logFileWriter.println("Running updater from: "+m_topDirectory+" from download site: "+downloadSite);
			} catch (IOException ex) {
				// Ignore
			}
			// Setup whether to prompt.
			boolean prompting = false;
			Credentials credentials = new Credentials(m_dataDir+"/license.dat");
			// The license file decides whether the user may decline; only the optional case shows
			// a prompt.
			if (credentials.isUpdateOptional()) {
				String prompt = "Would you like to check for updates at this time?";
				String title = "Check For Updates?";
				String yes = "Yes";
				String no = "No";
				String resourceString = m_customUpdater.getLocalizedString("RunUpdater");
				if (resourceString!=null) {
					prompt = resourceString;
				}
				resourceString = m_customUpdater.getLocalizedString("CheckUpsTitle");
				if (resourceString!=null) {
					title = resourceString;
				}
				resourceString = m_customUpdater.getLocalizedString("Yes");
				if (resourceString!=null) {
					yes = resourceString;
				}
				resourceString = m_customUpdater.getLocalizedString("No");
				if (resourceString!=null) {
					no = resourceString;
				}
				// The connection is checked only after the user agrees, so declining never touches
				// the network.
				if (!UiPopups.ask(prompt,title,yes,no)) {
					if (logFileWriter!=null) {
						logFileWriter.println("User did not want to update.");
					}
					disableUpdate();
				} else if (!connectionAvailable(downloadSite)) {
					if (logFileWriter!=null) {
						logFileWriter.println("Connection Not Available!");
					}
					disableUpdate();
				}
			} else if (!connectionAvailable(downloadSite)) {
				if (logFileWriter!=null) {
					logFileWriter.println("Not optional, but connection Not Available!");
				}
				disableUpdate();
			} else {
				if (logFileWriter!=null) {
					logFileWriter.println("Not optional... connectable and updating.");
				}
			}
			// Proceed
			showNextPanel();
		}
		// Also reached on inactive calls, where the writer is still null and nothing is closed.
		if (logFileWriter!=null) {
			logFileWriter.close();
		}
	}
	
	/**
	 * @see NamedPanel#getName
	 */  
	@Override
	public String getName() {
		return "PromptUpdate";
	}
	
}
