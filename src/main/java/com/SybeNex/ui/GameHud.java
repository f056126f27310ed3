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
		throw new UnsupportedOperationException("gap: GameHud.refreshFlags: PacketHandler calls it after the own hp/mp or exp changed while autoFight and autoMove are set; no code sets those two or shows what it refreshes");
	}

	/** Called at level 50 and above once exp reaches the next level's amount. */
	final void updateExpBar(long exp) {
		throw new UnsupportedOperationException("gap: GameHud.updateExpBar: PacketHandler.handleExpPacket calls it at level 50 and up once exp reaches expToNext; the display it updates appears nowhere (the exp bar itself is TradeHolder.sheet, set by PacketHandler.updateExpBar)");
	}

	/** Redraws the tracked quests after the quest list changed. */
	final void refresh() {
		throw new UnsupportedOperationException("gap: GameHud.refresh: the first commit calls Player.toolbar.refresh() here (PacketHandler, after each quest list change), an object whose class and layout appear nowhere");
	}
}
