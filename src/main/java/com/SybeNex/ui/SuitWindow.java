/*
 * Shows, in one shared window instance, three rows of suit bonuses for a target player, in either
 * normal mode (1) or star mode (2). show() records the target and mode and calls update(). The
 * first update() asks for the panel resource. Its arrival in onEvent(-31) builds the panel, binds
 * the rows, shows the panel and sends the query through refresh(). updateSuits() then fills the
 * rows from the server reply and hides panelRoot. When the panel closes, getSlotValue() drops
 * every child reference, so later replies are ignored and the next update() requests the resource
 * again. getStatValue() handles the panel's ids 20 and 50.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 套装信息窗口。
 *
 * <p>同一窗口分别承载普通套装（模式 1）与星级套装（模式 2）两种模式，根据
 * {@link #mode5} 选择数据源与显示方式。窗口内部为三行，每行有标题、套装图标
 * 与八项加成文本。
 *
 * <p>百分比加成由服务端发来的无符号字节除以 10 得到，显示为 "+{@code value%}"。
 */
public final class SuitWindow extends Element implements BattleCallback {
    // -------------------------------------------------------------------------
    // 常量
    // -------------------------------------------------------------------------

    public static final String[] suitNames = {"绿色套装", "紫色套装", "完美套装", "神圣套装"};

    public static final String[] starSuitNames = {
        "五星套装", "八星套装", "十星套装", "十二星套装", "十三星套装", "十四星套装", "十五星套装"
    };

    // -------------------------------------------------------------------------
    // 单例句柄
    // -------------------------------------------------------------------------

    public static SuitWindow instance;

    // -------------------------------------------------------------------------
    // UI 子对象
    // -------------------------------------------------------------------------

    Panel session;

    /** 请求数据时显示、收到数据后隐藏的精灵。 */
    AnimSprite panelRoot;

    /** 第一行的附加标签。 */
    TextLabel ownerBox;

    /** 第二行的附加文本（星套模式使用）。 */
    TextBlock starLabel;

    /** 第三行的附加文本（星套模式使用）。 */
    TextBlock fullLevelLabel;

    /** 三行的标题。 */
    TextBlock[] titleLabels;

    /** 三行的套装图标精灵。 */
    AnimSprite[] slotBars;

    /** 三行中的八项加成文本块。 */
    TextBlock[][] cells;

    // -------------------------------------------------------------------------
    // 状态
    // -------------------------------------------------------------------------

    /** 是否已发起窗口资源请求。 */
    boolean requested;

    /** 当前显示的目标 id（由 show() 设置）。 */
    int targetId;

    /**
     * 套装窗口模式：
     * 1=普通套装，2=星套
     */
    byte mode5;

    // -------------------------------------------------------------------------
    // 静态入口
    // -------------------------------------------------------------------------

    /**
     * 打开套装窗口并展示指定目标的套装信息。
     *
     * @param targetId 目标玩家 id
     * @param mode5    套装模式：1=普通套装，2=星套
     */
    public static void show(int targetId, byte mode5) {
        // Created lazily and shared by every call.
        if (instance == null) {
            instance = new SuitWindow();
        }
        // 模式发生切换时先关闭已打开的窗口
        if (instance.session != null && mode5 != instance.mode5) {
            instance.session.release();
        }
        instance.mode5 = mode5;
        instance.targetId = targetId;
        instance.update();
    }

    // -------------------------------------------------------------------------
    // BattleCallback 与刷新
    // -------------------------------------------------------------------------

    @Override
    public final int getStatValue(Element2 element, short id) {
        // Id 20 fires scene trigger 149 in mode 1 and 150 otherwise. Id 50 releases the panel.
        // Every id returns 0.
        switch (id) {
            case 20:
                if (mode5 == 1) {
                    Engine.sceneLoader.trigger(149);
                } else {
                    Engine.sceneLoader.trigger(150);
                }
                break;
            case 50:
                session.release();
                break;
        }
        return 0;
    }

