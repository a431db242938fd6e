package com.elnotix.piyo;

/**
 * Plain holder of one board cell with no checks: its block type, offsets, animation frame and the
 * flags and countdowns that PuyoField uses. flashesLeft and frameHold come from myCanvas.scale, so
 * a scaled canvas must be ready before reset runs.
 */
public final class GameState {
    public int clearState;
    public int shownColor;
    public int type;

    int offsetX, offsetY;
    int frameX, frameY, frameHold, clearDelay, recolorDelay;
    int state, subState, undoDirection, blinkDelay;
    int fade, flashesLeft;


    boolean tapped, settled, swapPending;
    boolean falling, landed;

    public GameState()
    {
        reset();
    }

    public final void reset()
    {
        offsetX = 0;
        offsetY = 0;
        clearState = 0;
        frameX = 0;
        frameY = 0;
        clearDelay = 0;
        recolorDelay = 0;

        state = 0;
        fade = 0;
        // Screen sizes are given in 640-wide units and passed through scale.
        flashesLeft = myCanvas.scale(640);

        swapPending = false;
        frameHold = myCanvas.scale(96);
        landed = false;

        falling = false;
        tapped = false;
        // settled starts true while tapped starts false.
        settled = true;
    }

    /**
     * Copies only some fields: shownColor, blinkDelay, flashesLeft, frameHold, falling, landed and
     * settled keep their own values.
     */
    public final void copyFrom(GameState other )
    {
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        type = other.type;
        clearState = other.clearState;

        frameX = other.frameX;
        frameY = other.frameY;
        swapPending = other.swapPending;
        fade = other.fade;

        state = other.state;
        subState = other.subState;
        undoDirection = other.undoDirection;

        clearDelay = other.clearDelay;
        recolorDelay = other.recolorDelay;

        tapped = other.tapped;
    }

    public final void startFlash() {
        // A type-15 cell does not flash.
        if(type == 15) {
            return;
        }

        state = 3;
        frameX = 0;
        frameHold = 1;
        subState = 0;
        blinkDelay = 5;
        frameY = 44;
    }
}
