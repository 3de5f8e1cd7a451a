package unnamed;

import javax.microedition.lcdui.Graphics;

// a screen run by the state machine; RaceScreen and the engine call these, with neutral defaults
abstract class BaseScreen
{
    protected final RaceScreen app;
    protected final TextSource strings;
    protected final StateMachine stateMachine;
    protected final InputListener inputListener;

    protected BaseScreen(RaceScreen app, TextSource strings, StateMachine stateMachine, InputListener inputListener)
    {
        this.app = app;
        this.strings = strings;
        this.stateMachine = stateMachine;
        this.inputListener = inputListener;
    }

    // ── Lifecycle (RaceScreen) ──
    public abstract void tick(int timeDelta);

    public void resetLoadStage()
    {
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    public void releaseResources()
    {
    }

    public void paintScene(Graphics graphics)
    {
        // The state machine paints over the whole screen.
        stateMachine.paint(graphics, 0, 0, app.screenWidth(), app.screenHeight());
    }

    public void setKeys(int unused, int[] keys)
    {
        // Keys are dropped while a transition plays, and their held state is not recorded.
        if (!stateMachine.isBusy())
            stateMachine.handleKeys(0, keys);
    }

    // ── Engine callbacks ──
    // a state was entered
    public void enterState(int state)
    {
    }

    public void keyReleased(int key)
    {
    }

    // a state is shown (entered, or uncovered by a closed dialog)
    public void showState(int state)
    {
    }

    public void handleCommand(int command, short param)
    {
    }

    public TextBuffer buildText(int code)
    {
        // The text goes into the shared buffer from strings.getBuffer, so it is only valid until
        // the next call.
        return app.getMenuText(code, strings.getBuffer());
    }

    // -1 hides or disables the items with this action
    public int canPerformAction(int action)
    {
        // Only -1 hides an item, so 0 keeps every item shown.
        return 0;
    }

    public boolean isAvailable(int condition)
    {
        return true;
    }

    public void paintLayer(Graphics g, int layerId, int x1, int y1, int x2, int y2)
    {
    }

    public void paintOverlay(Graphics g, int overlayId, int x, int y)
    {
    }

    // a transition has ended
    public void endTransition()
    {
    }

    // -5 drops the command
    public int checkCommand(int command)
    {
        // StateMachine only checks for -5, so -3 lets the command run; during a transition it is
        // dropped.
        return stateMachine.isBusy() ? -5 : -3;
    }

    // a command for the soft key, or -2 for the state's own
    public int getSoftKeyAction(int softKey)
    {
        // Any negative value makes StateMachine fall back to the focused button or the back
        // command.
        return -2;
    }

    public boolean isMessageActive()
    {
        return false;
    }

    // a dialog that closes by itself was opened
    public void showMessage()
    {
    }
}
