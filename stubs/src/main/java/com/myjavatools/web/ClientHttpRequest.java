/*
 * Stand-in for com.myjavatools.web.ClientHttpRequest from the myjavatools library, which no
 * package registry here serves. Holds only the members UploadFile calls: a multipart/form-data
 * POST over HttpURLConnection, written part by part as the parameters are set.
 */
package com.myjavatools.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ClientHttpRequest {

    private static final String CRLF = "\r\n";

    private HttpURLConnection connection;
    private OutputStream out;
    private String boundary = "---------------------------" + Long.toString(System.nanoTime(), 36);

    /** Opens a POST connection to url. */
    public ClientHttpRequest(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /** Adds a text field. */
    public void setParameter(String name, String value) throws IOException {
        writeHeader(name, null, null);
        write(value);
        write(CRLF);
    }

    /** Adds a file field whose content is read from in. */
    public void setParameter(String name, String filename, InputStream in) throws IOException {
        String type = URLConnection.guessContentTypeFromName(filename);
        if (type == null) {
            type = "application/octet-stream";
        }
        writeHeader(name, filename, type);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        write(CRLF);
    }

    /** Ends the body, sends the request and returns the reply's body. */
    public InputStream post() throws IOException {
        if (out == null) {
            out = connection.getOutputStream();
        }
        write("--" + boundary + "--" + CRLF);
        out.close();
        return connection.getInputStream();
    }

    private void writeHeader(String name, String filename, String type) throws IOException {
        if (out == null) {
            out = connection.getOutputStream();
        }
        write("--" + boundary + CRLF);
        write("Content-Disposition: form-data; name=\"" + name + "\"");
        if (filename != null) {
            write("; filename=\"" + filename + "\"");
        }
        write(CRLF);
        if (type != null) {
            write("Content-Type: " + type + CRLF);
        }
        write(CRLF);
    }

    private void write(String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }
}
