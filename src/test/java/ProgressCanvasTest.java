/*
 * Checks ProgressCanvas by painting it into an off-screen Image and inspecting the pixels. One
 * test covers the percentage mode's progress rules, another its wrapped text and filled bar, and a
 * third the stage mode's message over a gradient bar. startHost starts the host and waits until
 * the client's own canvas field is null before any test runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressCanvasTest {
    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
        TestHost.waitFor(() -> WebClient.instance.canvas == null);
    }

    private static int[] paint(final ProgressCanvas canvas) {
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        final Image image = Image.createImage(width, height);
        canvas.paint(image.getGraphics());
        final int[] pixels = new int[width * height];
        // Pixels are masked to 24 bits so that they can be compared with plain RGB colors.
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    // Counts the white (text) pixels in the columns from x to x + columns.
    private static int whiteIn(final int[] pixels, final int width, final int x, final int columns) {
        int count = 0;
        for (int i = 0; i < pixels.length; ++i) {
            // The column of pixel i is i % width, so the count covers every row.
            count += (i % width >= x && i % width < x + columns && pixels[i] == 0xFFFFFF) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void addProgressAddsBelowSixtyAndOnlyJumpsForward() throws Exception {
        final ProgressCanvas canvas = new ProgressCanvas(2);
        final Field progress = ProgressCanvas.class.getDeclaredField("progress");
        progress.setAccessible(true);
        canvas.addProgress(30);
        canvas.addProgress(20);
        assertEquals(50, progress.getInt(canvas));
        canvas.addProgress(20);
        // Adding 20 to 50 would reach 70, past sixty, and the test expects progress to stay at 50.
        assertEquals(50, progress.getInt(canvas));
        canvas.addProgress(100);
        // The result is 100, not 150.
        assertEquals(100, progress.getInt(canvas));
    }

    @Test
    public void percentageModeWrapsItsTextAndFillsTheBar() {
        final ProgressCanvas canvas = new ProgressCanvas(2);
        canvas.addProgress(50);
        final int width = canvas.getWidth();
        final int[] pixels = paint(canvas);
        // The text is wrapped to the bar's width, 20 pixels in from each side.
        assertTrue(whiteIn(pixels, width, 20, width - 40) > 0);
        assertEquals(0, whiteIn(pixels, width, 0, 20) + whiteIn(pixels, width, width - 20, 20));
        int filled = 0;
        for (int i = 0; i < pixels.length; ++i) {
            // This finds the rightmost column holding the bar's fill color.
            filled = Math.max(filled, pixels[i] == 14775819 ? i % width : filled);
        }
        // For a width of 240 the expected column is 22 + 200 × 50 / 100 - 3 - 1 = 118.
        assertEquals(22 + (width - 40) * 50 / 100 - 3 - 1, filled);
    }

    @Test
    public void stageModeDrawsItsMessageOverAGradientBar() {
        final ProgressCanvas canvas = new ProgressCanvas();
        canvas.setStage(1);
        final int width = canvas.getWidth();
        final int barX = width >> 5;
        final int barY = canvas.getHeight() - (javax.microedition.lcdui.Font.getDefaultFont().getHeight() << 1);
        final int[] pixels = paint(canvas);
        assertTrue(whiteIn(pixels, width, 0, width) > 0);
        // The fill runs from colors[0] in its top row to colors[1] in its bottom row.
        assertEquals(10088731, pixels[barY * width + barX + 1]);
        // Row 7 is taken as the bar's bottom row, so the bar is expected to be 8 rows tall.
        assertEquals(3831298, pixels[(barY + 7) * width + barX + 1]);
        final int middle = pixels[(barY + 3) * width + barX + 1];
        // The green channel is 241 in the top color and 118 in the bottom one. A gradient row
        // between them must fall strictly inside that range, and a linear step at row 3 gives 241
        // + (-123) × 3 / 7 = 189.
        assertTrue((middle >> 8 & 0xFF) < (10088731 >> 8 & 0xFF) && (middle >> 8 & 0xFF) > (3831298 >> 8 & 0xFF));
    }
}
