package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.io.InputStream;
import java.util.List;

import javax.swing.JPanel;

/** Methods that customizations can use to access the updater.
  */
public class CustomUpdater {
    static Log updateLog;
    static PropertyList properties;

    /**
     * CompareFilesPanel appends the remote manifest entries of files to download to the list
     * returned here.
     */
    public static List getFilesToUpdateList() {
        return Updater.getUpdater().getFilesToUpdate();
    }
    
    /**
     * CompareFilesPanel adds obsolete file names to this list using the platform's separator
     * character.
     */
    public static List getFilesToRemoveList() {
        return Updater.getUpdater().getFilesToRemove();
    }
    
    public static List getNewJarFiles() {
        return Updater.getUpdater().getNewJarFiles();
    }
    /**
     * Customizations use these getters to match the updater's logo, colors and opacity.
     */
    public static JPanel getLogoPanel() {
        return Updater.getUpdater().getLogoPanel();
    }
    /** Returns the background color of the updater.
     * 
     * @return The background color.
     */
    public static Color getBackgroundColor() {
        return Updater.getUpdater().getBackgroundColor();
    }
    public static Color getProgressBarColor() {
        return Updater.getUpdater().getProgressBarColor();
    }

    public static Color getTextColor() {
        return Updater.getUpdater().getTextColor();
    }
    public static boolean isOpaque() {
        return Updater.getUpdater().isOpaque();
    }

    /**
     * These calls only pass through to the current updater. No state is kept in this class.
     */
    public static boolean autoUpdater() {
        return Updater.getUpdater().autoUpdater();
    }
    public static boolean startProgram() {
        return Updater.getUpdater().startProgram();
    }
    public static void setUpdaterStatus(boolean status) {
        Updater.getUpdater().setUpdaterStatus(status);
    }
    public static String getTempDirectory() {
        return Updater.getUpdater().getTempDirectory();
    }
    public static boolean extractFile(String resourceLocation) {
        return Updater.getUpdater().extractFile(resourceLocation);
    }
    public static boolean getResourceAsFile(String resourceLocation) {
        return Updater.getUpdater().getResourceAsFile(resourceLocation);
    }
    public static boolean getResourceAsFile(String resourceLocation, String outputFileName) {
        return Updater.getUpdater().getResourceAsFile(resourceLocation, outputFileName);
    }
    public static InputStream getResourceAsStream(String resourceLocation) {
        return Updater.getUpdater().getResourceAsStream(resourceLocation);
    }
    
    /** Tell the updater to write this message to the log file.
      *
      *  @param message Message to be written to the log file.
      */
    public static void log(String message) {
        // Each message goes to whichever updater Updater.getUpdater() returns at the time of the
        // call.
        Updater.getUpdater().log(message);
    }
        
    /** Tell the updater to write this exception to the log file.
      *
      *  @param exception An exception that was generated somewhere 
      *                   within the updater.
      */ 
    public static void log(Exception exception) {
        Updater.getUpdater().log(exception);
    }
        
    public static void logError(String message) {
        Updater.getUpdater().logError(message);
    }
    
    public static void logError(Exception exception) {
        Updater.getUpdater().logError(exception);
    }
    
    public static void logError(Throwable throwable) {
        Updater.getUpdater().logError(throwable);
    }
    
    /** Tell the updater to write this message and exception to the 
      * log file.
      *
      *  @param message A message to write to the log file.
      */
    public static void logError(String message, Exception exception) {
        Updater.getUpdater().logError(message, exception);
    }
    
    /** Return the properties that the updater is using.
      *
      *  @return The {@link PropertyList} that the updater is using for its properties.
      */
    public static PropertyList getPropertyList() {
        return Updater.getUpdater().getPropertyList();
    }
    
    /** Return the language to use. */
    public static String getLanguage() {
        return Updater.getUpdater().getLanguage();
    }
    
    /** Queries the updater for a localized string.
      *
      *  @param key Name of the String to look up.
      *
      *  @return The localized string.
      */
    public static String getLocalizedString(String key) {
        // Unlike the other methods here, the localized strings come from Localize rather than from
        // the updater.
        return Localize.strings().getString(key);
    }

    /** Queries the updater for a localized string and inserts a single argument into it.
      *
      *  @param key Name of the String and argument to look up.
      *
      *  @param argument A String object to substitute into the resource bundle string.
      *
      *  @return The localized string.
      */
    public static String getLocalizedString(String key, String argument) {
        // CompareFilesPanel uses this form with the "NewFiles" key and the file count as the
        // argument.
        return Localize.strings().getString(key, argument);
    }

    /** Queries the updater for a localized string and inserts a multiple arguments into it.
      *
      *  @param key Name of the String and argument to look up.
      *
      *  @param arguments String objects to substitute into the resource bundle string.
      *
      *  @return The localized string.
      */
    public static String getLocalizedString(String key, String[] arguments) {
        return Localize.strings().getString(key, arguments);
    }
    
    /** Appends the filename to the base URL to make a new URL.
      *
      *  @param baseUrl The URL of the remote manifest file.
      *
      *  @param filename A filename that is referenced from the base URL.
      *
      *  @return A new URL string that refers to the filename file in the directory referenced by the base URL.
      */
    public static String extendUrl(String baseUrl, String filename) {
        return Updater.getUpdater().extendUrl(baseUrl, filename);
    }
    
    /** Cleans up the manifest files
      */
    public static void cleanUpManifestFiles() {
        // CompareFilesPanel calls this together with removeUpdateDir when no file needs updating
        // or removing.
        Updater.getUpdater().cleanUpManifestFiles();
    }
    
    /** Removes the update directory.
      */
    public static void removeUpdateDir() {
        Updater.getUpdater().removeUpdateDir();
    }
    
    /** Closes the updater application normally.
      */
    public static void exitUpdater() {
        // exitUpdater is the normal way to close the updater, and abortUpdater the abnormal one.
        Updater.getUpdater().exitUpdater();
    }

    /** Closes the updater abnormally.
      */
    public static void abortUpdater() {
        Updater.getUpdater().abortUpdater();
    }
}
