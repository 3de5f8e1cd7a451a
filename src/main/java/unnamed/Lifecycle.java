package unnamed;

// what the MIDlet drives: start, frame timer and stop
public interface Lifecycle {

    void startRace();

    void startTimer();

    void stop();
}
