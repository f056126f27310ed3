/*
 * Shows a two-option confirmation dialog and acts as its callback: when the option with id LEAVE
 * is pressed the game exits, and every other callback method just returns a fixed value.
 */
package com.SybeNex.ui;

import com.SybeNex.downjoy.MainActivity;

/**
 * Asks before the game quits (script "quit" on platform 0); the first option leaves.
 */
final class QuitDialog implements BattleCallback {
    static final short LEAVE = 1;
    static final short STAY = 2;

    static void show() {
        // LEAVE is listed first in the id array, so it pairs with the first option label, and STAY
        // pairs with the second.
        SimpleDialog.showWithOptions("提示", "退出;取消", "确定要退出游戏吗？", new short[] {LEAVE, STAY}, new QuitDialog());
    }

    @Override
    public final int getStatValue(Element2 sender, short id) {
        // STAY, or any other id, falls through and only returns 1, so the game keeps running.
        if (id == LEAVE) {
            MainActivity.exitGame();
        }
        return 1;
    }

    @Override
    public final int getSlotValue(Panel panel, short id) {
        return 1;
    }

    @Override
    public final int getTeamId(Element2 sender) {
        return 1;
    }

    @Override
    public final int getDamageRange(Element2 sender, short id, int dx, int dy) {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 sender, short id) {
        return 1;
    }

    @Override
    public final int getDefense(Element2 sender, short id) {
        return 1;
    }

    @Override
    public final int getSpeed(Element2 sender, short id) {
        return 1;
    }

    @Override
    public final int getCritChance(Element2 sender, short id) {
        return 1;
    }
}
