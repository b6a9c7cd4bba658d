package com.valbeza.net;

import com.valbeza.io.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Pings a URL with an HTTP POST through WebFile and keeps the outcome; proxy settings are static,
 * so they apply to every later PingHost in the JVM.
 */
public class PingHost {
    
    private boolean ok;
    /** HTTP return code */
    private int resultCode;
    /** null when ok */
    private String status = null;
    /** proxy server address */
    private static String proxyHost = null;
    /** proxy server port */
    private static int proxyPort = -1;
    /** used to talk through proxies that authenticate */
    private static String proxyUsername = null;
    /** password for proxyUsername */
    private static String proxyPassword = null;

    private static Log log;

    public static void main(String args[]) {
        try {
            String url = args [0];
            new PingHost(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  Pings the host with a POST request and sets ok and status.
     */
    public PingHost(String host) {
        // Must run before anything else because the log is created here; a failure before the try
        // would otherwise hit a null log.
        init();
        try {
            log.write("starting to ping: " + host);
            URL url = new URL(host);
            WebFile file = new WebFile();
            file.setLogErrors(false);
            if (usingProxy()) {
                file.setProxyHost(proxyHost);
                file.setProxyPort(proxyPort);
                log.write("set proxy with " + proxyHost + " : " + proxyPort);
            }
            if (proxyAuthenticating()) {
                file.setProxyUsername(proxyUsername);
                file.setProxyPassword(proxyPassword);
                log.write("set proxy authorization with " + proxyUsername);
            }
            file.setHttpMethod(WebFile.HTTPPostMethod);
            log.write("set http method: " + WebFile.HTTPPostMethod);
            file.getPage(url.toString());
            resultCode = file.getHttpReturnCode();
            ok = file.isOk();
            log.write("got ok: " + ok);
            // Status stays null when the ping succeeds, so getFinalStatus returns null rather than
            // an empty string in that case.
            if (!ok) {
                setErrorStatus(file.getStatus());
            }
        } catch (MalformedURLException e) {
            ok = false;
            status = "No protocol for " + host;
            log.write(status);
            log.write(e);
        } catch (Exception e) {
            ok = false;
            log.write(e);
        }
    }
    
    /**
     *  return true if the ping succeeded, false otherwise
     */
    public boolean isOk() {
        return ok;
    }
    
    /**
     *  return the final status, empty if it was ok
     */
    public String getFinalStatus() {
        // Status is only ever null or an error text in this class, so this branch turns "Ok" into
        // "" only if such a value were stored.
        if (WebFile.OkStatus.equals(status)) {
            status = "";
        }
        return status;
    }
    
    /**
     *  return the HTTP resultCode from the web server
     */
    public int getResultCode() {
        return resultCode;
    }
    
    /** 
     *  Server to forward HTTP and HTTPS traffic to, set to null if no proxy should be used
     *
     *  @param proxyHost proxy machine's name
     *  @param proxyPort proxy machine's port
     */
    public static void setProxy(String proxyHost, int proxyPort) {
        PingHost.proxyHost = proxyHost;
        PingHost.proxyPort = proxyPort;
    }

    /**
     *  needed to talk through some proxies
     *  @param proxyUsername username for getting past a proxy
     *  @param proxyPassword password for proxyUsername
     */
    public static void setProxyCredentials(String proxyUsername, String proxyPassword) {
        PingHost.proxyUsername = proxyUsername;
        PingHost.proxyPassword = proxyPassword;
    }
    
    /**
     * A port of -1 means unset, so a host without a port never enables the proxy.
     */
    private boolean usingProxy() {
        return proxyHost != null && proxyHost.length() > 0 &&
        proxyPort != -1;
    }

    /**
     * Both name and password must be non-empty; setting only one is silently ignored.
     */
    private boolean proxyAuthenticating() {
        return proxyUsername != null && proxyUsername.length() > 0 &&
        proxyPassword != null && proxyPassword.length() > 0;
    }
    
    /**
     * Keeps only the text after the first ": ", for example "Error: Not Found" becomes "Not
     * Found"; a trailing ": " with nothing after it leaves the whole status.
     */
    private void setErrorStatus(String newStatus) {
        status = newStatus;
        log.write(status);
        int i = status.indexOf(": ");
        if (i >= 0 && status.substring(i + ": ".length()).length() > 0) {
            status = status.substring(i + ": ".length());
        }
    }
      
    /**
     * The log is static but recreated by each new instance.
     */
    private void init() {
        ok = false;
        log = new Log("ping");
    }
   
}
