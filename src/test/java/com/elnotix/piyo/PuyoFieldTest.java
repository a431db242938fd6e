/*
 * Tests the board's rules on a fixed 7 by 7 board with no render thread: each test calls update
 * itself, frame by frame, and builds runs by writing block types. Colour 7 is nowhere on the
 * board, so lines of it make the only runs. The pooled sprites are filled and the random source is
 * seeded with 7 first, so that effects spawned by clears find slots and refills repeat from run to
 * run.
 */
package com.elnotix.piyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsaria.game.ArcadeCanvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PuyoFieldTest {
    PuyoField field;

    /** A still 7 by 7 Classic board of colours 1 to 6 with no run and no move; colour 7 is free. */
    @Before
    public void board() {
        for (int i = 0; i < myCanvas.sprites.length; i++) {
            myCanvas.sprites[i] = new Sprite();
        }
        ArcadeCanvas.random = new Random(7);
        field = new PuyoField(320, 342);
        field.gameMode = 1;
        field.resetBoard();
        for (int c = 0; c < 7; c++) {
            for (int r = 0; r < 7; r++) {
                // Neighbours across differ by 1 and neighbours down by 2, mod 6, so no two alike
                // touch: (0,0) is 1, (1,0) is 2, (0,1) is 3.
                field.setTypeAt(c, r, (c + 2 * r) % 6 + 1);
            }
        }
    }

    /**
     * Writes length blocks of one type from col, row, stepping by dc, dr each time.
     */
    void line(int col, int row, int dc, int dr, int length, int type) {
        for (int i = 0; i < length; i++) {
            field.setTypeAt(col + i * dc, row + i * dr, type);
        }
    }

    int type(int col, int row) {
        return field.getTypeAt(col, row);
    }

    /**
     * Cells are stored row by row, at row × columns + col.
     */
    GameState cell(int col, int row) {
        return field.cells[row * field.columns + col];
    }

    void updates(int count) {
        for (int i = 0; i < count; i++) {
            field.update();
        }
    }

    @Test
    public void runsOfThreeAcrossAndDownClearScoreAndCountTheirColour() {
        // A run along the bottom row and a run down column 4 clear in the same update.
        line(0, 6, 1, 0, 3, 7);
        line(4, 0, 0, 1, 3, 7);
        field.update();
        // At ten points a block and chain level 1, six blocks make 60, and colour 7's count rises
        // by 6.
        assertEquals(60, field.score);
        assertEquals(6, field.colorCounts[7]);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, type(i, 6));
            assertEquals(16, cell(i, 6).fade);
            assertEquals(0, type(4, i));
        }
        // (3,6) holds (3 + 12) % 6 + 1 = 4 and is untouched next to the run.
        assertEquals(4, type(3, 6));
    }

    @Test
    public void aSwapThatLinesUpThreeClearsAndOneThatDoesNotIsUndone() {
        int left = type(3, 3);
        int right = type(4, 3);
        field.cursorX = 3;
        field.cursorY = 3;
        // Direction 1 swaps with the right neighbour; with no run, the swap is undone within 20
        // updates and scores nothing.
        field.moveBlock(1, false);
        assertEquals(right, type(3, 3));
        assertTrue(field.swapped);
        updates(20);
        assertEquals(left, type(3, 3));
        assertEquals(right, type(4, 3));
        assertEquals(0, field.score);

        line(0, 6, 1, 0, 2, 7);
        field.setTypeAt(2, 5, 7);
        field.cursorX = 2;
        field.cursorY = 5;
        // Direction 2 swaps (2,5) down, which completes 7, 7, 7 across the bottom row: three
        // blocks for 30 points.
        field.moveBlock(2, false);
        updates(8);
        assertEquals(30, field.score);
    }

    @Test
    public void blocksAboveAGapFallAndTheColumnRefills() {
        int above = type(3, 5);
        int top = type(3, 0);
        // One update moves the column down a cell and puts a new block on top; the moved block
        // starts 44 pixels (one cell) up and slides in within 8 updates.
        field.setTypeAt(3, 6, 0);
        field.update();
        assertEquals(above, type(3, 6));
        assertEquals(top, type(3, 1));
        assertTrue(type(3, 0) > 0);
        assertEquals(-44, cell(3, 6).offsetY);
        assertFalse(field.landed);
        updates(8);
        assertEquals(0, cell(3, 6).offsetY);
        assertTrue(field.landed);

        // a landing collapses the column while a cleared cell above the gap still fades: that
        // cell takes no block, so none is lost when its fade ends
        board();
        int second = type(3, 4);
        int third = type(3, 3);
        field.setTypeAt(3, 6, 0);
        field.setTypeAt(3, 5, 0);
        cell(3, 5).fade = 4;
        cell(3, 5).settled = false;
        cell(3, 0).landed = true;
        field.update();
        assertEquals(0, type(3, 5));
        updates(30);
        assertEquals(second, type(3, 6));
        assertEquals(third, type(3, 5));
    }

    boolean appears(int col, int type) {
        for (int i = 0; i < 60; i++) {
            field.update();
            for (int r = 0; r < 7; r++) {
                if (type(col, r) == type) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aRunOfFourLeavesABombAndOfFiveAMetalBlock() {
        // A run of four over columns 0 to 3 marks column 1 for a bomb (14); a run of five marks
        // column 2 for metal (15).
        line(0, 6, 1, 0, 4, 7);
        field.update();
        assertEquals(1, field.fourBonusColumn);
        assertTrue(appears(1, 14));

        board();
        line(0, 6, 1, 0, 5, 7);
        field.update();
        assertEquals(2, field.fiveBonusColumn);
        assertTrue(appears(2, 15));
    }

    @Test
    public void aBombClearsItsNeighboursOneAfterAnother() {
        field.setTypeAt(3, 3, 14);
        field.update();
        // Clear delays run from 1 to 9: the bomb first, then its eight neighbours, going round
        // from the one below by way of the right.
        int[][] order = {{3, 3}, {3, 4}, {4, 4}, {4, 3}, {4, 2}, {3, 2}, {2, 2}, {2, 3}, {2, 4}};
        for (int i = 0; i < order.length; i++) {
            assertEquals(i + 1, cell(order[i][0], order[i][1]).clearDelay);
        }
        int far = type(1, 3);
        updates(10);
        for (int[] at : order) {
            assertEquals(0, type(at[0], at[1]));
        }
        // (1,3), two columns away, keeps its block; nine blocks at 10 points times 2 give 180.
        assertEquals(far, type(1, 3));
        assertEquals(9 * 10 * 2, field.score);
    }

    @Test
    public void aSettledRainbowBlockClearsEveryBlockOfItsColour() {
        field.setTypeAt(3, 3, 16);
        // A rainbow block showing colour 2 marks itself and every block of type 2 with clear delay
        // 8.
        cell(3, 3).shownColor = 2;
        field.update();
        int marked = 0;
        for (int c = 0; c < 7; c++) {
            for (int r = 0; r < 7; r++) {
                boolean two = type(c, r) == 2 || c == 3 && r == 3;
                assertEquals(two ? 8 : 0, cell(c, r).clearDelay);
                marked += two ? 1 : 0;
            }
        }
        updates(9);
        assertEquals(marked * 10 * 2, field.score);
    }

    @Test
    public void theChainMultipliesTheScoreAndFallsBackToOneOnAStillBoard() {
        // At chain level 3, three blocks score 3 × 10 × 3 = 90, and the clear raises the level to
        // 4.
        field.chainLevel = 3;
        line(0, 6, 1, 0, 3, 7);
        field.update();
        assertEquals(90, field.score);
        assertEquals(4, field.chainLevel);

        board();
        field.chainLevel = 5;
        // Three updates on a still board take the chain back to 1.
        updates(3);
        assertEquals(1, field.chainLevel);
    }

    @Test
    public void eachModeSetsItsClockAndClearsAddTimeInClassicAndMarathonAndRelightBlitz() {
        // The clocks for modes 1 to 8 in order; timeLeft starts at the limit.
        int[] limits = {1800, 7200, 1800, 3600, 7200, 90, 3600, 999};
        for (int mode = 1; mode <= 8; mode++) {
            field.gameMode = mode;
            field.setTimeLimit();
            assertEquals(limits[mode - 1], field.timeLeft);
            assertEquals(limits[mode - 1], field.timeLimit);
        }
        field.gameMode = 1;
        field.setTimeLimit();
        // In mode 1 a run of three takes 1790 up to 1800; in mode 6 it refills 10 to the full 90.
        field.timeLeft = 1790;
        line(0, 6, 1, 0, 3, 7);
        field.update();
        assertEquals(1800, field.timeLeft);

        board();
        field.gameMode = 6;
        field.timeLeft = 10;
        line(0, 6, 1, 0, 3, 7);
        field.update();
        assertEquals(90, field.timeLeft);
    }

    @Test
    public void quotasGrowWithTheLevelAndMarathonKeepsItsCountsButFullOnes() {
        assertEquals(3, field.colorLimit);
        assertEquals(6, field.colorCount);
        // Level 7 raises the quota from 3 to 10 and the colours in play from 6 to 7; mode 6 has no
        // quota, -1.
        field.level = 7;
        field.nextLevel();
        assertEquals(10, field.colorLimit);
        assertEquals(7, field.colorCount);
        field.gameMode = 6;
        field.resetBoard();
        assertEquals(-1, field.colorLimit);

        field.gameMode = 2;
        field.colorCounts[1] = 99;
        field.colorCounts[2] = 50;
        // In mode 2 a full count, 99 of quota 99, goes back to 0 and a partial count stays; mode 1
        // resets every count.
        field.nextLevel();
        assertEquals(99, field.colorLimit);
        assertEquals(0, field.colorCounts[1]);
        assertEquals(50, field.colorCounts[2]);
        field.gameMode = 1;
        field.nextLevel();
        assertEquals(0, field.colorCounts[2]);
    }

    @Test
    public void movesAreFoundOnlyWhereASwapLinesUpThreeAndHintsMarkThem() {
        assertFalse(field.findMoves(false));
        line(0, 6, 1, 0, 2, 7);
        field.setTypeAt(2, 5, 7);
        assertTrue(field.findMoves(false));
        // With hints on, the cell whose swap makes the run gets state 3, and a cell away from any
        // move stays 0.
        field.findMoves(true);
        assertEquals(3, cell(2, 5).state);
        assertEquals(0, cell(5, 1).state);
    }
}
