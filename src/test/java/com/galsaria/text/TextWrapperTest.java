/*
 * Tests TextWrapper's static wrapping routine by drawing into a canvas that records each drawn
 * line and its x, y origin instead of painting. Each test first sets a drawing area of left 10,
 * top 30, width 120 and height 200 with a 20-pixel paint, then checks the recorded lines against
 * that area.
 */
package com.galsaria.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextWrapperTest {
    /**
     * Recorded lines and their origins share an index, so places.get(i) is where lines.get(i) was
     * drawn.
     */
    final List<String> lines = new ArrayList<>();
    final List<float[]> places = new ArrayList<>();

    /** A canvas that notes each line drawn and where. */
    final Canvas canvas = new Canvas() {
        // Only this char-array overload of drawText records anything.
        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            lines.add(new String(text, index, count));
            places.add(new float[] {x, y});
        }
    };

    @Test
    public void wordsWrapWithinTheAreaAndEachLineIsCentredBelowTheLast() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        String text = "one two three four five six seven eight";
        new TextWrapper();
        TextWrapper.setArea(10, 30, 120, 200);
        TextWrapper.drawWrapped(new StringBuffer(text), canvas, paint);

        assertTrue(lines.size() > 2);
        // Joining the lines and trimming gives back the text exactly, so no word is lost, repeated
        // or reordered.
        assertEquals(text, String.join("", lines).trim());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            assertTrue(line, paint.measureText(line.trim()) <= 120);
            // Lines are centred on 10 + 120 / 2 = 70; a 50-pixel line starts at 70 - 25 = 45.
            assertEquals(line, 10 + 60 - (int) (paint.measureText(line) / 2), places.get(i)[0], 0);
            // Baselines start at top plus text size (30 + 20 = 50) and step 18, so the third line
            // sits at 86.
            assertEquals(30 + 20 + 18 * i, places.get(i)[1], 0);
        }
        // a line never ends where the next word would still have fitted
        for (int i = 0; i + 1 < lines.size(); i++) {
            String next = lines.get(i + 1).trim().split(" ")[0];
            assertTrue(paint.measureText(lines.get(i) + next + " ") > 120);
        }
    }

    @Test
    public void aNewlineEndsEvenAOneWordLineAndAnEmptyBufferDrawsNothing() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        new TextWrapper();
        TextWrapper.setArea(10, 30, 120, 200);
        TextWrapper.drawWrapped(new StringBuffer("Hello\nthere you"), canvas, paint);
        assertEquals(Arrays.asList("Hello", "there you"), lines);
        // The line after the newline sits one 18-pixel step below the first baseline of 50.
        assertEquals(50 + 18, places.get(1)[1], 0);

        // Emptying lines makes the empty-buffer check see only what the second call draws.
        lines.clear();
        TextWrapper.drawWrapped(new StringBuffer(), canvas, paint);
        assertTrue(lines.isEmpty());
    }
}
