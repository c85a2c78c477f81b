package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameModel;
import unnamed.LicenseListener;
import unnamed.SubscriptionCanvas;

/**
 * The MIDlet. Every start goes through the licence check, which calls startGame back.
 */
public final class MonkeyApp extends MIDlet implements LicenseListener {

    private GameModel model;
    private boolean ended;

    /**
     * Every start, including a resume after pauseApp, goes through the licence check first; the
     * game is only built or shown from startGame.
     */
    protected final void startApp() {
        SubscriptionCanvas.start2(this, this);
    }

    public final synchronized void startGame(boolean resumed) {
        // Only the first call builds the model. Later calls only bring it back to the screen.
        if(model == null) {
            GameModel.create(this);
            model = GameModel.getInstance();
            model.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(model);
            model.reset();
            model.start();
            return;
        }
        Display display = Display.getDisplay(this);
        if(display.getCurrent() != model) {
            display.setCurrent(model);
        } else {
            // Already current: showNotify resumes the model, as the host does for a new one.
            model.showNotify();
        }
    }

    protected final void pauseApp() {
        if(model != null) {
            model.pauseGame();
        }
    }

    protected final synchronized void destroyApp(boolean unconditional) {
        ended = true;
        if(model != null) {
            model.stop();
            // Clearing model lets pauseApp ignore calls after the end.
            model = null;
        }
        SubscriptionCanvas.reset();
    }

    /**
     * Also called by the frame loop once the game stops running, so it ends the MIDlet only once.
     */
    public final void exitApplication() {
        // Read before destroyApp sets ended, so only the first caller reaches notifyDestroyed.
        boolean wasEnded = ended;
        destroyApp(true);
        if(!wasEnded) {
            notifyDestroyed();
        }
    }
}
