/*
 * Runs python3 stubs/mcu.py on LINK with a test's options and gathers all it prints into log.
 * install writes firmware to the app's private file UsartUtil.FIRMWARE_NAME. settle runs
 * Robolectric's main looper until the status text stops changing. The tests create an Mcu before
 * building the activity and close it after the activity is destroyed.
 */
package com.eldetix.firmwareupdate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.eldetix.usart_util.UsartUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The MCU stand-in, stubs/mcu.py, on LINK, with what it logs; the firmware put in the app's storage; the screen while the main looper runs. */
final class Mcu {
    static final String LINK = "target/ttyMCU";

    /**
     * StringBuffer is synchronized, because the reader thread appends while the test thread reads.
     */
    final StringBuffer log = new StringBuffer();
    private final Process process;

    Mcu(String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/mcu.py", LINK));
        command.addAll(Arrays.asList(options));
        // Error output is merged into the same stream, so errors from the script also end up in
        // log.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // This blocks until the script prints its first line, so the constructor returns only
        // after the script is running. If the script exits silently, readLine gives null and the
        // text "null" is logged.
        log.append(out.readLine()).append('\n');
        Thread reader = new Thread(() -> out.lines().forEach(line -> log.append(line).append('\n')));
        // As a daemon, a reader still blocked on output does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    void close() throws InterruptedException {
        process.destroy();
        // Waiting makes sure the process is gone before the next test starts another one on the
        // same LINK.
        process.waitFor();
    }

    /** Puts the firmware into the app's internal storage, as the user does with adb push. */
    static void install(byte[] firmware) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(UsartUtil.FIRMWARE_NAME, 0)) {
            out.write(firmware);
        }
    }

    /** Runs the main looper a task at a time until the screen has stayed the same for 5 s; returns each text it showed. */
    static List<String> settle(TextView screen) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        String shown = screen.getText().toString();
        long quietUntil = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < quietUntil) {
            // Posts made from other threads, such as runOnUiThread, wait in the main looper until
            // this loop runs them one at a time.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Only changes are recorded, so the same text twice in a row counts once. Each change
            // restarts the 5 s window, and with no change for 5 s the list comes back empty.
            if (!screen.getText().toString().equals(shown)) {
                texts.add(shown = screen.getText().toString());
                quietUntil = System.currentTimeMillis() + 5000;
            }
        }
        return texts;
    }
}
