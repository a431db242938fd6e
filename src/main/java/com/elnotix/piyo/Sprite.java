package com.elnotix.piyo;

/**
 * Plain holder of one pooled effect sprite; spawnSprite sets it up by type and updateSprites moves
 * and draws it. A new slot is free.
 */
public final class Sprite {
    /**
     * True while the slot holds no effect, so spawnSprite may set it up.
     */
    boolean inactive = true;
    boolean finished, visible, flipped;
    int x, y, dx, dy, fixedX, fixedY;
    int width, height, srcX, srcY, srcWidth, srcHeight;
    int type, variant, value, sheet, group;
    int period, step, timer, delay, phase;
    int alpha, angle;
    float scale;
}
