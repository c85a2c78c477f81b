package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text service of GameModel and the screens: the strings of TextFactory, measured and drawn in
 * its fonts on the Graphics of the frame. newText() hands out the working Text of a label;
 * setTextSlot and setTitle write into the last one handed out. measure() wraps a text into lines
 * that drawBar then draws a page at a time.
 */
final class GameText implements App {

    private Text current = new Text(32);
    private String[] measured = new String[0];

    public final Text getText(int id) {
        return TextFactory.build(id, null);
    }

    public final Text newText() {
        // Each call makes a fresh Text, so setTextSlot and setTitle no longer reach a Text handed
        // out earlier.
        current = new Text(32);
        return current;
    }

    /**
     * Forgets the measured lines.
     */
    public final void reset() {
        measured = new String[0];
    }

    /**
     * Forgets the working text.
     */
    public final void clear() {
        current = new Text(32);
    }

    /**
     * The labels of the "more games" menu: its title and the entry that leaves it.
     */
    public final Object[] getPair() {
        return new Object[]{new Text("More games"), new Text("Back")};
    }

    public final int fontHeight(int font) {
        return TextFactory.font(font).getHeight();
    }

    public final int textWidth(int id, int font) {
        return TextFactory.font(font).stringWidth(TextFactory.string(id));
    }

    /**
     * Draws in black, whatever the colour of the Graphics (the message slots fill the name tag in
     * the colour they set). The callers name only the horizontal edge of the anchor (4 = LEFT):
     * the text hangs from y.
     */
    public final void drawText(int id, int font, int x, int y, int anchor) {
        Graphics g = TextFactory.graphics();
        g.setFont(TextFactory.font(font));
        g.setColor(0);
        // drawString needs a vertical edge along with a horizontal one, so TOP is added when none
        // is given.
        if((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.drawString(TextFactory.string(id), x, y, anchor);
    }

    /**
     * Breaks text into lines no wider than width, between words (a word wider than a line is cut),
     * keeps them for drawBar and returns their count.
     */
    public final int measure(Text text, int font, int width) {
        Font f = TextFactory.font(font);
        String s = text.toString();
        int n = s.length();
        Vector found = new Vector();
        int pos = 0;
        while(pos < n) {
            // Spaces between lines are skipped, so no line starts with one.
            if(s.charAt(pos) == ' ') {
                pos++;
                continue;
            }
            int end = pos;
            // If "ab cd" fits the width and "ab cd ef" doesn't, the lines are "ab cd" and "ef".
            for(int next = pos; next < n; ) {
                int wordEnd = s.indexOf(' ', next);
                if(wordEnd < 0) {
                    wordEnd = n;
                }
                // The width is measured from the line's start, so the test covers the whole line
                // so far.
                if(f.substringWidth(s, pos, wordEnd - pos) > width) {
                    break;
                }
                end = wordEnd;
                next = wordEnd + 1;
            }
            // When not even the first word fits, it is cut at its widest fitting prefix of at
            // least one character, so pos always moves on.
            if(end == pos) {
                end++;
                while(end < n && f.substringWidth(s, pos, end + 1 - pos) <= width) {
                    end++;
                }
            }
            found.addElement(s.substring(pos, end));
            pos = end;
        }
        // Each call replaces the lines drawBar draws, so measure must come before drawBar.
        measured = new String[found.size()];
        found.copyInto(measured);
        return measured.length;
    }

    /**
     * Draws the measured lines firstLine to firstLine + lines - 1 (those that exist), one under
     * the other, in the colour of the Graphics.
     */
    public final void drawBar(int font, int x, int y, int anchor, int firstLine, int lines) {
        Graphics g = TextFactory.graphics();
        Font f = TextFactory.font(font);
        g.setFont(f);
        // Lines past the end are skipped, and a firstLine beyond them draws nothing.
        int last = Math.min(firstLine + lines, measured.length);
        for(int i = firstLine; i < last; i++) {
            g.drawString(measured[i], x, y + (i - firstLine) * f.getHeight(), anchor);
        }
    }

    /**
     * Sets the working text to the string of id slot (race time 6: no time yet).
     */
    public final void setTextSlot(int slot) {
        // The old contents are dropped first, and setTitle appends after this string.
        current.setLength(0);
        current.append(TextFactory.string(slot));
    }

    /**
     * Appends title to the working text (the unit after a car's stat).
     */
    public final void setTitle(Text title) {
        current.append(title);
    }
}
