/*
 * Tests MainActivity against the MCU process that Mcu starts on the link that usart.port names.
 * Each test starts that process with options that shape its answers, may install a 5000-byte
 * firmware, then clicks a button. It compares the status texts that Mcu.settle collects with the
 * expected ones. Where the process is given --out, it writes the flashed image to
 * target/flashed.bin, and that file must match the firmware byte for byte.
 */
package com.eldetix.firmwareupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static {
        // This is set once when the class loads, so every activity built by any test sees the same
        // link path.
        System.setProperty("usart.port", Mcu.LINK);
    }

    private static final File OUT = new File("target/flashed.bin");
    // 3 packages: 2048 + 2048 + 904 bytes
    private static final byte[] FIRMWARE = new byte[5000];
    /**
     * The expected texts for a full update. Three packages give progress at 1, 2 and 3 of 3, which
     * is 33, 66 and 100 percent.
     */
    private static final List<String> UPDATE = Arrays.asList(
            "MCU在线，正在复位…", "MCU已准备好，开始升级", "升级进度：33%", "升级进度：66%", "升级进度：100%", "升级成功");

    static {
        // A fixed seed gives the same firmware bytes on every run, so a failure can be repeated.
        new Random(3).nextBytes(FIRMWARE);
    }

    private Mcu mcu;
    private ActivityController<MainActivity> app;

    private void start(boolean withFirmware, String... options) throws Exception {
        // Deleting the file first means that when a test finds it, this run wrote it.
        OUT.delete();
        // The process starts before the activity, so onCreate in setup finds the link to open.
        mcu = new Mcu(options);
        if (withFirmware) {
            Mcu.install(FIRMWARE);
        }
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private List<String> press(int button) throws InterruptedException {
        app.get().findViewById(button).performClick();
        return Mcu.settle((TextView) app.get().findViewById(R.id.tv_status));
    }

    @After
    public void stop() throws InterruptedException {
        // The activity goes first, so its onDestroy closes the port while the process still runs.
        app.pause().stop().destroy();
        mcu.close();
    }

    @Test
    public void updateFlashesTheFirmware() throws Exception {
        start(true, "--out", OUT.getPath());
        assertEquals(UPDATE, press(R.id.btn_update));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(OUT.toPath()));
    }

    @Test
    public void answersSplitAcrossPollsAreStillRead() throws Exception {
        start(true, "--out", OUT.getPath(), "--version", "2.0.1", "--split");
        assertEquals(Arrays.asList("MCU版本：2.0.1"), press(R.id.btn_version));
        assertEquals(UPDATE, press(R.id.btn_update));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(OUT.toPath()));
    }

    @Test
    public void versionShowsTheMcusVersion() throws Exception {
        start(false, "--version", "2.3.4");
        assertEquals(Arrays.asList("MCU版本：2.3.4"), press(R.id.btn_version));
    }

    @Test
    public void debugAsksForTheReportAndVersionStillWorks() throws Exception {
        start(false, "--version", "1.0.9");
        // Debug shows no text. The log must hold the frame the app sent ("<-") and the process's
        // answer ("->").
        assertEquals(Arrays.asList(), press(R.id.btn_debug));
        assertTrue(mcu.log.toString(), mcu.log.toString().contains("<- 5a a5 07 00 fd 00 05"));
        assertTrue(mcu.log.toString(), mcu.log.toString().contains("-> 5a a5 08 00 fd 00 00"));
        assertEquals(Arrays.asList("MCU版本：1.0.9"), press(R.id.btn_version));
    }

    @Test
    public void checkErrorsOnAMiddleAndTheLastPackageAreResent() throws Exception {
        // Packages count from 0. With three packages, k=1 is the middle one and k=2 the last. Each
        // must still flash the whole image and leave the k-specific answer frame in the log.
        for (String k : new String[]{"1", "2"}) {
            // A new test instance starts with mcu null, so only the second pass has a run to tear
            // down first.
            if (mcu != null) {
                stop();
            }
            start(true, "--out", OUT.getPath(), "--noise", k);
            assertEquals(UPDATE, press(R.id.btn_update));
            assertArrayEquals(FIRMWARE, Files.readAllBytes(OUT.toPath()));
            assertTrue(mcu.log.toString(), mcu.log.toString().contains("-> 5a a5 07 00 0" + k + " 02"));
        }
    }

    @Test
    public void aLostPackageTimesOutAndTheUpdateCanBeRedone() throws Exception {
        // Dropping package 1 stops progress at 33% and ends in a timeout with no file written. The
        // next press shows no reset text, begins at ready and then flashes the whole image.
        start(true, "--out", OUT.getPath(), "--drop", "1");
        assertEquals(Arrays.asList("MCU在线，正在复位…", "MCU已准备好，开始升级", "升级进度：33%", "MCU超时"),
                press(R.id.btn_update));
        assertFalse(OUT.exists());
        assertEquals(UPDATE.subList(1, 6), press(R.id.btn_update));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(OUT.toPath()));
    }

    @Test
    public void anImageLargerThanTheFlashFails() throws Exception {
        // A 4096-byte flash cannot hold the 5000-byte image, so the last text must be the failure
        // and no file may be written.
        start(true, "--out", OUT.getPath(), "--flash", "4096");
        List<String> texts = press(R.id.btn_update);
        assertEquals("升级失败", texts.get(texts.size() - 1));
        assertFalse(OUT.exists());
    }

    @Test
    public void withoutTheSerialPortTheButtonsDoNothing() throws Exception {
        // The process is started and then killed at once, so nothing answers on the link. The
        // clicks must show no text.
        mcu = new Mcu();
        mcu.close();
        Mcu.install(FIRMWARE);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Arrays.asList(), press(R.id.btn_version));
        assertEquals(Arrays.asList(), press(R.id.btn_update));
    }

    @Test
    public void updateWithoutFirmwareSendsNothing() throws Exception {
        // With no firmware installed, update shows nothing and the process never logs a received
        // frame.
        start(false);
        assertEquals(Arrays.asList(), press(R.id.btn_update));
        assertFalse(mcu.log.toString(), mcu.log.toString().contains("<-"));
    }
}
