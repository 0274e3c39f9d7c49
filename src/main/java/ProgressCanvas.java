/*
 * Loading screen that shows itself and starts its own animation thread as soon as it is
 * constructed, so WebClient.display must already be set. The thread repaints every 80 ms until
 * setStage moves it to stage 3 or 4. It then gives the display to WebClient.mainScreen and records
 * in WebClient.instance that the main screen is in use. Mode 2 draws a wrapped message with a
 * percentage bar fed by addProgress; other modes draw progressMessages[stage] above a sweeping
 * bar. The Cancel command only sets abortFlag, which the thread polls to cancel the current tab's
 * loader.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressCanvas extends Canvas implements Runnable, CommandListener
{
    private int stage = 0;
    private int barOffset = 0;
    byte abortFlag = 0;
    private Command cancelCommand = new Command(WebClient.commandLabels[1], Command.CANCEL, 0);
    private byte mode = 0;
    private int progress = 0;
    
    public ProgressCanvas() {
        this(0);
    }
    
    public ProgressCanvas(final int mode) {
        this.mode = (byte)mode;
        String platform;
        // Full-screen mode is turned on only for device platforms whose lowercased name contains
        // either of two fixed model strings.
        if ((platform = System.getProperty("microedition.platform")) != null && ((platform = platform.toLowerCase()).indexOf("sonyericssonk500") != -1 || platform.indexOf("sonyericssonk700") != -1)) {
            this.setFullScreenMode(true);
        }
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        WebClient.display.setCurrent(this);
        new Thread(this).start();
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (this.cancelCommand == command) {
            this.abortFlag = -1;
        }
    }
    
    public final void paint(final Graphics graphics) {
        try {
            final int width = this.getWidth();
            final int height = this.getHeight();
            final Font defaultFont = Font.getDefaultFont();
            final int lineHeight = defaultFont.getHeight() + 2;
            final int[] trackColors = { 9276813, 16250871 };
            final int[] fillColors = { 10088731, 3831298 };
            if (this.mode == 2) {
                graphics.setColor(2173494);
                graphics.fillRect(0, 0, width, height);
                final int barWidth = width - 40;
                final char[][] lines = Util.wrapText(WebClient.progressMessages[5], barWidth, defaultFont);
                // Centres the text block together with the bar below it: lines.length lines of
                // text, a 10-pixel gap, and one bar of lineHeight.
                int y = (height - lines.length * lineHeight - lineHeight - 10) / 2;
                graphics.setFont(defaultFont);
                graphics.setColor(16777215);
                for (int i = 0; i < lines.length; ++i, y += lineHeight) {
                    graphics.drawChars(lines[i], 0, lines[i].length, width - defaultFont.charsWidth(lines[i], 0, lines[i].length) >> 1, y, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(8882055);
                graphics.drawRect(20, y += 10, barWidth, lineHeight - 2);
                // past 60% the bar creeps forward by itself, stopping at 99% until 100% is set
                this.progress = (this.progress != 100 && this.progress >= 60) ? Math.min(this.progress + 1, 99) : this.progress;
                graphics.setColor(14775819);
                // The fill starts 2 pixels inside the frame. On a 240-pixel screen barWidth is
                // 200, so 50% fills 200*50/100-3 = 97 pixels.
                graphics.fillRect(22, y + 2, barWidth * this.progress / 100 - 3, lineHeight - 5);
                graphics.setColor(8882055);
                final String percent = this.progress + "%";
                graphics.drawString(percent, width - defaultFont.stringWidth(percent) - 23, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            graphics.setColor(2173494);
            graphics.fillRect(0, 0, width, height);
            graphics.setFont(defaultFont);
            final String message = WebClient.progressMessages[this.stage];
            // The track is the width minus a sixteenth and starts a thirty-second in, so it is
            // centred: at width 240 it is 225 pixels wide at x 7.
            final int trackWidth = width - (width >> 4);
            final int textX = width - defaultFont.stringWidth(message) >> 1;
            final int textY = height >> 1;
            graphics.setColor(16777215);
            graphics.drawString(message, textX, textY, Graphics.TOP | Graphics.LEFT);
            final int barY = height - (defaultFont.getHeight() << 1);
            final int barX = width >> 4 >> 1;
            Painter.drawBar(graphics, barX, barY, trackWidth, 8, trackColors);
            // Each paint advances the sweep 4 pixels; the modulo below wraps it back to the start
            // once it passes trackWidth - 3.
            this.barOffset = Math.min(this.barOffset + 4, trackWidth);
            int fillWidth;
            // Stage 5 shows a full bar instead of the sweep.
            if (this.stage == 5) {
                fillWidth = trackWidth - 3;
            }
            else {
                fillWidth = this.barOffset;
            }
            Painter.drawBar(graphics, barX, barY, fillWidth, 8, fillColors);
            // round off the bar corners
            graphics.setColor(2173494);
            graphics.fillRect(barX, barY, 1, 1);
            graphics.fillRect(barX + trackWidth - 1, barY, 1, 1);
            graphics.fillRect(barX, barY + 8 - 1, 1, 1);
            graphics.fillRect(barX + trackWidth - 1, barY + 8 - 1, 1, 1);
            this.barOffset %= trackWidth - 3;
        }
        catch (Exception ex) {}
    }
    
    /**
     * serviceRepaints makes the new stage visible before this returns.
     */
    public final synchronized void setStage(final int stage) {
        this.stage = stage;
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * While the sum stays below 60 the amount is added. Once it would reach 60, progress jumps to
     * amount only if amount is not lower than the current value. Example: at 10, adding 100 sets
     * 100; at 50, adding 20 leaves 50.
     */
    public final void addProgress(final int amount) {
        if (this.progress + amount < 60) {
            this.progress += amount;
        }
        else if (this.progress <= amount) {
            this.progress = amount;
        }
        this.repaint();
        this.serviceRepaints();
    }
    
    public final void run() {
        try {
            while (true) {
                Thread.sleep(80L);
                // Stages 3 and 4 end the animation.
                if (this.stage == 4 || this.stage == 3) {
                    break;
                }
                this.repaint();
                try {
                    // abortFlag is never reset here, so after Cancel the current tab's loader is
                    // cancelled and the tab set to state 0 on every tick until the loop ends.
                    if (this.abortFlag == -1 && WebClient.mainScreen != null) {
                        final Tab tab;
                        if ((tab = WebClient.mainScreen.currentTab()) != null) {
                            final PageLoader loader;
                            if ((loader = tab.loader) != null) {
                                loader.cancel(true, true);
                                tab.setState(0);
                            }
                        }
                    }
                }
                catch (Exception ex) {}
            }
            this.repaint();
            Util.sleep(80L);
            WebClient.display.setCurrent(WebClient.mainScreen);
        }
        catch (Throwable t) {
            // With no main screen yet, the thread waits 5 seconds before switching.
            if (WebClient.mainScreen != null) {
                WebClient.display.setCurrent(WebClient.mainScreen);
                return;
            }
            Util.sleep(5000L);
            WebClient.display.setCurrent(WebClient.mainScreen);
        }
        finally {
            // Tells WebClient.showScreen to restore the main screen after a pause instead of this
            // canvas, and drops the canvas reference.
            WebClient.instance.useMainScreen = true;
            this.cancelCommand = null;
            WebClient.instance.canvas = null;
        }
    }
}
