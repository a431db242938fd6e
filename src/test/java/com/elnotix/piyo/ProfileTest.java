/*
 * Checks SaveData against the app's SharedPreferences: its defaults when nothing is stored, a save
 * and load round trip, and the ten-place high score table. That table is kept by the canvas's
 * private recordHighScore, which updates the profile and stores it.
 */
package com.elnotix.piyo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withNothingStoredSoundMusicAndHintsAreOnAndAllCountsZero() {
        SaveData profile = new SaveData();
        profile.load(context, "piyo");
        assertTrue(profile.musicOn && profile.sfxOn && profile.hintsOn);
        assertEquals(0, profile.splashBirds + profile.ghostBirds);
        assertArrayEquals(new int[50], profile.achievements);
        // With nothing stored, awards hold 50 values and each score table ten, up to table 7.
        assertArrayEquals(new int[10], profile.scores[7]);
    }

    @Test
    public void saveWritesOneKeyPerValueInPlaceOfWhatWasStoredAndLoadReadsItBack() {
        SharedPreferences prefs = context.getSharedPreferences("piyo", Context.MODE_PRIVATE);
        // The key written before must be gone after save, which writes the store anew with one key
        // per value.
        prefs.edit().putInt("stale", 1).commit();
        SaveData profile = new SaveData();
        profile.musicOn = false;
        profile.sfxOn = true;
        profile.hintsOn = false;
        profile.splashBirds = 12;
        profile.ghostBirds = 3;
        profile.achievements[49] = 100;
        profile.scores[3][7] = 550;
        profile.save(context, "piyo");
        assertFalse(prefs.contains("stale"));
        // Each key names the array and its indices, as in scores3value7.
        assertEquals(550, prefs.getInt("scores3value7", 0));
        assertEquals(100, prefs.getInt("achievements49", 0));

        SaveData back = new SaveData();
        back.load(context, "piyo");
        assertFalse(back.musicOn || back.hintsOn);
        assertTrue(back.sfxOn);
        assertEquals(12, back.splashBirds);
        assertEquals(3, back.ghostBirds);
        assertEquals(100, back.achievements[49]);
        assertEquals(550, back.scores[3][7]);
    }

    @Test
    public void aScoreLandsBelowEveryHigherOneAboveEqualOnesAndPushesTheTenthOff() throws Exception {
        myCanvas game = new myCanvas(context, null);
        game.board = new PuyoField(320, 342);
        // Game mode 2 writes to table 1, one below the mode; the method is private, so it is
        // called by reflection.
        game.board.gameMode = 2;
        Method record = myCanvas.class.getDeclaredMethod("recordHighScore");
        record.setAccessible(true);

        // An empty table takes 500 at the top, rank 0.
        game.board.score = 500;
        record.invoke(game);
        assertEquals(500, game.profile.scores[1][0]);
        assertEquals(0, game.lastRank);

        game.profile.scores[1] = new int[] {1000, 900, 800, 700, 600, 500, 400, 300, 200, 100};
        // A 500 in a table that already holds 500 at index 5 goes above it at 5; the rest shift
        // down one and 100 drops off.
        record.invoke(game);
        assertArrayEquals(new int[] {1000, 900, 800, 700, 600, 500, 500, 400, 300, 200}, game.profile.scores[1]);
        assertEquals(5, game.lastRank);

        game.board.score = 150;
        // 150 is below every entry left, so the table and lastRank stay as they were.
        record.invoke(game);
        assertEquals(5, game.lastRank);
        assertEquals(200, game.profile.scores[1][9]);

        SaveData saved = new SaveData();
        // The table was stored as well as changed in memory.
        saved.load(context, "piyo");
        assertArrayEquals(game.profile.scores[1], saved.scores[1]);
    }
}
