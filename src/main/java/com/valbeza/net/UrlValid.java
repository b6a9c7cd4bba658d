package com.valbeza.net;

import java.net.InetAddress;
import java.net.URL;

/**
 * Checks urls before they are used.
 */
public class UrlValid {

    /**
     * @param urlString url to check, may be null
     * @return true if urlString is a url whose host name is set and can be resolved
     */
    public static boolean isHostOk(String urlString) {
        boolean ok = false;
        try {
            // A url with no host part, such as "file:/x", gives an empty host and so false, with
            // no lookup.
            String host = new URL(urlString).getHost();
            if (host != null && host.length() > 0) {
                // This may block on a name lookup; only success matters and the address is
                // dropped.
                InetAddress.getByName(host);
                ok = true;
            }
        } catch (Exception e) {
            // null, malformed url or unknown host
            ok = false;
        }
        return ok;
    }
}
