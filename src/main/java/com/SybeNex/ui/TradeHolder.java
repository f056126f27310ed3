/*
 * Holds a Player, set at construction, with a Panel and an EffectLayer that start null.
 */
package com.SybeNex.ui;

public final class TradeHolder {
	Panel view;
	EffectLayer sheet;
	Player player;

	public TradeHolder(Player player) {
		this.player = player;
	}
}
