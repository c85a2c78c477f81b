package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Races started the way the map starts them (select, then startEventRace); the frame loop switches
 * to the race screen, then the test holds it (pauseGame) and drives GameModel.update with long
 * ticks itself.
 */
public class RaceTest {

    // Keys: '2' accelerate, '4' left, '6' right, '5' fire.
    private static final int UP = 50;
    private static final int LEFT = 52;
    private static final int RIGHT = 54;
    private static final int FIRE = 53;
    private static final int DOWN = 56;
    private static final int PAUSE = -7;

    private static CommandHandler start(GameModel game, int event) throws Exception {
        for(int i = 0; i < 200 && game.getScene() == null; i++) {
            Thread.sleep(25);
        }
        game.pauseGame();
        Thread.sleep(100);
        game.setCurrentUnit(0);
        game.select(3, event);
        game.startEventRace(event);
        game.resumeGame();
        for(int i = 0; i < 200 && !(game.getScene() instanceof CommandHandler); i++) {
            Thread.sleep(25);
        }
        game.pauseGame();
        Thread.sleep(100);
        assertTrue(game.getScene() instanceof CommandHandler);
        CommandHandler race = (CommandHandler)game.getScene();
        // Accelerate held through the start until the race is on.
        game.keyPressed(UP);
        run(game, race, 32, 100);
        assertEquals(32, race.controller.state);
        return race;
    }

    /** Continue on the results: back to the map, and the frame loop runs again. */
    private static void continueToMap(GameModel game) {
        game.update(200);
        game.keyPressed(FIRE);
        game.update(200);
        game.keyReleased(FIRE);
        game.update(200);
        game.resumeGame();
    }

    private static void press(GameModel game, int key) {
        game.keyPressed(key);
        game.update(200);
        game.keyReleased(key);
        game.update(200);
    }

    /** Pause, then Quit, the third item: back to the map. */
    private static void quit(GameModel game) throws Exception {
        press(game, PAUSE);
        press(game, DOWN);
        press(game, DOWN);
        press(game, FIRE);
        game.resumeGame();
        for(int i = 0; i < 200 && !(game.getScene() instanceof PlayScreen); i++) {
            Thread.sleep(25);
        }
    }

    private static void run(GameModel game, CommandHandler race, int state, int ticks) {
        for(int i = 0; i < ticks && race.controller.state != state; i++) {
            game.update(200);
        }
    }

