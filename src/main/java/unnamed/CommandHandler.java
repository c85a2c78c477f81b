package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race screen: runs the units of an event on its Track, and handles the race scripts.
 */
final class CommandHandler extends BaseScreen {

    static int centerX;
    static int deadZone;
    static int spread;
    static int limitFar;
    static int lateralLimit;
    static int turnFactor;
    static boolean allowElapsed;
    static int phase;
    static int countdown;
    static int difficulty;
    static int currentIndex;
    static Text[] labels = {new Text("")};
    static int visibleCount;

    GameModel target;
    int focusState;
    CommandHandler messages = this;
    int trackStore;
    Stage stage = new Stage();
    int steerInput;
    int steerLimit;
    int pitchInput;
    boolean holdGrip;
    int effectTime;
    int unitCount;
    private Track track;
    private Unit[] units = new Unit[0];

    static final class Stage {
        int code;
    }

    CommandHandler(GameModel scene, App menu, Controller controller, Settings resources) {
        super(scene, menu, controller, resources);
        target = scene;
    }

    static int getMode() {
        return GameModel.getInstance().getMode();
    }

    static void resetLevel() {
    }

    final byte getDifficulty() {
        return (byte)difficulty;
    }

    final void post(int slot, int message) {
    }

    final int lookupSlot(int store) {
        return 0;
    }

    final Track allocTrack() {
        if(track == null) {
            track = new Track();
        }
        return track;
    }

    final Unit getFocus() {
        return null;
    }

    final Unit spawn(Unit owner, int kind) {
        return null;
    }

    final Unit[] getAllUnits() {
        return units;
    }

    final void addRacer() {
    }

    final void removeRacer() {
    }

    final void addTraffic() {
    }

    final void removeTraffic() {
    }

    final void addPickup() {
    }

    final void removePickup() {
    }

    final int getRoadAngle() {
        return 0;
    }

    final int getStageFlags() {
        return 0;
    }

    final boolean canAdvance() {
        return true;
    }

    final boolean isBlocked() {
        return false;
    }

    final void advance() {
    }

    final void onPlayerWrecked() {
    }

    final void onChaseEnded() {
    }

    final void onObstacleHit() {
    }

    final void registerWreck(Unit unit) {
    }

    final void releaseHold(Unit unit) {
    }

    final void dropHold(Unit unit) {
    }

    final void onRelease(Unit unit) {
    }

    final void applyPickup() {
    }

    final void awardBonus(int amount) {
    }

    final void setMuted(boolean muted) {
    }

    final boolean isHeld(int key) {
        return false;
    }

    final void handleCommand(int code, ScriptPlayer player) {
    }

    final void onScriptFinished() {
    }

    public final void paint(Graphics g) {
    }
}
