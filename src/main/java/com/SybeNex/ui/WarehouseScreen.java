/*
 * Runs the warehouse screen: update() builds or reshows a layout with a bag grid and three 42-cell
 * storage grids and asks for the storage contents, which parseStorageData() writes into
 * storedItems and the cells. Taps reach getStatValue() as event codes; a first tap on a cell opens
 * withdrawPanel under it, and a second tap on the same cell stores or withdraws at once. Store and
 * withdraw requests make every grid untouchable until applyStoreResult() or applyWithdrawResult()
 * handles the answer and unlocks the opened storages. bindSlot() draws a cell from an Item or from
 * null, and storedItems index = tab * 42 + cell ties slots to grids.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class WarehouseScreen extends Element implements BattleCallback {
    /**
     * Set by the constructor and cleared again by getSlotValue(), which also drops root.
     */
    public static WarehouseScreen instance;

    // 仓库
    Panel root;
    /**
     * Its selectedIndex is the storage tab that event 42 stores into and that event 60 sends plus
     * one.
     */
    ScrollMenu layout;
    GridWidget bagGrid;
    /**
     * Grid i shows storedItems[i * 42] through storedItems[i * 42 + 41].
     */
    GridWidget[] storageGrids; // 存储空间列表
    TextLabel[] storageTabs; // 存储空间标签
    AnimSprite indicator; // 指示器
    Item[] storedItems; // 仓库物品
    /**
     * Shared by the bag grid and all three storage grids: a tap on any other cell only opens the
     * panel, a second tap on this one acts at once.
     */
    MenuItem lastSlot; // 最后点击的槽位
    /**
     * Packet target for events 11, 21 and 31.
     */
    short targetId; // 目标ID
    /**
     * 0 to 3 once parseStorageData clamps it; storing into tab t needs t below this value, and
     * only this many grids are unlocked after a request's answer.
     */
    byte unlockedStorages; // 已解锁的存储空间
    /**
     * Shared by storing and withdrawing: the label and last number given to show() differ, and
     * events 42, 44 and 48 read its item.
     */
    ForgePanel withdrawPanel; // 出库面板

    @Override
    public boolean draw(Canvas canvas, Paint paint, int flags) {
        return false;
    }

    public WarehouseScreen() {
        unlockedStorages = 0;
        instance = this;
        this.withdrawPanel = new ForgePanel(this, "出库");
        this.withdrawPanel.tier = -1;
    }

    @Override
    protected void reset() {
    }

    @Override
    protected void onEvent(int eventType, int param, int param2, int param3, Object param4) {
    }

    // synchronized as update(): an answer to the request that update() sends waits until its cells are reset
    public synchronized void parseStorageData(byte[] data_raw, int offset) {
        // Bytes 4 and 5 are read whatever the offset is, so anything shorter than six bytes is
        // dropped.
        if (data_raw == null || data_raw.length < 6) {
            return;
        }
        int pos = offset + 1;
        // 操作码固定在第4字节
        int op_code = data_raw[4];
        // A negative code clears one storage: -1 clears storage 0, -3 storage 2; a code below -3
        // gives an index past the grids and the packet is dropped.
        if (op_code < 0) {
            int storage_index = -op_code - 1;
            if (storage_index >= storageGrids.length) {
                return;
            }
            GridWidget grid = storageGrids[storage_index];
            grid.previousAnim = Engine.defaultAnim;
            int width = grid.columnsPerRow;
            // Cells are read row by row: with 7 columns, cell 10 is row 1, column 3.
            for (int i = 0; i < 42; ++i) {
                MenuItem cell = grid.cells[i / width][i % width];
                bindSlot(cell, null);
            }
            // Empties the matching slice, e.g. storage 1 clears slots 42 to 83.
            int offset2 = storage_index * 42;
            int limit2 = offset2 + 42;
            for (; offset2 < limit2; ++offset2) {
                this.storedItems[offset2] = null;
            }
        } else {
            // A non-negative code is the count of opened storages, clamped to 3 so the loops below
            // stay within the three tabs.
            if (op_code > 3) {
                op_code = 3;
            }
            this.unlockedStorages = (byte) op_code;
            indicator.visible = false;
            // 设置标签状态
            for (int i = 0; i < this.unlockedStorages; ++i) {
                storageTabs[i].touchable = false;
                storageTabs[i].visible = false;
                storageGrids[i].touchable = true;
            }
            for (int i = this.unlockedStorages; i < 3; ++i) {
                storageTabs[i].touchable = true;
                storageTabs[i].visible = true;
                storageGrids[i].touchable = false;
            }
        }
        pos++;
        // 物品数量固定在第5字节
        int itemCount = data_raw[5];
        // A record is 28 fixed bytes (six shorts, one int, fourteen single bytes) then the name at
        // two bytes per char plus two; 30 is the size with an empty name, so a record that cannot
        // fit ends the loop.
        for (int i = 0; i < itemCount; ++i) {
            if (pos < 0 || pos + 30 > data_raw.length) {
                break;
            }
            Item item = new Item();
            item.source = 1;
            item.itemId = GameConnection.readShort(data_raw, pos);
            pos += 2;
            item.count = GameConnection.readShort(data_raw, pos);
            pos += 2;
            item.iconId = GameConnection.readShort(data_raw, pos);
            pos += 2;
            item.durability = GameConnection.readShort(data_raw, pos);
            pos += 2;
            item.price = GameConnection.readInt(data_raw, pos);
            pos += 4;
            item.maxDurability = GameConnection.readShort(data_raw, pos);
            pos += 2;
            item.slot = data_raw[pos++]; // 存储槽位索引
            item.jobReq = data_raw[pos++];
            item.level = GameConnection.readUByte(data_raw, pos);
            pos += 1;
            item.genderReq = data_raw[pos++];
            item.bound = data_raw[pos++];
            item.quality = data_raw[pos++];
            item.kind = data_raw[pos++];
            item.stars = data_raw[pos++];
            item.soulLevel = data_raw[pos++];
            item.option1 = data_raw[pos++];
            item.option2 = data_raw[pos++];
            item.option3 = data_raw[pos++];
            item.socketCount = data_raw[pos++];
            // Bit 2 sets locked and bit 1 sets linkedSkill; flags 3 sets both.
            byte attrFlags = data_raw[pos++];
            item.locked = (byte) ((attrFlags & 2) == 2 ? 1 : 0);
            item.linkedSkill = (byte) ((attrFlags & 1) == 1 ? 1 : 0);
            item.name = GameConnection.readUnicodeString(data_raw, pos);
            // Moves past the name so the next record starts right after it, even when this record
            // is skipped below.
            pos += item.name.length() * 2 + 2;
            int slotIndex = item.slot;
            // slot is a signed byte, so only 0 to 125 fit storedItems; a record outside is read
            // and discarded.
            if (slotIndex < 0 || slotIndex >= this.storedItems.length) {
                continue;
            }
            // A zero count or zero id marks the slot as emptied rather than filled.
            if (item.count <= 0 || item.itemId == 0) {
                item = null;
            }
            this.storedItems[slotIndex] = item;
            if (this.root != null) {
                // Slot 50, for example, lands in grid 1, cell 8.
                int storageIndex = slotIndex / 42;
                MenuItem cell = storageGrids[storageIndex].getCell(slotIndex % 42);
                cell.tag = item;
                if (item == null) {
                    // An emptied cell releases its icon's cache entry and takes the empty look
                    // bindSlot gives: quality state 7, no bound mark, no count.
                    if (cell.frameImages[1] != null) {
                        ObjLoader.cache.release(cell.frameImages[1]);
                        cell.frameImages[1] = null;
                    }
                    cell.tag = null;
                    cell.frameSprites[1] = null;
                    cell.value = -1;
                    cell.frameStates[2] = 0;
                    cell.frameStates[0] = 7;
                    cell.frameIndices[1] = 0;
                } else {
                    cell.frameStates[0] = item.quality;
                    if (item.bound > 0) {
                        cell.frameStates[2] = 1;
                    } else {
                        cell.frameStates[2] = 0;
                    }
                    // A count of one shows no number; -1 is the same no-number value bindSlot
                    // uses.
                    cell.setValue(item.count > 1 ? item.count : (short) -1);
                    cell.frameIndices[1] = 0;
                    Engine.loadItemIcon(item.iconId, (byte) 1, -21, cell, (short) 1, (byte) 1, (byte) 3);
                }
            }
        }
    }

    /**
     * Drops instance and root so the next update() builds the layout from scratch; returns 0.
     */
    @Override
    public int getSlotValue(Panel loader, short id) {
        instance = null;
        this.root = null;
        return 0;
    }

    /**
     * Dispatches layout events by code: 1 is a tap in the bag grid, 10, 20 and 30 taps in storage
     * grids 0 to 2, 42 stores the panel's item, 48 withdraws it, 50 closes, and 11, 21, 31, 44 and
     * 60 send packets; every path returns 0.
     */
    @Override
    public int getStatValue(Element2 scene, short event) {
        switch (event) {
            case 1: {
                if (this.bagGrid.activeCells[0] != null) {
                    Item item = (Item) this.bagGrid.activeCells[0].tag;
                    if (item == null)
                        break;
                    // First tap on a new cell: remember it and open the panel labelled 入库 below
                    // it, x taken from startY and y from startX plus the cell height.
                    if (this.lastSlot != this.bagGrid.activeCells[0]) {
                        this.lastSlot = this.bagGrid.activeCells[0];
                        short panelX = (short) this.bagGrid.activeCells[0].startY;
                        short panelY = (short) (this.bagGrid.activeCells[0].startX + this.bagGrid.activeCells[0].itemHeight);
                        this.withdrawPanel.show(item, this.bagGrid.activeCells[0].frameSprites[1], panelX, panelY, Engine.screenWidth,
                                Engine.screenHeight, this.bagGrid.activeCells[0].itemWidth, this.bagGrid.activeCells[0].itemHeight, "入库",
                                (short) 42);
                        break;
                    }
                    // the second tap stores as the tooltip's 42 does, with its refusal of quest items
                    return this.getStatValue(scene, (short) 42);
                }
                return 0;
            }
            case 10: {
                if (this.storageGrids[0].activeCells[0] != null) {
                    Item item = (Item) this.storageGrids[0].activeCells[0].tag;
                    // An empty cell breaks out with lastSlot unchanged, so the next tap still
                    // counts as a first tap.
                    if (item == null)
                        break;
                    // Same two-tap rule as the bag grid: the first tap opens the panel for
                    // withdrawal, the second withdraws directly.
                    if (this.lastSlot != this.storageGrids[0].activeCells[0]) {
                        this.lastSlot = this.storageGrids[0].activeCells[0];
                        this.withdrawFromTab(item, 0);
                        break;
                    }
                    this.withdrawToBag(item);
                    this.withdrawPanel.dismiss();
                }
                return 0;
            }
            case 42: {
                // Kind 0 is refused with a dialog; any other kind goes to storeItem for the tab
                // selected in layout, and the panel closes whatever storeItem decides.
                if (this.withdrawPanel.item.kind == 0) {
                    SimpleDialog.updateSlot("提示", "抱歉：任务物品不能放入仓库", (byte) 1);
                } else {
                    this.storeItem(this.withdrawPanel.item, this.layout.selectedIndex);
                    this.withdrawPanel.dismiss();
                }
                return 0;
            }
            case 48: {
                Item item = this.withdrawPanel.item;
                byte targetBag = this.layout.selectedIndex;
                this.withdrawToBag(item);
                this.withdrawPanel.dismiss();
                return 0;
            }
            case 50: {
                // Closes the screen, then the panel's window only when one exists.
                this.root.close();
                if (this.withdrawPanel == null || this.withdrawPanel.window == null)
                    return 0;
                this.withdrawPanel.window.close();
                return 0;
            }
            case 11:
            case 21:
            case 31: {
                // Sends the event code itself to targetId with no body, then closes the screen
                // through event 50.
                GameScene.packetSender.sendPacketWithBody((short) this.targetId, (short) event, (byte) 0, null);
                this.getStatValue((Element2) null, (short) 50);
                return 0;
            }
            case 44: {
                // With customWidth 48 the id and slot go as a short-and-byte packet; otherwise
                // they go in a 4-byte body of packet 33, id at bytes 0-1, slot at byte 2, byte 3
                // left zero.
                if (this.withdrawPanel.customWidth == 48) {
                    GameScene.packetSender.sendShortByte(this.withdrawPanel.item.itemId, this.withdrawPanel.item.slot);
                    return 0;
                }
                byte[] subData = new byte[4];
                GameConnection.writeShort(this.withdrawPanel.item.itemId, subData, 0);
                subData[2] = this.withdrawPanel.item.slot;
                GameScene.packetSender.sendPacketWithBody((short) 0, (short) 33, (byte) 1, subData);
                return 0;
            }
            case 20: {
                if (this.storageGrids[1].activeCells[0] != null) {
                    Item item = (Item) this.storageGrids[1].activeCells[0].tag;
                    if (item == null)
                        break;
                    if (this.lastSlot != this.storageGrids[1].activeCells[0]) {
                        this.lastSlot = this.storageGrids[1].activeCells[0];
                        this.withdrawFromTab(item, 1);
                        break;
                    }
                    this.withdrawToBag(item);
                    this.withdrawPanel.dismiss();
                }
                return 0;
            }
            case 30: {
                if (this.storageGrids[2].activeCells[0] != null) {
                    Item item = (Item) this.storageGrids[2].activeCells[0].tag;
                    if (item == null)
                        break;
                    if (this.lastSlot != this.storageGrids[2].activeCells[0]) {
                        this.lastSlot = this.storageGrids[2].activeCells[0];
                        this.withdrawFromTab(item, 2);
                        break;
                    }
                    this.withdrawToBag(item);
                    this.withdrawPanel.dismiss();
                }
                return 0;
            }
            case 60: {
                // Sends the selected tab as a 1-based number, e.g. tab 2 goes out as 3.
                GameScene.packetSender.sendPacketWithInt((short) 0, (short) 93, (byte) 1, this.layout.selectedIndex + 1);
                break;
            }
        }
        return 0;
    }

    /**
     * Places the panel just below the tapped storage cell: root origin plus cell origin, startY
     * feeding x and startX feeding y, plus the cell height; the short casts wrap past 32767.
     */
    private void withdrawFromTab(Item item, int tabIndex) {
        MenuItem cell = this.storageGrids[tabIndex].activeCells[0];
        short x = (short) this.root.startY;
        x = (short) (x + cell.startY);
        short y = (short) this.root.startX;
        y = (short) (y + cell.startX);
        this.withdrawPanel.show(item, cell.frameSprites[1], x, (short) (y + cell.itemHeight), Engine.screenWidth, Engine.screenHeight,
                cell.itemWidth, cell.itemHeight, "出库", (short) 48);
    }

    /**
     * Needs one null entry in the player's bag before asking; then makes the bag and all three
     * storage grids untouchable until applyWithdrawResult unlocks them.
     */
    private void withdrawToBag(Item item) {
        Item[] bagItems = GameScene.mapRenderer.player.items; // 背包物品
        boolean hasEmptySlot = false;
        for (int i = 0; i < bagItems.length; ++i) {
            if (bagItems[i] != null)
                continue;
            hasEmptySlot = true;
            break;
        }
        if (hasEmptySlot) {
            this.bagGrid.touchable = false;
            for (int i = 0; i < 3; ++i) {
                this.storageGrids[i].touchable = false;
            }
            GameScene.packetSender.requestWithdraw(item);
        } else {
            SimpleDialog.updateSlot("提示", "出库失败了，背包没有空位了", (byte) 0);
        }
    }

    /**
     * Refuses a tab not yet opened (tab 1 while one storage is opened) or whose 42 slots are all
     * filled, e.g. tab 2 checks storedItems 84 to 125; otherwise locks the grids as withdrawToBag
     * does and sends the item with the tab number.
     */
    private void storeItem(Item item, int tabIndex) {
        if (this.unlockedStorages <= tabIndex) {
            SimpleDialog.updateSlot("提示", "入库失败了，仓库还没有开启", (byte) 0);
            return;
        }
        boolean hasEmptySlot = false;
        int startIndex = tabIndex * 42;
        int endIndex = startIndex + 42;
        for (int i = startIndex; i < endIndex; ++i) {
            if (this.storedItems[i] != null)
                continue;
            hasEmptySlot = true;
            break;
        }
        if (!hasEmptySlot) {
            SimpleDialog.updateSlot("提示", "入库失败了，仓库没有空位了", (byte) 0);
        } else {
            this.bagGrid.touchable = false;
            for (int i = 0; i < 3; ++i) {
                this.storageGrids[i].touchable = false;
            }
            GameScene.packetSender.sendItemByte(item, (byte) tabIndex);
        }
    }

    public void applyStoreResult(byte[] data) {
        // Byte 4 is the bag slot and byte 5 the storage slot, both signed.
        int bagSlot = (byte) data[4];
        int warehouseSlot = (byte) data[5];
        // Unlocking comes first, so every outcome, including the silent return on a bad slot or
        // empty bag entry, leaves the grids usable.
        this.bagGrid.touchable = true;
        for (int i = 0; i < this.unlockedStorages; ++i) {
            this.storageGrids[i].touchable = true;
        }
        // Both -1 means the store was refused.
        if (bagSlot == -1 && warehouseSlot == -1) {
            SimpleDialog.updateSlot("提示", "入库失败，仓库没有空位或者物品无法放入仓库", (byte) 0);
        } else {
            Item[] bagItems = GameScene.mapRenderer.player.items;
            if (bagSlot < 0 || bagSlot >= bagItems.length || warehouseSlot < 0
                    || warehouseSlot >= this.storedItems.length || bagItems[bagSlot] == null) {
                return;
            }
            // Moves the item: the bag cell is drawn empty and the item takes the storage slot, its
            // slot field rewritten; slot 90 is grid 2, cell 6.
            Item item = bagItems[bagSlot];
            MenuItem bagCell = this.bagGrid.getCell(bagSlot);
            this.bindSlot(bagCell, null);
            this.storedItems[warehouseSlot] = item;
            item.slot = (byte) warehouseSlot;
            MenuItem warehouseCell = this.storageGrids[warehouseSlot / 42].getCell(warehouseSlot % 42);
            this.bindSlot(warehouseCell, item);
            this.root.refresh();
        }
    }

    /**
     * A withdrawal's answer (STORE_WITHDRAWN, after the bag's BAG_ITEMS): [byte storage slot] at
     * 4, -1 refused. The grids take touches again, the slot is emptied and the bag's grid shows
     * the bag as it now is.
     */
    public void applyWithdrawResult(byte[] data) {
        int warehouseSlot = (byte) data[4];
        this.bagGrid.touchable = true;
        // Only opened storages are unlocked, so grids of locked storages stay untouchable.
        for (int i = 0; i < this.unlockedStorages; ++i) {
            this.storageGrids[i].touchable = true;
        }
        if (warehouseSlot < 0 || warehouseSlot >= this.storedItems.length) {
            SimpleDialog.updateSlot("提示", "出库失败了", (byte) 0);
            return;
        }
        this.storedItems[warehouseSlot] = null;
        this.bindSlot(this.storageGrids[warehouseSlot / 42].getCell(warehouseSlot % 42), null);
        // Redraws the whole bag grid from the player's bag array, which the bag's answer has
        // already updated.
        this.loadBagItems();
        this.root.refresh();
    }

    /**
     * These BattleCallback queries play no part in this screen and answer 0.
     */
    @Override
    public byte checkHit(int x, int y, byte flags) {
        return 0;
    }

    @Override
    public int getLength(int keyCode) {
        return 0;
    }

    @Override
    public int getTeamId(Element2 scene) {
        return 0;
    }

    @Override
    public int getDefense(Element2 scene, short param) {
        return 0;
    }

    @Override
    public int getDamageRange(Element2 scene, short param, int x, int y) {
        return 0;
    }

    @Override
    public int getHitChance(Element2 scene, short param) {
        return 0;
    }

    @Override
    public int getSpeed(Element2 scene, short param) {
        return 0;
    }

    @Override
    public int getCritChance(Element2 scene, short param) {
        return 0;
    }

    @Override
    protected byte update() {
        // Three cases: no layout yet builds it, a hidden layout is shown again with its grids
        // refreshed, a visible one is only moved in the sprite list; each returns 0.
        synchronized (this) {
            if (this.root == null) {
                byte[] uiData = Engine.loadLayout(138, (byte) 9, new ActorNode()); // 布局ID 138，模式9
                this.root = Engine.sceneLoader.parseSprite(uiData, 0, this);
                this.bagGrid = (GridWidget) this.root.findById(1);
                this.layout = (ScrollMenu) this.root.findById(2);
                this.storageGrids = new GridWidget[3];
                this.storageTabs = new TextLabel[3];
                this.indicator = (AnimSprite) this.layout.findById(100);
                ScrollContainer listItem = (ScrollContainer) this.layout.topItems; // 从上往下第一个滚动容器
                // Walks the containers from topItems through prev; the i-th holds grid id 10 + i *
                // 10 and its tab label one higher: 10/11, 20/21, 30/31.
                for (int i = 0; i < 3; ++i) {
                    this.storageGrids[i] = (GridWidget) listItem.findItemById(10 + i * 10);
                    this.storageTabs[i] = (TextLabel) listItem.findItemById(10 + i * 10 + 1);
                    listItem = (ScrollContainer) listItem.prev;
                }
                this.root.onEvent(0, 0, -5, 0, null); // 布局数据初始化完毕
                // Allocated before updateTabs sends its request, so parseStorageData has slots to
                // write.
                this.storedItems = new Item[126]; // 3个存储空间 (3*42=126)
                this.updateTabs();
                this.loadStorageItems();
                this.loadBagItems();
                Engine.sceneLoader.activateSprite(this.root, true);
                return 0;
            }
            if (!this.root.visible) {
                // On reopening, storedItems keeps its old entries while the cells are rebuilt
                // empty and filled again by parseStorageData.
                Element2.setActiveRecursive(this.root, true);
                this.updateTabs();
                this.loadBagItems();
                this.loadStorageItems();
                Engine.sceneLoader.activateSprite(this.root, true);
                return 0;
            }
            Engine.sceneLoader.moveSpriteToList(this.root);
            return 0;
        }
    }

    /**
     * Shows the indicator while fewer than three storages are opened; parseStorageData hides it
     * when a count arrives. The current count goes with every request.
     */
    private void updateTabs() {
        // 仓库未全部开启时显示指示器；每次都请求仓库数据
        if (this.unlockedStorages < 3) {
            this.indicator.visible = true;
        }
        GameScene.packetSender.requestStorageInfo(unlockedStorages);
    }

    /**
     * Rebuilds all three grids with 42 empty cells each; storedItems is left as it is.
     */
    private void loadStorageItems() { // 渲染仓库
        for (int i = 0; i < 3; ++i) {
            GridWidget grid = this.storageGrids[i];
            grid.previousAnim = Engine.defaultAnim;
            grid.clearCells();
            grid.addCells(42, true);
            int gridWidth = grid.columnsPerRow;
            for (int j = 0; j < 42; ++j) {
                MenuItem cell = grid.cells[j / gridWidth][j % gridWidth];
                this.bindSlot(cell, null);
            }
        }
    }

    /**
     * Rebuilds the bag grid with Engine.bagCapacity cells, each bound to the player's item at the
     * same index, a null entry giving an empty cell.
     */
    private void loadBagItems() {
        int slotIndex = 0;
        int itemIndex = 0;
        Item[] bagItems = GameScene.mapRenderer.player.items; // 背包物品数组
        this.bagGrid.previousAnim = Engine.defaultAnim;
        this.bagGrid.clearCells(); // 重置
        this.bagGrid.addCells(Engine.bagCapacity, true); // 设置容量
        int gridWidth = this.bagGrid.columnsPerRow;
        // Cells and bagItems share an index, so bagItems must hold at least Engine.bagCapacity
        // entries.
        while (slotIndex < Engine.bagCapacity) { // Engine.bagCapacity 是背包容量
            MenuItem cell = this.bagGrid.cells[slotIndex / gridWidth][slotIndex % gridWidth];
            this.bindSlot(cell, bagItems[itemIndex]);
            ++slotIndex;
            ++itemIndex;
        }
    }

    /**
     * Replaces every frame array of the cell, so any earlier icon, state or timer is discarded;
     * frame 0 is the slot frame, frame 2 the bound mark shown when its state is 1, and frame 1 is
     * left for the item icon.
     */
    void bindSlot(MenuItem cell, Item item) {
        cell.frameTimers = new short[3];
        cell.frameSprites = new TileMap[3];
        cell.frameTimes = new long[3];
        cell.frameImages = new CacheEntry[3];
        cell.frameSprites[0] = Engine.slotFrame;
        cell.startFrameAnim(0, false);
        cell.frameSprites[2] = Engine.boundIcon;
        cell.frameStates = new byte[3];
        cell.frameStates[0] = 7;
        cell.frameIndices = new byte[3];
        cell.frameIndices[0] = 0;
        cell.frameIndices[2] = 0;
        cell.frameIndices[1] = 0;
        // Storage cells take bagGrid's animation too, so bagGrid must be found before any cell is
        // bound; both loaders set it to Engine.defaultAnim.
        cell.sprite = bagGrid.previousAnim; // 使用bagGrid的sprite
        cell.value = -1;
        // Quality goes in state 0 (7 when empty), and value stays -1 unless the count exceeds one.
        if (item != null) {
            cell.tag = item;
            cell.frameStates[0] = item.quality;
            Engine.loadItemIcon(item.iconId, (byte) 1, -21, cell, (short) 1, (byte) 1, (byte) 3);
            if (item.bound > 0) {
                // 物品有绑定属性 图标
                cell.frameStates[2] = 1;
            }
            if (item.count > 1) {
                cell.setValue(item.count);
            }
            return;
        }
        cell.tag = null;
        // 没有内容
        cell.frameStates[2] = 0;
    }

    @Override
    public void release() {
    }
}
