package com.valbeza.lang;

import com.valbeza.io.FileSystem;
import com.valbeza.io.TempFiles;
import com.valbeza.util.DataFinder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.ImageIcon;

/**
 *  To copy a resource to a local file:
 *  // true for success, false for failure.
 *  boolean ok = LangUtilities.getResourceAsFile( pathname);
 */
public class LangUtilities {

	private static final TimeZone gmt;
	private static final SimpleDateFormat df;


	static {
		gmt = TimeZone.getTimeZone("GMT");
		df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		}

    /**
     *  Get an image icon.
     *  @param imageFilename The filename.
     *  @param description The description.
     *  @return The icon or null if failed.
     */
    public static ImageIcon getImageIcon(String imageFilename, String description) {

    	ImageIcon imageIcon = null;
    	boolean ok = true;

    	try {

	        File tempDir = TempFiles.getDefaultDirectory();
	        File userDir = new File(System.getProperty("user.dir", "."));
	        // When the temp directory is the working directory, the icon goes under the user's
	        // home instead.
	        if (tempDir.getPath().equals(userDir.getPath())) {
	        	tempDir = new File(System.getProperty("user.home", userDir.getPath()));
	        	}

	        File imageFile = new File(tempDir, imageFilename);
	        // Only a file this call is about to create is marked for deletion on exit, so a file
	        // already present is kept.
	        if (!imageFile.exists()) {
	        	imageFile.deleteOnExit();
	        	}

	        // An existing file is reused as-is and never refreshed from the resource.
	        if (!imageFile.exists()) {
				try {
					ok = FileSystem.getResourceAsFile(imageFilename, imageFile.getPath());
					}

				catch (Exception e) {
					// Oh well, can't find the icon, no big deal.
					ok = false;
					}
	        	}

	        if (ok) {
	        	imageIcon = new ImageIcon(imageFile.getPath());
	        	}

    		if ((imageIcon != null) && (description != null && description.length() > 0 )) {
				imageIcon.setDescription(description);
    			}
			}

		catch (Exception e) {
			ok = false;
			}

        return imageIcon;

		}


    /**
     *  @return true if success, false otherwise.
     */
    public static boolean getResourceAsFile(String pathname) {

		boolean ok = false;

		try {

			File f = new File(pathname);

			// Only the last name element of pathname is looked up as a resource, so "a/b/x.png"
			// looks up "x.png".
			InputStream in = LangUtilities.getResourceAsStream(f.getName());
			if (in != null) {
				FileSystem.copyStreamToFile(in, pathname);
				ok = true;
				}
	        else {
	            LangUtilities.rememberError("Unable to get resource " + f.getName() + " as file " + pathname);
	            }

			}

		catch (Exception e) {
			LangUtilities.rememberError(e);
			}

		return ok;

		}

    /**
     *  @return the URL of the resource, or null if not found.
     */
    public static URL getResource(String name) {
    	return new LangUtilities().getClass().getResource(name);
    	}


    /**
     *  @return null if not found.
     */
    public static InputStream getResourceAsStream(String name) {

        InputStream in = DataFinder.getStream(name);

        boolean ok = true;

        if (in == null) {
            try {
                in = new LangUtilities().getClass().getResourceAsStream(name);
            	}

            catch (Exception e) {
                 ok = false;
            	}
            }

        // Falls back to opening the resource URL if both earlier lookups found nothing.
        if (in == null || !ok) {
            try {
	            URL url = LangUtilities.getResource(name);
	            if (url != null) {
	                in = url.openStream();
	            	}
            	}

            catch (Exception e) {

                ok = false;
                LangUtilities.rememberError(e);

            	}
        	}

        return in;

        }


    /**
     *  @return a temporary serial version ID built from the current
     *  GMT time (yyyyMMddHHmmssSSS) plus a random offset below 1000.
     */
     public static long getTempSerialVersionUID() {

        df.setTimeZone(gmt);
        // The 17-digit stamp, e.g. 20240102030405123, fits in a long, and adding up to 999 can
        // change its low digits.
        long now = Long.parseLong(df.format(new Date()));
        long tempId = now + (int)(Math.random() * 1000);
        return tempId;

        }


    /**
     *  @return true if an error has been remembered and not cleared,
     *  false otherwise.
     */
    public static boolean isError() {

        boolean z = false;

        // Either field alone counts as an error, so rememberError(String) with a null message and
        // no exception leaves isError false.
        if ((lastException != null) || (lastError != null)) {
            z = true;
        	}

        return z;

        }

    /**
     *  @return null if no error.
     *  NOTE: not synchronized across threads.
     */
    public static Exception getLastException() {
        return LangUtilities.lastException;
        }

    /**
     *  @return null if no error.
     *  NOTE: not synchronized across threads.
     */
    public static String getLastError() {
        return LangUtilities.lastError;
        }

    // NOTE: not synchronized across threads.
    public static void clearError() {
        lastException = null;
        lastError = null;
        }

    // NOTE: not synchronized across threads.
    public static void rememberError(Exception e) {
        // A null e throws NullPointerException here, after lastException is already set to null.
        lastException = e;
        lastError = e.toString();
        }

    public static void rememberError(String errorMessage) {
        lastException = null;
        lastError = errorMessage;
        }

    public static void rememberError(String errorMessage, Exception e) {
        lastException = e;
        lastError = errorMessage;
        }


    /**
     * These are shared by every caller, so one thread's error can overwrite or clear another's.
     */
    static Exception lastException;
    static String lastError;
	}
