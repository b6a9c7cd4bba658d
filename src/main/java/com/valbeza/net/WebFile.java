package com.valbeza.net;

import com.valbeza.io.ErrorLog;
import com.valbeza.io.Log;
import com.valbeza.util.Base64;
import com.valbeza.util.PropertyList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 *  Interface to java.net.HttpURLConnection which makes it possible to
 *  specify a http proxy.  Also adds support for HTTP POST.
 */
public class WebFile {
    
    /** User Agent used as part of the HTTP request */
    public  static final String UserAgent = "ValbeZa/2.1";

    /** return value from getStatus() if the request succeeded */
    public static final String OkStatus = "Ok";
    /** Restricted Http Method - GET */
    public static final String HTTPGetMethod = "GET";
    /** Restricted Http Method - POST */
    public static final String HTTPPostMethod = "POST";

    /** default HTTP port */
    private static final int HTTPSocket = 80;
    /** default HTTPS port */
    private static final int HTTPSSocket = 443;
    /** default SOCKS port */
    private static final int SocksSocket = 1080;

    /**
     * Durations here are in milliseconds.
     */
    private static final long OneSecond = 1000;
    /** default max time to wait for a response, in milliseconds */
    private static final long DefaultMaxWait = 300 * OneSecond;
    
    /** anything less than this is an error according to HTTP */
    private static final int MinOkReturnCode = 200;
    /** anything up to this code is not an error according to HTTP */
    private static final int MaxOkReturnCode = 299;
    /** HTTP return code for BadRequest */
    private static final int BadRequest = 400;
    /** HTTP return code for proxy Authorization required */
    private static final int AuthRequired = 407;
    
    /** Temporary file name */
    private static final String TempFilename = "qzhttpqz";
    
    /** lower case prefix for http protocol attribute name*/
    private static final String Http = "http";
    /** lower case https protocol attribute name */
    private static final String Https = "https";
    /** lower case socks protocol attribute name */
    private static final String Socks = "socks";
    /** http proxy host attribute prefix */
    private static final String HttpProxyPrefix = Http + ".";
    /** https proxy host attribute prefix */
    private static final String HttpsProxyPrefix = Https + ".";
    /** socks proxy host attribute prefix */
    private static final String SocksProxyPrefix = Socks;
    /** proxyHost attribute name */
    private static final String ProxyHostAttribute = "proxyHost";
    /** proxyPort attribute name */
    private static final String ProxyPortAttribute = "proxyPort";
    /** proxy user name attribute */
    private static final String ProxyUserAttribute = "proxyUser";
    /** proxy password attribute */
    private static final String ProxyPasswordAttribute = "proxyPassword";
    /** socks proxy user name system property */
    private static final String SocksProxyUserAttribute = "java.net.socks.username";
    /** socks proxy password system property */
    private static final String SocksProxyPasswordAttribute = "java.net.socks.password";
    /** system property with the path of a trusted keystore */
    private static final String TrustedCertAttribute = "trustedCert";

    /** The JVM's default keystore password */
    private static final String JavaKeyStoreDefaultPassword = "changeit";

    /**
     * Constant false, so nothing can switch this on at run time.
     */
    private static final boolean debug = false;

    private static final String TimedOutStatus = "Timed out";
    private static final int PermanentlyMovedCode = 301;
    private static final int TemporarilyMovedCode = 302;

    private boolean logErrors = true;
    
    /** @see #getStatus */
    private String status;
    /** @see #getHttpReturnCode */
    private int httpReturnCode;
    /** response message from the server */
    private String httpReturnCodeDescription;
    /** @see #setMaxWait */
    private long maxWait;
    /** @see #setUrlString */
    private String urlString;
    private URL url;
    /** @see #getHtmlPage */
    private String htmlPage;
    /** @see #getFile */
    private File htmlFile;
    /** @see #setUsername */
    private String webPageUsername;
    /** @see #setPassword */
    private String webPagePassword;
    /** host of the last request */
    private String host = null;
    /** port of the last request */
    private int port = -1;
    /** @see #setProxyHost */
    private String proxyHost = null;
    /** @see #setProxyPort */
    private int proxyPort = -1;
    /** @see #setProxyUsername */
    private String proxyUsername;
    /** @see #setProxyPassword */
    private String proxyPassword;
    /** true when a proxy should be used */
    private boolean proxyActive = false;
    /** @see #setHttpProxy */
    private boolean httpsProxy = false;
    /** @see #setSocksProxy */
    private boolean socksProxy = false;
    /**
     * Reset to GET by resetPage, so setHttpMethod must be called after construction, not before.
     */
    private String httpMethod = HTTPGetMethod;

