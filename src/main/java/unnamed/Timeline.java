package unnamed;

/**
 * Interface fields are implicitly public static final; trackLengths' elements can still be
 * changed.
 */
interface Timeline {

    // Per music track: >= 0 playable, -1 absent.
    int[] trackLengths = {0, 0};
}
