package com.galsaria.game;

import android.view.MotionEvent;
import android.view.View;

/**
 * Sends touches to the active input thread's handler; with neither thread running they stay
 * unhandled.
 */
final class CanvasTouchListener implements View.OnTouchListener {
    final ArcadeCanvas owner;

    CanvasTouchListener(ArcadeCanvas canvas) {
        owner = canvas;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // The gesture detector sees every touch, so scrolls and flings reach the static fields.
        owner.gestureDetector.onTouchEvent(event);

        // The legacy thread is checked first; stopThreads clears both, so at most one is normally
        // set.
        if (owner.legacyInputThread != null) {
            handled = InputThread2.handleTouch(event);
        } else if (owner.inputThread != null) {
            handled = InputThread.processMotion(event);
        }

        return handled;
    }
}