    /** log errors and debugging output */
    private Log webPageLog;


    /**
     * Optional progress listener; it receives the URL, the total byte count and the done flag.
     */
    private WebFileProgress webFileProgress;
    
    public WebFile() {
        init();
        log("instantiated WebFile");
    }

    /**
     * Uses an http proxy.
     *
     * @see #setSocksProxy
     */
    public void setHttpProxy() {
        setHttpProxy(false);
    }

    /**
     * Uses an http proxy, or an https proxy if withHttpTunnel is true.
     *   
     * @see #setSocksProxy
     */
    public void setHttpProxy(boolean withHttpTunnel) {
        // With a tunnel the https.proxyHost/Port system properties are set, otherwise the http
        // ones.
        httpsProxy = withHttpTunnel;
        socksProxy = false;
        proxyActive = true;
    }

    /**
     * @see #setHttpProxy
     */
    public void setSocksProxy() {
        socksProxy = true;
        httpsProxy = false;
        proxyActive = true;
    }

    /**
     * @return either "direct", "socks", "https" or "http"
     */
    public String getProxyType() {
        String proxyType = "direct";
        if (proxyActive) {
            if (socksProxy) {
                proxyType = Socks;
            } else if (httpsProxy) {
                proxyType = Https;
            } else {
                proxyType = Http;
            }
        }
        log("proxy type: " + proxyType);
        return proxyType;
    }

    /**
     *  @param proxyHost name of the proxy host
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        log("proxy host: " + this.proxyHost);
        // A non-empty host enables the proxy by itself, even while the port is still -1.
        proxyActive = this.proxyHost != null && this.proxyHost.length() > 0;
        log("proxy active: " + proxyActive);
    }
    
    /**
     *  @return the name of the proxy host server
     */
    public String getProxyHost() {
        return proxyHost;
    }

