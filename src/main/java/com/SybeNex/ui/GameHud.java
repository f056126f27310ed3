package com.SybeNex.ui;

/**
 * The in-game HUD that PacketHandler keeps up to date (Player.battle): the quick slots, whose
 * tags hold the items that packets name by negative item groups (-1 is slot 0), the experience
 * bar, and the tracked quests, which refresh whenever the quest list changes.
 */
final class GameHud {
	/** Both set: a change of exp or of the own position also refreshes the HUD's flags. */
	boolean autoFight;
	boolean autoMove;
	/** Quick slots; each tag is the Item in that slot, or null. */
	Element2[] slots;

	final void refreshFlags(boolean redraw) {
		throw new UnsupportedOperationException("gap: GameHud.refreshFlags (no caller shows what the flags are)");
	}

	/** Called at level 50 and above once exp reaches the next level's amount. */
	final void updateExpBar(long exp) {
		throw new UnsupportedOperationException("gap: GameHud.updateExpBar (the HUD's exp bar appears nowhere in the code)");
	}

	/** Redraws the tracked quests after the quest list changed. */
	final void refresh() {
		throw new UnsupportedOperationException("gap: GameHud.refresh (the quest tracker's layout appears nowhere in the code)");
	}
}
