/*
 * String constants naming the updater's panels; the RestartWithCredentials value matches that
 * panel's getName result.
 */
package com.valbeza.JExpress.Updater;

public interface PanelNames {
	public static final String GetFileListPanel = "GetFileListPanel";
	public static final String CompareFilesPanel = "CompareFilesPanel";
	public static final String DownloadFilesPanel = "DownloadFilesPanel";
	public static final String UpdateFilesPanel = "UpdateFilesPanel";
	public static final String RestartWithCredentials = "RestartWithCredentials";
	public static final String FinalPanel = "FinalPanel";
}
