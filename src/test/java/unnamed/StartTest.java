package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void licenceRefusedThenGameBuiltAndLooping() throws Exception {
        Host.midlet();
        for(int i = 0; i < 200 && (Host.licenceState() != 9 || Host.licenceRequests == 0); i++) {
            Thread.sleep(50);
        }
        // The stand-in refuses: the check ends in its error message and starts nothing.
        assertEquals(9, Host.licenceState());
        assertTrue(Host.licenceRequests > 0);

        GameModel game = Host.game();
        // Until then only the check's message was shown.
        assertTrue(Host.shownBeforeStart instanceof SubscriptionCanvas);
        assertNotNull(game);
        assertTrue(Host.display().getCurrent() == game);
        // Built from the shipped career: seven map nodes, each with its block of linked events.
        assertEquals(7, game.eventLinkBase(0));
        assertTrue(game.getLinkLength(0) > 0);
        assertTrue(GameModel.runningOf(game));
        // The frame loop switches to the first screen and the host paints it.
        boolean painted = false;
        for(int i = 0; i < 100 && !(painted && game.getScene() instanceof PlayScreen); i++) {
            Thread.sleep(20);
            painted |= !GameModel.isRepaintPending();
        }
        assertTrue(game.getScene() instanceof PlayScreen);
        assertTrue(painted);
    }

    @Test
    public void aResumedStartWakesThePausedGame() throws Exception {
        GameModel game = Host.game();
        // What the host's pauseApp does, then the check's resumed start.
        game.pauseGame();
        Host.midlet().startGame(true);
        assertFalse(game.isHidden());
    }
}
