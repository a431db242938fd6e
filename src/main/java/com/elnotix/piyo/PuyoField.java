/*
 * Runs a grid puzzle in which swapping neighbouring cells to line up three or more of one type
 * clears them, scores them, and lets the cells above fall while new ones come in from the top.
 * Cells live in cells, a row-major array of GameState with row 0 at the top, and snapshot is a
 * copy taken by saveSnapshot so that run detection and flashing can judge the board as it stood
 * before a pass started changing types. update is the per-frame step: it handles swaps that have
 * landed, moves pixel offsets toward zero, counts down clear and recolor timers and steps cell
 * animations, then, once nothing moves, collapses columns and scans for runs, bombs (type 14) and
 * type-16 color clears. Clearing goes through clearState: 2 scores a cell, 1 marks it for
 * clearMatchedCells, which empties it, and 3 gives it a new color. moveBlock starts a swap from
 * cursorX and cursorY, while initGame, setTimeLimit, resetBoard, refillBoard and nextLevel prepare
 * the score, timer and board.
 */
package com.elnotix.piyo;

import android.graphics.Paint;
import android.graphics.Rect;

public final class PuyoField {
    /**
     * False after resetBoard only in mode 6; moveBlock sets it back to true on every call.
     */
    public boolean inputEnabled;
    int lastX;
    int lastY;
    /**
     * Set by each swap moveBlock makes that is not an undo; resetBoard clears it.
     */
    boolean swapped;
    /**
     * True when no cell moved, faded, was empty or counted down in the latest update; update
     * starts each frame at true and any busy cell turns it false. moveBlock also clears it, so a
     * swap holds off the run scan until it lands.
     */
    boolean settled;
    /**
     * update adds one each frame and puts it back to 0 whenever it finds a moving or empty cell,
     * so it measures how long the board has been still. Once it passes 2 on a settled frame,
     * chainLevel drops back to 1.
     */
    int settledFrames;
    /**
     * Set when a type-15 cell starts its state 4 clear; resetBoard clears it.
     */
    boolean garbageDropped;
    public int rows;
    /**
     * Set by any bomb, run or type-16 clear during a frame; the end of update turns it into one
     * chainLevel step and clears it.
     */
    boolean chainPending;
    
    /**
     * Tally of cleared cells indexed by type; clearMatchedCells adds only to entries below 14 and
     * stops each entry at 99.
     */
    int colorCounts[];
    int score;
    int extraLives;
    /**
     * Set when chainLevel reaches 16 and the bonus row clear starts.
     */
    boolean bonusShown;

    int level;
    /**
     * timeLimit holds the starting value from setTimeLimit and caps the 10 added per cleared cell
     * in modes 1 and 2.
     */
    public int timeLeft, timeLimit;
    public int frameCount;
    /**
     * Both arrays hold columns * rows cells at index row * columns + col, row 0 being the top;
     * after construction only saveSnapshot writes into snapshot.
     */
    public GameState[] cells, snapshot;
    public int columns;
    public int cellHeight;
    public int cellWidth;
    /**
     * Raised when an extra life is granted at 100000 points; resetBoard clears it.
     */
    boolean levelUp;
    int gameMode;
    /**
     * Multiplier for scores added by clears; starts at 1, rises by one on each frame with
     * chainPending set, and returns to 1 once the board has stayed still.
     */
    int chainLevel;
    /**
     * Set once any cell is emptied by clearMatchedCells; resetBoard clears it.
     */
    boolean chainStarted;
    /**
     * Columns where refillCell will place a type-14 cell (four) or a type-15 cell (five) next; -1
     * means none pending.
     */
    int fourBonusColumn, fiveBonusColumn;
    int pointsPerBlock;
    /**
     * Number of color types handed out by refillCell and recoloring: 6, or 7 after level 7.
     */
    int colorCount;
    /**
     * resetBoard sets it to -1 in modes 6 and 7, 99 in mode 2, and level + 2 otherwise.
     */
    int colorLimit;
    /**
     * Rebuilt each update: one per type-14 cell found, plus one for each propagateBomb call that
     * lands on a bomb.
     */
    int bombCount;
    /**
     * Reverse of the last moveBlock direction, stored on the moved cell as undoDirection so update
     * can swap it back.
     */
    int moveDirection;
    Paint paint;
    /**
     * Set by update when any cell lands; resetBoard clears it.
     */
    boolean landed;
    Rect rectA;
    Rect rectB;
    boolean pendingRefill;
    /**
     * Counted down by one per update until it reaches zero; resetBoard zeroes it.
     */
    int cooldown;
    /**
     * Cell picked for the next moveBlock and the cell it swaps with; both are -1 when none is set.
     */
    int cursorX, cursorY;
    int targetX, targetY;

    public PuyoField(int w, int h) {
        this.paint = new Paint();
        cellWidth = 44;
        cellHeight = 44;
        rectA = new Rect();
        rectB = new Rect();
        // Grid size comes from whole 44-pixel cells: a 480 by 800 area gives 10 columns and 18
        // rows, and the cap below cuts the rows to 7.
        columns = w / cellWidth;
        rows = h / cellHeight;
        if (rows > 7) rows = 7;

        cells = new GameState[columns * rows];
        snapshot = new GameState[columns * rows];
        colorCounts = new int[16];
        // Every slot gets its own GameState, so no two slots, in either array, share an object
        // that copyFrom writes into.
        for (int col = columns - 1; col >= 0; --col) {
            for (int row = rows; --row >= 0; ) {
                cells[col + row * columns] = new GameState();
                snapshot[col + row * columns] = new GameState();
            }
        }
        lastX = (lastY = -1);
        settled = true;
        settledFrames = 0;

        // initGame must run first, because resetBoard reads level to choose colorLimit and
        // colorCount, and level is 1 only once initGame has set it.
        initGame();
        resetBoard();
    }

    /**
     * Collapses one column: each run of settled empty cells is filled by moving the cells above it
     * down by the run's length, and slots with nothing left above are filled by refillCell. Moved
     * cells start with a negative offsetY equal to the drop and are marked falling, so update
     * animates them down. Returns true when any such run was found; refilling empty cells at the
     * very top, done after the loop, does not change the result.
     */
    private boolean dropColumn(int col) {
        boolean dirty = false;
        int row;
        for (row = rows - 1; row >= 0; row--) {
            if (getTypeAt(col, row) == 0 && isSettled(col, row)) {
                int emptyCount;
                // Counts the empty settled cells from this row upward; the emptyCount <= row test
                // keeps row - emptyCount from going below 0 inside the loop.
                for (emptyCount = 0; (emptyCount <= row) && (getTypeAt(col, row - emptyCount) == 0) && (isSettled(col, row - emptyCount)); emptyCount++) {
                }
                // blockRow is the row of the first block above the empty run. For example, empty
                // rows 5 and 4 give emptyCount 2 and blockRow 3, so every moved block falls 2
                // rows, 88 pixels.
                int blockRow = row - emptyCount;
                int offset = row - blockRow;
                int offsetPixels = cellHeight * offset;
                // Only emptyCount cells move per run. The source cells left empty can start a
                // further run as the outer loop climbs, so the rest of the column follows on
                // higher rows.
                for (int m = row; emptyCount > 0; emptyCount--) {
                    // Once blockRow goes below zero the column has no blocks left above, so the
                    // cell gets a new random or bonus type.
                    if (blockRow < 0) {
                        refillCell(col, m);
                    } else {
                        setTypeAt(col, m, getTypeAt(col, blockRow));
                        setTypeAt(col, blockRow, 0);
                    }
                    // offsetY is set on the destination, so every cell moved by one run starts the
                    // same offsetPixels above its new row and they come down together.
                    cells[m * columns + col].offsetY = (-offsetPixels);
                    cells[m * columns + col].falling = true;
                    m--;
                    blockRow--;
                }
                dirty = true;
            }
        }
        int gap;
        // gap counts the empty settled cells at the top of the column, from row 0 down.
        for (gap = 0;
             (getTypeAt(col, gap) == 0) && (isSettled(col, gap)) && (gap < rows);
             gap++) {
        }
        if (gap > 0) {
            // Refilled top cells start gap rows up, or higher if the cell beneath them is higher:
            // with gap 2, gapOffset is -88, so row 1 gets -88 when row 2 sits at 0, or row 2's
            // offset when that is more negative.
            int gapOffset = -(cellHeight * gap);
            row = gap;
            // Working upward from row gap - 1 lets each cell read the offset just given to the one
            // below it.
            while (--row >= 0) {
                refillCell(col, row);
                if (gapOffset < cells[(row + 1) * columns + col].offsetY) {
                    cells[row * columns + col].offsetY = gapOffset;
                } else {
                    cells[row * columns + col].offsetY = cells[(row + 1) * columns + col].offsetY;
                }
            }
        }
        return dirty;
    }

