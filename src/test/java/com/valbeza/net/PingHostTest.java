package com.valbeza.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.LoopbackWebServer;

/** PingHost's main (it does not exit the JVM) against the loopback server. */
public class PingHostTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pingPostsTheQueryFieldsAsHeaders() throws Exception {
        File site = tmp.newFolder("site");
        LoopbackWebServer server = LoopbackWebServer.start(0, site);
        try {
            PingHost.main(new String[] {"http://127.0.0.1:" + server.getPort() + "/ping?product=Demo&version=1.2"});
        } finally {
            server.stop();
        }
        String headers = Files.readString(new File(site, "posts/1/headers.txt").toPath());
        assertTrue(headers, headers.contains("Product: Demo\n"));
        assertTrue(headers, headers.contains("Version: 1.2\n"));
        assertEquals(0, new File(site, "posts/1/body").length());
    }
}
