/*
 * Runs an emote picker for a text field. The first update requests the layout and sets loading so
 * no second request goes out. The reply comes back to onEvent with request id -31, which fills a
 * grid with one cell per emote and shows it. Later updates bring the picker forward or show it
 * again. Choosing a cell appends its code to the field and closes the picker; event 50 only closes
 * it.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Picker that appends a two-digit index of the chosen emote cell to the given text field.
 */
public final class NameGenerateScene extends Element implements BattleCallback
{
    /**
     * True while the layout request is out; update does nothing meanwhile.
     */
    boolean loading;
    Panel scene;
    GridWidget grid;
    TextField nameField;
    GameScene sceneManager = Engine.sceneLoader;

    public NameGenerateScene(TextField field)
    {
    	nameField = field;
        loading = false;
    }

    protected final void onEvent(int offset, int arg, int requestId, int extra, Object data)
    {
        if (requestId == -31)
        {
            // The entry is evicted from the cache before its bytes are used.
            ObjLoader.cache.evict((CacheEntry)data);
            Object obj = ((CacheEntry)data).value;
            int length = Engine.emoteSheet.cells.length;
            byte[] layoutData = (byte[])obj;
            scene = Engine.sceneLoader.parseSprite(layoutData, 0, this);
            loading = false;
            grid = ((GridWidget)scene.findChild(1));
            // Adds one grid cell per emote cell. Cells are numbered row-major from 0, and
            // each shows one fixed frame of its sprite cell.
            grid.addCells(Engine.emoteSheet.cells.length, true);
            byte k = 0;
            // k numbers the cells row-major, and a row stops early once next reaches the emote
            // count. With 7 emotes and 4 columns, row 0 gets 0-3 and row 1 gets 4-6.
            for (int j = 0; j < grid.rowCount; j++)
            {
                int m = 0;
                while (m < grid.columnsPerRow)
                {
                    MenuItem cell = grid.cells[j][m];
                    cell.frameTimers = new short[1];
                    cell.frameSprites = new TileMap[1];
                    cell.frameTimes = new long[1];
                    cell.frameImages = null;
                    cell.frameSprites[0] = Engine.emoteSheet;
                    cell.startFrameAnim(0, false);
                    cell.frameStates = new byte[1];
                    byte[] states = cell.frameStates;
                    byte next = (byte)(k + 1);
                    states[0] = k;
                    cell.frameIndices = new byte[1];
                    cell.frameIndices[0] = 0;
                    if (next == length)
                    {
                        k = next;
                        break;
                    }
                    m++;
                    k = next;
                }
            }
            scene.onEvent(0, 0, -5, 0, null);
            sceneManager.show(scene, true);
        }
    }

    public final byte checkHit(int x, int y, byte mode)
    {
        return 0;
    }

    public final int getLength(int errorCode)
    {
        return 0;
    }

    protected final byte update()
    {
        synchronized (this)
        {
            if (!loading)
            {
                if (scene == null)
                {
                    loading = true;
                    Engine.sendRequest(118, (byte)2, -31, this, (short)0, (byte)1, (byte)3);
                }
                else if (scene.visible)
                {
                    sceneManager.moveSpriteToList(scene);
                }
                else
                {
                    Element2.setActiveRecursive(scene, true);
                    sceneManager.show(scene, true);
                }
            }
        }
        return 0;
    }

    protected final void reset()
    {
    }

    public final boolean draw(Canvas canvas, Paint paint, int layer)
    {
        return false;
    }

    public final void release()
    {
    }

    public final int getStatValue(Element2 targetNode, short eventType)
    {
        if (eventType == 1)
        {
            String suffix;
            // Row-major index of the chosen cell. With 6 columns, row 1 column 3 is 9 and gives
            // "#09", while index 12 gives "#12".
            int i = grid.activeRow * grid.columnsPerRow + grid.activeColumn;
            if (i < 10)
            {
            	suffix = "#0"+i;
            }
            else
            {
            	suffix = "#"+i;
            }
            Element2.setActiveRecursive(scene, false);
            sceneManager.removeSprite(scene);
            String text = this.nameField.caption + suffix;
            this.nameField.setText(text, true);
        }
        else if (eventType == 50)
        {
            Element2.setActiveRecursive(scene, false);
            sceneManager.removeSprite(scene);
        }
        return 0;
    }

    public final int getTeamId(Element2 node)
    {
        return 0;
    }

    public final int getHitChance(Element2 node, short eventType)
    {
        return 0;
    }

    public final int getDamageRange(Element2 node, short eventType, int x, int y)
    {
        return 0;
    }

    public final int getDefense(Element2 node, short eventType)
    {
        return 0;
    }

    public final int getSpeed(Element2 node, short eventType)
    {
        return 0;
    }

    public final int getSlotValue(Panel panel, short eventType)
    {
        return 0;
    }

    public final int getCritChance(Element2 node, short eventType)
    {
        return 0;
    }
}
