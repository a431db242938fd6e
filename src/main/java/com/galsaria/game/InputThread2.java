/*
 * Turns Android touch and key events into flags that the game canvas reads. handleTouch is static
 * and stores the first pointer's position and its down or up state in static fields of
 * ArcadeCanvas. handleKey sets the held or tapped flag of a pressed key on the given canvas
 * instance and clears it again when the key is released. The thread's own run loop only sleeps
 * until running is set false, so it does no input work itself. Both handlers are called from
 * outside and return whether they consumed the event.
 */
package com.galsaria.game;

import android.view.KeyEvent;
import android.view.MotionEvent;

final class InputThread2 extends Thread {
    final ArcadeCanvas canvas;
    /**
     * It is volatile so that a write from another thread is seen by run. It starts false, so it
     * must be set true before start, or run exits at once.
     */
    public volatile boolean running = false;

    public InputThread2(ArcadeCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Returns true for down, move and up, and false for any other action such as cancel. Sleep is
     * static, so it pauses the calling thread, not this thread object, for 40 ms on every event.
     */
    static boolean handleTouch(MotionEvent event) {
        boolean handled = false;
        if(event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE) {
            handled = true;
            // Down and move both overwrite the position and keep touchDown true, so a drag updates
            // the point on each call; pointer slot 0 mirrors touchX and touchY.
            ArcadeCanvas.touchX = event.getX();
            ArcadeCanvas.touchY = event.getY();
            ArcadeCanvas.pointerX[0] = ArcadeCanvas.touchX;
            ArcadeCanvas.pointerY[0] = ArcadeCanvas.touchY;
            ArcadeCanvas.touchDown = true;
            try {
                sleep(40L);
            } catch (InterruptedException ignored) {
            }
        }else
        if(event.getAction() == MotionEvent.ACTION_UP) {
            ArcadeCanvas.touchDown = false;
            ArcadeCanvas.touchUp = true;
            // -1 marks "no touch" in the coordinates, so readers should check touchDown or
            // touchUp rather than trust the position.
            ArcadeCanvas.touchX = -1.0F;
            ArcadeCanvas.touchY = -1.0F;
            ArcadeCanvas.pointerX[0] = ArcadeCanvas.touchX;
            ArcadeCanvas.pointerY[0] = ArcadeCanvas.touchY;
            try {
                sleep(40L);
            } catch (InterruptedException ignored) {
            }
            handled = true;
        }else {
            try {
                sleep(40L);
            } catch (InterruptedException ignored) {
            }
        }
        return handled;
    }

    @Override
    public final void run() {
        // Each pass sleeps 64 ms, so once running goes false the loop ends within about one sleep.
        // An interrupt is swallowed, and the loop checks running again.
        while (this.running) {
            try {
                sleep(64L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Only ACTION_DOWN and ACTION_UP are handled; other actions and unmatched keys return false,
     * so the caller can pass the event on. Within each branch the first matching test returns, so
     * the order of the tests decides which flag a key sets.
     */
    final boolean handleKey(final int keyCode, final KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                // backTapped is set only while backDown is false; the up branch clears both.
                if(!canvas.backDown) {
                    canvas.backTapped = true;
                }
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_MENU) {
                canvas.menuDown = true;
                if(!canvas.menuWasDown) {
                    canvas.menuTapped = true;
                }
                return true;
            }
            // HOME finishes the activity at press time instead of setting a flag.
            if(keyCode == KeyEvent.KEYCODE_HOME) {
                canvas.finishActivity();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                canvas.fireHeld = true;
                return true;
            }

            // swapDpad changes which letter keys steer. With it, S is left and F is right; without
            // it, A is left and S is right. DPAD_LEFT and DPAD_RIGHT work in both layouts.
            if (canvas.swapDpad) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_S) {
                    canvas.leftTapped = true;
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_A) {
                canvas.leftTapped = true;
                return true;
            }

            if (canvas.swapDpad) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_F) {
                    canvas.rightTapped = true;
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_S) {
                canvas.rightTapped = true;
                return true;
            }

            // With swapActions, M and P become action A and action B, and only DPAD_UP raises up.
            // Without it, P and L join DPAD_UP as up, and M matches none of the key code tests.
            if (canvas.swapActions) {
                if (keyCode == KeyEvent.KEYCODE_M) {
                    canvas.actionAHeld = true;
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_P) {
                    canvas.actionBHeld = true;
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    canvas.upHeld = true;
                    return true;
                }
            }else {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_P || keyCode == KeyEvent.KEYCODE_L) {
                    canvas.upHeld = true;
                    return true;
                }
            }

            if (keyCode == KeyEvent.KEYCODE_1) {
                canvas.fireHeld = true;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_2) {
                canvas.altFireHeld = true;
                return true;
            }
            // raw gamepad button scan codes
            if (event.getScanCode() == 308) {
                canvas.fireHeld = true;
                return true;
            }
            if (event.getScanCode() == 305) {
                canvas.altFireHeld = true;
                return true;
            }

            if (event.getScanCode() == 304) {
                canvas.actionAHeld = true;
                return true;
            }
            if (event.getScanCode() == 307) {
                canvas.actionBHeld = true;
                return true;
            }
        }
        // Release clears both the held and the tapped flag of each control that has them. The key
        // mappings repeat those of the down branch, so a mapping changed in one branch must change
        // in the other, or a flag set on press is never cleared.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                canvas.backTapped = false;
                canvas.backDown = false;
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_MENU) {
                canvas.menuTapped = false;
                canvas.menuWasDown = false;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                canvas.fireHeld = false;
                canvas.fireTapped = false;
                return true;
            }

            if (canvas.swapDpad) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_S) {
                    canvas.leftTapped = false;
                    canvas.leftHeld = false;
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_A) {
                canvas.leftTapped = false;
                canvas.leftHeld = false;
                return true;
            }

            if (canvas.swapDpad) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_F) {
                    canvas.rightTapped = false;
                    canvas.rightHeld = false;
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_S) {
                canvas.rightTapped = false;
                canvas.rightHeld = false;
                return true;
            }

            if (canvas.swapActions) {
                if (keyCode == KeyEvent.KEYCODE_M) {
                    canvas.actionAHeld = false;
                    canvas.actionATapped = false;
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_P) {
                    canvas.actionBHeld = false;
                    canvas.actionBTapped = false;
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    canvas.upHeld = false;
                    return true;
                }
            }else {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_P || keyCode == KeyEvent.KEYCODE_L) {
                    canvas.upHeld = false;
                    return true;
                }
            }

            if (keyCode == KeyEvent.KEYCODE_1) {
                canvas.fireHeld = false;
                canvas.fireTapped = false;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_2) {
                canvas.altFireHeld = false;
                canvas.altFireTapped = false;
                return true;
            }
            // raw gamepad button scan codes
            if (event.getScanCode() == 308) {
                canvas.fireHeld = false;
                canvas.fireTapped = false;
                return true;
            }
            if (event.getScanCode() == 305) {
                canvas.altFireHeld = false;
                canvas.altFireTapped = false;
                return true;
            }

            if (event.getScanCode() == 304) {
                canvas.actionAHeld = false;
                canvas.actionATapped = false;
                return true;
            }
            if (event.getScanCode() == 307) {
                canvas.actionBHeld = false;
                canvas.actionBTapped = false;
                return true;
            }
        }
        return false;
    }
}
