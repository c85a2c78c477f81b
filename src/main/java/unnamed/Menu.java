package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The "more games" menu.
 */
final class Menu {

    final void add(Object[] row) {
    }

    final void addData(byte[] data) {
    }

    final void reset() {
    }

    final void open(String name) {
    }

    final boolean isOpen() {
        return false;
    }

    final boolean isActive() {
        return false;
    }

    final void update() {
    }

    final void paint(Graphics g) {
    }

    final void onKey(int keyCode) {
    }
}
