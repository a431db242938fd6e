/*
 * Handles input when the canvas enables multi-touch. processMotion is static and called from the
 * touch listener; it writes a summary touch position and per-pointer slots into ArcadeCanvas's
 * static fields. handleKey is called from the key listener and turns presses and releases into the
 * owner's held and tapped flags. The thread itself only stays alive while running is true, so
 * ArcadeCanvas can start and join it in step with the render thread.
 */
package com.galsaria.game;

import android.view.KeyEvent;
import android.view.MotionEvent;

final class InputThread extends Thread {
    final ArcadeCanvas owner;
    public volatile boolean running = false;
    private int lastPointerId = -1;

    public InputThread(ArcadeCanvas canvas) {
        super();
        owner = canvas;
    }

    /**
     * The event type is action & ACTION_MASK, and the pointer index sits above
     * ACTION_POINTER_ID_SHIFT: for 0x0105 the type is 5, ACTION_POINTER_DOWN, and the index is 1.
     * Each block compares the masked type, so at most one of them runs per event.
     */
    static boolean processMotion(MotionEvent event) {
        int index = -1;
        int action = event.getAction();

        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            // A first finger down sets the summary touch fields and the slot picked by its pointer
            // id, which indexes the 24-entry arrays directly.
            index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            float x = event.getX(index);
            float y = event.getY(index);

            ArcadeCanvas.touchDown = true;
            ArcadeCanvas.touchX = x;
            ArcadeCanvas.touchY = y;

            if (index != -1) {
                int id = event.getPointerId(index);
                ArcadeCanvas.pointerX[id] = x;
                ArcadeCanvas.pointerY[id] = y;
            }
        }

        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            // Move events carry no pointer index, so these bits give 0 and the summary position
            // follows the first pointer, truncated to whole pixels.
            index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            if (index != -1) {
                float x = event.getX(index);
                float y = event.getY(index);

                ArcadeCanvas.touchDown = true;
                ArcadeCanvas.touchX = ((int) x);
                ArcadeCanvas.touchY = ((int) y);

                // A move carries every pointer that is down, so each one's slot is updated.
                for (index = event.getPointerCount(); --index >= 0; ) {
                    int id = event.getPointerId(index);
                    ArcadeCanvas.pointerX[id] = event.getX(index);
                    ArcadeCanvas.pointerY[id] = event.getY(index);
                }
            }
        }

        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            // A cancel ends the whole gesture: touchDown clears, touchUp is set, and both the
            // summary position and the indexed pointer's slot become -1.
            index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

            ArcadeCanvas.touchUp = true;
            ArcadeCanvas.touchDown = false;
            ArcadeCanvas.touchX = -1.0F;
            ArcadeCanvas.touchY = -1.0F;

            if (index != -1) {
                int id = event.getPointerId(index);
                ArcadeCanvas.pointerX[id] = -1.0F;
                ArcadeCanvas.pointerY[id] = -1.0F;
            }
        }

        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            // Another finger going down moves the summary position to that finger and fills its
            // slot; the fingers already down keep their slots.
            index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            if (index != -1) {
                ArcadeCanvas.touchX = (int) event.getX(index);
                ArcadeCanvas.touchY = (int) event.getY(index);

                int id = event.getPointerId(index);
                ArcadeCanvas.pointerX[id] = event.getX(index);
                ArcadeCanvas.pointerY[id] = event.getY(index);

                ArcadeCanvas.touchDown = true;
            }
        }

        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            // When one finger of several lifts, only the summary position and that finger's slot
            // are cleared; touchDown stays true because other fingers remain down.
            ArcadeCanvas.touchX = -1.0F;
            ArcadeCanvas.touchY = -1.0F;
            index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

            if (index != -1) {
                int id = event.getPointerId(index);
                ArcadeCanvas.pointerX[id] = -1.0F;
                ArcadeCanvas.pointerY[id] = -1.0F;
            }
        }

        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // The last finger lifting sets touchUp, clears touchDown, and resets both the summary
            // position and that pointer's slot.
            index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            ArcadeCanvas.touchUp = true;
            ArcadeCanvas.touchDown = false;
            ArcadeCanvas.touchX = -1.0F;
            ArcadeCanvas.touchY = -1.0F;
            if (index != -1) {
                int id = event.getPointerId(index);
                ArcadeCanvas.pointerX[id] = -1.0F;
                ArcadeCanvas.pointerY[id] = -1.0F;
            }
        }

        // The thread that delivered the event waits 40 ms before reporting it handled, which
        // spaces out successive touch events.
        try {
            sleep(40L);
        } catch (InterruptedException ie) {
        }

        return true;
    }

    /**
     * Presses set flags and releases clear them. The branches are tried in order and the first
     * match returns true, so each key is consumed by one mapping only. Keys that match nothing,
     * and actions other than down or up, return false so the system handles them.
     */
    final boolean handleKey(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // backTapped is raised on a press only while backDown is not set, and the release
                // clears both.
                if (!owner.backDown) {
                    owner.backTapped = true;
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                owner.menuDown = true;
                // menuDown marks the key as down, and menuTapped rises only when menuWasDown is
                // not set; the release clears menuTapped and menuWasDown.
                if (!owner.menuWasDown) {
                    owner.menuTapped = true;
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_HOME) {  // This is for shutdown
                owner.finishActivity();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                owner.fireHeld = true;
                return true;
            }
            // swapDpad changes which letter keys steer: when swapped, S is left and F is right;
            // otherwise A is left and S is right. The arrow keys work in both layouts.
            if (owner.swapDpad) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_S) {
                    owner.leftTapped = true;
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                       keyCode == KeyEvent.KEYCODE_A) {
                owner.leftTapped = true;
                return true;
            }
            if (owner.swapDpad) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    keyCode == KeyEvent.KEYCODE_F) {
                    owner.rightTapped = true;
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                       keyCode == KeyEvent.KEYCODE_S) {
                owner.rightTapped = true;
                return true;
            }
            // With swapActions set, M and P drive the two action flags and only the up arrow sets
            // upHeld; otherwise the up arrow, P and L all set upHeld. These checks come after the
            // steering ones, so a key claimed there never reaches them.
            if (owner.swapActions) {
                if (keyCode == KeyEvent.KEYCODE_M) {
                    owner.actionAHeld = true;
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_P) {
                    owner.actionBHeld = true;
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    owner.upHeld = true;
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                       keyCode == KeyEvent.KEYCODE_P ||
                       keyCode == KeyEvent.KEYCODE_L) {
                owner.upHeld = true;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_1) {
                owner.fireHeld = true;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_2) {
                owner.altFireHeld = true;
                return true;
            }
            // Scan codes are checked only after every key code test has failed, and they set
            // fireHeld, altFireHeld, actionAHeld and actionBHeld in that order.
            if (event.getScanCode() == 308) {
                owner.fireHeld = true;
                return true;
            } else if (event.getScanCode() == 305) {
                owner.altFireHeld = true;
                return true;
            } else if (event.getScanCode() == 304) {
                owner.actionAHeld = true;
                return true;
            } else if (event.getScanCode() == 307) {
                owner.actionBHeld = true;
                return true;
            }
        }

        // A release mirrors the press mapping under the current swap settings and clears both the
        // held and the tapped flag of each control.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                owner.backTapped = false;
                owner.backDown = false;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                owner.menuTapped = false;
                owner.menuWasDown = false;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                owner.fireHeld = false;
                owner.fireTapped = false;
                return true;
            }
            if (owner.swapDpad) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_S) {
                    owner.leftTapped = false;
                    owner.leftHeld = false;
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                       keyCode == KeyEvent.KEYCODE_A) {
                owner.leftTapped = false;
                owner.leftHeld = false;
                return true;
            }
            if (owner.swapDpad) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    keyCode == KeyEvent.KEYCODE_F) {
                    owner.rightTapped = false;
                    owner.rightHeld = false;
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                       keyCode == KeyEvent.KEYCODE_S) {
                owner.rightTapped = false;
                owner.rightHeld = false;
                return true;
            }
            if (owner.swapActions) {
                if (keyCode == KeyEvent.KEYCODE_M) {
                    owner.actionAHeld = false;
                    owner.actionATapped = false;
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_P) {
                    owner.actionBHeld = false;
                    owner.actionBTapped = false;
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    owner.upHeld = false;
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                       keyCode == KeyEvent.KEYCODE_P ||
                       keyCode == KeyEvent.KEYCODE_L) {
                owner.upHeld = false;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_1) {
                owner.fireHeld = false;
                owner.fireTapped = false;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_2) {
                owner.altFireHeld = false;
                owner.altFireTapped = false;
                return true;
            }
            if (event.getScanCode() == 308) {
                owner.fireHeld = false;
                owner.fireTapped = false;
                return true;
            } else if (event.getScanCode() == 305) {
                owner.altFireHeld = false;
                owner.altFireTapped = false;
                return true;
            } else if (event.getScanCode() == 304) {
                owner.actionAHeld = false;
                owner.actionATapped = false;
                return true;
            } else if (event.getScanCode() == 307) {
                owner.actionBHeld = false;
                owner.actionBTapped = false;
                return true;
            }
        }

        return false;
    }

    /**
     * The loop only polls running every 64 ms, so once stopThreads clears it, the join returns
     * within about one interval; input reaches this class through the listener calls instead.
     */
    @Override
    public final void run() {
        while (running) {
            try {
                sleep(64L);
            } catch (InterruptedException ie) { }
        }
    }
}
