/*
 * Applies incoming server packets for one player: each handler reads a byte array at fixed offsets
 * through GameConnection and updates quest markers, the bag, experience and stat displays, chat,
 * shop and auction grids, or an item tooltip. Quest entries live in two singly linked TextNode
 * lists: positiveHead holds entries with status above zero and negativeHead holds the rest.
 * insertEntity keeps both ordered and pushes each marker to the scene through setNpcState. Bag
 * changes in items re-run refreshEntityVisibility, which checks quest item requirements through
 * countItemsById. Chat lines, whether built here or received, pass through dispatchPacket, which
 * ends at the ChatScene sender. The bag methods need items to be non-null, and addSingleEntity and
 * updateEntityState use uiRefresher, which loadEntityList fills in when it is null.
 */
package com.SybeNex.ui;

import android.util.Log;

public final class PacketHandler {
    /**
     * Head of the quest list whose entries have status above zero, ordered by insertEntity;
     * refreshEntityVisibility walks only this list.
     */
    TextNode positiveHead;
    /**
     * Head of the quest list whose entries have status zero or below, ordered by the same rule as
     * positiveHead.
     */
    TextNode negativeHead;
    byte state;
    /**
     * When nonzero, applyBagSlots shows no gain notice for this item id; when the item arrives it
     * clears this value and opens CraftingScreen with pendingSlot.
     */
    short pendingItemId;
    byte pendingSlot;
    /**
     * Drives tooltip placement in buildItemTooltip: 1 puts the panel at the right edge and
     * advances to 2, and 2 puts it one panel width further left and returns to 0.
     */
    byte tradeStep;
    public Player gameContext;
    /**
     * posX, posY, posZ and posW keep the last values from the own-player case of
     * updateEntityPosition, so the next packet can show growth in posX and posW as floating
     * numbers.
     */
    int posX;
    int posY;
    int posZ;
    int posW;
    /**
     * targetY and targetW keep the values last passed to the first target panel's setStats by
     * updateEntityPosition and updatePlayerState.
     */
    int targetY;
    int targetW;
    ItemPanel bagPanel;
    /**
     * Gain-notice panel, created on first use by applyBagSlots and reused afterwards.
     */
    ItemSlotPanel effectPanel;
    GameTable gameTable;
    /**
     * Used as an index into ExpTables.expTable and compared with item level requirements in
     * tooltips.
     */
    public short level;
    /**
     * exp and expToNext are set together by updateExpBar; handleExpPacket compares them after
     * calling it.
     */
    long exp;
    long expToNext;
    ChatScene2 writeBuffer;
    ChatScene sender;
    /**
     * Cached from the scene toolbar by loadEntityList, then called without a null check by
     * addSingleEntity and updateEntityState.
     */
    BattleFieldPage uiRefresher;
    /**
     * Bag slots indexed by slot number, with null meaning an empty slot; every bag method walks or
     * indexes this array and checks bounds with isValidSlot.
     */
    Item[] items;
    /**
     * Only index 4 is used here, where updateEntityPosition stores the own player's stat values.
     */
    StatusRecord[] panels;

    /**
     * Starts with both quest lists empty and the step fields at zero, and wraps a fresh ChatScene2
     * in the ChatScene that every chat path appends to.
     */
    public PacketHandler(Player player) {
        this.gameContext = player;
        this.state = 0;
        this.pendingItemId = 0;
        this.pendingSlot = 0;
        this.tradeStep = 0;
        this.writeBuffer = new ChatScene2();
        this.sender = new ChatScene(this.writeBuffer);
        GuildPanel.ensureInstance();
    }

    /**
     * Packet layout: gain as an int at byte 4, new total as a long at byte 8, and a kind byte at
     * byte 16; only kind 1 is handled, and other kinds change nothing.
     */
    public final void handleExpPacket(byte[] pkt) {
        int expGain = GameConnection.readInt(pkt, 4);
        long totalExp = GameConnection.readLong(pkt, 8);
        switch (pkt[16]) {
            case 1:
                this.sendChatMessage("\u7ecf\u9a8c " + expGain, 0);
                // This must run before the check below, because updateExpBar sets exp and
                // expToNext from the new total.
                this.updateExpBar(totalExp);
                if (!Engine.locked) {
                    // The floating gain number is skipped while Engine.locked is set, but the chat
                    // line and the bar still update.
                    new NumberSprite(this.gameContext.world, this.gameContext, this.gameContext.world.badgeIcon, expGain, (short)0);
                }
                // The battle bar is told only when exp has reached expToNext and level is at least
                // 50; for example, level 50 with exp equal to expToNext passes, and level 49 does
                // not.
                if (this.exp < this.expToNext || this.level < 50) break;
                this.gameContext.battle.updateExpBar(this.exp);
                break;
        }
    }

    /**
     * Returns true only if the bag holds at least requiredCounts[i] of every requiredItems[i],
     * summed over all stacks; with empty arrays it returns true. The arrays are null when
     * requirementCount is zero, so callers must check that count first.
     */
    private boolean meetsRequirements(TextNode node) {
        for (int i = 0; i < node.requiredItems.length; ++i) {
            if (this.countItemsById(node.requiredItems[i]) >= node.requiredCounts[i]) continue;
            return false;
        }
        return true;
    }

    /**
     * Pushes the marker of every node on the player's current map to the scene, walking the
     * positive list and then the negative one.
     */
    public final void updateEntities() {
        TextNode node = this.positiveHead;
        while (node != null) {
            if (node.mapId == this.gameContext.mapId) {
                GameScene.game.setNpcState(node.npcId, node.status, node.markType);
            }
            // A node linked to itself would make this loop spin forever, so the walk stops there;
            // with Engine.debugLoop set, the case is also reported to chat and the log. Only a
            // node that points to itself is detected this way.
            if (node == node.next) {
                if (!Engine.debugLoop) break;
                this.sendChatMessage("**********\u4efb\u52a1\u9047\u5230\u6b7b\u5faa\u73af--\u8bf7\u62a5\u544a***********", 0);
                Log.e("SetAllNpcState", "**********SetAllNpcState -die loop***********");
                break;
            }
            node = node.next;
        }
        node = this.negativeHead;
        while (node != null) {
            if (node.mapId == this.gameContext.mapId) {
                GameScene.game.setNpcState(node.npcId, node.status, node.markType);
            }
            if (node == node.next) {
                if (!Engine.debugLoop) break;
                Log.e("SetAllNpcState", "**********SetAllNpcState -die loop2***********");
                break;
            }
            node = node.next;
        }
    }

    /**
     * Walks only the positive list and drops any quest whose stored status no longer agrees with
     * the bag contents.
     */
    private void refreshEntityVisibility() {
        TextNode node = this.positiveHead;
        while (node != null) {
            // Nodes with no requirements are skipped because their arrays are null; otherwise a
            // node at status 2 whose items are no longer all held, or a node at status 1 whose
            // items are now all held, is passed by questId to packetSender.remove.
            if (node.requirementCount != 0 && ((node.status == 2 && !this.meetsRequirements(node)) || (node.status == 1 && this.meetsRequirements(node)))) {
                GameScene.packetSender.remove(node.questId);
            }
            node = node.next;
        }
    }

    /**
     * Replaces both lists with the entries in the packet. Layout: a count short at byte 4, then
     * for each entry a string, questId, mapId and npcId shorts, status, markType and category
     * bytes, an unsigned sortKey byte, a requirementCount byte, and that many pairs of item-id and
     * count shorts.
     */
    public final void loadEntityList(byte[] data) {
        this.positiveHead = null;
        this.negativeHead = null;
        short entityCount = GameConnection.readShort(data, 4);
        short pos = 6;
        for (int i = 0; i < entityCount; ++i) {
            TextNode node = new TextNode();
            node.text = GameConnection.readString(data, pos);
            // A string takes two bytes per char plus two more, so text "ab" at byte 6 puts questId
            // at 12, mapId at 14, npcId at 16, status at 18, and requirementCount at 22, with the
            // first requirement pair starting at 23.
            node.questId = GameConnection.readShort(data, pos = (short)(pos + node.text.length() * 2 + 2));
            node.mapId = GameConnection.readShort(data, pos = (short)(pos + 2));
            node.npcId = GameConnection.readShort(data, pos = (short)(pos + 2));
            node.status = data[pos = (short)(pos + 2)];
            node.markType = data[pos = (short)(pos + 1)];
            node.category = data[pos = (short)(pos + 1)];
            node.sortKey = GameConnection.readUByte(data, pos = (short)(pos + 1));
            node.requirementCount = data[pos = (short)(pos + 1)];
            pos = (short)(pos + 1);
            // The requirement arrays are allocated only for a positive count, so entries without
            // requirements keep null arrays.
            if (node.requirementCount > 0) {
                node.requiredItems = new short[node.requirementCount];
                node.requiredCounts = new short[node.requirementCount];
                for (int j = 0; j < node.requirementCount; ++j) {
                    node.requiredItems[j] = GameConnection.readShort(data, pos);
                    node.requiredCounts[j] = GameConnection.readShort(data, pos = (short)(pos + 2));
                    pos = (short)(pos + 2);
                }
            }
            // insertEntity also shows the marker when the entry is on the current map, so markers
            // update while the list is built.
            this.insertEntity(node);
        }
        this.gameContext.battle.refresh();
        // The toolbar is looked up once and cached; later handlers reuse it without checking it.
        if (this.uiRefresher == null) {
            this.uiRefresher = Engine.sceneLoader.controller.toolbar;
        }
        this.uiRefresher.refreshUnits();
    }

    /**
     * Adds one entry from a fixed layout: text at byte 4, questId at 22 whatever the text length,
     * mapId 24, npcId 26, status 28, markType 29, category 30, sortKey 31, extra 32,
     * requirementCount 33, and requirement pairs from 34.
     */
    public final void addSingleEntity(byte[] data) {
        TextNode node = new TextNode();
        node.text = GameConnection.readString(data, 4);
        node.questId = GameConnection.readShort(data, 22);
        node.mapId = GameConnection.readShort(data, 24);
        node.npcId = GameConnection.readShort(data, 26);
        node.status = data[28];
        node.markType = data[29];
        node.category = data[30];
        node.sortKey = GameConnection.readUByte(data, 31);
        node.extra = data[32];
        short pos = 34;
        node.requirementCount = data[33];
        if (node.requirementCount > 0) {
            node.requiredItems = new short[node.requirementCount];
            node.requiredCounts = new short[node.requirementCount];
            for (int i = 0; i < node.requirementCount; ++i) {
                node.requiredItems[i] = GameConnection.readShort(data, pos);
                node.requiredCounts[i] = GameConnection.readShort(data, pos = (short)(pos + 2));
                pos = (short)(pos + 2);
            }
        }
        this.insertEntity(node);
        // Visibility is rechecked only when the new entry has a positive status and item
        // requirements, because refreshEntityVisibility acts on nothing else.
        if (node.status > 0 && node.requirementCount > 0) {
            this.refreshEntityVisibility();
        }
        this.gameContext.battle.refresh();
        this.uiRefresher.refreshUnits();
    }

