/*
 * Builds a three-tab menu from the engine's save records and text entries, then turns a row choice
 * into a direct interaction or a walk toward a target. update sends one asynchronous request for
 * the scene definition, guarded by the loading flag. The reply reaches onEvent as a cache entry;
 * onEvent fills the tabs, schedules a 5000 ms heartbeat and shows the scene. If the heartbeat
 * expires, onEvent receives -7 and releases the menu. getSlotValue clears the scene and cancels
 * the timer, so the next update requests a fresh copy.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class NetworkPingScreen extends Element implements BattleCallback
{
    ScrollMenu mapScene; // The loaded menu scene
    Effect heartbeat;    // Inactivity timer; input handlers refresh its timestamp
    
    /**
     * Set while a scene request is in flight so that repeated update calls do not send a second
     * one; it is cleared once the scene has loaded.
     */
    boolean loading;
    Engine game;
    
    public NetworkPingScreen(Engine game) {
        this.game = game;
        this.loading = false;
    }
    
    @Override
    protected final void onEvent(int x, int y, int eventType, int i, Object p)
    {
        if (eventType == -7) { // Timer expired: close the menu
            mapScene.release();
        }
        else
        {
            // Apart from -7, events that carry no payload are ignored.
            if (p != null)
            {
                // The scene definition has arrived
                ObjLoader.cache.remove((CacheEntry)p);
                byte[] data = (byte[])((CacheEntry)p).value;
                mapScene = (ScrollMenu)Engine.sceneLoader.load(data, 0, this);
                loading = false;

                // ---- Populate the first tab from game.saveRecords ----
                Panel menuPanel = (Panel)mapScene.topItems;
                GridWidget tab1 = (GridWidget) menuPanel.getChild(1);
                // Counting first and filling second keeps the cell count equal to the rows
                // written. Only records that are not type 6 and have dirty equal to 1 qualify.
                // Example: types 2, 6 and 3 with dirty 1, 1 and 0 give one row, for the first
                // record.
                int count1 = 0;
                SaveRecord[] arr = game.records;
                for (int index = 0; index < game.recordCount; index++)
                    if (arr[index].type != 6 && arr[index].dirty == 1)
                        ++count1;

                tab1.clearCells();
                tab1.addCellCount(count1);

                int row = 0;
                for (int index2 = 0; index2 < game.recordCount; index2++)
                {
                    if (arr[index2].type != 6 && arr[index2].dirty == 1)
                    {
                        MenuItem cell = tab1.cells[row++][0];
                        SaveRecord save = arr[index2];
                        cell.tag = save;
                        cell.text = save.title;
                        // A record whose enabled value is below 9 gets one status frame whose
                        // state is that value; a record at 9 or above shows text only. This tab
                        // also moves the sprite down by 8, which the second tab does not.
                        if (save.enabled < 9) {
                            cell.textAlign = 25;
                            cell.spriteOffsetY = 8;
                            cell.frameDelays = new short[1];
                            cell.frameStates = new byte[1];
                            cell.frameIndices = new byte[1];
                            cell.frameDelays[0] = 20020;
                            cell.frameStates[0] = save.enabled;
                            cell.frameIndices[0] = 0;
                        }
                    }
                }

                // ---- Populate the second tab ----
                GridWidget tab2 = (GridWidget) ((Panel)menuPanel.prev).getChild(1);
                // The tab holds the type 6 records, counted as the fill loop picks them.
                int count2 = 0;
                for (int index = 0; index < game.recordCount; index++)
                    if (arr[index].type == 6)
                        ++count2;
                tab2.clearCells();
                tab2.addCellCount(count2);

                int row2 = 0;
                for (int index3 = 0; index3 < game.recordCount; index3++)
                {
                    if (arr[index3].type == 6)
                    {
                        MenuItem cell2 = tab2.cells[row2++][0];
                        cell2.tag = arr[index3];
                        cell2.text = arr[index3].title;
                        if (arr[index3].enabled < 9) {
                            cell2.textAlign = 25;
                            cell2.frameDelays = new short[1];
                            cell2.frameStates = new byte[1];
                            cell2.frameIndices = new byte[1];
                            cell2.frameDelays[0] = 20020;
                            cell2.frameStates[0] = arr[index3].enabled;
                            cell2.frameIndices[0] = 0;
                        }
                    }
                }

                // ---- Populate the third tab ----
                if (game.textEntries == null) {
                    game.loadCharacters();
                }
                GridWidget tab3 = (GridWidget) ((Panel)((Panel)menuPanel.prev).prev).getChild(1);
                int characterCount = game.textEntries.length;
                tab3.clearCells();
                tab3.addCellCount(characterCount);
                for (int ci = 0; ci < characterCount; ++ci) {
                    MenuItem charCell = tab3.cells[ci][0];
                    // Store the entry on the cell for the selection handler
                    charCell.tag = game.textEntries[ci];
                    // Each row shows the entry's text, followed by its y value in parentheses with
                    // a fixed suffix.
                    charCell.text = game.textEntries[ci].text + "(" + game.textEntries[ci].y + "级)";
                }
                // Initialises the scene tree before the heartbeat is scheduled and the scene is
                // displayed.
                mapScene.onEvent(0, 0, -5, 0, null);
                this.heartbeat = GameScene.ticker1.schedule(this, 5000);
                Engine.sceneLoader.showScene(mapScene, true);
            }
        }
    }

    @Override
    protected final byte update() {
        synchronized (this) {
            if (!loading && mapScene == null) { // Not loaded yet and no request pending
                loading = true;
                Engine.requestData(125, (byte)2, 0, this, (short)0, (byte)1, (byte)3); // Request the scene definition
            }
        }
        return 0;
    }

    @Override
    protected final void reset() {}

    @Override
    public final byte checkHit(int x, int y, byte edge) {
        return 0;
    }

    @Override
    public final boolean draw(Canvas c, Paint p, int v) {
        return false;
    }

    @Override
    public final int getLength(int t) {
        return 0;
    }

    @Override
    public final void release() {}

    @Override
    public final int getTeamId(Element2 e) {
        // Touching the heartbeat assumes it is scheduled, which holds from the moment the scene is
        // shown until getSlotValue sets it to null.
        this.heartbeat.startTime = System.currentTimeMillis();
        return 0;
    }

    @Override
    public final int getStatValue(Element2 e, short cmd)
    {
        heartbeat.startTime = System.currentTimeMillis(); // Refresh the heartbeat timestamp
        // Only command 1, a row choice, does anything. While the player's stepIndex is 8 the
        // choice is ignored, but the menu still closes after the delay.
        if (cmd == 1) {
            if (game.player.stepIndex != 8) {
                GridWidget list = (GridWidget) e;
                // On an empty tab the method returns at once and the menu stays open.
                if (list.cells == null || list.cells.length == 0) {
                    return 0;
                }
                MenuItem selected = list.cells[list.activeRow][0];
                // The active tab decides what the row's tag holds: a save record on tabs 0 and 1,
                // a text entry on tab 2.
                switch (mapScene.selectedIndex) {
                    case 0:
                    case 1:
                    {
                        SaveRecord map = (SaveRecord)selected.tag;
                        // Both axes must be in range. Example: player X 10, record gridX 14,
                        // widthTiles 5 gives a gap of 4, which is in range.
                        if (java.lang.Math.abs(game.player.originX - map.gridX) <= map.widthTiles && // Close enough on X
                            java.lang.Math.abs(game.player.originY - map.gridY) <= map.heightTiles) // Close enough on Y
                        {
                            // Within range: send the request directly
                            GameScene.packetSender.interact(map, null);
                            break;
                        }
                        // Too far away: walk there first
                        game.player.clearSelection();
                        game.player.setBusy(false);
                        if (game.player.mode == 1) {
                            game.player.cursor.stop();
                        }
                        // The record is passed to walkTo. Then the player's current map id is
                        // stored as pending and moveState is set to 1.
                        game.player.walkTo(map.gridX, map.gridY, (byte)2, null, map);
                        Player player = game.player;
                        int including = game.player.mapId;
                        Player.setPendingMap(including);
                        game.player.moveState = 1;
                        break;
                    }
                    case 2:
                    {
                        TextEntry textEntry = (TextEntry)selected.tag;
                        game.player.clearSelection();
                        game.player.setBusy(false);
                        if (game.player.mode == 1) {
                            game.player.cursor.stop();
                        }
                        byte direction = (byte)0;
                        // A text entry's width and height fields serve as the target coordinates,
                        // with direction 0 and the map renderer passed along.
                        game.player.walkTo(textEntry.width, textEntry.height, direction, GameScene.mapRenderer, textEntry);
                        Player player = game.player;
                        int including = game.player.mapId;
                        Player.setPendingMap(including);
                        game.player.moveState = 1;
                        break;
                    }
                    default:
                        break;
                }
            }
            // Every handled choice reaches this point, the stepIndex 8 case included.
            Engine.delay(300); // Brief delay before releasing the scene
            if (mapScene != null) {
                mapScene.release();
            }
        }
        return 0;
    }

    @Override
    public final int getHitChance(Element2 e, short cmd) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 e, short cmd, int n2, int n3) {
        this.heartbeat.startTime = System.currentTimeMillis();
        return 0;
    }

    @Override
    public final int getDefense(Element2 e, short cmd) {
        return 0;
    }

    @Override
    public final int getSpeed(Element2 e, short cmd) {
        this.heartbeat.startTime = System.currentTimeMillis();
        return 0;
    }

    @Override
    public final int getSlotValue(Panel p, short cmd)
    {
        // Scene closed: drop it and cancel the timer
        this.mapScene = null;
        TaskScheduler scheduler = GameScene.ticker1;
        Effect effect = this.heartbeat;
        // Clearing mapScene, with loading already false, lets the next update request a new scene.
        TaskScheduler.cancel(effect);
        this.heartbeat = null;
        return 0;
    }

    @Override
    public final int getCritChance(Element2 e, short cmd) {
        this.heartbeat.startTime = System.currentTimeMillis();
        return 0;
    }
}
