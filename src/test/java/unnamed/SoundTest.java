package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    @Test
    public void mapMusicFollowsTheMusicSwitch() throws Exception {
        GameModel game = Host.game();
        PlayScreen map = map(game);
        SoundManager sound = musicOn(game);
        // Switched on with no level track queued, the music switch starts track 1 itself.
        assertEquals(1, sound.trackIndex);
        map.onCommand(25);
        assertEquals(0, sound.trackIndex);
        assertEquals(Player.STARTED, sound.track.getState());
        game.toggleMusic(true);
        assertNull(sound.track);
    }

    @Test
    public void onceEffectEndsAfterItsParts() throws Exception {
        Host.game();
        int parts = SpriteFrames.getPartCount(509);
        Effect once = new Effect();
        once.start(509, 0);
        once.update(Effect.stepTime * parts - 1);
        assertTrue(once.isPlaying());
        once.update(1);
        assertFalse(once.isPlaying());
        assertEquals(parts - 1, once.value);
        Effect loop = new Effect();
        loop.start(509, 4);
        loop.update(Effect.stepTime * parts * 3);
        assertTrue(loop.isPlaying());
    }

    @Test
    public void moreGamesMenuOpensMovesAndClosesBackToTheGame() throws Exception {
        GameModel game = Host.game();
        PlayScreen map = map(game);
        // Keys reach the game only outside the flow's loading states 2-6.
        for(int i = 0; i < 100 && map.controller.state >= 2 && map.controller.state <= 6; i++) {
            Thread.sleep(50);
        }
        Field field = GameModel.class.getDeclaredField("menu");
        field.setAccessible(true);
        Menu menu = (Menu)field.get(game);
        assertTrue(menu.isActive());
        // What the flow's state 19 does.
        game.setMenuVisible(true);
        assertTrue(game.menuOpen && menu.isOpen());
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        // One row of /moregames, then the row that goes back: the cursor stops there.
        assertEquals(1, menu.selected);
        game.keyPressed(game.getKeyCode(Canvas.UP));
        assertEquals(0, menu.selected);
        game.keyPressed(-7);
        assertFalse(menu.isOpen());
        // The next paint hands the screen back to the game.
        for(int i = 0; i < 100 && game.menuOpen; i++) {
            Thread.sleep(20);
        }
        assertFalse(game.menuOpen);
        assertTrue(game.getScene() == map);
    }

    @Test
    public void pauseStopsSoundAndUpdatesAndResumeCarriesOn() throws Exception {
        GameModel game = Host.game();
        map(game);
        SoundManager sound = musicOn(game);
        // Without an audio device (as here) the effect sound can't open and is skipped.
        game.playSfxIfOn();
        game.hideNotify();
        try {
            assertNull(sound.track);
            int frames = frames();
            Thread.sleep(100);
            assertEquals(frames, frames());
        } finally {
            game.showNotify();
        }
        int frames = frames();
        for(int i = 0; i < 100 && frames() == frames; i++) {
            Thread.sleep(20);
        }
        assertTrue(frames() > frames);
        game.toggleMusic(true);
        assertNull(sound.track);
    }

    private static PlayScreen map(GameModel game) throws Exception {
        if(!(game.getScene() instanceof PlayScreen)) {
            GameModel.setPendingScreen(0, 1);
        }
        for(int i = 0; i < 100 && !(game.getScene() instanceof PlayScreen); i++) {
            Thread.sleep(50);
        }
        return (PlayScreen)game.getScene();
    }

    /** Switches music on with no level track queued, from either setting. */
    private static SoundManager musicOn(GameModel game) {
        SoundManager sound = SoundManager.get();
        game.stopQueuedMusic(true);
        game.toggleMusic(true);
        if(sound.track == null) {
            game.toggleMusic(true);
        }
        assertEquals(Player.STARTED, sound.track.getState());
        return sound;
    }

    private static int frames() throws Exception {
        Field field = GameModel.class.getDeclaredField("frameCounter");
        field.setAccessible(true);
        return field.getInt(null);
    }
}
