/*
 * Runs UploadFile.main against a loopback web server started on a free port for each test and
 * rooted at a temporary site folder, then reads what the server recorded for each POST under
 * site/posts/<n>/. The server is stopped after each test whatever its outcome.
 */
package com.valbeza.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.LoopbackWebServer;

/** UploadFile's main (it does not exit the JVM) against the loopback server. */
public class UploadFileTest {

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
    public void uploadSendsTheFileAsFieldFILENAME() throws Exception {
        File file = tmp.newFile("report.bin");
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            // The cast keeps only the low byte, so i = 40 gives 280, stored as 24; the content
            // covers many byte values rather than plain text.
            data[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), data);

        UploadFile.main(new String[] {file.getPath(), "http://127.0.0.1:" + server.getPort() + "/upload"});

        // The server numbers posts from 1 upward, so the first POST into a fresh site folder lands
        // in posts/1.
        assertArrayEquals(data, Files.readAllBytes(new File(site, "posts/1/FILENAME").toPath()));
        assertEquals("report.bin", Files.readString(new File(site, "posts/1/FILENAME.filename").toPath()));
    }

    @Test
    public void emptyFileIsNotSent() throws Exception {
        File file = tmp.newFile("empty.txt");

        UploadFile.main(new String[] {file.getPath(), "http://127.0.0.1:" + server.getPort() + "/upload"});

        // The server makes the posts folder only when it records a POST, so its absence shows that
        // no request reached it.
        assertFalse(new File(site, "posts").exists());
    }
}
