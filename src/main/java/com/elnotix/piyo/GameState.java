package com.elnotix.piyo;

/**
 * Plain holder of game state fields with no checks; width and startY come from myCanvas.scale, so
 * a scaled canvas must be ready before reset runs.
 */
public final class GameState {
    public int score;
    public int coins;
    public int level;

    int offsetX, offsetY;
    int speed, phase, startY, action1, action2;
    int state, subState, mode, frames;
    int fade, width;


    boolean buttonA, buttonB, controlsSwapped;
    boolean moveUp, holdAction1;

    public GameState()
    {
        reset();
    }

    public final void reset()
    {
        offsetX = 0;
        offsetY = 0;
        score = 0;
        speed = 0;
        phase = 0;
        action1 = 0;
        action2 = 0;

        state = 0;
        fade = 0;
        // Screen sizes are given in 640-wide units and passed through scale.
        width = myCanvas.scale(640);

        controlsSwapped = false;
        startY = myCanvas.scale(96);
        holdAction1 = false;

        moveUp = false;
        buttonA = false;
        // buttonB starts true while buttonA starts false.
        buttonB = true;
    }

    /**
     * Copies only some fields: coins, frames, width, startY, moveUp, holdAction1 and buttonB keep
     * their own values.
     */
    public final void copyFrom(GameState other )
    {
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        level = other.level;
        score = other.score;

        speed = other.speed;
        phase = other.phase;
        controlsSwapped = other.controlsSwapped;
        fade = other.fade;

        state = other.state;
        subState = other.subState;
        mode = other.mode;

        action1 = other.action1;
        action2 = other.action2;

        buttonA = other.buttonA;
    }

    public final void initLevel() {
        // At level 15 the level state is left unchanged.
        if(level == 15) {
            return;
        }

        state = 3;
        speed = 0;
        startY = 1;
        subState = 0;
        frames = 5;
        phase = 44;
    }
}
