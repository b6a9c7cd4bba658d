package com.valbeza.JExpress.Updater;

import static com.valbeza.JExpress.Updater.InstalledSample.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JExpressUpdater -q autoUpdateCheck, the first stage of a two-stage update. fullAutoUpdateName
 * names the launcher the installer wrote, which runs the full update and then the program.
 */
public class UpdateCheckIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InstalledSample sample;

    @Before
    public void setUp() throws Exception {
        sample = new InstalledSample(tmp.getRoot(), "--custom", "autoupdateEveryStartup=true");
    }

    @After
    public void tearDown() {
        if (sample != null) {
            sample.server.stop();
        }
    }

    @Test
    public void newerReleaseStartsTheFullUpdateLauncher() throws Exception {
        sample.setUpdateControl("fullAutoUpdateName", sample.app("sampleapp").getPath());
        assertEquals(0, sample.update("-q", "autoUpdateCheck"));

        assertTrue(sample.waitFor(sample.app("started.txt")));
        assertEquals(read(sample.release("data.txt")), read(sample.app("data.txt")));
    }

    @Test
    public void releaseOfTheSameDateDownloadsNothingAndStartsNoSecondStage() throws Exception {
        File secondStage = sample.secondStageMarker();
        String installedData = read(sample.app("data.txt"));
        Files.copy(sample.app("JExpress/created.txt").toPath(), sample.release("JExpress/created.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(0, sample.update("-q", "autoUpdateCheck"));

        // with no update to make, the check starts the program itself
        assertTrue(sample.waitFor(sample.app("started.txt")));
        assertFalse(secondStage.exists());
        assertFalse(sample.app("JExpress/updates").exists());
        assertEquals(installedData, read(sample.app("data.txt")));
    }
}
