/*
 * Saves the wizard's current property list as version information once the wizard reaches this
 * panel, then moves on. The file is updateProperties.txt inside the programDir directory, with
 * "Version" as its header comment.
 */
import com.valbeza.JExpress.Updater.CustomUpdater;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.UiPopups;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JLabel;

public class UpdateSettings extends WizardPanel implements UpdatePropertyNames {
	
	// Private Fields
	private CustomUpdater m_customUpdater = new CustomUpdater();
	
	/**
	 * Creates a new update controller.
	 */
	public UpdateSettings(PropertyList properties, Log errorLog) {
		// Super
		super(properties, errorLog);
		// Allow a custom panel
		setLayout(new BorderLayout());
		// Reuses the "CheckUpdate" text, with an English fallback when the resource is missing.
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
	* @see NamedPanel#setActive
	*/  
	@Override
	public void setActive(boolean active) {
		if (active) {
			// Set the version information
			String applicationDirectory = getPropertyList().getProperty("programDir");
			// Without programDir there is nowhere to save, so the user is only told, and the
			// wizard still moves on.
			if (applicationDirectory!=null) {
				// Save the updated properties
				File propertiesFile = new File(applicationDirectory, "updateProperties.txt");
				// Any failure while opening, writing or closing the file shows an error popup, and
				// the wizard still moves to the next panel.
				try {
					FileOutputStream output = new FileOutputStream(propertiesFile);
					getPropertyList().save(output,"Version");
					output.close();
				} catch (Exception e) {
					UiPopups.noteError("Unable to save the version information");
				}
			} else {
				UiPopups.note("Couldn't get the app directory.");
			}
			// Proceed
			showNextPanel();
		}
	}
	
	/**
	 * @see NamedPanel#getName
	 */  
	@Override
	public String getName() {
		return "UpdateSettings";
	}
	
}
