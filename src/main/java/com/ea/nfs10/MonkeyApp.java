package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.RaceScreen;

// the game's MIDlet: creates the RaceScreen once and hands it the display
public class MonkeyApp extends MIDlet {

    protected void startApp() {
        // startApp runs again after each pause. Only the first call builds the screen and starts
        // the game and timer; later calls just re-show it.
        if (RaceScreen.getInstance() == null) {
            RaceScreen.create(this);
            RaceScreen screen = RaceScreen.getInstance();
            Display.getDisplay(this).setCurrent(screen);
            screen.startGame();
            screen.startTimer();
        } else
            RaceScreen.getInstance().showNotify();
    }

    protected void pauseApp() {
        if (RaceScreen.getInstance() != null)
            RaceScreen.getInstance().pause();
    }

    protected void destroyApp(boolean unconditional) {
        if (RaceScreen.getInstance() != null)
            RaceScreen.getInstance().stop();
    }

    // the game has deactivated itself: save and end
    public void exit() {
        // The screen is stopped before notifyDestroyed ends the MIDlet.
        destroyApp(true);
        notifyDestroyed();
    }
}
