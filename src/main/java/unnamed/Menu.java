package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The "more games" menu: a title over a list of rows, the rows of /moregames (its text, one row a
 * line) and last the row that goes back. Up and down move, fire chooses a row and a soft key goes
 * back. No row leads anywhere outside the game, so choosing any row goes back to the game.
 */
final class Menu {

    private String title;
    private String back;
    private Vector rows = new Vector();
    int selected;
    private boolean open;

    /**
     * A row of the texts of the menu's parts (from texts.getPair()): [2] the title, [0] the row
     * that goes back.
     */
    public final void add(Object[] row) {
        // Indexes 2 and 0 of row are read, so row needs at least three entries.
        title = row[2].toString();
        back = row[0].toString();
    }

    /**
     * Without data the menu has no rows and the game doesn't offer it.
     */
    public final void addData(byte[] data) {
        if(data == null) {
            return;
        }
        String text = new String(data);
        int start = 0;
        // Only text ended by '\n' becomes a row; anything after the last '\n' is not added.
        for(int end; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
            rows.addElement(text.substring(start, end));
        }
    }

    public final void reset() {
        selected = 0;
        open = false;
    }

    public final void open(String name) {
        open = true;
    }

    public final boolean isOpen() {
        return open;
    }

    public final boolean isActive() {
        return rows.size() > 0;
    }

    /**
     * Nothing in the menu moves on its own.
     */
    public final void update() {
    }

    public final void paint(Graphics g) {
        GameModel game = GameModel.getInstance();
        int width = game.getWidth();
        Font font = Font.getDefaultFont();
        int line = font.getHeight() + 6;
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, width, game.getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(title, width / 2, 10, Graphics.TOP | Graphics.HCENTER);
        // The extra pass at i == rows.size() draws the back row.
        for(int i = 0; i <= rows.size(); i++) {
            // Row i sits at 20 + (i + 1) * line. With a 14 px font, line is 20 and row 0 is at y
            // 40.
            int y = 20 + (i + 1) * line;
            if(i == selected) {
                g.setColor(0x404080);
                g.fillRect(0, y - 3, width, line);
                g.setColor(0xFFFFFF);
            }
            g.drawString(i < rows.size() ? (String)rows.elementAt(i) : back, width / 2, y,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void onKey(int keyCode) {
        // These key codes close the menu before getGameAction maps the key.
        if(keyCode == -6 || keyCode == -7) {
            open = false;
            return;
        }
        switch(GameModel.getInstance().getGameAction(keyCode)) {
        case Canvas.UP:
            if(selected > 0) {
                selected--;
            }
            break;

        case Canvas.DOWN:
            // selected may reach rows.size(), which is the back row.
            if(selected < rows.size()) {
                selected++;
            }
            break;

        case Canvas.FIRE:
            // Every row closes the menu, the back row included.
            open = false;
            break;

        default:
            break;
        }
    }
}
