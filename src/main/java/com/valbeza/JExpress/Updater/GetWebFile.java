/*
 * Downloads a single file over HTTP through a WebFile, and also serves as that WebFile's progress
 * listener, so it learns the expected byte count and can drive an optional text display.
 * prepareConnection must run before get, because get uses the webFile that prepareConnection
 * creates. prepareConnection also reads the proxy and web-server credentials from CustomUpdater's
 * property list. get leaves a result code and a status string, which callers read afterwards
 * through getResultCode and getFinalStatus. The byte count reported through setTotalBytes is
 * compared with the written file's length, which catches downloads that fail without an HTTP
 * error.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.net.WebFile;
import com.valbeza.net.WebFileProgress;
import com.valbeza.ui.TextDisplayable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class GetWebFile implements WebFileProgress, UpdatePropertyNames, InstallPropertyNames, JExpressConstants {
	
	private String webPageUsername;
	private String webPagePassword;
	
	private boolean httpsProxy = false;
	private String proxyHost = "";
	private int proxyPort = -1;
	private String proxyUsername;
	private String proxyPassword;
	
	private TextDisplayable textDisplay = null;
	private boolean showFileProgress = false;
	
	/**
	 * Filled in by setTotalBytes during a download and checked against the local file length in
	 * get. If that callback never runs it stays 0, so any non-empty file then fails the check.
	 */
	private long expectedContentLength;
	
	private int totalNewFiles = 0;
	
	private String filename;
	private String status = "";
	/**
	 * The HTTP return code of the last get, or -1 when the downloaded size did not match
	 * expectedContentLength.
	 */
	private int resultCode = 0;
	/**
	 * Set from setDone's argument; false until WebFile reports that the expected total arrived.
	 */
	private boolean finished = false;
	
	private WebFile webFile = null;
	
    public GetWebFile(boolean showFileProgress) {
        this.showFileProgress = showFileProgress;
    }
    
    public GetWebFile(boolean showFileProgress, TextDisplayable textDisplay) {
    	this(showFileProgress);
    	this.textDisplay = textDisplay;
    }
    
	/**
	 * maxRead is in minutes: 5 gives 5 * 1000 * 60 = 300000. Zero or a negative value leaves
	 * WebFile's own wait limit in place. Returns false on any exception and sets status to the
	 * localized UnknownError text.
	 */
	public boolean prepareConnection(int maxRead) {
		boolean ok = true;
		try {
			webFile = new WebFile();
			webFile.setWebFileProgress(this);
			if (maxRead > 0) {
				// The long literals keep the product from overflowing int, which would otherwise
				// happen above about 35791 minutes.
				webFile.setMaxWait(maxRead * 1000L * 60L);
				CustomUpdater.log("Max mins to wait for file to download: " +  maxRead);
			}
			setUpProxy(webFile);
			// The credential fields must be filled before webPageAuthenticating tests them on the
			// next line.
			getWebPageNameAndPassword();
			if (webPageAuthenticating()) {
				webFile.setUsername(webPageUsername);
				webFile.setPassword(webPagePassword);
				CustomUpdater.log("set web server authorization: " +  webPageUsername);
			}
		}
		catch(Exception e) {
			ok = false;
			status = CustomUpdater.getLocalizedString("UnknownError");
			CustomUpdater.logError(e);
		}
		return ok;
	}

	/**
	 * Returns true only when WebFile reports ok and the file on disk is exactly as long as the
	 * server announced. prepareConnection must have been called first, since webFile is only
	 * created there.
	 */
	public boolean get(String url, File localFile) {
	    boolean ok = false;
	    final int ResultCode = 1;
	    try {
			Updater.log("getting web file: " + url);
			URL fileUrl = new URL(url);
			CustomUpdater.log("getting " + fileUrl.toString());
			CustomUpdater.log("     in " + localFile.getParent());
			webFile.getFile(fileUrl.toString(), localFile);
			CustomUpdater.log("requested file");
			// only get non-OK result code when an error occurs
	    	resultCode = webFile.getHttpReturnCode();
			CustomUpdater.log("http result code: " + resultCode);
	    	// determines if filewriter.threw an error, but wouldn't detect a 404 page not found error
	    	ok = webFile.isOk();
			CustomUpdater.log("web status ok: " + ok);
			CustomUpdater.log("file length: " + localFile.length());
	    	if (ok) {
	    	    // check for a problem where no 404 result code or other exception is
	    	    // generated when the download file is missing. We do it by comparing
	    	    // the size of the download file with the file size our server told us
	    	    // the client should receive.
		    	ok = (expectedContentLength == localFile.length());
		    	if (!ok) {
			    	resultCode = -1;
					CustomUpdater.log("error: localFile.length and expectedContentLength are not the same");
		    	}
	    	}
	    	if (!ok) {
	    		ok = false;
	    		status = webFile.getStatus();
	    		// A status still starting with "Ok" carries no error text, so a message is built
	    		// instead: the localized ErrorGettingData for result code 0 or -1, or else the
	    		// code itself, such as "404".
	    		if (status.startsWith("Ok")) {
	    			if (resultCode == 0 || resultCode == -1) {
		    			status = CustomUpdater.getLocalizedString("ErrorGettingData");
	    			}
	    			else {
	    				status = String.valueOf(resultCode);
	    			}
	    		}
				CustomUpdater.logError(status);
				// strip the "file: " string when it appears at the beginning of some
				// error messages, including "No such file or directory". leaves the
				// "Bad Request: HTTP/1.0 404 Not Found" status message alone.
				int startPos = status.indexOf(": ");
				// Cuts everything up to and including the first ": ", but only when some text
				// follows it; "x: " is kept whole.
				if (startPos >= 0 && status.substring(startPos + ": ".length()).length() > 0) {
					status = status.substring(startPos + ": ".length());
				}
	    	}
	    }
	    catch (MalformedURLException me) {
			ok = false;
			status = CustomUpdater.getLocalizedString("NoProtocol") + " " + url;
			CustomUpdater.logError(me);
		}
	    catch (Exception e) {
			ok = false;
			status = CustomUpdater.getLocalizedString("BadNewManifest") + " " + url;
			CustomUpdater.logError(e);
		}
	    return ok;
	}

	/**
	 * A status of exactly "Ok" is turned into the empty string. The field itself is cleared, so
	 * later calls return the same value.
	 */
	public String getFinalStatus() {
		if ("Ok".equals(status)) {
			status = "";
		}
		return status;
	}
	
	public int getResultCode() {
	    return resultCode;
	}
	
	public boolean fileFinished() {
		return finished;
	}

	/**
	 * Stores each proxy setting in a field and hands a setting to WebFile only when it is
	 * configured. The username and password are each passed on only if they are non-empty.
	 */
	private void setUpProxy(WebFile webFile) {
		httpsProxy = CustomUpdater.getPropertyList().getBooleanProperty("proxyHttps", false);
		proxyHost = CustomUpdater.getPropertyList().getProperty("proxyHost", "");
		proxyPort = CustomUpdater.getPropertyList().getIntProperty("proxyPort", -1);
		proxyUsername = CustomUpdater.getPropertyList().getProperty("proxyUserName", "");
		proxyPassword = CustomUpdater.getPropertyList().getProperty("proxyPassword", "");
		if (proxyHost != null && proxyHost.length() > 0) {
	        webFile.setHttpProxy(httpsProxy);
	        webFile.setProxyHost(proxyHost);
			CustomUpdater.log("proxy host: " +  proxyHost);
			// With a host configured but no port, port 80 is used.
			if (proxyPort == -1) {
				proxyPort = 80;
			}
		}
		// This also runs when no proxy host is set but the proxyPort property has a value.
		if (proxyPort != -1) {
			webFile.setProxyPort(proxyPort);
			CustomUpdater.log("proxy port: " +  proxyPort);
		}
		if (proxyUsername != null && proxyUsername.length() > 0) {
			webFile.setProxyUsername(proxyUsername);
			CustomUpdater.log("proxyUsername has content");
		}
		if (proxyPassword != null && proxyPassword.length() > 0) {
			webFile.setProxyPassword(proxyPassword);
			CustomUpdater.log("proxyPassword has content");
		}
	}
	
	private void getWebPageNameAndPassword() {
		webPageUsername = CustomUpdater.getPropertyList().getProperty("userName");
		webPagePassword = CustomUpdater.getPropertyList().getProperty("password");
		CustomUpdater.log("webPageUsername has content: " + ((webPageUsername != null) && (webPageUsername.length() > 0)));
		CustomUpdater.log("webPagePassword has content: " + ((webPagePassword != null) && (webPagePassword.length() > 0)));
	}
	
	/**
	 * Both values must be non-empty: a username with an empty password sends no web-server
	 * credentials.
	 */
	private boolean webPageAuthenticating() {
	    return ((webPageUsername != null) && (webPageUsername.length() > 0) &&
	    		(webPagePassword != null) && (webPagePassword.length() > 0));
	}
	
	private boolean proxyAuthenticating() {
	    return ((proxyUsername != null) && (proxyUsername.length() > 0) &&
	    		(proxyPassword != null) && (proxyPassword.length() > 0));
	}
	
	// begin implementation of com.valbeza.net.WebFileProgress interface
	
	public void setUrl(URL url) {
		// Keeps only the text after the last "/", so a URL ending in /updates/app.jar yields
		// "app.jar" for the "Updating" message.
		filename = url.toString();
		int lastSlashPos = filename.lastIndexOf("/");
		if (lastSlashPos >= 0) {
			filename = filename.substring(lastSlashPos + 1);
		}
	}

	public void setBytesReceived(long bytesReceived) {
		if (showFileProgress && (textDisplay != null)) {
			textDisplay.displayProgress((int)bytesReceived);
		}
	}

	/**
	 * filename is whatever setUrl last stored, or null if setUrl has not run yet.
	 */
	public void setTotalBytes(long totalBytes) {
		expectedContentLength = totalBytes;
		CustomUpdater.log("expected bytes from Content-Length: " + expectedContentLength);
		if (showFileProgress && (textDisplay != null)) {
			textDisplay.displayText(CustomUpdater.getLocalizedString("Updating") + " " + filename);
		}
	}

	/**
	 * The display is moved to the full expected length, whatever count arrived last.
	 */
	public void setDone(boolean expectedTotalReceived) {
		finished = expectedTotalReceived;
		if (showFileProgress && (textDisplay != null)) {
			textDisplay.displayProgress((int)expectedContentLength);
		}
	}
}
