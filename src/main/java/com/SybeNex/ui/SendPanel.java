/*
 * Opens a grid of the player's items filtered by type, level, quality, binding and tier, lets the
 * user inspect one and passes the chosen item to a listener. start and startWithName set the
 * filters, listener and excluded slots on a shared instance and call update. The first update
 * queues resource 139; when it completes, onEvent parses the layout, finds the grid and fills it.
 * Later updates either bring a visible popup to the front or reopen it with a fresh fill. In
 * getStatValue the first tap on a cell shows item details, and a second tap on the same cell
 * forwards the item with code 100.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class SendPanel extends Element implements BattleCallback
{
    Panel target;
    /**
     * The cell whose details are showing; a second tap on it confirms the choice.
     */
    MenuItem selectedCell;
    ForgePanel sendButton;
    /**
     * Every filter field uses -1 to mean no restriction.
     */
    byte qualityFilter;
    GridWidget grid;
    short tierFilter;
    boolean loading;
    byte levelFilter;
    public static SendPanel instance;
    BattleCallback listener;
    /**
     * Inventory slot indices kept out of the grid. They are compared as bytes against the slot
     * index, so only slots 0 to 127 can be excluded.
     */
    byte[] excludedIndices;
    byte bindFilter;
    byte typeFilter;

    public SendPanel()
    {
        selectedCell = null;
        loading = false;
        // Registering here lets start and startWithName create the instance with a bare new.
        instance = this;
        sendButton = new ForgePanel(this, "\u5BC4\u9001");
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

    /**
     * Fills the Engine.cellCount cells in order with matching items. Items beyond the last cell are
     * not shown, and cells after the last match stay empty.
     */
    private void fillGrid()
    {
        Item[] playerItems = GameScene.mapRenderer.player.items;
        grid.previousAnim = Engine.blankSprite;
        grid.clearCells();
        grid.addCells(Engine.cellCount, true);
        byte columns = grid.columnsPerRow;
        // the search position carries over from one cell to the next
        int itemIndex = 0;
        for(int cellIndex = 0; cellIndex < Engine.cellCount; cellIndex++)
        {
            // Cells are numbered row by row: with 5 columns, cell 7 is row 1, column 2.
            MenuItem cell = grid.cells[cellIndex / columns][cellIndex % columns];
            Item found = null;
            do
            {
                if(itemIndex >= playerItems.length)
                    break;
                int index = itemIndex++;
                boolean excluded = false;
                // An excluded slot is used up without being shown, and the search moves on to the
                // next slot.
                for(int k = 0; k < excludedIndices.length; k++)
                    if(index == excludedIndices[k])
                    {
                        excluded = true;
                        break;
                    }

                if(excluded)
                    continue;
                Item item = playerItems[index];
                if(item != null && (typeFilter == -1 || item.bound == typeFilter) && (levelFilter == -1 || item.level == levelFilter) && (qualityFilter == -1 || item.quality == qualityFilter) && (bindFilter == -1 || item.bound == bindFilter) && (tierFilter == -1 || item.subtype == tierFilter))
                {
                    found = item;
                    break;
                }
            } while(true);
            // Each cell gets three frame slots: 0 holds the empty frame, 2 the selected frame, and
            // 1 is left unset here.
            cell.frameTimers = new short[3];
            cell.frameSprites = new TileMap[3];
            cell.frameTimes = new long[3];
            cell.frameImages = new CacheEntry[3];
            cell.frameSprites[0] = Engine.emptyFrame;
            cell.startFrameAnim(0, false);
            cell.frameSprites[2] = Engine.selectedFrame;
            cell.frameStates = new byte[3];
            // State 7 stays on empty cells; a filled cell replaces it with the item's quality.
            cell.frameStates[0] = 7;
            cell.frameIndices = new byte[3];
            cell.frameIndices[2] = 0;
            cell.frameIndices[0] = 0;
            cell.frameIndices[1] = 0;
            cell.sprite = grid.previousAnim;
            cell.value = -1;
            if(found != null)
            {
                cell.tag = found;
                cell.frameStates[0] = found.quality;
                Engine.queueRequest(found.iconId, (byte)1, -21, cell, (short)1, (byte)1, (byte)3);
                if(found.bound > 0)
                {
                    // Items with a positive bound value get state 1 in slot 2.
                    cell.frameStates[2] = 1;
                }
                if(found.count > 1)
                {
                    // The stack size is passed to the cell only when the stack holds more than
                    // one.
                    cell.getLength(found.count);
                }
            } else
            {
                cell.frameStates[2] = 0;
            }
        }

        updateScroll();
    }

    @Override
    public final int getStatValue(Element2 scene, short code)
    {
        // Events from the popup itself are ignored.
        if(scene != target)
        switch(code)
        {
        case 1:
            {
                Item item = (Item)grid.activeCells[0].tag;
                if(item != null)
                {
                    // A tap on a different cell only moves the selection and shows its details; no
                    // item is sent.
                    if(selectedCell != grid.activeCells[0])
                    {
                        selectedCell = grid.activeCells[0];
                        MenuItem cell = grid.activeCells[0];
                        short x = cell.startY;
                        short y = (short)(cell.startX + cell.itemHeight);
                        sendButton.showDetailed(item, cell.frameSprites[1], x, y, Engine.screenWidth, Engine.screenHeight, cell.itemWidth, cell.itemHeight, true, null, false);
                        break;
                    }
                    scene.tag = grid.activeCells[0].tag;
                    listener.getStatValue(scene, (short)100);
                }
                break;
            }

        case 42:
            // Unlike code 1, this forwards at once without the details step. The forwarded tag can
            // be null when the cell is empty.
            if(grid.activeCells[0] != null)
            {
                scene.tag = grid.activeCells[0].tag;
                listener.getStatValue(scene, (short)100);
            }
            break;

        case 50:
            // Closing removes the popup and its details and forgets the selection, so the next tap
            // starts over.
            if(target.visible)
            {
                Element2.setActive(target, false);
                Engine.sceneLoader.removeSprite(target);
                sendButton.dismiss();
                selectedCell = null;
            }
            break;

        default:
            break;
        }
        return 0;
    }

    private void updateScroll()
    {
        // Places the popup at the cursor, opening above it when it would run off the bottom. With
        // screen height 480, cursor y 400 and popup height 150, y becomes 250. x is then pulled
        // left to fit and y is clamped at 0.
        short x = Engine.cursor.cursorX;
        short y = Engine.cursor.cursorY;
        if(target.height2 + y > Engine.screenHeight)
            y = (short)(y - target.height2);
        if(target.width2 + x > Engine.screenWidth)
            x = (short)(Engine.screenWidth - target.width2);
        if(y < 0)
            y = 0;
        target.moveTo(x, y);
    }

    public static void start(BattleCallback callback, byte excluded[])
    {
        if(instance == null)
            new SendPanel();
        // A plain start shows only items whose bound field equals 0, with no other filter.
        instance.typeFilter = 0;
        instance.levelFilter = -1;
        instance.qualityFilter = -1;
        instance.bindFilter = -1;
        instance.tierFilter = -1;
        instance.listener = callback;
        instance.excludedIndices = excluded;
        instance.update();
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

    public static void startWithName(BattleCallback callback, byte quality, String title)
    {
        if(instance == null)
        {
            new SendPanel();
            // The title is applied only when this call creates the instance; an existing instance
            // keeps its title.
            instance.sendButton.title = title;
        }
        instance.typeFilter = -1;
        // Restricts the grid to level 2 and the given quality, and excludes no slots.
        instance.levelFilter = 2;
        instance.qualityFilter = quality;
        instance.bindFilter = -1;
        instance.tierFilter = -1;
        instance.listener = callback;
        instance.excludedIndices = new byte[0];
        instance.update();
    }

    @Override
    protected final void onEvent(int i, int j, int k, int l, Object obj)
    {
        if(k == -31)
        {
            // The pending cache entry is released before its bytes are parsed.
            ObjLoader.cache.releasePending((CacheEntry)obj);
            byte data[] = (byte[])((CacheEntry)obj).value;
            target = Engine.sceneLoader.parseSprite(data, 0, (BattleCallback)this);
            loading = false;
            grid = (GridWidget)target.getChild(1);
            target.onEvent(0, 0, -5, 0, null);
            fillGrid();
            Engine.sceneLoader.activateSprite(target, true);
        }
    }

    @Override
    protected final byte update()
    {
        synchronized(this)
        {
            // loading blocks a second request while resource 139 is in flight; onEvent clears it.
            if(!loading)
            {
                if(target == null)
                {
                    loading = true;
                    Engine.queueRequest(139, (byte)2, -31, this, (short)0, (byte)1, (byte)3);
                } else
                if(target.visible)
                {
                    updateScroll();
                    Engine.sceneLoader.moveSpriteToList(target);
                    GameScene.activateSpriteNoQueue(target);
                } else
                {
                    // A closed popup is reactivated and refilled, so inventory changes made since
                    // the last open show up.
                    Element2.setActive(target, true);
                    fillGrid();
                    Engine.sceneLoader.activateSprite(target, true);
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
        // Only a visible popup needs to be deactivated and its details window closed.
        if(target != null && target.visible)
        {
            Element2.setActive(target, false);
            Engine.sceneLoader.removeSprite(target);
            if(sendButton != null && sendButton.window != null)
                sendButton.window.close();
            selectedCell = null;
        }
        sendButton = null;
        target = null;
        // Clearing the shared instance makes the next start build a new panel and request the
        // layout again.
        instance = null;
    }
}
