package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The front end's state machine, read from /flow.bin: per state its layout, a timer and the
 * bindings of keys and codes to actions. Actions 0-4 are its own; the others go to the screen's
 * onButton.
 */
final class Controller {

    int state;
    int previousState;
    int phase;
    int nextDelay;
    BaseScreen screen;
    Settings screenView;
    // Per state: layout id (-1 none), timer in ms (0 none), and the bindings: key, action, param.
    private byte[] layouts;
    private short[] delays;
    private byte[][] keys;
    private byte[][] actions;
    private short[][] params;
    private int returnState = -1;
    private int queued = -1;
    private int time;
    private int lastBits;
    private boolean switching;

    /**
     * /flow.bin holds a state count byte, then per state a layout byte, a timer short, a binding
     * count byte and that many key byte, action byte and param short triples.
     */
    Controller(DataInputStream in, Settings view) {
        screenView = view;
        try {
            int count = in.readUnsignedByte();
            layouts = new byte[count];
            delays = new short[count];
            keys = new byte[count][];
            actions = new byte[count][];
            params = new short[count][];
            for(int s = 0; s < count; s++) {
                layouts[s] = in.readByte();
                delays[s] = in.readShort();
                int n = in.readUnsignedByte();
                keys[s] = new byte[n];
                actions[s] = new byte[n];
                params[s] = new short[n];
                for(int i = 0; i < n; i++) {
                    keys[s][i] = in.readByte();
                    actions[s][i] = in.readByte();
                    params[s][i] = in.readShort();
                }
            }
            in.close();
        } catch(IOException e) {
        }
    }

    /**
     * Forgets the old screen's state machine on a screen switch.
     */
    public final void clear() {
        returnState = -1;
        queued = -1;
        nextDelay = 0;
        switching = false;
    }

    /**
     * Makes index the state, without entering it (enterState does).
     */
    public final void setIndex(int index) {
        previousState = state;
        state = index;
    }

    /**
     * Enters state slot: its layout, timer and selection start afresh and the screen is told.
     */
    public final void enterState(int slot) {
        phase = 0;
        time = 0;
        screenView.current = layouts[slot];
        screenView.resetInput();
        // Without a screen the state is entered but nothing is told.
        if(screen != null) {
            screen.onCommand(slot);
        }
    }

    /**
     * Switches to the screen at the next GameModel update; that screen starts in newState.
     */
    public final void switchScreen(int screenIndex, int newState) {
        // Stays set until clear(), and isInputBlocked is true in the meantime.
        switching = true;
        GameModel.setPendingScreen(screenIndex, newState);
    }

    public final void changeState(int newState) {
        // A plain change leaves any modal state behind.
        returnState = -1;
        setIndex(newState);
        enterState(newState);
    }

    /**
     * Enters a modal state; action 2 in it returns to the state it was pushed from.
     */
    public final void pushState(int newState) {
        // Read before changeState, which moves state and clears returnState. Only one level is
        // kept, so a push from a modal state forgets the earlier return.
        int from = state;
        changeState(newState);
        returnState = from;
    }

    /**
     * Queues a code whose binding in the current state is dispatched at the next advance.
     */
    public final void queueCode(int code) {
        queued = code;
    }

    /**
     * The binding of a code (0-31) in the current state, or -1.
     */
    public final int lookupKey(int code) {
        // Codes use keys 32 to 63, apart from the input keys 0-18 and the timer key 19.
        return find(32 + code);
    }

    private int find(int key) {
        byte[] k = keys[state];
        for(int i = 0; i < k.length; i++) {
            if(k[i] == key) {
                return i;
            }
        }
        return -1;
    }

    public final void dispatch(int key) {
        // -1 means the key has no binding, and nothing happens.
        if(key < 0) {
            return;
        }
        // key is a binding index of the current state, as find and lookupKey return.
        run(actions[state][key], params[state][key]);
    }

    private void run(int action, int param) {
        switch(action) {
        case 0:
            break;

        case 1: {
            // The selected item of the state's layout.
            int e = screenView.getSelected();
            if(e >= 0) {
                run(screenView.getAction(e), screenView.getParam(e));
            }
            break;
        }

        case 2:
            if(returnState != -1) {
                // Going back keeps phase and time. onAfterAction doesn't run again, a timer that
                // already fired stays quiet, and onCommand isn't called.
                int modal = state;
                state = returnState;
                previousState = modal;
                returnState = -1;
                screenView.current = layouts[state];
                screenView.resetInput();
                break;
            }
            // Outside a modal state, action 2 is a plain change to the state in param.
            changeState(param);
            break;

        case 3:
            screen.scene.onDeactivate();
            break;

        case 4:
            pushState(param);
            break;

        default:
            screen.onButton(action, (short)param);
            break;
        }
    }

    /**
     * One tick: the first after entering a state settles it (onAfterAction), then the timer and the
     * queued code.
     */
    public final void advance(int ms) {
        if(nextDelay > 0) {
            nextDelay--;
        }
        if(phase == 0) {
            phase = 1;
            // The settling tick skips the queued code and the timer; both start on the following
            // tick.
            screen.onAfterAction(state);
            return;
        }
        screen.applyQueued();
        if(queued != -1) {
            int code = queued;
            // Cleared before the dispatch, so an action that queues a new code keeps it for the
            // next tick.
            queued = -1;
            dispatch(lookupKey(code));
        }
        int delay = delays[state];
        // The time < delay test lets the timer fire once per entered state; enterState sets time
        // back to 0.
        if(delay > 0 && time < delay && (time += ms) >= delay) {
            dispatch(find(19));
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int w, int h) {
        if(screenView.current >= 0) {
            screenView.drawLayout(g, screenView.current, x, y, x + w, y + h, Settings.selectedItem, true);
        }
    }

    /**
     * Bits 0-16 are the keys GameModel collects; the soft keys come from the soft bits (1 left,
     * 2 right) as keys 17 and 18. The first newly pressed key with a binding is dispatched; in a
     * state without menu items a pressed key without one shows the screen's hint (the soft keys).
     */
    public final void handleInput(int type, int[] bits) {
        // Mask 131071 keeps bits 0-16, and the soft bits move to 17 and 18. For example, bits[0] =
        // 2 gives 1 << 18.
        int now = bits[1] & 131071 | (bits[0] & 3) << 17;
        int pressed = now & ~lastBits;
        lastBits = now;
        // lastBits is updated even when this returns, so a key held through the settling tick
        // doesn't fire afterwards.
        if(pressed == 0 || phase == 0) {
            return;
        }
        // The lowest set bit is tried first, and at most one key is dispatched per call.
        for(int n = 0; n < 19; n++) {
            if((pressed & 1 << n) != 0) {
                int key = find(n);
                if(key != -1) {
                    dispatch(key);
                    return;
                }
            }
        }
        if(screenView.getSelected() == -1 && !screen.isHintActive()) {
            screen.showHint();
        }
    }

    public final boolean isBusy() {
        return switching;
    }

    public final boolean isReady() {
        return phase == 1;
    }

    public final boolean isInputBlocked() {
        return switching || nextDelay > 0 || GameModel.isSlotInteractive();
    }

    public final boolean isPaused() {
        return screen != null && screen.scene.isHidden();
    }

    /**
     * The hint has run its time: the screen is drawn afresh with plain soft keys.
     */
    public final void onHintExpired() {
        screenView.markDirty();
    }
}