    /**
     * Reports whether the cell is part of a horizontal or vertical run of three or more matching
     * settled cells. With flash set, cells of that run whose snapshot type matches start
     * flashing. The run is counted from the live types, but cells flash only where the snapshot
     * agrees.
     */
    private boolean hasMatchAt(int col, int row, boolean flash) {

        boolean result = false;
        int type = getTypeAt(col, row);
        boolean hClear = false;
        boolean vClear = false;
        if (type >= 0) {

            int hCount = 0;
            // hCount includes the cell itself, so hCount > 2 means a run of at least three through
            // it.
            for (int c = col; (c < columns) && (getTypeAt(c, row) == type) && isSettled(c, row); c++) {
                hCount++;
            }
            // left ends one column past the run's left end, which the flash loop then starts from.
            int left = col - 1;
            for (; (left >= 0) && (getTypeAt(left, row) == type) && (isSettled(left, row)); left--) {
                hCount++;
            }
            // For example, types 3, 3, 3 in columns 2 to 4 checked from column 3 give hCount 3:
            // two counted rightward including the cell itself and one leftward.
            if (hCount > 2) {
                hClear = true;
                if (flash) {
                    // walk the run from its left end
                    for (int c = left + 1;
                         (c < columns) && (isSettled(c, row)) && ((getSnapshotType(c, row) == type) || (getTypeAt(c, row) == type));
                         c++) {
                        if (getSnapshotType(c, row) == type) {
                            cells[row * columns + c].startFlash();
                        }
                    }
                }
            }
            int vCount = 0;
            // Counts from the cell itself up toward row 0, then down from row + 1; bottom ends one
            // row below the lowest match, where the flash loop starts.
            for (int r = row; (r >= 0) && (getTypeAt(col, r) == type) && isSettled(col, r); r--) {
                vCount++;
            }
            int bottom = row + 1;
            for (; (bottom < rows) && (getTypeAt(col, bottom) == type) && (isSettled(col, bottom)); bottom++) {
                vCount++;
            }
            if (vCount > 2) {
                vClear = true;
                if (flash) {
                    // walk the run upwards from its bottom end
                    for (int r = bottom;
                         (--r >= 0) && (isSettled(col, r)) && ((getSnapshotType(col, r) == type) || (getTypeAt(col, r) == type));
                         ) {
                        if (getSnapshotType(col, r) == type) {
                            cells[r * columns + col].startFlash();
                        }
                    }
                }
            }
        }
        result = hClear || vClear;
        return result;
    }

    /**
     * Gives one cell a new type. A pending five-bonus is placed only when its column's top row is
     * refilled, a pending four-bonus on the next refill in its column at any row, and each is
     * consumed once placed. Otherwise the cell gets randomInt(colorCount) + 1, which may then be
     * replaced by type 16.
     */
    private void refillCell(int col, int row) {
        if ((fiveBonusColumn == col) && (row == 0)) {
            fiveBonusColumn = -1;
            setTypeAt(col, row, 15);
        } else if (fourBonusColumn == col) {
            fourBonusColumn = -1;
            setTypeAt(col, row, 14);
        } else {
            setTypeAt(col, row, myCanvas.randomInt(colorCount) + 1);

            // Type 16 is drawn when randomInt(75) returns 4 while frameCount is from 1 to 599, or
            // when randomInt(225) returns 4 above 600; at exactly 0 or 600 neither branch runs, so
            // refillBoard right after resetBoard, with frameCount 0, places none.
            if (frameCount < 600 && frameCount > 0 && myCanvas.randomInt(75) == 4) {
                setTypeAt(col, row, 16);
            } else if (frameCount > 600 && myCanvas.randomInt(225) == 4) {
                setTypeAt(col, row, 16);
            }
        }

    }

    private void setClearState(int col, int row, int state) {
        cells[row * columns + col].clearState = state;
    }