    /**
     * The reply type is read from the fixed index data[4], not relative to off. Row records start
     * at off + 1. Each row begins with a flag byte. A zero flag makes the record that single byte.
     * A non-zero flag is followed by four ints, four rate bytes, a level byte and a quality or
     * star byte, so the record is 1 + 16 + 6 = 23 bytes. pos moves past each record in turn.
     */
    public final void updateSuits(byte[] data, int off) {
        TileMap bodyFrames;

        int pos = off + 1;
        byte type = data[4];
        // A reply is applied only if it matches the current mode (or says the target is offline)
        // and the panel is still open. A late reply for the other mode never overwrites the rows.
        if ((type == this.mode5 || type != 1 && type != 2) && this.session != null) {
            // Type 1 rows use suitFrames and type 2 rows use starSuitFrames. Any other type closes
            // the panel and shows the offline message instead.
            if (type == 1) {
                bodyFrames = Engine.suitFrames;
            } else if (type == 2) {
                bodyFrames = Engine.starSuitFrames;
            } else {
                if (this.session != null) {
                    this.session.release();
                }
                Player.showMessage("目标玩家不在线！", 0);
                return;
            }
            if (type == 1) {
                for (int row = 0; row < 3; row++) {
                    TextBlock[] uiArr = this.cells[row];
                    // The frame sheet is set and the layout refreshed before the flag is read, so
                    // empty rows also use the current sheet.
                    this.slotBars[row].sheet = bodyFrames;
                    this.slotBars[row].updateLayout(false);
                    int next = pos + 1;
                    // An empty row sets all eight cells to "--". It advances pos by the flag byte
                    // alone.
                    if (data[pos] == 0) {
                        TextBlock[] cs = this.cells[row];
                        for (TextBlock cell : cs) {
                            cell.lines[0] = "--";
                        }
                        switch (row) {
                            case 0:
                                this.titleLabels[row].lines[0] = "未达成套装";
                                this.titleLabels[row].color = -1048576;
                                this.slotBars[row].baseFrame = 0;
                                this.slotBars[row].overrideFrame = 0;
                                this.slotBars[row].animIndex = 0;
                                break;
                            case 1:
                                this.titleLabels[row].lines[0] = "【已满质】";
                                this.titleLabels[row].color = GameConstants.colorPalette[6];
                                this.slotBars[row].baseFrame = 4;
                                this.slotBars[row].overrideFrame = 4;
                                this.slotBars[row].animIndex = 4;
                                break;
                            case 2:
                                this.titleLabels[row].lines[0] = "【已满级】";
                                // Row 2 copies row 0's color and frame. The loop fills rows in
                                // order 0, 1, 2, so row 0 is always set by this time.
                                this.titleLabels[row].color = this.titleLabels[0].color;
                                this.slotBars[row].baseFrame = this.slotBars[0].baseFrame;
                                this.slotBars[row].overrideFrame = this.slotBars[0].baseFrame;
                                this.slotBars[row].animIndex = this.slotBars[0].baseFrame;
                                break;
                        }
                        pos = next;
                    } else {
                        // The four ints are read big-end first in wire order, but shown in the
                        // order value3, value2, value0, value1. The rate bytes are shown in the
                        // same permuted order.
                        int value0 = GameConnection.readInt(data, next);
                        next += 4;
                        int value1 = GameConnection.readInt(data, next);
                        next += 4;
                        int value2 = GameConnection.readInt(data, next);
                        next += 4;
                        int value3 = GameConnection.readInt(data, next);
                        next += 4;
                        byte rate0 = data[next++];
                        byte rate1 = data[next++];
                        byte rate2 = data[next++];
                        byte rate3 = data[next++];
                        byte level = data[next++];
                        byte quality = data[next++];
                        pos = next;
                        // Example: level 2 and quality 4 give (2 + 1) * 20 = 60 with suitNames[1],
                        // and frame index 2. Quality must be 3 to 6 to index suitNames, which puts
                        // the frame index at 1 to 4.
                        this.titleLabels[row].lines[0] = String.format("%d%s", (level + 1) * 20, suitNames[quality - 3]);
                        this.titleLabels[row].color = GameConstants.colorPalette[quality];
                        this.slotBars[row].baseFrame = (byte) (quality - 2);
                        this.slotBars[row].overrideFrame = (byte) (quality - 2);
                        this.slotBars[row].animIndex = (byte) (quality - 2);
                        uiArr[0].lines[0] = String.format("+%d", value3);
                        uiArr[1].lines[0] = String.format("+%d", value2);
                        uiArr[2].lines[0] = String.format("+%d", value0);
                        uiArr[3].lines[0] = String.format("+%d", value1);
                        // The rate is treated as unsigned and then divided by 10 with truncation.
                        // Example: byte -106 becomes 150, shown as "+15%". Byte 255 read as -1
                        // becomes 255, shown as "+25%".
                        uiArr[4].lines[0] = String.format("+%d%%", rate3 >= 0 ? rate3 / 10 : (rate3 + 256) / 10);
                        uiArr[5].lines[0] = String.format("+%d%%", rate2 >= 0 ? rate2 / 10 : (rate2 + 256) / 10);
                        uiArr[6].lines[0] = String.format("+%d%%", rate0 >= 0 ? rate0 / 10 : (rate0 + 256) / 10);
                        uiArr[7].lines[0] = String.format("+%d%%", rate1 >= 0 ? rate1 / 10 : (rate1 + 256) / 10);
                    }
                }
            } else {
                // Star mode follows the same record layout. Rows 1 and 2 write their text to
                // starLabel and fullLevelLabel instead of the title labels.
                for (int row = 0; row < 3; row++) {
                    TextBlock[] uiArr2 = this.cells[row];
                    this.slotBars[row].sheet = bodyFrames;
                    this.slotBars[row].updateLayout(false);
                    int next = pos + 1;
                    if (data[pos] == 0) {
                        TextBlock[] cs2 = this.cells[row];
                        for (TextBlock cell2 : cs2) {
                            cell2.lines[0] = "--";
                        }
                        switch (row) {
                            case 0:
                                this.titleLabels[row].lines[0] = "未达成套装";
                                this.titleLabels[row].color = -1048576;
                                this.slotBars[row].baseFrame = 0;
                                this.slotBars[row].overrideFrame = 0;
                                this.slotBars[row].animIndex = 0;
                                break;
                            case 1:
                                this.starLabel.lines[0] = "【已满星】";
                                // Row 1's empty state sets frame 15 and leaves titleLabels[1]
                                // untouched.
                                this.slotBars[row].baseFrame = 15;
                                this.slotBars[row].overrideFrame = 15;
                                this.slotBars[row].animIndex = 15;
                                break;
                            case 2:
                                this.fullLevelLabel.lines[0] = "【已满级】";
                                this.slotBars[row].baseFrame = this.slotBars[0].baseFrame;
                                this.slotBars[row].overrideFrame = this.slotBars[0].baseFrame;
                                this.slotBars[row].animIndex = this.slotBars[0].baseFrame;
                                break;
                        }
                        pos = next;
                    } else {
                        int value0 = GameConnection.readInt(data, next);
                        next += 4;
                        int value1 = GameConnection.readInt(data, next);
                        next += 4;
                        int value2 = GameConnection.readInt(data, next);
                        next += 4;
                        int value3 = GameConnection.readInt(data, next);
                        next += 4;
                        byte rate0 = data[next++];
                        byte rate1 = data[next++];
                        byte rate2 = data[next++];
                        byte rate3 = data[next++];
                        int level = data[next++];
                        byte stars = data[next++];
                        pos = next;
                        switch (row) {
                            case 0:
                                // Example: level 4 and 8 stars give "100级8星套" on row 0, "同级8星" on
                                // row 1 and "100级8星" on row 2.
                                this.titleLabels[row].lines[0] = String.format("%d级%d星套", (level + 1) * 20, stars);
                                break;
                            case 1:
                                this.starLabel.lines[0] = String.format("同级%d星", Byte.valueOf(stars));
                                break;
                            case 2:
                                this.fullLevelLabel.lines[0] = String.format("%d级%d星", (level + 1) * 20, stars);
                                break;
                        }
                        // Each listed star count sets both a palette color and a frame index equal
                        // to that count. Any other count leaves the row's color and frames as they
                        // already were.
                        switch (stars) {
                            case 5:
                                this.titleLabels[row].color = GameConstants.colorPalette[3];
                                this.slotBars[row].baseFrame = 5;
                                this.slotBars[row].overrideFrame = 5;
                                this.slotBars[row].animIndex = 5;
                                break;
                            case 8:
                                this.titleLabels[row].color = GameConstants.colorPalette[4];
                                this.slotBars[row].baseFrame = 8;
                                this.slotBars[row].overrideFrame = 8;
                                this.slotBars[row].animIndex = 8;
                                break;
                            case 10:
                                this.titleLabels[row].color = GameConstants.colorPalette[4];
                                this.slotBars[row].baseFrame = 10;
                                this.slotBars[row].overrideFrame = 10;
                                this.slotBars[row].animIndex = 10;
                                break;
                            case 12:
                                this.titleLabels[row].color = GameConstants.colorPalette[4];
                                this.slotBars[row].baseFrame = 12;
                                this.slotBars[row].overrideFrame = 12;
                                this.slotBars[row].animIndex = 12;
                                break;
                            case 13:
                                this.titleLabels[row].color = GameConstants.colorPalette[5];
                                this.slotBars[row].baseFrame = 13;
                                this.slotBars[row].overrideFrame = 13;
                                this.slotBars[row].animIndex = 13;
                                break;
                            case 14:
                                this.titleLabels[row].color = GameConstants.colorPalette[6];
                                this.slotBars[row].baseFrame = 14;
                                this.slotBars[row].overrideFrame = 14;
                                this.slotBars[row].animIndex = 14;
                                break;
                            case 15:
                                this.titleLabels[row].color = GameConstants.colorPalette[6];
                                this.slotBars[row].baseFrame = 15;
                                this.slotBars[row].overrideFrame = 15;
                                this.slotBars[row].animIndex = 15;
                                break;
                        }
                        uiArr2[0].lines[0] = String.format("+%d", value3);
                        uiArr2[1].lines[0] = String.format("+%d", value2);
                        uiArr2[2].lines[0] = String.format("+%d", value0);
                        uiArr2[3].lines[0] = String.format("+%d", value1);
                        uiArr2[4].lines[0] = String.format("+%d%%", rate3 >= 0 ? rate3 / 10 : (rate3 + 256) / 10);
                        uiArr2[5].lines[0] = String.format("+%d%%", rate2 >= 0 ? rate2 / 10 : (rate2 + 256) / 10);
                        uiArr2[6].lines[0] = String.format("+%d%%", rate0 >= 0 ? rate0 / 10 : (rate0 + 256) / 10);
                        uiArr2[7].lines[0] = String.format("+%d%%", rate1 >= 0 ? rate1 / 10 : (rate1 + 256) / 10);
                    }
                }
            }
            // Reached only when a reply has been applied, and it undoes the visible flag set in
            // refresh().
            this.panelRoot.visible = false;
        }
    }

