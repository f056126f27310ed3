/*
 * Runs a recharge screen with five pages, selected by a tab bar, for choosing an amount and
 * submitting cash or card payments, plus a sixth page with a table filled from server data. open()
 * keeps one shared instance and calls update(), which either shows the existing layout again or
 * requests the layout data once. The -31 reply builds the layout and caches its widgets. Later UI
 * callbacks reach getStatValue (amount picks, submit, close) and getCritChance (input edits, tab
 * switches). release() tears the layout down and clears the instance, so the next open() builds
 * everything again.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.SybeNex.downjoy.MainActivity;

/**
 * 充值界面 - 支持现金兑换和卡密充值
 */
public final class RechargeScreen extends Element implements BattleCallback {
    // 每页的金额选项, 值为 0 的一项表示使用输入框中的金额
    public static final int[][] amountOptions = {
        {5, 10, 20, 30, 50, 100, 200, 500, 1000, 2000, 0},
        {5, 10, 20, 30, 50, 100, 200, 500, 1000, 2000, 0},
        {10, 20, 30, 50, 100, 300, 500},
        {20, 30, 50, 100, 300, 500},
        {50, 100}
    };
    /**
     * Card type codes, indexed by tab minus 2 (tabs 2..4 map to 0..2); the chosen value becomes
     * byte 4 of the card payment body.
     */
    public static final int[] cardTypes = {2, 5, 11};
    /**
     * Static, so it is shared by all instances; a tab-1 submit clears it, and while it is true
     * that tab submits regardless of the 10 s gap.
     */
    public static boolean canSubmit = true;
    /**
     * Single shared screen: open() sets it and release() sets it back to null.
     */
    public static RechargeScreen instance;
    
    TextBlock balanceLabel;
    TextField cashInput;
    TextField secondAmountInput;
    /**
     * Per card page (tab minus 2): [0] is the card number field and [1] is the password field; it
     * exists only for tabs 2..4.
     */
    TextField[][] cardInputs;
    /**
     * Per page, three text blocks on one row: [0] the amount text, [1] the points (amount × 10),
     * and [2] a trailing block placed after [1]; submit reads the amount back from [1].
     */
    TextBlock[][] cells;
    
    /**
     * Table on the sixth page; applyServerData refills it.
     */
    GridWidget table;
    /**
     * Active while the sixth page waits for its data: getCritChance shows it and applyServerData
     * hides it.
     */
    AnimSprite panel;
    /**
     * Null until the -31 reply arrives, and null again after release(); update() relies on this to
     * decide whether to request the layout.
     */
    Panel layout;
    ScrollMenu tabBar;
    
    /**
     * Set once the table has been filled, so returning to tab 5 does not send a new request;
     * update() and the balance refresh clear it.
     */
    boolean loading;

    GameScene manager;
    /**
     * Time of the last accepted submit in ms, used to throttle repeat submits; open() resets it to
     * 0 so the first submit always passes the time check.
     */
    long lastSubmitTime;
    /**
     * True while the layout request is outstanding, so update() does not send a second one.
     */
    boolean pendingLoad;

    /**
     * Creates the shared screen on first use, then shows or loads it. Fields are reset after
     * update(), so pendingLoad is false even when update() has just sent a request.
     */
    public static void open() {
        if (instance == null) {
            instance = new RechargeScreen();
            instance.manager = Engine.sceneLoader;
        }
        instance.update();
        instance.lastSubmitTime = 0;
        instance.pendingLoad = false;
    }

    @Override
    public final byte checkHit(int color, int x, byte bool) { return (byte) 1; }

