package com.elnotix.piyo;

import static org.junit.Assert.fail;

import com.galsaria.game.ArcadeCanvas;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Random;
import java.util.function.BooleanSupplier;

/** Runs Startup in the stand-in host, driven by its own render thread and a player's touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {
    /**
     * A fresh host per test; a test may swap in a sized one before start.
     */
    Host host = new Host();
    myCanvas game;

    @After
    public void stopGame() {
        // Only a started game has a host running to stop.
        if (game != null) {
            host.stop();
        }
    }

    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // Each wait gives up after a minute, so a stuck game fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits out a few frames, so that the screen shows what the game has set up. */
    void frames(int count) throws InterruptedException {
        int end = host.screen.frames + count;
        until(count + " frames", () -> host.screen.frames >= end);
    }

    /** Waits for a board with nothing moving, read between frames: each frame holds the screen. */
    void stillBoard() throws InterruptedException {
        until("a still board", () -> {
            synchronized (host.screen) {
                return game.board.settled && game.board.settledFrames > 8;
            }
        });
    }

    /** Each random pick takes its highest choice: birds spawn low on screen, at night from sheet 9. */
    static void highestPicks() {
        ArcadeCanvas.random = new Random() {
            @Override
            public int nextInt(int bound) {
                // Picks out of 24 alone take 0; every other bound takes its highest value.
                return bound == 24 ? 0 : bound - 1;
            }
        };
    }

    void start() {
        host.start(null);
        game = host.canvas;
    }

    void toMenu() throws InterruptedException {
        if (game == null) {
            start();
        }
        // State 42 is the main menu, and a fade at 255 means the fade has run to its end.
        until("the main menu", () -> game.gameState == 42 && game.fadeAlpha == 255);
    }

    /** A tap at x, y of the 320-wide layout, scaled to the screen. */
    void tap(int x, int y) throws InterruptedException {
        // Both axes scale by the width alone; on a 640-wide screen, 160, 156 becomes 320, 312.
        host.tap(x * host.width / 320f, y * host.width / 320f);
    }

    /** A menu button tapped, then the fade to the next screen waited out. */
    void choose(int x, int y, int index) throws InterruptedException {
        tap(x, y);
        until("menu " + index, () -> game.selectedIndex == index && game.fadeAlpha == 255);
    }

    /** Menu, Play, Classic and the first block theme with hints off: a board to play on. */
    void toBoard() throws InterruptedException {
        toMenu();
        // With hints off, the Blocks theme starts on the board and skips the tutorial.
        game.profile.hintsOn = false;
        choose(160, 156, 4);
        choose(60, 195, 5);
        tap(160, 220);
        // State 43 is play, and boardY at its target means the board has slid into place.
        until("the board", () -> game.gameState == 43 && game.boardY == game.boardTargetY);
    }
}