    // -------------------------------------------------------------------------
    // Element 接口
    // -------------------------------------------------------------------------

    @Override
    protected final void reset() {
    }

    @Override
    protected final byte update() {
        // 首次进入先请求窗口资源；已加载则重新查询数据并置前显示
        if (session == null) {
            if (!requested) {
                requested = true;
                // The requested flag stops a second request while the first is pending. onEvent
                // clears it once the resource arrives.
                Engine.requestResource(148, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
            }
        } else {
            // A panel that already exists is listed, then queried again instead of rebuilt (the
            // answer may close it at once).
            Engine.sceneLoader.moveSpriteToList(session);
            refresh();
        }
        return 0;
    }

    @Override
    public final boolean draw(Canvas g, Paint p, int mode) {
        // Draws nothing itself and returns false.
        return false;
    }

    @Override
    public final void release() {
    }

    // -------------------------------------------------------------------------
    // BattleCallback 实现（本窗口对外部回调不响应）
    // -------------------------------------------------------------------------

    @Override
    public final int getTeamId(Element2 element) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel panel, short key) {
        // 窗口关闭时释放对界面子对象的引用
        session = null;
        ownerBox = null;
        titleLabels = null;
        slotBars = null;
        cells = null;
        panelRoot = null;
        starLabel = null;
        fullLevelLabel = null;
        return 0;
    }

