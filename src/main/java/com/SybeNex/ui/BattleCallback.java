/*
 * Declares integer queries that a caller answers about a Panel slot or an Element2, each keyed by
 * a short type code; TextBlock's constructor receives one and passes it on to Element2.
 */
package com.SybeNex.ui;

public interface BattleCallback {
    public int getSlotValue(Panel panel, short slotId);

    public int getTeamId(Element2 element);

    public int getStatValue(Element2 element, short statType);

    public int getDamageRange(Element2 element, short attackType, int baseDamage, int randomRange);

    public int getHitChance(Element2 element, short attackType);

    public int getDefense(Element2 element, short attackType);

    public int getSpeed(Element2 element, short speedType);

    public int getCritChance(Element2 element, short critType);
}
