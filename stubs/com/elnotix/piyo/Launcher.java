package com.elnotix.piyo;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the Android host, doing its part and no more: starts Startup under Robolectric with
 * real pixels, lets MediaPlayer play the raw resources, hands the game the stand-in Screen at a
 * phone's size and plays a script of player input (-Dscript=FILE), one line each: wait MS, tap X Y,
 * swipe X Y DX DY, key NAME, shot NAME, restart. After each line it prints what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 960;

    ActivityController<Startup> controller;
    myCanvas canvas;
    final Screen screen = new Screen(WIDTH, HEIGHT);

    @Test
    public void run() throws Exception {
        start(null);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "wait":
                    Thread.sleep(Long.parseLong(w[1]));
                    break;
                case "tap":
                    swipe(num(w[1]), num(w[2]), 0, 0);
                    break;
                case "swipe":
                    swipe(num(w[1]), num(w[2]), num(w[3]), num(w[4]));
                    break;
                case "key":
                    key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]));
                    break;
                case "shot":
                    screen.save(new File("target/screens/" + w[1] + ".png"));
                    break;
                case "restart":
                    start(stop());
                    break;
                default:
                    continue;
            }
            System.out.println(String.format("%-24s %s", line.trim(), status()));
        }
        stop();
    }

    /** Starts Startup, from a saved state or none, and gives its canvas the screen. */
    void start(Bundle saved) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        controller = Robolectric.buildActivity(Startup.class);
        controller = saved == null ? controller.setup() : controller.setup(saved);
        canvas = controller.get().canvas;
        canvas.surfaceChanged(screen, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        canvas.surfaceCreated(screen);
    }

    /** Saves and ends the activity as the system does, and returns what it saved. */
    Bundle stop() {
        Bundle saved = new Bundle();
        controller.pause();
        controller.saveInstanceState(saved);
        canvas.surfaceDestroyed(screen);
        controller.stop().destroy();
        return saved;
    }

    String status() {
        String s = "state=" + canvas.gameState + " index=" + canvas.selectedIndex;
        if (canvas.gameState == 43 || canvas.gameState >= 51 && canvas.gameState <= 57) {
            s += " score=" + canvas.board.score + " level=" + canvas.board.level + " time=" + canvas.board.timeLeft;
        }
        return controller.get().isFinishing() ? s + " finished" : s;
    }

    /** Finger down at x, y, moved by dx, dy in steps, then up; no move is a tap. */
    void swipe(float x, float y, float dx, float dy) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        Thread.sleep(120);
        for (int i = 1; i <= 4 && (dx != 0 || dy != 0); i++) {
            touch(down, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
            Thread.sleep(60);
        }
        touch(down, MotionEvent.ACTION_UP, x + dx, y + dy);
        Thread.sleep(120);
    }

    void touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        canvas.dispatchTouchEvent(event);
        event.recycle();
    }

    void key(int code) throws InterruptedException {
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Thread.sleep(150);
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Thread.sleep(100);
    }

    static float num(String s) {
        return Float.parseFloat(s);
    }
}
