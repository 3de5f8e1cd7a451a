package unnamed;

import java.util.TimerTask;

// drives RaceScreen.update every tick of the timer and asks for a repaint; ends the MIDlet once the game deactivates
public final class FrameTask extends TimerTask {

    private final RaceScreen screen;
    private long last;

    public FrameTask(RaceScreen screen) {
        this.screen = screen;
    }

    public void run() {
        long now = System.currentTimeMillis();
        // Once the game is inactive, the task cancels itself and exits the MIDlet, so no further
        // update runs.
        if (!RaceScreen.isActive(screen)) {
            cancel();
            RaceScreen.getApp(screen).exit();
            return;
        }
        if (RaceScreen.isPaused(screen)) {
            // While paused, last keeps moving, so resuming does not produce one huge delta.
            last = now;
            return;
        }
        // The first tick has a delta of 0.
        int delta = last == 0 ? 0 : (int) (now - last);
        last = now;
        screen.update(delta);
        // At most one repaint is queued at a time.
        if (!RaceScreen.isRepaintQueued()) {
            RaceScreen.queueRepaint();
            screen.repaint();
        }
    }
}
