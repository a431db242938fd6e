package com.elnotix.piyo;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the Android host, doing its part and no more: starts Startup under Robolectric,
 * lets MediaPlayer play the raw resources, hands the game the stand-in Screen (a phone's size or
 * another) through the surface callbacks, passes it a player's touches and keys, and saves and
 * ends the activity as the system does.
 */
public class Host {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 960;

    public final Screen screen;
    final int width;
    final int height;
    public ActivityController<Startup> controller;
    public myCanvas canvas;

    /** A phone's screen, 640 by 960. */
    public Host() {
        this(WIDTH, HEIGHT);
    }

    /** A screen of another size. */
    public Host(int width, int height) {
        this.width = width;
        this.height = height;
        screen = new Screen(width, height);
    }

    /** Starts Startup, from a saved state or none, and gives its canvas the screen. */
    public void start(Bundle saved) {
        // Every sound reports a length of 100 ms and is ready at once, whatever the resource
        // holds, unlike a device's MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        controller = Robolectric.buildActivity(Startup.class);
        controller = saved == null ? controller.setup() : controller.setup(saved);
        canvas = controller.get().canvas;
        // Android calls surfaceCreated first and surfaceChanged after it; here the order is the
        // other way round.
        canvas.surfaceChanged(screen, PixelFormat.RGBA_8888, width, height);
        canvas.surfaceCreated(screen);
    }

    /** Pauses, saves and ends the activity as the system does, and returns what it saved. */
    public Bundle stop() {
        Bundle saved = new Bundle();
        controller.pause();
        controller.saveInstanceState(saved);
        canvas.surfaceDestroyed(screen);
        controller.stop().destroy();
        return saved;
    }

    /** What is on screen: game state, menu index and, on a board, score, level and time left. */
    public String status() {
        String s = "state=" + canvas.gameState + " index=" + canvas.selectedIndex;
        if (canvas.gameState == 43 || canvas.gameState >= 51 && canvas.gameState <= 57) {
            s += " score=" + canvas.board.score + " level=" + canvas.board.level + " time=" + canvas.board.timeLeft;
        }
        return controller.get().isFinishing() ? s + " finished" : s;
    }

    public void tap(float x, float y) throws InterruptedException {
        swipe(x, y, 0, 0);
    }

    /** Finger down at x, y in screen pixels, moved by dx, dy in steps, then up. */
    public void swipe(float x, float y, float dx, float dy) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        hold(120);
        for (int i = 1; i <= 4 && (dx != 0 || dy != 0); i++) {
            touch(down, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
            hold(60);
        }
        touch(down, MotionEvent.ACTION_UP, x + dx, y + dy);
        hold(120);
    }

    /**
     * Waits ms, then until two more frames are shown, so that a whole frame of the game has seen
     * the last event however slow the machine is (at most 5 s, should the game not be drawing).
     */
    void hold(long ms) throws InterruptedException {
        int seen = screen.frames + 2;
        long end = System.currentTimeMillis() + 5000;
        Thread.sleep(ms);
        while (screen.frames < seen && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    void touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        canvas.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A key pressed and held long enough for a frame to see it, then let go. */
    public void key(int code) throws InterruptedException {
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        hold(150);
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        hold(100);
    }
}
