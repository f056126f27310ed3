package com.SybeNex.ui;

/**
 * The in-game HUD that PacketHandler keeps up to date (Player.battle): the quick slots, whose
 * tags hold the items that packets name by negative item groups (-1 is slot 0), the experience
 * bar, and the tracked quests, which refresh whenever the quest list changes.
 */
final class GameHud {
	Player player;
	/** Both set: a change of exp or of the own position also refreshes the HUD's flags. */
	boolean autoFight;
	boolean autoMove;
	/** Quick slots; each tag is the Item in that slot, or null. */
	Element2[] slots;

	GameHud(Player player) {
		this.player = player;
	}

	final void refreshFlags(boolean redraw) {
		throw new UnsupportedOperationException("GameHud.refreshFlags: PacketHandler calls it after the own hp/mp or exp changed while autoFight and autoMove are set; no code sets those two or shows what it refreshes");
	}

	/** Called at level 50 and above once exp reaches the next level's amount. */
	/** Called at level 50 and above once exp reaches the next level's amount: the exp bar stays full. */
	final void updateExpBar(long exp) {
		this.player.tradeHolder.sheet.progressBar.setPercent(100);
		this.player.redraw();
	}

	/** Redraws the world after the quest list changed the NPCs' quest marks (setNpcState). */
	final void refresh() {
		this.player.redraw();
	}
}
