package bridge;

/**
 * What a web page asks of the screen that hosts it: show its title, close the screen.
 */
public interface PageCallback {
    void setTitle(String title);

    void onBack();
}
