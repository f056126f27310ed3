/*
 * Shows a countdown on a TextBlock's caption, in seconds or minutes. When it runs out it can send
 * an item packet, and then it detaches itself. The constructor sets itself as the owner's tag,
 * schedules itself on GameScene.ticker1 at 1000 or 60000 ms and draws the first value. Each event
 * -7 refreshes the text through updateCountdown, which zeroes durationMs once time is up; onEvent
 * then sends the packet and cancels the schedule. restart resets the start time and the schedule.
 * The BattleCallback methods are fixed stubs.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class CountdownTimer extends Element implements BattleCallback {
    /**
     * Element that receives the text; updateCountdown casts it to TextBlock, so it must be one.
     */
    Element2 owner;
    /**
     * First packet argument sent on expiry; a negative value skips the packet.
     */
    short itemId;
    short itemCount;
    byte slot;
    /**
     * 0 counts in seconds and shows minutes:seconds; any other value counts in minutes and shows
     * hours:minutes.
     */
    byte unit;
    /**
     * Total length in ms. updateCountdown sets it to 0 once time runs out, and onEvent reads that
     * 0 as the expiry signal.
     */
    long durationMs;
    long startTime;
    /**
     * Handle returned by schedule, kept so cancel can stop it.
     */
    Effect timer;

    public CountdownTimer(Element2 owner, int duration, byte unit, short itemId, short itemCount, byte slot) {
        this.unit = unit;
        this.itemId = itemId;
        this.itemCount = itemCount;
        this.slot = slot;
        this.startTime = System.currentTimeMillis();
        this.owner = owner;
        owner.tag = this;
        if (unit == 0) {
            this.timer = GameScene.ticker1.schedule(this, 1000);
            // Example: duration 90 with unit 0 gives 90000 ms, first shown as 01:30.
            this.durationMs = (long) (duration * 1000);
        } else {
            this.timer = GameScene.ticker1.schedule(this, 60000);
            this.durationMs = (long) (duration * 60000);
        }

        // Fills the caption now instead of leaving it unset until the first tick.
        this.updateCountdown();
    }

    // Writes the remaining time as "HH:LL" (minutes:seconds or hours:minutes) into the owner's caption.
    final void updateCountdown() {
        long remaining = 0L;
        long left;
        if (this.unit == 0) {
            // Whole units left, truncated: 90000 ms with 1500 ms elapsed gives 88500 / 1000 = 88
            // seconds.
            left = (this.durationMs - (System.currentTimeMillis() - this.startTime)) / 1000L;
        } else {
            left = (this.durationMs - (System.currentTimeMillis() - this.startTime)) / 60000L;
        }

        // Zero or negative means expired: durationMs becomes 0 and the display stays at 00:00.
        if (left <= 0L) {
            this.durationMs = 0L;
        } else {
            remaining = left;
        }
        // Splits the value into two fields and pads each one below 10 with a leading 0. For
        // example, 125 seconds gives low 5, high 2 and "02:05"; a high value above 99 just prints
        // more digits.
        int low = (int) (remaining % 60L);
        long high = remaining / 60L;
        if (low > 9) {
            if (high > 9L) {
                this.owner.caption = String.valueOf(high) + ":" + low;
            } else {
                this.owner.caption = "0" + high + ":" + low;
            }
        } else if (high > 9L) {
            this.owner.caption = String.valueOf(high) + ":0" + low;
        } else {
            this.owner.caption = "0" + high + ":0" + low;
        }

        ((TextBlock) this.owner).lines[0] = this.owner.caption;
    }

    // Starts the countdown again from now, ticking in the current unit.
    final void restart() {
        // The start time resets before redrawing, so elapsed time counts from now.
        this.startTime = System.currentTimeMillis();
        // Cancels the old schedule first so only one timer handle stays live.
        GameScene.ticker1.cancel(this.timer);
        this.timer = GameScene.ticker1.schedule(this, this.unit == 0 ? 1000 : 60000);
        this.updateCountdown();
    }

    /**
     * The callback methods below return fixed values or do nothing; only onEvent does work.
     */
    @Override
    protected final byte update() {
        byte result = 0;
        return result;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final int getTeamId(Element2 element) {
        int result = 0;
        return result;
    }

    @Override
    public final byte checkHit(int x, int y, byte mode) {
        byte result = 0;
        return result;
    }

    @Override
    public final int getLength(int index) {
        int result = 0;
        return result;
    }

    @Override
    public final int getHitChance(Element2 element, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getDamageRange(Element2 element, short id, int from, int to) {
        int result = 0;
        return result;
    }

    @Override
    public final int getDefense(Element2 element, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getSpeed(Element2 element, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getSlotValue(Panel panel, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getCritChance(Element2 element, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getStatValue(Element2 element, short id) {
        int result = 0;
        return result;
    }

    @Override
    protected final void onEvent(int x, int y, int eventId, int flags, Object data) {
        // Only event -7 is handled. If the owner has been released, the schedule stops and both
        // links between timer and owner are cleared without sending anything.
        if (eventId == -7) {
            if (this.owner.releaseFlag == 1) {
                GameScene.ticker1.cancel(this.timer);
                this.releaseFlag = 1;
                this.timer = null;
                this.owner.tag = null;
                this.owner = null;
            } else {
                this.updateCountdown();
                // On expiry, sends the stored item packet unless itemId is negative, then tears
                // down the same way as for a released owner.
                if (this.durationMs == 0L) {
                    if (this.itemId >= 0) {
                        GameScene.packetSender.sendPacketWithBody(this.itemId, this.itemCount, this.slot, (byte[]) null);
                    }

                    GameScene.ticker1.cancel(this.timer);
                    this.releaseFlag = 1;
                    this.timer = null;
                    this.owner.tag = null;
                    this.owner = null;
                }
            }
        }

    }

    /**
     * No drawing of its own; the owner's caption carries the display.
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int layer) {
        boolean result = false;
        return result;
    }

    @Override
    public final void release() {
    }
}
