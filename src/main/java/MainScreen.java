import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The browser's main screen. It holds the open tabs and shows the current one: its URL, its state
 * and its page.
 */
public final class MainScreen extends Canvas
{
    // The record store of the settings: Util.init reads it and shutdown writes it.
    static final String SETTINGS_STORE = "settings";
    // The start-up check setting, on until a page has once loaded.
    public static byte startupFlag = 1;
    // The URLs of the tabs that were open at the last exit, which the next start opens again.
    static Vector startPages = new Vector();
    // [0] is the most bytes one page takes.
    public static int[] bufferLimits = { 262144 };
    // Where a new page's window ends: it starts empty.
    public static int defaultWindowEnd = 0;
    private final WebClient webClient;
    final Vector tabs = new Vector();
    
    public MainScreen(final WebClient webClient) {
        this.webClient = webClient;
    }
    
    /**
     * With checkNetwork, or with no start pages, one tab opens the descriptor's Home-Page; otherwise
     * each start page gets a tab. A tab is listed before its load starts, so that a load that ends
     * at once still finds it.
     */
    public final void start(final boolean checkNetwork) {
        Vector urls = MainScreen.startPages;
        if (checkNetwork || Util.startPageCount() <= 0) {
            urls = new Vector();
            urls.addElement(this.webClient.getAppProperty("Home-Page"));
        }
        for (int i = 0; i < urls.size(); ++i) {
            final Tab tab = new Tab();
            this.tabs.addElement(tab);
            tab.loader = new PageLoader(tab, (String)urls.elementAt(i));
        }
    }
    
    // The tabs stay in the order they were opened, and the first is the one shown.
    public final Tab currentTab() {
        return this.tabs.isEmpty() ? null : (Tab)this.tabs.firstElement();
    }
    
    public final void paint(final Graphics graphics) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        final Font font = Font.getDefaultFont();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0);
        graphics.setFont(font);
        final Tab tab = this.currentTab();
        if (tab == null) {
            return;
        }
        final PageState page = tab.page;
        graphics.drawString(WebClient.dialogTexts[27] + page.url, 2, 0, Graphics.TOP | Graphics.LEFT);
        int y = font.getHeight();
        if (tab.state != 2) {
            graphics.drawString((tab.state == 1) ? WebClient.loadingMessages[1] : (tab.state == 3) ? WebClient.dialogTexts[12] : WebClient.progressMessages[3], 2, y, Graphics.TOP | Graphics.LEFT);
        }
        else if (page.imageData != null) {
            graphics.drawImage(page.getImage(0, null), 2, y, Graphics.TOP | Graphics.LEFT);
        }
        else if (page.savedData != null) {
            final char[][] lines = Util.wrapText(new String(page.savedData), width - 4, font);
            for (int i = 0; i < lines.length && y < height; ++i, y += font.getHeight()) {
                graphics.drawChars(lines[i], 0, lines[i].length, 2, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    // Trims the pages of the other tabs and frees memory, for one that needs more.
    public final void releaseMemory(final PageState keep) {
        for (int i = 0; i < this.tabs.size(); ++i) {
            final Tab tab = (Tab)this.tabs.elementAt(i);
            if (tab.page != keep) {
                tab.page.trimAll();
            }
        }
        Util.freeMemory();
    }
    
    /**
     * Stops the running loads and saves the settings in the record that Util.init reads: the start-up
     * check setting, then the count and the URLs of the open tabs, the next start's start pages.
     */
    public static final void shutdown() {
        if (WebClient.mainScreen != null) {
            final Vector urls = new Vector();
            for (int i = 0; i < WebClient.mainScreen.tabs.size(); ++i) {
                final Tab tab = (Tab)WebClient.mainScreen.tabs.elementAt(i);
                if (tab.loader != null) {
                    tab.loader.cancel(true, true);
                }
                if (tab.page.url != null) {
                    urls.addElement(tab.page.url);
                }
            }
            MainScreen.startPages = urls;
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream output = new DataOutputStream(bytes);
            output.writeByte(MainScreen.startupFlag);
            output.writeShort(MainScreen.startPages.size());
            for (int i = 0; i < MainScreen.startPages.size(); ++i) {
                output.writeUTF((String)MainScreen.startPages.elementAt(i));
            }
            final byte[] record = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(MainScreen.SETTINGS_STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            }
            else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
}
