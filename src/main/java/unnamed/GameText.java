package unnamed;

final class GameText implements App {

    public final Text getText(int id) {
        return new Text("");
    }

    public final Text newText() {
        return new Text(32);
    }

    public final void reset() {
    }

    public final void clear() {
    }

    public final Object[] getPair() {
        return new Object[2];
    }

    public final int fontHeight(int font) {
        return 0;
    }

    public final int textWidth(int id, int font) {
        return 0;
    }

    public final void drawText(int id, int font, int x, int y, int anchor) {
    }

    public final int measure(Text text, int font, int width) {
        return 0;
    }

    public final void drawBar(int font, int x, int y, int anchor, int firstLine, int lines) {
    }

    public final void setTextSlot(int slot) {
    }

    public final void setTitle(Text title) {
    }
}
