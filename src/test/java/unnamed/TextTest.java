package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextTest {

    @Test
    public void raceTimeLabel() throws Exception {
        GameModel game = Host.game();
        byte saved = game.selectedIndex;
        // The first event of a timed type (0, 2, 3, 4, 7).
        byte event = 0;
        for(int type; (type = game.getEventType(event)) == 1 || type == 5 || type == 6; event++) {
        }
        game.selectedIndex = event;
        try {
            game.setRaceTime(3723400);
            assertEquals("01:02:03.4", game.buildLabel(28, new Text(16)).toString());
            game.setRaceTime(83456);
            assertEquals("01:23.4", game.buildLabel(28, new Text(16)).toString());
        } finally {
            game.selectedIndex = saved;
        }
    }

    @Test
    public void barAndNumbers() throws Exception {
        GameModel game = Host.game();
        assertEquals("||||||||{{{{{{{{{", GameModel.appendBar(50, new Text(17)).toString());
        Text out = new Text(4);
        game.formatNumber(-42, false, out);
        assertEquals("-42", out.toString());
        game.formatNumber(0, false, out);
        assertEquals("0", out.toString());
        game.formatNumber(2147483647, false, out);
        assertEquals("2147483647", out.toString());
    }

    @Test
    public void longMessagePagesByThreeLines() throws Exception {
        Host.game();
        App texts = new GameText();
        // The message slots measure in font 2 at barInnerWidth (233) and page by maxPenalty (3)
        // lines: a long message takes more than one page, a short one a single line.
        Text message = TextFactory.build(286, null);
        assertTrue(texts.measure(message, 2, 233) > 3);
        assertEquals(1, texts.measure(TextFactory.build(192, null), 2, 233));
        // Lines break between words: one pixel short of the whole width moves the last word down.
        int width = TextFactory.font(2).stringWidth(message.toString());
        assertEquals(1, texts.measure(message, 2, width));
        assertEquals(2, texts.measure(message, 2, width - 1));
    }
}
