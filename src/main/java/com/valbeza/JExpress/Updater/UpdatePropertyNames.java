/*
 * Collects the string keys the updater uses for its settings, program launch details and progress
 * or status values, so code reading and writing them shares one spelling for each key.
 */
package com.valbeza.JExpress.Updater;

/**
 * Each constant's value is the actual key, and it often differs from the constant name only in the
 * case of its first letter.
 */
public interface UpdatePropertyNames
{
	/**
	 * Credentials and the host or URL to update from are stored under these keys.
	 */
	public final static String UpdateUserName = "userName";
	public final static String UpdatePassword = "password";

	public final static String HostName = "hostName";

	public final static String UpdateUrl = "updateUrl";

	public final static String UpdateDir = "updateDir";

	public final static String ProgramArg = "programArg";

	public final static String CommandLineArgs = "commandLineArgs";

	public final static String ProgramDir = "programDir";

	public final static String ProgramClass = "programClass";

	public final static String ProgramName = "programName";

	public final static String ProgramIcon = "programIcon";

	/**
	 * Counters and sizes for the obsolete, new and total files of an update are kept under these
	 * keys.
	 */
	public final static String TotalObsoleteFiles = "totalObsoleteFiles";

	public final static String TotalNewFiles = "totalNewFiles";

	public final static String OldManifestFilename = "oldManifestFilename";

	public final static String NewManifestFilename = "newManifestFilename";

	public final static String TotalFileCount = "totalFileCount";

	public final static String TotalFileSize = "totalFileSize";

	public final static String FullUpdateOk = "fullUpdateOk";

	public final static String FilesUpdatedOk = "filesUpdatedOk";

	public final static String FinishedUpdate = "finishedUpdate";

	public final static String NewUpdater = "newUpdater";

	public final static String MaxMinsToDownloadFile = "maxMinsToDownloadFile";

	/**
	 * These three Update* constants map to keys that begin with "install", so they read the same
	 * image and button settings as the installer keys of those names.
	 */
	public final static String UpdateImageFilename = "installImageFilename";

	public final static String UpdateImagePosition = "installImagePosition";

	public final static String UpdateButtonsPosition = "installButtonsPosition";

	public final static String JavaMenus = "javaMenus";

	public final static String StartNonJavaApp = "startNonJavaApp";

	public final static String AutoUpdateExec = "autoUpdateExec";

	public final static String ErrorInPanel = "errorInPanel";

	public final static String JvmParameters = "jvmParameters";

	public final static String UserClasspath = "userClasspath";

	public final static String UseJavaConsole = "useJavaConsole";

	/**
	 * Error and authorization status keys are grouped here.
	 */
	public final static String LastError = "lastError";

	public final static String WebAuthorizationFailed = "webAuthorizationFailed";
	public final static String WebUpdate = "webUpdate";

	public final static String ShowOverallProgress = "showOverallProgress";

	public final static String ShowFileProgress = "showFileProgress";

	/**
	 * The five Custom* keys are named after points in an update: before it, after the file list,
	 * after comparing, after downloading, and after it ends.
	 */
	public final static String CustomBeforeUpdate = "customBeforeUpdate";
	public final static String CustomAfterGetFileList = "customAfterGetFileList";
	public final static String CustomAfterFilesCompared = "customAfterFilesCompared";
	public final static String CustomAfterFilesDownloaded = "customAfterFilesDownloaded";
	public final static String CustomAfterUpdate = "customAfterUpdate";

	public final static String DeleteObsoleteFiles = "deleteObsoleteFiles";

	public final static String FullAutoUpdateName = "fullAutoUpdateName";

	public final static String AutoUpdateFull = "autoUpdateFull";

	public final static String AutoUpdateCheck = "autoUpdateCheck";
}
