package com.SybeNex.ui;

/**
 * Player.cursor: stopped while the player is in mode 1 before a walk to a listed map object
 * begins (NetworkPingScreen): the walk under way stops, and the new one starts from the tile the
 * player stands on.
 */
final class MoveCursor {
	Player player;

	MoveCursor(Player player) {
		this.player = player;
	}

	final void stop() {
		this.player.stopMoving();
	}
}
