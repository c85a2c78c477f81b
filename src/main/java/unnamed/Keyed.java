package unnamed;

/**
 * Declares no members; implementing it adds no methods to a class.
 */
interface Keyed {
}
