/*
 * Follows the high score screen: a Classic game that runs out of time puts its score into the
 * table the screen then shows, and the tables' pages turn by arrows and by a swipe.
 */
package com.elnotix.piyo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoresTest extends GameTest {
    @Test
    public void timeUpPutsTheScoreInItsTableAndTheScreenScrollsAndPlaysAgain() throws Exception {
        toBoard();
        game.profile.scores[0] = new int[] {1000, 900, 800, 700, 600, 500, 400, 300, 200, 100};
        stillBoard();
        // 450 lands between 500 and 400 at rank 6 and pushes 100 off the end.
        game.board.score = 450;
        // runs that the time-up clear sets off while the board slides away score nothing
        game.board.pointsPerBlock = 0;
        // Setting timeLeft to 1 lets time run out almost at once.
        game.board.timeLeft = 1;
        until("time up", () -> game.gameState == 56);
        until("the high scores", () -> game.gameState == 58 && game.fadeAlpha == 255);
        assertArrayEquals(new int[] {1000, 900, 800, 700, 600, 500, 450, 400, 300, 200}, game.profile.scores[0]);
        assertEquals(6, game.lastRank);
        assertEquals(5, game.selectedIndex);
        assertTrue(game.hideButtons);
        // The buttons at layout y 407 scroll to the top rows and to the last rows; 245,462 starts
        // a new game at score 0.
        tap(126, 407);
        until("the top rows", () -> game.selectedIndex == 0);
        frames(3);
        tap(194, 407);
        until("the last rows", () -> game.selectedIndex == 5);
        tap(245, 462);
        until("a new game", () -> game.gameState == 43 && game.board.score == 0);
    }

    @Test
    public void highScorePagesTurnByTheArrowsAndASwipe() throws Exception {
        toMenu();
        tap(110, 248);
        until("the high scores", () -> game.gameState == 58 && game.fadeAlpha == 255);
        assertEquals(0, game.page);
        // The arrows at x 262 and x 58 turn forward and back.
        tap(262, 407);
        until("page 2", () -> game.page == 1 && game.slideTarget == 0);
        host.swipe(500, 400, -200, 0);
        until("page 3", () -> game.page == 2 && game.slideTarget == 0);
        tap(58, 407);
        until("page 2 again", () -> game.page == 1 && game.slideTarget == 0);
    }
}
