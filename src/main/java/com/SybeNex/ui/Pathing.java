package com.SybeNex.ui;

/**
 * What the player follows while Player.inputMode is 1 (Player.pathing). A scripted walk
 * (ScriptExecutor.moveToLocation and its twins) clears it where, in other input modes, it stops
 * the pending action: clearing drops what the walk would have ended on.
 */
final class Pathing {
	Player player;

	Pathing(Player player) {
		this.player = player;
	}

	final void clear() {
		this.player.stopAction();
	}
}
