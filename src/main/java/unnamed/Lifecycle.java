package unnamed;

// what the MIDlet drives: start, frame timer and stop
public interface Lifecycle {

    /**
     * MonkeyApp calls this before startTimer, and only on the first start.
     */
    void startGame();

    void startTimer();

    void stop();
}
