package unnamed;

/**
 * A marker type with no members; implementing it adds nothing to implement.
 */
interface Sized {
}
