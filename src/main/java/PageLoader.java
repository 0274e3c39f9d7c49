import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Loads one URL over HTTP into its tab's page, on a thread of its own.
 */
public final class PageLoader implements Runnable
{
    private final Tab tab;
    private final String url;
    private HttpConnection connection = null;
    private InputStream input = null;
    private volatile boolean cancelled = false;
    private volatile boolean silent = false;
    
    public PageLoader(final Tab tab, final String url) {
        this.tab = tab;
        this.url = url;
        new Thread(this).start();
    }
    
    public final void run() {
        final PageState page = this.tab.page;
        page.clear(true);
        page.setUrl(this.url);
        // While bit 0x2 is clear, Util.pageStatus reports the page as still being filled.
        page.state &= ~0x2;
        page.output = new DataBuffer();
        this.tab.setState(1);
        int state = 3;
        try {
            synchronized (this) {
                this.connection = (HttpConnection)Connector.open(this.url);
            }
            if (this.cancelled || this.connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            this.input = this.connection.openInputStream();
            final byte[] buffer = new byte[1024];
            int count;
            // The received count moves the end of the page's window until no space remains.
            while (page.remainingSpace() > 0 && (count = this.input.read(buffer, 0, Math.min(buffer.length, page.remainingSpace()))) != -1) {
                page.output.write(buffer, 0, count);
                page.window[1] += count;
            }
            final String type = this.connection.getType();
            if (type != null && type.startsWith("image/")) {
                page.imageData = new Vector();
                page.imageData.addElement(page.output.toByteArray());
            }
            state = 2;
        }
        catch (Exception ex) {}
        this.close();
        // Mode bit 1 makes saveData close the page's streams once they are saved.
        page.mode |= 1;
        page.saveData();
        page.loaded = state == 2;
        page.state |= 0x2;
        if (page.loaded) {
            MainScreen.startupFlag = 0;
        }
        if (!this.silent) {
            this.tab.setState(this.cancelled ? 0 : state);
        }
    }
    
    /**
     * Marks the load as cancelled. closeConnection closes the open connection too, so that a
     * blocked read ends at once; silent ends the load without reporting a state.
     */
    public final synchronized void cancel(final boolean closeConnection, final boolean silent) {
        this.cancelled = true;
        this.silent = silent;
        if (closeConnection) {
            this.close();
        }
    }
    
    private void close() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
            if (this.input != null) {
                this.input.close();
            }
        }
        catch (Exception ex) {}
    }
}
