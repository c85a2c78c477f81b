package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ea.nfs10.MonkeyApp;

final class TextFactory {

    private TextFactory() {}

    static void init(MonkeyApp app) {
    }

    static void setGraphics(Graphics g) {
    }

    static Text build(int id, Text[] parts) {
        return new Text("");
    }

    static Text create(int id, int arg, Text[] parts) {
        return new Text("");
    }
}
