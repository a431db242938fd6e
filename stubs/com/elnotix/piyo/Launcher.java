package com.elnotix.piyo;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in launcher: runs Startup in the stand-in Host with real pixels and plays a script of
 * player input (-Dscript=FILE), one line each: wait MS, tap X Y, swipe X Y DX DY, key NAME,
 * shot NAME, restart. After each line it prints what is on screen; at the end it stops the game
 * as the system does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.start(null);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "wait":
                    Thread.sleep(Long.parseLong(w[1]));
                    break;
                case "tap":
                    host.tap(num(w[1]), num(w[2]));
                    break;
                case "swipe":
                    host.swipe(num(w[1]), num(w[2]), num(w[3]), num(w[4]));
                    break;
                case "key":
                    host.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]));
                    break;
                case "shot":
                    host.screen.save(new File("target/screens/" + w[1] + ".png"));
                    break;
                case "restart":
                    host.start(host.stop());
                    break;
                default:
                    continue;
            }
            System.out.println(String.format("%-24s %s", line.trim(), host.status()));
        }
        host.stop();
    }

    static float num(String s) {
        return Float.parseFloat(s);
    }
}
