package com.valbeza.JExpress;

import com.valbeza.io.Log;
import com.valbeza.net.UrlEnDecoder;
import com.valbeza.net.WebFile;

/**
 * Tells a product's web site that the product was installed, updated, started,
 * stopped or uninstalled. The notice is an HTTP POST to the url with the fields
 * "product" and "event"; WebFile sends a POST's query fields as request headers.
 * The notice is sent on its own thread, started by the constructor.
 */
public class JExpressConvertAPI {

    /**
     * One static log serves every notice.
     */
    private static Log log = new Log("conversion");

    private String noticeUrl = null;
    /**
     * The sending thread writes both flags while another thread polls them, so they are volatile.
     */
    private volatile boolean finished = false;
    private volatile boolean sentOk = false;

    /**
     * Starts sending the notice.
     *
     * @param productName name of the product
     * @param url url of the product's web site; with none no notice is sent
     * @param event what happened, for example "install", "update" or "stop"
     */
    public JExpressConvertAPI(String productName, String url, String event) {
        if (url == null || url.length() == 0) {
            log.write("no url for " + event + " notice of " + productName);
            // With no url no thread starts. finishedNotice() is true at once and noticeSentOk()
            // stays false.
            finished = true;
        } else {
            // If the url already has a query, the fields go after "&". For example, "p?a=1"
            // becomes "p?a=1&product=...&event=...".
            String separator = (url.indexOf('?') >= 0) ? "&" : "?";
            noticeUrl = url + separator + "product=" + UrlEnDecoder.encode(productName) +
                        "&event=" + UrlEnDecoder.encode(event);
            Thread thread = new Thread("JExpressConvertAPI") {
                public void run() {
                    sendNotice();
                }
            };
            // never keeps the program running; callers that must wait poll finishedNotice()
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void sendNotice() {
        try {
            log.write("sending notice: " + noticeUrl);
            WebFile webFile = new WebFile();
            webFile.setLogErrors(false);
            webFile.setHttpMethod(WebFile.HTTPPostMethod);
            webFile.getPage(noticeUrl);
            // sentOk is written before finished is set in the finally block, so a caller that sees
            // finished as true also sees the final sentOk.
            sentOk = webFile.isOk();
            log.write("notice sent ok: " + sentOk);
        } catch (Exception e) {
            log.write(e);
        } finally {
            finished = true;
        }
    }

    /** @return true once the notice has been sent or has failed */
    public boolean finishedNotice() {
        return finished;
    }

    /** @return true if the web site accepted the notice */
    public boolean noticeSentOk() {
        return sentOk;
    }
}