    /**
     * Layout: questId short at byte 4, new mapId at 6, new npcId at 8, new state byte at 10, a
     * list byte at 11 (0 picks the negative list, anything else the positive one), and a notify
     * byte at 12.
     */
    public final void updateEntityState(byte[] data) {
        TextNode node;
        short entityId = GameConnection.readShort(data, 4);
        short mapId = GameConnection.readShort(data, 6);
        short targetNpc = GameConnection.readShort(data, 8);
        byte state = data[10];
        byte entityType = data[11];
        byte notify = data[12];
        // With notify set to 1, states 1 and 3 each play a different fixed TimedEffect on the
        // player's role; other states play nothing.
        if (notify == 1) {
            if (state == 1) {
                Engine.spawnItem(this.gameContext.world.roleId, new TimedEffect(null, 0, 0, (short)4412, (short)0, (short)0, (short)0, (short)30, (byte)3, (byte)1, (byte)0, (byte)0), 0);
            } else if (state == 3) {
                Engine.spawnItem(this.gameContext.world.roleId, new TimedEffect(null, 0, 0, (short)4413, (short)0, (short)0, (short)0, (short)30, (byte)3, (byte)1, (byte)0, (byte)0), 0);
            }
        }
        // The variable list starts at the chosen head; in the status branch it is reassigned each
        // step so that it holds the node before the current one.
        TextNode list = entityType == 0 ? this.negativeHead : this.positiveHead;
        // A negative state moves the entry to a new map and NPC and keeps its status: the old
        // marker is hidden with state 9, then the new one is shown if it is on the current map.
        if (state < 0) {
            node = list;
            while (node != null) {
                if (node.questId == entityId) {
                    if (node.mapId == this.gameContext.mapId) {
                        GameScene.game.setNpcState(node.npcId, (byte)9, (byte)0);
                    }
                    node.mapId = mapId;
                    node.npcId = targetNpc;
                    if (node.mapId == this.gameContext.mapId) {
                        GameScene.game.setNpcState(node.npcId, node.status, node.markType);
                    }
                    break;
                }
                node = node.next;
            }
        } else {
            node = list;
            while (node != null) {
                if (node.questId == entityId) {
                    TextNode nextNode = node.next;
                    // The new state is written in place when it keeps the node on its list. For
                    // example, status 1 to state 2 updates in place, status 0 to state 1 moves the
                    // node to the positive list, status 1 to state 0 moves it to the negative
                    // list, and state 3 removes it.
                    if (state != 3 && (node.status != 0 || state <= 0) && (state != 0 || node.status <= 0)) {
                        node.status = state;
                        if (node.npcId > 0 && node.mapId == this.gameContext.mapId) {
                            GameScene.game.setNpcState(node.npcId, state, node.markType);
                        }
                    } else {
                        // unlink the node; "list" holds the previous node here
                        if (node == this.negativeHead || node == this.positiveHead) {
                            // An unlinked head is replaced by its successor on whichever list it
                            // heads; this branch runs only when the node is the first node of the
                            // list being walked.
                            if (node == this.negativeHead) {
                                this.negativeHead = nextNode;
                            } else {
                                this.positiveHead = nextNode;
                            }
                        } else {
                            list.next = nextNode;
                        }
                        // next must be cleared before reinsertion, because insertEntity does not
                        // touch next when it appends at a tail, so a stale link would carry the
                        // old successors along.
                        if (state != 3) {
                            node.next = null;
                            node.status = state;
                            this.insertEntity(node);
                        } else if (node.mapId == this.gameContext.mapId) {
                            GameScene.game.setNpcState(node.npcId, (byte)9, (byte)0);
                        }
                    }
                }
                // The walk goes on after a match, so every node with this questId is processed.
                list = node;
                node = node.next;
            }
        }
        this.gameContext.battle.refresh();
        this.uiRefresher.refreshUnits();
    }

    /**
     * Shows the marker when the node is on the current map, then links it into the positive list
     * for status above zero or into the negative list otherwise.
     */
    private void insertEntity(TextNode node) {
        if (node.mapId == this.gameContext.mapId) {
            GameScene.game.setNpcState(node.npcId, node.status, node.markType);
        }
        if (node.status > 0) {
            if (this.positiveHead != null) {
                TextNode prev = this.positiveHead;
                TextNode cur = this.positiveHead;
                while (cur != null) {
                    // The node goes before the first entry whose markType and sortKey are both at
                    // least its own; if no entry qualifies, it is appended. For example, with
                    // (1,5),(2,3) in the list, (1,4) becomes the head, while (2,4) fails both and
                    // goes to the tail.
                    if (node.markType <= cur.markType && node.sortKey <= cur.sortKey) {
                        // prev starts equal to cur, so a match on the first node must replace the
                        // head instead of linking after prev.
                        if (cur == this.positiveHead) {
                            node.next = this.positiveHead;
                            this.positiveHead = node;
                            return;
                        }
                        prev.next = node;
                        node.next = cur;
                        return;
                    }
                    if (cur.next == null) {
                        cur.next = node;
                        return;
                    }
                    prev = cur;
                    cur = cur.next;
                }
            } else {
                // An empty list takes the node as its only entry, and next is cleared so no old
                // link survives.
                this.positiveHead = node;
                this.positiveHead.next = null;
            }
        } else if (this.negativeHead != null) {
            TextNode prev = this.negativeHead;
            TextNode cur = this.negativeHead;
            while (cur != null) {
                if (node.markType <= cur.markType && node.sortKey <= cur.sortKey) {
                    if (cur == this.negativeHead) {
                        node.next = this.negativeHead;
                        this.negativeHead = node;
                        return;
                    }
                    prev.next = node;
                    node.next = cur;
                    return;
                }
                if (cur.next == null) {
                    cur.next = node;
                    return;
                }
                prev = cur;
                cur = cur.next;
            }
        } else {
            this.negativeHead = node;
            this.negativeHead.next = null;
        }
    }

    /**
     * Stores the new total and takes the threshold for the current level from ExpTables.expTable,
     * then redraws the bar.
     */
    public final void updateExpBar(long newExp){
        this.exp = newExp;
        this.expToNext = ExpTables.expTable[this.level];
        TradeHolder holder = this.gameContext.tradeHolder;
        long exp = this.exp;
        long required = this.expToNext;
        // The value is capped at the threshold so the bar never goes past full.
        if(exp > required) {
            exp = required;
        }

        // Computed in long before narrowing; for example, maxValue 100, exp 250 and required 1000
        // give progress 25, and the bar percent is 25 * 100 / 100 = 25.
        holder.sheet.progress = (short)(int)(holder.sheet.maxValue * exp / required);
        holder.sheet.progressBar.setPercent(holder.sheet.progress * 100 / holder.sheet.maxValue);
        holder.sheet.progressBar.layout();
        // Auto-fight flags are refreshed only when both autoFight and autoMove are on.
        if(holder.player.battle.autoFight && holder.player.battle.autoMove) {
            holder.player.battle.refreshFlags(true);
        }
    }
    /**
     * Slot index is a short at byte 4; an index out of range, or one that points at an empty slot,
     * is ignored with nothing changed.
     */
    public final void changeSelectedSlot(byte[] pkt) {
        short slotIndex = GameConnection.readShort(pkt, 4);
        if(slotIndex < 0 || slotIndex >= this.gameContext.skillSlots.length)
            return;
        ActorState actorState = this.gameContext.skillSlots[slotIndex];
        if(actorState == null)
            return;

        // Scene 99 may not be open; then the highlight steps are skipped, but the selection below
        // still changes.
        ScrollMenu screen = (ScrollMenu)Engine.sceneLoader.find((short)99);
        if(screen != null) {
            // The old selection's cell is reset to frame 0 before selectedActor is overwritten,
            // because it is located by the old actor's page and index.
            BitmapSprite grid = (BitmapSprite)screen.items[this.gameContext.selectedActor.page].getChild(this.gameContext.selectedActor.index);
            AnimSprite anim = (AnimSprite)grid.getChild(1);
            anim.overrideFrame = 0;
            anim.baseFrame = 0;
            anim.animIndex = 0;
            short left = anim.originX;
            short top = anim.contentY;
            short width = anim.width;
            short height = anim.height;
            grid.invalidate();
        }

        this.gameContext.selectedIndex = (byte)slotIndex;
        this.gameContext.selectedActor = actorState;
        if(screen != null) {
            // The newly selected actor's cell is switched to frame 2.
            BitmapSprite grid2 = (BitmapSprite)screen.items[actorState.page].getChild(actorState.index);
            AnimSprite anim2 = (AnimSprite)grid2.getChild(1);
            anim2.overrideFrame = 2;
            anim2.baseFrame = 2;
            anim2.animIndex = 2;
            short left2 = anim2.originX;
            short top2 = anim2.contentY;
            short width2 = anim2.width;
            short height2 = anim2.height;
            grid2.invalidate();
        }
    }
    /**
     * Sums count over every stack with this id, so stacks of 20 and 15 give 35; the total is held
     * in a short.
     */
    public final short countItemsById(short itemType) {
        short count = 0;
        for(int i = 0; i < this.items.length; ++i) {
            if(this.items[i] != null && this.items[i].itemId == itemType)
                count += this.items[i].count;
        }
        return count;
    }

    private boolean isValidSlot(int slot) {
        return slot >= 0 && slot < this.items.length;
    }

