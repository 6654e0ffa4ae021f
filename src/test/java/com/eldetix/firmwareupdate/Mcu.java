package com.eldetix.firmwareupdate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The MCU stand-in, stubs/mcu.py, on LINK, with what it logs; and the screen while the main looper runs. */
final class Mcu {
    static final String LINK = "target/ttyMCU";

    final StringBuffer log = new StringBuffer();
    private final Process process;

    Mcu(String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/mcu.py", LINK));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        log.append(out.readLine()).append('\n');
        Thread reader = new Thread(() -> out.lines().forEach(line -> log.append(line).append('\n')));
        reader.setDaemon(true);
        reader.start();
    }

    void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** Runs the main looper a task at a time until the screen has stayed the same for 5 s; returns each text it showed. */
    static List<String> settle(TextView screen) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        String shown = screen.getText().toString();
        long quietUntil = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < quietUntil) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (!screen.getText().toString().equals(shown)) {
                texts.add(shown = screen.getText().toString());
                quietUntil = System.currentTimeMillis() + 5000;
            }
        }
        return texts;
    }
}
