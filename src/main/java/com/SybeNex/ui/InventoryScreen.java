/*
 * Builds an item-picker panel from a server message and sends the player's choice back. The
 * constructor parses the position, the grid path, the filter ids and the title. load then reuses
 * the layout bytes of an open picker with the same bodyId, or fetches them through update, which
 * returns in onEvent with code -31 and calls build. build applies the control data, finds the grid
 * and fills it with filtered inventory items, or for mode 3 asks the server and fills it in
 * onItemList. getStatValue turns two taps on the same cell into a send, and getSlotValue drops
 * references when the panel closes.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Item selection screen built from a server description.
 *
 * format:
 *   4-5:   posX (short)
 *   6-7:   posY (short, negative => reverse = 1)
 *   8-13:  child path to the item grid (byte[6])
 *   14:    category (2 = any slotCount, otherwise items must match slotCount)
 *   15:    mode (1 = match by category, 2 = match by itemId, 3 = request list from server)
 *   16-17: filterCount (short)
 *   18+:   filterIds (short array)
 *   then:  title string, bodyId (short), control count and control data
 */
public class InventoryScreen extends Element implements BattleCallback {
    /**
     * Holds the most recently loaded picker. load overwrites it, and getSlotValue clears it only
     * while it still points at the closing picker.
     */
    public static InventoryScreen instance;

    /** id of the grid's selection event */
    short panelId;
    /** panel layout data */
    byte[] panelData;

    Panel scene;
    GridWidget grid;
    TileMap slotImage;

    Player player;
    /** currently selected item */
    Item selected;

    /**
     * Set to 1 when the message carried a negative posY. It is sent back with posX and the now
     * positive posY when a choice is confirmed.
     */
    byte reverse;
    /** child path to the item grid */
    byte[] header;

    byte category;
    byte mode7;
    short[] filterIds;

    /**
     * The whole message is kept only until build has read the control entries that start at
     * bodyOffset.
     */
    byte[] rawData;
    short bodyOffset;
    short bodyId;
    short posX;
    short posY;

    String title;

    ForgePanel sidePanel;

    public static void load(byte[] data) {
        instance = new InventoryScreen(data);
        // A shown panel whose listener id is bodyId carries the earlier picker in its tag. Its
        // layout bytes are taken over, so no second fetch is made.
        Panel scene = Engine.sceneLoader.findSpriteByIdAndType(instance.bodyId, InventoryScreen.class.getSimpleName());
        if (scene != null) {
            InventoryScreen ex = (InventoryScreen) scene.tag;
            instance.panelData = ex.panelData;
            instance.build();
            // The old panel is closed only after the replacement has been built and shown.
            scene.close();
        } else {
            // No open picker matches, so the layout is requested and build runs later from
            // onEvent.
            instance.update();
        }
    }

    /**
     * Parses the header, the filter list and the title.
     */
    private InventoryScreen(byte[] data) {
        this.posX = GameConnection.readShort(data, 4);
        this.posY = GameConnection.readShort(data, 6);
        // Example: a raw posY of -12 is stored as 12 with reverse 1.
        if (this.posY < 0) {
            this.posY = (short) (-this.posY);
            this.reverse = 1;
        } else {
            this.reverse = 0;
        }

        this.header = new byte[6];
        System.arraycopy(data, 8, this.header, 0, 6);
        this.category = data[14];
        this.mode7 = data[15];

        // The filter count is read from offset 16. Example: a count of 2 puts the ids at 18-21 and
        // the title at 22.
        int count = (int) GameConnection.readShort(data, 16);
        int pos = 18;
        this.filterIds = new short[count];
        for (int i = 0; i < count; i++) {
            this.filterIds[i] = GameConnection.readShort(data, pos);
            pos += 2;
        }

        this.title = GameConnection.readUnicodeString(data, pos);
        // The cursor skips 2 bytes plus 2 per character, so a 3-character title advances it by 8.
        pos += 2 + this.title.length() * 2;

        this.rawData = data;
        this.bodyId = GameConnection.readShort(data, pos);
        // bodyOffset points at the byte right after bodyId, which holds the control-entry count
        // that build reads first.
        this.bodyOffset = (short) (pos + 2);
        this.sidePanel = new ForgePanel(this, this.title);
    }