    /**
     * True as soon as any slot is null; a bag with no null slot gives false.
     */
    public final boolean hasEmptySlot() {
        boolean hasSpace = false;
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) continue;
            hasSpace = true;
            break;
        }
        return hasSpace;
    }

    /**
     * Returns the same total as countItemsById and writes into foundItems[0] the matching item
     * with the highest slot index; foundItems must have room for one entry, and it is left
     * untouched when nothing matches.
     */
    public final short collectItemsById(short itemType, Item[] foundItems) {
        short totalCount = 0;
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] == null || this.items[i].itemId != itemType) continue;
            totalCount = (short)(totalCount + this.items[i].count);
            foundItems[0] = this.items[i];
        }
        return totalCount;
    }

    /**
     * Returns the matching item with the lowest slot index, or null.
     */
    public final Item findItemById(short itemType) {
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] == null || this.items[i].itemId != itemType) continue;
            return this.items[i];
        }
        return null;
    }

    /**
     * Slot bytes are at 4 and 5; if either is out of range, the packet is ignored.
     */
    public final void swapItemSlots(byte[] pkt) {
        byte slotA = pkt[4];
        byte slotB = pkt[5];
        if (!this.isValidSlot(slotA) || !this.isValidSlot(slotB)) {
            return;
        }
        Item tmp = this.items[slotA];
        this.items[slotA] = this.items[slotB];
        // Each moved item's slot field is set to its new index so it agrees with its array
        // position; empty slots have nothing to update.
        if (this.items[slotA] != null) {
            this.items[slotA].slot = slotA;
        }
        this.items[slotB] = tmp;
        if (tmp != null) {
            this.items[slotB].slot = slotB;
        }
        // Grid cells are rebound only while the bag window exists. Row and column come from
        // columnsPerRow: with 5 columns, slot 7 is row 1, column 2. The items bound here are read
        // from GameScene.mapRenderer.player.items.
        if (this.bagPanel != null && this.bagPanel.mainWindow != null) {
            int rowA = slotA / this.bagPanel.gameMap.columnsPerRow;
            int colA = slotA % this.bagPanel.gameMap.columnsPerRow;
            this.bagPanel.bindCell(this.bagPanel.gameMap.cells[rowA][colA], GameScene.mapRenderer.player.items[slotA]);
            int rowB = slotB / this.bagPanel.gameMap.columnsPerRow;
            int colB = slotB % this.bagPanel.gameMap.columnsPerRow;
            this.bagPanel.bindCell(this.bagPanel.gameMap.cells[rowB][colB], GameScene.mapRenderer.player.items[slotB]);
        }
    }

    /**
     * Builds a local chat packet: bytes 4 and 5 are zero, byte 6 is the channel, byte 7 is 1, byte
     * 8 is 0, and the text starts at 9 with two bytes per char plus two. For example, a 2-char
     * message needs 15 bytes.
     */
    public final void sendChatMessage(String message, int channel) {
        byte[] packet = new byte[9 + message.length() * 2 + 2];
        packet[4] = 0;
        packet[5] = 0;
        packet[6] = (byte)channel;
        packet[7] = 1;
        packet[8] = 0;
        GameConnection.writeUnicode(message, packet, 9);
        // Offset 4 makes dispatchPacket see the zero at byte 4 and branch on the channel at byte
        // 6: channel 0 is only recorded, 1 also floats on screen, and 2 and 3 also go to chatA and
        // chatB.
        this.dispatchPacket(packet, (short)4);
    }

    /**
     * Updates the sender, then appends the whole packet as is.
     */
    public final void flushPacket(byte[] pkt) {
        this.sender.update();
        this.sender.appendPacket(pkt);
    }

    /**
     * Writes a segment marker 1 at offset, skips one byte, writes the text two bytes later, and
     * returns the position after the text and its two ending bytes. For example, offset 10 with a
     * 3-char text puts the text at 12 and returns 20.
     */
    public static short writeStringPacket(byte[] buf, String text, short offset) {
        buf[offset] = 1;
        offset = (short)(offset + 1);
        GameConnection.writeUnicode(text, buf, offset = (short)(offset + 1));
        return (short)(offset + (text.length() * 2 + 2));
    }

    /**
     * A nonzero byte at offset goes straight to the sender. A zero picks a branch from the type
     * byte at offset+2: 0 is only recorded, 1 shows a floating message, and 2 and 3 add a line to
     * chatA or chatB. Any other type is dropped.
     */
    public final void dispatchPacket(byte[] pkt, short offset) {
        if (pkt[offset] == 0) {

            switch (pkt[offset + 2]) {
                case 0: {

                    this.sender.update();
                    this.sender.appendMessage(pkt, offset);
                    return;

                }
                case 1: {

                    // While Engine.locked is set, types 1 to 3 return without recording anything.
                    if (!Engine.locked) {
                        if (ScenePool.poolLock == null) {
                            // The shared pool scene is created on first use and is also the lock
                            // for the pool chain below.
                            ScenePool.poolLock = Engine.createPool(121, (byte)9, new ActorNode());
                        }
                        if (!Engine.locked) {
                            ScenePool effect = new ScenePool();
                            effect.scene = Engine.sceneLoader.parseSprite(ScenePool.poolLock, 0, (BattleCallback)effect);
                            effect.host = (TextField)effect.scene.getChild(1);
                            // This branch runs only when pkt[offset] is zero, so the colours below
                            // always come from index 0; the type byte is 1 here, so setColors
                            // always runs.
                            byte chatChannel = pkt[offset];
                            int typePos = offset + 1 + 1;
                            int s = typePos + 1;

                            byte chatType = pkt[typePos];
                            if (chatType == 0 || chatType == 1) {
                                effect.host.setColors(GameConstants.alphaColors[chatChannel], GameConstants.tagColors[chatChannel]);
                            }
                            // Segments start with marker 1, then one skipped byte, then a string,
                            // which is the format writeStringPacket produces; the first byte that
                            // is not 1 ends the message.
                            while (s < pkt.length) {
                                if (pkt[s] == 1) {
                                    s += 2;
                                    String chatText = GameConnection.readString(pkt, s);
                                    s += chatText.length() * 2 + 2;
                                    TextField target = effect.host;
                                    int start = 0;
                                    char[] msgChars = chatText.toCharArray();
                                    for (int ch = 0; ch < msgChars.length; ++ch) {
                                        // "#NN" with two digits is an emote reference
                                        if (msgChars[ch] == '#' && ch < msgChars.length - 2 && msgChars[ch + 1] >= '0' && msgChars[ch + 1] <= '9' && msgChars[ch + 2] >= '0' && msgChars[ch + 2] <= '9') {
                                            // Text before the emote is flushed first; when start
                                            // equals ch, an empty piece is appended.
                                            if (ch > 0) {
                                                target.appendText(chatText.substring(start, ch), GameConstants.tagColors[chatChannel]);
                                            }
                                            // Two ASCII digits give the index: "#07" is 0 * 10 + 7
                                            // = 7, and "#42" is 42.
                                            short emoIdx = (short)((msgChars[ch + 1] - 48) * 10 + (msgChars[ch + 2] - 48));
                                            // An index beyond the emote sheet leaves the three
                                            // characters in as plain text.
                                            if (Engine.emoteSheet.tileIds.length > emoIdx) {
                                                target.addIcon((short)0, (byte)emoIdx, Engine.emoteSheet.offsetX, Engine.emoteSheet.offsetY).animation = Engine.emoteSheet;
                                            } else {
                                                target.appendText(chatText.substring(ch, ch + 3), GameConstants.tagColors[chatChannel]);
                                            }
                                            // Skips the two digits, and the next text piece starts
                                            // after them.
                                            ch += 2;
                                            start = ch + 1;
                                        }
                                    }
                                    if (start < chatText.length()) {
                                        target.appendText(chatText.substring(start, chatText.length()), GameConstants.tagColors[chatChannel]);
                                    }
                                } else {
                                    break;
                                }
                            }
                            effect.scene.onEvent(0, 0, -5, 0, null);
                            // Each new float is placed below the ones already shown: with height
                            // 20 and 3 in the pool, it goes to y = 22 * 3 = 66.
                            if (ScenePool.poolSize > 0) {
                                effect.scene.baseX = effect.scene.originX;
                                effect.scene.moveTo(effect.scene.originX, (short)((effect.scene.height + 2) * ScenePool.poolSize));
                            }
                            effect.game.show(effect.scene, true);
                            // The new float is linked onto the chain under the pool lock: it
                            // points back to the old head, the old head points forward to it, and
                            // poolSize counts it.
                            synchronized (ScenePool.poolLock) {
                                effect.prev = ScenePool.freeHead;
                                if (ScenePool.freeHead != null) {
                                    ScenePool.freeHead.next = effect;
                                }
                                ScenePool.freeHead = effect;
                                ++ScenePool.poolSize;
                            }
                        }
                        // The type byte is rewritten to 0 after display, so the copy appended to
                        // the sender is stored as a plain message.
                        pkt[offset + 2] = 0;
                        this.sender.update();
                        this.sender.appendMessage(pkt, offset);
                        return;

                    }
                    return;

                }
                case 2: {

                    if (!Engine.locked) {
                        // The text is read at absolute byte 9, not relative to offset, which
                        // matches what sendChatMessage builds.
                        this.gameContext.chatA.addLine(GameConnection.readString(pkt, 9), GameConstants.tagColors[0]);
                        pkt[offset + 2] = 0;
                        this.sender.update();
                        this.sender.appendMessage(pkt, offset);
                        return;

                    }
                    return;

                }
                case 3: {

                    if (!Engine.locked) {
                        this.gameContext.chatB.addLine(GameConnection.readString(pkt, 9), GameConstants.tagColors[0]);
                        pkt[offset + 2] = 0;
                        this.sender.update();
                        this.sender.appendMessage(pkt, offset);
                        return;

                    }
                    return;

                }

            }
            return;

        }
        this.sender.update();
        this.sender.appendMessage(pkt, offset);
    }

    /**
     * Fills auction screen 146 if it is open. Layout: total pages short at 4, current page at 6,
     * entry count byte at 8, then per entry goodsId, price and remainTime ints, iconId and count
     * shorts, an unsigned level byte, a quality byte, and a name string; 18 fixed bytes come
     * before each name.
     */
    public static void loadAuctionPage(byte[] pkt) {
        Panel recipeScreen = Engine.sceneLoader.find((short)146);
        if(recipeScreen != null) {
            GridWidget recipeList = (GridWidget)recipeScreen.getChild(1);
            short totalPages = GameConnection.readShort(pkt, 4);
            short currentPage = GameConnection.readShort(pkt, 6);
            TextField pageLabel = (TextField)recipeScreen.getChild(2);
            // Zero pages empties the grid and shows a fixed label instead of page numbers.
            if(totalPages == 0) {
                recipeList.clearCells();
                pageLabel.setText("\u65e0\u5546\u54c1", true);
            } else {
                // Page numbers wrap around: with 5 pages, page 5's next is 1 and page 1's previous
                // is 5.
                int nextPage = currentPage < totalPages ? currentPage + 1 : 1;
                int prevPage = currentPage > 1 ? currentPage - 1 : (int)totalPages;
                // The target pages are written as ints at byte 7 of the dataA of children 3 and 4,
                // so those buttons carry the page to request.
                GameConnection.writeInt(prevPage, recipeScreen.getChild(3).dataA, 7);
                GameConnection.writeInt(nextPage, recipeScreen.getChild(4).dataA, 7);
                pageLabel.setText(currentPage + "/" + totalPages, true);
                short offset = 9;
                byte entryCount = pkt[8];
                recipeList.clearCells();
                recipeList.addCellCount(entryCount);
                // The cell font is set once and kept for later pages.
                if(recipeList.previousAnim == null) {
                    recipeList.previousAnim = Engine.defaultFont;
                }

                for(int i = 0; i < entryCount; ++i) {
                    Metrics entry = new Metrics();
                    entry.goodsId = GameConnection.readInt(pkt, offset);
                    entry.price = GameConnection.readInt(pkt, offset = (short)(offset + 4));
                    entry.remainTime = GameConnection.readInt(pkt, offset = (short)(offset + 4));
                    entry.iconId = GameConnection.readShort(pkt, offset = (short)(offset + 4));
                    entry.count = GameConnection.readShort(pkt, offset = (short)(offset + 2));
                    entry.level = GameConnection.readUByte(pkt, offset = (short)(offset + 2));
                    entry.quality = pkt[offset = (short)(offset + 1)];
                    // Names are trimmed for display, but the offset still advances by the trimmed
                    // length, so trailing spaces in the packet would shift every later read.
                    entry.name = GameConnection.readString(pkt, offset = (short)(offset + 1)).trim();
                    offset = (short)(offset + (entry.name.length() * 2 + 2));
                    recipeList.cells[i][1].text = String.valueOf(entry.level);
                    recipeList.cells[i][2].text = String.valueOf(entry.price);
                    recipeList.cells[i][3].text = MailScreen.formatRemain(entry.remainTime);
                    MenuItem cell = recipeList.cells[i][0];
                    cell.sprite = recipeList.previousAnim;
                    cell.tag = entry;
                    cell.textAlign = 55;
                    cell.text = entry.name;
                    cell.inactiveColor = GameConstants.colorPalette[entry.quality];
                    cell.activeColor = GameConstants.colorPalette[entry.quality];
                    // One-slot frame arrays must exist before attachSprite fills frame 0 with the
                    // item icon.
                    cell.frameTimers = new short[1];
                    cell.frameTimes = new long[1];
                    cell.frameSprites = new TileMap[1];
                    cell.frameImages = new CacheEntry[1];
                    cell.frameStates = new byte[1];
                    cell.frameIndices = new byte[1];
                    Engine.attachSprite(entry.iconId, (byte)1, -21, cell, (short)0, (byte)1, (byte)3);
                    cell.frameStates[0] = 0;
                    cell.frameIndices[0] = 0;
                    cell.value = -1;
                    // value stays -1 unless more than one unit is offered, in which case the count
                    // is shown.
                    if(entry.count > 1) {
                        cell.setValue(entry.count);
                    }
                }
            }
        }
    }
    /**
     * Layout: goodsId int at byte 4, new count short at 8. Only the first row with this goodsId
     * changes: a positive count is shown, and zero or less removes the row. Each row's tag must be
     * the Metrics set by loadShopPage.
     */
    public static void updateShopItemCount(byte[] pkt) {
        Panel screen = Engine.sceneLoader.find((short)106);
        if(screen != null) {
            int charGoodsId = GameConnection.readInt(pkt, 4);
            short updatedCount = GameConnection.readShort(pkt, 8);
            GridWidget goodsGrid = (GridWidget)screen.getChild(1);
            for(int i = 0; i < goodsGrid.rowCount; ++i) {
                MenuItem cell = goodsGrid.cells[i][0];
                Metrics data = (Metrics)cell.tag;
                if(data.goodsId == charGoodsId) {
                    if(updatedCount > 0) {
                        data.count = updatedCount;
                        cell.setValue(updatedCount);
                        cell.refresh();
                    } else {
                        goodsGrid.removeRow(i);
                    }
                    return;
                }
            }
        }
    }
    /**
     * Same paging and cell setup as loadAuctionPage for shop screen 106, except entries have no
     * remainTime, so 14 fixed bytes come before each name, only three columns are filled, and
     * altFont is used.
     */
    public static void loadShopPage(byte[] pkt) {
        Panel screen = Engine.sceneLoader.find((short)106);
        if(screen != null) {
            GridWidget grid = (GridWidget)screen.getChild(1);
            short totalPages = GameConnection.readShort(pkt, 4);
            short currentPage = GameConnection.readShort(pkt, 6);
            TextField pageLabel = (TextField)screen.getChild(2);
            if(totalPages == 0) {
                grid.clearCells();
                pageLabel.setText("\u65e0\u5546\u54c1", true);
            } else {
                int nextPage = currentPage < totalPages ? currentPage + 1 : 1;
                int prevPage = currentPage > 1 ? currentPage - 1 : (int)totalPages;
                GameConnection.writeInt(prevPage, screen.getChild(3).dataA, 7);
                GameConnection.writeInt(nextPage, screen.getChild(4).dataA, 7);
                pageLabel.setText(currentPage + "/" + totalPages, true);
                short offset = 9;
                byte itemCount = pkt[8];
                grid.clearCells();
                grid.addCellCount(itemCount);
                if(grid.previousAnim == null) {
                    grid.previousAnim = Engine.altFont;
                }

                for(int i = 0; i < itemCount; ++i) {
                    Metrics itemData = new Metrics();
                    itemData.goodsId = GameConnection.readInt(pkt, offset);
                    itemData.price = GameConnection.readInt(pkt, offset = (short)(offset + 4));
                    itemData.iconId = GameConnection.readShort(pkt, offset = (short)(offset + 4));
                    itemData.count = GameConnection.readShort(pkt, offset = (short)(offset + 2));
                    itemData.level = GameConnection.readUByte(pkt, offset = (short)(offset + 2));
                    itemData.quality = pkt[offset = (short)(offset + 1)];
                    itemData.name = GameConnection.readString(pkt, offset = (short)(offset + 1)).trim();
                    offset = (short)(offset + (itemData.name.length() * 2 + 2));
                    grid.cells[i][1].text = String.valueOf(itemData.level);
                    grid.cells[i][2].text = String.valueOf(itemData.price);
                    MenuItem navBar = grid.cells[i][0];
                    navBar.sprite = grid.previousAnim;
                    navBar.tag = itemData;
                    navBar.textAlign = 55;
                    navBar.text = itemData.name;
                    navBar.inactiveColor = GameConstants.colorPalette[itemData.quality];
                    navBar.activeColor = GameConstants.colorPalette[itemData.quality];
                    navBar.frameTimers = new short[1];
                    navBar.frameSprites = new TileMap[1];
                    navBar.frameImages = new CacheEntry[1];
                    navBar.frameStates = new byte[1];
                    navBar.frameIndices = new byte[1];
                    Engine.attachSprite(itemData.iconId, (byte)1, -21, navBar, (short)0, (byte)1, (byte)3);
                    navBar.frameStates[0] = 0;
                    navBar.frameIndices[0] = 0;
                    navBar.value = -1;
                    if(itemData.count > 1) {
                        navBar.setValue(itemData.count);
                    }
                }
            }
        }
    }

    /**
     * Applies a batch of slot records; with fullRefresh, every slot and the bag grid are cleared
     * first. Layout: count byte at 4, then per record itemId, count, iconId and durability shorts,
     * a price int, a maxDurability short, 14 single bytes from slot to a flag byte, and a name
     * string, so 28 bytes come before the name.
     */
    public final void applyBagSlots(byte[] packet, boolean fullRefresh, boolean animate) {
        if (fullRefresh) {
            for (int index = 0; index < this.items.length; ++index) {
                this.items[index] = null;
            }
            if (this.bagPanel != null) {
                this.bagPanel.clearGrid();
            }
        }
        byte itemCount = packet[4];
        int idx = 0;
        int offset = 5;
        while (idx < itemCount) {
            Item tmp = new Item();
            tmp.source = 1;
            short itemId = tmp.itemId = GameConnection.readShort(packet, offset);
            offset += 2;
            tmp.count = GameConnection.readShort(packet, offset);
            offset += 2;
            tmp.iconId = GameConnection.readShort(packet, offset);
            offset += 2;
            tmp.durability = GameConnection.readShort(packet, offset);
            offset += 2;
            tmp.price = GameConnection.readInt(packet, offset);
            offset += 4;
            tmp.maxDurability = GameConnection.readShort(packet, offset);
            offset += 2;
            tmp.slot = packet[offset++];
            tmp.jobReq = packet[offset++];
            tmp.level = GameConnection.readUByte(packet, offset);
            offset++;
            tmp.genderReq = packet[offset++];
            tmp.bound = packet[offset++];
            tmp.quality = packet[offset++];
            tmp.kind = packet[offset++];
            tmp.stars = packet[offset++];
            tmp.soulLevel = packet[offset++];
            tmp.option1 = packet[offset++];
            tmp.option2 = packet[offset++];
            tmp.option3 = packet[offset++];
            // the first option byte is the subtype (an equipment's part, GameConstants.equipSlots)
            tmp.subtype = tmp.option1;
            tmp.socketCount = packet[offset++];
            // Bit value 2 of the flag byte sets locked and bit value 1 sets linkedSkill; for
            // example, 3 sets both and 2 sets only locked.
            byte b = packet[offset++];
            tmp.locked = (byte)((b & 2) == 2 ? 1 : 0);
            byte linked = tmp.linkedSkill = (byte)((b & 1) == 1 ? 1 : 0);
            tmp.name = GameConnection.readString(packet, offset);
            offset = offset + (tmp.name.length() * 2 + 2);
            byte k = tmp.slot;
            // A record with a bad slot is skipped only after it has been fully parsed, so the
            // offset stays on the next record.
            if (!this.isValidSlot(k)) {
                ++idx;
                continue;
            }
            // A count of zero or below, or item id 0, empties the slot. Any skill-wheel entry
            // showing the old item's id has its count text set to 0; the cell index counts from 0
            // while the wheel index runs from firstIndex.
            if (tmp.count <= 0 || tmp.itemId == 0) {
                // the slot is emptied: clear matching entries on the skill wheel
                if (this.items[k] != null) {
                    SkillWheelScene wheel = this.gameContext.skillWheel;
                    short oldId = this.items[k].itemId;
                    int cell = 0;
                    if (wheel.countSprites != null) {
                        int w = wheel.firstIndex;
                        while (w < wheel.endIndex) {
                            if (wheel.skills[w] != null && wheel.skills[w].itemId == oldId) {
                                SkillWheelScene.setCountText(wheel.countSprites[cell], 0);
                            }
                            w++;
                            cell++;
                        }
                    }
                }
                tmp = null;
            }
            // The notice shows the gain, not the new total: old count 5 and new count 8 give 3,
            // and a previously empty slot gives the full count.
            if (animate && tmp != null) {
                short delta = tmp.count;
                if (this.items[k] != null) {
                    delta = (short)(tmp.count - this.items[k].count);
                }
                if (this.effectPanel == null) {
                    this.effectPanel = new ItemSlotPanel(this.gameContext);
                }
                // Only a positive gain gets a notice, and not for the item awaiting a craft
                // result.
                if (delta > 0 && (this.pendingItemId == 0 || this.pendingItemId != tmp.itemId)) {
                    ItemSlotPanel panel = this.effectPanel;
                    if (!panel.view.visible) {
                        Element2.setActiveRecursive(panel.view, true);
                        Engine.sceneLoader.moveSpriteToList(panel.view);
                    }
                    if (panel.overlay == null) {
                        // The notice panel closes on a 3000 ms timer; a later gain resets the
                        // start time of the running timer instead of adding another.
                        panel.overlay = GameScene.ticker1.schedule(panel, 3000);
                    } else {
                        panel.overlay.startTime = System.currentTimeMillis();
                    }
                    panel.body.addCells(1, true);
                    MenuItem menuItem = panel.body.cells[panel.body.rowCount - 1][0];
                    menuItem.frameTimers = new short[3];
                    menuItem.frameSprites = new TileMap[3];
                    menuItem.frameTimes = new long[3];
                    menuItem.frameImages = new CacheEntry[3];
                    menuItem.frameSprites[0] = Engine.iconA;
                    menuItem.frameSprites[2] = Engine.iconB;
                    menuItem.frameStates = new byte[3];
                    menuItem.frameStates[0] = 7;
                    menuItem.textAlign = (byte)panel.body.cellSize;
                    menuItem.inactiveColor = GameConstants.colorPalette[tmp.quality];
                    menuItem.activeColor = GameConstants.colorPalette[tmp.quality];
                    menuItem.frameStates[1] = 0;
                    menuItem.frameIndices = new byte[3];
                    menuItem.frameIndices[0] = 0;
                    menuItem.frameIndices[2] = 0;
                    menuItem.frameIndices[1] = 0;
                    menuItem.sprite = Engine.defaultFont;
                    menuItem.value = -1;
                    menuItem.tag = tmp;
                    menuItem.frameStates[0] = tmp.quality;
                    Engine.attachSprite(tmp.iconId, (byte)1, -21, menuItem, (short)1, (byte)1, (byte)3);
                    if (tmp.bound > 0) {
                        menuItem.frameStates[2] = 1;
                    }
                    if (delta > 1) {
                        menuItem.setValue(delta);
                    }
                    GridWidget grid = panel.body;
                    short rows = panel.body.rowCount;
                    // When rows overflow the view, the grid scrolls to the newest row, and
                    // lastVisibleRow is clamped to the last existing row.
                    if (grid.totalRowsHeight > grid.viewHeight) {
                        // scroll to the newest row
                        grid.scrollX = (short)(grid.totalRowsHeight - grid.viewHeight);
                        grid.firstVisibleRow = (short)(grid.scrollX / grid.cellSize);
                        grid.lastVisibleRow = (short)((grid.scrollX + grid.viewHeight) / grid.cellSize);
                        if (grid.lastVisibleRow >= grid.rowCount) {
                            grid.lastVisibleRow = (short)(grid.rowCount - 1);
                        }
                        grid.layoutCells();
                        ScrollContainer scrollContainer = grid.parent;
                        short left = grid.originX;
                        short top = grid.contentY;
                        short width = grid.width;
                        short height = grid.height;
                        scrollContainer.invalidate();
                    }
                    panel.view.refreshLayout();
                    // Builds a chat record in a scratch buffer and trims it to size: byte 0 and
                    // byte 2 are zero, so dispatchPacket only records it. A text segment starts at
                    // byte 3, byte 11 is 2, iconId is at 13, itemId at 23, slot at 25, quality at
                    // 26, and the name at 27.
                    byte[] chatPacket = new byte[256];
                    chatPacket[0] = 0;
                    chatPacket[1] = 0;
                    chatPacket[2] = 0;
                    chatPacket[3] = 1;
                    chatPacket[4] = 0;
                    GameConnection.writeUnicode("\u83b7\u5f97", chatPacket, 5);
                    chatPacket[11] = 2;
                    GameConnection.writeShort(tmp.iconId, chatPacket, 13);
                    GameConnection.writeShort(tmp.itemId, chatPacket, 23);
                    chatPacket[25] = tmp.slot;
                    chatPacket[26] = tmp.quality;
                    GameConnection.writeUnicode(tmp.name, chatPacket, 27);
                    // After the name comes a second text segment with the gain. For example, a
                    // 2-char name ends at 33, so the marker goes at 33 and the delta text at 35.
                    int i = tmp.name.length() * 2 + 2 + 27;
                    chatPacket[i] = 1;
                    i += 2;
                    String string = "\u00d7" + (int)delta;
                    GameConnection.writeUnicode(string, chatPacket, i);
                    i += string.length() * 2 + 2;
                    byte[] newPkt = new byte[i];
                    System.arraycopy(chatPacket, 0, newPkt, 0, i);
                    this.dispatchPacket(newPkt, (short)0);
                }
            }
            // A null here, from an emptied slot, clears the slot; the bag grid is redrawn for it
            // either way.
            this.items[k] = tmp;
            if (this.bagPanel != null) {
                this.bagPanel.refreshSlot(tmp, k);
            }
            // The linked flag is taken from the incoming record, so the skill wheel is also
            // refreshed when a linked item's slot is emptied.
            if (linked == 1) {
                this.gameContext.skillWheel.refreshSkill(itemId);
            }
            // The awaited craft result is taken once: pendingItemId is cleared before
            // CraftingScreen opens, so a second arrival does not reopen it.
            if (animate && tmp != null && this.pendingItemId != 0 && this.pendingItemId == tmp.itemId) {
                this.pendingItemId = 0;
                CraftingScreen.open(tmp, (byte)2, this.pendingSlot);
            }
            ++idx;
        }
        // Quest visibility is rechecked once for the whole batch.
        this.refreshEntityVisibility();
    }
    /**
     * Layout: count byte at 4, then one slot byte per removal; invalid or already empty slots are
     * skipped.
     */
    public final void removeItems(byte[] pkt) {
        int idx = 4;
        byte count = pkt[idx++];
        for(int i = 0; i < count; ++i) {
            byte slot = pkt[idx++];
            if(!this.isValidSlot(slot) || items[slot] == null) {
                continue;
            }
            byte wasEquipped = items[slot].linkedSkill;
            short itemId = items[slot].itemId;
            items[slot] = null;
            if(wasEquipped == 1) {
                this.gameContext.skillWheel.refreshSkill(itemId);
            }

            // Visibility is rechecked after each removal, then the grid cell is redrawn with the
            // now-null slot.
            this.refreshEntityVisibility();
            if(bagPanel != null) {
                bagPanel.refreshSlot(items[slot], slot);
            }
        }
    }

    /**
     * Layout: new count short at 4, slot byte at 6. A count of 0 empties the slot, and any other
     * value replaces the stack count; the skill wheel and quest visibility are then refreshed.
     */
    public final void updateItemCount(byte[] pkt) {
        short newCount = GameConnection.readShort(pkt, 4);
        byte slot = pkt[6];
        if(!this.isValidSlot(slot) || items[slot] == null) {
            return;
        }
        byte wasEquipped = items[slot].linkedSkill;
        short itemId = items[slot].itemId;
        if(newCount == 0) {
            items[slot] = null;
        } else {
            items[slot].count = newCount;
        }

        if(wasEquipped == 1) {
            this.gameContext.skillWheel.refreshSkill(itemId);
        }

        this.refreshEntityVisibility();
        if(this.bagPanel != null) {
            this.bagPanel.refreshSlot(this.items[slot], slot);
        }
    }
    /**
     * Fills the tooltip panel from the packet starting at offset: name string, icon short, price
     * int, item-group byte, then job, unsigned level, gender, bind, quality, item type, stars and
     * soul-level bytes. Equipment adds maker and serial fields, each type adds an attribute block,
     * and a note string comes last.
     */
    public final void buildItemTooltip(Panel panel, byte[] pkt, int offset) {
        AnimSprite[] splitTabs = new AnimSprite[0];

        TextBlock nameLabel = (TextBlock)panel.getChild(1);
        AnimSprite actionIcon = (AnimSprite)panel.getChild(2);
        TextBlock typeLabel = (TextBlock)panel.getChild(3);
        AnimSprite shopIcon = (AnimSprite)panel.getChild(43);
        AnimSprite qualityIcon = (AnimSprite)panel.getChild(44);
        AnimSprite bindIcon = (AnimSprite)panel.getChild(45);
        BitmapSprite tipContent = (BitmapSprite)panel.getChild(5);
        AnimSprite emblemIcon = (AnimSprite)panel.getChild(4);

        String itemName = GameConnection.readString(pkt, offset);
        int pos = itemName.length() * 2 + 2 + offset;
        short itemIcon = GameConnection.readShort(pkt, pos);
        pos += 2;
        int price = GameConnection.readInt(pkt, pos);
        pos += 4;
        byte itemGroup = pkt[pos++];
        Item item;
        // The group byte picks the Item that receives rawData and socket data: 127 gives a fresh
        // Item; 0 or above uses that bag slot if its icon matches; a negative value maps to battle
        // slot -1 - group, so -1 is slot 0 and -3 is slot 2.
        if (itemGroup != 127) {
            if (itemGroup >= 0) {
                if (this.isValidSlot(itemGroup) && this.items[itemGroup] != null && this.items[itemGroup].iconId == itemIcon) {
                    item = this.items[itemGroup];
                    item.rawData = pkt;
                } else {
                    item = new Item();
                }
            } else {
                int battleSlot = -1 - itemGroup;
                item = battleSlot < this.gameContext.battle.slots.length && this.gameContext.battle.slots[battleSlot] != null ? (Item)this.gameContext.battle.slots[battleSlot].tag : null;
                if (item != null) {
                    item.rawData = pkt;
                } else {
                    item = new Item();
                }
            }
        } else {
            item = new Item();
        }
        byte jobReq = pkt[pos++];
        short levelReq = GameConnection.readUByte(pkt, pos++);
        byte genderReq = pkt[pos++];
        byte bindFlag = pkt[pos++];
        byte quality = pkt[pos++];
        byte itemType = pkt[pos++];
        byte stars = pkt[pos++];
        byte soulLevel = pkt[pos++];
        nameLabel.caption = itemName;
        nameLabel.color = GameConstants.colorPalette[quality];
        // A positive soul level picks its tag by soulLevel % 5, so levels 2 and 7 share a tag.
        if(soulLevel > 0) {
            typeLabel.caption = GameConstants.elementTags[soulLevel % 5];
        } else {
            typeLabel.caption = "";
        }

        emblemIcon.sheet = Engine.emblemSheet;
        // The emblem is shown only for item type 3 with quality 3 to 6; each quality sets frame
        // and animation to the same index.
        if(itemType == 3) {
            switch(quality) {
                case 3:
                    emblemIcon.text = "\u7eff\u8272\u88c5\u5907\u5fbd\u7ae0";
                    emblemIcon.animIndex = 1;
                    emblemIcon.baseFrame = 1;
                    emblemIcon.overrideFrame = 1;
                    break;
                case 4:
                    emblemIcon.text = "\u7d2b\u8272\u88c5\u5907\u5fbd\u7ae0";
                    emblemIcon.animIndex = 2;
                    emblemIcon.baseFrame = 2;
                    emblemIcon.overrideFrame = 2;
                    break;
                case 5:
                    emblemIcon.text = "\u5b8c\u7f8e\u7d2b\u88c5\u5907\u5fbd\u7ae0";
                    emblemIcon.animIndex = 3;
                    emblemIcon.baseFrame = 3;
                    emblemIcon.overrideFrame = 3;
                    break;
                case 6:
                    emblemIcon.text = "\u795e\u5723\u7d2b\u88c5\u5907\u5fbd\u7ae0";
                    emblemIcon.animIndex = 4;
                    emblemIcon.baseFrame = 4;
                    emblemIcon.overrideFrame = 4;
                    break;
                default:
                    emblemIcon.animIndex = 0;
                    emblemIcon.visible = false;
                    break;
            }
        } else {
            emblemIcon.animIndex = 0;
            emblemIcon.visible = false;
        }
        shopIcon.sheet = Engine.iconA;
        shopIcon.animIndex = quality;
        shopIcon.baseFrame = quality;
        qualityIcon.pendingId = itemIcon;
        actionIcon.frameNum = 0;
        actionIcon.animIndex = stars;
        bindIcon.sheet = Engine.iconB;
        if(bindFlag == 1) {
            bindIcon.animIndex = 1;
        } else {
            bindIcon.animIndex = 0;
        }
        if(itemType == 3) {
            String maker = GameConnection.readString(pkt, pos);
            int next;
            // An empty maker string still takes its two ending bytes, so the next read is at pos +
            // 2 and no label is added.
            if(maker.length() != 0) {
                next = pos + (maker.length() * 2 + 2);
                tipContent.addChild(new TextBlock(null, null, (short)17, (short)0, (short)0, (byte)1, -4605511, 0, 0, 0, 0, (short)0, 0, maker + "\u6253\u9020", tipContent, (byte)0, null, null));
            } else {
                next = pos + 2;
            }
            int serial = GameConnection.readInt(pkt, next);
            next += 4;
            if(serial > 0) {
                String serialLabel = quality == 6 ? "\u795e\u5723\u7f16\u53f7:" : "\u5b8c\u7f8e\u7f16\u53f7:";
                tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -987136, 0, 0, 0, 0, (short)0, 0, serialLabel, tipContent, (byte)0, null, null));
                int serialColor = GameConstants.colorPalette[quality];
                tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, serialColor, 0, 0, 0, 0, (short)0, 0, String.valueOf(serial), tipContent, (byte)0, null, null));
            }

            int starSerial = GameConnection.readInt(pkt, next);
            next += 4;
            if(starSerial > 0) {
                String starLabel = "\u4e94\u661f\u7f16\u53f7:";
                // Star serial label: 15 stars gets one label, 10 to 14 another, and fewer keeps
                // the default.
                if(stars == 15) {
                    starLabel = "\u6ee1\u661f\u7f16\u53f7:";
                } else if(stars >= 10) {
                    starLabel = "\u5341\u661f\u7f16\u53f7:";
                }
                tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -987136, 0, 0, 0, 0, (short)0, 0, starLabel, tipContent, (byte)0, null, null));
                int starColor = GameConstants.colorPalette[quality];
                tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, starColor, 0, 0, 0, 0, (short)0, 0, String.valueOf(starSerial), tipContent, (byte)0, null, null));
            }

            int score = GameConnection.readInt(pkt, next);
            tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -16715776, 0, 0, 0, 0, (short)0, 0, "\u6218\u529b\u8bc4\u5206:", tipContent, (byte)0, null, null));
            int scoreColor = GameConstants.colorPalette[quality];
            tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, scoreColor, 0, 0, 0, 0, (short)0, 0, String.valueOf(score), tipContent, (byte)0, null, null));
            pos = next + 4;
        }

        if (levelReq > 0) {
            tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u7b49\u7ea7:", tipContent, (byte)0, null, null));
            // Requirement values are drawn green (0xFF00FF00) when the player meets them and red
            // (0xFFFF0000) when not.
            int levelColor = this.level >= levelReq ? -16711936 : -65536;
            tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, levelColor, 0, 0, 0, 0, (short)0, 0, String.valueOf(levelReq), tipContent, (byte)0, null, null));
            if(genderReq > 0) {
                int genderColor = genderReq == this.gameContext.gender ? -16711936 : -65536;
                tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -1118482, 15, 0, 0, 0, (short)0, 0, "\u6027\u522b:", tipContent, (byte)0, null, null));
                tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, genderColor, 0, 0, 0, 0, (short)0, 0, GameConstants.genders[genderReq], tipContent, (byte)0, null, null));
            }
        } else if(genderReq > 0) {
            int genderColor = genderReq == this.gameContext.gender ? -16711936 : -65536;
            tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u6027\u522b:", tipContent, (byte)0, null, null));
            tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, genderColor, 0, 0, 0, 0, (short)0, 0, GameConstants.genders[genderReq], tipContent, (byte)0, null, null));
        }

        // A negative job byte means no job line. With a job line, the price uses the job's green
        // or red; without one, it uses a fixed colour. A negative price is shown as its absolute
        // value.
        if(jobReq >= 0) {
            tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u804c\u4e1a:", tipContent, (byte)0, null, null));
            int jobColor;
            if(jobReq == this.gameContext.jobClass) {
                jobColor = -16711936;
            } else {
                jobColor = -65536;
            }
            tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, jobColor, 0, 0, 0, 0, (short)0, 0, GameConstants.classNames[jobReq], tipContent, (byte)0, null, null));
            if(price > 0) {
                tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -1118482, 15, 0, 0, 0, (short)0, 0, "\u4ef7\u683c:", tipContent, (byte)0, null, null));
                tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, jobColor, 0, 0, 0, 0, (short)0, 0, String.valueOf(price), tipContent, (byte)0, null, null));
            }

            if(price < 0) {
                tipContent.addChild(new TextBlock(null, null, (short)10, (short)15, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u4ef7\u683c:", tipContent, (byte)0, null, null));
                tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, jobColor, 0, 0, 0, 0, (short)0, 0, String.valueOf(-price), tipContent, (byte)0, null, null));
            }
        } else {
            if(price > 0) {
                tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u4ef7\u683c:", tipContent, (byte)0, null, null));
                tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -14336, 0, 0, 0, 0, (short)0, 0, String.valueOf(price), tipContent, (byte)0, null, null));
            }

            if(price < 0) {
                tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u4ef7\u683c:", tipContent, (byte)0, null, null));
                tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -14336, 0, 0, 0, 0, (short)0, 0, String.valueOf(-price), tipContent, (byte)0, null, null));
            }
        }

        int tail;
        switch(itemType) {
            case 3: {
                int cur = pos;
                // Equipment block: type and part bytes, then durability and max durability as
                // unsigned bytes; the type and part lines appear only for a positive type.
                byte equipType = pkt[cur++];
                byte equipPart = pkt[cur++];
                short durability = GameConnection.readUByte(pkt, cur++);
                short maxDurability = GameConnection.readUByte(pkt, cur++);
                if(equipType > 0) {
                    tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u88c5\u5907\u7c7b\u578b:", tipContent, (byte)0, null, null));
                    tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -5408531, 0, 0, 0, 0, (short)0, 0, GameConstants.equipTypeName(equipType), tipContent, (byte)0, null, null));
                    tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -2433453, 0, 0, 0, 0, (short)0, 0, GameConstants.equipSlots[equipPart], tipContent, (byte)0, null, null));
                }

                if(maxDurability > 0) {
                    int durabilityColor = durability > 0 ? -16711936 : -65536;
                    tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u8010\u4e45\u5ea6:", tipContent, (byte)0, null, null));
                    tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, durabilityColor, 0, 0, 0, 0, (short)0, 0, durability + "/" + maxDurability, tipContent, (byte)0, null, null));
                }

                // Each stat group starts with a short, and only a positive first value is followed
                // by its other shorts, so a zero physical attack takes just 2 bytes and the next
                // group starts right after.
                short physMin = GameConnection.readShort(pkt, cur);
                cur += 2;
                if(physMin > 0) {
                    short physMax = GameConnection.readShort(pkt, cur);
                    cur += 2;
                    short physBonus = GameConnection.readShort(pkt, cur);
                    cur += 2;
                    short physDiff = GameConnection.readShort(pkt, cur);
                    cur += 2;
                    tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u7269\u7406\u653b\u51fb:", tipContent, (byte)0, null, null));
                    tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, GameConstants.colorPalette[quality], 0, 0, 0, 0, (short)0, 0, physMin + " - " + physMax, tipContent, (byte)0, null, null));
                    if(physBonus > 0) {
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -5915866, 0, 0, 0, 0, (short)0, 0, "+" + physBonus, tipContent, (byte)0, null, null));
                    }

                    if(physDiff != 0) {
                        int diffColor = physDiff > 0 ? -16711936 : -65536;
                        // The arrow goes before the signed value, so a diff of 7 shows the up
                        // arrow and 7, and a diff of -5 shows the down arrow and -5.
                        String diffText = physDiff > 0 ? " \u2191" + (int)physDiff : " \u2193" + (int)physDiff;
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, diffColor, 0, 0, 0, 0, (short)0, 0, diffText, tipContent, (byte)0, null, null));
                    }
                }

                short magicMin = GameConnection.readShort(pkt, cur);
                cur += 2;
                if(magicMin > 0) {
                    short magicMax = GameConnection.readShort(pkt, cur);
                    cur += 2;
                    short magicBonus = GameConnection.readShort(pkt, cur);
                    cur += 2;
                    short magicDiff = GameConnection.readShort(pkt, cur);
                    cur += 2;
                    tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u9b54\u6cd5\u653b\u51fb:", tipContent, (byte)0, null, null));
                    tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, GameConstants.colorPalette[quality], 0, 0, 0, 0, (short)0, 0, magicMin + " - " + magicMax, tipContent, (byte)0, null, null));
                    if(magicBonus > 0) {
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -5915866, 0, 0, 0, 0, (short)0, 0, "+" + magicBonus, tipContent, (byte)0, null, null));
                    }

                    if(magicDiff != 0) {
                        int diffColor = magicDiff > 0 ? -16711936 : -65536;
                        String diffText = magicDiff > 0 ? " \u2191" + (int)magicDiff : " \u2193" + (int)magicDiff;
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, diffColor, 0, 0, 0, 0, (short)0, 0, diffText, tipContent, (byte)0, null, null));
                    }
                }

                short physDef = GameConnection.readShort(pkt, cur);
                cur += 2;
                if(physDef > 0) {
                    short physDefBonus = GameConnection.readShort(pkt, cur);
                    cur += 2;
                    short physDefDiff = GameConnection.readShort(pkt, cur);
                    cur += 2;
                    tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u7269\u7406\u9632\u5fa1:", tipContent, (byte)0, null, null));
                    tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, GameConstants.colorPalette[quality], 0, 0, 0, 0, (short)0, 0, String.valueOf(physDef), tipContent, (byte)0, null, null));
                    if(physDefBonus > 0) {
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -5915866, 0, 0, 0, 0, (short)0, 0, "+" + physDefBonus, tipContent, (byte)0, null, null));
                    }

                    if(physDefDiff != 0) {
                        int diffColor = physDefDiff > 0 ? -16711936 : -65536;
                        String diffText = physDefDiff > 0 ? " \u2191" + (int)physDefDiff : " \u2193" + (int)physDefDiff;
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, diffColor, 0, 0, 0, 0, (short)0, 0, diffText, tipContent, (byte)0, null, null));
                    }
                }

                short magicDef = GameConnection.readShort(pkt, cur);
                cur += 2;
                if(magicDef > 0) {
                    short magicDefBonus = GameConnection.readShort(pkt, cur);
                    cur += 2;
                    short magicDefDiff = GameConnection.readShort(pkt, cur);
                    cur += 2;
                    tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u9b54\u6cd5\u9632\u5fa1:", tipContent, (byte)0, null, null));
                    tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, GameConstants.colorPalette[quality], 0, 0, 0, 0, (short)0, 0, String.valueOf(magicDef), tipContent, (byte)0, null, null));
                    if(magicDefBonus > 0) {
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -5915866, 0, 0, 0, 0, (short)0, 0, "+" + magicDefBonus, tipContent, (byte)0, null, null));
                    }

                    if(magicDefDiff != 0) {
                        int diffColor = magicDefDiff > 0 ? -16711936 : -65536;
                        String diffText = magicDefDiff > 0 ? " \u2191" + (int)magicDefDiff : " \u2193" + (int)magicDefDiff;
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, diffColor, 0, 0, 0, 0, (short)0, 0, diffText, tipContent, (byte)0, null, null));
                    }
                }

                short hp = GameConnection.readShort(pkt, cur);
                cur += 2;
                if(hp > 0) {
                    short hpBonus = GameConnection.readShort(pkt, cur);
                    cur += 2;
                    short hpDiff = GameConnection.readShort(pkt, cur);
                    cur += 2;
                    tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u751f\u547d\u503c:", tipContent, (byte)0, null, null));
                    tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, GameConstants.colorPalette[quality], 0, 0, 0, 0, (short)0, 0, String.valueOf(hp), tipContent, (byte)0, null, null));
                    if(hpBonus > 0) {
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -5915866, 0, 0, 0, 0, (short)0, 0, "+" + hpBonus, tipContent, (byte)0, null, null));
                    }

                    if(hpDiff != 0) {
                        int diffColor = hpDiff > 0 ? -16711936 : -65536;
                        String diffText = hpDiff > 0 ? " \u2191" + (int)hpDiff : " \u2193" + (int)hpDiff;
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, diffColor, 0, 0, 0, 0, (short)0, 0, diffText, tipContent, (byte)0, null, null));
                    }
                }

                // Mana is a single short with no bonus or diff fields after it.
                short mp = GameConnection.readShort(pkt, cur);
                cur += 2;
                if(mp > 0) {
                    tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "\u6cd5\u672f\u503c:", tipContent, (byte)0, null, null));
                    tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, GameConstants.colorPalette[quality], 0, 0, 0, 0, (short)0, 0, String.valueOf(mp), tipContent, (byte)0, null, null));
                }

                // attribute list, terminated by -1
                byte attr = pkt[cur++];
                while(attr != -1) {
                    String attrName = GameConstants.attributeNames[attr];
                    tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, attrName + ":", tipContent, (byte)0, null, null));
                    int value = 0;
                    // Value width comes from unitSizes for the attribute: 1, 2 or 4 bytes; any
                    // other width reads no bytes and shows 0.
                    switch(GameConstants.unitSizes[attr]) {
                        case 1: {
                            // One-byte values are read as unsigned here, so byte -1 becomes 255.
                            value = pkt[cur++];
                            if(value < 0) {
                                value += 256;
                            }
                            break;
                        }
                        case 2: {
                            value = GameConnection.readShort(pkt, cur);
                            cur += 2;
                            break;
                        }
                        case 4: {
                            value = GameConnection.readInt(pkt, cur);
                            cur += 4;
                            break;
                        }
                        default:
                            break;
                    }

                    // Attribute 16 is a time in minutes and also clears rawData on the item. For
                    // example, 1505 becomes 1 day, with remainder 65 giving 1 hour and 5 minutes.
                    // A negative value is replaced by a single fixed label, and 0 shows zero
                    // minutes.
                    if(attr == 16) {
                        item.rawData = null;
                        String myText;
                        if(value >= 1440) {
                            myText = String.valueOf(value / 1440) + "\u5929";
                            value %= 1440;
                        } else {
                            myText = "";
                        }

                        if(value >= 60) {
                            myText = myText + String.valueOf(value / 60) + "\u5c0f\u65f6";
                            value %= 60;
                        }

                        if(value > 0) {
                            myText = myText + value + "\u5206\u949f";
                        } else if(value < 0) {
                            myText = "\u5df2\u8fc7\u671f";
                        } else if(myText.length() == 0) {
                            myText = "0\u5206\u949f";
                        }

                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -5636011, 0, 0, 0, 0, (short)0, 0, myText, tipContent, (byte)0, null, null));
                    } else if(attr >= 8 && attr <= 13) {
                        String myRate = "0";
                        if(value >= 10) {
                            myRate = String.valueOf(value / 10);
                            value %= 10;
                        }

                        if(value > 0) {
                            myRate = myRate + "." + String.valueOf(value);
                        }

                        String percent = myRate + "%";
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -5636011, 0, 0, 0, 0, (short)0, 0, percent, tipContent, (byte)0, null, null));
                    } else {
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -5636011, 0, 0, 0, 0, (short)0, 0, String.valueOf(value) + GameConstants.suffixes[attr], tipContent, (byte)0, null, null));
                    }

                    attr = pkt[cur++];
                }

                // Socket block: a count byte, then per socket a gem id short; a nonzero id is
                // followed by a level byte, a name string and a value short. Empty sockets store
                // level 8 and read nothing more.
                byte socketCount = pkt[cur];
                item.sockets = new Buffers();
                item.socketCount = socketCount;
                item.sockets.gemIds = new short[socketCount];
                item.sockets.gemLevels = new byte[socketCount];
                String[] gemNames = new String[socketCount];
                short[] gemValues = new short[socketCount];
                splitTabs = new AnimSprite[socketCount];
                int gemPos = cur + 1;
                for(int s = 0; s < socketCount; s++) {
                    // The first socket frame is created with a different layout argument (16, not
                    // 8); later ones are shifted by their index times the row height from
                    // heightTable.
                    if(s == 0) {
                        splitTabs[s] = new AnimSprite(null, 0, null, (byte)0, (byte)0, (short)16, (short)0, (short)0, (byte)1, '\0', (byte)8, (byte)8, (byte)0, (byte)0, 0, 0, GameConstants.widthTable[Engine.sizeIndex], GameConstants.widthTable[Engine.sizeIndex], (short)0, 0, null, tipContent, null, null);
                    } else {
                        splitTabs[s] = new AnimSprite(null, 0, null, (byte)0, (byte)0, (short)8, (short)0, (short)0, (byte)1, '\0', (byte)8, (byte)8, (byte)0, (byte)0, s * GameConstants.heightTable[Engine.sizeIndex], 0, GameConstants.widthTable[Engine.sizeIndex], GameConstants.widthTable[Engine.sizeIndex], (short)0, 0, null, tipContent, null, null);
                    }

                    tipContent.addChild(splitTabs[s]);
                    splitTabs[s].sheet = Engine.socketSheet;
                    short gemId = GameConnection.readShort(pkt, gemPos);
                    gemPos += 2;
                    item.sockets.gemIds[s] = gemId;
                    if(gemId > 0) {
                        tipContent.addChild(new AnimSprite(null, 0, null, (byte)0, (byte)0, (short)8, (short)0, (short)0, (byte)81, (char)gemId, (byte)0, (byte)0, (byte)0, (byte)0, s * GameConstants.heightTable[Engine.sizeIndex], 0, GameConstants.widthTable[Engine.sizeIndex], GameConstants.widthTable[Engine.sizeIndex], (short)0, 0, null, tipContent, null, null));
                        splitTabs[s].animIndex = pkt[gemPos++];
                        item.sockets.gemLevels[s] = splitTabs[s].animIndex;
                        splitTabs[s].baseFrame = splitTabs[s].animIndex;
                        gemNames[s] = GameConnection.readString(pkt, gemPos);
                        int valuePos = gemNames[s].length() * 2 + 2 + gemPos;
                        gemValues[s] = GameConnection.readShort(pkt, valuePos);
                        gemPos = valuePos + 2;
                    } else {
                        item.sockets.gemLevels[s] = 8;
                    }
                }

                // Gem names and values are listed after all socket icons; empty sockets have null
                // names and are skipped.
                for(int s = 0; s < socketCount; s++) {
                    if(gemNames[s] != null) {
                        tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -4144960, 0, 0, 0, 0, (short)0, 0, gemNames[s], tipContent, (byte)0, null, null));
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -5605547, 0, 0, 0, 0, (short)0, 0, String.valueOf(gemValues[s]), tipContent, (byte)0, null, null));
                    }
                }

                tail = gemPos + 1;
                // A soul-active byte follows the sockets. With soul level above zero, a soul name
                // and value short come next, and an empty name takes only its two ending bytes.
                byte soulActive = pkt[gemPos];
                if(soulLevel > 0) {
                    String soulName = GameConnection.readString(pkt, tail);
                    if(soulName.length() > 0) {
                        int soulColor = soulActive > 0 ? -4194112 : -4144960;
                        int soulPos = soulName.length() * 2 + 2 + tail;
                        short soulValue = GameConnection.readShort(pkt, soulPos);
                        tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -4194112, 0, 0, 0, 0, (short)0, 0, "\u7075\u9b42\u5c5e\u6027", tipContent, (byte)0, null, null));
                        tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -8355585, 0, 0, 0, 0, (short)0, 0, soulName + ":", tipContent, (byte)0, null, null));
                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, soulColor, 0, 0, 0, 0, (short)0, 0, String.valueOf(soulValue), tipContent, (byte)0, null, null));
                        tail = soulPos + 2;
                        // Leaves the type switch once the soul lines are added, with tail already
                        // past the soul value.
                        break;
                    }
                    tail += 2;
                }
                break;
            }
            // Other item types have only the attribute list. Only attribute 16 shows a value (as a
            // time); the rest add just their name label. One-byte values stay signed here.
            default: {
                tail = pos + 1;
                byte attr = pkt[pos];
                while (attr != -1) {
                    String attrName = GameConstants.attributeNames[attr];
                    tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, attrName + ":", tipContent, (byte)0, null, null));
                    int value = 0;
                    switch (GameConstants.unitSizes[attr]) {
                        case 1: {
                            value = pkt[tail];
                            tail++;
                            break;
                        }
                        case 2: {
                            value = GameConnection.readShort(pkt, tail);
                            tail += 2;
                            break;
                        }
                        case 4: {
                            value = GameConnection.readInt(pkt, tail);
                            tail += 4;
                            break;
                        }
                        default:
                            break;
                    }

                    if(attr == 16) {
                        item.rawData = null;
                        String myType = "";
                        if(value >= 1440) {
                            myType = String.valueOf(value / 1440) + "\u5929";
                            value %= 1440;
                        }

                        if(value >= 60) {
                            myType = myType + String.valueOf(value / 60) + "\u5c0f\u65f6";
                            value %= 60;
                        }

                        if(value > 0) {
                            myType = myType + value + "\u5206\u949f";
                        } else if(value < 0) {
                            myType = "\u5df2\u8fc7\u671f";
                        } else if(myType.length() == 0) {
                            myType = "0\u5206\u949f";
                        }

                        tipContent.addChild(new TextBlock(null, null, (short)10, (short)0, (short)0, (byte)1, -5636011, 0, 0, 0, 0, (short)0, 0, myType, tipContent, (byte)0, null, null));
                    }

                    attr = pkt[tail++];
                }
                break;
            }
        }

        // The note string follows the type block and is shown, indented, only when it is not
        // empty.
        String note = GameConnection.readString(pkt, tail);
        note.length();
        if(note.length() > 0) {
            tipContent.addChild(new TextBlock(null, null, (short)16, (short)0, (short)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "  " + note, tipContent, (byte)0, null, null));
        }

        // In either placement step, flag 0x80 is cleared and focus dropped; step 2 also sets child
        // 9 to frame 1.
        switch(this.tradeStep) {
            case 1: {
                panel.flags &= ~0x80;
                panel.focusedItem = null;
                break;
            }
            case 2: {
                AnimSprite button = (AnimSprite)panel.getChild(9);
                if(button != null) {
                    button.overrideFrame = 1;
                    button.animIndex = 1;
                    button.baseFrame = 1;
                }

                panel.flags &= ~0x80;
                panel.focusedItem = null;
                break;
            }
            default:
                break;
        }

        // Layout runs before the icons update, and the icons update before the panel is placed and
        // shown.
        panel.onEvent(0, 0, -5, 0, null);
        shopIcon.updateLayout(false);
        bindIcon.updateLayout(false);
        emblemIcon.updateLayout(false);
        for(int i = 0; i < splitTabs.length; i++) {
            splitTabs[i].updateLayout(false);
        }

        // On an 800-wide screen with a 200-wide panel, step 1 places it at x 600 and step 2 at x
        // 400, which suits two tooltips side by side.
        switch(this.tradeStep) {
            case 1: {
                this.tradeStep = 2;
                panel.moveTo((short)(Engine.screenWidth - panel.width), (short)0);
                break;
            }
            case 2: {
                this.tradeStep = 0;
                panel.moveTo((short)(Engine.screenWidth - panel.width - panel.width), (short)0);
                break;
            }
            default:
                break;
        }

        Engine.sceneLoader.show(panel, true);
    }
    /**
     * Layout: int at 4, target id long at 8, then ints at 16, 20 and 24, and bytes at 28 and 29;
     * the byte at 29 picks whose stats these are.
     */
    public final void updateEntityPosition(byte[] pkt) {
        int playerRoleId = GameConnection.readInt(pkt, 4);
        long targetRoleId = GameConnection.readLong(pkt, 8);
        int flags = GameConnection.readInt(pkt, 16);
        int posXNew = GameConnection.readInt(pkt, 20);
        int posYNew = GameConnection.readInt(pkt, 24);
        byte dirX = pkt[28];
        byte dirY = pkt[29];
        switch(dirY) {
            case 0: {
                // For the own player with byte 28 equal to 1, growth is shown before the stored
                // values are overwritten: posX 100 becoming 130 floats 30. Nothing floats for a
                // drop or while Engine.locked is set.
                if(targetRoleId == this.gameContext.id) {
                    if(dirX == 1) {
                        if(playerRoleId > this.posX && !Engine.locked) {
                            new NumberSprite(this.gameContext.world, this.gameContext, this.gameContext.world.expIcon, playerRoleId - this.posX, (short)100);
                        }

                        if(flags > this.posW && !Engine.locked) {
                            new NumberSprite(this.gameContext.world, this.gameContext, this.gameContext.world.goldIcon, flags - this.posW, (short)500);
                        }
                    }

                    // posY takes the int at byte 20 and posZ the one at byte 24, while posW takes
                    // byte 16, so setStats gets them in the order 4, 20, 16, 24.
                    this.posX = playerRoleId;
                    this.posY = posXNew;
                    this.posW = flags;
                    this.posZ = posYNew;
                    this.gameContext.camera.setStats(this.posX, this.posY, this.posW, this.posZ, true);
                    if(this.gameContext.battle.autoFight && this.gameContext.battle.autoMove) {
                        this.gameContext.battle.refreshFlags(true);
                    }

                    StatusRecord playerInfo = this.panels[4];
                    // a record holds the max hp in left and the hp in top, the max mp in right and the mp in bottom (GameTable.computeAngles, auto-hunt)
                    playerInfo.left = posXNew;
                    playerInfo.top = playerRoleId;
                    playerInfo.right = posYNew;
                    playerInfo.bottom = flags;
                    return;
                }

                // Other players are matched in gameTable by the low 32 bits of the id;
                // computeAngles is skipped for the table's own resources id, and an unmatched id
                // is ignored.
                GameTable table = this.gameTable;
                int roleId = (int)targetRoleId;
                for(int row = 0; row < table.depth; ++row) {
                    if(table.stacks[row].value == roleId) {
                        table.stacks[row].left = posXNew;
                        table.stacks[row].top = playerRoleId;
                        table.stacks[row].right = posYNew;
                        table.stacks[row].bottom = flags;
                        if(roleId != table.resources.id) {
                            table.computeAngles(row);
                        }

                        return;
                    }
                }

                return;
            }
            // Cases 1 to 5 update the panel showing this id. If none matches, the entity is
            // requested from the server; case 3 requests the player's own state instead.
            case 1: {
                if(this.gameContext.panels[2] != null && this.gameContext.panels[2].currentEvent != null && this.gameContext.panels[2].currentEvent.uid == targetRoleId) {
                    this.gameContext.panels[2].setStats(playerRoleId, posXNew, flags, posYNew, true);
                    // Case 1 also copies the first two values into dragPos.
                    this.gameContext.dragPos.x = playerRoleId;
                    this.gameContext.dragPos.y = posXNew;
                    return;
                }

                GameScene.packetSender.requestEntity(targetRoleId);
                return;
            }
            case 2: {
                if(this.gameContext.panels[1] != null && this.gameContext.panels[1].currentEvent != null && this.gameContext.panels[1].currentEvent.uid == targetRoleId) {
                    this.gameContext.panels[1].setStats(playerRoleId, posXNew, flags, posYNew, true);
                    return;
                }

                GameScene.packetSender.requestEntity(targetRoleId);
                return;
            }
            case 3: {
                if(this.gameContext.panels[0] != null && this.gameContext.panels[0].currentEvent != null && this.gameContext.panels[0].currentEvent.uid == targetRoleId) {
                    // Case 3 keeps its two values in targetY and targetW, the same fields
                    // updatePlayerState writes.
                    this.targetY = posXNew;
                    this.targetW = posYNew;
                    this.gameContext.panels[0].setStats(playerRoleId, this.targetY, flags, this.targetW, true);
                    return;
                }

                GameScene.packetSender.requestSelfState();
                return;
            }
            case 4:
            // Types 4 and 5 are checked against panels 3 and 4 in turn.
            case 5: {
                if(this.gameContext.panels[3] != null && this.gameContext.panels[3].currentEvent != null && this.gameContext.panels[3].currentEvent.uid == targetRoleId) {
                    this.gameContext.panels[3].setStats(playerRoleId, posXNew, flags, posYNew, true);
                    return;
                }

                if(this.gameContext.panels[4] != null && this.gameContext.panels[4].currentEvent != null && this.gameContext.panels[4].currentEvent.uid == targetRoleId) {
                    this.gameContext.panels[4].setStats(playerRoleId, posXNew, flags, posYNew, true);
                    return;
                }

                GameScene.packetSender.requestEntity(targetRoleId);
                return;
            }
            default: {
                return;
            }
        }
    }


    /**
     * Layout: map x and y shorts at 4 and 6, entity id long at 8. When the id is the first panel's
     * current target, four stat ints at 16 to 28, a kind byte at 32, a mode byte at 33, an
     * unsigned level at 34 and an auto-walk byte at 35 follow. panels[0] must exist.
     */
    public final void updatePlayerState(byte[] pkt) {
        BaseSprite sprite2 = this.gameContext.panels[0].currentEvent;
        short mapX = GameConnection.readShort(pkt, 4);
        short mapY = GameConnection.readShort(pkt, 6);
        long entityId = GameConnection.readLong(pkt, 8);
        if(sprite2 != null && sprite2.uid == entityId) {
            this.targetY = GameConnection.readInt(pkt, 16);
            int posX = GameConnection.readInt(pkt, 20);
            this.targetW = GameConnection.readInt(pkt, 24);
            int posW = GameConnection.readInt(pkt, 28);
            // The argument order is the int at 20, then 16, then 28, then 24, matching how
            // updateEntityPosition fills its setStats call.
            this.gameContext.panels[0].setStats(posX, this.targetY, posW, this.targetW, false);
            byte spriteKind = pkt[32];
            sprite2.mode = pkt[33];
            short newLevel = GameConnection.readUByte(pkt, 34);
            byte autoWalk = pkt[35];
            // Kind 0 marks a PlayerSprite and anything else an Anchor; either way the sprite is
            // flagged for refresh.
            if(spriteKind == 0) {
                ((PlayerSprite)sprite2).refreshNeeded = true;
                // A player target in mode 1 with auto-walk set makes the player walk to the
                // target's origin.
                if(sprite2.mode == 1 && autoWalk == 1) {
                    this.gameContext.walkTo(sprite2.originX, sprite2.originY, (byte)6, sprite2, null);
                }
            } else {
                ((Anchor)sprite2).refreshNeeded = true;
            }

            this.gameContext.panels[0].setLevel(newLevel, true);
            // The HUD shows state 1 for mode 0 and state 2 for any other mode.
            if(sprite2.mode == 0) {
                this.gameContext.hud.setStateCode(1);
            } else {
                this.gameContext.hud.setStateCode(2);
            }
            return;
        }

        // Any other entity is looked up by id and map position; only its mode and refresh flag
        // change, and the stat fields are not used.
        BaseSprite other = this.gameContext.world.findSprite(entityId, mapX, mapY);
        if(other != null) {
            byte spriteKind = pkt[32];
            other.mode = pkt[33];
            if(spriteKind == 0) {
                ((PlayerSprite)other).refreshNeeded = true;
                return;
            }

            ((Anchor)other).refreshNeeded = true;
        }
    }
}
