/*
 * A SurfaceView base for a game that installs touch, key and gesture listeners and owns the
 * threads behind them. When the surface is created it picks the multi-touch or legacy input thread
 * by API level and starts it with the render thread; when the surface is destroyed it stops and
 * joins them all. Input lives in public static and instance flags that listeners and input
 * handlers write and game code reads, while the render thread calls updateFrame, renderFrame or
 * renderPaused, which are empty here. setActivity must run before the surface is created, since
 * surfaceCreated, getAssets and finishActivity read the activity.
 */
package com.galsaria.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elnotix.piyo.Startup;

import java.util.Random;

public class ArcadeCanvas extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * The render thread sets this to the canvas it locked for the current frame; it is null
     * between frames or when locking fails.
     */
    public static Canvas lockedCanvas = null;

    /**
     * Slots are indexed by pointer id, not pointer index, and -1 marks a slot with no pointer
     * down.
     */
    public static float[] pointerX = new float[24];
    public static float[] pointerY = new float[24];
    public static int[] pointerState = new int[24];

    public static boolean touchDown;
    public static boolean multiTouch;
    public static boolean touchUp;
    public static float touchX;
    public static float touchY;
    public static boolean scrolled;
    public static boolean flung;
    public static float gestureX;
    public static float gestureY;
    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static Paint paint;
    public static int frameCounter;
    public static Random random;
    public boolean down;
    public boolean left;
    public boolean timeout;
    public boolean lagging;
    public long lastTickTime;
    public RenderThread renderThread;
    public InputThread2 legacyInputThread;
    public InputThread inputThread;
    long frameStart;
    long frameEnd;
    public boolean menuDown;
    public boolean menuTapped;
    public boolean menuWasDown;
    public boolean leftTapped;
    public boolean leftHeld;
    public boolean rightTapped;
    public boolean rightHeld;
    public boolean upHeld;
    public boolean swapDpad;
    public boolean swapActions;
    public boolean fireHeld;
    public boolean altFireHeld;
    public boolean actionAHeld;
    public boolean actionBHeld;
    public boolean fireTapped;
    public boolean altFireTapped;
    public boolean actionATapped;
    public boolean actionBTapped;
    public boolean right;
    public boolean up;
    public boolean backTapped;
    public boolean backDown;
    public Resources resources = getResources();
    public int gameState;
    public GestureDetector gestureDetector;
    SurfaceHolder holder;
    private Startup activity;

    public ArcadeCanvas(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        getHolder().addCallback(this);
        this.backDown = false;
        this.backTapped = false;
        paint = new Paint();
        // This is the starting state. The render thread draws nothing in it and moves it to 41
        // once its frame counter passes 64.
        this.gameState = 40;
        frameCounter = 0;
        random = new Random();
        setOnTouchListener(new CanvasTouchListener(this));

        setOnKeyListener(new CanvasKeyListener(this));

        this.gestureDetector = new GestureDetector(new CanvasGestureListener(this));

        resetInput();
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Returns a value from 0 to range - 1; range must be positive or nextInt throws
     * IllegalArgumentException.
     */
    public static final int randomInt(int range) {
        return random.nextInt(range);
    }

    /**
     * These fields are static, so building a second canvas also clears the input the first one
     * shares; a -1 coordinate means no touch.
     */
    private static void resetInput() {
        touchX = -1.0F;
        touchY = -1.0F;
        touchDown = false;
        touchUp = true;

        int i = pointerX.length;
        while (--i >= 0) {
            pointerX[i] = -1.0F;
            pointerY[i] = -1.0F;
            pointerState[i] = -1;
        }

        scrolled = false;
        flung = false;
        gestureX = 0.0F;
        gestureY = 0.0F;
    }

    public Bundle saveState(Bundle bundle) {
        return bundle;
    }

    /**
     * surfaceCreated sets multiTouch before calling this, and that flag decides which input thread
     * is made. The isAlive checks keep a thread that is already running from being started twice.
     */
    public final void startThreads() {
        if (this.renderThread == null) {
            this.renderThread = new RenderThread(this);
        }

        if (multiTouch) {
            if (this.inputThread == null) {
                this.inputThread = new InputThread(this);
            }
        } else if (this.legacyInputThread == null) {
            this.legacyInputThread = new InputThread2(this);
        }

        this.renderThread.running = true;
        if (!this.renderThread.isAlive()) {
            this.renderThread.start();
        }

        if (multiTouch) {
            this.inputThread.running = true;
            if (!this.inputThread.isAlive()) {
                this.inputThread.start();
            }
        } else {
            this.legacyInputThread.running = true;
            if (!this.legacyInputThread.isAlive()) {
                this.legacyInputThread.start();
            }
        }
    }

    public final void setActivity(Activity activity) {
        this.activity = (Startup) activity;
    }

    public void updateFrame() {
    }

    public void renderFrame() {
    }

    public void renderPaused() {

    }

    /**
     * All running flags are cleared before any join, so every loop can end while an earlier join
     * waits. An interrupt restarts the whole join sequence. The threads are then dropped because a
     * finished Thread cannot be started again, which makes startThreads build new ones.
     */
    public final void stopThreads() {
        boolean isRunning = true;
        if (this.legacyInputThread != null) {
            this.legacyInputThread.running = false;
        }
        if (this.inputThread != null) {
            this.inputThread.running = false;
        }
        if (this.renderThread != null) {
            this.renderThread.running = false;
        }

        while (isRunning) {
            try {
                if (this.renderThread != null) {
                    this.renderThread.join();
                }
                if (this.legacyInputThread != null) {
                    this.legacyInputThread.join();
                }
                if (this.inputThread != null) {
                    this.inputThread.join();
                }
                isRunning = false;
            } catch (InterruptedException ie) {
                // ignore
            }
        }
        this.inputThread = null;
        this.legacyInputThread = null;
        this.renderThread = null;
    }

    public final AssetManager getAssets() {
        return this.activity.getAssets();
    }

    public final void finishActivity() {
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }

    /**
     * Keeps only the dominant axis, maps its sign to one direction and clears the other three;
     * equal magnitudes keep y. For example, x 0.3 and y -0.8 zeroes x and sets up. Returns false
     * when both are zero.
     */
    public boolean onTrackballEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        this.fireHeld = false;
        // fireHeld is true only for an ACTION_DOWN event; any other trackball event clears it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.fireHeld = true;
        }

        if (!(Math.abs(x) > Math.abs(y))) {
            x = 0.0F;
        } else {
            y = 0.0F;
        }

        this.right = false;
        this.left = false;
        this.up = false;
        this.down = false;

        boolean handled = false;
        if (x > 0.0F) {
            this.right = true;
            handled = true;
        } else if (x < 0.0F) {
            this.left = true;
            handled = true;
        } else if (y > 0.0F) {
            this.down = true;
            handled = true;
        } else if (y < 0.0F) {
            this.up = true;
            handled = true;
        }

        return handled;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        // Build.VERSION.SDK holds the API level as a string, and levels below ECLAIR get the
        // single-touch input thread.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {
            multiTouch = false;
        } else {
            multiTouch = true;
        }
        density = this.activity.getApplicationContext().getResources().getDisplayMetrics().density;
        startThreads();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        stopThreads();
    }
}
