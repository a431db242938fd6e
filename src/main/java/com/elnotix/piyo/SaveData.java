/*
 * Keeps the game's three on/off settings, two counters, 50 achievement values and an 8 by 10 score
 * table, and moves them to and from a private SharedPreferences file named by the caller. The
 * constructor allocates the arrays that load and save index, so an instance must be built before
 * either runs. Both methods use the same key names, so what save writes comes back on the next
 * load.
 */
package com.elnotix.piyo;

import android.content.Context;
import android.content.SharedPreferences;

public final class SaveData {
    boolean musicOn;
    boolean sfxOn;
    boolean hintsOn;
    int splashBirds;
    int ghostBirds;

    int[] achievements;
    int[][] scores;

    public SaveData(){
        scores = new int[8][10];
        achievements = new int[50];

        int i = 8;
        while(--i >= 0) {
            int i2 = 10;
            while(--i2 >= 0) {
                this.scores[i][i2] = 0;
            }
        }
    }

    public final void load(Context context, String name)
    {
        // Missing keys fall back to defaults: the three switches to true, and the counters and
        // array entries to 0.
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        //grab the music on value
        this.musicOn = prefs.getBoolean("usemusic", true);
        this.sfxOn = prefs.getBoolean("usesfx", true);
        this.hintsOn = prefs.getBoolean("showHints", true);
        this.splashBirds = prefs.getInt("splashBirdsTicked", 0);
        this.ghostBirds = prefs.getInt("ghostBirdsTicked", 0);

        // Achievement keys run from "achievements49" down to "achievements0".
        int i2 = 50;
        while(--i2 >= 0) {
            this.achievements[i2] = prefs.getInt("achievements" + i2, 0);
        }
        int i = 8;
        while(--i >= 0) {
            i2 = 10;
            while(--i2 >= 0) {
                // Each score key joins row and column; for example, row 3, column 7 reads
                // "scores3value7".
                this.scores[i][i2] = prefs.getInt("scores" + i + "value" + i2, 0);
            }
        }
    }

    public final void save(Context context, String name)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        int i2;
        // clear drops every key in this file, including any this class never writes, before the
        // current values are put back.
        editor.clear();

        editor.putBoolean("usemusic", this.musicOn);
        editor.putBoolean("usesfx", this.sfxOn);
        editor.putBoolean("showHints", this.hintsOn);
        editor.putInt("splashBirdsTicked", this.splashBirds);
        editor.putInt("ghostBirdsTicked", this.ghostBirds);

        i2 = 50;
        while(--i2 >= 0) {
            editor.putInt("achievements" + i2, this.achievements[i2]);
        }
        int i = 8;
        while(--i >= 0) {
            i2 = 10;
            while(--i2 >= 0) {
                editor.putInt("scores" + i + "value" + i2, this.scores[i][i2]);
            }
        }
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }
}
