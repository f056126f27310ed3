package com.SybeNex.ui;

/**
 * The character sheet (main menu tab 1, Player.sideMenu): it shows the role whose id is in
 * selectedId. The own sheet opens with the player's id, and the name links of the friend menu,
 * the office list, the rank table, the challenge window and the result popup open another
 * role's sheet the same way: set selectedId, then update().
 */
final class RoleSheet {
	/** Id of the role to show (NamedEntry.value, TextDef.startY, Player.level for the own one). */
	int selectedId;

	/** Opens the sheet of role selectedId, or brings it up to date when it is open. */
	final void update() {
		throw new UnsupportedOperationException("gap: RoleSheet.update (its layout and the request for a role's data appear nowhere in the code)");
	}
}
