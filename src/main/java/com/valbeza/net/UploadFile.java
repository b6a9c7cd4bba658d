/*
 * Uploads a local file to a URL as a posted form parameter and reports whether the server's reply
 * looks successful. upload opens the file, optionally adds one extra name/value parameter and
 * posts, then passes the reply stream to the private getResponse. getResponse scans the reply for
 * an HTML title and stores the reply text, the title and any exception in fields that the getters
 * read afterwards. The log is static and each constructor replaces it, so all instances write
 * through the newest one.
 */
package com.valbeza.net;

import com.valbeza.io.Log;
import com.myjavatools.web.ClientHttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class UploadFile {
    
    /**
     * Form field name under which the file's name and content are sent.
     */
    private static final String FileParameter = "FILENAME";

    private static Log log;

    private Exception lastException = null;
    private String extraParam = null;
    private String extraValue = null;
    private String titleResponse = null;
    private String response = null;

    /**
     * Expects a file path, then a target URL; a missing or empty file is reported on standard
     * output and not sent.
     */
    public static void main(String args[]) {
        try {
            String filePath = args[0];
            String toUrlString = args[1];
            File file = new File(filePath);
            if (file.exists() && file.length() > 0L) {
                new UploadFile().upload(file, toUrlString);
            } else {
                System.out.println("File does not exist: " + file.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public UploadFile() {
        init();
    }

    /** uploads to the specified URL */
    public boolean upload(String filePath, String toUrlString) {
        return upload(new File(filePath), toUrlString);
    }

    /**
     * Returns true only when the post completed and getResponse found no error title; a missing
     * file is logged and returns false without contacting the server.
     */
    public boolean upload(File file, String toUrlString) {
        boolean ok = false;
        if (file.exists()) {
            InputStream response = null;
            InputStream fileStream = null;
            try {
                log.write("starting to upload: " + file.getPath());
                log.write("                to: " + toUrlString);

                ClientHttpRequest post = new ClientHttpRequest(toUrlString);

                // Both name and value must be non-null, so passing null for either one to
                // setExtraParameter leaves the extra field out.
                if (extraParam != null && extraValue != null) {
                    post.setParameter(extraParam, extraValue);
                    log.write("set extra parameters: " + extraParam + "=" + extraValue);
                }

                fileStream = new FileInputStream(file);
                post.setParameter(FileParameter, file.getName(), fileStream);
                log.write("set parameters: FILENAME=" + file.getName());

                response = post.post();
                log.write("sent post");

                ok = getResponse(response);
                log.write("got response: " + ok);

                // On success the streams are closed here; on an IOException the catch block closes
                // whichever ones were opened, and the result stays false.
                response.close();
                fileStream.close();
            } catch (IOException e) {
                ok = false;
                lastException = e;
                log.write(e);
                try {
                    if (response != null) {
                        response.close();
                    }
                    if (fileStream != null) {
                        fileStream.close();
                    }
                } catch (IOException e2) {
                    ok = false;
                    log.write(e2);
                }
            }
        }
        else {
            log.write("file does not exist: " + file.getName());
        }
        return ok;
    }

    /**
     *  It's possible to set one extra parameter that accompenies the file
     *  upload.
     */
    public void setExtraParameter(String paramName, String paramValue) {
        extraParam = paramName;
        extraValue = paramValue;
        if (extraParam == null && extraValue == null) {
            log.write("no extra param");
        } else {
            log.write("extra param: " + extraParam);
            log.write("extra value: " + extraValue);
        }
    }

    /**
     *  Returns the &lt;title&gt; from the server's response or null
     *  if there's no good reason for it.  You can look at it to see
     *  if something went wrong.
     *
     *  @return the servers response title or null
     */
    public String getTitleResponse() {
        return titleResponse;
    }

    /**
     *  Returns all the servers response or null if there's no good
     *  reason for it.  You can look at it to see if something went
     *  wrong.
     *
     *  @return the servers response or null
     */
    public String getResponse() {
        // Null until an upload reaches the reply; each read restarts from an empty string, so this
        // holds only the latest reply.
        return response;
    }
    
    public Exception getLastException() {
        return lastException;
    }

    /**
     * Reads the reply line by line and appends each line to response without separators. Returns
     * false if a title line mentions "error" or reading fails, and once false it stays false.
     */
    private boolean getResponse(InputStream responseStream) {
        boolean ok = true;
        // Lowercasing with a fixed English locale keeps the tag and "error" matches independent of
        // the default locale's case rules.
        Locale enUSLocale = new Locale(Locale.ENGLISH.getLanguage(),
                                       Locale.US.getCountry());
        try {
            response = "";
            // look for the url's title
            BufferedReader data = new BufferedReader(new InputStreamReader(responseStream));
            String line = data.readLine();
            while (line != null) {
                String lineLowerCase = line.toLowerCase(enUSLocale);
                // yes, even a url can be in mixed caps
                int index = lineLowerCase.indexOf("<title>");
                if (index >= 0) {
                    log.write("found title line");
                    // Here the whole raw line is kept as the title, tags included, and any later
                    // title line overwrites it.
                    if (lineLowerCase.indexOf("error") >= 0) {
                        titleResponse = line;
                        ok = false;
                        log.write("got an error from host");
                    } else {
                        // For "<TITLE>Upload done</TITLE>" this keeps "Upload done"; if the
                        // closing tag is on a later line, the rest of this line is kept.
                        titleResponse = line.substring(index + "<title>".length());
                        index = titleResponse.toLowerCase(enUSLocale).indexOf("</title>");
                        if (index >= 0) {
                            titleResponse = titleResponse.substring(0, index);
                        }
                        log.write("response's title: " + titleResponse);
                    }
                }
                response += line;
                log.write(line);
                line = data.readLine();
            }
            log.write("final response ok: " + ok);
            data.close();
        } catch (Exception e) {
            ok = false;
            lastException = e;
            log.write(e);
        }
        return ok;
    }

    private static void init() {
        log = new Log("upload");
    }

}