    @Override
    protected final void onEvent(int x, int y, int code, int color, Object data) {
        switch (code) {
            case -31: {
                // The cache entry is returned on every reply, including a duplicate one that is
                // then dropped.
                ObjLoader.cache.recycle((CacheEntry) data);
                // A second open before the first layout arrived asked for it again: built once.
                if (this.layout != null) {
                    break;
                }
                byte[] d = (byte[]) ((CacheEntry) data).value;
                this.layout = Engine.sceneLoader.parseSprite(d, 0, this);
                // Clearing pendingLoad lets later update() calls show the layout instead of
                // returning 0.
                this.pendingLoad = false;
                
                this.layout.focusBorderColor = -397488;
                this.layout.borderColor = -397488;
                this.layout.cornerRadius = 0;
                
                // Five amount pages get text blocks, but only the three card pages (2..4) get
                // input fields.
                this.cells = new TextBlock[5][];
                this.cardInputs = new TextField[3][];
                this.balanceLabel = (TextBlock) layout.getChild(1);
                this.balanceLabel.caption = String.valueOf(GameScene.mapRenderer.balance);
                
                this.tabBar = (ScrollMenu) layout.getChild(3);
                // Pages are reached from topItems and then by walking prev, in tab order 0,1,2,3,4
                // and then the table page; on each page child 1 is the content sprite, children
                // 13..15 are the three text blocks, 16 is the amount field and 20/21 are the card
                // fields.
                Panel tabPanel = (Panel) tabBar.topItems;
                
                BitmapSprite sprite = (BitmapSprite) tabPanel.getChild(1);
                sprite.innerBorderColor = -397488;
                sprite.borderColor = -397488;
                sprite.cornerRadius = 0;
                cells[0] = new TextBlock[3];
                cashInput = (TextField) sprite.getChild(16);
                for (int i = 0; i < 3; i++) cells[0][i] = (TextBlock) sprite.getChild(i + 13);
                
                tabPanel = (Panel) tabPanel.prev;
                sprite = (BitmapSprite) tabPanel.getChild(1);
                sprite.innerBorderColor = -397488;
                sprite.borderColor = -397488;
                cells[1] = new TextBlock[3];
                for (int i = 0; i < 3; i++) cells[1][i] = (TextBlock) sprite.getChild(i + 13);
                secondAmountInput = (TextField) sprite.getChild(16);
                
                tabPanel = (Panel) tabPanel.prev;
                sprite = (BitmapSprite) tabPanel.getChild(1);
                sprite.innerBorderColor = -397488;
                sprite.borderColor = -397488;
                sprite.cornerRadius = 0;
                cells[2] = new TextBlock[3];
                cardInputs[0] = new TextField[2];
                for (int i = 0; i < 3; i++) cells[2][i] = (TextBlock) sprite.getChild(i + 13);
                cardInputs[0][0] = (TextField) sprite.getChild(20);
                cardInputs[0][1] = (TextField) sprite.getChild(21);
                
                tabPanel = (Panel) tabPanel.prev;
                sprite = (BitmapSprite) tabPanel.getChild(1);
                sprite.innerBorderColor = -397488;
                sprite.borderColor = -397488;
                sprite.cornerRadius = 0;
                cells[3] = new TextBlock[3];
                cardInputs[1] = new TextField[2];
                for (int i = 0; i < 3; i++) cells[3][i] = (TextBlock) sprite.getChild(i + 13);
                cardInputs[1][0] = (TextField) sprite.getChild(20);
                cardInputs[1][1] = (TextField) sprite.getChild(21);
                
                tabPanel = (Panel) tabPanel.prev;
                sprite = (BitmapSprite) tabPanel.getChild(1);
                sprite.innerBorderColor = -397488;
                sprite.borderColor = -397488;
                sprite.cornerRadius = 0;
                cells[4] = new TextBlock[3];
                cardInputs[2] = new TextField[2];
                for (int i = 0; i < 3; i++) cells[4][i] = (TextBlock) sprite.getChild(i + 13);
                cardInputs[2][0] = (TextField) sprite.getChild(20);
                cardInputs[2][1] = (TextField) sprite.getChild(21);
                
                // The sixth page has no text blocks; its sprite holds the table (child 1) and the
                // loading panel (child 2).
                sprite = (BitmapSprite) ((Panel) tabPanel.prev).getChild(1);
                sprite.innerBorderColor = -397488;
                sprite.borderColor = -397488;
                sprite.cornerRadius = 0;
                this.table = (GridWidget) sprite.getChild(1);
                this.panel = (AnimSprite) sprite.getChild(2);
                
                this.layout.onEvent(0, 0, -5, 0, null);
                // The layout is activated and attached only after all child references are cached,
                // because callbacks read those fields.
                this.manager.activateSprite(this.layout, true);
                GameScene.mapRenderer.attachPanel(this.layout);
                break;
            }
        }
    }

