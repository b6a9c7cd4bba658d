package com.valbeza.JExpress.Updater;

/**
 * Property names used by the JExpress Updater.
 */

public interface UpdatePropertyNames {

    // Panel names

    /**
     * The internal panel name of the GetFileListPanel.
     */
    public static final String GetFileListPanelName = "GetFileListPanel";

    /**
     * The internal panel name of the CompareFilesPanel.
     */
    public static final String CompareFilesPanelName = "CompareFilesPanel";

    /**
     * The internal panel name of the DownloadFilesPanel.
     */
    public static final String DownloadFilesPanelName = "DownloadFilesPanel";

    /**
     * The internal panel name of the UpdateFilesPanel.
     */
    public static final String UpdateFilesPanelName = "UpdateFilesPanel";

    /**
     * The internal panel name of the FinalPanel.
     */
    public static final String FinalPanelName = "FinalPanel";

    // Remote host information

	/**
	 * The Properties key for the update URL user's name.
	 */
	public static final String UpdateUserName = "userName";
	
	/**
	 * The Properties key for the update URL password.
	 */
	public static final String UpdatePassword = "password";
	
	/**
	 * The Properties key for the proxy user's name.
	 */
	public static final String ProxyUserName = "proxyUserName";
	
	/**
	 * The Properties key for the proxy server password.
	 */
	public static final String ProxyPassword = "proxyPassword";
	
	/**
	 * The Properties key for the update URL hostname.
	 */
	public static final String HostName="hostName";
	
	/**
	 * The Properties key for the update URL.
	 */
	public static final String UpdateUrl="updateUrl";

    // local host information

	/**
	 * The Properties key for the update directory.
     * This is where files are placed before
     * they are copied into the program directory.
	 */
	public static final String UpdateDir = "updateDir";

	/**
	 * The Properties key for the application argument.
	 */
	public static final String ProgramArg = "programArg";

	/**
	 * The Properties key for the local program directory where the
     * program is installed.
	 */
	public static final String ProgramDir = "programDir";
	
	/**
	 * The Properties key for the program Java class to run.
	 */
	public static final String ProgramClass = "programClass";

	/**
	 * The Properties key for the program name.
	 */
	public static final String ProgramName = "programName";

    /**
     * The Properties key for the program icon.
	 */
	public static final String ProgramIcon = "programIcon";

	/**
	 * The Properties key for the total number of new files.
	 */
	public static final String TotalNewFiles = "totalNewFiles";

	/**
	 * The Properties key for old manifest filename.
	 */
	public static final String OldManifestFilename = "oldManifestFilename";

	/**
	 * The Properties key for new manifest filename.
	 */
	public static final String NewManifestFilename = "newManifestFilename";
	
	/**
	 * The Properties key for full update ok state.
	 */
	public static final String FullUpdateOk = "fullUpdateOk";
	
	/**
	 * The Properties key for files updated ok true or false.
	 */
	public static final String FilesUpdatedOk = "filesUpdatedOk";
	
	/**
	 * The Properties key for finished update true or false.
	 */
	public static final String FinishedUpdate = "finishedUpdate";
		
	/**
	 * The Properties key for whether a new updater was copied.
	 */
	public static final String NewUpdater = "newUpdater";
	
	/**
	 * The Properties key for the maximum number of minutes to download a file.
	 */
	public static final String MaxMinsToDownloadFile = "maxMinsToDownloadFile";
	
	/**
	 * The Properties key for the update installation application image.
	 */
	public static final String UpdateImageFilename = "installImageFilename";
	
	/**
	 * The Properties key for the update installation application image position.
	 */
	public static final String UpdateImagePosition = "installImagePosition";
	
	/**
	 * The Properties key for the update installation next prev cancel buttons position.
	 */
	public static final String UpdateButtonsPosition = "installButtonsPosition";
	
	/**
	 * The Properties key for the comma separated list of menu filenames
	 * that get the new jar files added to their classpath.
	 */
	public static final String JavaMenus = "javaMenus";
	
	/**
	 * The Properties key for indicating that the Update errored in a panel,
	 * such as UpdateFilesPanel.
	 */
	public static final String ErrorInPanel = "errorInPanel";
	
	/**
	 * The Properties key for detecting the auto-updated menu's JavaParams
	 */
	public static final String JvmParameters = "jvmParameters";
	
	/**
	 * The Properties key for detecting the auto-updated menu's JavaClasspath
	 */
	public static final String UserClasspath = "userClasspath";
    
	/**
	 * The Properties key for detecting the auto-updated menu's JavaConsole
	 */
	public static final String UseJavaConsole = "useJavaConsole";
	
	public static final String UseSwing = "useSwing";

    public static final String WebUpdate = "webUpdate";
    
    // Custom Update Java classes
    
    /**
     * The JExpress Properties key for customBeforeUpdate Java class.
	 */
	public static final String CustomBeforeUpdate = "customBeforeUpdate";
	
    /**
     * The JExpress Properties key for customAfterGetFileList Java class.
	 */
	public final static String CustomAfterGetFileList = "customAfterGetFileList";
	
    /**
     * The JExpress Properties key for customAfterFilesCompared Java class.
	 */
	public static final String CustomAfterFilesCompared = "customAfterFilesCompared";
	
    /**
     * The JExpress Properties key for customAfterFilesDownloaded Java class.
	 */
	public static final String CustomAfterFilesDownloaded = "customAfterFilesDownloaded";
	
    /**
     * The JExpress Properties key for customAfterUpdate Java class.
	 */
	public static final String CustomAfterUpdate = "customAfterUpdate";

}
