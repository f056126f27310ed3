/*
 * Loads a scrolling two-page list layout on demand, fills it with one row per node from the
 * player's positive and negative node lists, and acts as the layout's callback for taps. update()
 * requests the layout once, guarded by loading, and onEvent receives the parsed ScrollMenu, sizes
 * it, builds the rows and shows it through controller. refreshUnits() later reconciles the
 * existing rows with the current lists through syncUnitNodes instead of rebuilding them.
 * getSlotValue() drops the scene so the next update() loads it again. Event id 68 adds a height
 * taken from the layout tag, layoutUnits() and touch forwarding to the scene loader.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class BattleFieldPage extends Element implements BattleCallback {
    GameScene controller;
    /**
     * Null until onEvent runs and again after getSlotValue; update() treats null as a request to
     * load. items[0] and items[1] are the pages whose child 1 holds the positive and negative
     * rows.
     */
    ScrollMenu scene;
    /**
     * Sent as the second argument of sendCommand08 when a type -57 element is tapped.
     */
    byte kind;
    SkillCommand dialog;
    /**
     * Set by update() before the layout is requested and cleared in onEvent, so update() calls
     * made while a load is pending request nothing.
     */
    boolean loading;

    /**
     * listenerArg picks both the layout that update() loads and whether the id-68 behavior
     * applies; nothing is loaded until update() runs.
     */
    public BattleFieldPage(short eventId, GameScene controller) {
        this.listenerArg = eventId;
        this.controller = controller;
        this.kind = this.listenerArg == (short) 68 ? (byte) 2 : (byte) 1;
        this.loading = false;
    }

    /**
     * Checks run in order, so a mode-0 element only closes the page whatever its type. Closing
     * deactivates and removes the scene but keeps the reference, so update() can show it again
     * without reloading. Returns 0 in every case.
     */
    @Override
    public final int getStatValue(Element2 panel, short action) {
        if (panel.mode == 0) {
            Element2.setActiveRecursive(this.scene, false);
            this.controller.removeSprite(this.scene);
            // Action 101 also opens the SkillCommand page with id 69, created once and reused.
            if (action == (short) 101) {
                if (this.dialog == null) {
                    this.dialog = new SkillCommand((short) 69);
                }
                this.dialog.update();
            }
        } else if (panel.type == (byte) -57) {
            GameScene.packetSender.sendCommand08(action, this.kind);
        } else if (panel.type == (byte) -62) {
            // A walking player is stopped and given 400 ms before the command is sent with 3 in
            // place of kind.
            if (Player.moveState == (byte) 1) {
                GameScene.mapRenderer.stopMoving();
                Engine.sleep(400);
            }
            GameScene.packetSender.sendCommand08(action, (byte) 3);
            AnimSprite showObj = (AnimSprite) panel;
            GameScene.mapRenderer.redraw();
            if (GameScene.mapRenderer.panelState == (byte) 1) {
                GameScene.mapRenderer.overlayPanel.repaint();
            }
            // briefly show the pressed state
            showObj.frameNum = 1;
            // frameY is shifted by 2 and restored after 150 ms; the two steps must stay paired or
            // the button stays offset.
            showObj.frameY += 2;
            showObj.parent.repaint();
            Engine.sleep(150);
            showObj.frameY -= 2;
            showObj.frameNum = 0;
            showObj.parent.repaint();
        } else if (this.listenerArg == (short) 68) {
            Engine.sceneLoader.handleTouchAt(126);
        }
        return 0;
    }

    /**
     * Forwards Integer.MAX_VALUE to handleTouchAt only on the id-68 page.
     */
    @Override
    public final int getTeamId(Element2 panel) {
        if (this.listenerArg == (short) 68) {
            Engine.sceneLoader.handleTouchAt(Integer.MAX_VALUE);
        }
        return 0;
    }

    /**
     * Answers 0 with no side effects, as do getDamageRange, getDefense, getSpeed, getCritChance,
     * checkHit and getLength.
     */
    @Override
    public final int getHitChance(Element2 panel, short action) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 panel, short action, int width, int height) {
        return 0;
    }

    @Override
    public final int getDefense(Element2 panel, short action) {
        return 0;
    }

    @Override
    public final int getSpeed(Element2 panel, short action) {
        return 0;
    }

    /**
     * Forgets the layout without hiding or releasing it; the next update() sees scene as null and
     * loads a fresh copy.
     */
    @Override
    public final int getSlotValue(Panel panel, short slot) {
        this.scene = null;
        return 0;
    }

    @Override
    public final int getCritChance(Element2 panel, short action) {
        return 0;
    }

    /**
     * Only the id-68 page resizes, and scene must already be loaded. A positive rankingIndex is
     * the space left free below the scene; zero or less means read it from the layout tag, and
     * with a null tag the passed value is used unchanged.
     */
    protected final void layoutUnits(int rankingIndex) {
        if (this.listenerArg == (short) 68) {
            if (rankingIndex <= 0) {
                // the layout tag holds the offset as one unsigned byte or a big-endian unsigned short
                byte[] rank1 = (byte[]) this.scene.tag;
                if (rank1 != null) {
                    if (rank1.length == 1) {
                        // Example: tag {(byte) -56} gives -56 + 256 = 200; tag {1, 44} gives (1 <<
                        // 8) + 44 = 300.
                        rankingIndex = rank1[0] < (byte) 0 ? rank1[0] + 256 : rank1[0];
                    } else {
                        rankingIndex = ((rank1[0] < (byte) 0 ? rank1[0] + 256 : rank1[0]) << 8) + (rank1[1] < (byte) 0 ? rank1[1] + 256 : rank1[1]);
                    }
                }
            }
            // Example: screenHeight 800, offset 200 and baseY 100 give height2 500 and bottom 600,
            // that is, the screen height minus the offset. viewHeight then takes off padding on
            // both sides and one iconSize.
            this.scene.height2 = this.scene.baseHeight = (short) ((Engine.screenHeight - rankingIndex) - this.scene.baseY);
            this.scene.baseHeight = this.scene.height2;
            this.scene.bottom = this.scene.baseY + this.scene.height2;
            this.scene.viewHeight = (short) (((this.scene.height2 - this.scene.padding) - this.scene.padding) - this.scene.iconSize);
            int i = 0;
            while (i < this.scene.items.length) {
                // Each page and the BitmapSprite at its child 1 take the same height and bottom
                // and scroll back to 0 before layout() places the rows at the new size.
                this.scene.items[i].baseHeight = this.scene.items[i].viewHeight = this.scene.items[i].height2 = this.scene.viewHeight;
                this.scene.items[i].scrollPos = 0;
                this.scene.items[i].bottom = this.scene.bottom;
                BitmapSprite menu = (BitmapSprite) this.scene.items[i].findChild(1);
                menu.baseHeight = menu.viewHeight = menu.height2 = this.scene.items[i].height2;
                menu.scrollPos = 0;
                menu.bottom = this.scene.bottom;
                menu.layout();
                i++;
            }
        }
    }

    /**
     * Reconciles a container's rows with the node list. align serves as a seen mark: it is cleared
     * first and set to 1 on nodes whose questId equals a row's listenerArg.
     */
    private void syncUnitNodes(TextNode node, ScrollContainer scene) {
        TextNode prevNode = node;
        while (prevNode != null) {
            prevNode.align = (byte) 0;
            prevNode = prevNode.next;
        }
        Element2 item = scene.topItems;
        Element2 nextItem = null;
        Element2 lastItem = null;
        // Walks from topItems along prev. A row occupies item, item.prev and item.prev.prev (its
        // frame, text and icon), so prev.prev.prev is the next row's frame.
        while (item != null) {
            // Only the first node with a matching questId is marked, so if two nodes share a
            // questId, the second one gets a new row on every call.
            TextNode topNode = node;
            short targetEquipSlot = item.listenerArg;
            TextNode curNode = topNode;
            while (curNode != null) {
                if (curNode.questId == targetEquipSlot) {
                    curNode.align = (byte) 1;
                    break;
                }
                curNode = curNode.next;
            }
            if (curNode == null) {
                // no node left for this row: unlink its three items
                if (item.next == null) {
                    // When the first row goes, the next row's frame becomes topItems.
                    scene.topItems = (Element2) item.prev.prev.prev;
                    if (scene.topItems != null) {
                        scene.topItems.next = null;
                    }
                } else {
                    // For a later row, item.next is the previous row's icon; linking it to the
                    // following row's frame, and back again, splices out this row's three items.
                    item.next.prev = (Element2) item.prev.prev.prev;
                    if (item.next.prev != null) {
                        item.next.prev.next = item.next;
                    }
                }
                item.release();
                item.prev.release();
                item.prev.prev.release();
            } else {
                AnimSprite unit2 = (AnimSprite) item;
                // The frame index is status + markType * 3, the same formula used when the row was
                // created.
                unit2.animIndex = (byte) (curNode.status + (curNode.markType * 3));
            }
            nextItem = (Element2) item.prev.prev.prev;
            lastItem = item;
            item = nextItem;
        }
        // lastItem is the last frame visited; when its releaseFlag is 1, topTail moves to the item
        // that followed it.
        if (lastItem != null && lastItem.releaseFlag == (byte) 1) {
            scene.topTail = (Element2) lastItem.next;
        }
        // Half the gap between the row frame height and the line height, e.g. (40 - 24) / 2 = 8,
        // passed to each label as its offset.
        int offsetX = (Engine.rowFrame.height - Engine.lineHeight) / 2;
        TextNode curNode = node;
        while (curNode != null) {
            // Nodes left unmarked had no row, so each one gets the same frame, label and icon trio
            // that onEvent builds, added in the same order.
            if (curNode.align == (byte) 0) {
                AnimSprite slot = new AnimSprite(this, 0, null, (byte) 0, (byte) 0, (short) 16, (short) 0, (short) 0, (byte) -109, '\u4e34', (byte) ((curNode.markType * 3) + curNode.status), (byte) -1, (byte) 0, (byte) 0, 0, 10, Engine.rowFrame.width, Engine.rowFrame.height, curNode.questId, 0, "", scene, null, curNode);
                TextLabel unit = new TextLabel(this, null, (short) 0, (short) 10, (short) 0, (short) 0, (byte) 3, -1, 0, offsetX, 0, -1, curNode.questId, 3, curNode.text, scene, null, (byte) 0, null, curNode);
                unit.setTextColor(GameConstants.colorsA[curNode.category]);
                AnimSprite slot2 = new AnimSprite(this, 0, null, (byte) 0, (byte) 0, (short) 10, (short) 0, (short) 0, (byte) 3, 'F', (byte) 0, (byte) -1, (byte) 0, (byte) 0, 0, 0, Engine.rowIcon.width, Engine.rowIcon.height, curNode.questId, 0, "", scene, null, curNode);
                slot.touchable = false;
                scene.addItem(slot);
                scene.addItem(unit);
                scene.addItem(slot2);
            }
            curNode = curNode.next;
        }
    }

    /**
     * Does nothing before the first load or after getSlotValue. Only removed rows, new nodes and
     * frame indices change; the closing onEvent call and repaint match the first build.
     */
    public final void refreshUnits() {
        if (this.scene != null) {
            PacketHandler gameMap = GameScene.mapRenderer.player;
            syncUnitNodes(gameMap.positiveHead, (ScrollContainer) this.scene.items[0].findChild(1));
            syncUnitNodes(gameMap.negativeHead, (ScrollContainer) this.scene.items[1].findChild(1));
            this.scene.onEvent(0, 0, -5, 0, null);
            this.scene.repaint();
        }
    }

    /**
     * The loaded layout arrives as a CacheEntry in event, and the other arguments are unused. The
     * entry leaves ObjLoader.cache before parsing.
     */
    @Override
    protected final void onEvent(int x, int y, int deltaX, int deltaY, Object event) {
        ObjLoader.cache.remove((CacheEntry) event);
        byte[] data = (byte[]) ((CacheEntry) event).value;
        this.scene = (ScrollMenu) Engine.sceneLoader.parseSprite(data, 0, (BattleCallback) this);
        this.loading = false;
        int offsetX = (Engine.rowFrame.height - Engine.lineHeight) / 2;
        if (this.listenerArg == (short) 68) {
            // The tag is decoded as in layoutUnits; here only the scene is resized, and with a
            // null tag it keeps its parsed size.
            byte[] rank1 = (byte[]) this.scene.tag;
            if (rank1 != null) {
                int rankingIndex;
                if (rank1.length == 1) {
                    rankingIndex = rank1[0] < (byte) 0 ? rank1[0] + 256 : rank1[0];
                } else {
                    rankingIndex = ((rank1[0] < (byte) 0 ? rank1[0] + 256 : rank1[0]) << 8) + (rank1[1] < (byte) 0 ? rank1[1] + 256 : rank1[1]);
                }
                this.scene.height2 = (short) ((Engine.screenHeight - rankingIndex) - this.scene.baseY);
                this.scene.baseHeight = this.scene.height2;
                this.scene.bottom = this.scene.baseY + this.scene.height2;
                this.scene.viewHeight = (short) (((this.scene.height2 - this.scene.padding) - this.scene.padding) - this.scene.iconSize);
            }
        }
        // Every row carries its node's questId in each of its three items, which is what
        // syncUnitNodes matches against later.
        PacketHandler unit = GameScene.mapRenderer.player;
        TextNode unit2 = unit.positiveHead;
        ScrollContainer scene = (ScrollContainer) ((Panel) this.scene.topItems).findChild(1);
        while (unit2 != null) {
            AnimSprite slot = new AnimSprite(this, 0, null, (byte) 0, (byte) 0, (short) 16, (short) 0, (short) 0, (byte) -109, '\u4e34', (byte) ((unit2.markType * 3) + unit2.status), (byte) -1, (byte) 0, (byte) 0, 0, 10, Engine.rowFrame.width, Engine.rowFrame.height, unit2.questId, 0, "", scene, null, unit2);
            TextLabel label = new TextLabel(this, null, (short) 0, (short) 10, (short) 0, (short) 0, (byte) 3, -1, 0, offsetX, 0, -1, unit2.questId, 3, unit2.text, scene, null, (byte) 0, null, unit2);
            label.setTextColor(GameConstants.colorsA[unit2.category]);
            AnimSprite slot2 = new AnimSprite(this, 0, null, (byte) 0, (byte) 0, (short) 10, (short) 0, (short) 0, (byte) 3, 'F', (byte) 0, (byte) -1, (byte) 0, (byte) 0, 0, 0, Engine.rowIcon.width, Engine.rowIcon.height, unit2.questId, 0, "", scene, null, unit2);
            slot.touchable = false;
            scene.addItem(slot);
            scene.addItem(label);
            scene.addItem(slot2);
            unit2 = unit2.next;
        }
        unit2 = unit.negativeHead;
        // Negative nodes go to the second page, reached through topItems.prev.
        ScrollContainer scene2 = (ScrollContainer) ((Panel) this.scene.topItems.prev).findChild(1);
        while (unit2 != null) {
            AnimSprite slot = new AnimSprite(this, 0, null, (byte) 0, (byte) 0, (short) 16, (short) 0, (short) 0, (byte) -109, '\u4e34', (byte) ((unit2.markType * 3) + unit2.status), (byte) -1, (byte) 0, (byte) 0, 0, 10, Engine.rowFrame.width, Engine.rowFrame.height, unit2.questId, 0, "", scene2, null, unit2);
            TextLabel label = new TextLabel(this, null, (short) 0, (short) 10, (short) 0, (short) 0, (byte) 3, -1, 0, offsetX, 0, -1, unit2.questId, 3, unit2.text, scene2, null, (byte) 0, null, unit2);
            label.setTextColor(GameConstants.colorsA[unit2.category]);
            AnimSprite slot2 = new AnimSprite(this, 0, null, (byte) 0, (byte) 0, (short) 10, (short) 0, (short) 0, (byte) 3, 'F', (byte) 0, (byte) -1, (byte) 0, (byte) 0, 0, 0, Engine.rowIcon.width, Engine.rowIcon.height, unit2.questId, 0, "", scene2, null, unit2);
            slot.touchable = false;
            scene2.addItem(slot);
            scene2.addItem(label);
            scene2.addItem(slot2);
            unit2 = unit2.next;
        }
        this.scene.onEvent(0, 0, -5, 0, null);
        this.controller.showPanel(this.scene, true);
    }

    @Override
    public final byte checkHit(int eventType, int x, byte y) {
        return (byte) 0;
    }

    @Override
    public final int getLength(int slot) {
        return 0;
    }

    /**
     * The check and the set of loading happen inside one synchronized block. A visible scene is
     * passed to moveSpriteToList; a hidden one, such as after a mode-0 tap, is reactivated and
     * shown. Returns 0.
     */
    @Override
    protected final byte update() {
        synchronized (this) {
            if (!this.loading) {
                if (this.scene == null) {
                    this.loading = true;
                    Engine.loadLayout(this.listenerArg, (byte) 2, 0, this, (short) 0, (byte) 1, (byte) 3);
                } else if (this.scene.visible) {
                    this.controller.moveSpriteToList(this.scene);
                } else {
                    Element2.setActiveRecursive(this.scene, true);
                    this.controller.showPanel(this.scene, true);
                }
            }
        }
        return (byte) 0;
    }

    @Override
    protected final void reset() {
    }

    /**
     * Draws nothing and returns false; reset() and release() are empty as well.
     */
    @Override
    public final boolean draw(Canvas render, Paint paint, int frame) {
        return false;
    }

    @Override
    public final void release() {
    }
}
