package unnamed;

/**
 * Declares no members; implementing it adds no methods to classes.
 */
interface Sensing {
}
