/**
 * One browser tab: its page and the loader that fills it. Its state is 0 (stopped), 1 (loading),
 * 2 (done) or 3 (failed).
 */
public final class Tab
{
    final PageState page = new PageState();
    PageLoader loader = null;
    int state = 0;
    
    /**
     * Records the state and repaints the main screen. While the progress screen still runs and this
     * is the tab shown, a stop moves it to stage 3 and the end of a load, done or failed, to stage 4.
     */
    public final void setState(final int state) {
        this.state = state;
        final ProgressCanvas canvas = WebClient.instance.canvas;
        if (canvas != null && WebClient.mainScreen.currentTab() == this) {
            if (state == 0) {
                canvas.setStage(3);
            }
            else if (state != 1) {
                canvas.setStage(4);
            }
        }
        WebClient.mainScreen.repaint();
    }
    
    /**
     * Gives the int[] that page.pushObject pushed for id, or null. The stack fills upwards, so the
     * scan from the top finds the newest first; free slots hold no value.
     */
    public static final int[] lookup(final PageState page, final short id) {
        for (int i = page.stackIds.length - 1; i >= 0; --i) {
            if (page.stackIds[i] == id && page.stackValues[i] != null) {
                return (int[])page.stackValues[i];
            }
        }
        return null;
    }
}
