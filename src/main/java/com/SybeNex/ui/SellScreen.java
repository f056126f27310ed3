/*
 * Shows a sell dialog for one market item and sends the sell request. open loads the layout bytes
 * once into tableBytes, keeps one instance, closes any panel still shown, then calls update.
 * update rebuilds the panel, fills slots and labels from the item and asks the server for a quote.
 * onQuote stores the quote row id in countInput.tag, and the sell action needs it. getSlotValue
 * drops per-item references on close, while the instance and its number dialog are kept.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 出售物品界面。
 */
public final class SellScreen extends Element implements BattleCallback {
    /** 单例 */
    public static SellScreen instance;

    Item item;
    Panel scene;
    TileMap avatar;
    AnimSprite[] slots;
    /**
     * Created on the first count edit and retargeted on later ones.
     */
    NumberEntry numberDialog;

    /** 界面布局数据：3个物品格、4个标签和1个输入框 */
    public static byte[] tableBytes;

    TextBlock[] labels;
    TextField countInput;

    /**
     * 静态入口 - 打开出售界面。
     * @param item 选中的物品
     * @param avatar 第二个物品格显示的图像
     */
    public static void open(Item item, TileMap avatar) {
        if (tableBytes == null) {
            // The layout is loaded only once and shared by every later open.
            tableBytes = Engine.loadResource(128, (byte) 9, new ActorNode());
        }
        if (instance == null) {
            instance = new SellScreen();
        }
        if (instance.scene != null) {
            // Closing the previous panel first means at most one sell panel is shown.
            instance.scene.close();
        }
        instance.item = item;
        instance.avatar = avatar;
        instance.update();
    }

    /**
     * 控件事件回调。
     * @param panel 目标节点
     * @param eventType 事件类型
     * @return 0
     */
    @Override
    public int getStatValue(Element2 panel, short eventType) {
        switch (eventType) {
            case 2:
                if (item != null) {
                    // Only the first 3 of the 4 bytes are written (itemId at 0, slot at 2), so the
                    // last byte stays 0.
                    byte[] data = new byte[4];
                    GameConnection.writeShort(item.itemId, data, 0);
                    data[2] = item.slot;
                    GameScene.packetSender.sendPacketWithBody((short) 0, (short) 33, (byte) 1, data);
                }
                break;

            case 9:  // 数量输入弹窗
                if (item == null) {
                    Player.showMessage("请先从左边选择要出售的物品", 0);
                } else {
                    if (numberDialog == null) {
                        // The range text is built from the stack size; a stack of 5 gives "1-5".
                        numberDialog = new NumberEntry(countInput, "出售数量", "1-" + (int) item.count, item.count, this);
                    } else {
                        numberDialog.target = countInput;
                        numberDialog.leftText = "出售数量";
                        numberDialog.maxValue = item.count;
                        numberDialog.rightText = "1-" + (int) item.count;
                    }
                    numberDialog.update();
                }
                break;

            case 12:  // 出售
                // The tag stays null until a quote arrives (update clears it), so selling does
                // nothing before a quote or when nobody buys.
                if (countInput.tag != null && item != null) {
                    int count;
                    try {
                        count = Integer.parseInt(countInput.caption);
                    } catch (Exception e) {
                        // Text that is not a number ends the action without a message.
                        break;
                    }
                    // Example: with 5 items, typing 7 shows the range message and sends nothing.
                    if (count > item.count) {
                        Player.showMessage("出售物品数量应在1-" + (int) item.count + "之间", 0);
                    } else {
                        // The tag is the quote row id that onQuote stored.
                        GameScene.packetSender.sendSellItem(item, count, ((Integer) countInput.tag).intValue(), (byte) 1);
                        Player.showMessage("出售请求已经发送", 0);
                        scene.close();
                    }
                }
                break;

            case 15:  // 返回市场窗口
                if (MarketWindow.instance == null) {
                    // Creates the market window if needed, hands it the current item, then closes
                    // this panel.
                    MarketWindow.instance = new MarketWindow();
                }
                MarketWindow.instance.selectedItem = item;
                MarketWindow.show();
                scene.close();
                break;

            case 120:  // 数字输入确认
                ((TextField) numberDialog.target).setText(numberDialog.target.caption, true);
                break;
        }
        return 0;
    }

    @Override
    protected void onEvent(int a, int b, int code, int f, Object obj) {
    }

