package com.SybeNex.ui;

/**
 * Player.cursor: stopped while the player is in mode 1 before a walk to a listed map object
 * begins (NetworkPingScreen).
 */
final class MoveCursor {
	final void stop() {
		throw new UnsupportedOperationException("gap: MoveCursor.stop (what runs in the player's mode 1 appears nowhere in the code)");
	}
}
