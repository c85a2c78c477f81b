package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays a SpriteFrames frame part by part: each part is one step of the animation.
 */
final class Effect {

    // How long each part shows, in ms.
    static final int stepTime = 100;

    int id = -1;
    int value;
    private int flags;
    private int time;
    private boolean playing;

    /**
     * Flag 4 loops the frame's parts; without it the effect ends on its last part.
     */
    public final void start(int frame, int flags) {
        id = frame;
        value = 0;
        this.flags = flags;
        time = 0;
        playing = true;
    }

    public final void update(int ms) {
        if(!playing) {
            return;
        }
        time += ms;
        // A long tick moves several parts: 250 ms from part 0 shows part 2 with 50 ms carried
        // over.
        while(time >= stepTime) {
            time -= stepTime;
            if(value + 1 < SpriteFrames.getPartCount(id)) {
                value++;
            } else if((flags & 4) != 0) {
                value = 0;
            } else {
                // A finished effect stays on its last part, and draw still paints it.
                playing = false;
                return;
            }
        }
    }

    public final boolean isPlaying() {
        return playing;
    }

    public final void draw(Graphics g, int x, int y) {
        SpriteFrames.paintFrame(g, id, value, x, y);
    }
}
