/*
 * MIDlet entry point, and holder of the shared display, the main screen and the label tables that
 * other classes read by index. The constructor records the instance and startApp creates a
 * Launcher for it. showScreen does the real start-up on its first call: it takes the Display, puts
 * a ProgressCanvas on it, initialises Util and starts the MainScreen. pauseApp only marks the
 * pause; the next showScreen puts back either the main screen or the still-running progress
 * canvas, depending on useMainScreen, which the canvas sets when it finishes. destroyApp hands
 * shutdown to MainScreen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet implements Launchable {
    public static Display display;
    private boolean firstRun = true;
    private boolean paused;
    public ProgressCanvas canvas;
    public boolean useMainScreen = false;
    public static MainScreen mainScreen = null;
    public static WebClient instance;
    /**
     * Fixed tables of interface text that other classes pick entries from by position. For
     * instance, ProgressCanvas uses commandLabels[1] for its Cancel command and indexes
     * progressMessages by stage, so reordering changes what they show.
     */
    public static final String[] menuLabels = {"Open", "Navigation", "Tools", "Settings", "Exit", "Home", "URL", "Bookmarks", "Help", "Refresh", "Back", "Forward", "General Settings", "Copy", "Window", "", "", "New Tab", "Close Tab", "Open in Background", "Add Bookmark", "", "Copy", "Select Text", "Select Link", "Current Page", "", "Clear Data", "Clear History", "", "Zoom Image", "Content", "Close Other(s)", "Close Tab", "History", "Context Menu", "Page Properties", "Download Image", "Switch", "Clipboard", "Save to Folder", "Classic Mode", "Night Mode", "Auto-Refresh"};
    public static final String[] shortcutHints = {"0.Input URL", "1.New-Tab", "2.Bookmarks", "3.Switch-Tab", "4.Add Bookmark", "5.Close-Other Tab(s)", "6.Close-Current Tab", "7.Open Read/Link", "8.Copy", "9.Page Up/Down", "*.Toggle Image(s)", "#.Toggle Fullscreen"};
    public static final String[] commandLabels = {"Menu", "Cancel", "Save", "Forward", "Back", "Ok", "Back", "Select", "Clear", "Paste", "Input History", "Delete All", "Edit", "Copy", "Delete"};
    public static final String[] loadingMessages = {"Connecting to Network ", "Recieving Data ", "Download Image ", "Open Page ", "Refresh", "Page Cache "};
    public static final String[] settingsLabels = {"Font Size", "Small", "Medium", "Large", "No Image", "Micro", "Low", "Normal", "High", "Monternet", "Direct Internet", "Close", "Open", "Image Quality", "Network", "Page Segments", "Pre-Load", "Full Screen", "", "", "User-Agent", "WAP Access via Server", "", "None", "None", "", "BG Light Setting", "None"};
    public static final String[] helpTexts = {"Home", "Context Menu", "Move", "Swich Tab", "Scroll Up", "Ok", "Scroll Down", "Back", "Down", "Forward", "Refresh", "Shortcut Keys", "New Features", "Shortcuts", "Permissions", "Contact", "Version ", "Speed Browsing Experience", "Browsing speed up to 30%.", "Layout Optimization", "Enhanced effects in Page Layouts and Fonts.", "Flow Stats", "Boost Page Cache/Compression", "RAM Optimization", "Smart Memory Management to support more Tabs.", "1.Multi-Tab: ", "Go to program list, Open ", "\"Skylark\"", " Select", "\"Permissions\" \"Internet Access\"", "set to ", "\"Ask Once\"", " and Start.", "URL: ", "Forum: ", "Phone: 555-0100", "Mail: support@skylark.example", "Back", "Help"};
    public static final String[] dialogTexts = {"Switch APN", "Reset", "Input URL", "Search", "Select", "Loading..", "History", "Ok", "File Upload Unavailable!", "Trafic Stats:", "Image", "Switch", "Failed", "Clipboard is Empty!", "Image Size:", "Ok", "Notice", "一", "Two", "ed to No Image", "ed to Normal", "Page Properties", "Done!", "Failed!", "No Data!", "Page URL: ", "Image URL: ", "URL: ", "Page Title: ", "", "", "", "Download", "Page Cache", "Input History", "Access History", "Traffic", "COOKIES", "Cleared!", "", "Error", "Photo", "Fit to Screen", " File Name", "", "", "", "Cancel", " Use Built-in Browser to Download.", " Tips", " Auto-Exit SKYLARK when Buil-in Browser in use.", " View File Contents", "Page does not support Auto-Refresh!", "Input auto-refresh interval (seconds)", "Auto-Refresh Interval: 30-999sec.", "Saved", "Tip: If Network Fails. Clear Data, Check APN and Restart.", "Tip: Internet Time-out, Close some Tabs, or Restart SKYLARK."};
    public static final String[] nextLabels = {"Next", "[Next]", "Next", "[Next]", "Next|", ">>Next", ">>Next|", "Next", "[Next]", "[->>]", ">>", "[>>]", ">", "[>]", "Next Chapter", "[Next Chapter]", "Next Chapter", "[Next]", "Next Section", "[Next Section]"};
    public static final String[] bookmarkLabels = {"Bookmarks", "Menu", "Back", "", "", "Add Bookmark", "New Folder", "Settings", "Edit", "Delete", "Delete All", "", "", "Title", "Path", "Save", "Edit", "Relocate", "Ok", "Directory", "", "Sync Bookmarks", "Move Up", "Previous"};
    public static final String[] progressMessages = {"", "Checking Network", "Loading Homepage ", "Cancel", "Loaded", "Checking Device Fonts..."};
    public static Launcher launcher;

    public WebClient() {
        instance = this;
    }

    // On the first call builds the progress canvas and main screen; after a pause restores the shown screen.
    public void showScreen() {
        if (this.firstRun) {
            this.firstRun = false;
            try {
                // The display must be set first because the ProgressCanvas constructor puts itself
                // on it at once.
                WebClient.display = Display.getDisplay(this);
                // The canvas is on screen and animating while Util.init and the main screen setup
                // run.
                this.canvas = new ProgressCanvas();
                Util.init();
                final boolean startupFlag;
                // Chooses stage 1 when the startup flag is on or no start pages are counted, and
                // stage 2 otherwise; the same flag is then passed to MainScreen.start.
                if ((startupFlag = Util.isEnabled(MainScreen.startupFlag)) || Util.startPageCount() <= 0) {
                    this.canvas.setStage(1);
                }
                else {
                    this.canvas.setStage(2);
                }
                (WebClient.mainScreen = new MainScreen(this)).start(startupFlag);
            }
            catch (Throwable t) {
                // Any failure during start-up falls back to showing the main screen.
                WebClient.display.setCurrent(WebClient.mainScreen);
            }
        }
        if (this.paused) {
            // Once the progress canvas has finished, the displayable that was current is shown
            // again; if it is missing or is a ProgressCanvas, the main screen is shown instead.
            if (this.useMainScreen) {
                if (WebClient.display.getCurrent() != null && !(WebClient.display.getCurrent() instanceof ProgressCanvas)) {
                    WebClient.display.setCurrent(WebClient.display.getCurrent());
                }
                else {
                    WebClient.display.setCurrent(WebClient.mainScreen);
                }
            }
            else if (this.canvas != null) {
                // The progress canvas is still running, so it is shown again.
                WebClient.display.setCurrent(this.canvas);
            }
        }
        this.paused = false;
    }

    public void onReady() {
    }

    protected void pauseApp() {
        this.paused = true;
    }

    protected void destroyApp(final boolean unconditional) {
        MainScreen.shutdown();
    }

    /**
     * Runs at first start and again on each resume after pauseApp, each time creating a new
     * Launcher.
     */
    public void startApp() {
        WebClient.launcher = new Launcher(this);
    }
}
