package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * The career map (PlayScreen states 22-27) on the shipped career: seven nodes, node k+1 and its
 * ring open once node k is won.
 */
public class CareerTest {

    /**
     * The game is shared by every test, so each starts from the defaults.
     */
    @After
    public void freshCareer() throws Exception {
        GameModel game = Host.game();
        game.initDefaults();
        game.clearUnlockedList();
        // Static, so it would otherwise carry into the next test.
        PlayScreen.pendingSlot = -1;
    }

    @Test
    public void movesFollowTheLinksAndDownOnlyToAnOpenNode() throws Exception {
        GameModel game = Host.game();
        PlayScreen map = map(game, 3, 3);
        // From node 3: right, left, up, up-left, up-right, (down), down-right, down-left.
        int[] expected = {3, 2, 1, 2, 1, -1, 3, 3};
        for(int action = 29; action <= 36; action++) {
            if(action != 34) {
                // Each move changes the selection, so the cursor goes back to node 3 before the
                // next.
                place(game, map, 3);
                map.onButton(action, (short)0);
                assertEquals("action " + action, expected[action - 29], game.mapSelection);
                assertEquals(expected[action - 29], game.getSelectedIndex());
            }
        }
        place(game, map, 3);
        // Down stays on 3 while node 4 is locked, and moves there once 3 is won.
        map.onButton(34, (short)0);
        assertEquals(3, game.mapSelection);
        game.unlockUnit(3);
        game.clearUnlockedList();
        map.onButton(34, (short)0);
        assertEquals(4, game.mapSelection);
    }

    @Test
    public void lockedNodeOpensOnceWonThenTheChosenCarStartsItsRace() throws Exception {
        GameModel game = Host.game();
        PlayScreen map = map(game, 0, 0);
        place(game, map, 1);
        map.onButton(37, (short)0);
        // Choosing a locked node leaves the map in state 25.
        assertEquals(25, map.controller.state);
        // Node 0 won with three stars, node 1's cost.
        game.unlockUnit(0);
        game.addStars(0, (byte)3);
        game.clearUnlockedList();
        map.onButton(37, (short)0);
        assertEquals(22, map.controller.state);
        // Node 1 offers cars 0, 1, 2, 4 and starts on the last; two steps on wrap to car 1.
        map.onButton(16, (short)0);
        map.onButton(16, (short)0);
        map.onButton(18, (short)0);
        assertEquals(1, GameModel.getCareerCar());
        assertEquals(1, game.getCurrentUnit());
        assertEquals(1, game.getSelectedIndex());
        assertEquals(5, game.getCurrentTrack());
        // The race starts on another thread; this waits up to 100 x 20 ms.
        for(int i = 0; i < 100 && !(game.getScene() instanceof CommandHandler); i++) {
            Thread.sleep(20);
        }
        assertTrue(game.getScene() instanceof CommandHandler);
    }

    @Test
    public void winningANodeReportsTheNextAndTheMapWalksThere() throws Exception {
        GameModel game = Host.game();
        PlayScreen map = map(game, 2, 2);
        game.unlockUnit(2);
        assertEquals(3, PlayScreen.pendingSlot);
        // Node 3 and its ring of four.
        int[] opened = game.getUnlockedList();
        // Node 3 and its four ring events make 5.
        assertEquals(5, opened.length);
        assertEquals(3, opened[0]);
        assertEquals(game.eventLinkBase(3), opened[1]);
        map.controller.changeState(25);
        // The map walks to the node over time; up to 500 x 20 ms.
        for(int i = 0; i < 500 && map.controller.state != 15; i++) {
            Thread.sleep(20);
        }
        assertEquals(15, map.controller.state);
        assertEquals(3, game.mapSelection);
        assertEquals(-1, PlayScreen.pendingSlot);
    }

    @Test
    public void cheatsUnlockTheFirstLockedEventAndOpenEverything() throws Exception {
        GameModel game = Host.game();
        map(game, 0, 0);
        type(game, "**00*00##");
        assertTrue(game.isUnlocked(0));
        assertEquals(3, GameModel.getStars(0));
        assertEquals(1, PlayScreen.pendingSlot);
        assertFalse(game.isUnitAvailable(6));
        type(game, "**383687##");
        assertTrue(game.isLatched(0));
        assertTrue(game.isUnitAvailable(6));
    }

