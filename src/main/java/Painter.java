import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers shared by the screens.
 */
public final class Painter
{
    /**
     * Fills the bar row by row with a vertical gradient from colors[0] at the top to colors[1] at
     * the bottom. A width of 0 or less draws nothing.
     */
    public static final void drawBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int[] colors) {
        final int steps = Math.max(height - 1, 1);
        for (int row = 0; row < height; ++row) {
            int color = 0;
            // Each of the red, green and blue channels moves on its own.
            for (int shift = 0; shift < 24; shift += 8) {
                final int from = colors[0] >> shift & 0xFF;
                final int to = colors[1] >> shift & 0xFF;
                color |= from + (to - from) * row / steps << shift;
            }
            graphics.setColor(color);
            graphics.fillRect(x, y + row, width, 1);
        }
    }
}
