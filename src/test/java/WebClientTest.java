/*
 * JUnit tests that drive the web client's start-up through TestHost. A latch in TestHost.hold
 * keeps the load waiting, so a test can check the progress canvas while it is current. Counting
 * the latch down lets the load end, and awaitMainScreen then waits for the main screen. The tests
 * cover the first start, cancel, a failed status, pause and resume, and an exit followed by a new
 * start. The shared static state is reset after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class WebClientTest {
    /**
     * Counting down before clearing frees any load still blocked by a test that ended early, so it
     * can't hang into the next test. The status goes back to 200 because one test sets 404.
     */
    @After
    public void reset() {
        if (TestHost.hold != null) {
            TestHost.hold.countDown();
        }
        TestHost.hold = null;
        TestHost.status = 200;
    }

    /**
     * The latch must be set before startFresh, so the load it starts waits and the returned canvas
     * is still current.
     */
    private static ProgressCanvas startHeld() throws Exception {
        TestHost.hold = new CountDownLatch(1);
        TestHost.startFresh();
        return WebClient.instance.canvas;
    }

    private static Tab awaitMainScreen() throws Exception {
        // Both conditions must hold, so the tab is read only after the progress canvas has been
        // dropped.
        TestHost.waitFor(() -> WebClient.display.getCurrent() == WebClient.mainScreen && WebClient.instance.canvas == null);
        return WebClient.mainScreen.currentTab();
    }

    @Test
    public void firstStartChecksTheNetworkThenShowsTheHomePage() throws Exception {
        final ProgressCanvas canvas = startHeld();
        assertSame(canvas, WebClient.display.getCurrent());
        assertEquals(1, TestHost.stage(canvas));
        TestHost.hold.countDown();
        final Tab tab = awaitMainScreen();
        assertEquals(4, TestHost.stage(canvas));
        assertEquals(2, tab.state);
        assertArrayEquals(TestHost.body, tab.page.savedData);
        assertEquals(TestHost.body.length, tab.page.usedSpace());
        assertEquals(0, MainScreen.startupFlag);
        // The page's text, below the URL line, is wrapped to the screen: it takes more than one line,
        // and the last columns stay blank.
        final int width = WebClient.mainScreen.getWidth();
        // The main screen is painted into an off-screen image, so its pixels can be read back.
        final Image image = Image.createImage(width, WebClient.mainScreen.getHeight());
        WebClient.mainScreen.paint(image.getGraphics());
        final int lineHeight = Font.getDefaultFont().getHeight();
        final int[] pixels = new int[width * lineHeight * 2];
        // Reads a band two lines high starting at y = lineHeight, below the URL line, into a
        // buffer whose rows are width pixels long.
        image.getRGB(pixels, 0, width, 0, lineHeight, width, lineHeight * 2);
        int right = 0;
        int bottom = 0;
        // Alpha is masked off, and any non-white pixel counts as ink. right keeps the largest
        // column with ink. bottom keeps the row of the last ink pixel, and since rows are scanned
        // in order, that is the lowest such row. With width 240, i = 250 is column 10 of row 1.
        for (int i = 0; i < pixels.length; ++i) {
            right = ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) ? Math.max(right, i % width) : right;
            bottom = ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) ? i / width : bottom;
        }
        // The two rightmost columns hold no ink, and there is ink at or below the band's second
        // line.
        assertTrue(right < width - 2);
        assertTrue(bottom >= lineHeight);
    }

    @Test
    public void cancelEndsTheHeldLoadAndShowsTheMainScreen() throws Exception {
        final ProgressCanvas canvas = startHeld();
        // cancelCommand is private, so reflection fetches it, letting the test fire the same
        // command a user would.
        final Field field = ProgressCanvas.class.getDeclaredField("cancelCommand");
        field.setAccessible(true);
        canvas.commandAction((Command)field.get(canvas), canvas);
        final Tab tab = awaitMainScreen();
        assertEquals(3, TestHost.stage(canvas));
        assertEquals(0, tab.state);
        // The closed connection ends the blocked read while the server still holds its answer.
        TestHost.waitFor(() -> Util.pageStatus(tab.page) != 999);
        assertFalse(tab.page.loaded);
        assertEquals(0, tab.state);
    }

    @Test
    public void failedLoadEndsTheProgressScreenAndSaysFailed() throws Exception {
        // Set before the start, so the served answer is the failure status.
        TestHost.status = 404;
        TestHost.startFresh();
        final ProgressCanvas canvas = WebClient.instance.canvas;
        final Tab tab = awaitMainScreen();
        assertEquals(4, TestHost.stage(canvas));
        assertEquals(3, tab.state);
        assertFalse(tab.page.loaded);
        assertEquals(1, MainScreen.startupFlag);
    }

    @Test
    public void resumeRestoresTheProgressScreenThenTheMainScreen() throws Exception {
        final ProgressCanvas canvas = startHeld();
        TestHost.access().pauseApp();
        TestHost.access().startApp();
        // The pause lets any screen change show before the check that the canvas is still current.
        Thread.sleep(200);
        assertSame(canvas, WebClient.display.getCurrent());
        TestHost.hold.countDown();
        awaitMainScreen();
        // A progress screen left current at a pause gives way to the main screen on resume.
        TestHost.access().pauseApp();
        WebClient.display.setCurrent(canvas);
        TestHost.access().startApp();
        TestHost.waitFor(() -> WebClient.display.getCurrent() == WebClient.mainScreen);
    }

    @Test
    public void exitSavesTheOpenPagesForTheNextStart() throws Exception {
        TestHost.startFresh();
        final String home = awaitMainScreen().page.url;
        // With true, the exit is unconditional.
        TestHost.access().destroyApp(true);
        // The next start reads both settings back from the record store.
        MainScreen.startPages = null;
        MainScreen.startupFlag = 1;
        TestHost.hold = new CountDownLatch(1);
        TestHost.start();
        assertEquals(2, TestHost.stage(WebClient.instance.canvas));
        assertEquals(0, MainScreen.startupFlag);
        TestHost.hold.countDown();
        final Tab tab = awaitMainScreen();
        assertEquals(home, tab.page.url);
        assertEquals(2, tab.state);
    }
}
