/*
 * Puts an index.html into a temporary site folder served by a loopback web server, then checks
 * that WebFile.getPage fetches it over HTTP, that isOk reports success and that getHtmlPage
 * returns the page text unchanged.
 */
package com.valbeza.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.LoopbackWebServer;

/** The requests PingHost and the updater's downloads rest on. */
public class WebFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File site;
    private LoopbackWebServer server;

    @Before
    public void startServer() throws Exception {
        site = tmp.newFolder("site");
        server = LoopbackWebServer.start(0, site);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void htmlPageIsReadAsText() throws Exception {
        Files.writeString(new File(site, "index.html").toPath(), "<html><title>Home</title></html>");
        WebFile webFile = new WebFile();

        // The server answers this GET with the file's bytes and a Content-Type guessed from the
        // .html name.
        webFile.getPage("http://127.0.0.1:" + server.getPort() + "/index.html");

        assertTrue(webFile.isOk());
        assertEquals("<html><title>Home</title></html>", webFile.getHtmlPage());
    }
}
