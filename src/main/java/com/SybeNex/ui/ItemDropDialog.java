/*
 * Shows a single shared confirmation dialog for dropping an item and sends the drop request when
 * confirmed. show stores the item in the shared instance and calls update, which either asks
 * Engine for layout resource 80 or re-lists the panel already built. The loaded layout comes back
 * through onEvent with event -31. There the panel is filled with the item's name and quality
 * color, plus a warning for kind 0. The panel's callback getStatValue sends the drop packet on id
 * 34, and getSlotValue clears the shared instance.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ItemDropDialog extends Element implements BattleCallback {
    /**
     * Shared dialog; null until the first show and again after getSlotValue.
     */
    public static ItemDropDialog instance;
    /**
     * Item the dialog is about; each show replaces it, so the packet always uses the latest item.
     */
    Item task;
    Panel panel;

    public static void show(Item item) {
        if (instance == null) {
            instance = new ItemDropDialog();
        }

        instance.task = item;
        instance.update();
    }

    @Override
    protected final byte update() {
        byte result = 0;
        if (this.panel != null && !this.panel.visible) {
            // hidden by its cancel script: built again, with the new item's name
            this.panel = null;
        }
        if (this.panel == null) {
            // Requests layout 80; the result arrives in onEvent as event -31 because that id and
            // this receiver are passed here.
            Engine.requestResource(80, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 1);
        } else {
            // The panel still exists and is visible, so it is only put back in the sprite list.
            Engine.sceneLoader.moveSpriteToList(this.panel);
        }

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
        // Clearing the instance makes the next show build a fresh dialog.
        instance = null;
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
        // Id 34 confirms the drop.
        if (id == 34) {
            short itemId = this.task.itemId;
            // The 3-byte body holds itemId as a short in bytes 0 and 1, then the slot in byte 2.
            byte[] packet = new byte[3];
            GameConnection.writeShort(itemId, packet, 0);
            packet[2] = this.task.slot;
            GameScene.packetSender.sendPacketWithBody((short) 0, (short) 35, (byte) 1, packet);
            // Releasing the panel closes the dialog after the request is sent.
            this.panel.release();
        }

        return 0;
    }

    @Override
    protected final void onEvent(int x, int y, int eventId, int flags, Object data) {
        if (eventId == -31) {
            // The cache entry is removed before its bytes are read; the reference in data still
            // holds the value.
            ObjLoader.cache.remove((CacheEntry) data);
            byte[] layout = (byte[]) ((CacheEntry) data).value;
            this.panel = Engine.sceneLoader.parseSprite(layout, 0, this);
            TextBlock label = (TextBlock) this.panel.findById(1);
            label.caption = this.task.name;
            // Quality indexes GameConstants.colorPalette, so it must be within that array.
            label.color = GameConstants.colorPalette[this.task.quality];
            // Items of kind 0 get a warning in label 11 that dropping may block a quest.
            if (this.task.kind == 0) {
                label = (TextBlock) this.panel.findById(11);
                label.caption = "是【任务物品】物品，丢弃后任务可能无法继续\n你确认要丢弃吗？";
                label.color = -1048576;
            }

            // Sends event -5 to the new panel before activating it, as RegisterScreen does with
            // its root.
            this.panel.onEvent(0, 0, -5, 0, (Object) null);
            Engine.sceneLoader.activateSprite(this.panel, true);
        }

    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int layer) {
        boolean result = false;
        return result;
    }

    @Override
    public final void release() {
    }
}