    @Test
    public void raceFromTheMapFinishesAndTheWinIsKept() throws Exception {
        GameModel game = Host.game();
        CommandHandler race = start(game, 0);
        Unit player = race.getFocus();
        run(game, race, 33, 3000);
        game.keyReleased(UP);
        // Finished first: the results show the time, and the event keeps its stars and unlock.
        assertEquals(33, race.controller.state);
        assertEquals(0, race.getOutcome());
        assertTrue(player.getRaceTime() > 20000);
        assertTrue(player.isFinished());
        assertTrue(game.buildLabel(28, new Text(8)).toString().indexOf(':') > 0);
        assertTrue(CommandHandler.labels[0].toString().startsWith("1/"));
        assertEquals(3, GameModel.getStars(0));
        assertTrue(game.isUnlocked(0));
        assertTrue(game.isUnitAvailable(1));
        // What a restart reads: the saved record ends with the stars, one per event, then a flag,
        // after the unlock mask.
        RecordStore rs = RecordStore.openRecordStore("nfs12dat_3D", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        int stars = saved.length - 1 - saved[4];
        assertEquals(3, saved[stars]);
        assertTrue((saved[stars - 1] & 1) != 0);
        // Continue goes back to the map.
        continueToMap(game);
        assertTrue(game.getScene() instanceof PlayScreen);
    }

    @Test
    public void steeringStaysOnTheRoadAndAWreckEndsTheRace() throws Exception {
        GameModel game = Host.game();
        CommandHandler race = start(game, 0);
        Unit player = race.getFocus();
        int lateral = player.getLateral();
        game.keyPressed(RIGHT);
        run(game, race, -1, 10);
        assertTrue(player.getLateral() > lateral);
        run(game, race, -1, 30);
        assertEquals(CommandHandler.limitFar, player.getLateral());
        game.keyReleased(RIGHT);
        game.keyPressed(LEFT);
        run(game, race, -1, 60);
        game.keyReleased(LEFT);
        assertEquals(-CommandHandler.limitFar, player.getLateral());
        // A heavy crash, doubled: the player is wrecked, the handler hears it and the race is lost.
        player.startPulse(1, true);
        game.update(200);
        game.update(200);
        game.keyReleased(UP);
        assertTrue(player.wrecked);
        assertEquals(33, race.controller.state);
        assertEquals(1, race.getOutcome());
        assertFalse(player.getHealthLeft() > 0);
        continueToMap(game);
    }

    @Test
    public void aRivalKeepsItsOvertakingSideWhenBothSidesLeaveTheLane() throws Exception {
        GameModel game = Host.game();
        CommandHandler race = start(game, 0);
        game.keyReleased(UP);
        game.update(200);
        Unit rival = null;
        Unit ahead = null;
        for(Unit u : race.getAllUnits()) {
            if(u != null && u.getKind() == 3) {
                ahead = rival;
                rival = u;
            }
        }
        try {
            // The one ahead by 2.5 in the middle, 1.2 wide: passing it on either side leaves the
            // lane. The rival, 0.5 left of it, chooses the left and keeps it.
            ahead.setTarget(rival.getPosition() + 163840, 0);
            rival.setTarget(rival.getPosition(), -32768);
            set(ahead, "bodyWidth", 78643);
            set(ahead, "spin", 0);
            set(rival, "primaryTarget", ahead);
            set(rival, "secondTarget", null);
            set(rival, "overtakeSide", 0);
            Method steer = Unit.class.getDeclaredMethod("computeSteer");
            steer.setAccessible(true);
            assertTrue((Integer)steer.invoke(rival) < -52428);
            assertEquals(1, get(rival, "overtakeSide"));
        } finally {
            quit(game);
        }
    }

    private static void set(Unit u, String name, Object value) throws Exception {
        Field f = Unit.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(u, value);
    }

    private static Object get(Unit u, String name) throws Exception {
        Field f = Unit.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(u);
    }

    @Test
    public void aWreckedPoliceCarIsLeftUntilItIsFourBehindThePlayer() throws Exception {
        GameModel game = Host.game();
        CommandHandler race = start(game, game.eventLinkBase(0));
        game.keyReleased(UP);
        Unit player = race.getFocus();
        Unit police = null;
        for(Unit u : race.getAllUnits()) {
            if(u != null && u.getKind() == 4) {
                police = u;
            }
        }
        try {
            // Wrecked (state 9) two behind the player, on the other side of the road.
            police.setState((short)9);
            police.setTarget(player.getPosition() - 131072, -player.getLateral());
            game.update(200);
            assertEquals(9, police.getState());
            police.setTarget(player.getPosition() - 393216, -player.getLateral());
            game.update(200);
            assertEquals(10, police.getState());
        } finally {
            quit(game);
        }
    }

    @Test
    public void pauseHoldsTheRaceShowsItsHelpAndQuitLeavesItUnscored() throws Exception {
        GameModel game = Host.game();
        // The first ring event of node 0, a pursuit (class 1): the police, no rivals.
        int event = game.eventLinkBase(0);
        CommandHandler race = start(game, event);
        game.keyReleased(UP);
        Unit player = race.getFocus();
        game.update(200);
        press(game, PAUSE);
        assertEquals(35, race.controller.state);
        int at = player.getPosition();
        // Help, the second item: the two general pages, then the page of the event's class.
        press(game, DOWN);
        press(game, FIRE);
        assertEquals(36, race.controller.state);
        assertEquals("1/3", game.buildLabel(4, new Text(8)).toString());
        press(game, RIGHT);
        press(game, RIGHT);
        assertEquals("3/3", game.buildLabel(4, new Text(8)).toString());
        assertEquals(TextFactory.string(316), game.buildLabel(57, new Text(8)).toString());
        assertEquals(at, player.getPosition());
        // Back to the pause, and Resume goes on with the race where it was.
        press(game, PAUSE);
        assertEquals(35, race.controller.state);
        press(game, PAUSE);
        assertEquals(32, race.controller.state);
        game.keyPressed(UP);
        run(game, race, -1, 5);
        assertTrue(player.getPosition() > at);
        game.keyReleased(UP);
        // Quit, the third item: back to the map with nothing scored.
        quit(game);
        assertTrue(game.getScene() instanceof PlayScreen);
        assertEquals(0, GameModel.getStars(event));
        assertFalse(game.isUnlocked(event));
    }
}
