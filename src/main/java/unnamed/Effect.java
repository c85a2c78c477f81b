package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays a SpriteFrames frame part by part.
 */
final class Effect {

    int id = -1;
    int value;

    final void start(int frame, int flags) {
        id = frame;
        value = 0;
    }

    final void update(int ms) {
    }

    final boolean isPlaying() {
        return false;
    }

    final void draw(Graphics g, int x, int y) {
    }
}
