package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: its life cycle, which GameModel drives, and the callbacks of the flow
 * Controller and the Settings layouts.
 */
abstract class BaseScreen {

    /**
     * Static, so one value is shared by every screen; it starts at -1.
     */
    static int focusIndex = -1;
    protected GameModel scene;
    protected App menu;
    protected Controller controller;
    protected Settings resources;

    BaseScreen(GameModel scene, App menu, Controller controller, Settings resources) {
        this.scene = scene;
        this.menu = menu;
        this.controller = controller;
        this.resources = resources;
    }

    public abstract void enter();

    public abstract void update(int elapsed);

    public abstract void paint(Graphics g);

    public void onPointerInput(int type, int[] args) {
        // While the controller blocks input, neither the controller nor the Settings layout sees
        // the event.
        if(controller.isInputBlocked()) {
            return;
        }
        // The controller takes the event before the Settings layout does.
        controller.handleInput(type, args);
        resources.processInput(type, args);
    }

    public abstract void pause();

    public void resume() {
    }

    public abstract void release();

    /**
     * Called on entering a state; code is the state.
     */
    public abstract void onCommand(int code);

    /**
     * Called at the first tick after entering a state; code is the state.
     */
    public void onAfterAction(int code) {
    }

    /**
     * An action bound in the state, with its parameter. Action 6 goes to the state in button, 7
     * and 8 turn the help pages on and back.
     */
    public void onButton(int key, short button) {
        if(key == 6) {
            controller.changeState(button);
        } else if(key == 7 || key == 8) {
            // 7 moves one help page forward and 8 one back.
            scene.advanceLabelIndex(key == 7 ? 1 : -1);
        }
    }

    public void applyQueued() {
    }

    /**
     * The right soft key of a state: -1 hides it.
     */
    public int getRightSoftKey(int code) {
        // By default the state's own code is the key; a screen returns -1 to hide it.
        return code;
    }

    /**
     * The left soft key of a state: -1 hides it.
     */
    public int getLeftSoftKey(int code) {
        return code;
    }

    public boolean isHintActive() {
        return false;
    }

    public void showHint() {
    }

    public Text getLabel(int code) {
        // A new Text each call, so a label is rebuilt every time it is asked for.
        return scene.buildLabel(code, menu.newText());
    }

    public void paintLayer(Graphics g, int id, int x, int y) {
    }

    public void paintOverlay(Graphics g, int id, int x1, int y1, int x2, int y2) {
    }

    public boolean canUse(int action) {
        return true;
    }

    public int getActionStatus(int action) {
        return 0;
    }
}
