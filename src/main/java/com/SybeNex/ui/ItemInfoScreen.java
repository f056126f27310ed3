/*
 * Shows a detail panel for one of the player's carried items and turns two of its buttons into
 * network requests about that item. fromBytes reads a packet naming a slot in the player's item
 * array and an expected item id, and builds the panel only when that slot still holds an item with
 * that id. update loads the scene definition, which all instances share, fills in the name,
 * colour, icon and either a digit display or a fixed frame, and shows it. Button presses come back
 * through getStatValue, which reads the item stored on the instance, so fromBytes must set it
 * before update runs.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ItemInfoScreen extends Element implements BattleCallback
{
    /**
     * Static, so every instance shares it. Once a fetch returns non-null it is reused; while the
     * fetch keeps returning null, update shows nothing and tries again on its next call.
     */
    static byte[] cachedPacket; // Cached scene definition
    Item item;
    int itemId;

    /**
     * Each call creates a fresh screen. Nothing is shown when the slot index is negative or past
     * the end of the item array, when the slot is empty, or when the short at offset 8 differs
     * from the item's id, so the panel never describes an item other than the one the packet
     * names.
     */
    public static void fromBytes(byte[] data)
    {
        ItemInfoScreen screen = new ItemInfoScreen();
        // Layout: int at 4, short at 8, slot index at 10
        screen.itemId = GameConnection.readInt(data, 4);
        short xCoord = GameConnection.readShort(data, 8);
        byte mapIndex = data[10];
        if (mapIndex < 0 || mapIndex >= GameScene.mapRenderer.player.items.length)
        {
            return;
        }
        // Look up the item on the current map
        screen.item = GameScene.mapRenderer.player.items[mapIndex];
        // Only show it if the item in that slot still matches
        if (screen.item != null && screen.item.itemId == xCoord)
        {
            screen.update(); // Build and show the info panel
        }
    }

    @Override
    protected final void onEvent(int x, int y, int eventType, int i, Object p) {}

    @Override
    public final int getSlotValue(Panel p, short cmd)
    {
        return 0;
    }

    @Override
    public final int getStatValue(Element2 e, short cmd)
    {
        if (e.parent != null) // Guard against detached elements
        {
            // Only commands 10 and 2 act; any other value does nothing and still returns 0.
            switch (cmd) {
                case 10: {
                    // Send request 29 for the item and close the panel
                    short posX = this.item.itemId;
                    byte[] request = new byte[4];
                    GameConnection.writeShort(posX, request, 0);
                    request[2] = this.item.slot;
                    // Byte 3 is 1 in this body; the command 33 body below leaves it at 0.
                    request[3] = 1;
                    GameScene.packetSender.sendPacketWithBody((short) 0, (short) 29, (byte) 1, request);
                    ((Panel)e.parent).hide();
                    break;
                }
                case 2: {
                    // An item that carries raw data sends no command 33; its data goes to a
                    // RequestTask instead.
                    if (this.item.rawData != null)
                    {
                        // Hand the item's attached data to a new request task
                        new RequestTask(Engine.sceneLoader, (byte)5, this.item.rawData, 4, 25, null);
                    }
                    else
                    {
                        // Send request 33 with the item position and subtype
                        byte[] request = new byte[4];
                        GameConnection.writeShort(this.item.itemId, request, 0);
                        request[2] = this.item.slot;
                        GameScene.packetSender.sendPacketWithBody((short) 0, (short) 0x21, (byte) 1, request);
                    }
                    break;
                }
            }
        }
        return 0;
    }

    @Override public final byte checkHit(int x, int y, byte edge) { return 0; }

    @Override public final boolean draw(Canvas c, Paint p, int v) { return false; }

    @Override public final int getLength(int t) { return 0; }

    @Override protected final byte update()
    {
        if (cachedPacket != null || (cachedPacket = Engine.fetchBytes(26, (byte)9, new ActorNode())) != null) {
            Panel panel = Engine.sceneLoader.load(cachedPacket, 0, this);
            AnimSprite addInfo = (AnimSprite)panel.getChild(1);
            addInfo.animIndex = (addInfo.overrideFrame = this.item.quality); // Frame from the item's colour index
            ((AnimSprite)panel.getChild(2)).pendingId = this.item.iconId;
            TextBlock caption = (TextBlock)panel.getChild(4);
            caption.caption = this.item.name; // Item name
            // The same quality value also sets the frame of child 1 and indexes colorPalette, so
            // it must fall within the palette's bounds.
            caption.color = GameConstants.colorPalette[(int)this.item.quality];
            if (this.item.kind == 3) { // Kind 3: show the number as digits
                FrameSprite frameSprite = (FrameSprite)panel.getChild(6);
                // Example: itemId 305 gives the string "305" and a three-element sequence;
                // subtracting 48, the code of '0', turns the characters into frames 3, 0 and 5.
                frameSprite.frameSequence = new byte[(
                        String.valueOf(this.itemId)).toCharArray().length];
                for (int i = 0; i < frameSprite.frameSequence.length; ++i) {
                    frameSprite.frameSequence[i] = (byte)((
                            String.valueOf(this.itemId)).toCharArray()[i] - 48);
                }
            }
            else { // Other kinds: fixed frame, fields 5 and 6 unclipped
                AnimSprite addInfo2 = (AnimSprite) panel.getChild(10);
                byte animIndexIII = 1;
                addInfo2.overrideFrame = (addInfo2.animIndex = animIndexIII);
                panel.getChild(5).useClip = false;
                panel.getChild(6).useClip = false;
            }
            panel.onEvent(0, 0, -5, 0, (Object)null); // Initialise the scene tree
            Engine.sceneLoader.show(panel, true);
        }
        return 0;
    }

    @Override protected final void reset() {}

    @Override public final void release() {}

    /**
     * None of the battle queries apply to this screen, and each one reports 0.
     */
    @Override public final int getTeamId(Element2 e) { return 0; }
    @Override public final int getHitChance(Element2 e, short cmd) { return 0; }
    @Override public final int getDamageRange(Element2 e, short cmd, int n2, int n3) { return 0; }
    @Override public final int getDefense(Element2 e, short cmd) { return 0; }
    @Override public final int getSpeed(Element2 e, short cmd) { return 0; }
    @Override public final int getCritChance(Element2 e, short cmd) { return 0; }
}
