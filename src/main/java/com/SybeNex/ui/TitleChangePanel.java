/*
 * Lets the player pick a title from a list of entries and sends the choice as a byte. show creates
 * a shared instance and calls update, which queues resource 162 on first use. onEvent then parses
 * the layout, finds the grid and a label, and sends a query. readTitles fills one grid row per
 * title, with a select button in column 0 that holds the title id. A tap on that button sends the
 * id and closes the panel.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TitleChangePanel extends Element implements BattleCallback
{
    Panel screen;
    GridWidget grid;
    AnimSprite titleLabel;
    boolean busy;
    static TitleChangePanel instance;

    public TitleChangePanel()
    {
    }

    @Override
    public final byte checkHit(int x, int y, byte b)
    {
        return 0;
    }

    @Override
    public final int getLength(int i)
    {
        return 0;
    }

    @Override
    public final int getStatValue(Element2 scene, short code)
    {
        switch(code)
        {
        case 1:
            // Only taps in the select column act; taps in any other column do nothing, not even
            // close the panel.
            if(grid.activeColumn != 0) break;
            // The tag is the boxed title id stored by readTitles.
            byte titleId = (Byte)grid.cells[grid.activeRow][0].tag;
            GameScene.packetSender.sendByteValue(titleId);
            Player.showMessage("\u4FEE\u6539\u79F0\u53F7\u8BF7\u6C42\u5DF2\u7ECF\u53D1\u9001", 0);
            // fall through

        case 50:
            Element2.setActive(screen, false);
            Engine.sceneLoader.removeSprite(screen);
            break;
        }
        return 0;
    }

    @Override
    public final int getTeamId(Element2 scene)
    {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 scene, short code)
    {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 scene, short code, int i, int j)
    {
        return 0;
    }

    @Override
    public final int getDefense(Element2 scene, short code)
    {
        return 0;
    }

    @Override
    public final int getSpeed(Element2 scene, short code)
    {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel loader, short code)
    {
        return 0;
    }

    @Override
    public final int getCritChance(Element2 scene, short code)
    {
        return 0;
    }

    public static void show()
    {
        if(instance == null)
            instance = new TitleChangePanel();
        instance.update();
    }

    @Override
    protected final void onEvent(int i, int j, int k, int l, Object obj)
    {
        // -31 marks completion of resource 162, which update requested.
        if(k == -31)
        {
            ObjLoader.cache.releasePending((CacheEntry)obj);
            byte data[] = (byte[])((CacheEntry)obj).value;
            screen = Engine.sceneLoader.parseSprite(data, 0, (BattleCallback)this);
            busy = false;
            BitmapSprite panel = (BitmapSprite)screen.getChild(1);
            grid = (GridWidget)panel.getChild(1);
            titleLabel = (AnimSprite)panel.getChild(105);
            screen.onEvent(0, 0, -5, 0, null);
            Engine.sceneLoader.activateSprite(screen, true);
            // grid and titleLabel, which readTitles writes into, are set before the query is sent.
            GameScene.packetSender.sendQuery();
        }
    }

    @Override
    protected final byte update()
    {
        synchronized(this)
        {
            // busy stops a second request while resource 162 loads; onEvent clears it.
            if(!busy)
            {
                if(screen == null)
                {
                    busy = true;
                    Engine.queueRequest(162, (byte)2, -31, this, (short)0, (byte)1, (byte)3);
                } else
                if(screen.visible)
                {
                    Engine.sceneLoader.moveSpriteToList(screen);
                    GameScene.activateSpriteNoQueue(screen);
                } else
                {
                    Element2.setActive(screen, true);
                    // Reopening hides the label again, as readTitles does after filling the grid.
                    titleLabel.visible = false;
                    Engine.sceneLoader.activateSprite(screen, true);
                }
            }
        }
        return 0;
    }

    @Override
    protected final void reset()
    {
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int i)
    {
        return false;
    }

    @Override
    public final void release()
    {
        // Requires a built screen. Clearing instance makes the next show request the layout again.
        screen.hide();
        screen = null;
        grid = null;
        titleLabel = null;
        instance = null;
    }

    public final void readTitles(byte data[], int offset)
    {
        // The row count is read from data[4], while the entries start at offset + 1.
        byte count = data[4];
        grid.addCellCount(count);
        MenuItem cells[][] = grid.cells;
        int pos = offset + 1;
        for(int row = 0; row < count; row++)
        {
            // Each entry is a two-byte delay, a title id byte, an alignment byte and a string. pos
            // advances two bytes per character plus two, so a three-character title makes a
            // 12-byte entry.
            short delay = GameConnection.readShort(data, pos);
            pos += 2;
            byte titleId = data[pos++];
            byte align = data[pos++];
            String title = GameConnection.readUnicodeString(data, pos);
            pos += title.length() * 2 + 2;
            cells[row][0].text = "\u9009  \u62E9";
            cells[row][0].underlined = true;
            MenuItem selectCell = cells[row][0];
            // The active and inactive colours are the same, so the select text does not change on
            // focus.
            cells[row][0].activeColor = 0xff00f000;
            selectCell.inactiveColor = 0xff00f000;
            cells[row][0].tag = Byte.valueOf(titleId);
            cells[row][1].textAlign = align;
            // A positive delay sets a frame delay and still shows the title. Only a non-positive
            // delay with an empty title shows the placeholder instead.
            if(delay > 0)
            {
                cells[row][1].frameDelays = new short[1];
                cells[row][1].frameDelays[0] = delay;
            } else
            if(title.length() == 0)
            {
                cells[row][1].text = "[\u4E0D\u663E\u793A\u79F0\u53F7]";
                continue;
            }
            cells[row][1].text = title;
        }
        // Cells are laid out once, after all rows are filled.
        grid.layoutCells();
        titleLabel.visible = false;
    }
}
