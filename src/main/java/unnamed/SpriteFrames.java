/*
 * Loads sprite frame data from resources into static tables and paints it with MIDP Graphics.
 * loadPalette, loadRegions and loadFrames read a palette of RGB triplets, a table of 433 image
 * regions and 531 frames, and they must run before any paint or query call. Each frame is split
 * into parts, and each part is a run of prims packed into one short array per frame, located
 * through partOffsets and partEnd. paintFrame and paintFrameClipped walk a part's prims, drawing
 * region images, boxes, arcs, lines and wedges and setting colours from the palette, while the
 * measuring and anchor methods walk the same runs. Bit 0x4000 of a frame index marks a
 * horizontally flipped frame, and region prims draw only once loadImage has filled their image
 * slot.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * IMAGE_IDS, used unqualified below, comes from the implemented ImageIdTable; the private
 * constructor leaves only static use.
 */
public final class SpriteFrames implements ImageIdTable {

    // RGB triplets.
    private static byte[] palette;

    // Each region holds five shorts: 0 - image index (into the list of images);
    // 1, 2 - x, y start; 3, 4 - width, height.
    private static short[][] regions;

    /**
     * Only row 0 is used: slot k holds the image for resource IMAGE_IDS[k], or null until
     * loadImage creates it. The image byte of a region indexes this row.
     */
    private static Image[][] images = new Image[1][IMAGE_IDS.length];

    // Mapping from "part index" to part ID.
    private static short[][] partIds;
    // Mapping from "part index" to offset of that part's "prim data".
    private static short[][] partOffsets;
    // Prim data for frames stored as a list of frame "part" prims.
    private static short[][] partData;

    private SpriteFrames() {}

