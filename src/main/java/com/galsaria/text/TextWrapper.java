/*
 * Draws text word-wrapped and horizontally centred inside a box set by setArea, keeping all state
 * in static fields shared by every instance. drawWrapped walks the buffer word by word and
 * measures each word with the Paint. It emits a line when the next word would cross the right edge
 * or when a newline is reached.
 */
package com.galsaria.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class TextWrapper {
    private static int[] lineStarts;
    private static int originX;
    private static int originY;
    private static int areaWidth;
    private static int areaHeight;
    Rect bounds = new Rect();
    Rect scratchBounds = new Rect();
    private static int lineIndex;
    private static int cursorReset;
    private static int remainingOffset;

    public TextWrapper() {
        lineStarts = new int[100];

        remainingOffset = -1;
        lineStarts[0] = 0;
        lineIndex = 0;
    }

    public static void setArea(int x, int y, int width, int height) {
        cursorReset = 0;
        lineIndex = 0;
        originX = x;
        originY = y;
        areaWidth = width;
        areaHeight = height;
    }

    /**
     * The first baseline sits one text size below the top of the box, and each further line sits
     * text size minus 2 lower. An empty buffer draws nothing.
     */
    public static void drawWrapped(StringBuffer buffer, Canvas canvas, Paint paint) {
        int left = originX;
        int lastIndex = buffer.length() - 1;

        // A word longer than 32 characters or a line longer than 128 overflows these arrays, and
        // getChars then throws IndexOutOfBoundsException.
        char[] wordBuffer = new char[32];
        char[] scratchBuffer = new char[128];

        int end = 0;
        int start = 0;
        int lineStart = 0;

        boolean lastLine = false;

        int top = (int) (originY + paint.getTextSize());
        int cursorX = left;

        while (!lastLine) {
            while ((end < lastIndex) &&
                    (buffer.charAt(end) != ' ') && (buffer.charAt(end) != '\n')) {
                end++;
            }

            // A trailing space stays with its word, so its width counts toward the line; a newline
            // is left for the branch below.
            if ((end <= lastIndex) && (buffer.charAt(end) != '\n')) {
                end++;
            }

            buffer.getChars(start, end, wordBuffer, 0);
            buffer.getChars(lineStart, end, scratchBuffer, 0);

            if ((cursorX + paint.measureText(wordBuffer, 0, end - start) > originX + areaWidth)) {
                canvas.drawText(scratchBuffer, 0, start - lineStart,
                        left + (areaWidth >> 1) - (int) (paint.measureText(scratchBuffer, 0, start - lineStart) / 2.0F), top, paint);
                cursorX = left;
                top = (int) (top + (paint.getTextSize() - 2.0F));
                lineStart = start;
            }

            cursorX = (int) (cursorX + paint.measureText(wordBuffer, 0, end - start));

            // At the bottom of the loop, lineStart = end restores the line start, and end = start
            // resumes scanning after the word.
            if ((end >= lastIndex) || (buffer.charAt(end) != '\n')) {
                start = end;
                // end temporarily holds the current line start
                end = lineStart;
            } else {
                if (lineStart != end) {
                    canvas.drawText(scratchBuffer, 0, end - lineStart,
                            left + (areaWidth >> 1) - (int) (paint.measureText(scratchBuffer, 0, end - lineStart) / 2.0F), top, paint);
                }

                top = (int) (top + (paint.getTextSize() - 2.0F));
                if (end < lastIndex) {
                    end++;
                }
                start = end;
                cursorX = left;
            }

            // Once the scan reaches the last character, the unfinished line from lineStart, held
            // in end, up to start is drawn.
            if (start >= lastIndex) {
                if (start > end) {
                    buffer.getChars(end, start, scratchBuffer, 0);
                    canvas.drawText(scratchBuffer, 0, start - end,
                            left + (areaWidth >> 1) - (int) (paint.measureText(scratchBuffer, 0, start - end) / 2.0F), top, paint);
                }

                lastLine = true;
            }

            lineStart = end;
            end = start;
        }

        if (end >= lastIndex) {
            remainingOffset = -1;
        } else {
            remainingOffset = end;
        }
    }
}
