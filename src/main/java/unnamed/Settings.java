package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen layouts, read from /layouts2.bin. A layout is a list of elements drawn in order
 * into a rectangle. Element types: 0 fill, 1 box, 2 image, 3 word, 4 label of the screen, 5 the
 * same wrapped, 6 the screen's layer, 7 its overlay, 9 menu item, 11 soft-key bar.
 */
final class Settings {

    /**
     * Static, so every Settings shares one selection. -1 means none, and processInput repairs it.
     */
    static int selectedItem = -1;
    // The layout of the current state, set by the Controller.
    int current = -1;
    private App texts;
    private BaseScreen scene;
    // Per layout, per element: type, gate, x, y, w, h, colour, style, a, b, c and a word.
    private byte[][] types;
    private byte[][] gates;
    private short[][][] values;
    private String[][] words;
    /**
     * Indexed by resource index. An element of type 2 draws nothing until loadSprite has loaded
     * its image.
     */
    private Image[] images = new Image[Resources.FILE_NAMES.length];
    private boolean enabled = true;
    private int lastBits;
    private static final Font[] FONTS = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)
    };

    /**
     * /layouts2.bin holds a layout count byte, then per layout an element count byte, and per
     * element a type byte, a gate byte, nine shorts and a UTF word.
     */
    Settings(DataInputStream in, App texts) {
        this.texts = texts;
        try {
            int count = in.readUnsignedByte();
            types = new byte[count][];
            gates = new byte[count][];
            values = new short[count][][];
            words = new String[count][];
            for(int l = 0; l < count; l++) {
                int n = in.readUnsignedByte();
                types[l] = new byte[n];
                gates[l] = new byte[n];
                // The nine shorts are x, y, w, h, colour, style, a, b and c; a menu item keeps its
                // action in b and its param in c.
                values[l] = new short[n][9];
                words[l] = new String[n];
                for(int i = 0; i < n; i++) {
                    types[l][i] = in.readByte();
                    gates[l][i] = in.readByte();
                    for(int v = 0; v < 9; v++) {
                        values[l][i][v] = in.readShort();
                    }
                    words[l][i] = in.readUTF();
                }
            }
            in.close();
        } catch(IOException e) {
        }
    }

    public final void setScene(BaseScreen scene) {
        this.scene = scene;
    }

    /**
     * Gate 0 always passes, gate 1 while the screen keeps its items enabled (setItemsEnabled), any
     * other while the screen can use it and its status is not -1.
     */
    private boolean passes(int gate) {
        switch(gate) {
        case 0:
            return true;

        case 1:
            return enabled;

        default:
            // Any other gate needs a screen and fails without one.
            return scene != null && scene.canUse(gate) && scene.getActionStatus(gate) != -1;
        }
    }

    /**
     * Draws a layout into the rectangle (x1, y1)-(x2, y2). Element positions are offsets from the
     * top-left corner, a negative x or y counts from the right or bottom edge, and a width or
     * height of 0 or less reaches to that edge less its size. item is the highlighted menu item;
     * own is set when the layout is the current state's, so its soft keys follow the state.
     */
    public final void drawLayout(Graphics g, int layout, int x1, int y1, int x2, int y2, int item, boolean own) {
        byte[] type = types[layout];
        int items = 0;
        for(int i = 0; i < type.length; i++) {
            short[] v = values[layout][i];
            // In a 0,0-176,208 rectangle, x -40 gives 136, w 0 then gives 40, and w -4 gives 36.
            int x = v[0] < 0 ? x2 + v[0] : x1 + v[0];
            int y = v[1] < 0 ? y2 + v[1] : y1 + v[1];
            int w = v[2] <= 0 ? x2 - x + v[2] : v[2];
            int h = v[3] <= 0 ? y2 - y + v[3] : v[3];
            boolean shown = passes(gates[layout][i]);
            if(type[i] == 9) {
                if(shown) {
                    drawItem(g, v, words[layout][i], x, y, w, h, items == item);
                }
                // Hidden items are counted too, so item numbers match element(), which counts
                // every type-9 element.
                items++;
                continue;
            }
            if(!shown) {
                continue;
            }
            // Each element sets its own colour, so none carries over from the element before.
            SpriteFrames.setPaletteColor(g, v[4]);
            switch(type[i]) {
            case 0:
                g.fillRect(x, y, w, h);
                break;

            case 1:
                // drawRect covers w + 1 pixels, hence the 1 taken off.
                g.drawRect(x, y, w - 1, h - 1);
                break;

            case 2: {
                Image image = images[v[6]];
                if(image != null) {
                    g.drawImage(image, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            }

            case 3:
                drawString(g, words[layout][i], v[5], x, y, w);
                break;

            case 4:
                if(scene != null) {
                    drawString(g, scene.getLabel(v[6]).toString(), v[5], x, y, w);
                }
                break;

            case 5:
                if(scene != null) {
                    drawText(scene.getLabel(v[6]), Graphics.TOP | Graphics.LEFT, x, y, x + w);
                }
                break;

            case 6:
                if(scene != null) {
                    scene.paintLayer(g, v[6], x, y);
                }
                break;

            case 7:
                if(scene != null) {
                    scene.paintOverlay(g, v[6], x, y, x + w, y + h);
                }
                break;

            case 11:
                drawSoftKeys(g, words[layout][i], x, y, w, h, own);
                break;

            default:
                break;
            }
        }
    }

    // style: font (0-2) plus 4 to centre in the width or 8 to align right.
    private static void drawString(Graphics g, String s, int style, int x, int y, int w) {
        // Centring wins over right alignment when both bits are set.
        Font font = FONTS[style & 3];
        g.setFont(font);
        if((style & 4) != 0) {
            g.drawString(s, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
        } else if((style & 8) != 0) {
            g.drawString(s, x + w, y, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // A menu row: its word, then the label a (if any) after it, in colour; the selected row is
    // filled with the colour in style.
    private void drawItem(Graphics g, short[] v, String word, int x, int y, int w, int h, boolean selected) {
        String s = word;
        if(v[6] >= 0 && scene != null) {
            s = s + scene.getLabel(v[6]).toString();
        }
        if(selected) {
            SpriteFrames.setPaletteColor(g, v[5]);
            g.fillRect(x, y, w, h);
        }
        // The selected row's text is drawn in colour 0 on its fill.
        SpriteFrames.setPaletteColor(g, selected ? 0 : v[4]);
        // - binds before >>, so this is (h - font height) / 2. For example, h 20 with a 14 px font
        // gives y + 3.
        drawString(g, s, 1 | 4, x, y + (h - FONTS[1].getHeight() >> 1), w);
    }

    // The word holds the two soft-key names split by '|'. A screen returning -1 for the state
    // hides that side; while the screen's hint is active the names are drawn inverted.
    private void drawSoftKeys(Graphics g, String word, int x, int y, int w, int h, boolean own) {
        int split = word.indexOf('|');
        // The word must contain '|'; the left name is everything before it.
        String left = word.substring(0, split);
        String right = word.substring(split + 1);
        if(own && scene != null) {
            int state = scene.controller.state;
            if(scene.getLeftSoftKey(state) == -1) {
                left = "";
            }
            if(scene.getRightSoftKey(state) == -1) {
                right = "";
            }
        }
        boolean hint = own && scene != null && scene.isHintActive();
        // With the hint, the bar takes colour 15 and the names colour 0.
        SpriteFrames.setPaletteColor(g, hint ? 15 : 1);
        g.fillRect(x, y, w, h);
        SpriteFrames.setPaletteColor(g, hint ? 0 : 15);
        g.setFont(FONTS[1]);
        int ty = y + (h - FONTS[1].getHeight() >> 1);
        g.drawString(left, x + 4, ty, Graphics.TOP | Graphics.LEFT);
        g.drawString(right, x + w - 4, ty, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Wrapped text through the text service, left edge x, wrapped at right.
     */
    public final void drawText(Text text, int anchor, int x, int y, int right) {
        // Font 2 is used in both calls, so the lines are measured and drawn in the same font.
        int lines = texts.measure(text, 2, right - x);
        texts.drawBar(2, x, y, anchor, 0, lines);
    }

    public final void loadSprite(short id) {
        // An image is loaded at most once; a failed load leaves null and is tried again on the
        // next call.
        if(images[id] == null) {
            images[id] = ResourceLoader.createImage(id);
        }
    }

    public final void unloadSprite(short id) {
        images[id] = null;
    }

    public final void setItemsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Keys held now count as pressed only after their release, and the selection starts again at
     * the first shown item.
     */
    public final void resetInput() {
        // With -1, now & ~lastBits is 0 on the next call whatever is held.
        lastBits = -1;
        selectedItem = -1;
    }

    /**
     * UP and DOWN (or 2 and 8) move the selection between the shown items of the current layout;
     * a selected item that is no longer shown gives way to the first shown one.
     */
    public final void processInput(int type, int[] bits) {
        int now = bits[1];
        int pressed = now & ~lastBits;
        lastBits = now;
        // The selection is repaired before moving, so a key steps from a shown item; this runs
        // even when no key is pressed.
        if(!isShown(selectedItem)) {
            selectedItem = next(-1, 1);
        }
        // Up is checked first and wins when both are newly pressed.
        if((pressed & 8196) != 0) {
            selectedItem = next(selectedItem, -1);
        } else if((pressed & 16640) != 0) {
            selectedItem = next(selectedItem, 1);
        }
    }

    // The next shown item from index in the direction step, wrapping; -1 when none is shown.
    private int next(int index, int step) {
        int count = countItems();
        // With no items the loop doesn't run, so count 0 never reaches the modulo.
        for(int i = 1; i <= count; i++) {
            // The double modulo keeps n in 0..count-1 for negatives: index 0, step -1 and count 3
            // give 2, and from -1 with step 1 the first tried is 0.
            int n = ((index + step * i) % count + count) % count;
            if(isShown(n)) {
                return n;
            }
        }
        return -1;
    }

    private int countItems() {
        int count = 0;
        if(current >= 0) {
            for(int i = 0; i < types[current].length; i++) {
                if(types[current][i] == 9) {
                    count++;
                }
            }
        }
        return count;
    }

    private boolean isShown(int item) {
        int e = element(item);
        return e >= 0 && passes(gates[current][e]);
    }

    // The element index of the item-th menu item of the current layout, or -1.
    private int element(int item) {
        if(current < 0 || item < 0) {
            return -1;
        }
        for(int i = 0; i < types[current].length; i++) {
            // The post-decrement compares item before counting it down, so item 0 is the first
            // type-9 element.
            if(types[current][i] == 9 && item-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The element of the selected item when it is shown, or -1.
     */
    public final int getSelected() {
        return isShown(selectedItem) ? element(selectedItem) : -1;
    }

    public final int getAction(int element) {
        // element must belong to the current layout, as getSelected returns it.
        return values[current][element][7];
    }

    public final int getParam(int element) {
        return values[current][element][8];
    }

    /**
     * The whole screen is drawn again at the next paint, from the screen's background up.
     */
    public final void markDirty() {
        if(scene != null) {
            scene.scene.requestBackground();
        }
    }
}
