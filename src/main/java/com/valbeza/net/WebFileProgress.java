package com.valbeza.net;

import java.net.URL;

/**
 * Listener for the progress of a WebFile request.
 *
 * @see WebFile#setWebFileProgress
 */
public interface WebFileProgress {

    /** @param url the url being fetched */
    public void setUrl(URL url);

    /** @param totalBytes the length the server gave for the body, or -1 if it gave none */
    public void setTotalBytes(long totalBytes);

    /** @param done true when the request has finished, false when a new one starts */
    public void setDone(boolean done);
}