    @Override
    protected final byte update() {
        // loading is cleared on every call, so reopening the screen lets tab 5 request its data
        // again.
        this.loading = false;
        // The pendingLoad check and set happen under the instance lock, so one request is sent per
        // pending state.
        synchronized (this) {
            if (this.pendingLoad) {
                // 0 means a layout request is still outstanding.
                return (byte) 0;
            }
            if (this.layout != null) {
                // A visible layout is only moved in the manager's list; a hidden one is
                // reactivated, reattached, has its loading panel hidden and its balance refreshed.
                if (this.layout.visible) {
                    this.manager.moveSpriteToList(this.layout);
                } else {
                    Element2.setActiveRecursive(this.layout, true);
                    GameScene.mapRenderer.attachPanel(this.layout);
                    Element2.setActiveRecursive(this.panel, false);
                    this.balanceLabel.lines[0] = String.valueOf(GameScene.mapRenderer.balance);
                    this.manager.activateSprite(this.layout, true);
                }
                return (byte) 1;
            }
            // Set before the request so that a reply, or a repeat call, sees the pending state.
            this.pendingLoad = true;
            Engine.requestData(61, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 1);
        }
        return (byte) 1;
    }

    @Override
    protected final void reset() {}

    @Override
    public final void release() {
        // Detach, deactivate and remove happen before the references are nulled, because each step
        // needs the layout.
        GameScene.mapRenderer.detachPanel(this.layout);
        Element2.setActiveRecursive(this.layout, false);
        this.manager.removeSprite(this.layout);
        this.loading = false;
        this.cells = null;
        this.cardInputs = null;
        this.table = null;
        this.panel = null;
        this.layout = null;
        this.tabBar = null;
        this.balanceLabel = null;
        this.cashInput = null;
        this.secondAmountInput = null;
        // Clearing the instance makes the next open() build a new screen and request the layout
        // again.
        instance = null;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int color) {
        return false;
    }

