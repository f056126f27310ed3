/*
 * Shows a popup listing a set of sprites, one row per sprite with an icon and a coloured label,
 * and on a pick hands the chosen sprite to Engine.cursor. show stores the array and count in a
 * lazily built shared instance and calls update. update either builds the popup from resourceData
 * through draw or, when the popup already exists, rebuilds the rows and brings it forward.
 * layoutItems uses child 1 of the parsed layout as a template row for the first sprite and copies
 * its geometry for the rest. getSlotValue drops the popup and the array, so the next update parses
 * the layout again.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ItemListPanel extends Element implements BattleCallback
{
    Panel screen;
    BaseSprite[] items;
    short itemCount;
    boolean busy;

    /**
     * Layout bytes for the popup, loaded from resource 92 each time the constructor runs and later
     * parsed by draw.
     */
    public static byte resourceData[];
    /**
     * Created on the first call to show and reused afterwards.
     */
    public static ItemListPanel instance;

    public ItemListPanel()
    {
        busy = false;
        resourceData = Engine.loadData(92, (byte)9, new ActorNode());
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
        // Events raised by the popup itself are ignored. Any other source closes the popup, and a
        // source of type -102 first makes its tagged sprite the cursor's target and refreshes it.
        if(scene != screen)
        {
            if(scene.type == -102)
            {
                Engine.cursor.engine = (BaseSprite)scene.tag;
                ((BaseSprite)scene.tag).update();
                ((BaseSprite)scene.tag).getMaxWidth();
            }
            screen.hide();
        }
        return 0;
    }

    public static void show(BaseSprite[] sprites, short count)
    {
        if(instance == null)
            instance = new ItemListPanel();
        instance.itemCount = count;
        instance.items = sprites;
        // Any exception from building or laying out the rows is dropped, so the caller gets no
        // signal that show failed.
        try
        {
            instance.update();
        }
        catch(Exception ignored)
        {
        }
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
        // Clearing screen makes the next update take the build path through draw again.
        screen = null;
        items = null;
        return 0;
    }

    @Override
    public final int getCritChance(Element2 scene, short code)
    {
        return 0;
    }

    @Override
    protected final void onEvent(int i, int j, int k, int l, Object obj)
    {
    }

    @Override
    protected final byte update()
    {
        // Returns 1 when a build or refresh happened and 0 when a build was already in progress.
        boolean shown = false;
        synchronized(this)
        {
            if(!busy)
            {
                // busy guards only the build path, and draw clears it again after parsing.
                if(screen == null)
                {
                    busy = true;
                    draw(null, null, 0);
                } else
                {
                    layoutItems(true);
                    Engine.sceneLoader.moveSpriteToList(screen);
                }
                shown = true;
            }
        }
        return (byte)(shown ? 1 : 0);
    }

    @Override
    protected final void reset()
    {
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int i)
    {
        // update calls this with a null canvas and paint. It paints nothing: it parses the layout,
        // lays out the rows without scrolling and activates the popup.
        screen = Engine.sceneLoader.parseSprite(resourceData, 0, (BattleCallback)this);
        busy = false;
        layoutItems(false);
        Engine.sceneLoader.activateSprite(screen, true);
        return false;
    }

    /**
     * Requires at least one sprite and at least itemCount entries in items, because items[0] is
     * read unconditionally.
     */
    private void layoutItems(boolean scroll)
    {
        BitmapSprite panel = (BitmapSprite)screen.getChild(1);
        AnimSprite icon = (AnimSprite)panel.getChild(1);
        TextBlock label = (TextBlock)panel.getChild(2);
        // Rows from an earlier layout hang off the template's prev chain. Releasing and detaching
        // them keeps repeated shows from stacking old rows.
        BitmapSprite sibling = (BitmapSprite)panel.prev;
        panel.prev = null;
        for(; sibling != null; sibling = (BitmapSprite)sibling.prev)
        {
            sibling.release();
        }

        panel.tag = items[0];
        label.caption = items[0].label;
        // Types 0, 1/8 and 2/3/4/6 take their colour from the player, the Anchor palette or the
        // actor. Any other type keeps the label's previous colour.
        switch(items[0].type)
        {
        case 0:
            label.color = ((PlayerSprite)items[0]).colorValue;
            break;

        case 1:
        case 8:
            label.color = Anchor.COLORS[((Anchor)items[0]).colorIndex];
            break;

        case 2:
        case 3:
        case 4:
        case 6:
            label.color = ((ActorSprite)items[0]).labelColor;
            break;

        default:
            break;
        }
        icon.frameNum = 0;
        icon.sheet = items[0].graphicsDef;
        // Shows the sheet's last tile: a sheet with four tile ids gets animIndex and overrideFrame
        // 3.
        icon.animIndex = (byte)(icon.sheet.tileIds.length - 1);
        icon.overrideFrame = icon.animIndex;
        screen.topItems = panel;
        screen.topTail = panel;
        for(int i = 1; i < itemCount; i++)
        {
            BitmapSprite row;
            // Even rows sit 5 below the template and odd rows 3 to its right. Each row reuses the
            // template's size, colour and flags and gets id i + 1.
            if(i % 2 == 0)
            {
                row = new BitmapSprite(this, panel.scrollHost, (short)16, (short)0, (short)0, (byte)3, panel.backColor, (short)0, (short)0, panel.baseX, panel.baseY + 5, panel.baseWidth, panel.baseHeight, panel.flags, (short)(i + 1), screen, null, (byte)0, (byte)0, (byte)0, items[i]);
                screen.addItem(row);
            } else
            {
                row = new BitmapSprite(this, panel.scrollHost, (short)10, (short)0, (short)0, (byte)3, panel.backColor, (short)0, (short)0, panel.baseX + 3, panel.baseY, panel.baseWidth, panel.baseHeight, panel.flags, (short)(i + 1), screen, null, (byte)0, (byte)0, (byte)0, items[i]);
                screen.addItem(row);
            }
            AnimSprite rowIcon = new AnimSprite(this, 0, null, (byte)0, (byte)0, (short)0, (short)0, (short)0, (byte)1, '\0', (byte)-1, (byte)-1, (byte)-1, (byte)0, 0, 0, icon.baseWidth, icon.baseHeight, icon.listenerArg, icon.flags, icon.caption, row, null, null);
            row.addItem(rowIcon);
            TextBlock rowLabel = new TextBlock(this, null, (short)16, (short)0, (short)0, (byte)1, 0, 0, 0, label.baseWidth, label.baseHeight, label.listenerArg, label.flags, " ", row, (byte)0, null, null);
            row.addItem(rowLabel);
            rowLabel.caption = items[i].label;
            switch(items[i].type)
            {
            case 0:
                rowLabel.color = ((PlayerSprite)items[i]).colorValue;
                break;

            case 1:
            case 8:
                rowLabel.color = Anchor.COLORS[((Anchor)items[i]).colorIndex];
                break;

            case 2:
            case 3:
            case 4:
            case 6:
                rowLabel.color = ((ActorSprite)items[i]).labelColor;
                break;

            default:
                break;
            }
            rowIcon.frameNum = 0;
            rowIcon.sheet = items[i].graphicsDef;
            rowIcon.animIndex = (byte)(rowIcon.sheet.tileIds.length - 1);
            rowIcon.overrideFrame = rowIcon.animIndex;
            rowIcon.sheet = items[i].graphicsDef;
        }

        // The height fits two rows when there are more than two items, otherwise one, plus 10.
        // With a row height of 20 and three items that gives 50.
        if(itemCount > 2)
        {
            screen.height2 = screen.baseHeight = (short)(panel.baseHeight * 2 + 10);
        } else
        {
            screen.height2 = screen.baseHeight = (short)(panel.baseHeight + 10);
        }
        screen.bottom = screen.originY + screen.height2;
        screen.onEvent(0, 0, -5, 0, null);
        // Walks the template's prev chain, refreshing each row's first child.
        for(; panel != null; panel = (BitmapSprite)panel.prev)
        {
            ((AnimSprite)panel.topItems).updateLayout(false);
        }

        // Only a refresh of a popup that is already shown reports the scroll change.
        if(scroll)
            screen.onScrollChanged();
    }

    @Override
    public final void release()
    {
    }
}