    @Override
    protected byte update() {
        // The panel is rebuilt from tableBytes on each open. Child ids 1-3 are slots, 5-8 are
        // labels and 9 is the count field.
        scene = Engine.sceneLoader.parseSprite(tableBytes, 0, this);
        slots = new AnimSprite[3];
        for (int i = 0; i < 3; i++) {
            slots[i] = (AnimSprite) scene.findChild(i + 1);
        }
        labels = new TextBlock[4];
        for (int i = 0; i < 4; i++) {
            labels[i] = (TextBlock) scene.findChild(i + 5);
        }
        countInput = (TextField) scene.findChild(9);

        scene.place(0, 0, -5, 0, null);
        slots[0].sheet = Engine.emptySprite;
        slots[0].updateLayout(false);
        slots[0].frameNum = 0;
        slots[0].startFrame = 0;
        slots[1].sheet = Engine.selectSprite;
        slots[1].updateLayout(false);
        slots[1].frameNum = 0;
        slots[1].startFrame = 0;
        // The third slot gets its own copy() of the default image, and setPriceBar or
        // resetPriceBar then changes it.
        slots[2].sheet = Engine.defaultSlotImage.copy();
        slots[2].updateLayout(false);
        slots[2].frameNum = 0;
        Engine.sceneLoader.showPanel(scene, true);

        byte[] info = MarketWindow.findCategoryIndex(item);
        // With no buy category the panel stays shown with empty slots and no quote is requested.
        if (info == null) {
            Player.showMessage("该物品没有人求购", 0);
            return 0;
        }

        // The item quality selects the frame of the first slot.
        slots[0].animIndex = item.quality;
        slots[0].baseFrame = item.quality;
        slots[1].sheet = avatar;
        slots[1].frameNum = 0;
        slots[1].startFrame = 0;
        slots[1].tag = item;

        if (item.count > 1) {
            MarketWindow.setPriceBar(slots[2], item.count);
        } else {
            MarketWindow.resetPriceBar(slots[2]);
        }

        countInput.setText(String.valueOf(item.count), true);

        labels[0].lines[0] = item.name;
        labels[0].color = GameConstants.colorPalette[item.quality];
        labels[1].lines[0] = String.valueOf(item.level);
        labels[2].lines[0] = "查询中..";
        labels[3].lines[0] = MarketWindow.qualityNames[item.quality];
        labels[3].color = GameConstants.colorPalette[item.quality];

        // Clears any quote id left from an earlier item, so only this item's quote can enable
        // selling.
        countInput.tag = null;
        // The level is sent in bands of 20; level 45 gives 2.
        GameScene.packetSender.sendCommand80ff(0, (byte) 3,
                info[0], info[1], item.quality, (byte) (item.level / 20));
        return 0;
    }

    /**
     * The quote (MARKET_LIST list 3): as MarketWindow does for list 2, the first row's id becomes
     * countInput.tag, which the sell button needs, and its price is shown.
     */
    public void onQuote(byte[] in) {
        // A quote that arrives after the panel closed is ignored.
        if (countInput == null) {
            return;
        }
        // A row count of 0 at offset 10 means no buyers, and the tag stays null.
        if (GameConnection.readShort(in, 10) == 0) {
            labels[2].lines[0] = "目前无人求购";
            return;
        }
        countInput.tag = GameConnection.readInt(in, 12);
        // Shows the int read at offset 20 as the price.
        labels[2].lines[0] = String.valueOf(GameConnection.readInt(in, 20));
    }

    @Override
    public int getTeamId(Element2 panel) { return 0; }
    @Override
    public int getDamageRange(Element2 panel, short eventType, int minDamage, int maxDamage) { return 0; }
    @Override
    public int getDefense(Element2 panel, short eventType) { return 0; }
    @Override
    public int getHitChance(Element2 panel, short eventType) { return 0; }
    @Override
    public int getSpeed(Element2 panel, short eventType) { return 0; }
    @Override
    public int getSlotValue(Panel panel, short eventType) {
        // Close handler. It drops the item and control references, and onQuote checks countInput
        // for null.
        item = null;
        avatar = null;
        scene = null;
        slots = null;
        labels = null;
        countInput = null;
        return 0;
    }
    @Override
    public int getCritChance(Element2 panel, short eventType) { return 0; }
    @Override
    public byte checkHit(int x, int y, byte eventType) { return 0; }
    @Override
    protected void reset() { }

    @Override
    public boolean draw(Canvas canvas, Paint paint, int dirtyFlag) { return false; }
    @Override
    public void release() { }

    @Override
    public int getLength(int eventType) { return 0; }

}
