/*
 * Runs the frame loop: each pass locks the surface canvas, publishes it and its size through
 * static fields, and dispatches on gameState under the holder's lock. It then posts the canvas and
 * sleeps to pace frames near 33 ms, repeating until stopThreads clears running.
 */
package com.galsaria.game;

final class RenderThread extends Thread {
    final ArcadeCanvas owner;
    public volatile boolean running = false;

    public RenderThread(ArcadeCanvas canvas) {
        super();
        owner = canvas;
    }

    @Override
    public final void run() {
        owner.lastTickTime = System.currentTimeMillis();

        while (running) {
            owner.frameStart = System.currentTimeMillis();
            // frameCounter runs from 0 to 1000 and then wraps back to 0.
            if (++ArcadeCanvas.frameCounter > 1000) {
                ArcadeCanvas.frameCounter = 0;
            }
            ArcadeCanvas.lockedCanvas = null;

            try {
                if (owner.holder != null)
                    ArcadeCanvas.lockedCanvas = owner.holder.lockCanvas(null);
                if (ArcadeCanvas.lockedCanvas != null) {
                    ArcadeCanvas.screenWidth = ArcadeCanvas.lockedCanvas.getWidth();
                    ArcadeCanvas.screenHeight = ArcadeCanvas.lockedCanvas.getHeight();

                    synchronized (owner.holder) {

                        switch (owner.gameState) {
                            case 43:
                                owner.renderPaused();
                                break;
                            case 40:
                                if (ArcadeCanvas.frameCounter > 64) {
                                    owner.gameState = 41;
                                }
                                break;
                            case 41:
                                owner.updateFrame();
                                break;
                            default:
                                owner.renderFrame();
                        }
                    }
                }

            } finally {
                if (ArcadeCanvas.lockedCanvas != null) {
                    // The finally block posts the canvas even if a hook throws, so the surface is
                    // not left locked.
                    owner.holder.unlockCanvasAndPost(ArcadeCanvas.lockedCanvas);
                }
            }

            owner.frameEnd = System.currentTimeMillis();

            // lastTickTime moves only here, after more than a second has passed, so timeout and
            // lagging are raised roughly once a second and this loop never clears them; lagging is
            // also set between 500 and 1000 ms after the last tick.
            if (owner.frameEnd - owner.lastTickTime > 1000L) {
                owner.timeout = true;
                owner.lagging = true;
                owner.lastTickTime = owner.frameEnd;
            }

            if (owner.frameEnd - owner.lastTickTime > 500L) {
                owner.lagging = true;
            }

            // A 10 ms frame sleeps 23 ms to fill out 33 ms, while a frame of 33 ms or more still
            // sleeps 2 ms.
            long sleep = (owner.frameEnd - owner.frameStart < 33L)
                    ? 33 - (int) (owner.frameEnd - owner.frameStart) : 2;

            try {
                sleep(sleep);
            } catch (InterruptedException ie) {
            }
        }
    }
}
