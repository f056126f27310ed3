/*
 * Shows a popup built from a server packet whose choices are answered with packet codes 82 or 83,
 * and closes it after 30 one-second ticks. show() parses the packet and replaces any popup held in
 * the static current. It picks layout 82 when the packet's first level matches the map's own level
 * and 83 otherwise, then schedules the tick on GameScene.ticker1. The values needed for the reply
 * are kept as boxed Integer tags on panel and layout, which getStatValue unboxes.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ResultScreen extends Element implements BattleCallback {
    public static ResultScreen current;
    Effect timerTask;
    Panel layout;
    TextBlock countText;
    TextLabel panel;
    boolean fromSelf;

    public static void show(byte[] data) {
        // Packet layout: ints at 4, 8 and 12, then a string at 18; bytes 16 and 17 are not read.
        int imageId = GameConnection.readInt(data, 4);
        int selfLevel = GameConnection.readInt(data, 8);
        int targetLevel = GameConnection.readInt(data, 12);
        String term = GameConnection.readUnicodeString(data, 18);
        // The old popup is hidden and its timer cancelled, and then current is replaced.
        if (current != null) {
            current.layout.hide();
            TaskScheduler.cancel(current.timerTask);
        }
        current = new ResultScreen();
        byte[] b = null;
        // fromSelf decides the layout, what goes into panel.tag, and what happens on timeout.
        if (selfLevel == GameScene.mapRenderer.level) {
            current.fromSelf = true;
            b = Engine.loadBytes(82, (byte) 9, new ActorNode());
        } else {
            current.fromSelf = false;
            b = Engine.loadBytes(83, (byte) 9, new ActorNode());
        }
        current.layout = Engine.sceneLoader.parseSprite(b, 0, current);
        current.countText = (TextBlock) current.layout.findChild(1);
        current.panel = (TextLabel) current.layout.findChild(10);
        if (current.fromSelf) {
            current.panel.caption = term;
            current.panel.tag = imageId;
        } else {
            current.panel.caption = term;
            current.panel.tag = selfLevel;
        }
        // targetLevel is stored in layout.tag, where choice 10 and the second int of the reply
        // body read it.
        current.layout.tag = targetLevel;
        current.panel.baseWidth = 0;
        current.layout.onEvent(0, 0, -5, 0, null);
        Engine.sceneLoader.activateSprite(current.layout, true);
        // The count is stored after scheduling, but the first tick comes about a second later, so
        // it is in place in time.
        current.timerTask = GameScene.ticker1.schedule(current, 1000);
        // Countdown start: 30 ticks, about 30 seconds.
        current.countText.tag = 30;
    }

    /**
     * Hides the popup but leaves current set, so the next show() hides it once more.
     */
    public static void dismiss() {
        if (current != null) {
            TaskScheduler.cancel(current.timerTask);
            current.layout.hide();
        }
    }

    @Override
    public final int getStatValue(Element2 target, short stat) {
        // 10 opens the character sheet of role targetLevel. 11 and 12 send the 8-byte body [panel.tag,
        // layout.tag] with code 82 or 83, then close the popup.
        switch (stat) {
            case 10:
                GameScene.mapRenderer.sideMenu.selectedId = ((Integer) this.layout.tag).intValue();
                GameScene.mapRenderer.sideMenu.update();
                break;
            case 11:
                byte[] data2 = new byte[8];
                GameConnection.writeInt(((Integer) this.panel.tag).intValue(), data2, 0);
                GameConnection.writeInt(((Integer) this.layout.tag).intValue(), data2, 4);
                GameScene.packetSender.sendPacketWithBody((short) 0, (short) 82, (byte) 1, data2);
                this.layout.hide();
                TaskScheduler.cancel(this.timerTask);
                break;
            case 12:
                byte[] data = new byte[8];
                GameConnection.writeInt(((Integer) this.panel.tag).intValue(), data, 0);
                GameConnection.writeInt(((Integer) this.layout.tag).intValue(), data, 4);
                GameScene.packetSender.sendPacketWithBody((short) 0, (short) 83, (byte) 1, data);
                this.layout.hide();
                TaskScheduler.cancel(this.timerTask);
                break;
        }
        return 0;
    }

    @Override
    public final int getTeamId(Element2 target) {
        return 0;
    }

    @Override
    protected final void onEvent(int id, int arg1, int eventType, int arg3, Object arg4) {
        if (eventType == -7) {
            // With the count at 30 the first tick shows 29, and the thirtieth tick reaches 0 and
            // closes the popup.
            int c = ((Integer) this.countText.tag).intValue();
            TextBlock textBlock = this.countText;
            int c2 = c - 1;
            textBlock.tag = Integer.valueOf(c2);
            if (c2 == 0) {
                if (this.fromSelf) {
                    this.layout.hide();
                    TaskScheduler.cancel(this.timerTask);
                } else {
                    // When the packet was not from this player, running out of time sends the 83
                    // reply, just as choice 12 does.
                    getStatValue(null, (short) 12);
                }
            } else {
                this.countText.lines[0] = String.valueOf(c2);
                this.layout.refreshLayout();
            }
        }
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int pass) {
        return false;
    }

    @Override
    public final int getHitChance(Element2 target, short stat) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 target, short stat, int type, int amount) {
        return 0;
    }

    @Override
    public final int getDefense(Element2 target, short stat) {
        return 0;
    }

    @Override
    public final int getSpeed(Element2 target, short stat) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel target, short slot) {
        // Clearing current means the next show() skips hiding and cancelling an old popup.
        current = null;
        return 0;
    }

    @Override
    public final int getCritChance(Element2 target, short stat) {
        return 0;
    }

    @Override
    public final byte checkHit(int targetX, int targetY, byte ammoId) {
        return (byte) 0;
    }

    @Override
    public final int getLength(int type) {
        return 0;
    }

    @Override
    protected final byte update() {
        return (byte) 0;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final void release() {
    }
}
