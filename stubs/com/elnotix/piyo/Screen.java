package com.elnotix.piyo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's screen: the SurfaceHolder that a real surface hands the game, whose
 * Robolectric fake gives no canvas. lockCanvas hands out a Canvas over a screen-sized Bitmap and
 * unlockCanvasAndPost shows that frame, which is kept so that it can be saved.
 */
public class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
    private final Bitmap back;
    private final Bitmap shown;
    /** Frames shown so far. */
    public volatile int frames;

    public Screen(int width, int height) {
        back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * This never returns null, unlike Android, whose holder gives null while the surface is
     * invalid.
     */
    @Override
    public Canvas lockCanvas(Rect dirty) {
        return new Canvas(back);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        synchronized (shown) {
            new Canvas(shown).drawBitmap(back, 0, 0, null);
        }
        frames++;
    }

    /** The colour of one pixel of the frame on show. */
    public int pixel(int x, int y) {
        synchronized (shown) {
            return shown.getPixel(x, y);
        }
    }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            synchronized (shown) {
                shown.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
