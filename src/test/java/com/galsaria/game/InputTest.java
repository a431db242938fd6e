/*
 * Feeds key, touch and trackball events to an ArcadeCanvas and checks the flags and static pointer
 * fields they set. Key and touch events pass through input threads started by threads, which
 * starts a single-touch or a multi-touch thread according to the static multiTouch flag. Each
 * check reads its flag right after dispatch returns, so the event has been taken by then. The
 * threads are stopped after each test; the pointer fields are static and shared by all canvases.
 */
package com.galsaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    ArcadeCanvas canvas;

    @Before
    public void canvas() {
        canvas = new ArcadeCanvas(RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void stopThreads() {
        canvas.stopThreads();
    }

    void threads(boolean multiTouch) {
        // multiTouch is set while no thread runs, and startThreads then starts the input thread it
        // selects.
        canvas.stopThreads();
        ArcadeCanvas.multiTouch = multiTouch;
        canvas.startThreads();
    }

    boolean key(int action, int code, int scanCode) {
        // The KeyEvent carries the action, key code and scan code; times, repeat count, meta state
        // and device are 0.
        return canvas.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, 0, scanCode));
    }

    /** Down raises the flag and up lowers it, both taken by the input thread. */
    void press(int code, int scanCode, Predicate<ArcadeCanvas> flag) {
        assertTrue(key(KeyEvent.ACTION_DOWN, code, scanCode));
        assertTrue(code + "/" + scanCode, flag.test(canvas));
        assertTrue(key(KeyEvent.ACTION_UP, code, scanCode));
        assertFalse(code + "/" + scanCode, flag.test(canvas));
    }

    void ignored(int code) {
        // An unmapped key is not consumed, so dispatch returns false.
        assertFalse(key(KeyEvent.ACTION_DOWN, code, 0));
    }

    MotionEvent touch(int action, float x, float y, long time) {
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    @Test
    public void keysTouchesAndFlingsOnTheViewReachTheCanvasFlags() {
        threads(true);
        press(KeyEvent.KEYCODE_DPAD_LEFT, 0, c -> c.leftTapped);
        // A touch fills slot 0 and sets touchDown; lifting clears the slot to -1 and sets touchUp.
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertTrue(ArcadeCanvas.touchDown);
        assertEquals(100, ArcadeCanvas.pointerX[0], 0);
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 100, 10));
        // Moving 400 pixels right in 20 ms counts as a fling with a positive gestureX.
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 500, 100, 20));
        assertTrue(ArcadeCanvas.touchUp);
        assertEquals(-1, ArcadeCanvas.pointerX[0], 0);
        assertTrue(ArcadeCanvas.flung);
        assertTrue(ArcadeCanvas.gestureX > 0);
    }

    @Test
    public void bothInputThreadsMapKeysAndScanCodesWithTheSwapSettings() {
        for (boolean multiTouch : new boolean[] {true, false}) {
            threads(multiTouch);
            // Without swaps, A and S steer left and right and both P and L press up; F and M do
            // nothing.
            canvas.swapDpad = false;
            canvas.swapActions = false;
            press(KeyEvent.KEYCODE_A, 0, c -> c.leftTapped);
            press(KeyEvent.KEYCODE_S, 0, c -> c.rightTapped);
            press(KeyEvent.KEYCODE_P, 0, c -> c.upHeld);
            press(KeyEvent.KEYCODE_L, 0, c -> c.upHeld);
            ignored(KeyEvent.KEYCODE_F);
            ignored(KeyEvent.KEYCODE_M);

            // With both swaps, S and F steer, M and P are actions A and B, and A and L do nothing.
            canvas.swapDpad = true;
            canvas.swapActions = true;
            press(KeyEvent.KEYCODE_S, 0, c -> c.leftTapped);
            press(KeyEvent.KEYCODE_F, 0, c -> c.rightTapped);
            press(KeyEvent.KEYCODE_M, 0, c -> c.actionAHeld);
            press(KeyEvent.KEYCODE_P, 0, c -> c.actionBHeld);
            press(KeyEvent.KEYCODE_DPAD_UP, 0, c -> c.upHeld);
            ignored(KeyEvent.KEYCODE_A);
            ignored(KeyEvent.KEYCODE_L);

            // Centre and 1 fire and 2 alt-fires, while unknown key codes map by scan codes 308,
            // 305, 304 and 307.
            press(KeyEvent.KEYCODE_DPAD_CENTER, 0, c -> c.fireHeld);
            press(KeyEvent.KEYCODE_1, 0, c -> c.fireHeld);
            press(KeyEvent.KEYCODE_2, 0, c -> c.altFireHeld);
            press(KeyEvent.KEYCODE_UNKNOWN, 308, c -> c.fireHeld);
            press(KeyEvent.KEYCODE_UNKNOWN, 305, c -> c.altFireHeld);
            press(KeyEvent.KEYCODE_UNKNOWN, 304, c -> c.actionAHeld);
            press(KeyEvent.KEYCODE_UNKNOWN, 307, c -> c.actionBHeld);
            press(KeyEvent.KEYCODE_MENU, 0, c -> c.menuTapped);
            // menuDown stays true after the menu key's up.
            assertTrue(canvas.menuDown);
            press(KeyEvent.KEYCODE_BACK, 0, c -> c.backTapped);
            // With backDown already set, a back down is not a tap, and its up clears backDown.
            canvas.backDown = true;
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
            assertFalse(canvas.backTapped);
            key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
            assertFalse(canvas.backDown);
        }
    }

    MotionEvent pointers(int action, int[] ids, float[] xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // Each y is its x plus 1, so the two axes can be told apart in the slots.
            coords[i].y = xs[i] + 1;
        }
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void multitouchKeepsEachPointerInTheSlotOfItsId() {
        threads(true);
        // The pointer index sits above the action bits, so 1 shifted by the index shift marks the
        // second pointer.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        canvas.dispatchTouchEvent(pointers(MotionEvent.ACTION_DOWN, new int[] {0}, new float[] {10}));
        canvas.dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_DOWN | second, new int[] {0, 5}, new float[] {10, 30}));
        // Pointer id 5 fills slot 5, not slot 1 (its index), and touchX follows the pointer that
        // has just gone down.
        assertEquals(30, ArcadeCanvas.pointerX[5], 0);
        assertEquals(31, ArcadeCanvas.pointerY[5], 0);
        assertEquals(30, ArcadeCanvas.touchX, 0);
        canvas.dispatchTouchEvent(pointers(MotionEvent.ACTION_MOVE, new int[] {0, 5}, new float[] {11.5f, 40}));
        assertEquals(11.5f, ArcadeCanvas.pointerX[0], 0);
        assertEquals(40, ArcadeCanvas.pointerX[5], 0);
        // On a move, touchX takes the first pointer's 11.5 as 11, not the second pointer's 40.
        assertEquals(11, ArcadeCanvas.touchX, 0);
        canvas.dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_UP | second, new int[] {0, 5}, new float[] {11.5f, 30}));
        // A pointer going up clears its slot and touchX, but touchDown holds while pointer 0 stays
        // down.
        assertEquals(-1, ArcadeCanvas.pointerX[5], 0);
        assertEquals(-1, ArcadeCanvas.touchX, 0);
        assertTrue(ArcadeCanvas.touchDown);
        canvas.dispatchTouchEvent(pointers(MotionEvent.ACTION_UP, new int[] {0}, new float[] {11.5f}));
        assertEquals(-1, ArcadeCanvas.pointerX[0], 0);
        assertFalse(ArcadeCanvas.touchDown);
        canvas.dispatchTouchEvent(pointers(MotionEvent.ACTION_DOWN, new int[] {0}, new float[] {10}));
        // Cancel clears the slot and sets touchUp, as a lift does.
        canvas.dispatchTouchEvent(pointers(MotionEvent.ACTION_CANCEL, new int[] {0}, new float[] {10}));
        assertEquals(-1, ArcadeCanvas.pointerX[0], 0);
        assertTrue(ArcadeCanvas.touchUp);
    }

    @Test
    public void withoutMultitouchTheSingleTouchThreadTakesTheFirstPointer() {
        threads(false);
        // The single-touch thread takes the event, fills slot 0 and follows moves in touchX.
        assertTrue(canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20, 0)));
        assertTrue(ArcadeCanvas.touchDown);
        assertEquals(20, ArcadeCanvas.pointerY[0], 0);
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 25, 10));
        assertEquals(15, ArcadeCanvas.touchX, 0);
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 15, 25, 20));
        assertFalse(ArcadeCanvas.touchDown);
        assertTrue(ArcadeCanvas.touchUp);
        assertEquals(-1, ArcadeCanvas.pointerX[0], 0);
    }

    @Test
    public void theTrackballGivesOneDirectionByItsLargerAxisAndPressFires() {
        // The larger axis picks one direction: 2, -1 is right and -1, 3 is down; with the tie 1,
        // -1 it is up. This test starts no input threads.
        assertTrue(canvas.onTrackballEvent(touch(MotionEvent.ACTION_MOVE, 2, -1, 0)));
        assertTrue(canvas.right && !canvas.up);
        canvas.onTrackballEvent(touch(MotionEvent.ACTION_MOVE, -1, 3, 0));
        assertTrue(canvas.down && !canvas.left && !canvas.right);
        canvas.onTrackballEvent(touch(MotionEvent.ACTION_MOVE, 1, -1, 0));
        assertTrue(canvas.up && !canvas.right);
        // A trackball press is not consumed but still holds fire.
        assertFalse(canvas.onTrackballEvent(touch(MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertTrue(canvas.fireHeld);
    }
}
