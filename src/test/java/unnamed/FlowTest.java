package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.ea.nfs10.MonkeyApp;

public class FlowTest {

    private static Controller hud(GameModel game) {
        return game.getScene().controller;
    }

    /** Switches to a new PlayScreen in the state, as GameModel does, and waits until it is ready. */
    private static void enter(GameModel game, int state) {
        BaseScreen old = game.getScene();
        GameModel.setPendingScreen(0, state);
        for(int i = 0; i < 250; i++) {
            BaseScreen now = game.getScene();
            if(now != null && now != old && now.controller.state == state && now.controller.isReady()) {
                break;
            }
            Host.sleep(20);
        }
        Host.sleep(100);
    }

    /** Presses and releases a key, then waits (up to 2 s) for what it should do. */
    private static void press(GameModel game, int keyCode, BooleanSupplier done) {
        game.keyPressed(keyCode);
        Host.sleep(50);
        game.keyReleased(keyCode);
        for(int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Host.sleep(20);
        }
        Host.sleep(50);
    }

    private static String label(GameModel game, int code) {
        return game.getScene().getLabel(code).toString();
    }

    @Test
    public void keysRunTheBoundActionsAndEnteringAStateTellsTheScreen() throws Exception {
        GameModel game = Host.game();
        enter(game, 9);
        game.advanceLabelIndex(1);
        // DOWN three times to "Help", then select: the item's action 6 enters state 13, whose
        // onCommand turns the help back to its first page.
        for(int item = 1; item <= 3; item++) {
            int wanted = item;
            press(game, '8', () -> Settings.selectedItem == wanted);
        }
        press(game, '5', () -> hud(game).state == 13);
        assertEquals(13, hud(game).state);
        assertEquals(9, hud(game).previousState);
        assertTrue(label(game, 4).startsWith("1/"));
        // 6 is bound to action 7 (next page), the right soft key to action 9 (the main menu).
        press(game, '6', () -> label(game, 4).startsWith("2/"));
        assertTrue(label(game, 4).startsWith("2/"));
        press(game, -7, () -> hud(game).state != 13);
        assertEquals(game.isMenuActive() ? 7 : 9, hud(game).state);
    }

    @Test
    public void aModalStateReturnsToTheStateThatPushedIt() throws Exception {
        GameModel game = Host.game();
        enter(game, 10);
        hud(game).pushState(17);
        assertEquals(17, hud(game).state);
        for(int i = 0; i < 100 && !hud(game).isReady(); i++) {
            Host.sleep(20);
        }
        // "No" is action 2: back to options, not to its fallback, the main menu.
        press(game, -7, () -> hud(game).state != 17);
        assertEquals(10, hud(game).state);
        assertEquals(17, hud(game).previousState);
    }

    @Test
    public void anImageThatFailsToLoadIsTriedAgainOnEachTick() throws Exception {
        GameModel game = Host.game();
        Field frames = GameModel.class.getDeclaredField("frameCounter");
        frames.setAccessible(true);
        // Slot 3 (image 112) is loaded by the loading states (mask bit 2); no image has id -2.
        long id = GameModel.resourceMasks[6];
        GameModel.resourceMasks[6] = -2L;
        try {
            enter(game, 5);
            int before = frames.getInt(null);
            Host.sleep(300);
            // The frame loop goes on while the loading waits for the image.
            assertTrue(frames.getInt(null) > before);
            assertEquals(5, hud(game).state);
        } finally {
            GameModel.resourceMasks[6] = id;
        }
        for(int i = 0; i < 250 && hud(game).state == 5; i++) {
            Host.sleep(20);
        }
        assertTrue(hud(game).state != 5);
    }

    @Test
    public void theSoundSettingSurvivesARestart() throws Exception {
        GameModel game = Host.game();
        boolean before = GameModel.isSfxOn();
        enter(game, 10);
        // The second options item toggles the sound effects (action 14), which saves the settings.
        press(game, '8', () -> Settings.selectedItem == 1);
        press(game, '5', () -> GameModel.isSfxOn() != before);
        assertEquals(!before, GameModel.isSfxOn());
        RecordStore rs = RecordStore.openRecordStore("nfs12set_3D", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(!before, record[5] != 0);
        // A restarted MIDlet starts with nothing in memory and builds its model from the store.
        Field sfx = GameModel.class.getDeclaredField("sfxOn");
        sfx.setAccessible(true);
        sfx.setBoolean(null, before);
        Field instance = GameModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        try {
            GameModel.create((MonkeyApp)GameModel.appOf(game));
            assertEquals(!before, GameModel.isSfxOn());
        } finally {
            instance.set(null, game);
            game.setSfxOn(before);
        }
    }
}
