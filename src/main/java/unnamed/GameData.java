package unnamed;

/**
 * Per map node: imageIds holds three frames (drag effect, path effect, icon; -1 none) and
 * messageIds two entries, the second a script id for ScriptPlayer.start (-1 none).
 */
final class GameData {

    static final short[] imageIds = {
        -1, -1, -1,  -1, -1, -1,  -1, -1, -1,  -1, -1, -1,  -1, -1, -1,  -1, -1, -1,  -1, -1, -1
    };
    static final short[] messageIds = {
        -1, -1,  -1, -1,  -1, -1,  -1, -1,  -1, -1,  -1, -1,  -1, -1
    };

    private GameData() {}
}
