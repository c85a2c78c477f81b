package unnamed;

/**
 * What GameModel's paint helpers draw with.
 */
interface Painter {

    void paintLine(int x1, int y1, int x2, int y2);

    /**
     * This overload draws a row at y, width long, in colour.
     */
    void paintLine(int y, int width, int colour);

    void paintPoint(int x1, int x2, int x3);

    void paintArray(int[] values);
}