    /**
     * The palette is read with a single read call, and any throwable while reading or closing
     * makes the method return false.
     */
    public static final boolean loadPalette(ResourceLoader loader) {
        DataInputStream dis = new DataInputStream(loader.openStream(57));
        palette = new byte[Resources.FILE_SIZES[57]];
        try {
            dis.read(palette);
            dis.close();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Entries are three bytes, so colour index 5 reads bytes 15, 16 and 17; masking with 0xff
     * turns each signed byte into 0..255.
     */
    public static final void setPaletteColor(Graphics g, int idx) {
        idx *= 3;
        g.setColor(palette[idx] & 0xff, palette[idx + 1] & 0xff, palette[idx + 2] & 0xff);
    }

    /**
     * Each record is 9 bytes in the stream: one unsigned image byte, then four big-endian shorts.
     * The table is built in a local array and stored only after all 433 records are read, so a
     * failed read leaves the field unchanged and returns false.
     */
    public static final boolean loadRegions(ResourceLoader loader) {
        try {
            short[][] regions = new short[433][5];
            DataInputStream dis = new DataInputStream(loader.openStream(66));

            for (int i = 0; i < 433; ++i) {
                short[] region = regions[i];
                region[0]/*image*/ = (short)dis.readUnsignedByte();
                region[1]/*x*/ = dis.readShort();
                region[2]/*y*/ = dis.readShort();
                region[3]/*w*/ = dis.readShort();
                region[4]/*h*/ = dis.readShort();
            }

            SpriteFrames.regions = regions;
            dis.close();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads the frame stream twice: pass 1 only sizes the per-frame arrays, and pass 2 reopens the
     * stream and fills them. Both passes must consume the same bytes for each type, so the skip
     * counts in pass 1 must match what pass 2 reads. The fields are stored after pass 1, so a
     * failure in pass 2 leaves partly filled arrays in place. Only IOException is caught here.
     */
    public static final boolean loadFrames(ResourceLoader loader) {
        try {
            DataInputStream dis = new DataInputStream(loader.openStream(0));
            short[][] partIds = new short[531][];
            short[][] partOffsets = new short[531][];
            short[][] partData = new short[531][];

            // Pass 1 to count the size of the prim data in advance.
            for (int i = 0, parts, prims, primSize, primType; i != 531; ++i) {
                // primSize counts shorts for the whole frame across all its parts, not bytes in
                // the stream.
                primSize = 0;
                // Stream layout per frame: a part-count byte, then for each part a short ID, a
                // prim-count byte and that many prims, each a type byte followed by its arguments.
                parts = dis.readUnsignedByte();
                for (int j = 0; j < parts; ++j) {
                    dis.readShort(); // Part ID, not used on this pass
                    prims = dis.readUnsignedByte();
                    for (int k = 0, skip; k < prims; ++k) {
                        // Number of argument bytes following the prim type.
                        switch (primType = dis.readUnsignedByte()) {
                        case 0:
                        case 11:
                            // regionID, anchorX, anchorY
                            skip = 6;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // x, y, w, h
                            skip = 8;
                            break;
                        case 7:
                            // anchorX, anchorY
                            skip = 4;
                            break;
                        case 8:
                        case 12:
                        case 13:
                            // x1, y1, x2, y2, one extra byte
                            skip = 9;
                            break;
                        case 10:
                            // color index
                            skip = 1;
                            break;
                        // Type 9 and unknown types have no argument bytes and take no slots, so
                        // only their type byte is consumed.
                        default:
                            skip = 0;
                            break;
                        }

                        // Stream bytes and slot counts differ: type 8 has 9 argument bytes but 5
                        // argument slots, because its trailing byte widens into one short.
                        for (int m = 0; m < skip; ++m)
                            dis.readByte();

                        // Example: a part holding one type 10 prim and one type 0 prim adds 2 + 4
                        // = 6 shorts to primSize.
                        primSize += opSize(primType);
                    }
                }

                // A frame with zero parts gets empty arrays, and its data array is also empty when
                // all its prims have size 0.
                partIds[i] = new short[parts];
                partOffsets[i] = new short[parts];
                partData[i] = new short[primSize];
            }

            SpriteFrames.partIds = partIds;
            SpriteFrames.partOffsets = partOffsets;
            SpriteFrames.partData = partData;
            // Reset the stream for pass 2.
            dis.close();
            // A fresh stream from the loader starts again at the first frame record, which pass 2
            // needs.
            dis = new DataInputStream(loader.openStream(0));

            // Pass 2 to actually load data.
            for (int i = 0, parts, prims, primSize, primType; i != 531; ++i) {
                // Here primSize is the write cursor into the frame's data array; it runs on across
                // parts, so each part starts where the previous one ended.
                primSize = 0;

                short[] data = partData[i];
                short[] ids = partIds[i];
                short[] offsets = partOffsets[i];

                parts = dis.readUnsignedByte();
                for (int j = 0; j < parts; ++j) {
                    ids[j] = dis.readShort();
                    // Recording the cursor before the part's prims makes partEnd(i, j) equal
                    // offsets[j + 1], the start of the next part.
                    offsets[j] = (short)primSize;
                    prims = dis.readUnsignedByte();
                    for (int k = 0; k < prims; ++k) {
                        switch (primType = dis.readUnsignedByte()) {
                        case 0:
                        case 11:
                            // The stream gives the region ID first, but it is stored in slot 3 so
                            // that slots 1 and 2 hold x and y for every positioned type, which
                            // minX and minY rely on.
                            data[primSize + 3] = dis.readShort(); // regionID
                            data[primSize + 1] = dis.readShort(); // anchorX
                            data[primSize + 2] = dis.readShort(); // anchorY
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            data[primSize + 1] = dis.readShort(); // x
                            data[primSize + 2] = dis.readShort(); // y
                            data[primSize + 3] = dis.readShort(); // w
                            data[primSize + 4] = dis.readShort(); // h
                            break;
                        case 7:
                            data[primSize + 1] = dis.readShort(); // anchorX
                            data[primSize + 2] = dis.readShort(); // anchorY
                            break;
                        case 8:
                        case 12:
                        case 13:
                            data[primSize + 1] = dis.readShort(); // x1
                            data[primSize + 2] = dis.readShort(); // y1
                            data[primSize + 3] = dis.readShort(); // x2
                            data[primSize + 4] = dis.readShort(); // y2
                            // The extra byte lands in slot 5: paintFrame reads it as a thickness
                            // for type 13, and paintFrameClipped compares it with 3 for type 12.
                            data[primSize + 5] = (short)dis.readUnsignedByte();

                            // Triangles are stored with the larger x first.
                            if (primType == 12 && data[primSize + 1] < data[primSize + 3]) {
                                // Both coordinates are swapped together, so each point stays
                                // whole: stored points (2,5),(9,1) become (9,1),(2,5).
                                short qq = data[primSize + 1];
                                data[primSize + 1] = data[primSize + 3];
                                data[primSize + 3] = qq;
                                qq = data[primSize + 2];
                                data[primSize + 2] = data[primSize + 4];
                                data[primSize + 4] = qq;
                            }

                            break;
                        case 10:
                            data[primSize + 1] = (short)dis.readUnsignedByte(); // color index
                            break;
                        default:
                            break;
                        }

                        // The type is written last but at offset 0 of the prim, followed by
                        // opSize(type) - 1 argument slots. Types of size 0 are not stored.
                        if (opSize(primType) > 0) data[primSize] = (short)primType;
                        primSize += opSize(primType);
                    }
                }
            }

            dis.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Size of a prim in the prim data, including the type itself.
    private static final int opSize(int primType) {
        // These sizes must match both switches in loadFrames and every loop that steps through
        // prim data by opSize. A stored prim of size 0 would keep such a loop from advancing,
        // which is why loadFrames does not store those types.
        switch(primType) {
        case 0:
        case 11:
            return 4;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            return 5;
        case 7:
            return 3;
        case 8:
        case 12:
        case 13:
            return 6;
        case 10:
            return 2;
        default:
            return 0;
        }
    }

    /**
     * The last part of a frame runs to the end of the frame's data array, and any other part ends
     * where the next begins. Example: offsets {0, 6} with a data length of 11 give part 0 the
     * range 0..6 and part 1 the range 6..11.
     */
    private static final int partEnd(int frameIdx, int partIdx) {
        short[] offsets = partOffsets[frameIdx];
        return (partIdx < offsets.length - 1)
             ? offsets[partIdx + 1]
             : partData[frameIdx].length;
    }

    /**
     * A linear search maps a resource ID to its slot in IMAGE_IDS, and unknown IDs return false.
     * An image already present is kept and counts as success, so repeated calls create it once; a
     * null from createImage leaves the slot empty and returns false.
     */
    public static final boolean loadImage(ResourceLoader loader, int rs) {
        int idx = 0;
        while ((idx < IMAGE_IDS.length) && (rs != IMAGE_IDS[idx])) ++idx;
        if (IMAGE_IDS.length == idx) return false;

        if (images[0][idx] == null) {
            images[0][idx] = ResourceLoader.createImage(rs);
            if (images[0][idx] == null) return false;
        }

        return true;
    }

    /**
     * Uses the same slot lookup as loadImage. It returns false for unknown IDs or an empty slot;
     * otherwise it drops the reference, so region prims using this image are skipped by
     * paintFrame.
     */
    public static final boolean releaseImage(int rs, int x) {
        int idx = 0;
        while ((idx < IMAGE_IDS.length) && (rs != IMAGE_IDS[idx])) ++idx;
        if (IMAGE_IDS.length == idx) return false;

        if (null == images[0][idx]) return false;
        images[0][idx] = null;

        return true;
    }

    /**
     * Draws one part of a frame with its origin at (x, y), and a negative index draws nothing. A
     * colour set by a type 10 prim stays on g for the prims after it and after the call. Flipped
     * frames mirror every x offset about x, so a prim covering [x + a, x + a + w) covers [x - a -
     * w, x - a) instead.
     */
    public static final void paintFrame(Graphics g, int frameIdx, int partIdx, int x, int y) {
        if (frameIdx < 0) return;

        // The flag is cleared before indexing, so a flipped frame and its unflipped form share the
        // same data.
        if ((frameIdx & 0x4000) != 0) {
            // Horizontally flipped frame.
            frameIdx &= ~0x4000;

            Image[] images = SpriteFrames.images[0];
            short[][] regions = SpriteFrames.regions;
            short[] partData = SpriteFrames.partData[frameIdx];
            // loadFrames stores only types with a nonzero opSize, so each step moves i forward to
            // the next prim's type slot.
            for (int i = partOffsets[frameIdx][partIdx], end = partEnd(frameIdx, partIdx); i < end;
                    i += opSize(partData[i])) {
                switch (partData[i]) {
                case 0:
                case 11: {
                    // Slot 3 holds the region index; region[0] & 0xffff then picks the image slot,
                    // and a missing image skips the prim.
                    short[] region = regions[partData[i + 3]];
                    Image image = images[region[0] & 0xffff];
                    if (image == null) break;

                    // With x = 100, anchorX = 10 and region width 20, the unflipped region would
                    // cover 110..130, so the flipped one starts at 100 - 10 - 20 = 70 and covers
                    // 70..90.
                    int tx = x - partData[i + 1] - region[3];
                    int ty = y + partData[i + 2];
                    // Type 0 draws mirrored when flipped and type 11 draws unmirrored, the reverse
                    // of the normal path.
                    int trans = partData[i] == 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                    // tx, ty are the top-left corner.
                    g.drawRegion(image, region[1], region[2], region[3], region[4], trans, tx, ty, Graphics.TOP | Graphics.LEFT);
                    break; }
                case 3:
                case 4:
                case 5:
                case 6: {
                    // w is read first because the mirrored left edge is x minus the prim's right
                    // edge, left + w.
                    short w = partData[i + 3];
                    short h = partData[i + 4];
                    int tx = x - (partData[i + 1] + w);
                    int ty = y + partData[i + 2];
                    switch (partData[i]) {
                    case 3:
                        // drawRect and drawArc cover one pixel more than the size they are given,
                        // so passing w - 1 and h - 1 makes outline and filled forms cover the same
                        // w by h area.
                        g.drawRect(tx, ty, w - 1, h - 1);
                        break;
                    case 4:
                        g.fillRect(tx, ty, w, h);
                        break;
                    case 5:
                        g.drawArc(tx, ty, w - 1, h - 1, 0, 360);
                        break;
                    case 6:
                        g.fillArc(tx, ty, w, h, 0, 360);
                        break;
                    }
                    break; }
                // In this path types 8 and 13 both draw a single line between the mirrored points,
                // while the unflipped path draws type 13 as a wedge.
                case 8:
                case 13:
                    g.drawLine(x - partData[i + 1], y + partData[i + 2], x - partData[i + 3], y + partData[i + 4]);
                    break;
                case 10:
                    setPaletteColor(g, partData[i + 1]);
                    break;
                }
            }
        } else {
            Image[] images = SpriteFrames.images[0];
            short[][] regions = SpriteFrames.regions;
            short[] partData = SpriteFrames.partData[frameIdx];
            for (int i = partOffsets[frameIdx][partIdx], end = partEnd(frameIdx, partIdx); i < end;
                    i += opSize(partData[i])) {
                switch (partData[i]) {
                case 0:
                case 11: {
                    short[] region = regions[partData[i + 3]];
                    Image image = images[region[0] & 0xffff];
                    if (image == null) break;

                    // Anchors are offsets of the region's top-left corner from the origin.
                    int tx = x + partData[i + 1];
                    int ty = y + partData[i + 2];
                    // Type 11 draws the region mirrored, and type 0 draws it as stored.
                    int trans = partData[i] == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
                    g.drawRegion(image, region[1], region[2], region[3], region[4], trans, tx, ty, Graphics.TOP | Graphics.LEFT);
                    break; }
                case 3:
                case 4:
                case 5:
                case 6: {
                    int tx = x + partData[i + 1];
                    int ty = y + partData[i + 2];
                    short w = partData[i + 3];
                    short h = partData[i + 4];
                    switch (partData[i]) {
                    case 3:
                        g.drawRect(tx, ty, w - 1, h - 1);
                        break;
                    case 4:
                        g.fillRect(tx, ty, w, h);
                        break;
                    case 5:
                        g.drawArc(tx, ty, w - 1, h - 1, 0, 360);
                        break;
                    case 6:
                        g.fillArc(tx, ty, w, h, 0, 360);
                        break;
                    }
                    break; }
                case 8:
                    g.drawLine(x + partData[i + 1], y + partData[i + 2], x + partData[i + 3], y + partData[i + 4]);
                    break;
                case 10:
                    setPaletteColor(g, partData[i + 1]);
                    break;
                case 13: { // draws a wedge
                    int x1 = x + partData[i + 1];
                    int y1 = y + partData[i + 2];
                    int x2 = x + partData[i + 3];
                    int y2 = y + partData[i + 4];
                    int thickness = partData[i + 5];
                    // The direction from point 2 to point 1 is divided by norm with a 16-bit
                    // shift, and (px, py) rotates it by 90 degrees. If norm equals the segment
                    // length, a horizontal segment with wdx = 10 gives ndx = 65536 and ndy = 0, so
                    // px = 0 and py = 65536. If norm comes out as 0, the integer division throws
                    // ArithmeticException.
                    int wdx = x1 - x2;
                    int wdy = y1 - y2;
                    int norm = FixedMath.sqrt(wdx*wdx + wdy*wdy) >> 8;
                    int ndx = (wdx << 16) / norm;
                    int ndy = (wdy << 16) / norm;
                    int px = -ndy;
                    int py = ndx;
                    // Half the thickness goes on each side of the centre line: with thickness 6
                    // and py = 65536, ya1 = y1 - 3 and ya2 = y1 + 3.
                    thickness >>= 1;
                    int xa1 = x1 + ((-thickness * px) >> 16);
                    int xa2 = x1 + ((thickness * px) >> 16);
                    int xb1 = x2 + ((-thickness * px) >> 16);
                    int xb2 = x2 + ((thickness * px) >> 16);
                    int ya1 = y1 + ((-thickness * py) >> 16);
                    int ya2 = y1 + ((thickness * py) >> 16);
                    int yb1 = y2 + ((-thickness * py) >> 16);
                    int yb2 = y2 + ((thickness * py) >> 16);
                    // Triangles (a1, a2, b2) and (a1, b1, b2) share the diagonal a1 to b2 and
                    // together fill the quadrilateral a1, a2, b2, b1, while the line marks the
                    // centre.
                    g.fillTriangle(xa1, ya1, xa2, ya2, xb2, yb2);
                    g.drawLine(x1, y1, x2, y2);
                    g.fillTriangle(xa1, ya1, xb1, yb1, xb2, yb2);
                    break; }
                }
            }
        }
    }

    /**
     * The flip bit is masked off, so flipped and unflipped indices report the same parts.
     */
    public static final int getPartCount(int frameIdx) {
        return partIds[frameIdx & ~0x4000].length;
    }

    /**
     * Returns the ID read from the stream for that part, not its position.
     */
    public static final short getPartId(int frameIdx, int partIdx) {
        return partIds[frameIdx & ~0x4000][partIdx];
    }

    /**
     * Slot 1 is the left edge or x for every positioned type because loadFrames places region IDs
     * in slot 3, and two-point lines take the smaller of their two x values. For type 12, slot 1
     * holds the larger x after the swap in loadFrames. Type 10 and unknown types give 0.
     */
    private static final int minX(short[] prims, int primOffs) {
        switch (prims[primOffs]) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 11:
        case 12:
            return prims[primOffs + 1];
        case 8:
        case 13:
            return Math.min(prims[primOffs + 1], prims[primOffs + 3]);
        }

        return 0;
    }

    /**
     * For type 12, slot 2 is the y of the larger-x point, which may be the top or the bottom.
     */
    private static final int minY(short[] prims, int primOffs) {
        switch (prims[primOffs]) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 11:
        case 12:
            return prims[primOffs + 2];
        case 8:
        case 13:
            return Math.min(prims[primOffs + 2], prims[primOffs + 4]);
        }

        return 0;
    }

    /**
     * Region prims take their width from the region table, and lines give a non-negative span.
     * Type 12 gives x2 - x1, which is zero or negative because its larger x is stored first:
     * stored points (9,1),(2,5) give width -7 from minX 9, a span of 2..9.
     */
    private static final int width(short[] prims, int primOffs) {
        switch (prims[primOffs]) {
        case 0:
        case 11:
            return regions[prims[primOffs + 3] & 0xffff][3];
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            return prims[primOffs + 3];
        case 8:
        case 13:
            return Math.abs(prims[primOffs + 1] - prims[primOffs + 3]);
        case 9:
            return 0;
        case 12:
            return prims[primOffs + 3] - prims[primOffs + 1];
        }

        return 0;
    }

    /**
     * Type 12 gives y2 - y1 without abs, so the result is negative when the first stored point
     * lies lower.
     */
    private static final int height(short[] prims, int primOffs) {
        switch (prims[primOffs]) {
        case 0:
        case 11:
            return regions[prims[primOffs + 3] & 0xffff][4];
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            return prims[primOffs + 4];
        case 8:
        case 13:
            return Math.abs(prims[primOffs + 2] - prims[primOffs + 4]);
        case 9:
            return 0;
        case 12:
            return prims[primOffs + 4] - prims[primOffs + 2];
        }

        return 0;
    }

    // Always measures the first part; partIdx is not used.
    public static final int getFrameWidth(int frameIdx, int partIdx) {
        // Palette prims are skipped because they carry no geometry, but anchors (type 7) have
        // width 0 and their point still widens the range. The result is the extent of the union: a
        // box at x = -4 with width 10 and a line from 2 to 12 give min -4, max 12 and width 16.
        frameIdx &= ~0x4000;

        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        short[] partData = SpriteFrames.partData[frameIdx];
        int start = partOffsets[frameIdx][0];
        int end = partEnd(frameIdx, 0);
        // Without this check the untouched min and max would give Integer.MIN_VALUE -
        // Integer.MAX_VALUE, which wraps to 1.
        if (start == end) return 0;

        for (int i = start, x; i < end; i += opSize(partData[i])) {
            if (partData[i] == 10) continue;

            x = minX(partData, i);
            int x2 = x + width(partData, i);
            // Triangles keep their signed width, so either edge may be the left one.
            min = Math.min(min, Math.min(x, x2));
            max = Math.max(max, Math.max(x, x2));
        }

        return max - min;
    }

    /**
     * Works like getFrameWidth on the y axis but measures the part given by partIdx; the flip bit
     * is cleared because mirroring does not change heights.
     */
    public static final int getFrameHeight(int frameIdx, int partIdx) {
        frameIdx &= ~0x4000;

        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        short[] partData = SpriteFrames.partData[frameIdx];
        int start = partOffsets[frameIdx][partIdx];
        int end = partEnd(frameIdx, partIdx);
        if (start == end) return 0;

        for (int i = start, y; i < end; i += opSize(partData[i])) {
            if (partData[i] == 10) continue;

            y = minY(partData, i);
            int y2 = y + height(partData, i);
            min = Math.min(min, Math.min(y, y2));
            max = Math.max(max, Math.max(y, y2));
        }

        return max - min;
    }

    /**
     * Finds the prim with index anchor among the part's type 7 prims, counting from 0, and writes
     * its point to out[0] and out[1], so out needs at least two slots. For flipped frames only x
     * is negated: anchor (5, -3) reads as (-5, -3). When the part has fewer anchors, out is zeroed
     * and false is returned.
     */
    public static final boolean getAnchorPoint(int[] out, int frameIdx, int partIdx, int anchor) {
        boolean flip = false;
        if ((frameIdx & 0x4000) != 0) {
            frameIdx &= ~0x4000;
            flip = true;
        }

        short[] partData = SpriteFrames.partData[frameIdx];
        boolean got = false;
        for (int i = partOffsets[frameIdx][partIdx], j = 0, end = partEnd(frameIdx, partIdx); i < end;
                i += opSize(partData[i])) {
            if (partData[i] == 7) {
                if (j == anchor) {
                    out[0] = partData[i + 1];
                    out[1] = partData[i + 2];
                    if (flip) out[0] = -out[0];
                    got = true;
                    break;
                }
                // j counts only type 7 prims, so other prims between anchors do not shift the
                // numbering.
                ++j;
            }
        }

        if (!got) out[0] = out[1] = 0;

        return got;
    }

    // Draws the first part of a frame scaled; images are not drawn. The clip is restored afterwards.
    public static final void paintFrameClipped(Graphics g, int frameIdx, int partIdx, int x, int y, int scaleX, int scaleY, boolean mirror, boolean scaleNegOnly, int scaleVal) {
        // Each measure is shifted left 16, passed with a scale to FixedMath.mul, and then (v +
        // 65535) >> 16 rounds the result up to a whole pixel. For example, a 16.16 product of 3.25
        // (212992) becomes (212992 + 65535) >> 16 = 4.
        if (frameIdx < 0) return;

        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();

        // Mirroring here comes from the mirror argument, not from the frame index.
        short[] prims = partData[frameIdx];

        for (int i = partOffsets[frameIdx][0], end = partEnd(frameIdx, 0), tmpx, tmpw, tmpy, tmph;
                i < end; i += opSize(prims[i])) {
            switch (prims[i]) {
            // Region images, type 2 and anchors draw nothing here, but opSize still steps over
            // them.
            case 0:
            case 11:
            case 2:
            case 7:
                break;
            case 10:
                // The colour stays set for all later prims of the walk.
                setPaletteColor(g, prims[i + 1]);
                break;
            default:
                // Only prims whose left edge is at or right of the origin use scaleVal; the rest
                // use scaleX, so the two sides of the origin can be scaled differently.
                if (scaleNegOnly && minX(prims, i) >= 0) { // minX, not X
                    tmpx = (FixedMath.mul(minX(prims, i)<<16, scaleVal) + (1<<16) - 1)>>16;
                    tmpw = (FixedMath.mul(width(prims, i)<<16, scaleVal) + (1<<16) - 1)>>16;
                }
                else {
                    tmpx = (FixedMath.mul(minX(prims, i)<<16, scaleX) + (1<<16) - 1)>>16;
                    tmpw = (FixedMath.mul(width(prims, i)<<16, scaleX) + (1<<16) - 1)>>16;
                }

                // scaleY applies to vertical measures of every prim, whatever the scaleNegOnly
                // setting.
                tmpy = (FixedMath.mul(minY(prims, i)<<16, scaleY) + (1<<16) - 1)>>16;
                tmph = (FixedMath.mul(height(prims, i)<<16, scaleY) + (1<<16) - 1)>>16;

                // Boxes and arcs move their left edge to -(left + width) and keep a positive
                // width, so left 4 and width 6 become -10 and 6. Two-point types negate both start
                // and span, so their endpoints are reflected one by one.
                if (mirror) {
                    if (prims[i] != 8 && prims[i] != 13 && prims[i] != 12) {
                        tmpx = -tmpx - tmpw;
                    } else {
                        tmpx = -tmpx;
                        tmpw = -tmpw;
                    }
                }

                switch (prims[i]) {
                case 3:
                    g.drawRect(x + tmpx, y + tmpy, tmpw, tmph);
                    break;
                case 4:
                    g.fillRect(x + tmpx, y + tmpy, tmpw, tmph);
                    break;
                case 5:
                    g.drawArc(x + tmpx, y + tmpy, tmpw, tmph, 0, 360);
                    break;
                case 6:
                    g.fillArc(x + tmpx, y + tmpy, tmpw, tmph, 0, 360);
                    break;
                case 8:
                    g.drawLine(x + tmpx, y + tmpy, x + tmpx + tmpw, y + tmpy + tmph);
                    break;
                // The hypotenuse runs from (x1, y1) to (x2, y2), and slot 5 picks the third
                // corner: 3 uses (x1, y2), and any other value uses (x2, y1).
                case 12: {
                    int x1 = x + tmpx;
                    int x2 = x + tmpx + tmpw;
                    int y1 = y + tmpy;
                    int y2 = y + tmpy + tmph;
                    if (prims[i + 5] == 3) {
                        g.fillTriangle(x1, y1, x2, y2, x1, y2);
                        break;
                    }
                    g.fillTriangle(x1, y1, x2, y2, x2, y1);
                    break; }
                case 13: { // draws a wedge
                    int x1 = x + tmpx;
                    int y1 = y + tmpy + tmph;
                    int x2 = x + tmpx + tmpw;
                    int y2 = y + tmpy;

                    // Uses the same perpendicular as the wedge in paintFrame but without a
                    // thickness. If norm equals the segment length, each corner sits one pixel to
                    // either side of its end point.
                    int wdx = x1 - x2;
                    int wdy = y1 - y2;
                    int norm = FixedMath.sqrt(wdx*wdx + wdy*wdy) >> 8;
                    int dx = (wdx <<16) / norm;
                    int dy = (wdy <<16) / norm;
                    int px = -dy;
                    int py = dx;
                    int xa1 = x1 + (-px >> 16); int ya1 = y1 + (-py >> 16);
                    int xa2 = x1 + ( px >> 16); int ya2 = y1 + ( py >> 16);
                    int xb1 = x2 + (-px >> 16); int yb1 = y2 + (-py >> 16);
                    int xb2 = x2 + ( px >> 16); int yb2 = y2 + ( py >> 16);

                    g.fillTriangle(xa1, ya1, xa2, ya2, xb2, yb2);
                    g.drawLine(x1, y1, x2, y2);
                    g.fillTriangle(xa1, ya1, xb1, yb1, xb2, yb2);
                    break; }
                }
            }
        }

        g.setClip(clipx, clipy, clipw, cliph);
    }

}
