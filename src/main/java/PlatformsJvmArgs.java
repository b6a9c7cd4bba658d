/*
 * Runs as an installer status step. When activated, it extends the stored installJvmParameters
 * property with a library-path system property that points at an OS-specific subdirectory of
 * ./shared_libs/, then moves to the next panel. The OS is chosen by the inherited Linux, Mac and
 * Windows checks.
 */
import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

public class PlatformsJvmArgs extends StatusPanel implements InstallPropertyNames {
	
	private String VersionFilename = "install.properties";
	
	public PlatformsJvmArgs(PropertyList properties, Log errorLog) {
		// Init
		super(properties, errorLog);
		// Status
		setLabels(CustomInstaller.getLocalizedString("UpdatingVersion"));
	}
	
    /**
    * @see NamedPanel#setActive
    */  
    public void setActive(boolean active) {
		if (active) {
			
			// Get the application directory
			String applicationDirectory = getPropertyList().getProperty("applicationDirectory", "");
			if (applicationDirectory!=null) {
				// Get the jvm args
				String jvmParam = getPropertyList().getProperty("installJvmParameters", "");
				StringBuffer jvmParams = new StringBuffer();
				// For example, "-Xmx256m" becomes "-Xmx256m
				// -Djava.library.path=./shared_libs/linux" once the OS suffix below is appended.
				jvmParams.append(jvmParam).append(" -Djava.library.path=./shared_libs/");
				
		        String osNameProp = System.getProperty("os.name");
		        if (osNameProp != null) {
		        	osNameProp.toLowerCase();
					boolean osRecognized = true;
		            if (isLinux()) {
		            	jvmParams.append("linux");
		            } else if (isMac()) {
		            	jvmParams.append("mac");
		            } else if (isWindows()) {
		            	jvmParams.append("windows");
		            } else {              
		            	osRecognized = false;
					}
			        // On an unrecognized OS the property is left as it was rather than saved with
			        // a bare directory.
			        if (osRecognized) {
						getPropertyList().setProperty("installJvmParameters", jvmParams.toString());
					}
				}
			}
			showNextPanel();
		}
    }
	
}