    @Override
    public final int getStatValue(Element2 scene, short stat) {
        // Events from the root layout itself are acknowledged with no further action.
        if (scene == this.layout) return 1;
        
        switch (stat) {
            default:
                // Type -61 is an amount option. stat is its 1-based position in amountOptions for
                // the current tab; the 0 entry (stat 11 on tabs 0 and 1) takes the amount from
                // that page's input field instead. Example: tab 2, stat 4 gives 50, the text
                // "50元面值充值卡可兑换" and 500 points.
                if (scene.type == -61) {
                    // 金额选项被点击
                    byte selectedTab = this.tabBar.selectedIndex;
                    int amount = amountOptions[selectedTab][stat - 1];
                    
                    switch (selectedTab) {
                        case 0: // 现金充值
                            if (amount == 0) { // 输入框
                                int inputAmount = 0;
                                try {
                                    // Unparsable input keeps 0 and is rejected with the prompt
                                    // below.
                                    inputAmount = Integer.parseInt(this.cashInput.caption);
                                } catch (Exception e) {}
                                if (inputAmount <= 0) {
                                    Engine.cursor.setText("请输入要充值的金额(>1)");
                                    return 0;
                                }
                                amount = inputAmount;
                            }
                            cells[selectedTab][0].lines[0] = String.valueOf(amount) + "元人民币可兑换";
                            break;
                            
                        case 1: // 现金充值
                            if (amount == 0) { // 输入框
                                int inputAmount = 0;
                                try {
                                    inputAmount = Integer.parseInt(this.secondAmountInput.caption);
                                } catch (Exception e) {}
                                if (inputAmount <= 0) {
                                    Engine.cursor.setText("请输入要充值的金额(>1)");
                                    return 0;
                                }
                                amount = inputAmount;
                            }
                            cells[selectedTab][0].lines[0] = String.valueOf(amount) + "元人民币可兑换";
                            break;
                            
                        default: // 卡密充值
                            cells[selectedTab][0].lines[0] = String.valueOf(amount) + "元面值充值卡可兑换";
                            break;
                    }
                    // Each block is placed 5 px after the measured width of the text before it, so
                    // the row stays packed when digit counts change; [2] is positioned the same
                    // way from [1].
                    cells[selectedTab][1].xOffsets[0] = (short) ((float) cells[selectedTab][0].xOffsets[0] + Engine.textPaint.measureText(cells[selectedTab][0].lines[0]) + 5.0f);
                    cells[selectedTab][1].lines[0] = String.valueOf(amount * 10);
                    cells[selectedTab][2].xOffsets[0] = (short) ((float) cells[selectedTab][1].xOffsets[0] + Engine.textPaint.measureText(cells[selectedTab][1].lines[0]) + 5.0f);
                    // The parent is refreshed so the new texts and positions are drawn.
                    scene.parent.refresh();
                }
                break;
            case 26: // 确认/提交
                switch (this.tabBar.selectedIndex) {
                    case 0: { // 现金充值
                        // The amount is recovered by dividing the displayed points by 10; for
                        // example, 500 points becomes 50.
                        MainActivity.noOpResume(Integer.parseInt(cells[0][1].lines[0]) / 10);
                        break;
                    }
                    case 1: { // 现金充值
                        // The submit passes when more than 10000 ms have passed since the last
                        // one, or when canSubmit is still true.
                        if (System.currentTimeMillis() - this.lastSubmitTime > 10000 || canSubmit) {
                            int amount = Integer.parseInt(cells[this.tabBar.selectedIndex][1].lines[0]) / 10;
                            this.lastSubmitTime = System.currentTimeMillis();
                            canSubmit = false;
                            GameScene.packetSender.sendCommand0108((byte) 10, amount);
                            Engine.cursor.setText("正在提交数据..");
                        } else {
                            Engine.cursor.setText("数据已经在处理中,请耐心等待..");
                        }
                        break;
                    }
                    default: { // 卡密充值
                        // Tabs 2..4 select the card fields and card type 0..2.
                        int cardTypeIdx = this.tabBar.selectedIndex - 2;
                        int amount = Integer.parseInt(cells[this.tabBar.selectedIndex][1].lines[0]) / 10;
                        
                        // Length checks run before the throttle, so rejected input does not start
                        // the 5 s wait.
                        if (this.cardInputs[cardTypeIdx][0].caption.length() < 10) {
                            Engine.cursor.setText("卡号不合法");
                            return 0;
                        }
                        if (this.cardInputs[cardTypeIdx][1].caption.length() < 5) {
                            Engine.cursor.setText("密码不合法");
                            return 0;
                        }
                        
                        // Card submits are throttled to one every 5000 ms, with no flag to bypass
                        // the wait.
                        if (System.currentTimeMillis() - this.lastSubmitTime > 5000) {
                            this.lastSubmitTime = System.currentTimeMillis();
                            int cardType = cardTypes[cardTypeIdx];
                            String cardNumber = this.cardInputs[cardTypeIdx][0].caption;
                            String password = this.cardInputs[cardTypeIdx][1].caption;
                            
                            // Body layout: bytes 0..3 hold the amount, byte 4 the card type, byte
                            // 5 is 1, the card number starts at 6 and the password at 46, in 86
                            // bytes in all.
                            byte[] buf = new byte[86];
                            GameConnection.writeInt(amount, buf, 0);
                            buf[4] = (byte) cardType;
                            buf[5] = 1;
                            GameConnection.writeUnicode(cardNumber, buf, 6);
                            GameConnection.writeUnicode(password, buf, 46);
                            
                            GameScene.packetSender.sendPacketWithBody((short) 0, (short) 75, (byte) 1, buf);
                            Engine.cursor.setText("支付数据已经提交，请稍候..");
                        } else {
                            Engine.cursor.setText("数据已经在处理中,请耐心等待..");
                        }
                        break;
                    }
                }
                break;
            case 50: // 关闭
                // Close releases everything, so reopening rebuilds the screen.
                this.release();
                break;
        }
        // Every path that is not rejected returns 1, including unhandled stats.
        return 1;
    }

    @Override
    public final int getSlotValue(Panel target, short index) { return 1; }
    @Override
    public final int getTeamId(Element2 scene) { return 1; }
    @Override
    public final int getLength(int value) { return 0; }

    @Override
    public final int getHitChance(Element2 scene, short index) {
        // Returns 1 only when the scene was handled here.
        int result = 0;
        // Scenes of type -102 (the pages' BitmapSprites) with no handler of their own drive their dragging:
        // this starts it, getDefense ends it and getDamageRange moves it to max.
        if (scene.tag == null && scene.type == -102) {
            ((BitmapSprite) scene).dragging = true;
            result = 1;
        }
        return result;
    }

    @Override
    public final int getDefense(Element2 scene, short index) {
        int result = 0;
        // A null scene carries a notification index rather than a widget event; only index 4 is
        // acted on.
        if (scene == null) {
            switch (index) {
                case 4: // 刷新余额
                    this.balanceLabel.lines[0] = String.valueOf(GameScene.mapRenderer.balance);
                    this.loading = false;
                    // The redraw is skipped while hidden; update() refreshes the balance when the
                    // layout is shown again.
                    if (this.layout.visible) {
                        this.layout.redraw();
                    }
                    break;
                default:
                    break;
            }
        } else if (scene.tag == null && scene.type == -102) {
            ((BitmapSprite) scene).resetDrag();
            result = 1;
        }
        return result;
    }

