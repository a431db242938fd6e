/*
 * Copies fling velocities and scroll steps into ArcadeCanvas's static gesture fields and raises
 * the flung or scrolled flag; nothing here clears those flags. Both callbacks return true.
 */
package com.galsaria.game;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class CanvasGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ArcadeCanvas owner;

    CanvasGestureListener(ArcadeCanvas canvas) {
        super();
        owner = canvas;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        ArcadeCanvas.flung = true;
        ArcadeCanvas.gestureX = velocityX;
        ArcadeCanvas.gestureY = velocityY;

        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        ArcadeCanvas.scrolled = true;
        // distanceX is the previous position minus the current one, so negating it gives the
        // finger's direction: a drag of 12 px to the right gives gestureX 12.
        ArcadeCanvas.gestureX = -distanceX;
        ArcadeCanvas.gestureY = -distanceY;

        return true;
    }
}