    /**
     * True when the cell and every cell below it in its column are settled; moveBlock requires
     * this for both cells of a swap. With row equal to rows nothing is checked and it returns
     * true.
     */
    private boolean isBelowSettled(int col, int row) {
        boolean result = true;
        for (int s = row; s < rows; s++) {
            if (!isSettled(col, s)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * A cell is settled when its offsets have reached zero. update sets the cell's settled flag
     * each frame.
     */
    private boolean isSettled(int col, int row) {
        return cells[row * columns + col].settled;
    }

    private int getSnapshotType(int col, int row) {
        return snapshot[row * columns + col].type;
    }

    private int getClearState(int col, int row) {
        return cells[row * columns + col].clearState;
    }

    /**
     * Starts a blast around a type-14 cell. The cell and its eight neighbours get clearDelay values
     * from 1 to 9, going clockwise from below. Each position is bounds-checked on its own, so edge
     * cells only mark the neighbours that exist. This method does not call itself, so a blast
     * reaches bombs one step away but goes no further.
     */
    private void propagateBomb(int col, int row) {
        if (getTypeAt(col, row) == 14) {
            // bombCount gets one more for each bomb reached, on top of the count update makes.
            bombCount++;


            if (col >= 0 && row >= 0 && col < columns && row < rows) {
                // update counts clearDelay down and gives the cell state 2 when it reaches zero, so
                // these values set how the cells clear one after another.
                cells[row * columns + col].clearDelay = 1;
            }
            // row + 1 is the cell below, since rows grow downward.
            if (col >= 0 && row + 1 >= 0 && col < columns && row + 1 < rows) {
                cells[(row + 1) * columns + col].clearDelay = 2;
            }
            if (col + 1 >= 0 && row + 1 >= 0 && col + 1 < columns && row + 1 < rows) {
                cells[(col + 1) + (row + 1) * columns].clearDelay = 3;
            }
            if (col + 1 >= 0 && row >= 0 && col + 1 < columns && row < rows) {
                cells[(col + 1) + row * columns].clearDelay = 4;
            }
            if (col + 1 >= 0 && row - 1 >= 0 && col + 1 < columns && row - 1 < rows) {
                cells[(col + 1) + (row - 1) * columns].clearDelay = 5;
            }
            if (col >= 0 && row - 1 >= 0 && col < columns && row - 1 < rows) {
                cells[col + (row - 1) * columns].clearDelay = 6;
            }
            if (col - 1 >= 0 && row - 1 >= 0 && col - 1 < columns && row - 1 < rows) {
                cells[(col - 1) + (row - 1) * columns].clearDelay = 7;
            }
            if (col - 1 >= 0 && row >= 0 && col - 1 < columns && row < rows) {
                cells[col - 1 + row * columns].clearDelay = 8;
            }
            if (col - 1 >= 0 && row + 1 >= 0 && col - 1 < columns && row + 1 < rows) {
                cells[col - 1 + (row + 1) * columns].clearDelay = 9;
            }
            // chainPending raises chainLevel at the end of the current update.
            chainPending = true;
        }
    }

    /**
     * Zeroes every clearState so marks from one scan step do not carry into the next; update calls
     * it after each bomb, horizontal and vertical check.
     */
    private void clearStates() {
        for (int c = columns - 1; c >= 0; c--) {
            for (int r = rows; --r >= 0; ) {
                setClearState(c, r, 0);
            }
        }
    }

    /**
     * Empties every cell that has clearState 1 and a positive type: updates the tally and the
     * timer, emits the effect sprites and sets fade to 16. update counts fade down while holding
     * the cell unsettled, so dropColumn waits 16 frames before filling the hole.
     */
    private void clearMatchedCells() {
        for (int c = columns - 1; c >= 0; c--) {
            for (int r = rows; --r >= 0; ) {
                if ((getClearState(c, r) == 1) && (getTypeAt(c, r) > 0)) {
                    chainStarted = true;
                    // Types 14 and above are not tallied, and each entry stops at 99; resetBoard
                    // in mode 2 zeroes only the entries that reached 99.
                    if ((getTypeAt(c, r) >= 0) && (getTypeAt(c, r) < 14) && (colorCounts[getTypeAt(c, r)] < 99)) {
                        colorCounts[getTypeAt(c, r)]++;
                    }
                    cells[r * columns + c].fade = 16;

                    // In mode 6 each cleared cell restores the timer to 90; in modes 1 and 2 it
                    // adds 10 per cell, so three cells add 30, never past timeLimit.
                    if (gameMode == 6) {
                        timeLeft = 90;
                    } else if ((gameMode == 1) || (gameMode == 2)) {
                        timeLeft += 10;
                        if (timeLeft > timeLimit) {
                            timeLeft = timeLimit;
                        }
                    }
                    // The four calls sit on the cell's four corners with final values 0, 180, 90
                    // and 270; the kind and value passed depend on the type, gameMode and themeId.
                    if (getTypeAt(c, r) == 14) {
                        myCanvas.spawnSprite(cellWidth * c, cellHeight * r, 9, 0, 0);
                        myCanvas.spawnSprite(cellWidth * c, cellHeight * r + cellHeight, 9, 0, 180);
                        myCanvas.spawnSprite(cellWidth * c + cellWidth, cellHeight * r, 9, 0, 90);
                        myCanvas.spawnSprite(cellWidth * c + cellWidth, cellHeight * r + cellHeight, 9, 0, 270);
                    } else if (gameMode == 7) {
                        // Mode 7 places its four kind-7 sprites 32 pixels in from the right and
                        // bottom edges of the cell instead of on the corners.
                        myCanvas.spawnSprite(c * cellWidth, cellHeight * r, 7, getTypeAt(c, r), 0);
                        myCanvas.spawnSprite(c * cellWidth, cellHeight * r + cellHeight - 32, 7, getTypeAt(c, r), 0);
                        myCanvas.spawnSprite(c * cellWidth + cellWidth - 32, cellHeight * r, 7, getTypeAt(c, r), 0);
                        myCanvas.spawnSprite(c * cellWidth + cellWidth - 32, cellHeight * r + cellHeight - 32, 7, getTypeAt(c, r), 0);
                    } else if (myCanvas.themeId == 2) {
                        myCanvas.spawnSprite(cellWidth * c, cellHeight * r, 9, getTypeAt(c, r), 0);
                        myCanvas.spawnSprite(cellWidth * c, cellHeight * r + cellHeight, 9, getTypeAt(c, r), 180);
                        myCanvas.spawnSprite(cellWidth * c + cellWidth, cellHeight * r, 9, getTypeAt(c, r), 90);
                        myCanvas.spawnSprite(cellWidth * c + cellWidth, cellHeight * r + cellHeight, 9, getTypeAt(c, r), 270);
                    } else if ((getTypeAt(c, r) != 15) && (getTypeAt(c, r) != 16)) {
                        myCanvas.spawnSprite(cellWidth * c, cellHeight * r, 2, getTypeAt(c, r), 0);
                        myCanvas.spawnSprite(cellWidth * c, cellHeight * r + cellHeight, 2, getTypeAt(c, r), 180);
                        myCanvas.spawnSprite(cellWidth * c + cellWidth, cellHeight * r, 2, getTypeAt(c, r), 90);
                        myCanvas.spawnSprite(cellWidth * c + cellWidth, cellHeight * r + cellHeight, 2, getTypeAt(c, r), 270);
                    }
                    if (getTypeAt(c, r) != 15) myCanvas.spawnSprite(cellWidth * c, cellHeight * r, 1, cellWidth, 0);
                    // Type and clearState are zeroed at once, so a later clearMatchedCells call in
                    // the same frame skips this cell.
                    setTypeAt(c, r, 0);
                    setClearState(c, r, 0);
                    // A type-15 cell sitting on a cleared cell starts state 4 once. The cell and
                    // those below it get clearDelay values of 18, 20, 22 and so on, so they clear
                    // one after another from the top down.
                    if ((r > 0) && (getTypeAt(c, r - 1) == 15) && (cells[(r - 1) * columns + c].state != 4)) {
                        // State 4 runs in update from frame (0, 88) to (44, 176), nine steps of
                        // two frames each once frameHold has run down, and keeps the cell
                        // unsettled meanwhile.
                        cells[(r - 1) * columns + c].state = 4;
                        cells[(r - 1) * columns + c].frameX = 0;
                        cells[(r - 1) * columns + c].frameY = 88;
                        int delay = 18;
                        for (int i = r - 1; i < rows; i++) {
                            cells[columns * i + c].clearDelay = delay;
                            delay += 2;
                        }
                        garbageDropped = true;

                        myCanvas.spawnSprite(cellWidth * c, cellHeight * (r - 1), 10, cellWidth, rows * cellHeight);
                    }
                }
            }
        }
    }

    /**
     * Copies every cell into snapshot through copyFrom; findMoves and the settled scan in update
     * call it first, so runs are judged on the board as it was before that pass.
     */
    private void saveSnapshot() {
        for (int col = columns - 1; col >= 0; col--) {
            for (int r = rows; --r >= 0; ) {
                snapshot[r * columns + col].copyFrom(cells[r * columns + col]);
            }
        }
    }


    /**
     * Callers must keep col within 0 to columns - 1: the flat index has no check, so col equal to
     * columns reads column 0 of the next row.
     */
    public final int getTypeAt(int col, int row) {

        return cells[row * columns + col].type;
    }

    /**
     * Resets score, level, points per cell and lives only; it does not touch the cells.
     */
    public final void initGame() {
        score = 0;
        level = 1;
        pointsPerBlock = 10;
        extraLives = 3;
    }

    /**
     * Setting type 16 also sets shownColor to 1. update then cycles shownColor through 1 to
     * colorCount until the cell settles.
     */
    public final void setTypeAt(int col, int row, int val) {

        cells[row * columns + col].type = val;
        if (val == 16) cells[row * columns + col].shownColor = 1;
    }

    /**
     * Swaps the cell at cursorX, cursorY with its neighbour in direction dir (0 up, 1 right, 2
     * down, 3 left) and offsets both by one cell back toward where they came from, so update
     * slides them into place. Both cells, with everything below them, must be settled, and the
     * cursor cell must not be type 15, though the target may be. The cursor goes back to -1
     * whether or not the swap happened.
     */
    public final void moveBlock(int dir, boolean isUndo) {
        int yOff1 = 0;
        int xOff1 = 0;
        int xOff2 = 0;
        int yOff2 = 0;
        final GameState tempCell = new GameState();
        inputEnabled = true;
        switch (dir) {
            case 0:
                targetX = cursorX;
                targetY = cursorY - 1;
                // For dir 0 the cursor cell takes the upper cell's contents, so it starts one cell
                // higher at offsetY -44, and the upper cell starts one lower at +44.
                yOff1 = -cellHeight;
                yOff2 = cellHeight;
                // moveDirection is the reverse of dir, (dir + 2) % 4, so it points from the target
                // back to the cursor.
                moveDirection = 2;
                break;
            case 1:
                targetX = cursorX + 1;
                targetY = cursorY;
                xOff1 = cellWidth;
                xOff2 = -cellWidth;
                moveDirection = 3;
                break;
            case 2:
                targetX = cursorX;
                targetY = cursorY + 1;
                yOff1 = cellHeight;
                yOff2 = -cellHeight;
                moveDirection = 0;
                break;
            case 3:
                targetX = cursorX - 1;
                targetY = cursorY;
                xOff1 = -cellWidth;
                xOff2 = cellWidth;
                moveDirection = 1;
                break;
        }
        if ((cursorX < columns) && (targetY < rows) && (cursorX >= 0) && (cursorY >= 0) && (targetX < columns) && (targetY < rows) && (targetX >= 0) && (targetY >= 0) && (isBelowSettled(cursorX, cursorY))) {

            if ((isBelowSettled(targetX, targetY)) && (getTypeAt(cursorX, cursorY) != 15)) {
                // The two cells are exchanged with copyFrom through tempCell, then the offsets are
                // added on top of what was copied.
                tempCell.copyFrom(cells[cursorX + cursorY * columns]);
                cells[cursorX + cursorY * columns].copyFrom(cells[targetX + targetY * columns]);
                cells[cursorX + cursorY * columns].offsetX += xOff1;
                cells[cursorX + cursorY * columns].offsetY += yOff1;
                // Clearing settled makes the first pass of the next update see the board as
                // moving.
                cells[cursorX + cursorY * columns].settled = false;
                cells[targetX + targetY * columns].copyFrom(tempCell);
                cells[targetX + targetY * columns].offsetX += xOff2;
                cells[targetX + targetY * columns].offsetY += yOff2;
                cells[targetX + targetY * columns].settled = false;
                // The undo swap in update passes isUndo true, so it does not mark the cells again
                // and the move cannot bounce back and forth.
                if (!isUndo) {
                    // swapPending on the target makes update test this swap once it stops moving
                    // and undo it if neither cell made a run.
                    cells[targetX + targetY * columns].swapPending = true;
                    cells[targetX + targetY * columns].undoDirection = moveDirection;
                    swapped = true;
                }
                settled = false;
                settledFrames = 0;
            }
        }
        cursorX = -1;
        cursorY = -1;
    }

    /**
     * Scans every cell for a match that exists now or that one swap with a neighbour would make.
     * Type 14 and type 16 always count. Returns true if there is any. With flash set, hasMatchAt
     * also makes the cells of each run flash, and each matching cell flashes too.
     */
    public final boolean findMoves(boolean flash) {

        // The snapshot is taken before any trial swap, so flashing, which checks snapshot types,
        // reacts only to types really in place.
        saveSnapshot();
        boolean result = false;
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                int ownType = cells[y * columns + x].type;
                boolean isMatch = hasMatchAt(x, y, flash);

                if (isMatch) {
                    if (flash) {
                        cells[y * columns + x].startFlash();
                    }
                } else {
                    isMatch = false;
                }
                // Types 14 and 16 count as a move on their own, without forming a run.
                if ((ownType == 14) || (ownType == 16)) {
                    isMatch = true;
                }
                // try swapping with each neighbour and test whether that forms a match
                if (y > 0) {
                    int neighbor = cells[(y - 1) * columns + x].type;
                    // Each trial swaps only the type fields. The neighbour gets its own type back
                    // after the test, and this cell is restored once after all four tests.
                    cells[y * columns + x].type = cells[(y - 1) * columns + x].type;
                    cells[(y - 1) * columns + x].type = ownType;
                    if (hasMatchAt(x, y - 1, flash)) {
                        isMatch = true;
                    }
                    cells[(y - 1) * columns + x].type = neighbor;
                }
                if (x < columns - 1) {
                    int neighbor = cells[(x + 1) + y * columns].type;
                    cells[y * columns + x].type = cells[(x + 1) + y * columns].type;
                    cells[(x + 1) + y * columns].type = ownType;
                    if (hasMatchAt(x + 1, y, flash)) {
                        isMatch = true;
                    }
                    cells[(x + 1) + y * columns].type = neighbor;
                }
                if (y < rows - 1) {
                    int neighbor = cells[(y + 1) * columns + x].type;
                    cells[y * columns + x].type = cells[(y + 1) * columns + x].type;
                    cells[(y + 1) * columns + x].type = ownType;
                    if (hasMatchAt(x, y + 1, flash)) {
                        isMatch = true;
                    }
                    cells[(y + 1) * columns + x].type = neighbor;
                }
                if (x > 0) {
                    int neighbor = cells[(x - 1) + y * columns].type;
                    cells[y * columns + x].type = cells[(x - 1) + y * columns].type;
                    cells[(x - 1) + y * columns].type = ownType;
                    if (hasMatchAt(x - 1, y, flash)) {
                        isMatch = true;
                    }
                    cells[(x - 1) + y * columns].type = neighbor;
                }
                // Restores the cell's own type, which every trial overwrote with a neighbour's.
                cells[y * columns + x].type = ownType;
                if (isMatch) {

                    if (flash) {
                        cells[y * columns + x].startFlash();
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Empties and resets every cell, clears the cursor, target, per-board flags, chain state and
     * bonus columns, and sets the color rules from gameMode and level. The cells are left at type
     * 0; refillBoard fills them.
     */
    public final void resetBoard() {
        for (int col = columns; --col >= 0; ) {
            for (int row = rows; --row >= 0; ) {
                cells[row * columns + col].reset();
                setTypeAt(col, row, 0);
                setClearState(col, row, 0);
            }
        }
        cursorX = -1;
        cursorY = -1;
        targetX = -1;
        targetY = -1;
        lastX = -1;
        lastY = -1;
        // colorCounts carries over between levels only in mode 2, where just the entries that hit
        // the 99 cap start over; at level 1 or in any other mode all 16 are zeroed.
        if ((level == 1) || (gameMode != 2)) {
            for (int i = 0; i < 16; i++) {
                colorCounts[i] = 0;
            }
        } else if (gameMode == 2) {
            for (int i = 0; i < 16; i++) {
                if (colorCounts[i] == 99) {
                    colorCounts[i] = 0;
                }
            }
        }
        settled = true;
        settledFrames = 0;
        landed = false;
        pendingRefill = false;
        swapped = false;
        chainStarted = false;
        garbageDropped = false;
        bonusShown = false;
        levelUp = false;
        if ((gameMode == 6) || (gameMode == 7)) {
            colorLimit = -1;
        } else if (gameMode == 2) {
            colorLimit = 99;
        } else {
            // For example, level 3 outside modes 2, 6 and 7 gives a colorLimit of 5.
            colorLimit = level + 2;
        }
        // colorCount is 6 through level 7 and 7 from level 8 on.
        colorCount = 6;
        if (level > 7) {
            colorCount = 7;
        }
        inputEnabled = true;
        if (gameMode == 6) {
            inputEnabled = false;
        }

        chainLevel = 1;
        chainPending = false;
        fourBonusColumn = (fiveBonusColumn = -1);
        bombCount = 0;
        // With frameCount at 0, refillCell places no type 16 until frameCount is raised.
        frameCount = 0;
        chainPending = false;
        cooldown = 0;
    }

    /**
     * Sets timeLeft from gameMode and copies it into timeLimit. Mode 0 and unlisted modes leave
     * timeLeft as it was, so timeLimit takes whatever value timeLeft already held.
     */
    public final void setTimeLimit() {
        switch (gameMode) {
            case 6:
                timeLeft = 90;
                break;
            case 1:
                timeLeft = 1800;
                break;
            case 2:
                timeLeft = 7200;
                break;
            case 3:
                timeLeft = 1800;
                break;
            case 4:
                timeLeft = 3600;
                break;
            case 5:
                timeLeft = 7200;
                break;
            case 7:
                timeLeft = 3600;
                break;
            case 8:
                timeLeft = 999;
                break;
            case 0:
            default:
                break;
        }

        timeLimit = timeLeft;
    }

    /**
     * Order matters. resetBoard empties the cells and sets colorCount from the new level, and
     * refillBoard then fills them with that range.
     */
    public final void nextLevel() {
        level++;
        resetBoard();
        refillBoard();
    }

    /**
     * Resets every cell and gives it a fresh type through refillCell, right column first and
     * bottom row first. Pending bonus columns still apply, so plain colors come only after
     * resetBoard has set both to -1.
     */
    public final void refillBoard() {
        for (int col = columns; --col >= 0; ) {
            for (int row = rows; --row >= 0; ) {
                cells[row * columns + col].reset();
                refillCell(col, row);
            }
        }
    }

    /**
     * Gives every cell a recolorDelay countdown of 0, 1, 2 and so on, going through the rows from
     * the bottom and the columns from left to right. It runs only when no countdown is active. The
     * first cell gets 0, so it never reaches clear state 3.
     */
    public final void numberCells() {
        int counter = 0;
        int i;
        for (i = rows; --i >= 0; ) {
            for (int j = 0; j < columns; j++) {
                if (cells[j + i * columns].recolorDelay > 0) {
                    counter++;
                }
            }
        }
        if (counter == 0) {
            for (i = rows; --i >= 0; ) {
                for (int j = 0; j < columns; j++) {
                    // With 7 rows of 8 columns the values run from 0 at bottom left to 55 at top
                    // right, and since update takes one off each frame, cells recolor one per
                    // frame in that order.
                    cells[j + i * columns].recolorDelay = counter;
                    counter++;
                }
            }
        }
    }

    /**
     * One frame of the game. A first pass handles swaps that have landed and columns whose cells
     * just landed; a second pass moves offsets, runs the fade, clearDelay and recolorDelay
     * countdowns and steps each cell's animation. Cleared cells are then emptied and, if nothing
     * moved, columns collapse. When the board is still settled after that, bombs, type-16 cells
     * and runs are scanned against a fresh snapshot, and the frame ends by turning chainPending
     * into a higher chainLevel and checking the extra-life score.
     */
    public final void update() {
        // oldScore lets the extra-life check at the end fire only on the frame that crosses
        // 100000.
        int oldScore = score;
        // settled starts true, and any moving, empty or counting cell found below turns it false.
        settled = true;
        settledFrames++;
        bombCount = 0;
        if (cooldown > 0) {
            cooldown--;
        }

        for (int col = 0; col < columns; col++) {
            for (int r = rows - 1; r >= 0; r--) {

                if (getTypeAt(col, r) == 14) {

                    bombCount++;
                }
                // A type-16 cell cycles its shownColor every second frame while unsettled and not
                // under a countdown, wrapping from colorCount back to 1.
                if ((getTypeAt(col, r) == 16) && (cells[r * columns + col].clearDelay == 0) && (frameCount % 2 == 0) && (!cells[r * columns + col].settled)) {
                    cells[r * columns + col].shownColor++;
                    if (cells[r * columns + col].shownColor > colorCount) {
                        cells[r * columns + col].shownColor = 1;
                    }
                }

                // This reads the settled flag left by the previous frame's second pass.
                if (!isSettled(col, r)) {
                    settled = false;
                    settledFrames = 0;
                } else if (cells[r * columns + col].swapPending) {

                    cells[r * columns + col].swapPending = false;
                    // After a player swap settles, the cell is tested for a match, and so is the
                    // neighbour it swapped with, using undoDirection. If neither makes a match, the
                    // swap is undone.
                    boolean result = !hasMatchAt(col, r, false);

                    // The neighbour index is in range, because moveBlock marks a swap only when
                    // both cells are on the board.
                    switch (cells[r * columns + col].undoDirection) {
                        case 0:
                            if (hasMatchAt(col, r - 1, false)) {
                                result = false;
                            }
                            break;
                        case 1:
                            if (hasMatchAt(col + 1, r, false)) {
                                result = false;
                            }
                            break;
                        case 2:
                            if (hasMatchAt(col, r + 1, false)) {
                                result = false;
                            }
                            break;
                        case 3:
                            if (hasMatchAt(col - 1, r, false)) {
                                result = false;
                            }
                            break;
                    }
                    if (result) {
                        // a swap that made no match is undone
                        cursorX = col;
                        cursorY = r;
                        // Setting the cursor to this cell and moving in undoDirection puts the two
                        // cells back where they were.
                        moveBlock(cells[r * columns + col].undoDirection, true);
                        settled = false;
                        settledFrames = 0;
                    }

                }
                // landed is set when a falling cell lands. The column is then collapsed once
                // more, so gaps made while it fell get filled.
                if (cells[r * columns + col].landed) {
                    cells[r * columns + col].landed = false;
                    if (dropColumn(col)) {
                        settled = false;
                    }

                    landed = true;
                }
            }
        }

        for (int col = 0; col < columns; col++) {
            for (int r = rows - 1; r >= 0; r--) {
                // settled is recomputed below. It becomes true only when both offsets are zero and
                // no countdown is running, so isSettled reports the state of this frame.
                cells[r * columns + col].settled = false;
                // A negative type with no fade running becomes an empty cell.
                if ((cells[(r) * columns + col].type < 0) && (cells[(r) * columns + col].fade == 0)) {
                    cells[(r) * columns + col].type = 0;
                }
                // While fade runs the offsets are left alone and settled stays false, so the
                // column cannot collapse into this cell yet.
                if (cells[(r) * columns + col].fade > 0) {
                    cells[(r) * columns + col].fade--;
                    if (cells[(r) * columns + col].fade == 0) {
                        cells[(r) * columns + col].type = 0;
                    }
                } else {

                    if (cells[r * columns + col].offsetY < 0) {
                        // Offsets move 8 pixels a frame toward zero and snap to zero on overshoot:
                        // -44 reaches 0 after six frames, through -36, -28, -20, -12, -4 and then
                        // 4 snapped to 0.
                        cells[r * columns + col].offsetY += 8;
                        if (cells[r * columns + col].offsetY >= 0) {
                            cells[r * columns + col].offsetY = 0;
                            // landed is raised only when a negative offsetY reaches zero, that is
                            // when a cell finishes moving down, including a cell swapped downward.
                            cells[r * columns + col].landed = true;
                            if (cells[r * columns + col].type != 15) {
                                cells[r * columns + col].state = 2;
                                cells[r * columns + col].frameX = 132;
                                cells[r * columns + col].frameHold = 1;
                                cells[r * columns + col].frameY = 44;
                                cells[r * columns + col].subState = 1;
                            }
                            cells[r * columns + col].falling = false;
                        }
                    } else if (cells[r * columns + col].offsetY > 0) {
                        cells[r * columns + col].offsetY -= 8;
                        if (cells[r * columns + col].offsetY <= 0) {
                            cells[r * columns + col].offsetY = 0;
                        }
                    }
                    if (cells[r * columns + col].offsetX < 0) {
                        cells[r * columns + col].offsetX += 8;
                        if (cells[r * columns + col].offsetX >= 0) {
                            cells[r * columns + col].offsetX = 0;
                        }
                    } else if (cells[r * columns + col].offsetX > 0) {
                        cells[r * columns + col].offsetX -= 8;
                        if (cells[r * columns + col].offsetX <= 0) {
                            cells[r * columns + col].offsetX = 0;
                        }
                    }
                    if ((cells[r * columns + col].offsetX == 0) && (cells[r * columns + col].offsetY == 0)) {
                        cells[r * columns + col].settled = true;
                    }
                }

                if (cells[r * columns + col].clearDelay > 0) {
                    cells[r * columns + col].clearDelay--;
                    // A countdown reaching zero marks a non-empty cell with clearState 2, which
                    // the scoring step further down handles in this same pass; cells already empty
                    // are passed over.
                    if ((cells[r * columns + col].clearDelay == 0) && (cells[r * columns + col].type != 0)) {
                        cells[r * columns + col].clearState = 2;
                    }
                    cells[r * columns + col].settled = false;
                }

                if (cells[r * columns + col].recolorDelay > 0) {
                    cells[r * columns + col].recolorDelay--;
                    if (cells[r * columns + col].recolorDelay == 0) {
                        // recolorDelay reaching zero gives clearState 3, handled further down in
                        // this same pass by giving the cell a new color.
                        cells[r * columns + col].clearState = 3;
                    }
                    cells[r * columns + col].settled = false;
                }
                if (cells[r * columns + col].type == 14) {
                    // A bomb can be settled here only if its clearDelay was already 0, since a
                    // running countdown cleared settled just above; it then rests at frame (0, 0)
                    // in state 99, for which the animation switch has no case.
                    if (cells[r * columns + col].settled) {

                        cells[r * columns + col].state = 99;
                        cells[r * columns + col].clearDelay = 0;
                        cells[r * columns + col].frameX = 0;
                        cells[r * columns + col].frameY = 0;

                    } else if (cells[r * columns + col].state == 0) {
                        cells[r * columns + col].state = 2;

                        cells[r * columns + col].frameX = 132;
                        cells[r * columns + col].frameY = 44;
                        cells[r * columns + col].subState = 1;
                    }
                }

                // Per-cell animation. frameX and frameY step in units of 44, one cell size, and
                // frameHold holds each step for two frames.
                switch (cells[r * columns + col].state) {

                    case 0:
                        cells[r * columns + col].frameX = 0;
                        cells[r * columns + col].frameY = 0;
                        // State 0 holds frame (0, 0); when blinkDelay runs out the cell moves to
                        // state 1 unless it is type 15.
                        if (cells[r * columns + col].blinkDelay > 0) {
                            cells[r * columns + col].blinkDelay -= 1;
                        } else if (cells[r * columns + col].type != 15) {

                            cells[r * columns + col].state = 1;
                            cells[r * columns + col].frameX = 88;
                            cells[r * columns + col].frameY = 0;
                            cells[r * columns + col].frameHold = 1;
                            cells[r * columns + col].subState = 1;
                        }
                        break;

                    case 1:
                        // State 1 shows frameX 88, 132, 88, then returns to 0 and state 0 with a
                        // new blinkDelay of randomInt(640) + 96.
                        if (cells[r * columns + col].frameHold > 0) {
                            cells[r * columns + col].frameHold -= 1;
                        } else {
                            cells[r * columns + col].frameHold = 1;
                            switch (cells[r * columns + col].subState) {

                                case 1:
                                    cells[r * columns + col].frameX += 44;
                                    if (cells[r * columns + col].frameX == 132) {
                                        cells[r * columns + col].subState = 2;
                                    }
                                    break;
                                case 2:
                                    cells[r * columns + col].frameX -= 44;
                                    if (cells[r * columns + col].frameX == 44) {
                                        cells[r * columns + col].frameX = 0;

                                        cells[r * columns + col].state = 0;
                                        cells[r * columns + col].blinkDelay = myCanvas.randomInt(640) + 96;

                                    }
                                    break;
                            }
                        }
                        break;

                    case 2:
                        // State 2 starts at (132, 44) and runs (0, 88), (44, 88), (88, 88), back
                        // down to (88, 44), which jumps to (132, 88); it then climbs to (88, 132)
                        // and comes back to (132, 88), where the cell returns to state 0.
                        if (cells[r * columns + col].frameHold > 0) {
                            cells[r * columns + col].frameHold -= 1;
                        } else {
                            cells[r * columns + col].frameHold = 1;
                            switch (cells[r * columns + col].subState) {

                                case 1:
                                    cells[r * columns + col].frameX += 44;
                                    if (cells[r * columns + col].frameX > 132) {
                                        cells[r * columns + col].frameX = 0;
                                        cells[r * columns + col].frameY += 44;
                                    }
                                    if ((cells[r * columns + col].frameX == 88) && (cells[r * columns + col].frameY == 88)) {
                                        cells[r * columns + col].subState = 2;
                                    }
                                    break;
                                case 2:
                                    cells[r * columns + col].frameX -= 44;
                                    if (cells[r * columns + col].frameX < 0) {
                                        cells[r * columns + col].frameX = 132;
                                        cells[r * columns + col].frameY -= 44;
                                    }
                                    if ((cells[r * columns + col].frameX == 88) && (cells[r * columns + col].frameY == 44)) {
                                        cells[r * columns + col].frameX = 132;
                                        cells[r * columns + col].frameY = 88;
                                        cells[r * columns + col].subState = 3;
                                    }
                                    break;
                                case 3:
                                    cells[r * columns + col].frameX += 44;
                                    if (cells[r * columns + col].frameX > 132) {
                                        cells[r * columns + col].frameX = 0;
                                        cells[r * columns + col].frameY += 44;
                                    }
                                    if ((cells[r * columns + col].frameX == 88) && (cells[r * columns + col].frameY == 132)) {
                                        cells[r * columns + col].subState = 4;
                                    }
                                    break;
                                case 4:
                                    cells[r * columns + col].frameX -= 44;
                                    if (cells[r * columns + col].frameX < 0) {
                                        cells[r * columns + col].frameX = 132;
                                        cells[r * columns + col].frameY -= 44;
                                    }
                                    if ((cells[r * columns + col].frameX == 132) && (cells[r * columns + col].frameY == 88)) {
                                        cells[r * columns + col].state = 0;
                                        cells[r * columns + col].frameY = 0;
                                        cells[r * columns + col].frameX = 0;
                                    }
                                    break;
                            }
                        }
                        break;

                    case 3:
                        // State 3 swings frameX between 0 and 88 on row 44; each return to 0 uses
                        // up one flashesLeft, and at zero the cell goes back to state 0.
                        cells[r * columns + col].frameY = 44;
                        if (cells[r * columns + col].frameHold > 0) {
                            cells[r * columns + col].frameHold -= 1;
                        } else {
                            cells[r * columns + col].frameHold = 1;
                            switch (cells[r * columns + col].subState) {

                                case 0:
                                    cells[r * columns + col].frameX += 44;
                                    if (cells[r * columns + col].frameX >= 88) {
                                        cells[r * columns + col].frameX = 88;
                                        cells[r * columns + col].subState = 1;
                                    }
                                    break;
                                case 1:
                                    cells[r * columns + col].frameX -= 44;
                                    if (cells[r * columns + col].frameX <= 0) {
                                        cells[r * columns + col].subState = 0;
                                        cells[r * columns + col].frameX = 0;
                                        cells[r * columns + col].flashesLeft--;
                                        if (cells[r * columns + col].flashesLeft == 0) {

                                            cells[r * columns + col].state = 0;
                                            cells[r * columns + col].frameX = 0;
                                            cells[r * columns + col].frameY = 0;
                                        }
                                    }
                                    break;
                            }
                        }
                        break;

                    case 4:
                        // Because this cell stays unsettled, the whole board stays unsettled until
                        // the animation reaches (44, 176); the cell then parks in state 0 with
                        // frameHold 999.
                        cells[r * columns + col].settled = false;
                        if (cells[r * columns + col].frameHold > 0) {
                            cells[r * columns + col].frameHold -= 1;
                        } else {
                            cells[r * columns + col].frameHold = 1;
                            cells[r * columns + col].frameX += 44;
                            if (cells[r * columns + col].frameX > 132) {
                                cells[r * columns + col].frameX = 0;
                                cells[r * columns + col].frameY += 44;
                            }
                            if ((cells[r * columns + col].frameX == 44) && (cells[r * columns + col].frameY == 176)) {

                                cells[r * columns + col].state = 0;
                                cells[r * columns + col].frameX = 0;
                                cells[r * columns + col].frameY = 176;

                                cells[r * columns + col].frameHold = 999;
                            }
                        }
                        break;

                }
                // A falling cell is never drawn below the falling cell under it.
                if (((r < rows - 1)) && (cells[r * columns + col].falling) && (cells[r * columns + col].offsetY > cells[(r + 1) * columns + col].offsetY)) {
                    if (cells[(r + 1) * columns + col].falling) {
                        cells[r * columns + col].offsetY = cells[(r + 1) * columns + col].offsetY;
                    }
                }
                if (getClearState(col, r) == 2) {

                    // Each cell reaching clearState 2 scores pointsPerBlock times chainLevel, for
                    // example 10 × 3 = 30, and passes on as clearState 1 for clearMatchedCells
                    // after this loop.
                    score += pointsPerBlock * chainLevel;

                    myCanvas.spawnSprite(col * cellWidth + (cellWidth >> 1) - 8, r * cellHeight + (cellHeight >> 1) - 8, 3, 1, chainLevel);

                    setClearState(col, r, 1);
                }
                if (getClearState(col, r) == 3) {

                    // Recoloring picks a new type the same way refillCell does, but without the
                    // bonus or type-16 chances.
                    setTypeAt(col, r, myCanvas.randomInt(colorCount) + 1);
                    setClearState(col, r, 0);
                    myCanvas.spawnSprite(cellWidth * col + myCanvas.randomInt(cellWidth), cellHeight * r + myCanvas.randomInt(cellWidth), 7,
                            getTypeAt(col, r), 0);
                }
            }
        }

        // Empties the cells marked 1 above, then collapses columns only if nothing moved; a column
        // that drops keeps the board unsettled for the scan below.
        clearMatchedCells();
        if (settled) {
            boolean anyMatched = false;
            for (int col = 0; col < columns; col++) {
                if (dropColumn(col)) {
                    anyMatched = true;
                }
            }
            if (anyMatched) {
                settled = false;
                settledFrames = 0;
            }
        }


        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                // Any empty cell keeps the board unsettled, so the run scan waits until every hole
                // has been refilled.
                if (getTypeAt(c, r) == 0) {
                    settled = false;
                    settledFrames = 0;
                }
                // While timeLeft is from 1 to 89, each idle cell other than type 15 restarts the
                // state 2 animation, so the board keeps bouncing for as long as that holds.
                if ((timeLeft < 90) && (timeLeft > 0)) {
                    if ((cells[r * columns + c].state == 0) && (cells[r * columns + c].type != 15)) {
                        cells[r * columns + c].state = 2;
                        cells[r * columns + c].frameX = 132;
                        cells[r * columns + c].frameY = 44;
                        cells[r * columns + c].subState = 1;
                    }
                }
            }
        }

        if (settled) {


            // A chain survives the brief settled moments between clears; only once settledFrames
            // passes 2 does it fall back to 1.
            if (settledFrames > 2) {
                chainLevel = 1;
            }
            clearStates();

            // Runs are judged on this snapshot. clearMatchedCells empties live types during the
            // scan, but snapshot types and settled flags stay, so an already cleared cell still
            // joins later runs; the live-type counts below keep such cells from scoring twice.
            saveSnapshot();
            for (int col = 0; col < columns; col++) {
                for (int r = 0; r < rows; r++) {

                    // Any settled bomb fires whenever the board is settled. Clearing its settled
                    // flag stops it from firing twice in this scan, while a neighbouring bomb the
                    // scan has not yet reached is still settled and fires with its own 3x3.
                    if (getTypeAt(col, r) == 14 && cells[r * columns + col].settled) {
                        cells[r * columns + col].settled = false;
                        // mark the 3x3 neighbourhood, chaining into neighbouring bombs
                        if (col >= 0 && r >= 0 && col < columns && r < rows) {
                            // The first branch holds for any cell on the board; it gives the bomb
                            // itself delay 1 and, through propagateBomb on itself, marks the same
                            // 3x3 again and adds to bombCount.
                            cells[r * columns + col].clearDelay = 1;
                            if (getTypeAt(col, r) == 14) {
                                propagateBomb(col, r);
                            }
                        }
                        if (col >= 0 && r + 1 >= 0 && col < columns && r + 1 < rows) {
                            cells[(r + 1) * columns + col].clearDelay = 2;

                            if (getTypeAt(col, r + 1) == 14) {
                                propagateBomb(col, r + 1);
                            }
                        }
                        if (col + 1 >= 0 && r + 1 >= 0 && col + 1 < columns && r + 1 < rows) {
                            cells[(col + 1) + (r + 1) * columns].clearDelay = 3;

                            if (getTypeAt(col + 1, r + 1) == 14) {
                                propagateBomb(col + 1, r + 1);
                            }
                        }
                        if (col + 1 >= 0 && r >= 0 && col + 1 < columns && r < rows) {
                            cells[(col + 1) + r * columns].clearDelay = 4;

                            if (getTypeAt(col + 1, r) == 14) {
                                propagateBomb(col + 1, r);
                            }
                        }
                        if (col + 1 >= 0 && r - 1 >= 0 && col + 1 < columns && r - 1 < rows) {
                            cells[(col + 1) + (r - 1) * columns].clearDelay = 5;
                            if (getTypeAt(col + 1, r - 1) == 14) {
                                propagateBomb(col + 1, r - 1);
                            }
                        }
                        if (col >= 0 && r - 1 >= 0 && col < columns && r - 1 < rows) {
                            cells[col + (r - 1) * columns].clearDelay = 6;
                            if (getTypeAt(col, r - 1) == 14) {
                                propagateBomb(col, r - 1);
                            }
                        }
                        if (col - 1 >= 0 && r - 1 >= 0 && col - 1 < columns && r - 1 < rows) {
                            cells[(col - 1) + (r - 1) * columns].clearDelay = 7;
                            if (getTypeAt(col - 1, r - 1) == 14) {
                                propagateBomb(col - 1, r - 1);
                            }
                        }
                        if (col - 1 >= 0 && r >= 0 && col - 1 < columns && r < rows) {
                            cells[(col - 1) + r * columns].clearDelay = 8;
                            if (getTypeAt(col - 1, r) == 14) {
                                propagateBomb(col - 1, r);
                            }
                        }
                        if (col - 1 >= 0 && r + 1 >= 0 && col - 1 < columns && r + 1 < rows) {
                            cells[(col - 1) + (r + 1) * columns].clearDelay = 9;
                            if (getTypeAt(col - 1, r + 1) == 14) {
                                propagateBomb(col - 1, r + 1);
                            }
                        }
                        chainPending = true;
                        clearMatchedCells();
                        clearStates();
                    } else if ((getTypeAt(col, r) == 16) && (cells[r * columns + col].settled)) {
                        cells[r * columns + col].settled = true;
                        int color = cells[r * columns + col].shownColor;
                        // A settled type-16 cell marks every cell whose type equals its shownColor
                        // value, plus itself, to clear after 8 frames.
                        for (int y = 0; y < rows; y++) {
                            for (int x = 0; x < columns; x++) {
                                if (getTypeAt(x, y) == color) {
                                    cells[y * columns + x].clearDelay = 8;
                                }
                            }
                        }

                        // Its own type is 16, which never equals a shownColor kept from 1 to
                        // colorCount, so it is marked separately.
                        cells[r * columns + col].clearDelay = 8;

                        chainPending = true;

                    }
                    // Every snapshot cell with a positive type starts a rightward and a downward
                    // count, so a run is seen from each of its cells. A fresh run of five in
                    // columns 0 to 4 scores and sets fiveBonusColumn 2 from column 0, then shows
                    // up as widths 4 and 3 from columns 1 and 2, which score nothing because their
                    // live types are already 0 and, with a five-bonus pending, place no
                    // four-bonus.
                    int runType = getSnapshotType(col, r);
                    if (runType > 0) {
                        int currentWidth;
                        int filledWidth = 0;
                        int currentX = col;
                        for (currentWidth = 0; currentX < columns; currentX++) {
                            if ((getSnapshotType(currentX, r) != runType) || (!isSettled(currentX, r))) {
                                break;
                            }
                            if (getTypeAt(currentX, r) > 0) {
                                filledWidth++;
                            }


                            // Cells are marked across the whole count even when it stays below
                            // three; clearStates below wipes the marks when nothing is cleared.
                            setClearState(currentX, r, 1);
                            currentWidth++;
                        }
                        // A run of five places a five-bonus at its middle column (col + 2). A run
                        // of four places a four-bonus at col + 1, unless a five-bonus is already
                        // pending.
                        if (currentWidth == 5) {
                            fiveBonusColumn = col + (currentWidth >> 1);
                            myCanvas.spawnSprite(col * cellWidth + (currentWidth * cellWidth >> 1) - 33, r * cellWidth + (cellHeight >> 1) - 22, 5, 1, 0);
                        } else if ((currentWidth == 4) && (fiveBonusColumn == -1)) {
                            fourBonusColumn = col + 1;
                            myCanvas.spawnSprite(col * cellWidth + (currentWidth * cellWidth >> 1) - 33, r * cellWidth + (cellHeight >> 1) - 22, 5, 0, 0);
                        }
                        boolean result = false;

                        if (currentWidth > 2) {
                            result = true;

                            if (filledWidth > 2) {
                                // The width counts all run cells, but scoring needs more than two
                                // still filled: a fresh run of four at chainLevel 2 with 10 points
                                // per block adds 4 × 10 × 2 = 80.
                                score += currentWidth * pointsPerBlock * chainLevel;

                                myCanvas.spawnSprite((col * cellWidth) + (filledWidth >> 1) * cellWidth, r * cellHeight + (cellHeight >> 1) - 8, 3, filledWidth, chainLevel);

                            }
                            clearMatchedCells();
                            chainPending = true;
                        }
                        clearStates();
                        int filledCount = 0;
                        int currentY = r;

                        // currentX is reused here as the vertical run length, counted downward
                        // from this row.
                        for (currentX = 0; currentY < rows; currentY++) {
                            if ((getSnapshotType(col, currentY) != runType) || (!isSettled(col, currentY))) {
                                break;
                            }
                            if (getTypeAt(col, currentY) > 0) {
                                filledCount++;
                            }

                            setClearState(col, currentY, 1);
                            currentX++;
                        }
                        if (currentX == 5) {
                            // A vertical five replaces any pending five-bonus column with this
                            // one; a vertical four is placed only when no five-bonus is pending.
                            fiveBonusColumn = col;
                            myCanvas.spawnSprite(col * cellWidth + (cellWidth >> 1) - 22, r * cellWidth + (currentX * cellHeight >> 1) - 33, 5, 1, 0);
                        } else if ((currentX == 4) && (fiveBonusColumn == -1)) {
                            fourBonusColumn = col;
                            myCanvas.spawnSprite(col * cellWidth + (cellWidth >> 1) - 22, r * cellWidth + (currentX * cellHeight >> 1) - 33, 5, 0, 0);
                        }
                        if (currentX > 2) {
                            result = true;

                            if (filledCount > 2) {
                                // The vertical score counts only the still-filled cells, unlike
                                // the horizontal one, which uses the full width.
                                score += pointsPerBlock * filledCount * chainLevel;

                                myCanvas.spawnSprite((col * cellWidth) + (cellWidth >> 1) - 8, r * cellHeight + (filledCount >> 1) * cellHeight, 3, filledCount, chainLevel);

                            }
                            clearMatchedCells();
                            chainPending = true;
                        }
                        clearStates();
                        if (result) {
                            settled = false;
                        }
                    }

                }
            }

        }


        // Every frame with a clear, bomb or color match raises the chain. At 16, one random row in
        // the top half is cleared across, one cell after another from left to right.
        if (chainPending) {
            chainLevel++;
            if (chainLevel == 16) {
                // The row comes from randomInt(rows >> 1), which is randomInt(3) on a 7-row board,
                // and each cell in it clears two frames after its left neighbour.
                int row = myCanvas.randomInt(rows >> 1);
                int delay = 2;
                for (int i = 0; i < columns; i++) {
                    cells[columns * row + i].clearDelay = delay;
                    delay += 2;
                }

                myCanvas.spawnSprite((myCanvas.screenWidth2 >> 1) - 45, (myCanvas.screenHeight2 >> 1) - 60, 5, 2, 0);
                bonusShown = true;
            }

            if (chainLevel > 2) {
                // From chainLevel 3 on, each raise spawns a kind-4 sprite given chainLevel - 1, so
                // the first one gets 2.
                myCanvas.spawnSprite((myCanvas.screenWidth2 >> 1) - 111, myCanvas.screenHeight2 >> 1, 4, 0, chainLevel - 1);
            }

        }
        // Cleared every frame, so chainLevel grows only on frames that set chainPending again.
        chainPending = false;
        // For example, a score of 99,980 before and 100,010 after this frame grants one life,
        // once; with extraLives still at the 3 set by initGame, nothing is added.
        if ((score >= 100000) && (oldScore < 100000) && (extraLives < 3)) {
            extraLives++;
            levelUp = true;
        }
    }
}
