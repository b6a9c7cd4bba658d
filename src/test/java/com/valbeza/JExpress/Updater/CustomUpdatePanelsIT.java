/*
 * Integration tests that build an installed sample with `InstalledSample`, change its
 * configuration through `--custom` options or by editing files, run the updater quietly, and then
 * check the files that the update and the started program leave in the application folder. Each
 * test stores its sample in a shared field so that `tearDown` can stop the sample's server. The
 * order is always: build the sample, make any edits, call `update`, then wait for marker files
 * before reading them.
 */
package com.valbeza.JExpress.Updater;

import static com.valbeza.JExpress.Updater.InstalledSample.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The custom panels PromptUpdate (customBeforeUpdate), UpdateSettings and StartProgram
 * (customAfterUpdate), loaded by name by JExpressUpdater -q. No sr_data/license.dat is made, so the
 * update is not optional and nobody is asked.
 */
public class CustomUpdatePanelsIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InstalledSample sample;

    @After
    public void tearDown() {
        // The field is still null if the `InstalledSample` constructor threw, so there is no
        // server to stop.
        if (sample != null) {
            sample.server.stop();
        }
    }

    @Test
    public void answeringSiteIsUpdatedThenSettingsSavedAndProgramStartedWithTheLibraryPath() throws Exception {
        sample = new InstalledSample(tmp.getRoot(), "--custom", "customBeforeUpdate=PromptUpdate",
                "--custom", "customAfterUpdate=UpdateSettings StartProgram", "--sr-data");
        // Exit code 0 means the quiet update finished without an error.
        assertEquals(0, sample.update("-q", "stubs.SampleApp"));

        // The app copy of `data.txt` equals the release copy only if the update replaced it.
        assertEquals(read(sample.release("data.txt")), read(sample.app("data.txt")));
        assertTrue(read(sample.app("updateProperties.txt")).contains("programClass=stubs.SampleApp"));
        // `started.txt` may appear only after `update` returns, so the test waits for it before
        // reading.
        assertTrue(sample.waitFor(sample.app("started.txt")));
        // The trailing newline makes the match end with the value, so a longer path such as
        // `linux64` fails.
        assertTrue(read(sample.app("started.txt")).contains("java.library.path=./sr_data/shared_libs/linux\n"));
    }

    @Test
    public void installJvmParametersWithoutTheSrDataLibraryPathGetItAsAnOption() throws Exception {
        sample = new InstalledSample(tmp.getRoot(), "--custom", "customAfterUpdate=StartProgram", "--sr-data");
        File control = sample.app("JExpress/jex.control");
        // Replaces the whole `installJvmParameters` value with `-Xmx64m`, so it no longer holds
        // the `sr_data` library path.
        Files.writeString(control.toPath(), read(control).replaceAll("installJvmParameters=.*", "installJvmParameters=-Xmx64m"));
        assertEquals(0, sample.update("-q", "stubs.SampleApp"));

        assertTrue(sample.waitFor(sample.app("started.txt")));
        // Compares whole lines, so the path must be the full value of its own line.
        assertTrue(read(sample.app("started.txt")).lines().anyMatch("java.library.path=./sr_data/shared_libs/linux"::equals));
    }

    @Test
    public void downloadUrlNotAnsweringSkipsTheCheckAndTheSecondStage() throws Exception {
        sample = new InstalledSample(tmp.getRoot(), "--custom", "customBeforeUpdate=PromptUpdate",
                "--custom", "autoupdateEveryStartup=true");
        // The marker file is taken before the download site is broken.
        File secondStage = sample.secondStageMarker();
        // Deleting `index.html` one folder above the release makes the download URL stop
        // answering.
        sample.release("../index.html").delete();
        assertEquals(0, sample.update("-q", "autoUpdateCheck"));

        // the check is skipped and the program started as after a check that found nothing
        assertTrue(sample.waitFor(sample.app("started.txt")));
        // No second-stage marker means the second stage never ran.
        assertFalse(secondStage.exists());
    }
}