    @Override
    public final int getSpeed(Element2 element, short x) {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 element, short param) {
        return 0;
    }

    @Override
    public final int getCritChance(Element2 element, short param) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 element, short param, int hit, int crit) {
        return 0;
    }

    @Override
    public final int getDefense(Element2 element, short param) {
        return 0;
    }

    @Override
    public final byte checkHit(int x, int y, byte w) {
        return 0;
    }

    @Override
    public final int getLength(int index) {
        return 0;
    }

    // -------------------------------------------------------------------------
    // 资源加载回调
    // -------------------------------------------------------------------------

    @Override
    protected final void onEvent(int origin, int target, int op, int x, Object y) {
        switch (op) {
            case -31: { // 0xFFFFFFE1
                // 窗口资源加载完成，构建界面并绑定子对象
                ObjLoader.cache.evict((CacheEntry) y);
                byte[] data = (byte[]) ((CacheEntry) y).value;
                session = Engine.sceneLoader.parseSprite(data, 0, this);
                requested = false;

                // Child layout used here: 105 is panelRoot and 1 to 3 are the row containers.
                // Inside each container, 1 is the title, 2 the icon sprite, 20 the row's extra
                // label and 3 to 10 the eight cells.
                panelRoot = (AnimSprite) session.findChild(105);
                cells = new TextBlock[3][];
                this.slotBars = new AnimSprite[3];
                titleLabels = new TextBlock[3];
                for (int i = 0; i < 3; i++) {
                    BitmapSprite container = (BitmapSprite) session.findChild(i + 1);
                    titleLabels[i] = (TextBlock) container.findChild(1);
                    slotBars[i] = (AnimSprite) container.findChild(2);
                    if (mode5 == 2) {
                        // These star-mode adjustments are applied only when the panel is built, so
                        // a panel keeps the layout of the mode it was built in.
                        this.slotBars[i].baseWidth = Engine.starSuitFrames.width;
                    }
                    switch (i) {
                        case 0:
                            ownerBox = (TextLabel) container.findChild(20);
                            break;
                        case 1:
                            starLabel = (TextBlock) container.findChild(20);
                            if (mode5 == 2) {
                                slotBars[i].alignX = 1;
                                titleLabels[i].useClip = false;
                            }
                            break;
                        case 2:
                            fullLevelLabel = (TextBlock) container.findChild(20);
                            if (mode5 == 2) {
                                slotBars[i].alignX = 1;
                                titleLabels[i].useClip = false;
                            }
                            break;
                    }
                    this.cells[i] = new TextBlock[8];
                    for (int j = 0; j < this.cells[i].length; j++) {
                        cells[i][j] = (TextBlock) container.findChild(3 + j);
                    }
                }
                session.onEvent(0, 0, -5, 0, null);
                // shown before it asks: the answer (on the reader thread) may close it at once
                Engine.sceneLoader.showPanel(session, true);
                refresh();
                return;
            }
        }
    }

    private void refresh() {
        // Stays visible until a matching reply reaches updateSuits().
        panelRoot.visible = true;
        GameScene.packetSender.requestSuitInfo(targetId, mode5);
    }
}
