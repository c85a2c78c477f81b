package unnamed;

/**
 * The images SpriteFrames can load, by resource index; a region's image slot is a position here.
 */
interface ImageIdTable {

    /**
     * Slot 0 loads resource 58, and the slots run from 0 to 53.
     */
    short[] IMAGE_IDS = {
        58, 112, 113, 36, 64, 65, 67, 59, 60, 91,
        97, 98, 2, 114, 16, 7, 11, 15, 21, 25,
        29, 33, 4, 8, 12, 17, 22, 26, 30, 34,
        73, 6, 10, 14, 19, 24, 28, 32, 75, 20,
        99, 100, 101, 102, 103, 104, 105, 109, 110, 111,
        93, 94, 95, 96
    };
}
