/*
 * Builds and runs a shop-style list panel: it loads a page layout on demand, fills one row per
 * entry from a byte buffer, and opens a purchase dialog when a row's button is pressed. update()
 * drives loading: the first call enqueues a request, onEvent stores the reply in pageData, and
 * draw() then parses the layout, sets the currency labels and clones the template row for each
 * further entry. Rows go into one list when type2 is 0, or into successive pages of a ScrollMenu
 * otherwise. Button presses, drags, currency refreshes and teardown arrive through the
 * BattleCallback methods. levelData is read sequentially: bindLayout consumes the first entry into
 * the template and buildItem consumes each later one, each returning the offset that follows.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class LevelPanel extends Element implements BattleCallback {
    /**
     * Static, so every new panel overwrites the value seen by all instances.
     */
    static int levelIndex;
    Panel scene;
    AnimSprite iconA;
    AnimSprite iconB;
    TextBlock titleLabel;
    TextBlock valueLabel;
    BitmapSprite layoutPanel;   // 列表项模板
    BitmapSprite itemPanel;
    ScrollMenu rootGroup;       // type2 不为 0 时使用的分页菜单
    TextBlock nameLabel;
    TextBlock levelLabel;
    TextBlock countLabel;
    FrameSprite buttonA;
    FrameSprite buttonB;
    /**
     * Null makes update() request the layout. onEvent sets it, and getSlotValue and release clear
     * it.
     */
    byte[] pageData;            // 加载得到的界面数据
    GameScene engine;
    /**
     * Zero puts all rows in the single list itemPanel; any other value spreads them over the pages
     * of rootGroup.
     */
    byte type2;
    /**
     * Sent as the resourceId of the layout request in update().
     */
    short cost;
    short width;
    byte slot;
    byte tier;
    /**
     * Selects the currency pair shown and the funds given to the dialog. Only 1, 2 and 4 are
     * handled; any other value leaves the labels as parsed and funds at 0.
     */
    byte mode6;
    String rawValue;
    byte[] levelData;           // 列表项数据源
    /**
     * Stops update() from enqueuing a second request while one is pending; onEvent clears it when
     * the reply arrives.
     */
    boolean loading;

    public LevelPanel(GameScene engine, int levelIndex, short cost, byte type2, String rawValue, byte mode6, short listenerArg, short width, byte slot, byte tier, byte[] src) {
        this.engine = engine;
        LevelPanel.levelIndex = levelIndex;
        this.listenerArg = listenerArg;
        this.mode6 = mode6;
        this.rawValue = rawValue;
        this.cost = cost;
        this.type2 = type2;
        this.width = width;
        this.slot = slot;
        this.tier = tier;
        // Drops a 32-byte header, so src must hold at least 32 bytes or the array size goes
        // negative; a 100-byte src gives a 68-byte levelData.
        levelData = new byte[src.length - 32];
        System.arraycopy(src, 32, levelData, 0, levelData.length);
        loading = false;
    }

    @Override
    public final int getTeamId(Element2 e) {
        return 0;
    }

    @Override
    public final byte checkHit(int x, int y, byte l) {
        return 0;
    }

    /**
     * Whenever type2 is not 0, drags follow the current page's list; type2 0 drags itemPanel.
     */
    @Override
    public final int getDamageRange(Element2 e, short r, int x, int y) {
        int value = 0;
        if (type2 != 0) {
            // Type -102 with a tag is a list row; child 1 of the current page is that page's list
            // container, built in draw().
            if (e.type == -102 && e.tag != null) {
                ((BitmapSprite) rootGroup.currentItem.getChild(1)).scrollBy(y);
                value = 1;
            }
        } else if (e.type == -102 && e.tag != null) {
            itemPanel.scrollBy(y);
            value = 1;
        }
        return value;
    }

    @Override
    public final int getStatValue(Element2 e, short r) {
        // Only type -53 elements open the dialog, and r values 6 and 7 are ignored. Any other
        // element type with a tag sends a packet instead.
        if (e.type == -53) {
            if (r != 6 && r != 7) {
                if (e.tag == null) {
                    scene.hide();
                } else {
                    // For a row button the tag is the row sprite, so its parts are looked up by
                    // the template children's listenerArg values, which buildItem copies to each
                    // row's children.
                    BitmapSprite item = (BitmapSprite) e.tag;
                    TextBlock itemName = (TextBlock) item.getChild(nameLabel.listenerArg);
                    int funds;
                    // The player's funds in the chosen currency become the dialog's maxUnits.
                    switch (mode6) {
                        case 1:
                            funds = GameScene.mapRenderer.gold;
                            break;
                        case 2:
                            funds = GameScene.mapRenderer.silver;
                            break;
                        case 4:
                            funds = GameScene.mapRenderer.balance;
                            break;
                        default:
                            funds = 0;
                            break;
                    }
                    PurchaseScene dialog = engine.tradeDialog;
                    String name = itemName.caption;
                    TileMap icon = ((AnimSprite) item.getChild(iconB.listenerArg)).sheet;
                    int color = itemName.color;
                    byte quality = ((AnimSprite) item.getChild(iconA.listenerArg)).baseFrame;
                    // The price is parsed back from the count label text that buildItem wrote with
                    // readInt, so it round-trips as a decimal integer.
                    int price = Integer.parseInt(item.getChild(countLabel.listenerArg).caption);
                    dialog.itemName = name;
                    dialog.itemIndex = color;
                    dialog.unitPrice = price;
                    dialog.maxUnits = funds;
                    dialog.itemType = r;
                    dialog.iconSlot = icon;
                    dialog.quantity = 1L;
                    dialog.payType = mode6;
                    dialog.payMode = quality;
                    dialog.listenerArg = listenerArg;
                    dialog.itemCode = width;
                    dialog.countMode = slot;
                    dialog.stage = tier;
                    dialog.multiplier = 1L;
                    // 对话框界面未加载时先请求加载
                    if (dialog.stage == 0) {
                        if (dialog.resourceBytes == null) {
                            ActorNode node = new ActorNode();
                            node.dataType = 2;
                            node.resourceId = 11;
                            node.eventCode = 0;
                            node.slot = 0;
                            node.owner = dialog;
                            node.category = 1;
                            node.maxAttempts = 1;
                            ObjLoader.instance.enqueue(node);
                            return 0;
                        }
                    } else if (dialog.altResourceBytes == null) {
                        ActorNode node = new ActorNode();
                        node.dataType = 2;
                        node.resourceId = 14;
                        node.eventCode = 0;
                        node.slot = 0;
                        node.owner = dialog;
                        node.category = 1;
                        node.maxAttempts = 1;
                        ObjLoader.instance.enqueue(node);
                        return 0;
                    }
                    dialog.draw(null, null, 0);
                }
            }
        } else if (e.tag != null) {
            byte[] data = new byte[4];
            GameConnection.writeShort(r, data, 0);
            data[2] = -1;
            GameScene.packetSender.send((short) 0, (short) 33, (byte) 1, data);
        }
        return 0;
    }

    @Override
    public final int getLength(int code) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel panel, short r) {
        // Tears the panel down. With pageData and scene now null and loading false, a later
        // update() requests the layout again.
        GameScene.mapRenderer.detachPanel(scene);
        titleLabel = null;
        valueLabel = null;
        nameLabel = null;
        iconA = null;
        iconB = null;
        levelLabel = null;
        countLabel = null;
        buttonA = null;
        pageData = null;
        scene = null;
        return 0;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final int getSpeed(Element2 e, short old) {
        return 0;
    }

    @Override
    protected final void onEvent(int l, int i, int eventId, int code, Object data) {
        switch(eventId) {
            case -31:
                // The cache entry is released before its value is taken. The panel is then built
                // and attached, as update() would do on its next call.
                ObjLoader.cache.releasePending((CacheEntry) data);
                pageData = (byte[]) ((CacheEntry) data).value;
                loading = false;
                draw(null, null, 0);
                GameScene.mapRenderer.attachPanel(scene);
                break;
        }
    }

    @Override
    public final void release() {
        // Hides the scene and drops both buffers.
        if (scene != null) {
            scene.hide();
        }
        pageData = null;
        levelData = null;
    }

    @Override
    protected final byte update() {
        synchronized (this) {
            // Four states in order: waiting for a reply, no data yet (send the request), data but
            // no scene (build and attach), or built (move the scene sprite each call). The lock
            // keeps the loading check and the set together.
            if (loading) {
            } else if (pageData == null) {
                ActorNode node = new ActorNode();
                node.dataType = 2;
                node.resourceId = cost;
                // -31 is the event id that onEvent handles for the reply, and resourceId carries cost as
                // the request key.
                node.eventCode = -31;
                node.slot = 0;
                node.owner = this;
                node.category = 1;
                node.maxAttempts = 1;
                ObjLoader.instance.enqueue(node);
                loading = true;
            } else if (scene == null) {
                draw(null, null, 0);
                GameScene.mapRenderer.attachPanel(scene);
            } else {
                Engine.sceneLoader.moveSpriteToList(scene);
            }
        }
        return 0;
    }

    /**
     * With no child, this refreshes the currency label that matches r and then repaints; an amount
     * that the mode does not show (as draw sets the labels) is ignored without a repaint.
     */
    @Override
    public final int getDefense(Element2 child, short r) {
        int value = 0;
        if (child == null) {
            if (scene != null) {
                // These branches write lines[0] rather than caption. For example, with mode6 1 and
                // r 2, silver is written to valueLabel. An r value outside the listed ones changes
                // no label but still refreshes.
                switch(r) {
                    case 1:
                        if (mode6 == 1) {
                            titleLabel.lines[0] = String.valueOf(GameScene.mapRenderer.gold);
                            break;
                        }
                        return value;
                    case 2:
                        if (mode6 == 4) return value;
                        valueLabel.lines[0] = String.valueOf(GameScene.mapRenderer.silver);
                        break;
                    case 4:
                        if (mode6 != 4) return value;
                        valueLabel.lines[0] = String.valueOf(GameScene.mapRenderer.balance);
                        break;
                    case 8:
                        if (mode6 != 4) return value;
                        titleLabel.lines[0] = String.valueOf(GameScene.mapRenderer.silverCount);
                        break;
                    case 16:
                        if (mode6 != 2) return value;
                        titleLabel.lines[0] = String.valueOf(GameScene.mapRenderer.tokens);
                        break;
                }
                Panel panel = scene;
                short cx = titleLabel.originX;
                short l = titleLabel.originY;
                panel.refresh();
            }
        } else if (type2 != 0) {
            // Ends a row drag started in getHitChance, on the same container that getDamageRange
            // scrolled.
            if (child.type == -102 && child.tag != null) {
                ((BitmapSprite) rootGroup.currentItem.getChild(1)).resetDrag();
                value = 1;
            }
        } else {
            if (child.type == -102 && child.tag != null) {
                itemPanel.resetDrag();
                value = 1;
            }
        }
        return value;
    }

    /**
     * When type2 is 0, any child other than the scene and the list starts a drag, with no type
     * check.
     */
    @Override
    public final int getHitChance(Element2 child, short r) {
        int value = 0;
        if (type2 != 0) {
            if (child.type == -102 && child.tag != null) {
                ((BitmapSprite) rootGroup.currentItem.getChild(1)).dragging = true;
                value = 1;
            }
        } else if (child != scene && child != itemPanel) {
            itemPanel.dragging = true;
            value = 1;
        }
        return value;
    }

    @Override
    public final int getCritChance(Element2 elem, short variant) {
        return 0;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int alpha) {
        // Rebuilds the whole panel from pageData on every call and replaces scene. The canvas,
        // paint and alpha arguments are not used.
        scene = engine.parseSprite(pageData, 0, (BattleCallback) this);
        FrameSprite leftIcon = (FrameSprite) scene.getChild(6);
        FrameSprite rightIcon = (FrameSprite) scene.getChild(7);

        AnimSprite frameIcon = (AnimSprite) scene.getChild(2);
        // rawValue must parse as a byte, or Byte.parseByte throws NumberFormatException.
        frameIcon.baseFrame = frameIcon.animIndex = Byte.parseByte(rawValue);

        // 条目总数
        short count = GameConnection.readShort(levelData, 0);

        // Children 3 and 4 are the two currency labels that getDefense later updates.
        titleLabel = (TextBlock) scene.getChild(3);
        valueLabel = (TextBlock) scene.getChild(4);
        switch(mode6) {
            case 1:
                titleLabel.caption = String.valueOf(GameScene.mapRenderer.gold);
                valueLabel.caption = String.valueOf(GameScene.mapRenderer.silver);

                titleLabel.color = -986896;
                leftIcon.pendingId = 5018;
                leftIcon.frameSequence[0] = 0;
                rightIcon.pendingId = 5018;
                rightIcon.frameSequence[0] = 1;
                break;
            case 2:
                titleLabel.caption = String.valueOf(GameScene.mapRenderer.tokens);
                valueLabel.caption = String.valueOf(GameScene.mapRenderer.silver);
                titleLabel.color = -32768;
                leftIcon.pendingId = 5010;
                leftIcon.frameSequence[0] = 0;
                rightIcon.pendingId = 5018;
                rightIcon.frameSequence[0] = 1;
                break;
            case 4:
                titleLabel.caption = String.valueOf(GameScene.mapRenderer.silverCount);
                valueLabel.caption = String.valueOf(GameScene.mapRenderer.balance);
                titleLabel.color = -32768;
                leftIcon.pendingId = 5010;
                leftIcon.frameSequence[0] = 1;
                rightIcon.pendingId = 5018;
                rightIcon.frameSequence[0] = 3;
                break;
        }
        if (type2 == 0) {
            // ── 单页模式（type2==0）──
            int pos;

            // itemPanel：列表容器
            itemPanel = (BitmapSprite) scene.getChild(1);
            // Fills the template row from the first entry and returns the offset just past it.
            pos = bindLayout(itemPanel);

            // 两列交替排列，curRow 为当前行的纵向偏移
            int curRow = 0;

            // 逐条目复制为滚动列表子项
            for(int i = 1; i < count; ++i) {
                // Skips the 2-byte prefix in front of each entry. The first entry's prefix sits at
                // offsets 2 and 3, which is why bindLayout starts reading at offset 4.
                pos += 2;
                // Odd entries go right of the template on the current row, and even entries start
                // a new row on the left. With baseY 10 and baseHeight 50, entry 1 lands at y 10,
                // and entries 2 and 3 both land at y 70.
                if (i % 2 == 0) {
                    curRow += layoutPanel.baseY + layoutPanel.baseHeight;
                    pos = buildItem(itemPanel, levelData, pos, curRow, 0);
                } else {
                    int x4 = layoutPanel.baseWidth + layoutPanel.baseX;
                    pos = buildItem(itemPanel, levelData, pos, curRow, x4);
                }
            }

            scene.onEvent(0, 0, -5, 0, null);
            engine.activateSprite(scene, true);
        } else {
            // ── 多分页模式 ──
            rootGroup = (ScrollMenu) scene.getChild(1);
            // rootElement：初始指向第一个分页
            Element2 rootElement = rootGroup.topItems;
            // 每个分页的 1 号子元素是其列表容器
            ScrollContainer initPanel = (ScrollContainer) ((Panel) rootElement).getChild(1);

            // prevType：上一条目的分页类型
            byte prevType = 0;

            int pos = bindLayout(initPanel);
            int curRow = 0;
            int curCol = 1;

            for(int idx = 1; idx < count; ++idx) {
                // In paged mode the first prefix byte is the entry's page type.
                byte pt = levelData[pos];
                pos += 2;
                // 类型变化时切换到下一个分页，重置行列坐标
                if (pt != prevType) {
                    // Pages are walked through the prev link, one step per type change, so entries
                    // must be grouped by type in page order.
                    rootElement = (Element2) rootElement.prev;
                    initPanel = (ScrollContainer) ((Panel) rootElement).getChild(1);
                    pos = buildItem(initPanel, levelData, pos, 0, 0);
                    prevType = pt;
                    curRow = 0;
                    curCol = 1;
                } else {
                    if (curCol % 2 == 0) {
                        curRow += layoutPanel.baseY + layoutPanel.baseHeight;
                        pos = buildItem(initPanel, levelData, pos, curRow, 0);
                    } else {
                        int x3 = layoutPanel.baseWidth + layoutPanel.baseX;
                        pos = buildItem(initPanel, levelData, pos, curRow, x3);
                    }

                    ++curCol;
                }
            }

            scene.onEvent(0, 0, -5, 0, null);
            engine.activateSprite(scene, true);
        }

        return false;
    }

    /**
     * Reads the first entry at fixed offsets: count short at 0, then the entry record from 4
     * (short id, byte type, ubyte level, short icon id, int count, then a string at 14). buildItem
     * reads later entries in the same record form.
     */
    private int bindLayout(ScrollContainer sc) {
        layoutPanel = (BitmapSprite) sc.getChild(1);
        nameLabel = (TextBlock) layoutPanel.getChild(1);
        iconA = (AnimSprite) layoutPanel.getChild(6);
        iconB = (AnimSprite) layoutPanel.getChild(2);
        levelLabel = (TextBlock) layoutPanel.getChild(4);
        countLabel = (TextBlock) layoutPanel.getChild(3);
        buttonA = (FrameSprite) layoutPanel.getChild(5);
        buttonB = (FrameSprite) layoutPanel.getChild(7);
        layoutPanel.tag = this;
        // The first entry's id becomes the template's listenerArg and, further down, buttonA's.
        layoutPanel.listenerArg = GameConnection.readShort(levelData, 4);
        byte pt = levelData[6];
        // The type byte indexes the palette and sets the quality icon frames, so it must be a
        // valid palette index.
        nameLabel.color = GameConstants.colorPalette[pt];
        iconA.overrideFrame = pt;
        iconA.baseFrame = pt;
        iconA.animIndex = pt;
        // The level is shown as a number followed by one fixed character.
        levelLabel.caption = (new StringBuilder(String.valueOf(String.valueOf(GameConnection.readUByte(levelData, 7))))).append(
                "\u7ea7").toString();
        levelLabel.color = nameLabel.color;

        // 加载 iconB 对应的图标资源
        Engine.dispatchAction(GameConnection.readShort(levelData, 8), (byte) 1, -21, iconB, (short) 0, (byte) 1, (byte) 3);

        countLabel.caption = String.valueOf(GameConnection.readInt(levelData, 10));
        buttonA.listenerArg = layoutPanel.listenerArg;
        // The template's own button points at the template row, so a press on it reaches
        // getStatValue with a row sprite as tag, like the cloned rows.
        buttonA.tag = layoutPanel;

        // 按 mode6 设置 buttonB 的显示帧
        switch(mode6) {
            case 1:
                buttonB.frameSequence[0] = 0;
                break;
            case 2:
                buttonB.frameSequence[0] = 1;
                break;
            case 4:
                buttonB.frameSequence[0] = 3;
                break;
        }

        // 名称从偏移 14 开始
        nameLabel.caption = GameConnection.readUnicodeString(levelData, 14);
        // Skips the 2-byte length prefix and two bytes per character; a 3-character name gives
        // offset 22.
        return 14 + (2 + nameLabel.caption.length() * 2);
    }

    /**
     * Reads one record of 10 fixed bytes plus 2 + 2 × name length, and returns the next offset: a
     * 2-character name at offset 22 returns 38. The row is placed at the template's base position
     * shifted by x and y, and each child copies the matching template child's geometry.
     */
    private int buildItem(ScrollContainer parent, byte[] src, int idx0, int y, int x) {
        short itemIndex = GameConnection.readShort(src, idx0);
        int pos = idx0 + 2;
        byte type = src[pos];
        pos++;
        short level = GameConnection.readUByte(src, pos);
        pos++;
        short slotIndex = GameConnection.readShort(src, pos);
        pos += 2;
        int read = GameConnection.readInt(src, pos);
        pos += 4;
        String name = GameConnection.readUnicodeString(src, pos);
        pos = pos + (2 + name.length() * 2);
        BitmapSprite item = new BitmapSprite(this, layoutPanel.scrollHost,
                readCode(layoutPanel), (short) 0, (short) 0, (byte) 3,
                layoutPanel.backColor, (short) 0, (short) 0, (short) (layoutPanel.baseX + x),
                (short) (layoutPanel.baseY + y), layoutPanel.baseWidth,
                layoutPanel.baseHeight, layoutPanel.flags, itemIndex,
                parent, null, (byte) 0, (byte) 0, (byte) 0, this);

                parent.addItem(item);
                TextBlock name2 = new TextBlock(this, null,
                readCode(nameLabel), (short) 0, (short) 0, (byte) 1,
                GameConstants.colorPalette[type], nameLabel.baseX, nameLabel.baseY, nameLabel.baseWidth,
                nameLabel.baseHeight, nameLabel.listenerArg, nameLabel.flags, name, item,
                (byte) 0, null, null);
        // The quality icon takes the entry's type as both of its frame values, the same way
        // bindLayout sets the template icon.
        AnimSprite qualityIcon = new AnimSprite(this, 0, null,
                (byte) 0, (byte) 0, readCode(iconA), (short) 0, (short) 0, (byte) 1, (char) iconA.pendingId,
                type, type, iconA.startFrame, iconA.variant, iconA.baseX, iconA.baseY, iconA.baseWidth,
                iconA.baseHeight, iconA.listenerArg, iconA.flags, iconA.caption, item, null, null);
        // The entry's icon id replaces the template's icon source.
        AnimSprite itemIcon = new AnimSprite(this, 0, null,
                (byte) 0, (byte) 0, readCode(iconB), (short) 0, (short) 0, (byte) 1, (char) slotIndex,
                iconB.baseFrame, iconB.overrideFrame, iconB.startFrame, iconB.variant, iconB.baseX,
                iconB.baseY, iconB.baseWidth, iconB.baseHeight, iconB.listenerArg,
                iconB.flags, iconB.caption, item, null, null);
        TextBlock txtIndex = new TextBlock(this, null,
                readCode(levelLabel), (short) 0, (short) 0, (byte) 1,
                GameConstants.colorPalette[type], levelLabel.baseX, levelLabel.baseY, levelLabel.baseWidth,
                levelLabel.baseHeight, levelLabel.listenerArg, levelLabel.flags, (new StringBuilder(String.valueOf(String.valueOf(level))))
                        .append("\u7ea7").toString(),
                item, (byte) 0, null, null);
        TextBlock count= new TextBlock(this, null,
                readCode(countLabel), (short) 0, (short) 0, (byte) 1,
                countLabel.color, countLabel.baseX, countLabel.baseY, countLabel.baseWidth, countLabel.baseHeight,
                countLabel.listenerArg, countLabel.flags, String.valueOf(read), item, (byte) 0, null, null);
        // The row's buy button carries the entry id where the template button carries the first
        // entry's id.
        FrameSprite fb =new FrameSprite(this, null,
                readCode(buttonA), buttonA.marginLeft, buttonA.marginTop, (byte) 3,
                buttonA.pendingId, buttonA.frameSequence, buttonA.frameWidth, buttonA.frameHeight, buttonA.baseX,
                buttonA.baseY, buttonA.baseWidth, buttonA.baseHeight, itemIndex, buttonA.flags, buttonA.caption, item,
                null, item);

                FrameSprite handler= new FrameSprite(this, null,
                readCode(buttonB), buttonB.marginLeft, buttonB.marginTop,
                (byte) 3, buttonB.pendingId, buttonB.frameSequence, buttonB.frameWidth, buttonB.frameHeight,
                buttonB.baseX, buttonB.baseY, buttonB.baseWidth, buttonB.baseHeight, buttonB.listenerArg, buttonB.flags,
                buttonB.caption, item, null, item);

                // 构建组件树
                item.addChild(name2);
        item.addChild(qualityIcon);
        item.addChild(itemIcon);
        item.addChild(txtIndex);
        item.addChild(count);
        item.addChild(fb);
        item.addChild(handler);
                return pos;
    }

    // 将锚点与对齐参数打包为一个 short
    private static short readCode(Element2 view) {
        // Packs alignX into the low bits, alignY from bit 3, anchorX from bit 6 and anchorY from
        // bit 8: anchorY 1, anchorX 1, alignY 2 and alignX 1 give 256 + 64 + 16 + 1 = 337.
        return (short) ((view.anchorY << 8) + (view.anchorX << 6) + (view.alignY << 3) + view.alignX);
    }
}
