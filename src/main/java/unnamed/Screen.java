package unnamed;

/**
 * Declares no members and gives an implementing class no methods.
 */
interface Screen {
}
