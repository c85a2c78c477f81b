package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: its life cycle, which GameModel drives, and the callbacks of the flow
 * Controller and the Settings layouts.
 */
abstract class BaseScreen {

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

    public void enter() {
    }

    public void update(int elapsed) {
    }

    public void paint(Graphics g) {
    }

    public void onPointerInput(int type, int[] args) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void release() {
    }

    public void onCommand(int code) {
    }

    public void onAfterAction(int code) {
    }

    public void onButton(int key, short button) {
    }

    public void applyQueued() {
    }

    public int mapKeyCode(int code) {
        return code;
    }

    public int getLeftSoftKey(int code) {
        return code;
    }

    public boolean isHintActive() {
        return false;
    }

    public void showHint() {
    }

    public Text getLabel(int code) {
        return scene.getLabel(code);
    }

    public Text buildLabel(int code, Text text) {
        return scene.buildLabel(code, text);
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
