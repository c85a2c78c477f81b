/*
 * Two parallel four-entry tables of short key codes, shared as constants.
 */
package unnamed;

public interface KeyMap {
	short primaryKeys[] = {118,
							  120,
							  122,
							  116};
	short secondaryKeys[] = {117,
								119,
								121,
								115};
}