    @Test
    public void aRingEventsLabelCountsItsNodesStarsOutOfItsNodesMaximum() throws Exception {
        GameModel game = Host.game();
        PlayScreen map = map(game, 1, 0);
        // Stored as a byte, so the ring's first index must fit in one.
        game.selectedIndex = (byte)game.eventLinkBase(0);
        // Node 0 won with three stars, out of three for it and each of its three ring events.
        assertEquals(" : 3/12", map.buildLabel(45, new Text(8)).toString());
    }

    @Test
    public void aNodesRingListsEachEventTypeOnce() throws Exception {
        GameModel game = Host.game();
        Field field = GameModel.class.getDeclaredField("eventTypes");
        field.setAccessible(true);
        byte[] types = (byte[])field.get(game);
        Method build = GameModel.class.getDeclaredMethod("buildEventLinks");
        build.setAccessible(true);
        int ring0 = game.eventLinkBase(0);
        int ring6 = game.eventLinkBase(6);
        // Restored in finally, with the links rebuilt, so the shared game is left as found.
        byte[] kept = {types[ring0], types[ring6 + 1]};
        try {
            // Node 0's first ring event of node 0's own type; node 6, which is not in its own
            // list, with its second ring event of its type.
            types[ring0] = types[0];
            types[ring6 + 1] = types[6];
            build.invoke(game);
            // ring0, repeating node 0's type, is left out: node 0 keeps itself and two ring
            // events.
            assertEquals(3, game.getLinkLength(0));
            assertEquals(0, game.getLinkAt(0, 0));
            assertEquals(ring0 + 1, game.getLinkAt(0, 1));
            assertEquals(ring0 + 2, game.getLinkAt(0, 2));
            assertEquals(3, game.getLinkLength(6));
            assertEquals(ring6 + 1, game.getLinkAt(6, 1));
        } finally {
            types[ring0] = kept[0];
            types[ring6 + 1] = kept[1];
            build.invoke(game);
        }
    }

    /** A new career with the first nodes won, shown on the map with the cursor on a node. */
    private static PlayScreen map(GameModel game, int won, int at) throws Exception {
        game.initDefaults();
        for(int i = 0; i < won; i++) {
            game.unlockUnit(i);
            game.addStars(i, (byte)3);
        }
        game.clearUnlockedList();
        PlayScreen.pendingSlot = -1;
        // Set before the switch so the map opens with the cursor on that node.
        game.mapSelection = at;
        BaseScreen old = game.getScene();
        // A switch asked for while another is under way is lost, so it is asked for again.
        // Settled: the controller has entered state 25 on the new screen and ticked once.
        for(int i = 0, settled = 0; i < 400 && settled < 3; i++) {
            // Asked again every 50 ticks until settled, as a request during another switch is
            // lost.
            if(i % 50 == 0 && settled == 0) {
                GameModel.setPendingScreen(0, 25);
            }
            BaseScreen scene = game.getScene();
            // Counts ticks in a row; any tick that fails sets it back to 0, and 3 in a row end the
            // wait.
            settled = scene != old && scene != null && scene.controller.screen == scene
                    && scene.controller.state == 25 && scene.controller.isReady() ? settled + 1 : 0;
            Thread.sleep(20);
        }
        assertEquals(25, game.getScene().controller.state);
        return (PlayScreen)game.getScene();
    }

    /** The cursor on a node, as the map shows it on entering state 25. */
    private static void place(GameModel game, PlayScreen map, int node) {
        game.mapSelection = node;
        game.selectedIndex = (byte)node;
        map.onCommand(25);
    }

    private static void type(GameModel game, String keys) {
        for(int i = 0; i < keys.length(); i++) {
            // Each key is pressed and released with 20 ms pauses, as a player would type it.
            game.keyPressed(keys.charAt(i));
            Host.sleep(20);
            game.keyReleased(keys.charAt(i));
            Host.sleep(20);
        }
    }
}
