package com.valbeza.JExpress.Updater;

import static com.valbeza.JExpress.Updater.InstalledSample.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JExpressUpdater, through its wizard and with -q, in a directory installed from the sample package, against its update
 * site on loopback, and the branches the update rests on.
 */
public class UpdaterIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InstalledSample sample;
    private String installedData;

    @Before
    public void setUp() throws Exception {
        // the installer writes programClass, which the updater starts at the end
        sample = new InstalledSample(tmp.getRoot(), "--custom", "autoupdateEveryStartup=true");
        installedData = read(sample.app("data.txt"));
    }

    @After
    public void tearDown() {
        if (sample != null) {
            sample.server.stop();
        }
    }

    @Test
    public void silentUpdateInstallsTheReleaseAndStartsTheProgram() throws Exception {
        Files.writeString(sample.app("notes.txt").toPath(), "kept");
        assertEquals(0, sample.update("-q", "autoUpdateFull"));

        assertEquals(read(sample.release("data.txt")), read(sample.app("data.txt")));
        assertEquals(read(sample.release("docs/readme.txt")), read(sample.app("docs/readme.txt")));
        assertEquals(read(sample.release("JExpress/JEX-INF/JEX-MANIFEST.MF")), read(sample.app("JExpress/META-INF/MANIFEST.MF")));
        assertFalse(sample.app("JExpress/updates").exists());
        assertEquals("kept", read(sample.app("notes.txt")));
        assertTrue(sample.waitFor(sample.app("started.txt")));
    }

    @Test
    public void silentUpdateGivenAnEmptyProgramArgumentStillRuns() throws Exception {
        assertEquals(0, sample.update("-q", "autoUpdateFull", ""));

        assertEquals(read(sample.release("data.txt")), read(sample.app("data.txt")));
    }

    @Test
    public void wizardUpdateOnDemandEndsOnItsFinalPanel() throws Exception {
        // updates on demand only: no program to start, so the final panel waits for Finished
        sample.setUpdateControl("programClass", "");
        assertEquals(0, sample.updateWizard("click:Finished"));

        assertEquals(read(sample.release("data.txt")), read(sample.app("data.txt")));
        assertEquals(read(sample.release("docs/readme.txt")), read(sample.app("docs/readme.txt")));
    }

    @Test
    public void unreachableSiteEndsWithItsErrorAndMinusOne() throws Exception {
        if (sample != null) {
            sample.server.stop();
        }
        assertEquals(255, sample.update("-q", "autoUpdateFull"));

        assertEquals(installedData, read(sample.app("data.txt")));
        assertTrue(read(sample.app("JExpress/errors.log")).contains("Unable to update Sample App"));
    }

    @Test
    public void fileMissingOnTheSiteStopsTheUpdateWithMinusOne() throws Exception {
        sample.release("docs/readme.txt").delete();
        assertEquals(255, sample.update("-q", "autoUpdateFull"));

        assertEquals(installedData, read(sample.app("data.txt")));
        assertFalse(sample.app("docs/readme.txt").exists());
        assertTrue(read(sample.app("JExpress/errors.log")).contains("Not Found"));
    }

    @Test
    public void downloadLeftWithOtherDigestsIsFetchedAgain() throws Exception {
        File partial = sample.app("JExpress/updates/data.txt");
        partial.getParentFile().mkdirs();
        Files.writeString(partial.toPath(), "Sample da");
        assertEquals(0, sample.update("-q", "autoUpdateFull"));

        assertEquals(read(sample.release("data.txt")), read(sample.app("data.txt")));
    }
}
