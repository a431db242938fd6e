/*
 * Plays on a running game: a swipe that makes a run, a life spent on the hint jewels, pausing by
 * button and by menu key, and an award popup followed into the awards screen. A move is worked out
 * from a copy of the board's block types, taken while the render thread is held, and each result
 * is awaited with until.
 */
package com.elnotix.piyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;

import org.junit.Test;

import java.util.Calendar;

public class PlayTest extends GameTest {
    @Test
    public void swipingABlockOntoANeighbourThatLinesUpThreeClearsAndScores() throws Exception {
        toBoard();
        stillBoard();
        int before = game.board.score;
        int[] move;
        // The board is read while holding host.screen, which each frame holds, so no frame changes
        // it during the search.
        synchronized (host.screen) {
            move = findMove(game.board);
        }
        assertNotNull("a board with a move", move);
        // The cell at col, row is touched at layout 28 + 44 × col, 101 + 44 × row, and the swipe
        // runs at twice that in screen pixels, 88 pixels (one 44-unit cell) right or down. For
        // move {2, 3, 1} it starts at 232,466 and goes 88 right.
        int x = 28 + 44 * move[0];
        int y = 101 + 44 * move[1];
        host.swipe(2 * x, 2 * y, move[2] == 1 ? 88 : 0, move[2] == 2 ? 88 : 0);
        until("points for the run", () -> game.board.score > before);
        assertTrue(shadowOf(myCanvas.soundPool).wasResourcePlayed(R.raw.pop_long));
    }

    /** A swap with the right (1) or lower (2) neighbour that lines up three, as col, row, dir. */
    static int[] findMove(PuyoField board) {
        // The types are copied so that swaps can be tried without touching the board.
        int[][] t = new int[board.columns][board.rows];
        for (int c = 0; c < board.columns; c++) {
            for (int r = 0; r < board.rows; r++) {
                t[c][r] = board.getTypeAt(c, r);
            }
        }
        for (int c = 0; c < board.columns; c++) {
            for (int r = 0; r < board.rows; r++) {
                for (int dir = 1; dir <= 2; dir++) {
                    int c2 = dir == 1 ? c + 1 : c;
                    int r2 = dir == 2 ? r + 1 : r;
                    // Types above 13 are skipped, which leaves out the bomb (14), metal (15) and
                    // rainbow (16) blocks.
                    if (c2 >= board.columns || r2 >= board.rows || t[c][r] > 13 || t[c2][r2] > 13) {
                        continue;
                    }
                    int a = t[c][r];
                    t[c][r] = t[c2][r2];
                    t[c2][r2] = a;
                    // A run can form at either swapped cell; the two writes that follow swap back
                    // before the next try.
                    boolean run = lines(t, c, r) || lines(t, c2, r2);
                    t[c2][r2] = t[c][r];
                    t[c][r] = a;
                    if (run) {
                        return new int[] {c, r, dir};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts equal types through c, r across and down, the cell itself included, and reports a run
     * of three or more; with 7, 7 left of a 7 at c, across reaches 3.
     */
    static boolean lines(int[][] t, int c, int r) {
        int across = 1;
        int down = 1;
        for (int i = c - 1; i >= 0 && t[i][r] == t[c][r]; i--) across++;
        for (int i = c + 1; i < t.length && t[i][r] == t[c][r]; i++) across++;
        for (int i = r - 1; i >= 0 && t[c][i] == t[c][r]; i--) down++;
        for (int i = r + 1; i < t[c].length && t[c][i] == t[c][r]; i++) down++;
        return across > 2 || down > 2;
    }

    @Test
    public void tappingTheJewelsSpendsALifeToShowTheMoves() throws Exception {
        toBoard();
        // Tapping the jewels leaves 2 extra lives, starts a cooldown and plays the show-moves
        // sound.
        tap(280, 430);
        until("a jewel spent", () -> game.board.extraLives == 2);
        assertTrue(game.board.cooldown > 0);
        assertTrue(shadowOf(myCanvas.soundPool).wasResourcePlayed(R.raw.piyo_show_moves));
    }

    @Test
    public void pauseButtonAndMenuKeyPauseResumeGoesOnAndBackQuitsToTheMenu() throws Exception {
        toBoard();
        // pauseY 120 marks the pause menu fully shown; layout 251,252 resumes, and back on the
        // pause menu quits to the main menu.
        tap(300, 25);
        until("the pause menu", () -> game.gameState == 52 && game.pauseY == 120);
        tap(251, 252);
        until("the game again", () -> game.gameState == 43);
        host.key(KeyEvent.KEYCODE_MENU);
        until("the pause menu", () -> game.gameState == 52 && game.pauseY == 120);
        host.key(KeyEvent.KEYCODE_BACK);
        until("the main menu", () -> game.gameState == 42 && game.selectedIndex == 1);
    }

    @Test
    public void achievementsUnlockWithAPopupAndShowByPageWithTheirDescription() throws Exception {
        start();
        // by day, so that the bird tapped below is no ghost bird, whose award would take the popup
        game.calendar.set(Calendar.HOUR_OF_DAY, 12);
        toBoard();
        // A score of 25000 on the board fills award 17, whose popup then slides in from above -89.
        game.board.score = 25000;
        until("the Classic 25000 award", () -> game.profile.achievements[17] == 100);
        until("a popup sliding in", () -> game.unlockedIndex >= 0 && game.panelY > -89);
        host.key(KeyEvent.KEYCODE_MENU);
        until("the pause menu", () -> game.gameState == 52 && game.pauseY == 120);
        host.key(KeyEvent.KEYCODE_BACK);
        until("the main menu", () -> game.gameState == 42 && game.fadeAlpha == 255);
        highestPicks();
        Drop bird = myCanvas.drops[0];
        until("the popup gone and a low bird", () -> game.unlockedIndex < 0 && !bird.inactive && bird.y > 400 && bird.x > 40);
        tap(bird.x + 20, bird.y + 26);
        // panelY 3 holds the popup in place; with the popup at x 7, icon offset 35,26 lands at
        // layout 42,29, which is read at twice that on screen.
        until("the bird award's popup held", () -> game.unlockedIndex == 37 && game.panelY == 3);
        frames(2);
        // award 37's icon at 35,26 of the popup, which slides in at x 7
        assertEquals(Color.rgb(41, 182, 246), host.screen.pixel(2 * 42, 2 * 29));
        // A tap at 212,250 opens the awards at state 59, and page 2 holds award 17 at layout
        // 131,125.
        tap(212, 250);
        until("the awards", () -> game.gameState == 59 && game.fadeAlpha == 255);
        tap(262, 397);
        until("page 2", () -> game.page == 1 && game.slideTarget == 0);
        tap(131, 125);
        until("award 17 chosen", () -> game.selectedIndex == 17);
        // The three frames draw award 17's description, and no assertion follows them.
        frames(3);
    }
}
