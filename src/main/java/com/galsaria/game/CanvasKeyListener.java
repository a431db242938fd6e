/*
 * Passes each key event to whichever input thread the canvas holds at the moment, trying the
 * legacy one first. When neither exists the key is reported unhandled, so the system processes it.
 */
package com.galsaria.game;

import android.view.KeyEvent;
import android.view.View;

final class CanvasKeyListener implements View.OnKeyListener {
    final ArcadeCanvas owner;

    CanvasKeyListener(ArcadeCanvas canvas) {
        owner = canvas;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled  = false;

        if (owner.legacyInputThread != null) {
            handled = owner.legacyInputThread.handleKey(keyCode, event);
        } else if (owner.inputThread != null) {
            handled = owner.inputThread.handleKey(keyCode, event);
        }

        return handled;
    }
}
