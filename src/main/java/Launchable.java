/**
 * What a Launcher runs on its own thread: the screen set-up first, then the ready call.
 */
public interface Launchable
{
    void showScreen();
    
    void onReady();
}
