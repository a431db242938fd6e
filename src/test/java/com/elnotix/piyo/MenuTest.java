/*
 * Drives the running game through its menus with layout taps, back and menu keys and swipes, then
 * checks game fields, the stored profile, the sounds played and screen pixels. The game moves on
 * its own render thread, so each step waits with until for a state that thread reaches. That state
 * is mostly a menu index together with fadeAlpha 255, which marks the end of the fade into that
 * screen.
 */
package com.elnotix.piyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntPredicate;

public class MenuTest extends GameTest {
    @Test
    public void launchShowsBothSplashesThenTheMainMenuWithMusic() throws Exception {
        start();
        // Waiting for splash state 39 first shows that the splashes run; toMenu then keeps this
        // game, because game is no longer null.
        until("the splash screens", () -> game.gameState == 39);
        toMenu();
        // By the time the menu shows, the splash stage has passed both splashes, and the menu
        // opens on index 1, the index the back test also waits for as the main menu.
        assertEquals(3, game.splashStage);
        assertEquals(1, game.selectedIndex);
        assertTrue(myCanvas.musicTrack.isPlaying());
    }

    @Test
    public void aScreenNarrowerThanTheLayoutShowsAllOfItScaledDown() throws Exception {
        // A 240 by 400 host, set before toMenu starts it, draws the layout at 240 / 320 = 0.75 of
        // its size.
        host = new Host(240, 400);
        toMenu();
        frames(2);
        // 533 is the 400-pixel height in layout units: 400 × 320 / 240 = 533.3, with the fraction
        // dropped.
        assertEquals(533, myCanvas.screenHeight2);
        // screen x 232 is layout x 309, right of the logo (x 15 to 305, y 24 to 94) and still
        // beyond the birds: the sky fills the layout
        assertEquals(myCanvas.uiBitmaps[6].getPixel(0, 0), host.screen.pixel(232, 40));
        // on the board, the hint jewels in the layout's bottom right corner (x 250, y 431)
        toBoard();
        frames(2);
        assertEquals(myCanvas.spriteSheets[0].getPixel(201, 120), host.screen.pixel(190, 345));
    }

    @Test
    public void aTappedBirdFallsAndCountsAndAtNightTheGhostBirdFlies() throws Exception {
        start();
        // Hour 3 goes on the game's calendar before the menu shows, and highestPicks runs before
        // the first bird, so that the bird that appears is a night bird from sheet 9.
        game.calendar.set(Calendar.HOUR_OF_DAY, 3);
        highestPicks();
        toMenu();
        assertEquals(100, game.profile.achievements[2]);
        // The first pooled bird must be flying and past x 40 before it is tapped.
        until("a bird on screen", () -> !myCanvas.drops[0].inactive && myCanvas.drops[0].x > 40);
        Drop bird = myCanvas.drops[0];
        assertEquals(9, bird.sprite);
        tap(bird.x + 20, bird.y + 26);
        until("the hit counted", () -> game.profile.splashBirds == 1);
        // State 1 marks the bird as hit; as a night bird it also counts as a ghost bird and fills
        // awards 37 and 40.
        assertEquals(1, bird.state);
        assertEquals(1, game.profile.ghostBirds);
        assertEquals(100, game.profile.achievements[37]);
        assertEquals(100, game.profile.achievements[40]);
        assertTrue(shadowOf(myCanvas.soundPool).wasResourcePlayed(R.raw.piyo_die));
    }

    @Test
    public void optionsToggleEachSettingAndBackSavesTheProfile() throws Exception {
        toMenu();
        // Options is index 2, and its title pixel is read at layout 112,118 times two, the size at
        // which the default host draws the layout.
        choose(110, 343, 2);
        frames(2);
        // the title sits in the middle of the 320-wide layout, from x 108
        assertEquals(Color.rgb(255, 243, 224), host.screen.pixel(2 * 112, 2 * 118));
        // The three toggles share layout row y 200, at x 71, 161 and 251, and turning music off
        // also stops the playing track.
        tap(71, 200);
        until("sound effects off", () -> !game.profile.sfxOn);
        tap(161, 200);
        until("music off", () -> !game.profile.musicOn);
        assertFalse(myCanvas.musicTrack.isPlaying());
        tap(251, 200);
        until("hints off", () -> !game.profile.hintsOn);
        // Going back to the main menu saves the profile, so a fresh SaveData loaded from the
        // "piyo" store shows all three settings off.
        choose(71, 298, 1);
        SaveData saved = new SaveData();
        saved.load(game.getContext(), "piyo");
        assertFalse(saved.sfxOn || saved.musicOn || saved.hintsOn);
    }

