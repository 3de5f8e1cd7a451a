/*
 * Reads a table of transitions and states, then runs the states as a stack of at most eight rows:
 * the top is the current state, and any dialogs sit above a base state. update advances the state
 * timer and any transition, delivers the deferred showState once no transition runs, and follows
 * timeouts. handleKeys turns new presses into commands from the top state's items. paint draws a
 * backdrop sprite, then items from the base state up, all through callbacks on screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// runs the state table (resource 41): a stack of states whose items are drawn, and whose keys and buttons run commands
public final class StateMachine {

    // state flags
    private static final int DIALOG = 1, NO_BACKDROP = 2;
    // item types
    private static final int TEXT = 0, CODE = 1, BOX = 2, LAYER = 3, OVERLAY = 4, BUTTON = 5, KEY = 6;
    // item columns
    private static final int TYPE = 0, X = 1, Y = 2, W = 3, H = 4, ANCHOR = 5, FONT = 6, ID = 7, CMD = 8, PARAM = 9,
            ACTION = 10, COND = 11, KEYBIT = 12, NEXT = 13;
    // font flags: moved by transitions, button or box text from buildText, title colour
    private static final int ANIM = 16, CODE_LABEL = 32, TITLE = 64;
    // key bits as RaceScreen passes them, soft keys moved to bits 17 and 18
    private static final int FIRE = 4096, UP = 8192, DOWN = 16384, LEFT = 32768, RIGHT = 65536, SOFT_LEFT = 131072,
            SOFT_RIGHT = 262144;
    // colour table ids
    private static final int COLOR_TEXT = 2, COLOR_FOCUS = 3, COLOR_TITLE = 4, COLOR_DISABLED = 5;

    // per state: id, flags, timeout ms, focused button, timeout state, back command, back param
    public short[][] entries;
    /**
     * Per state row, its items of fourteen columns each, in the item column layout above.
     */
    private short[][][] items;
    private short[][] transitions;

    public int currentState = -1;
    /**
     * Receives every callback; initState and any command need it set.
     */
    public BaseScreen screen;
    public boolean mapMode;
    public int stateTimer;
    /**
     * A command handler sets this nonzero to make run close the top dialog after the command; run
     * then clears it.
     */
    public int closeMode;

    private final InputListener listener;
    /**
     * Row indexes into entries, not state ids; depth counts the live levels, so a ninth nested
     * state cannot be pushed.
     */
    private final int[] stack = new int[8];
    private int depth;
    private int shownPending = -1;
    private int transition = -1;
    private int transitionTime;
    private int heldKeys;

    // u8 transitions { u8 id; s16 ms; s16 from; s16 to (percent of the width) }
    // u8 states { s16 id; u8 flags; s16 timeout; s16 timeoutState; s16 backCmd; s16 backParam; u8 items
    //   { u8 type, x, y, w, h (percent), anchor, font; s16 id, cmd, param; u8 action, cond; s8 key bit; s16 next } }
    public StateMachine(DataInputStream in, InputListener listener) {
        this.listener = listener;
        try {
            transitions = new short[in.readUnsignedByte()][4];
            for (int t = 0; t < transitions.length; t++) {
                transitions[t][0] = (short) in.readUnsignedByte();
                for (int c = 1; c < 4; c++)
                    transitions[t][c] = in.readShort();
            }
            int count = in.readUnsignedByte();
            entries = new short[count][7];
            items = new short[count][][];
            for (int s = 0; s < count; s++) {
                short[] e = entries[s];
                e[0] = in.readShort();
                e[1] = (short) in.readUnsignedByte();
                e[2] = in.readShort();
                // Column 3, the focused button, is not in the stream, so each state starts on its
                // first button.
                e[4] = in.readShort();
                e[5] = in.readShort();
                e[6] = in.readShort();
                items[s] = new short[in.readUnsignedByte()][14];
                for (int i = 0; i < items[s].length; i++) {
                    short[] it = items[s][i];
                    for (int c = TYPE; c <= FONT; c++)
                        it[c] = (short) in.readUnsignedByte();
                    for (int c = ID; c <= PARAM; c++)
                        it[c] = in.readShort();
                    it[ACTION] = (short) in.readUnsignedByte();
                    it[COND] = (short) in.readUnsignedByte();
                    it[KEYBIT] = in.readByte();
                    it[NEXT] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            // With no entries, indexOf finds nothing and no state can be entered.
            entries = new short[0][];
        }
    }

    public int indexOf(int stateId) {
        for (int i = 0; i < entries.length; i++)
            if (entries[i][0] == stateId)
                return i;
        return -1;
    }

    public boolean contains(short stateId) {
        for (int i = 0; i < depth; i++)
            if (entries[stack[i]][0] == stateId)
                return true;
        return false;
    }

    /**
     * An unknown id changes nothing. enterState runs at once, but showState waits for the next
     * update.
     */
    private void enter(int stateId) {
        int row = indexOf(stateId);
        if (row < 0)
            return;
        stack[depth++] = row;
        currentState = stateId;
        stateTimer = 0;
        listener.strings.stop();
        if (screen != null)
            screen.enterState(stateId);
        shownPending = stateId;
    }

    /**
     * Empties the stack first, so an unknown id leaves no state at all.
     */
    public void setState(int stateId) {
        depth = 0;
        enter(stateId);
    }

    public void openDialog(int stateId) {
        enter(stateId);
    }

    /**
     * Pops the top only when something lies under it: [A, D1] becomes [A, D2], but [A] becomes [A,
     * D2].
     */
    public void replaceDialog(int stateId) {
        if (depth > 1)
            depth--;
        enter(stateId);
    }

    /**
     * Never removes the last state; the uncovered state gets showState on the next update but no
     * enterState.
     */
    public void closeMessage() {
        if (depth > 1) {
            depth--;
            currentState = entries[stack[depth - 1]][0];
            shownPending = currentState;
        }
    }

    public void reset() {
        depth = 0;
        currentState = -1;
        shownPending = -1;
        transition = -1;
        closeMode = 0;
        heldKeys = 0;
    }

    // puts the first state of a new screen in place; initState then enters it
    public void changeState(int stateId) {
        depth = 0;
        int row = indexOf(stateId);
        if (row >= 0) {
            stack[depth++] = row;
            currentState = stateId;
        }
    }

    public void initState(int stateId) {
        screen.enterState(stateId);
        shownPending = stateId;
    }

    public void queueState(int screenId, int stateId) {
        RaceScreen.setPending(screenId, stateId);
    }

    /**
     * The loop does not stop at a match, so the last row with this id wins; an unknown id leaves
     * any running transition alone.
     */
    public void playTransition(int id) {
        for (int t = 0; t < transitions.length; t++)
            if (transitions[t][0] == id) {
                transition = t;
                transitionTime = 0;
            }
    }

    public boolean isBusy() {
        return transition >= 0;
    }

    public boolean isIdle() {
        return !isBusy();
    }

    /**
     * stateTimer counts even during a transition. The tick that ends a transition delivers a
     * pending showState only on the following tick. A positive timeout replaces the whole stack:
     * with 3000 ms and ticks of 1000 ms, the third tick switches.
     */
    public void update(int dt) {
        stateTimer += dt;
        if (transition >= 0) {
            transitionTime += dt;
            if (transitionTime >= transitions[transition][1]) {
                transition = -1;
                if (screen != null)
                    screen.endTransition();
            }
        } else if (shownPending != -1 && screen != null) {
            int shown = shownPending;
            shownPending = -1;
            screen.showState(shown);
        }
        if (depth > 0) {
            short[] top = entries[stack[depth - 1]];
            if (top[2] > 0 && stateTimer >= top[2])
                setState(top[4]);
        }
    }

    private boolean isShown(short[] item) {
        // An item whose condition and action are both 0 is always shown; otherwise the screen must
        // report the condition available and not answer -1 for the action.
        return (item[COND] == 0 || screen.isAvailable(item[COND]))
                && (item[ACTION] == 0 || screen.canPerformAction(item[ACTION]) != -1);
    }

    private void run(int cmd, int param) {
        // -5 drops the command completely, closeMode handling included; the base screen answers -5
        // during a transition.
        if (screen.checkCommand(cmd) == -5)
            return;
        // Command 2 opens the state named by param as a dialog, 3 closes the top dialog and 0 does
        // nothing; every other command goes to the screen.
        switch (cmd) {
            case 0:
                break;
            case 2:
                openDialog(param);
                break;
            case 3:
                closeMessage();
                break;
            default:
                screen.handleCommand(cmd, (short) param);
                break;
        }
        if (closeMode != 0) {
            closeMode = 0;
            closeMessage();
        }
    }

    private void fire(short[] item) {
        run(item[CMD], item[PARAM]);
        if (item[NEXT] > 0)
            openDialog(item[NEXT]);
    }

    // the buttons of a state that can take the focus, in order
    private int moveFocus(int row, int step) {
        short[][] list = items[row];
        int count = 0;
        for (int i = 0; i < list.length; i++)
            if (list[i][TYPE] == BUTTON)
                count++;
        int focus = entries[row][3];
        // Steps from the stored focus with wrap-around, skipping hidden buttons: three buttons,
        // focus 0, step -1 gives (0 - 1 + 3) % 3 = 2. If no button is shown, count steps return to
        // the start.
        for (int tries = 0; tries < count; tries++) {
            focus = (focus + step + count) % count;
            if (isShown(button(row, focus)))
                break;
        }
        return focus;
    }

    private short[] button(int row, int ordinal) {
        short[][] list = items[row];
        for (int i = 0; i < list.length; i++)
            if (list[i][TYPE] == BUTTON && ordinal-- == 0)
                return list[i];
        return null;
    }

    // keys[0]: soft keys (1 left, 2 right), keys[1]: held key bits; a key acts when it goes down
    public void handleKeys(int unused, int[] keys) {
        // Soft keys move to bits 17 and 18: keys[0] = 1 gives 131072, SOFT_LEFT. hit keeps bits
        // that are down now but were not before; released keeps the reverse.
        int held = (keys[1] & 0x1ffff) | (keys[0] & 3) << 17;
        int hit = held & ~heldKeys;
        int released = heldKeys & ~held;
        heldKeys = held;
        if (screen == null)
            return;
        for (int bit = 1; released != 0; bit <<= 1, released >>>= 1)
            if ((released & 1) != 0)
                screen.keyReleased(bit);
        if (hit == 0 || depth == 0 || isBusy() || screen.isMessageActive())
            return;
        // digits 2, 8, 4, 6 and 5 steer like the arrows and fire
        hit |= ((hit & 4) != 0 ? UP : 0) | ((hit & 256) != 0 ? DOWN : 0) | ((hit & 16) != 0 ? LEFT : 0)
                | ((hit & 64) != 0 ? RIGHT : 0) | ((hit & 32) != 0 ? FIRE : 0);
        int row = stack[depth - 1];
        short[][] list = items[row];
        for (int i = 0; i < list.length; i++) {
            short[] it = list[i];
            // The first KEY or BUTTON item in list order whose key bit was hit takes the press,
            // and nothing else runs.
            if ((it[TYPE] == KEY || it[TYPE] == BUTTON) && it[KEYBIT] >= 0 && (hit & 1 << it[KEYBIT]) != 0 && isShown(it)) {
                fire(it);
                return;
            }
        }
        if ((hit & (UP | DOWN)) != 0) {
            // Up wins when both are hit; focus is stored in the state's entry, so it survives
            // dialogs opening and closing above.
            entries[row][3] = (short) moveFocus(row, (hit & UP) != 0 ? -1 : 1);
        } else if ((hit & (FIRE | SOFT_LEFT)) != 0) {
            // A soft-key action of 0 or more runs in place of the focused button; fire alone
            // always uses the button.
            int soft = (hit & SOFT_LEFT) != 0 ? screen.getSoftKeyAction(0) : -2;
            short[] focused = button(row, entries[row][3]);
            if (soft >= 0)
                run(soft, 0);
            else if (focused != null && isShown(focused))
                fire(focused);
        } else if ((hit & SOFT_RIGHT) != 0) {
            int soft = screen.getSoftKeyAction(1);
            short[] top = entries[row];
            // Falls back to closing a dialog, then to the state's back command and its param when
            // that command is nonzero.
            if (soft >= 0)
                run(soft, 0);
            else if ((top[1] & DIALOG) != 0)
                closeMessage();
            else if (top[5] != 0)
                run(top[5], top[6]);
        }
    }

    // the backdrop, the topmost state that is not a dialog, then the dialogs above it
    public void paint(Graphics g, int x, int y, int w, int h) {
        if (depth == 0 || screen == null)
            return;
        int base = depth - 1;
        // Walks down past dialogs but stops at level 0: [A, B, D] with only D a dialog draws B and
        // D, leaving A unpainted.
        while (base > 0 && (entries[stack[base]][1] & DIALOG) != 0)
            base--;
        if ((entries[stack[base]][1] & NO_BACKDROP) == 0)
            listener.drawSprite(g, mapMode ? 41 : 43, x, y, w, h, 0);
        int shift = 0;
        if (transition >= 0) {
            short[] t = transitions[transition];
            // Linear from the start percent to the end percent over the duration: from -100 to 0
            // over 400 ms, at 200 ms on a 240-pixel screen, gives -50 * 240 / 100 = -120.
            shift = (t[2] + (t[3] - t[2]) * transitionTime / t[1]) * w / 100;
        }
        for (int level = base; level < depth; level++) {
            int row = stack[level];
            short[][] list = items[row];
            int ordinal = 0;
            for (int i = 0; i < list.length; i++) {
                short[] it = list[i];
                // ordinal advances only for buttons, hidden ones included, so it matches button();
                // only the top level shows a focus.
                boolean focused = it[TYPE] == BUTTON && ordinal++ == entries[row][3] && level == depth - 1;
                if (!isShown(it))
                    continue;
                int px = x + it[X] * w / 100 + ((it[FONT] & ANIM) != 0 ? shift : 0);
                int py = y + it[Y] * h / 100;
                int pw = it[W] * w / 100, ph = it[H] * h / 100;
                paintItem(g, it, focused, px, py, pw, ph);
            }
        }
    }

    private void paintItem(Graphics g, short[] it, boolean focused, int px, int py, int pw, int ph) {
        // The low two bits pick one of the four fonts; the TITLE flag picks the colour id.
        Font font = Resources.fonts[it[FONT] & 3];
        TextBuffer text = null;
        int color = (it[FONT] & TITLE) != 0 ? COLOR_TITLE : COLOR_TEXT;
        switch (it[TYPE]) {
            case TEXT:
                text = listener.strings.getText(it[ID]);
                break;
            case CODE:
                text = screen.buildText(it[ID]);
                break;
            case BOX:
                int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
                // The clip is narrowed to the box for the wrapped text and restored afterwards,
                // and the box returns before the shared drawString.
                g.clipRect(px, py, pw, ph);
                Resources.setColor(g, color);
                text = (it[FONT] & CODE_LABEL) != 0 ? screen.buildText(it[ID]) : listener.strings.getText(it[ID]);
                listener.strings.layoutText(text, it[FONT] & 3, pw);
                listener.strings.drawText(it[FONT] & 3, px, py, Graphics.LEFT | Graphics.TOP);
                g.setClip(cx, cy, cw, ch);
                return;
            case LAYER:
                screen.paintLayer(g, it[ID], px, py, px + pw, py + ph);
                return;
            case OVERLAY:
                screen.paintOverlay(g, it[ID], px, py);
                return;
            case BUTTON:
                if (focused) {
                    Resources.setColor(g, COLOR_FOCUS);
                    g.fillRect(px, py, pw, ph);
                }
                text = (it[FONT] & CODE_LABEL) != 0 ? screen.buildText(it[ID]) : listener.strings.getText(it[ID]);
                px += pw / 2;
                py += (ph - font.getHeight()) / 2;
                break;
            case KEY:
                if (it[ID] <= 0)
                    return;
                text = listener.strings.getText(it[ID]);
                if (1 << it[KEYBIT] == FIRE && !listener.enabled)
                    color = COLOR_DISABLED;
                break;
        }
        Resources.setColor(g, color);
        g.setFont(font);
        g.drawString(text.toString(), px, py, it[TYPE] == BUTTON ? Graphics.HCENTER | Graphics.TOP : it[ANCHOR]);
    }
}
