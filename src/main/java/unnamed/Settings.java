package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The screen layouts, read from /layouts2.bin.
 */
final class Settings {

    static int selectedItem = -1;

    Settings(DataInputStream in, App texts) {
    }

    final void setScene(BaseScreen scene) {
    }

    final void drawSprite(Graphics g, int layout, int x1, int y1, int x2, int y2, int arg, boolean flag) {
    }

    final void drawText(Text text, int anchor, int x, int y, int right) {
    }

    final void loadSprite(short id) {
    }

    final void unloadSprite(short id) {
    }

    final void setBlocking(boolean blocking) {
    }

    final void resetInput() {
    }

    final void processInput(int type, int[] bits) {
    }

    final void markDirty() {
    }
}
