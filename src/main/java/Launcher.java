/**
 * Runs a Launchable on a thread of its own, so that the caller, such as startApp, returns at once.
 */
public final class Launcher implements Runnable
{
    private final Launchable launchable;
    
    public Launcher(final Launchable launchable) {
        this.launchable = launchable;
        new Thread(this).start();
    }
    
    public final void run() {
        this.launchable.showScreen();
        this.launchable.onReady();
    }
}
