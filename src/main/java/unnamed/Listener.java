package unnamed;

/**
 * Declares no members; implementing it gives a class no methods.
 */
interface Listener {
}