    @Override
    public final int getDamageRange(Element2 scene, short index, int min, int max) {
        int result = 0;
        if (scene.tag == null && scene.type == -102) {
            ((BitmapSprite) scene).scrollBy(max);
            result = 1;
        }
        return result;
    }

    @Override
    public final int getSpeed(Element2 scene, short index) { return 1; }

    @Override
    public final int getCritChance(Element2 scene, short index) {
        // Type -58 comes from an input field; any other scene is treated as the tab bar.
        if (scene.type == -58) {
            // 输入框事件
            switch (this.tabBar.selectedIndex) {
                case 0: {
                    int amount = 0;
                    try {
                        amount = Integer.parseInt(this.cashInput.caption);
                    } catch (Exception e) {}
                    if (amount <= 0) {
                        Engine.cursor.setText("请输入要充值的金额(>1)");
                        // An invalid entry is reset to "1" and the row is left unchanged.
                        this.cashInput.setText("1", false);
                        return 0;
                    }
                    cells[0][0].lines[0] = String.valueOf(amount) + "元人民币可兑换";
                    cells[0][1].xOffsets[0] = (short) ((float) cells[0][0].xOffsets[0] + Engine.textPaint.measureText(cells[0][0].lines[0]) + 5.0f);
                    cells[0][1].lines[0] = String.valueOf(amount * 10);
                    cells[0][2].xOffsets[0] = (short) ((float) cells[0][1].xOffsets[0] + Engine.textPaint.measureText(cells[0][1].lines[0]) + 5.0f);
                    scene.parent.refresh();
                    break;
                }
                case 1:
                    // On tab 1 the row is recomputed only while child 11 of the page is flipped.
                    if (((ListCell) ((BitmapSprite) scene.parent).getChild(11)).flipped) {
                        int amount = 0;
                        try {
                            amount = Integer.parseInt(this.secondAmountInput.caption);
                        } catch (Exception e) {}
                        if (amount <= 0) {
                            Engine.cursor.setText("请输入要充值的金额(>1)");
                            this.secondAmountInput.setText("1", false);
                            return 0;
                        }
                        cells[1][0].lines[0] = String.valueOf(amount) + "元人民币可兑换";
                        cells[1][1].xOffsets[0] = (short) ((float) cells[1][0].xOffsets[0] + Engine.textPaint.measureText(cells[1][0].lines[0]) + 5.0f);
                        cells[1][1].lines[0] = String.valueOf(amount * 10);
                        cells[1][2].xOffsets[0] = (short) ((float) cells[1][1].xOffsets[0] + Engine.textPaint.measureText(cells[1][1].lines[0]) + 5.0f);
                        scene.parent.refresh();
                    }
                    break;
            }
        } else {
            // 选项卡切换
            if (((ScrollMenu) scene).selectedIndex == 5 && !this.loading) {
                Element2.setActiveRecursive(this.panel, true);
                GameScene.packetSender.sendCommand026();
            }
        }
        return 1;
    }

    /**
     * Fills the table only while the layout is visible, so data that arrives for a hidden screen
     * is dropped. The row count is read from d at index 4, and rows start at offset + 2. Each row
     * holds an int for column 1, an int for column 2, a 24-byte string for column 0, and a
     * variable string for column 3 that advances by length × 2 + 2; for example, "abc" takes 8
     * bytes.
     */
    void applyServerData(byte[] d, int offset) {
        if (this.layout.visible) {
            Element2.setActiveRecursive(this.panel, false);
            this.loading = true;
            this.table.clearCells();
            short count = GameConnection.readShort(d, 4);
            this.table.addCellCount(count);
            offset += 2;
            // Iterates over rowCount as set by addCellCount, not over count directly.
            for (int i = 0; i < this.table.rowCount; i++) {
                this.table.cells[i][1].text = String.valueOf(GameConnection.readInt(d, offset));
                offset += 4;
                this.table.cells[i][2].text = String.valueOf(GameConnection.readInt(d, offset));
                offset += 4;
                this.table.cells[i][0].text = GameConnection.readString(d, offset);
                offset += 24;
                this.table.cells[i][3].text = GameConnection.readString(d, offset);
                offset += this.table.cells[i][3].text.length() * 2 + 2;
            }
            // The table is notified once, after all cells are written.
            this.table.onEvent(0, 0, -3, 0, null);
        }
    }
}
