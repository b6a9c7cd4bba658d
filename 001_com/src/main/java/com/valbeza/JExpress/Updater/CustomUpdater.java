package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.util.PropertyList;

import java.io.InputStream;
import java.util.List;

import javax.swing.JPanel;

/**
 * Delegates to the Updater, so that you can customize your updates using CustomUpdater
 * rather than the Updater application.
 *
**/
public class CustomUpdater {
    
    /**
     * Each helper looks up Updater.getUpdater() at call time, so it acts on whichever updater is
     * current. CompareFilesPanel appends to this list and DownloadFilesPanel iterates it.
     */
    public static List getFilesToUpdateList() {
        return Updater.getUpdater().getFilesToUpdate();
    }

    /**
     * Receives the manifest Name of each new entry ending in ".jar" in any case, with its original
     * spelling.
     */
    public static List getNewJarFiles() {
        return Updater.getUpdater().getNewJarFiles();
    }

    public static JPanel getLogoPanel() {
        return Updater.getUpdater().getLogoPanel();
    }

    public static boolean startProgram() {
        return Updater.getUpdater().startProgram();
    }

    public static void setUpdaterStatus(boolean ok) {
        Updater.getUpdater().setUpdaterStatus(ok);
    }
    
    public static String getTempDirectory() {
        return Updater.getUpdater().getTempDirectory();
    }
    
    /**
    * Extract filename from current executable jar.
    **/
    public static boolean extractFile(String filename) {
        return Updater.getUpdater().extractFile(filename);
    }

    /**
     * Given a filename to extract from the Jar file, the file is extracted to the
     * same name, but relative to the current working directory.
     *
     * @param filename Name of the file to extract
     *
     * @return True if the file was extracted
    **/
    public static boolean getResourceAsFile(String filename) {
        return Updater.getUpdater().getResourceAsFile(filename);
    }

    /**
     * Given a filename to extract from the Jar file, the file is extracted to pathname.
     *
     * @param filename Name of the file to extract
     * @param pathname Name of the file to save to
     *
     * @return True if the file was extracted
    **/
    public static boolean getResourceAsFile(String filename, String pathname) {
        return Updater.getUpdater().getResourceAsFile(filename, pathname);
    }
    
    public static InputStream getResourceAsStream(String name) {
        return Updater.getUpdater().getResourceAsStream(name);
    }

    public static void log(String message) {
        Updater.getUpdater().log(message);
    }

    public static void log(Exception t) {
        Updater.getUpdater().log(t);
    }

    public static void logError(String message) {
        Updater.getUpdater().logError(message);
    }

    public static void logError(Exception t) {
        Updater.getUpdater().logError(t);
    }

    /**
     * An argument whose static type is Exception binds to logError(Exception) above. This overload
     * is chosen for other Throwable types.
     */
    public static void logError(Throwable t) {
        Updater.getUpdater().logError(t);
    }

    public static void logError(String message, Exception t) {
        Updater.getUpdater().logError(message, t);
    }

    /**
     * Get the current OS Locale; delegates to Updater.
     **/
    public static LocaleTranslator getCurrentLocale() {
        return Updater.getUpdater().getCurrentLocale();
    }
    
    /**
     * Get the language for the system locale; delegates to Updater.
     **/
    public static String getLanguage() {
        return Updater.getUpdater().getLanguage();
    }

    /**
     * Delegates to Updater.
     **/
    public static String getLocalizedString(String key) {
        return Updater.getUpdater().getLocalizedString(key);
    }

    public static String getLocalizedString(String key, String variable) {
        return Updater.getUpdater().getLocalizedString(key, variable);
    }

    /**
     * The array fills the message's placeholders in order. CompareFilesPanel passes the current
     * count and the total.
     */
    public static String getLocalizedString(String key, String[] variables) {
        return Updater.getUpdater().getLocalizedString(key, variables);
    }

    /*
     * Delegates to Updater.
     **/
    public static PropertyList getUserPropertyList() {
        // This is separate from a panel's getPropertyList(). DownloadFilesPanel reads
        // maxMinsToDownloadFile from here.
        return Updater.getUpdater().getUserPropertyList();
    }
    public static String getUserPropertiesFilename() {
        return Updater.getUpdater().userPropertiesFilename();
    }

    /**
     * DownloadFilesPanel joins updateUrl with a manifest path that already uses forward slashes.
     */
    public static String extendUrl(String baseUrl, String extension) {
        return Updater.getUpdater().extendUrl(baseUrl, extension);
    }

    /**
     * Called by CompareFilesPanel when nothing is new, and by DownloadFilesPanel after every
     * download pass, whether it succeeded or failed.
     */
    public static void cleanUpManifestFiles() {
        Updater.getUpdater().cleanUpManifestFiles();
    }

    public static void removeUpdateDir() {
        Updater.getUpdater().removeUpdateDir();
    }

    //
    // INTERNAL FIELDS
    //

    static Log updateLog = null;
    static PropertyList properties = null;
    static LocaleTranslator locale = null;

}
