/*
 * Runs a schedule screen with four rule tables and one item table, filled from two stored byte
 * blocks. ensureInstance creates the shared instance, reloads both blocks and sends their first
 * bytes, and update requests the screen layout. onEvent then finds the widgets and calls
 * rebuildTables. loadScheduleA receives fresh blocks, saves them and rebuilds the tables once the
 * layout is loaded. updateItemStates and updateRuleStates then rewrite single cells, getStatValue
 * sends a request for the selected row, and getSlotValue drops the widgets so that the next update
 * loads the layout again.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ScheduleController extends Element implements BattleCallback {
    /**
     * Shared instance, created only by ensureInstance.
     */
    public static ScheduleController instance;

    /**
     * First call builds the instance from stored blocks 0 and 1 and sends their first bytes. Every
     * call then runs update, which posts the layout request when no layout exists and none is
     * pending.
     */
    public static void ensureInstance() {
        if (instance == null) {
            instance = new ScheduleController();
            instance.ready = false;

            // Load the stored rule block (0) and item block (1)
            instance.ruleBlockA = Engine.loadBlock(0, Engine.BLOCK_TYPE, new ActorNode());
            instance.ruleBlockB = Engine.loadBlock(1, Engine.BLOCK_TYPE, new ActorNode());

            // Stay 0 when a block was never stored.
            byte requestA = 0;
            byte requestB = 0;
            if (instance.ruleBlockA != null) {
                requestA = instance.ruleBlockA[0];
            } else {
                // A two-byte placeholder has a zero count at index 1, so rebuildTables parses no
                // rules from it.
                instance.ruleBlockA = new byte[2];
            }
            if (instance.ruleBlockB != null) {
                requestB = instance.ruleBlockB[0];
            } else {
                instance.ruleBlockB = new byte[2];
            }
            GameScene.packetSender.sendTwoBytes(requestA, requestB);
            instance.pendingLoad = false;
        }
        instance.update();
    }

    /**
     * Number of item rows, taken from byte 1 of the item block.
     */
    short itemCount;

    /**
     * Rule count per type 0 to 3, used to size the four rule tables.
     */
    short[] countByType;

    /**
     * Copy of the player's level, refreshed by update and compared with each rule's fromHour and
     * toHour range.
     */
    short currentTime;

    /**
     * Slot ids of the items in block order, so rows follow the order items were received.
     */
    short[] itemIds;

    /**
     * Items indexed by their left value, which is also the slot id used by updateItemStates.
     */
    LayoutData[] items = null;

    GridWidget tableFour;

    GridWidget tableItems;

    GridWidget tableOne;

    GridWidget tableThree;

    GridWidget tableTwo;

    /**
     * Reads two blocks in a row and keeps each as three header bytes followed by its data, in the
     * layout ensureInstance and rebuildTables read. A block is saved to storage only when its
     * count byte is positive, so a zero count leaves the stored copy as it was.
     */
    public void loadScheduleA(byte[] packet) {
        // Each block: three header bytes, a 2-byte data length, then the data
        if (!fits(packet, 0, 9)) {
            return;
        }
        byte startByte = packet[4];
        byte typeCount = packet[5];
        byte entryCount = packet[6];
        short length = GameConnection.readShort(packet, 7);
        // Covers block A's data plus block B's 5 header bytes. For example, length 20 puts A's
        // data at 9..28 and B's header at 29..33, so this check needs 25 bytes from 9.
        if (!fits(packet, 9, length + 5)) {
            return;
        }

        if (typeCount > 0) {
            this.ruleBlockA = new byte[length + 3];
            this.ruleBlockA[0] = startByte;
            this.ruleBlockA[1] = typeCount;
            this.ruleBlockA[2] = entryCount;
            System.arraycopy(packet, 9, this.ruleBlockA, 3, length);
            Engine.storeBlock(0, this.ruleBlockA);
        }

        // Block B's header starts right after block A's data.
        int offset = length + 9;
        startByte = packet[offset];
        offset++;
        typeCount = packet[offset];
        offset++;
        entryCount = packet[offset];
        offset++;

        length = GameConnection.readShort(packet, offset);
        offset += 2;
        if (!fits(packet, offset, length)) {
            return;
        }

        if (typeCount > 0) {
            this.ruleBlockB = new byte[length + 3];
            this.ruleBlockB[0] = startByte;
            this.ruleBlockB[1] = typeCount;
            this.ruleBlockB[2] = entryCount;
            // The row count is updated here as well, but tables are rebuilt only below and only
            // while a layout exists.
            this.itemCount = typeCount;
            System.arraycopy(packet, offset, this.ruleBlockB, 3, length);
            Engine.storeBlock(1, this.ruleBlockB);
        }

        // Marks the blocks as usable, so rebuildTables will run from now on.
        this.ready = true;
        if (this.session != null && this.session.releaseFlag != 1) {
            rebuildTables();
        }
    }

    private static boolean fits(byte[] data, int offset, int length) {
        return data != null && offset >= 0 && length >= 0 && offset + length <= data.length;
    }

    /**
     * Each entry is 8 bytes: a 2-byte slot id, then second, minute, hour, day, month and status.
     * The count comes from the packet length less 4, so a 20-byte packet gives 2 entries. Relies
     * on rebuildTables having filled tableItems and set each item's row.
     */
    public void updateItemStates(byte[] packet, int offset) {
        int count = (packet.length - 4) / 8;
        for (int idx = 0; idx < count; ++idx) {
            short slotId = GameConnection.readShort(packet, offset);
            offset += 2;
            byte sec = packet[offset++];
            byte min = packet[offset++];
            byte hour = packet[offset++];
            byte day = packet[offset++];
            int month = packet[offset++];
            byte status = packet[offset++];
            // Unknown slots are skipped, but their 8 bytes have already been read, so the next
            // entry stays aligned.
            if (items == null || slotId < 0 || slotId >= items.length || items[slotId] == null) {
                continue;
            }
            items[slotId].status = status;
            // Month is stored one higher than received, the same as rebuildTables does, and the
            // displayed value is raised by one too.
            items[slotId].month = (byte) (month + 1);
            items[slotId].day = day;
            items[slotId].hour = hour;
            items[slotId].minute = min;
            items[slotId].second = sec;
            if (status == 0) {
                // height holds the item's table row, set in rebuildTables.
                tableItems.cells[items[slotId].height][3].text = "\u5df2\u51fa\u73b0";
            } else {
                tableItems.cells[items[slotId].height][3].text = new StringBuilder(String.format("%02d-", ++month))
                        .append(String.format("%02d ", day)).append(String.format("%02d:", hour))
                        .append(String.format("%02d:", min)).append(String.format("%02d", sec)).toString();
            }
        }
        // Hidden after any state packet, including an empty one.
        clock.visible = false;
    }

    /**
     * Entries are 2 bytes each, a rule id and a state, and the count is the packet length less 4,
     * halved.
     */
    public void updateRuleStates(byte[] packet, int offset) {
        int count = (packet.length - 4) / 2;
        for (int idx = 0; idx < count; ++idx) {
            byte ruleId = packet[offset++];
            byte state = packet[offset++];
            if (rules == null || ruleId < 0 || ruleId >= rules.length || rules[ruleId] == null) {
                continue;
            }
            rules[ruleId].state = state;
            // Rules with limit 0 keep the fixed text that fillRuleRow gave them.
            if (rules[ruleId].limit != 0) {
                MenuItem cell = null;
                // Type picks the table the same way rebuildTables does, and index is the row
                // fillRuleRow recorded in that table.
                switch (rules[ruleId].type) {
                    case 0:
                        cell = tableOne.cells[rules[ruleId].index][3];
                        break;
                    case 1:
                        cell = tableTwo.cells[rules[ruleId].index][3];
                        break;
                    case 2:
                        cell = tableFour.cells[rules[ruleId].index][3];
                        break;
                    case 3:
                        cell = tableThree.cells[rules[ruleId].index][3];
                        break;
                }
                // Shows remaining over limit: limit 5 and state 2 give "3/5".
                cell.text = new StringBuilder().append(rules[ruleId].limit - state).append("/")
                        .append(rules[ruleId].limit).toString();
                // When none remain, both colours of the cell change.
                if (rules[ruleId].limit == state) {
                    cell.inactiveColor = -4194304;
                    cell.activeColor = -4194304;
                }
            }
        }
    }

    /**
     * Set while a layout request is outstanding, so update posts only one.
     */
    boolean pendingLoad;

    /**
     * False until loadScheduleA succeeds; rebuildTables does nothing before that.
     */
    boolean ready;

    /**
     * Rule block in stored form: start byte, rule count, array size, then the records. Set to null
     * after it has been parsed.
     */
    byte[] ruleBlockA;

    byte[] ruleBlockB;

    /**
     * Rule ids in block order, which decides row order within each table.
     */
    byte[] ruleIds;

    /**
     * Rules indexed by id. Once set, rebuildTables reuses them instead of parsing again.
     */
    ScheduleRule[] rules = null;

    /**
     * Loaded layout, or null when none is loaded or after getSlotValue.
     */
    ScrollMenu session;

    /**
     * Index 0 is empty so that weekday values 1 to 7 map directly.
     */
    public static final String[] weekNames = new String[] { "", "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

    AnimSprite clock;

    /**
     * Parses both blocks the first time, then sizes the tables and fills every row. Both blocks
     * need at least two bytes, which ensureInstance guarantees. rules and items are sized by
     * header byte 2 and indexed by the id in each record, so every id must be below that size.
     */
    private void rebuildTables() {
        if (!ready) {
            return;
        }
        int slotGroupCount = 4;
        // A rule block with no rules leaves rules null, so it is parsed again on the next call.
        if (rules == null) {
            byte ruleCount = ruleBlockA[1];
            ruleIds = new byte[ruleCount];
            countByType = new short[slotGroupCount];
            if (ruleCount > 0) {
                rules = new ScheduleRule[ruleBlockA[2]];
                int offset = 3;
                for (int idx = 0; idx < ruleCount; ++idx) {
                    ScheduleRule rule = new ScheduleRule();
                    rule.id = ruleBlockA[offset++];
                    rule.startMonth = ruleBlockA[offset++];
                    rule.startDay = ruleBlockA[offset++];
                    rule.weight = ruleBlockA[offset++];
                    rule.type = ruleBlockA[offset++];
                    rule.state = ruleBlockA[offset++];
                    rule.mode = ruleBlockA[offset++];
                    rule.weekday = ruleBlockA[offset++];
                    // Six 2-byte values follow the eight single-byte fields.
                    rule.startTime = GameConnection.readShort(ruleBlockA, offset);
                    offset += 2;
                    rule.fromHour = GameConnection.readShort(ruleBlockA, offset);
                    offset += 2;
                    rule.toHour = GameConnection.readShort(ruleBlockA, offset);
                    offset += 2;
                    rule.limit = GameConnection.readShort(ruleBlockA, offset);
                    offset += 2;
                    rule.startHm = GameConnection.readShort(ruleBlockA, offset);
                    offset += 2;
                    rule.endHm = GameConnection.readShort(ruleBlockA, offset);
                    offset += 2;
                    // Each string moves the cursor by two bytes per character plus two.
                    rule.title = GameConnection.readUnicodeString(ruleBlockA, offset);
                    offset += rule.title.length() * 2 + 2;
                    rule.subtitle = GameConnection.readUnicodeString(ruleBlockA, offset);
                    offset += rule.subtitle.length() * 2 + 2;
                    rule.note = GameConnection.readUnicodeString(ruleBlockA, offset);
                    offset += rule.note.length() * 2 + 2;
                    rule.extra = GameConnection.readUnicodeString(ruleBlockA, offset);
                    offset += rule.extra.length() * 2 + 2;
                    rules[rule.id] = rule;
                    // The state from the block is replaced with -1 until updateRuleStates gives a
                    // real state.
                    rules[rule.id].state = -1;
                    ruleIds[idx] = rule.id;
                    // Relies on type being 0 to 3, the size of countByType.
                    countByType[rule.type]++;
                }
                // Dropping the raw block means later calls use rules and do not parse again.
                ruleBlockA = null;
            }
            byte typeCount = ruleBlockB[1];
            itemCount = typeCount;
            if (typeCount > 0) {
                items = new LayoutData[ruleBlockB[2]];
                itemIds = new short[typeCount];
                int offset = 3;
                for (int idx = 0; idx < typeCount; ++idx) {
                    LayoutData item = new LayoutData();
                    item.second = ruleBlockB[offset++];
                    item.minute = ruleBlockB[offset++];
                    item.hour = ruleBlockB[offset++];
                    item.day = ruleBlockB[offset++];
                    // Month is raised by one, as in updateItemStates.
                    item.month = (byte) (ruleBlockB[offset++] + 1);
                    item.status = ruleBlockB[offset++];
                    offset += 2;
                    // The status just read is overwritten, so every item starts at 0 and shows
                    // "----" until updateItemStates gives it a status.
                    item.status = 0;
                    item.left = GameConnection.readShort(ruleBlockB, offset);
                    offset += 2;
                    item.top = GameConnection.readShort(ruleBlockB, offset);
                    offset += 2;
                    item.width = GameConnection.readShort(ruleBlockB, offset);
                    offset += 2;
                    item.colorIndex = ruleBlockB[offset++];
                    item.levelValue = ruleBlockB[offset++];
                    item.caption = GameConnection.readUnicodeString(ruleBlockB, offset);
                    offset += item.caption.length() * 2 + 2;
                    item.hint = GameConnection.readUnicodeString(ruleBlockB, offset);
                    offset += item.hint.length() * 2 + 2;
                    item.label = GameConnection.readUnicodeString(ruleBlockB, offset);
                    offset += item.label.length() * 2 + 2;
                    item.tooltip = GameConnection.readUnicodeString(ruleBlockB, offset);
                    offset += item.tooltip.length() * 2 + 2;
                    // left doubles as the slot id used by updateItemStates and getStatValue.
                    items[item.left] = item;
                    itemIds[idx] = item.left;
                }
            }
        }
        // Type 2 fills tableFour and type 3 fills tableThree. updateRuleStates uses the same
        // mapping.
        tableOne.addCellCount(countByType[0]);
        tableTwo.addCellCount(countByType[1]);
        tableFour.addCellCount(countByType[2]);
        tableThree.addCellCount(countByType[3]);
        // Next free row per table. Types 0, 1, 0 put the rules in rows 0 and 1 of tableOne and row
        // 0 of tableTwo.
        short[] groupCursors = new short[slotGroupCount];
        for (int idx = 0; idx < ruleIds.length; ++idx) {
            byte id = ruleIds[idx];
            switch (rules[id].type) {
                case 0:
                    fillRuleRow(tableOne, rules[id], groupCursors[0]++);
                    break;
                case 1:
                    fillRuleRow(tableTwo, rules[id], groupCursors[1]++);
                    break;
                case 2:
                    fillRuleRow(tableFour, rules[id], groupCursors[2]++);
                    break;
                case 3:
                    fillRuleRow(tableThree, rules[id], groupCursors[3]++);
                    break;
            }
        }
        tableItems.addCellCount(itemCount);
        int cursor = 0;
        for (int idx = 0; itemIds != null && idx < itemIds.length; ++idx) {
            LayoutData item = items[itemIds[idx]];
            MenuItem[] row = tableItems.cells[cursor];
            row[0].text = item.caption;
            row[0].activeColor = row[0].inactiveColor = GameConstants.colorPalette[item.colorIndex];
            int fill;
            // Items more than 15 away from the player's value are greyed out
            if (Math.abs(item.levelValue - GameScene.mapRenderer.player.level) > 15) {
                fill = -4144960;
            } else {
                fill = -16728064;
                // Only underlined rows send a request when selected in getStatValue. With player
                // level 40, an item at level 60 differs by 20 and is neither coloured as in range
                // nor underlined.
                row[0].underlined = true;
            }
            row[1].text = String.valueOf(item.levelValue);
            row[1].activeColor = row[1].inactiveColor = fill;
            row[2].text = item.hint;
            row[2].activeColor = row[2].inactiveColor = fill;
            // Keeps the row so updateItemStates can find this item's time cell.
            item.height = (short) cursor++;
            if (item.status == 0) {
                row[3].text = "----";
            } else {
                row[3].text = new StringBuilder(String.format("%02d-", item.month))
                        .append(String.format("%02d ", item.day)).append(String.format("%02d:", item.hour))
                        .append(String.format("%02d:", item.minute)).append(String.format("%02d", item.second))
                        .toString();
            }
            row[3].activeColor = row[3].inactiveColor = fill;
            row[4].text = item.tooltip;
            row[4].activeColor = row[4].inactiveColor = fill;
            row[5].text = item.label;
            row[5].activeColor = row[5].inactiveColor = fill;
            row[0].tag = item;
        }
        GameScene.packetSender.sendCommand011e();
    }

    /**
     * Writes one rule into seven cells of the given row, colours the row by whether currentTime
     * falls within fromHour to toHour, and records the row in rule.index for updateRuleStates.
     */
    private void fillRuleRow(GridWidget panel, ScheduleRule rule, int row) {
        MenuItem[] cells = panel.cells[row];
        cells[0].text = rule.title;
        cells[1].text = rule.subtitle;
        // For example "30-50" for fromHour 30 and toHour 50.
        cells[2].text = new StringBuilder().append(rule.fromHour).append("-").append(rule.toHour).toString();
        if (rule.limit == 0) {
            cells[3].text = "不限";
        } else {
            // A placeholder until updateRuleStates gives the remaining count.
            cells[3].text = "-/" + rule.limit;
        }
        cells[4].text = String.valueOf(rule.weight);
        // startHm 0 shows a fixed text in place of a time window.
        if (rule.startHm == 0) {
            cells[5].text = "全天";
        } else {
            switch (rule.mode) {
                case 0:
                    // Times are packed with the hour in the high byte and the minute in the low
                    // byte: startHm 0x081E and endHm 0x0A00 show "08:30-10:00".
                    cells[5].text = new StringBuilder(String.format("%02d:", rule.startHm >> 8 & 0xFF))
                            .append(String.format("%02d-", rule.startHm & 0xFF))
                            .append(String.format("%02d:", rule.endHm >> 8 & 0xFF))
                            .append(String.format("%02d", rule.endHm & 0xFF)).toString();
                    break;
                case 1:
                    // Mode 1 puts the week name before the time window.
                    cells[5].text = new StringBuilder(weekNames[rule.weekday])
                            .append(String.format("%02d:", rule.startHm >> 8 & 0xFF))
                            .append(String.format("%02d-", rule.startHm & 0xFF))
                            .append(String.format("%02d:", rule.endHm >> 8 & 0xFF))
                            .append(String.format("%02d", rule.endHm & 0xFF)).toString();
                    break;
                case 2:
                    // Mode 2 prints weekday as a two-digit number followed by a fixed character,
                    // then the time window.
                    cells[5].text = new StringBuilder(String.format("%02d日%02d:", rule.weekday, rule.startHm >> 8 & 0xFF))
                            .append(String.format("%02d-", rule.startHm & 0xFF))
                            .append(String.format("%02d:", rule.endHm >> 8 & 0xFF))
                            .append(String.format("%02d", rule.endHm & 0xFF)).toString();
                    break;
            }
        }
        cells[6].text = rule.note;
        cells[0].tag = rule;
        // With range 30 to 50, a currentTime of 45 gives the in-range colour and an underline, and
        // 51 gives the other colour.
        if (currentTime < rule.fromHour || currentTime > rule.toHour) {
            for (int idx = 0; idx < 7; idx++) {
                cells[idx].activeColor = -4144960;
                cells[idx].inactiveColor = -4144960;
            }
        } else {
            cells[0].underlined = true;
            for (int idx = 0; idx < 7; idx++) {
                cells[idx].activeColor = -16728064;
                cells[idx].inactiveColor = -16728064;
            }
        }
        rule.index = (short) row;
    }

    /**
     * Clears the layout and all widget references. pendingLoad is already false, so the next
     * update requests the layout again.
     */
    @Override
    public int getSlotValue(Panel loader, short value) {
        session = null;
        clock = null;
        tableOne = null;
        tableItems = null;
        tableThree = null;
        tableTwo = null;
        tableFour = null;
        return 0;
    }

    @Override
    public int getStatValue(Element2 scene, short value) {
        // Events from the layout itself, and any type other than -59, are ignored.
        if (scene != session && scene.type == -59) {
            switch (session.selectedIndex) {
                case 0:
                case 2:
                case 3:
                case 4:
                    if (((GridWidget) scene).activeCells[0] != null
                            && ((GridWidget) scene).activeCells[0].underlined) {
                        // Tabs 0, 2, 3 and 4 hold rule tables and send the selected rule's id
                        // under code 113.
                        byte[] payload = { ((ScheduleRule) ((GridWidget) scene).activeCells[0].tag).id };
                        GameScene.packetSender.sendPacketWithBody((short) 0, (short) 113, (byte) 1, payload);
                    }
                    break;
                case 1:
                    if (((GridWidget) scene).activeCells[0] != null
                            && ((GridWidget) scene).activeCells[0].underlined) {
                        // Tab 1 holds the item table and sends the item's left value under code
                        // 114.
                        byte[] payload = { (byte) ((LayoutData) ((GridWidget) scene).activeCells[0].tag).left };
                        GameScene.packetSender.sendPacketWithBody((short) 0, (short) 114, (byte) 1, payload);
                    }
                    break;
            }
        }
        return 0;
    }

    @Override
    public int getTeamId(Element2 scene) {
        return 0;
    }

    @Override
    public int getHitChance(Element2 scene, short value) {
        return 0;
    }

    @Override
    public int getDamageRange(Element2 scene, short value, int first, int second) {
        return 0;
    }

    @Override
    public int getDefense(Element2 scene, short value) {
        return 0;
    }

    @Override
    public int getSpeed(Element2 scene, short value) {
        return 0;
    }

    @Override
    public int getCritChance(Element2 scene, short value) {
        return 0;
    }

    /**
     * Handles only event -31, the reply to the request posted by update, whose payload is a cache
     * entry holding the layout bytes.
     */
    @Override
    protected void onEvent(final int firstArg, final int secondArg, final int eventId, final int fourthArg,
            final Object payload) {
        switch (eventId) {
            case -31:
                ObjLoader.cache.releasePending((CacheEntry) payload);
                byte[] packet = (byte[]) ((CacheEntry) payload).value;
                session = (ScrollMenu) Engine.sceneLoader.parseSprite(packet, 0, this);
                pendingLoad = false;
                clock = (AnimSprite) session.findById(105);
                // Each table is item 1 of its container. Walking back from topItems through prev
                // gives tableOne, tableItems, tableThree, tableTwo, then tableFour.
                ScrollContainer mainPanel = (ScrollContainer) session.topItems;
                tableOne = (GridWidget) mainPanel.findItemById(1);
                mainPanel = (ScrollContainer) mainPanel.prev;
                tableItems = (GridWidget) mainPanel.findItemById(1);
                mainPanel = (ScrollContainer) mainPanel.prev;
                tableThree = (GridWidget) mainPanel.findItemById(1);
                mainPanel = (ScrollContainer) mainPanel.prev;
                tableTwo = (GridWidget) mainPanel.findItemById(1);
                tableFour = (GridWidget) ((ScrollContainer) mainPanel.prev).findItemById(1);
                session.onEvent(0, 0, -5, 0, null);
                // The tables must be assigned first. If loadScheduleA has not yet run, this
                // returns at once and loadScheduleA fills them later.
                rebuildTables();
                Engine.sceneLoader.showScene(session, true);
                session.selectItem(0);
                break;
        }
    }

    @Override
    public byte checkHit(int first, int second, byte flag) {
        return 0;
    }

    @Override
    public int getLength(int value) {
        return 0;
    }

    /**
     * Refreshes currentTime, then either requests the layout once or hands the loaded layout to
     * the scene loader again.
     */
    @Override
    protected byte update() {
        currentTime = GameScene.mapRenderer.player.level;
        if (session == null) {
            // pendingLoad stops a second request while one is in flight. onEvent clears it when
            // the layout arrives.
            if (!pendingLoad) {
                pendingLoad = true;
                Engine.postEvent(89, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
            }
        } else {
            Engine.sceneLoader.moveSpriteToList(session);
        }
        return 0;
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean draw(final Canvas c, final Paint p, final int y) {
        return false;
    }

    @Override
    public void release() {
    }
}
