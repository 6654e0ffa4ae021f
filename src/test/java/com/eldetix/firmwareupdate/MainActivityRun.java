/*
 * Drives the app by hand. It can copy a firmware file into the app's storage, then builds
 * MainActivity and clicks each button named in the press property in turn. After each click it
 * prints every status text shown until the screen has stayed the same for 5 s. Robolectric's log
 * goes to stdout, so the app's own logs appear between those lines.
 */
package com.eldetix.firmwareupdate;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app in Robolectric, its host here, and does the user's part (left out of the default test run):
 * mvn -q test -Dtest=MainActivityRun -Dusart.port=LINK -Dfirmware=FILE -Dpress=version,debug,update
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String firmware = System.getProperty("firmware");
        if (firmware != null) {
            Mcu.install(Files.readAllBytes(Paths.get(firmware)));
        }
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        TextView screen = app.get().findViewById(R.id.tv_status);
        for (String press : System.getProperty("press", "").split(",")) {
            // Each name is looked up as the id btn_<name>, so version finds R.id.btn_version.
            int button = app.get().getResources().getIdentifier("btn_" + press, "id", app.get().getPackageName());
            System.out.println("[press " + press + "]");
            app.get().findViewById(button).performClick();
            for (String text : Mcu.settle(screen)) {
                System.out.println("[screen] " + text);
            }
        }
        // destroy runs onDestroy, which closes receiving and the serial port.
        app.pause().stop().destroy();
    }
}
