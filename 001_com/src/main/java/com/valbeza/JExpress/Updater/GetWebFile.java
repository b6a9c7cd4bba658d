/*
 * Downloads one URL to a local file and reports the result as a boolean, keeping a readable
 * failure message for getFinalStatus. Each call to get reloads the proxy and web-server
 * credentials from the user property list. It passes them to WebFile only when both the name and
 * the password are non-empty. The object registers itself as WebFile's progress listener; the
 * callbacks mostly log, and setDone records completion for fileFinished.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.net.WebFile;
import com.valbeza.net.WebFileProgress;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Get a file from the web.
 */
public class GetWebFile implements WebFileProgress, UpdatePropertyNames
{
    private String webPageUsername;
    private String webPagePassword;

    private String proxyUsername;
    private String proxyPassword;

    /**
     * Holds the last path segment of the URL passed to setUrl.
     */
    private String filename;
    private long totalBytes;

    /**
     * Empty until get fails, then set to WebFile's status or to a localized message followed by
     * the URL.
     */
    private String status;
    private boolean finished;

    /**
     * Returns false on a malformed URL, on any exception, or when WebFile reports that it is not
     * ok. A maxMinutesToWait of zero or less leaves WebFile's wait limit unset.
     */
    public boolean get(String urlString, File localFile, int maxMinutesToWait) {
        boolean ok = true;

        try {
            // Get the update url
            URL url = new URL(urlString);

            // To track how many bytes we've received
            WebFile webFile = new WebFile();
            webFile.setWebFileProgress(this);

            if (maxMinutesToWait > 0) {
                final long OneSecond = 1000;
                final long OneMinute = 60;
                // Converts minutes to milliseconds: 5 gives 5 * 1000 * 60 = 300000. Multiplying by
                // the long constants widens the int, so large minute counts do not overflow.
                webFile.setMaxWait(maxMinutesToWait * OneSecond * OneMinute);
                CustomUpdater.log("Max mins to wait for file to download: " + maxMinutesToWait);
            }

            // Get the proxy info
            getProxyNameAndPassword();

            // Set authorization info if necessary
            if (proxyAuthenticating()) {
                webFile.setProxyUsername(proxyUsername);
                webFile.setProxyPassword(proxyPassword);
                CustomUpdater.log("set proxy authorization with " + proxyUsername);
            }

            // Get any web page info
            getWebPageNameAndPassword();

            // Set authorization info if necessary
            if (webPageAuthenticating()) {
                webFile.setUsername(webPageUsername);
                webFile.setPassword(webPagePassword);
                CustomUpdater.log("set web server authorization with " + webPageUsername);
            }

            // Download the file
            webFile.getFile(url.toString(), localFile);
            if (!webFile.isOk()) {
                ok = false;
                status = webFile.getStatus();
                CustomUpdater.logError(status);
            }

        } catch (MalformedURLException mue) {
            ok = false;
            status = CustomUpdater.getLocalizedString("NoProtocol") + ' ' + urlString;
            CustomUpdater.logError(mue);
        } catch (Exception e) {
            ok = false;
            status = CustomUpdater.getLocalizedString("BadNewManifest") + ' ' + urlString;
            CustomUpdater.logError(e);
        }
        return ok;
    }

    public String getFinalStatus()
    {
        return status;
    }

    public boolean fileFinished()
    {
        return finished;
    }

    /**
     * Either field becomes null when its key is absent. Only whether each field has content is
     * logged, never the value.
     */
    private final void getWebPageNameAndPassword()
    {
        webPageUsername = CustomUpdater.getUserPropertyList().getProperty("userName");
        webPagePassword = CustomUpdater.getUserPropertyList().getProperty("password");
        boolean hasContent = (webPageUsername != null && webPageUsername.length() > 0);
        CustomUpdater.log("webPageUsername has content: " + hasContent);

        hasContent = ( webPagePassword != null && webPagePassword.length() > 0 );
        CustomUpdater.log("webPagePassword has content: " + hasContent);
    }

    private final void getProxyNameAndPassword()
    {
        proxyUsername = CustomUpdater.getUserPropertyList().getProperty("proxyUserName");
        proxyPassword = CustomUpdater.getUserPropertyList().getProperty("proxyPassword");
        boolean hasContent = (proxyUsername != null && proxyUsername.length() > 0);
        CustomUpdater.log("proxyUsername has content: " + hasContent);

        hasContent = ( proxyPassword != null && proxyPassword.length() > 0 );
        CustomUpdater.log("proxyPassword has content: " + hasContent);
    }

    /**
     * True only when both the web page name and password are non-null and non-empty, so a name
     * without a password sends no credentials. proxyAuthenticating applies the same rule to the
     * proxy pair.
     */
    private final boolean webPageAuthenticating()
    {
        boolean authenticating = false;
        if (webPageUsername != null && webPageUsername.length() > 0) {
            if (webPagePassword != null && webPagePassword.length() > 0) {
                authenticating = true;
            }
        }
        return authenticating;
    }

    private final boolean proxyAuthenticating()
    {
        boolean authenticating = false;
        if (proxyUsername != null && proxyUsername.length() > 0) {
            if (proxyPassword != null && proxyPassword.length() > 0) {
                authenticating = true;
            }
        }
        return authenticating;
    }

    public void setUrl(URL url)
    {
        filename = url.toString();
        int i = filename.lastIndexOf("/");
        if (i >= 0) {
            filename = filename.substring(i+1);
        }
    }

    public void setBytesReceived(long bytesReceived)
    {
        CustomUpdater.log("bytesReceived: " + bytesReceived);
    }

    public void setTotalBytes(long totalBytes)
    {
        CustomUpdater.log("total bytes: " + totalBytes);
    }

    /**
     * The value is exposed through fileFinished.
     */
    public void setDone(boolean done)
    {
        finished = done;
    }

    private final void initFields()
    {
        status = "";
        finished = false;
    }

    public GetWebFile()
    {
        super();
        initFields();
    }
}
