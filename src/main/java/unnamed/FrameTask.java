package unnamed;

import java.util.TimerTask;

/**
 * The frame loop that GameModel.start() schedules: updates the model with the elapsed time and
 * asks for a repaint unless one is pending. Once the model stops running, it ends the MIDlet.
 */
final class FrameTask extends TimerTask {

    private final GameModel model;
    private long last;

    FrameTask(GameModel model) {
        this.model = model;
        last = System.currentTimeMillis();
    }

    public final void run() {
        if(!GameModel.runningOf(model)) {
            // Cancelled first, so the timer runs no more frames during exit.
            cancel();
            GameModel.appOf(model).exitApplication();
            return;
        }
        long now = System.currentTimeMillis();
        // last moves on while hidden too, so the hidden time is never passed to update.
        int elapsed = (int)(now - last);
        last = now;
        if(GameModel.hiddenOf(model)) {
            return;
        }
        model.update(elapsed);
        if(!GameModel.isRepaintPending() && GameModel.markRepaintPending()) {
            model.repaint();
        }
    }
}
