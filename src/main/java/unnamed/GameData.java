package unnamed;

/**
 * Per map node: imageIds holds three frames (drag effect, path effect, icon; -1 none) and
 * messageIds two entries, the second a script id for ScriptPlayer.start (-1 none).
 */
final class GameData {

    /**
     * Node n uses imageIds[3n..3n+2] and messageIds[2n..2n+1], which gives seven nodes.
     */
    static final short[] imageIds = {
        518, 514, 530,  -1, -1, 530,  195, -1, 530,  518, 509, -1,  200, 514, 530,  -1, -1, -1,  441, 509, 530
    };
    static final short[] messageIds = {
        -1, 1,  -1, -1,  -1, -1,  -1, 2,  -1, -1,  -1, -1,  -1, 3
    };

    private GameData() {}
}
