package unnamed;

/**
 * Declares no members; implementing it adds nothing to a class.
 */
interface Scorable {
}
