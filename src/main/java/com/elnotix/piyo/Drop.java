package com.elnotix.piyo;

/**
 * Plain holder of one pooled bird on the main menu; drawWorld flies it, drops it when tapped and
 * draws it. A new slot is free.
 */
public final class Drop {
    /**
     * x and y are in the 320-wide layout's coordinates, not the screen's.
     */
    boolean inactive = true;
    boolean hit;
    int x, y, dx, dy, width, height;
    int srcX, srcY, timer, state, sprite;
}
