package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The front end's state machine, read from /flow.bin.
 */
final class Controller {

    int state;
    int previousState;
    int phase;
    int nextDelay;
    BaseScreen screen;
    Settings screenView;

    Controller(DataInputStream in, Settings view) {
        screenView = view;
    }

    final void clear() {
    }

    final void setIndex(int index) {
    }

    final void setSlot(int slot) {
    }

    final void setAction(int screenIndex, int newState) {
    }

    final void changeState(int newState) {
        state = newState;
    }

    final void pushState(int newState) {
    }

    final void queueState(int newState) {
    }

    final int lookupKey(int key) {
        return -1;
    }

    final void dispatch(int key) {
    }

    final void advance(int ms) {
    }

    final void drawFrame(Graphics g, int x, int y, int w, int h) {
    }

    final void handleInput(int type, int[] bits) {
    }

    final boolean isBusy() {
        return false;
    }

    final boolean isReady() {
        return true;
    }

    final boolean isInputBlocked() {
        return false;
    }

    final boolean isPaused() {
        return false;
    }

    final void onHintExpired() {
    }
}