    /**
     * Builds the panel, applies the control data, locates the item grid
     * and fills it with the matching items.
     */
    private void build() {
        short offset = bodyOffset;
        // This first byte counts the control entries that follow.
        byte modeCount = rawData[offset];
        this.scene = Engine.sceneLoader.parseSprite(panelData, 0, this);
        // The listener id and tag let load find this panel by bodyId and recover the picker from
        // it.
        this.scene.listenerArg = bodyId;
        scene.tag = this;
        int p = offset + 1;
        for (byte i = 0; i < modeCount; i++) {
            ScrollContainer parent = this.scene;
            // The walk follows up to 4 path bytes and stops at a zero byte. Example: with the path
            // 3,7,0,0 it steps to child 3, then child 7, then reads 0 and stops.
            byte inner = rawData[p];
            // each entry: up to 4 bytes of child path, then the target control id
            for (byte j = 0; inner > 0; j++) {
                parent = (ScrollContainer) parent.findChild(inner);
                inner = rawData[p + j + 1];
                if (j + 1 == 4) {
                    break;
                }
            }
            // The path field always takes 4 bytes, however short the path is.
            p += 4;
            byte innerId = rawData[p++];
            ScrollContainer st = (ScrollContainer) parent.findChild(innerId);
            if (st == null) {
                System.err.println("Panel控件ID无效:" + innerId);
                // An unknown target id logs the id and leaves build. The panel is not shown and
                // rawData is kept.
                return;
            }
            // parseControls returns the offset of the next entry, or -1, which also ends build
            // before the panel is shown.
            p = Engine.sceneLoader.parseControls(rawData, p, st, this);
            if (p == -1) {
                return;
            }
        }

        ScrollContainer node = this.scene;
        // header lists the child ids down to the grid, and the last nonzero id names the grid.
        // Example: for 2,5,0 the walk takes child 2 as the container and child 5 as the grid.
        byte idx = header[0];
        for (byte i = 0; idx > 0; i++) {
            Element2 child = node.findChild(idx);
            idx = header[i + 1];
            if (idx == 0) {
                grid = (GridWidget) child;
                break;
            }
            node = (ScrollContainer) child;
        }

        Item[] items = GameScene.mapRenderer.player.items;
        // The buffer is sized to the whole inventory, so every item could match without overflow.
        Item[] matchedBuffer = new Item[items.length];
        int count = 0;
        slotImage = Engine.defaultSlotImage;
        player = GameScene.mapRenderer;
        // The grid's listener id is the event code that getStatValue treats as a cell selection.
        panelId = grid.listenerArg;

        // Mode 1 compares item.kind with the filter ids and mode 2 compares itemId. Matches keep
        // inventory order, and the break adds each item at most once even if several filter ids
        // fit.
        switch (mode7) {
            case 1:
                // A category of 2 accepts any bound value. Any other category keeps only items
                // whose bound equals it.
                if (category == 2) {
                    int k = 0;
                    for (byte i = 0; i < items.length; i++) {
                        if (items[i] != null) {
                            for (byte j = 0; j < filterIds.length; j++) {
                                if (items[i].kind == filterIds[j]) {
                                    matchedBuffer[k++] = items[i];
                                    count++;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    int k = 0;
                    for (byte i = 0; i < items.length; i++) {
                        if (items[i] == null || items[i].bound != category) {
                            continue;
                        }
                        for (byte j = 0; j < filterIds.length; j++) {
                            if (items[i].kind == filterIds[j]) {
                                matchedBuffer[k++] = items[i];
                                count++;
                                break;
                            }
                        }
                    }
                }
                break;
            case 2:
                if (category == 2) {
                    int k = 0;
                    for (byte i = 0; i < items.length; i++) {
                        if (items[i] != null) {
                            for (byte j = 0; j < filterIds.length; j++) {
                                if (items[i].itemId == filterIds[j]) {
                                    matchedBuffer[k++] = items[i];
                                    count++;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    int k = 0;
                    for (byte i = 0; i < items.length; i++) {
                        if (items[i] == null || items[i].bound != category) {
                            continue;
                        }
                        for (byte j = 0; j < filterIds.length; j++) {
                            if (items[i].itemId == filterIds[j]) {
                                matchedBuffer[k++] = items[i];
                                count++;
                                break;
                            }
                        }
                    }
                }
                break;
            case 3:
                // Mode 3 starts with an empty grid and a loading label. onItemList fills the grid
                // later.
                count = 0;
                grid.setLabel("数据加载中...");
                break;
        }

        // The cells must exist before fillSlots writes into grid.cells.
        grid.addCells(count, true);
        if (count > 0) {
            fillSlots(matchedBuffer, count);
        }
        scene.place(0, 0, -5, 0, null);
        Engine.sceneLoader.showPanel(scene, true);
        // mode 3 asks for its items once the grid is laid out (onItemList adds rows to it)
        if (mode7 == 3) {
            // The request is sent only after the panel is shown, so the reply finds scene and grid
            // set.
            GameScene.packetSender.sendCommand0142();
        }
        // Only build reads the message bytes, so they are released here.
        rawData = null;
    }

    /**
     * short count, then per item: byte side (negated), byte icon, byte slotCount,
     * byte classId, byte genderId, one skipped byte, short effectId, short itemId, string name.
     */
    public final void onItemList(byte[] data) {
        // A list that arrives after the panel closed (scene is null) is ignored.
        if (scene == null) {
            return;
        }

        // Clears the loading label set by build.
        grid.hasLabel = false;
        int count = (int) GameConnection.readShort(data, 4);
        // each entry takes at least 12 bytes
        if (count < 0 || count > (data.length - 6) / 12) {
            return;
        }
        int p = 6;
        grid.addCells(count, true);

        Item[] items = new Item[count];
        for (int i = 0; i < count; i++) {
            Item item = items[i] = new Item();
            // Server-listed items get a negated slot. getStatValue reads the sign to pick the
            // side-panel mode, and the value is sent back unchanged.
            item.slot = (byte) (-data[p++]);
            item.quality = data[p++];
            // kind is fixed at 3, so the kind == 0 test in fillSlots never greys these items.
            item.kind = 3;
            item.bound = data[p++];
            item.jobReq = data[p++];
            item.genderReq = data[p];
            // Skips genderReq and one unused byte.
            p += 2;
            item.iconId = GameConnection.readShort(data, p);
            p += 2;
            item.itemId = GameConnection.readShort(data, p);
            p += 2;
            item.name = GameConnection.readUnicodeString(data, p);
            p += 2 + item.name.length() * 2;
        }

        fillSlots(items, count);
    }

    /**
     * Fills cells row by row until total items are placed. The item index columnsPerRow*i+j equals
     * idx because rows fill completely first; with 4 columns, row 1 column 2 takes item 6. A
     * cell's frame arrays are created on first use. Later they are reused after their cached GL
     * images are released.
     */
    private void fillSlots(Item[] items, int total) {
        int idx = 0;
        for (int i = 0; i < grid.rowCount && idx < total; i++) {
            for (int j = 0; j < grid.columnsPerRow && idx < total; idx++, j++) {
                MenuItem cell = grid.cells[i][j];
                Item item = items[grid.columnsPerRow * i + j];

                if (cell.frameTimers == null) {
                    cell.frameTimers = new short[3];
                    cell.frameSprites = new TileMap[3];
                    cell.frameTimes = new long[3];
                    cell.frameImages = new CacheEntry[3];

                    cell.frameSprites[0] = Engine.emptySprite;
                    cell.startFrameAnim(0, false);
                    cell.frameSprites[2] = Engine.selectSprite;
                    cell.frameStates = new byte[3];
                    // State slot 0 starts at 7 and keeps it only when the cell has no item;
                    // otherwise it takes the quality.
                    cell.frameStates[0] = 7;
                    cell.frameIndices = new byte[3];
                    cell.frameIndices[2] = cell.frameIndices[1] = cell.frameIndices[0] = 0;
                    cell.sprite = slotImage;
                    cell.value = -1;
                } else {
                    for (int k = 0; k < 3; k++) {
                        if (cell.frameImages[k] != null) {
                            ObjLoader.cache.releaseGl(cell.frameImages[k]);
                            cell.frameImages[k] = null;
                        }
                    }
                    cell.frameSprites[0] = Engine.emptySprite;
                    cell.startFrameAnim(0, false);
                    cell.frameSprites[2] = Engine.selectSprite;
                    cell.frameStates[0] = 7;
                    cell.frameStates[1] = 0;
                    cell.frameStates[2] = 0;
                    cell.frameIndices[2] = cell.frameIndices[1] = cell.frameIndices[0] = 0;
                    cell.value = -1;
                }

                if (item != null) {
                    cell.tag = item;
                    // items the player cannot use are drawn with the greyed icon set
                    if (item.kind == 0 || item.level > player.player.level
                            || item.jobReq != -1 && item.jobReq != player.jobClass
                            || item.genderReq != 0 && item.genderReq != player.gender) {
                        cell.frameStates[0] = (byte) (item.quality + 8);
                    } else {
                        cell.frameStates[0] = item.quality;
                    }
                    // The icon is requested with the cell as receiver, so the image is attached to
                    // the cell later.
                    Engine.requestData(item.iconId, (byte) 1, -21, cell, (short) 1, (byte) 1, (byte) 3);
                    if (item.bound > 0) {
                        // frameStates[2] becomes 1 only for bound items. Otherwise the reset
                        // earlier keeps it at 0.
                        cell.frameStates[2] = 1;
                    }
                    // A stack count is shown only for more than one item.
                    if (item.count > 1) {
                        cell.setValue(item.count);
                    }
                } else {
                    cell.frameStates[2] = 0;
                }
            }
        }
    }

    /**
     * Receives the panel layout data.
     */
    @Override
    protected void onEvent(int a, int b0, int code, int b2, Object arg) {
        switch (code) {
            // Code -31 is the reply code that update passes to requestData. The entry's value
            // holds the layout bytes, and build needs them.
            case -31:
                ObjLoader.cache.releaseEntry((CacheEntry) arg);
                panelData = (byte[]) ((CacheEntry) arg).value;
                build();
                break;
            default:
                break;
        }
    }

    @Override
    protected void reset() { }

    @Override
    public boolean draw(Canvas canvas, Paint paint, int dirtyFlag) { return false; }
    @Override
    public void release() { }
    @Override
    public int getStatValue(Element2 panel, short code) {
        // The first tap on an item shows its details. A second tap on the same item reruns this
        // method with code 42, which sends the choice. An empty cell clears the selection.
        if (code == panelId) {
            if (grid.activeCells[0] != null) {
                Item item = (Item) grid.activeCells[0].tag;
                if (item == null) {
                    selected = null;
                } else if (selected != item) {
                    selected = item;
                    MenuItem cell = grid.activeCells[0];
                    // show the item details beside the selected cell
                    sidePanel.hasSlots = false;
                    sidePanel.hasBadge = false;
                    // The detail panel is anchored at the cell's start shifted by itemHeight. Note
                    // that sy is passed before sx.
                    short sx = (short) (cell.startX + cell.itemHeight);
                    short sy = cell.startY;
                    // A slot of 0 or more (inventory item) gives mode 1. A negative slot (listed
                    // by the server) gives mode 2.
                    if (selected.slot >= 0) {
                        sidePanel.mode4 = 1;
                    } else {
                        sidePanel.mode4 = 2;
                    }
                    sidePanel.showDetailed(selected, cell.frameSprites[1], sy, sx, Engine.screenWidth, Engine.screenHeight, cell.itemWidth, cell.itemHeight, true, null, false);
                } else {
                    getStatValue(null, (short) 42);
                }
            }
        } else if (code == 42 && selected != null) {
            // The 3-byte body holds itemId as a short, then the slot byte. It goes out with the
            // position and reverse flag from the constructor.
            byte[] packet = new byte[3];
            GameConnection.writeShort(selected.itemId, packet, 0);
            packet[2] = selected.slot;
            GameScene.packetSender.sendPacketWithBody(posX, posY, reverse, packet);
            scene.close();
        }
        return 0;
    }

    @Override
    public int getTeamId(Element2 panel) { return 0; }
    @Override
    public int getDamageRange(Element2 panel, short code, int a, int b) { return 0; }
    @Override
    public int getDefense(Element2 panel, short code) { return 0; }
    @Override
    public int getHitChance(Element2 panel, short code) { return 0; }
    @Override
    public int getSpeed(Element2 panel, short code) { return 0; }
    @Override
    public int getSlotValue(Panel panel, short code) {
        // Runs when the panel closes. It closes any open detail window and drops the references,
        // so a late onItemList finds scene null.
        if (sidePanel != null && sidePanel.window != null) {
            sidePanel.window.close();
        }
        sidePanel = null;
        header = null;
        scene = null;
        grid = null;
        // a picker that a new one of the same id replaced leaves the new one's instance
        if (instance == this) {
            instance = null;
        }
        return 0;
    }
    @Override
    public int getCritChance(Element2 panel, short code) { return 0; }
    @Override
    public byte checkHit(int x, int y, byte eventType) { return 0; }
    @Override
    public int getLength(int eventType) { return 0; }
    @Override
    protected byte update() {
        // Asks for the layout resource bodyId with reply code -31, which onEvent handles.
        Engine.requestData(bodyId, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
        return 0;
    }
}
