/*
 * Runs the inventory bag screen: it loads the bag layout on demand, fills its grid cells from the
 * player's item array, and acts as the callback that the loaded windows call with action codes.
 * update() posts the first layout request and onEvent builds the window when it arrives. Later
 * actions tap cells to show the tooltip, use, split or drop items, and open recasting or the
 * market windows. The count and detail windows are loaded lazily the same way, and getSlotValue
 * drops them when they close. A cell's frameStates[0] holds the item's quality, plus 8 when the
 * player cannot use the item.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ItemPanel extends Element implements BattleCallback {
    TextBlock primaryStatLabel;
    /**
     * Last item shown in the tooltip; a second tap on the same item is treated as a use instead of
     * showing the tooltip again.
     */
    Item selectedItem;
    ForgePanel tooltip;
    /**
     * Taken from child 12 of the main window once it loads and passed to the tooltip with every
     * detailed show.
     */
    short slotIndex;
    TextBlock secondNameLabel;
    Panel countWindow;
    /**
     * True from the layout request in update() until onEvent builds mainWindow, so taps in between
     * post no second request.
     */
    boolean loadPending;
    /**
     * Null until the main layout has loaded, so grid methods other than refresh() assume update()
     * has already completed one load.
     */
    GridWidget gameMap;
    Panel mainWindow;
    Player player;
    TextBlock quantityLabel;
    Panel detailWindow;
    GameScene client;
    TextBlock nameLabel;
    TextBlock secondQuantityLabel;
    TextBlock secondaryStatLabel;
    TextBlock tertiaryStatLabel;

    public ItemPanel(GameScene client, Player player) {
        this.client = client;
        this.player = player;
        // The tooltip calls back into this panel, and its action button comes back as action 42 in
        // getStatValue.
        this.tooltip = new ForgePanel((BattleCallback)this, "快捷");
        this.tooltip.hasSlots = true;
        this.tooltip.hasBadge = true;
        this.tooltip.mode4 = 1;
        this.loadPending = false;
    }

    /**
     * Updates one grid cell after an item in that slot changes, reusing the cell's frame arrays
     * that bindCell allocated.
     */
    final void refreshSlot(Item item, byte slot) {
        MenuItem cell = this.gameMap.getCell(slot);
        cell.tag = item;
        if (item == null) {
            // Images are handed back to ObjLoader.cache before the reference is dropped, so the
            // cache can account for them.
            if (cell.frameImages[1] != null) {
                ObjLoader.cache.release(cell.frameImages[1]);
                cell.frameImages[1] = null;
            }

            cell.tag = null;
            cell.frameSprites[1] = null;
            cell.value = -1;
            cell.frameStates[2] = 0;
            // State 7 is the empty-slot frame that clearGrid and bindCell also use.
            cell.frameStates[0] = 7;
            cell.frameIndices[1] = 0;
        } else {
            // An item is usable when its kind is not 0, the player's level reaches its level, and
            // the job and gender requirements are -1 and 0 ("any") or match the player.
            if (item.kind != 0 && item.level <= this.player.player.level
                    && (item.jobReq == -1 || item.jobReq == this.player.jobClass)
                    && (item.genderReq == 0 || item.genderReq == this.player.gender)) {
                cell.frameStates[0] = (byte)item.quality;
            } else {
                // Unusable items get the same quality frame shifted by 8, for example quality 3
                // becomes 11; refreshGridStates undoes or applies this shift later.
                cell.frameStates[0] = (byte)(item.quality + 8);
            }

            if (item.bound > 0) {
                cell.frameStates[2] = 1;
            } else {
                cell.frameStates[2] = 0;
            }

            // The value is always rewritten because a reused cell may still show an earlier stack
            // count; single items show -1, meaning no number.
            cell.setValue(item.count > 1 ? item.count : -1);
            cell.frameIndices[1] = 0;
            // The icon loads asynchronously into frame slot 1 of this cell, the slot that is
            // released when the cell empties.
            Engine.postRequest(item.iconId, (byte)1, -21, cell, (short)1, (byte)1, (byte)3);
        }
    }

    /**
     * Empties every cell, releasing cached icons and unlinking the cells' prev/next chain before
     * the grid gets event -3.
     */
    final void clearGrid() {
        this.gameMap.cellListHead.prev = null;

        for(int row = 0; row < this.gameMap.rowCount; ++row) {
            for(int col = 0; col < this.gameMap.columnsPerRow; ++col) {
                MenuItem cell = this.gameMap.cells[row][col];
                if (cell.frameImages[1] != null) {
                    ObjLoader.cache.release(cell.frameImages[1]);
                    cell.frameImages[1] = null;
                }

                cell.tag = null;
                cell.frameSprites[1] = null;
                cell.value = -1;
                cell.frameStates[2] = 0;
                cell.frameStates[0] = 7;
                cell.prev = null;
                cell.next = null;
            }
        }

        this.gameMap.onEvent(0, 0, -3, 0, null);
    }

    @Override
    public final int getStatValue(Element2 scene, short action) {
        if (scene == this.mainWindow) {
            return 1;
        } else {
            Item item;
            boolean isBound;
            String actionLabel;
            switch(action) {
            case 1:
                // Action 1 is a cell tap: activeCells[0] is the tapped cell, and an empty cell
                // clears the selection.
                if (this.gameMap.activeCells[0] == null) {
                    return 0;
                }

                item = (Item)this.gameMap.activeCells[0].tag;
                if (item == null) {
                    this.selectedItem = null;
                    return 0;
                }

                if (this.selectedItem != item) {
                    this.selectedItem = item;
                    MenuItem cell = this.gameMap.activeCells[0];
                    // The tooltip anchors at the cell's x and just below its bottom edge (startX +
                    // itemHeight).
                    short tipX = cell.startY;
                    short tipY = (short)(cell.startX + cell.itemHeight);
                    boolean present;

                    // Items with linkedSkill 1 always get the shortcut label; otherwise kinds 1, 3
                    // and 5 each get their own action label, and every other kind shows the
                    // tooltip with no action button.
                    if (this.selectedItem.linkedSkill == 1) {
                        present = true;
                        actionLabel = "快捷";
                        isBound = this.selectedItem.bound != 0;
                    } else {
                        switch(this.selectedItem.kind) {
                        case 1:
                            present = true;
                            actionLabel = "使用";
                            isBound = this.selectedItem.bound != 0;
                            break;
                        case 2:
                        case 4:
                        default:
                            present = false;
                            actionLabel = null;
                            isBound = this.selectedItem.bound != 0;
                            break;
                        case 3:
                            present = true;
                            actionLabel = "装备";
                            isBound = this.selectedItem.bound != 0;
                            break;
                        case 5:
                            present = true;
                            actionLabel = "学习";
                            isBound = this.selectedItem.bound != 0;
                        }
                    }

                    this.tooltip.showDetailed(this.selectedItem, cell.frameSprites[1],
                            tipX, tipY, Engine.screenWidth, this.slotIndex,
                            cell.itemWidth, cell.itemHeight, present, actionLabel, isBound);
                } else {
                    // A second tap on the already selected item uses it
                    this.getStatValue(null, (short)12);
                }

                return 0;
            case 10:
                // Action 10 closes the bag and also hides any open count, detail or tooltip
                // window, so none stays on screen alone.
                Element2.setActiveRecursive(this.mainWindow, false);
                this.client.removeSprite(this.mainWindow);
                // the item wheel's bag button (52) hid both wheels
                this.player.skillWheel.setVisible(true);
                this.player.hud.setVisible(true);
                if (this.countWindow != null) {
                    this.countWindow.hide();
                }

                if (this.detailWindow != null) {
                    this.detailWindow.hide();
                }

                if (this.tooltip != null && this.tooltip.window != null) {
                    this.tooltip.window.hide();
                }
                break;
            case 12:
                // Action 12 uses the selected item. Linked-skill items go straight to the player;
                // any other item must pass the job, level and gender checks, and a failed check
                // sends a chat message and stops.
                item = this.getSelectedItem();
                if (item == null) {
                    return 0;
                }

                if (item.linkedSkill == 1) {
                    this.player.useItem(item);
                } else {
                    // A requirement of 0 or less is skipped here, and levels are only checked when
                    // above 0.
                    if (item.jobReq > 0 && this.player.jobClass != item.jobReq) {
                        this.player.player.sendChatMessage("物品使用失败：职业不符合。", 0);
                        return 0;
                    }

                    if (item.level > 0 && this.player.player.level < item.level) {
                        this.player.player.sendChatMessage("物品使用失败：等级不够。", 0);
                        return 0;
                    }

                    if (item.genderReq > 0 && this.player.gender != item.genderReq) {
                        this.player.player.sendChatMessage("物品使用失败：性别不符合。", 0);
                        return 0;
                    }

                    // Kinds 0, 2 and 4 cannot be used, matching the kinds that get no action label
                    // in case 1.
                    if (item.kind != 2 && item.kind != 4 && item.kind != 0) {
                        short code = item.itemId;
                        // The use request body is 4 bytes: item id as a short at 0 to 1, the bag
                        // slot at 2 and the count 1 at 3, sent as command 29.
                        byte[] body = new byte[4];
                        GameConnection.writeShort(code, body, 0);
                        body[2] = item.slot;
                        body[3] = 1;
                        GameScene.packetSender.sendPacketWithBody((short)0, (short)29, (byte)1, body);
                    } else {
                        this.player.player.sendChatMessage("物品使用失败：不能使用该类型物品。", 0);
                    }
                }
                break;
            case 13:
                item = this.getSelectedItem();
                // Action 13 opens the split dialog only for stacks with more than one item. On the
                // first use it just requests layout 96, and onEvent shows the window once it
                // arrives.
                if (item != null && item.count != 1) {
                    if (this.countWindow == null) {
                        Engine.postRequest(96, (byte)2, -31, this, (short)1, (byte)1, (byte)3);
                    } else {
                        this.nameLabel.lines[0] = item.name;
                        // The split amount starts at half the stack, rounded down: a stack of 7
                        // starts at 3.
                        this.quantityLabel.lines[0] = String.valueOf(item.count / 2);
                        this.countWindow.refresh();
                        this.countWindow.tag = item;
                        Element2.setActiveRecursive(this.countWindow, true);
                        this.client.moveSpriteToList(this.countWindow);
                        // The previous cursor owner is reset before the count window takes the
                        // cursor, so only one window holds it.
                        if (Engine.cursor.engine != null) {
                            Engine.cursor.engine.reset();
                        }

                        Engine.cursor.engine = this.countWindow;
                        this.countWindow.update();
                    }
                }
                break;
            case 14:
                GameScene.packetSender.sendPacketWithBody((short)0, (short)31, (byte)1, (byte[])null);
                break;
            case 15:
                item = this.getSelectedItem();
                if (item == null) {
                    return 0;
                }

                // Action 15 opens the detail window for any selected item, loading layout 95 the
                // first time in the same way as case 13.
                if (this.detailWindow == null) {
                    Engine.postRequest(95, (byte)2, -31, this, (short)2, (byte)1, (byte)3);
                } else {
                    this.secondNameLabel.lines[0] = item.name;
                    this.secondQuantityLabel.lines[0] = "×" + String.valueOf(item.count);
                    // The count label sits 5 pixels right of the measured width of the item name,
                    // so a longer name pushes it further along.
                    this.secondQuantityLabel.xOffsets[0] = (short)(int)(this.secondNameLabel.xOffsets[0] + Engine.textPaint.measureText(item.name) + 5.0F);
                    this.detailWindow.refresh();
                    this.detailWindow.tag = item;
                    Element2.setActiveRecursive(this.detailWindow, true);
                    this.client.moveSpriteToList(this.detailWindow);
                    if (Engine.cursor.engine != null) {
                        Engine.cursor.engine.reset();
                    }

                    Engine.cursor.engine = this.detailWindow;
                    this.detailWindow.update();
                }
                break;
            case 16:
                Item[] inventory = this.player.player.items;
                boolean hasRecastItem = false;

                // Recasting needs at least one item of kind 2 and subtype 5 anywhere in the
                // inventory. Without one, only the explanatory dialog is shown.
                for(byte i = 0; i < inventory.length; ++i) {
                    if (inventory[i] != null && inventory[i].kind == 2 && inventory[i].subtype == 5) {
                        hasRecastItem = true;
                        break;
                    }
                }

                if (!hasRecastItem) {
                    SimpleDialog.updateSlot("需要玄炼精魄", "重铸可以重置完美以上装备的属性及加成属性，需要相应颜色的 “玄炼精魄”（高级商人处可购买）才能完成重铸", (byte)1);
                    return 0;
                }

                item = this.getSelectedItem();
                // Recasting preselects the item only when it is equipment (kind 3) of quality 4 or
                // higher; otherwise the screen opens with no item.
                if (item != null && item.kind == 3 && item.quality >= 4) {
                    CraftingScreen.open(item, (byte)1, (byte)6);
                } else {
                    CraftingScreen.open((Item)null, (byte)1, (byte)6);
                }
                break;
            case 17:
                GameScene.packetSender.sendPacketWithBody((short)246, (short)1, (byte)1, (byte[])null);
                break;
            case 18:
                MarketWindow.show();
                break;
            case 19:
                ConsignmentWindow.show();
                break;
            case 23:
                // Actions 23 and 24 lower the split amount by 1 or 10 but never below 1: 3 minus
                // 10 gives -7, which becomes 1.
                int quantity = Short.parseShort(this.quantityLabel.lines[0]);
                if (quantity == 1) {
                    return 0;
                }

                this.quantityLabel.lines[0] = String.valueOf(quantity - 1);
                this.countWindow.refresh();
                break;
            case 24:
                short lowered = (short)(Short.parseShort(this.quantityLabel.lines[0]) - 10);
                if (lowered <= 0) {
                    lowered = 1;
                }

                this.quantityLabel.lines[0] = String.valueOf(lowered);
                this.countWindow.refresh();
                break;
            case 25:
                Item stackItem = (Item)this.countWindow.tag;
                short raised = (short)(Short.parseShort(this.quantityLabel.lines[0]) + 1);
                // Raising is capped at count - 1 so at least one item stays in the source stack:
                // with a stack of 7, raising 6 gives 7, which is capped back to 6.
                if (raised >= stackItem.count) {
                    raised = (short)(stackItem.count - 1);
                }

                this.quantityLabel.lines[0] = String.valueOf(raised);
                this.countWindow.refresh();
                break;
            case 26:
                Item stack = (Item)this.countWindow.tag;
                short raisedByTen = (short)(Short.parseShort(this.quantityLabel.lines[0]) + 10);
                if (raisedByTen >= stack.count) {
                    raisedByTen = (short)(stack.count - 1);
                }

                this.quantityLabel.lines[0] = String.valueOf(raisedByTen);
                this.countWindow.refresh();
                break;
            case 27:
                Item splitItem = (Item)this.countWindow.tag;
                short splitCode = splitItem.itemId;
                // The split request body is 5 bytes: item id at 0 to 1, slot at 2 and the chosen
                // amount as a short at 3 to 4, sent as command 30.
                byte[] splitBody = new byte[5];
                GameConnection.writeShort(splitCode, splitBody, 0);
                splitBody[2] = splitItem.slot;
                GameConnection.writeShort(Short.parseShort(this.quantityLabel.lines[0]), splitBody, 3);
                GameScene.packetSender.sendPacketWithBody((short)0, (short)30, (byte)1, splitBody);
                Element2.setActiveRecursive(this.countWindow, false);
                break;
            case 33:
                Item dropItem = (Item)this.detailWindow.tag;
                // Items of quality 3 or higher and kind-0 items go through ItemDropDialog instead
                // of being dropped directly; the detail window closes on both paths.
                if (dropItem.quality >= 3 || dropItem.kind == 0) {
                    ItemDropDialog.show(dropItem);
                    Element2.setActiveRecursive(this.detailWindow, false);
                    return 0;
                }

                short dropCode = dropItem.itemId;
                // The drop body is 3 bytes, item id then slot, sent as command 35.
                byte[] dropBody = new byte[3];
                GameConnection.writeShort(dropCode, dropBody, 0);
                dropBody[2] = dropItem.slot;
                GameScene.packetSender.sendPacketWithBody((short)0, (short)35, (byte)1, dropBody);
                Element2.setActiveRecursive(this.detailWindow, false);
                break;
            case 42:
                // For linked-skill items the tooltip's SceneLoader is created once and only its
                // callback item is swapped on later calls.
                if (this.tooltip.item.linkedSkill == 1) {
                    if (this.tooltip.cache == null) {
                        this.tooltip.cache = new SceneLoader(Engine.sceneLoader, (byte)1, this.tooltip.item);
                    } else {
                        this.tooltip.cache.callback = this.tooltip.item;
                    }

                    this.tooltip.cache.update();
                } else {
                    this.player.useItem(this.tooltip.item);
                    this.tooltip.dismiss();
                }
            }

            return 0;
        }
    }

    /**
     * Returns the item under the grid's active row and column, or null when nothing is selected or
     * the cell is empty.
     */
    private Item getSelectedItem() {
        Item item = null;
        if (this.gameMap.activeRow != -1 && this.gameMap.activeColumn != -1) {
            // Cells are counted row by row: with 5 columns, row 2 and column 1 give index 11.
            int index = this.gameMap.activeRow * this.gameMap.columnsPerRow
                    + this.gameMap.activeColumn;
            MenuItem cell = this.gameMap.getCell(index);
            if (cell.tag != null) {
                item = (Item)cell.tag;
            }
        }

        return item;
    }

    @Override
    public final int getTeamId(Element2 scene) {
        return 0;
    }

    /**
     * Prepares a cell for display, allocating its three frame slots on first use or releasing the
     * old images on reuse, then applies the item's quality, bound badge and count.
     */
    public final void bindCell(MenuItem cell, Item item) {
        // A non-null frameTimers marks a cell that already has all its frame arrays, so those
        // arrays are reused instead of allocated again.
        if (cell.frameTimers != null) {
            for(int i = 0; i < 3; ++i) {
                if (cell.frameImages[i] != null) {
                    ObjLoader.cache.release(cell.frameImages[i]);
                    cell.frameImages[i] = null;
                }
            }

            cell.frameSprites[0] = Engine.backgroundSprite;
            cell.startFrameAnim(
                    0, false);
            cell.frameSprites[2] = Engine.lockSprite;
            cell.frameStates[0] = 7;
            cell.frameStates[1] = 0;
            cell.frameStates[2] = 0;
            cell.frameIndices[0] = 0;
            cell.frameIndices[2] = 0;
            cell.frameIndices[1] = 0;
            cell.value = -1;
        } else {
            cell.frameTimers = new short[3];
            cell.frameSprites = new TileMap[3];
            cell.frameTimes = new long[3];
            cell.frameImages = new CacheEntry[3];
            cell.frameSprites[0] = Engine.backgroundSprite;
            cell.startFrameAnim(0, false);
            cell.frameSprites[2] = Engine.lockSprite;
            cell.frameStates = new byte[3];
            cell.frameStates[0] = 7;
            cell.frameIndices = new byte[3];
            cell.frameIndices[0] = 0;
            cell.frameIndices[2] = 0;
            cell.frameIndices[1] = 0;
            // The cell's sprite is only set when the arrays are first allocated; reused cells keep
            // the one they have.
            cell.sprite = this.gameMap.previousAnim;
            cell.value = -1;
        }

        if (item != null) {
            cell.tag = item;
            if (item.kind != 0 && item.level <= this.player.player.level
                    && (item.jobReq == -1 || item.jobReq == this.player.jobClass)
                    && (item.genderReq == 0 || item.genderReq == this.player.gender)) {
                cell.frameStates[0] = (byte)item.quality;
            } else {
                cell.frameStates[0] = (byte)(item.quality + 8);
            }

            Engine.postRequest(item.iconId, (byte)1, -21, cell, (short)1, (byte)1, (byte)3);
            if (item.bound > 0) {
                cell.frameStates[2] = 1;
            }

            // Single items keep value -1 from the reset above, so no count is drawn.
            if (item.count > 1) {
                cell.setValue(item.count);
            }
        } else {
            cell.frameStates[2] = 0;
        }
    }

    @Override
    public final int getHitChance(Element2 scene, short action) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 scene, short action, int x, int y) {
        return 0;
    }

    @Override
    public final int getDefense(Element2 scene, short action) {
        // Called with a null scene when the player's currencies change; actions 1 and 2 rewrite
        // the gold and silver labels and refresh the window if shown, while action 16 rewrites the
        // token label and returns before any refresh.
        if (scene == null) {
            switch(action) {
            case 1:
                this.primaryStatLabel.lines[0] = String.valueOf(this.player.gold);
                break;
            case 2:
                this.secondaryStatLabel.lines[0] = String.valueOf(this.player.silver);
                break;
            case 16:
                this.tertiaryStatLabel.lines[0] = String.valueOf(this.player.tokens);
                return 0;
            default:
                return 0;
            }

            if (this.mainWindow.visible) {
                this.mainWindow.refresh();
            }
        }

        return 0;
    }

    @Override
    public final int getSpeed(Element2 scene, short action) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel window, short action) {
        // Drops the references to a closed count or detail window, so the next open in case 13 or
        // 15 reloads its layout.
        if (window == this.countWindow) {
            this.countWindow = null;
            this.quantityLabel = null;
            this.nameLabel = null;
        } else if (window == this.detailWindow) {
            this.detailWindow = null;
            this.secondQuantityLabel = null;
            this.secondNameLabel = null;
        }

        return 0;
    }

    @Override
    public final int getCritChance(Element2 scene, short action) {
        return 0;
    }

    /** Brings the cells' usable states up to date once the bag's window is built. */
    final void refresh() { if (this.gameMap != null) this.refreshGridStates(); }

    /**
     * Recomputes the usability shift for every filled cell after the player's level, job or gender
     * may have changed. Frame 3 becomes 11 once the item is unusable, and 11 goes back to 3 when
     * it is usable again; the checks against 8 keep a cell from being shifted twice.
     */
    public final void refreshGridStates() {
        for(int row = 0; row < this.gameMap.rowCount; ++row) {
            for(int col = 0; col < this.gameMap.columnsPerRow; ++col) {
                MenuItem cell = this.gameMap.cells[row][col];
                Item item = (Item)cell.tag;
                if (item != null) {
                    if (item.kind != 0 && item.level <= this.player.player.level
                            && (item.jobReq == -1 || item.jobReq == this.player.jobClass)
                            && (item.genderReq == 0 || item.genderReq == this.player.gender)) {
                        if (cell.frameStates[0] >= 8) {
                            cell.frameStates[0] -= 8;
                        }
                    } else if (cell.frameStates[0] < 8) {
                        cell.frameStates[0] = (byte)(cell.frameStates[0] + 8);
                    }
                }
            }
        }
    }

    @Override
    protected final void onEvent(int arg0, int requestId, int eventType, int arg3, Object payload) {
        switch(eventType) {
        case -31:
            // The pending entry is released before its value is read.
            ObjLoader.cache.releasePending((CacheEntry)payload);
            Object data = ((CacheEntry)payload).value;
            // Ids 0, 1 and 2 line up with the short passed to Engine.postRequest by update(), case
            // 13 and case 15 for the main, count and detail layouts.
            switch(requestId) {
            case 0:
                byte[] mainLayout = (byte[])data;
                this.mainWindow = Engine.sceneLoader.load(mainLayout, 0, (BattleCallback)this);
                this.loadPending = false;
                // The layout's child ids fix the roles: 1 is the grid and 2 to 4 are the gold,
                // silver and token labels.
                this.gameMap = (GridWidget)this.mainWindow.getChild(1);
                this.primaryStatLabel = (TextBlock)this.mainWindow.getChild(2);
                this.secondaryStatLabel = (TextBlock)this.mainWindow.getChild(3);
                this.tertiaryStatLabel = (TextBlock)this.mainWindow.getChild(4);
                Item[] items = this.player.player.items;
                // Registers this panel with the player's data so inventory changes can reach it.
                this.player.player.bagPanel = this;
                this.primaryStatLabel.caption = String.valueOf(this.player.gold);
                this.secondaryStatLabel.caption = String.valueOf(this.player.silver);
                this.tertiaryStatLabel.caption = String.valueOf(this.player.tokens);
                this.gameMap.previousAnim = Engine.defaultAnim;
                this.gameMap.addCells(Engine.listSettings, true);
                int bound = 0;

                // Items fill the cells row by row, with items[columnsPerRow * row + col]; bound
                // stops the loop when the item array is shorter than the grid.
                for(int row = 0; row < this.gameMap.rowCount && bound < items.length; ++row) {
                    for(int col = 0; col < this.gameMap.columnsPerRow && bound < items.length; ++col) {
                        MenuItem cell = this.gameMap.cells[row][col];
                        Item item = items[this.gameMap.columnsPerRow * row + col];
                        this.bindCell(cell, item);
                        ++bound;
                    }
                }

                this.mainWindow.onEvent(0, 0, -5, 0, (Object)null);
                // the tooltips stay above child 12: its y (an element's startY; a cell's is its x)
                this.slotIndex = this.mainWindow.getChild(12).startY;
                // Both column fields and both row fields start at -1, so no cell is selected when
                // the bag first opens.
                this.gameMap.activeColumn = this.gameMap.column2 = -1;
                this.gameMap.activeRow = this.gameMap.cursorRow = -1;
                this.client.showScene(this.mainWindow, true);
                this.player.attachPanel(this.mainWindow);
                break;
            case 1:
                byte[] countLayout = (byte[])data;
                this.countWindow = Engine.sceneLoader.load(countLayout, 0, (BattleCallback)this);
                this.nameLabel = (TextBlock)this.countWindow.getChild(21);
                this.quantityLabel = (TextBlock)this.countWindow.getChild(22);
                if (this.mainWindow != null) {
                    Item selected = this.getSelectedItem();
                    // The count window is shown only if a splittable item is still selected when
                    // its layout arrives; otherwise it is built but not shown.
                    if (selected != null && selected.count != 1) {
                        this.countWindow.tag = selected;
                        this.nameLabel.caption = selected.name;
                        this.quantityLabel.caption = String.valueOf(selected.count / 2);
                        this.countWindow.onEvent(0, 0, -5, 0, (Object)null);
                        this.client.showScene(this.countWindow, true);
                    }
                }
                break;
            case 2:
                byte[] buf = (byte[])data;
                this.detailWindow = Engine.sceneLoader.load(buf, 0, (BattleCallback)this);
                this.secondNameLabel = (TextBlock)this.detailWindow.getChild(31);
                this.secondQuantityLabel = (TextBlock)this.detailWindow.getChild(32);
                if (this.mainWindow != null) {
                    Item selected = this.getSelectedItem();
                    if (selected != null) {
                        this.detailWindow.tag = selected;
                        this.secondNameLabel.caption = selected.name;
                        // The detail count is prefixed with "×", for example "×12".
                        this.secondQuantityLabel.caption = "×" + String.valueOf(selected.count);
                        this.detailWindow.onEvent(0, 0, -5, 0, (Object)null);
                        this.client.showScene(this.detailWindow, true);
                    }
                }
            }
        }

    }

    @Override
    public final byte checkHit(int x, int y, byte mode) {
        return 0;
    }

    @Override
    public final int getLength(int index) {
        return 0;
    }

    @Override
    protected final byte update() {
        // loadPending blocks repeated layout requests until the main layout arrives in onEvent.
        // Each later call clears the selection, then raises the window if it is visible or shows it
        // with refreshed states if not.
        synchronized(this) {
            if (!this.loadPending) {
                if (this.mainWindow == null) {
                    this.loadPending = true;
                    Engine.postRequest(98, (byte)2, -31, this, (short)0, (byte)1, (byte)3);
                } else {
                    this.selectedItem = null;
                    // Clearing the active cell's flags and every selection index makes the next
                    // tap on any cell count as a first tap.
                    if (this.gameMap.activeCells[0] != null) {
                        this.gameMap.activeCells[0].flags = 0;
                        this.gameMap.activeCells[0] = null;
                        this.gameMap.activeColumn = this.gameMap.column2 = -1;
                        this.gameMap.activeRow = this.gameMap.cursorRow = -1;
                    }

                    if (this.mainWindow.visible) {
                        this.client.moveSpriteToList(this.mainWindow);
                    } else {
                        Element2.setActiveRecursive(this.mainWindow, true);
                        this.refreshGridStates();
                        this.client.showScene(this.mainWindow, true);
                    }
                }
            }

            return 0;
        }
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int layer) {
        return false;
    }

    @Override
    public final void release() {
    }
}
