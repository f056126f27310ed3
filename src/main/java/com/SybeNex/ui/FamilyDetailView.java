/*
 * Shows a confirmation dialog for one family item and sends the exchange request for it.
 * FamilyManager sets the fields from title to merit, plus sheet, frame, services and listenerArg.
 * It then either calls draw directly, when the layout bytes are already in data, or queues a load
 * whose reply arrives in onEvent. onEvent stores the bytes, clears loading and calls draw, which
 * fills children 7, 8, 9 and 11 from the fields. A tap with param 1 sends itemId in a packet and
 * releases the panel, and getSlotValue drops the held references.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class FamilyDetailView extends Element implements BattleCallback
{
    String title;
    int color;
    int requiredMerit;
    short itemId;
    short level;
    short rankValue;
    int merit;
    byte[] data;
    boolean loading;

    GameScene services;
    TileMap sheet;
    byte frame;

    Panel panel;
    TextBlock requiredLabel;
    TextField input;

    public int getStatValue(Element2 sprite, short param)
    {
        byte[] buf;
        switch (param)
        {
            case 1:
                // The body holds only the two-byte itemId. listenerArg and level, copied from
                // FamilyManager's header, are passed as the packet's other arguments.
                buf = new byte[2];

                GameConnection.writeShort(itemId, buf, 0);

                GameScene.packetSender.sendPacketWithBody(listenerArg, level, (byte)0, buf);

                panel.release();
                break;
            default:
                return 0;
        }

        return 0;
    }

    public void release()
    {

    }

    public byte checkHit(int x, int y, byte value)
    {
        return (byte)0;
    }

    public int getLength(int value)
    {
        return 0;
    }

    public int getTeamId(Element2 sprite)
    {
        return 0;
    }

    public int getHitChance(Element2 sprite, short param)
    {
        return 0;
    }

    public int getDamageRange(Element2 sprite, short param, int x, int y)
    {
        return 0;
    }

    public int getDefense(Element2 sprite, short param)
    {
        return 0;
    }

    public int getSpeed(Element2 sprite, short param)
    {
        return 0;
    }

    public int getSlotValue(Panel scene, short id)
    {
        panel = null;
        requiredLabel = null;
        input = null;
        sheet = null;
        title = null;

        return 0;
    }

    public int getCritChance(Element2 sprite, short param)
    {
        return 0;
    }

    protected byte update()
    {
        return (byte)0;
    }

    protected void reset()
    {

    }

    protected void onEvent(int param1, int param2, int param3, int param4, Object packet)
    {
        data = (byte[])((CacheEntry)packet).value;
        // Clearing loading while data stays set lets FamilyManager's next tap call draw directly
        // instead of queueing another load.
        loading = false;

        ObjLoader.cache.release((CacheEntry)packet);

        draw(null, null, 0);
    }

    public boolean draw(Canvas canvas, Paint paint, int param)
    {
        // Each call parses the panel again from data and then overwrites its children from the
        // fields, so every field must be set before draw runs.
        panel = Engine.sceneLoader.parseSprite(data, 0, this);

        AnimSprite icon = (AnimSprite)panel.getChild(9);

        icon.sheet = sheet;

        AnimSprite icon2 = (AnimSprite)panel.getChild(11);
        icon2.baseFrame = frame;
        icon2.overrideFrame = frame;

        TextBlock label = (TextBlock)panel.getChild(8);
        label.caption = title;
        label.color = color;

        requiredLabel = (TextBlock)panel.getChild(7);
        requiredLabel.caption = String.valueOf(requiredMerit);

        panel.onEvent(0, 0, -5, 0, null);

        icon.frameX = icon.originX;
        icon.frameY = 0;

        services.activateSprite(panel, true);

        return false;
    }
}