    /**
     *  @param proxyPort port number of the proxy host
     */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        log("proxy port: " + this.proxyPort);
    }

    /**
     *  @return the port of the proxy host server
     */
    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * @param proxyUsername name to authenticate with at the proxy
     */
    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
        log("set proxy user name");
    }
    
    /**
     * @return name to authenticate with at the proxy
     */
    public String getProxyUsername() {
        return proxyUsername;
    }
    
    /**
     * @param proxyPassword password to authenticate with at the proxy
     * @see #setProxyUsername
     */
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
        log("set proxy password");
    }
    
    /**
     * @return password to authenticate with at the proxy
     */
    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     *  @param webPageUsername the user name needed to get a protected page being fetched from a web server
     */
    public void setUsername(String webPageUsername) {
        this.webPageUsername = webPageUsername;
        log("set web page user name");
    }
    
    public String getUsername() {
        return webPageUsername;
    }
        
    /**
     * @param webPagePassword the password needed to get a protected page being fetched from a web server
     */
    public void setPassword(String webPagePassword) {
        this.webPagePassword = webPagePassword;
        log("set web page password");
    }
    
    /**
     * @return the password needed to get a protected page being fetched from a web server
     */
    public String getPassword() {
        return webPagePassword;
    }

    /** 
     * @param logErrors true to write errors to the error log
     */
    public void setLogErrors(boolean logErrors) {
        this.logErrors = logErrors;
        log("logErrors: " + this.logErrors);
    }

    /** 
     * Fetches the page, retrying with the other proxy type if a proxy is set.
     * @param urlString url of page to try and fetch
     * @see #getHtmlPage
     */
    public void getPage (String urlString) {
        setUrlString(urlString);
        // returns true if page loaded
        if (!executeRequest()) {
            if (isProxySet()) {
                // flip socks/http proxy and try again
                setUrlString(urlString);
                retryRequestWithOtherProxy();
            }
        }
    }

    /**
     * Converts urlString to a URL and then downloads the URL to the specified filename
     */
    public void getFile(String urlString, String filename) {
        getFile(urlString, new File(filename));
    }

    /** 
     * Instead of saving the url in a string, saves it in the specified file.
     *
     * @param urlString url of page to try and fetch
     * @param htmlFile file to store the html file in
     * @see #getPage
     */
    public void getFile (String urlString, File htmlFile) {
        // Pass a non-null file; its path is logged before anything else.
        log("getting file from " + urlString);
        this.htmlFile = htmlFile;
        log("              to " + htmlFile.getPath());
        setUrlString(urlString);
        // returns true if page loaded
        if (!executeRequest()) {
            if (isProxySet()) {
                // flip socks/http proxy and try again
                setUrlString(urlString);
                retryRequestWithOtherProxy();
            }
        }
    }
    
    /** 
     *  @return the html code fetched from the url
     *  @see #getPage
     */
    public String getHtmlPage() {
        // Throws NullPointerException if the content was non-text and getContent returned
        // something other than a String; an empty page gives "".
        return htmlPage.trim();
    }
    
    /**
     * After calling getPage, call isOk to determine if it returned
     * a page with no problems.
     * @return true if that fetch was successful
     */
    public boolean isOk() {
        // Both checks are needed: status stays "Ok" after a connection failure that never set a
        // return code, but the code then stays 0 and fails the range test.
        boolean ok = (httpReturnCodeOk() && OkStatus.equals(status));
        log("isOk: " + ok);
        return ok;
    }

    /** @return true if HTTP return code is in the range accepted (>= 200 and <= 299) **/
    public boolean httpReturnCodeOk() {
        boolean ok = (httpReturnCode >= MinOkReturnCode && httpReturnCode <= MaxOkReturnCode);
        log("httpReturnCodeOk: " + ok);
        return ok;
    }

    /** @return the HTTP status sent by the url server or 0 if no connection was established
     *
     * @see #getStatus
     */
    public int getHttpReturnCode() {
        return httpReturnCode;
    }
    
    /** 
     * @return "Ok" or the response message from the server
     *
     * @see #getHttpReturnCode
     */
    public String getStatus() {
        return status;
    }
    
    /**
     * Sets the url of the page to fetch.
     *
     * @param urlString url of page to try and fetch
     * @see #getPage
     */
    public void setUrlString(String urlString) {
        // Throws NullPointerException on a null URL string.
        this.urlString = new String(urlString);
        log("url: " + this.urlString);
    }
    
    /**
     * @param httpMethod GET or POST request method
     */
    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
        log("method: " + this.httpMethod);
    }

    /**
     * @param maxWait maximum time to wait
     */
    public void setMaxWait(long maxWait) {
        // Applied as the connect and read timeout of each request.
        this.maxWait = maxWait;
        log("set max wait: " + this.maxWait);
    }

    public void setWebFileProgress(WebFileProgress webFileProgress) {
        this.webFileProgress = webFileProgress;
    }

    private WebFileProgress getWebFileProgress() {
        return webFileProgress;
    }
    
    private void logSystemProperties() {
        Iterator propertiesList = new PropertyList(System.getProperties()).propertyNamesList().iterator();
        log("system properties:");
        while (propertiesList.hasNext()) {
            String key = (String) propertiesList.next();
            String value = System.getProperty(key);
            log("system. getProperty ( " + key + " ) is " + value);
        }
    }

    private boolean isProxySet() {
        return proxyActive;
    }


    /**
     * Logs every system property at startup, which puts proxy and other settings in the webfile
     * log.
     */
    private void init() {
        webPageLog = new Log("webfile");
        logSystemProperties();
        if (webPageLog.logFileExists()) {
        }
        resetPage();
        setUrlString("");
    }

    /**
     * Restores defaults, including GET and the 300 second wait, so settings made earlier are lost.
     */
    private void resetPage() {
        status = OkStatus;
        maxWait = DefaultMaxWait;
        url = null;
        httpMethod = HTTPGetMethod;
        httpReturnCode = 0;
        httpReturnCodeDescription = "";
        htmlPage = "";
        htmlFile = null;
        if (webFileProgress != null) {
            // if we're re-using the object we may have set it to done
            // so if we set done no more users of this object will make
            // any updates which may cause UI problems
            webFileProgress.setDone(false);
        }
    }

    
    /**
     * Returns true only when the response code is 2xx and the status is "Ok"; every exception,
     * including errors, is caught and gives false.
     */
    private boolean executeRequest() throws IllegalArgumentException {
        HttpURLConnection urlConnection = null;
        boolean ok = false;
        httpReturnCode = 0;
        try {
            // get POST parameters as string and truncate the url
            String parameters = getParameters();

            // convert to URL
            URL url = makeUrl(urlString);
            // makeUrl returns null for an unusable string, and this line then throws
            // NullPointerException, which is caught below as a failure.
            host = url.getHost();
            port = url.getPort();
            
            // setup proxy info
            // this sets system properties and requires success of makeUrl
            if (isProxySet()) {
                // Writes JVM-wide system properties that stay set after this request and affect
                // other connections in the process.
                setupProxy();
            }

            // get connection
            urlConnection = (HttpURLConnection)url.openConnection();
            int timeout = (int) Math.max(0, Math.min(maxWait, Integer.MAX_VALUE));
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);

            // setup other request params
            log("prep http params");
            setupWebPageAuth(urlConnection);

            if (HTTPPostMethod.equalsIgnoreCase(httpMethod)) {
                urlConnection.setRequestMethod(HTTPPostMethod);
                // Each "name=value" from the query is sent as a request header, not as a body;
                // pairs without "=" are skipped and anything after a second "=" is lost.
                if (parameters.length() > 0) {
                    log("encoding parameters");
                    // add supplied parameters
                    String[] nvpairs = parameters.split("\\&");
                    for (int i=0; i < nvpairs.length; i++) {
                        String[] nvpair = nvpairs[i].split("=");
                        if (nvpair.length > 1) {
                            urlConnection.addRequestProperty(nvpair[0], nvpair[1]);
                        }
                    }
                }
                
                log("executing POST request: " + urlConnection.getURL() + " at " + url.toString());
            }
            else {
                if (HTTPGetMethod.equalsIgnoreCase(httpMethod)) {
                    urlConnection.setRequestMethod(HTTPGetMethod);
                    log("executing GET request: " + urlConnection.getURL() + " at " + url.toString());
                }
                else {
                    throw new IllegalArgumentException("HTTP request method must be " + HTTPGetMethod + " or " + HTTPPostMethod + ", not " + httpMethod);
                }
            }

            if (isProxySet()) {
                log("via " + getProxyType() + " proxy");
            }

            // load the trusted keystore if one is set
            String localTrustedCert = System.getProperty(TrustedCertAttribute);
            if (localTrustedCert != null) {
                String defaultType = KeyStore.getDefaultType();
                KeyStore trustStore = java.security.KeyStore.getInstance(defaultType);
                FileInputStream trustStoreStream = new FileInputStream(localTrustedCert);
                trustStore.load(trustStoreStream, JavaKeyStoreDefaultPassword.toCharArray());
                trustStoreStream.close();
                if (urlConnection instanceof HttpsURLConnection) {
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init(trustStore);
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                    ((HttpsURLConnection)urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }

            // connect
            // this is where we get the return code
            log("connect to " + url);
            // The TLS versions are set process-wide for the connect; if the handshake fails, the
            // earlier value is put back or cleared and the connect is tried once more.
            String defaultHttpsProtocols = System.getProperty("https.protocols");
            try {
                // On success this property is left at the new value afterwards.
                System.setProperty("https.protocols", "TLSv1.1,TLSv1.2");
                urlConnection.connect();
            } catch (SSLException ssle) {
                // fall back to the default protocols
                if (defaultHttpsProtocols != null) {
                    System.setProperty("https.protocols", defaultHttpsProtocols);
                } else {
                    System.clearProperty("https.protocols");
                }
                urlConnection.connect();
            }

            // Sets the return code and status; a failure inside is only logged, leaving the code
            // at 0 so isOk returns false.
            setResults(urlConnection);
            log("connected to " + url);

            // get response header
            log("---------- Headers ----------");
            Map headers = urlConnection.getHeaderFields();
            if (headers != null) {
                Iterator headerKeys = headers.entrySet().iterator();
                while (headerKeys.hasNext()) {
                    Map.Entry headerEntry = (Map.Entry)headerKeys.next();
                    log(headerEntry.getKey() + ": " + headerEntry.getValue());
                }
            }

            // get response body; as stream or a string
            log("---------- Body ----------");
            String urlContentType = urlConnection.getContentType();
            // -1 when the server sends no length, and that -1 is also given to the progress
            // listener.
            long contentLength = urlConnection.getContentLength();
            log("Body content length: " + contentLength);

            if (htmlFile == null) {
                // TODO deal with other kinds of content
                if (urlContentType != null && (contentIsHTML(urlContentType) || contentIsText(urlContentType))) {
                    // getContent gives a stream, not a String, for HTML and text, so read the text
                    htmlPage = new String(urlConnection.getInputStream().readAllBytes());
                    log(htmlPage);
                }
                else {
                    log("unable to display content type: " + urlContentType);
                    // like it or not, we'll display the Object
                    try {
                        // set the string to the content object
                        Object content = urlConnection.getContent();
                        log((String)content);
                    }
                    catch (Exception un) {
                        // conversion failed, could be enconding, no display, whatever
                    }
                }
            } else {
                // we have a receiving place
                htmlPage = "";
                log("content type: " + urlContentType);
                log("content length: " + contentLength);
                receiveFile(urlConnection);
            }

            if (webFileProgress != null) {
                webFileProgress.setTotalBytes(contentLength);
                webFileProgress.setDone(true);
            }
            log("---------- End ----------");

            ok = isOk();
        } catch (Exception e) {
            ok = false;
            log(e);
        } catch (Throwable t) {
            ok = false;
            log(t);
        }
        log("got request: " + ok);

        return ok;
    }

    /**
     * Copies the body byte by byte into htmlFile, flushing after every byte; on any error htmlFile
     * is set to null.
     */
    private void receiveFile(URLConnection urlConnection) {
        BufferedInputStream dataFile = null;
        FileOutputStream savedFile = null;
        try {
            dataFile = new BufferedInputStream(urlConnection.getInputStream());
            savedFile = new FileOutputStream(htmlFile);
            // The check runs after FileOutputStream has created the file, so the logged length is
            // 0 at this point.
            if (htmlFile.exists()) {
                log(htmlFile.getName() + " length: " + htmlFile.length());
            } else {
                log("unable to get " + htmlFile.getPath());
            }

            // copy until the end of the stream
            int data = dataFile.read();
            while (data != -1) {
                savedFile.write(data);
                savedFile.flush();
                data = dataFile.read();
            }

        } catch (Exception e) {
            // nothing to receive
            log(e);
            htmlFile = null;
        } finally {
            try {
                if (dataFile != null) {
                    dataFile.close();
                }

                if (savedFile != null) {
                    savedFile.flush();
                }

                if (savedFile != null) {
                    savedFile.close();
                }
            } catch (Exception e) {
                log(e);
            }
        }
    }

    private void setResults(HttpURLConnection urlConnection) {
        log("--------- Status ----------");
        try {
            //read the url page
            httpReturnCode = urlConnection.getResponseCode();
            httpReturnCodeDescription = urlConnection.getResponseMessage();
            if (httpReturnCodeOk()) {
                status = OkStatus;
            } else {
                // we know this is an error
                status = httpReturnCodeDescription;
            }
            log("result code: " + httpReturnCode);
            log("result description: " + httpReturnCodeDescription);
        } catch (Exception e) {
            log(e);
        }
    }

    private void setupProxy() {
        String thisProxyHost = getProxyHost();
        // An unset port becomes the text "-1" in the system properties.
        String thisProxyPort = String.valueOf(getProxyPort());
        log("using " + getProxyType()+ " proxy");
        if (proxyUsername != null && proxyUsername.length() > 0 && proxyPassword != null && proxyPassword.length() > 0) {
            // TODO figure out how to set proxy creds
            log("  with credentials - NOT IMPLEMENTED");
        }
        log("  proxy host: " + thisProxyHost);
        log("  proxy port: " + thisProxyPort);
        String proxy = getProxyType();
        // Reference comparison works here because getProxyType returns these same constants.
        if (Socks == proxy) {
            log("  socks proxy - NOT IMPLEMENTED");
        }
        else {
            if (Http == proxy) {
                System.setProperty("http.proxyHost", thisProxyHost);
                System.setProperty("http.proxyPort", thisProxyPort);
            } else {
                System.setProperty("https.proxyHost", thisProxyHost);
                System.setProperty("https.proxyPort", thisProxyPort);
            }
        }
    }

    /**
     * Sends preemptive HTTP Basic auth only when both user name and password are non-empty; the
     * pair "user:password" is sent as UTF-8 Base64.
     */
    private void setupWebPageAuth(HttpURLConnection urlConnection) {
        // http page params
        if (webPageUsername != null && webPageUsername.length() > 0 &&
        webPagePassword != null && webPagePassword.length() > 0) {
            log("setting up web page auth for " + webPageUsername);
            try {
                String credentials = webPageUsername + ":" + webPagePassword;
                String connectionPrefix = "Basic ";
                String authzHead = connectionPrefix + Base64.toString(credentials.getBytes("UTF-8"));
                urlConnection.setRequestProperty("Authorization", authzHead);
            } catch (UnsupportedEncodingException uee) {
                logError(uee);
            }
        }
    }

    /**
     * Pull the parameters, if any, from POST url
     *
     * @return string containing the url paramters minus the leading '?'
     */
    private String getParameters() {
        // GET keeps its query in the URL; only POST splits it off.
        String parameters = "";
        if (HTTPPostMethod.equalsIgnoreCase(httpMethod)) {
            int queryStart = urlString.indexOf("?");
            if (queryStart >= 0) {
                parameters = (urlString.substring(queryStart + 1));
                // Rewrites urlString, so a second call on the same request finds no query.
                setUrlString(urlString.substring(0, queryStart));
            }
        }

        return parameters;
    }

    /**
     * flip proxy type to handle uncooperative proxies
     * @return status of second try
     */
    private boolean retryRequestWithOtherProxy() {
        // Flipping from http or https always goes to socks, and socks is not set up in setupProxy,
        // so that retry runs without a proxy.
        if (socksProxy) {
            log("trying again with http proxy");
            setHttpProxy();
        } else {
            log("trying again with socks proxy");
            setSocksProxy();
        }
        return (executeRequest());
    }

    /**
     * Handy interface for saving doing it ourselves
     * all over the place.
     */
    private URL makeUrl(String urlString) {
        // Strings that are not valid URLs are treated as file paths; null is returned when even
        // that fails.
        URL url;
        try {
            url = new URL(urlString);
            if (webFileProgress != null) {
                webFileProgress.setUrl(url);
            }
        }
        catch (MalformedURLException e) {
            // if it's not a valid url then it's a file in the url syntax which is more convenient
            try {
            url = new URL("file", "", urlString);
            if (webFileProgress != null) {
                webFileProgress.setUrl(url);
            }
            }
            catch (MalformedURLException ex) {
                log("Bad url \"" + urlString + "\"", e);
                url = null;
            }
        }
        return url;
    }
    
    private boolean contentIsHTML(String contentType) {
        // see what kind of file it is
        String lowercaseContentType = contentType.toLowerCase();
        boolean htmlContent = lowercaseContentType.startsWith("www/source") ||
        lowercaseContentType.startsWith("text/html");
        
        log("content is html: " + htmlContent);
        return htmlContent;
    }
    
    private boolean contentIsText(String contentType) {
        // see what kind of file it is
        String lowercaseContentType = contentType.toLowerCase();
        boolean textContent = lowercaseContentType.startsWith("www/source") ||
        lowercaseContentType.startsWith("text/html") ||
        lowercaseContentType.startsWith("text/plain");
        
        log("content is text: " + textContent);
        return textContent;
    }
    
    /**
     * Replaces CR and LF with spaces so each message stays on one log line.
     */
    private String logMessage(String msg) {
        // remove newlines
        String message = msg.replace('\r', ' ').replace('\n', ' ');

        StringBuffer timestampedMessage = new StringBuffer();
        timestampedMessage.append(message);
        
        return timestampedMessage.toString();
    }
    
    private void log(Log log, String s) {
        s = logMessage(s);
        log.write(s);
    }

    private void log(String msg) {
        msg = logMessage(msg);
        webPageLog.write(msg);
    }
    
    private void log(Exception e) {
        log("Exception", e);
    }
    
    private void log(Throwable t) {
        log("Throwable", t);
    }

    /**
     * Writes to the webfile log twice, once as text and once as the throwable, and also prints to
     * standard error.
     */
    private void log(String description, Throwable t) {
        StringBuffer msg = new StringBuffer(description);
        msg.append(": ");
        msg.append(t);
        log(msg.toString());
        webPageLog.write(t);
        System.err.println(msg.toString());
    }

    /**
     * Writes to the shared error log only when logErrors is true and that log exists, otherwise to
     * the webfile log.
     */
    private void logError(String msg) {
        if (logErrors && ErrorLog.getLog() != null) {
            msg = logMessage(msg);
            ErrorLog.getLog().write(msg);
        } else {
            log("Error: " + msg);
        }
    }

    private void logError(Exception e) {
        if (logErrors && ErrorLog.getLog() != null) {
            ErrorLog.getLog().write(e);
        } else {
            log(e);
        }
    }

    private void logError(Throwable t) {
        if (logErrors && ErrorLog.getLog() != null) {
            ErrorLog.getLog().write(t);
        } else {
            log(t);
        }
    }

    /** logs the string with a log and a formatted stack trace */
    private void logError(String error, Exception e) {
        logError(error);
        logError(e);
    }

}
