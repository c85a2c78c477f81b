package unnamed;

/**
 * The text service: the strings of the game by id, and their measuring and drawing.
 */
interface App {

    Text getText(int id);

    Text newText();

    void reset();

    void clear();

    Object[] getPair();

    int fontHeight(int font);

    int textWidth(int id, int font);

    void drawText(int id, int font, int x, int y, int anchor);

    int measure(Text text, int font, int width);

    void drawBar(int font, int x, int y, int anchor, int firstLine, int lines);

    void setTextSlot(int slot);

    void setTitle(Text title);
}
