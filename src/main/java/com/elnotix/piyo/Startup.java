package com.elnotix.piyo;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: shows the game canvas and hands it this activity, saves its state with the
 * system's and lets its music go when destroyed.
 */
public class Startup extends Activity {
    myCanvas canvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        canvas = findViewById(R.id.canvas);
        // The canvas gets this activity so that back on the main menu can finish it.
        canvas.setActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The game writes its own keys into the bundle the system has just filled.
        canvas.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // The music track is held statically, so it outlives this activity unless it is let go
        // here first.
        myCanvas.releaseMusic();
        super.onDestroy();
    }
}