    @Test
    public void helpPagesTurnByTheArrowsAndASwipeAndShowTheirText() throws Exception {
        toMenu();
        // Help opens on page 0, and slideTarget 0 marks the end of a page slide.
        choose(210, 343, 3);
        assertEquals(0, game.helpIndex);
        tap(295, 340);
        until("page 2", () -> game.page == 1 && game.slideTarget == 0);
        assertEquals(1, game.helpIndex);
        // A leftward swipe of 200 screen pixels turns forward like the arrow at 295,340; the arrow
        // at 23,340 turns back.
        host.swipe(500, 400, -200, 0);
        until("page 3", () -> game.page == 2 && game.slideTarget == 0);
        tap(23, 340);
        until("page 2 again", () -> game.page == 1 && game.slideTarget == 0);
        // the orange title above and the white text below it
        assertTrue(anyPixel(0, 20, c -> Color.red(c) > 200 && Color.green(c) > 80 && Color.green(c) < 160 && Color.blue(c) < 90));
        assertTrue(anyPixel(30, 120, c -> c == Color.WHITE));
    }

    /**
     * Scans rows top to bottom - 1 across the full width of boardBitmap, not the screen, and
     * returns true on the first pixel the test accepts, false if none does.
     */
    static boolean anyPixel(int top, int bottom, IntPredicate test) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < myCanvas.boardBitmap.getWidth(); x++) {
                if (test.test(myCanvas.boardBitmap.getPixel(x, y))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void choosingModeTimeAndBlocksWithHintsOnStartsTheTutorial() throws Exception {
        // Records every MediaPlayer the game creates; the copy-on-write list can be read by the
        // test while the listener adds to it.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        toMenu();
        choose(160, 156, 4);
        choose(260, 195, 6);
        choose(220, 220, 5);
        // Hints are on by default, unlike in toBoard, so starting from the theme screen opens
        // tutorial state 53 on page 1 instead of the board.
        tap(160, 340);
        until("the tutorial", () -> game.gameState == 53 && game.page == 1);
        frames(3);
        assertEquals(4, game.board.gameMode);
        assertEquals(2, myCanvas.themeId);
        for (int page = 2; page <= 4; page++) {
            // Each tap at 160,240 turns one page, 2 to 4, and the tap after the loop leaves for
            // the board.
            tap(160, 240);
            int shown = page;
            until("tutorial page " + page, () -> game.page == shown);
        }
        tap(160, 240);
        until("the board", () -> game.gameState == 43);
        // the menu's and the mode screen's tracks are let go when the next one takes over
        assertEquals(3, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void backStepsBackThroughTheMenusAndEndsTheActivityOnTheMainMenu() throws Exception {
        toMenu();
        choose(160, 156, 4);
        choose(60, 195, 5);
        // Back steps from the theme screen at index 5 to Play at 4 and then to the main menu at 1;
        // on the main menu it finishes the activity with result code -1, Activity.RESULT_OK.
        host.key(KeyEvent.KEYCODE_BACK);
        until("mode select", () -> game.selectedIndex == 4 && game.fadeAlpha == 255);
        host.key(KeyEvent.KEYCODE_BACK);
        until("main menu", () -> game.selectedIndex == 1 && game.fadeAlpha == 255);
        host.key(KeyEvent.KEYCODE_BACK);
        until("the end", () -> host.controller.get().isFinishing());
        assertEquals(-1, shadowOf(host.controller.get()).getResultCode());
    }

    @Test
    public void leavingSavesStateAndProfileAndANewStartReadsTheProfile() throws Exception {
        toMenu();
        game.profile.splashBirds = 7;
        Bundle saved = new Bundle();
        // Saving through the controller reaches Startup.onSaveInstanceState, which has the canvas
        // add its game state, profile id and touch flag to the bundle; the pause also stops the
        // music.
        host.controller.pause().saveInstanceState(saved);
        assertEquals(42, saved.getInt("GameState"));
        assertEquals("piyo", saved.getString("PROFILEID"));
        assertTrue(saved.containsKey("touchreleased"));
        assertFalse(myCanvas.musicTrack.isPlaying());
        // After the host stops, a new game reads splashBirds 7 back, so the profile was stored on
        // the way out.
        host.stop();
        start();
        assertEquals(7, game.profile.splashBirds);
    }
}
