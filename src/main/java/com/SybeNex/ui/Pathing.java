package com.SybeNex.ui;

/**
 * What the player follows while Player.inputMode is 1 (Player.pathing). A scripted walk
 * (ScriptExecutor.moveToLocation and its twins) clears it where, in other input modes, it stops
 * the pending action.
 */
final class Pathing {
	final void clear() {
		throw new UnsupportedOperationException("gap: Pathing.clear (what input mode 1 follows appears nowhere in the code)");
	}
}
