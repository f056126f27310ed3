package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 商店列表界面。
 */
public final class ShopListScreen extends BaseScene implements SceneCallback {
    /** 单例 */
    public static ShopListScreen instance;
    Panel scene;
    TextBlock titleLabel;
    PrizeInfo[] itemSlots;
    TextField messageBox;
    Sprite2[] countDigits;
    TextBlock ownerLabel;
    TextBlock descLabel;
    boolean loaded;
    /** 金钱显示文字标签 */
    TextBlock moneyValue;
    Sprite2[] badges;
    TextBlock moneyCaption;
    ShopData data;
    SceneCallback parent;
    PrizeInfo[] slotStates;

    /**
     * 打开商店列表界面。
     * @param data 商店数据
     * @param parent 界面事件回调
     */
    public static void open(ShopData data, SceneCallback parent) {
        if (instance == null) {
            instance = new ShopListScreen();
        }
        instance.data = data;
        instance.loaded = false;
        instance.update();
        instance.parent = parent;
    }

    private void refresh() {
        for (int i = 0; i < 4; i++) {
            if (itemSlots[i].cacheEntry != null) {
                Packets.cache.discard(itemSlots[i].cacheEntry);
                itemSlots[i].cacheEntry = null;
            }
            itemSlots[i].sheet = null;
            countDigits[i].digits[0] = 10;
            countDigits[i].digits[1] = 10;
            countDigits[i].digits[2] = 10;
            slotStates[i].baseFrame = 0;
            slotStates[i].frameNum = 0;
        }
        for (int i = 0; i < 3; i++) {
            badges[i].visible = true;
        }
        for (int i = 0; i < data.count; i++) {
            itemSlots[i].tag = data.items[i];
            CacheEntry entry = Packets.find(data.items[i].resId);
            if (entry != null) {
                itemSlots[i].cacheEntry = entry;
                itemSlots[i].sheet = (Sprite) entry.data;
                itemSlots[i].setFaceDown(false);
            }
            slotStates[i].baseFrame = 0;
            slotStates[i].frameNum = data.items[i].frame;
            if (data.items[i].amount > 1) {
                char[] digits = Integer.toString(data.items[i].amount).toCharArray();
                int idx = countDigits[i].digits.length;
                for (int j = digits.length - 1; j >= 0; j--) {
                    countDigits[i].digits[--idx] = (byte) (digits[j] - 48);
                }
            }
        }
        titleLabel.lines[0] = data.owner.name;
        ownerLabel.lines[0] = data.title;
        descLabel.lines[0] = data.desc;
        if (data.money < 0) {
            moneyValue.color = 0xFFFF0000;
            moneyCaption.lines[0] = "收费：";
            moneyCaption.color = 0xFFFF0000;
            moneyValue.lines[0] = String.valueOf(-data.money);
        } else {
            moneyValue.color = 0xFFFF0000;
            moneyCaption.lines[0] = "金钱：";
            moneyCaption.color = -1342177281;
            moneyValue.lines[0] = String.valueOf(data.money);
        }
        messageBox.setVisible(false);
        messageBox.setColoredText(data.message, -16777216);
        messageBox.layout();
        scene.update();
    }

    @Override
    public int getTeamId(Scene panel) {
        return 0;
    }


    @Override
    protected void onEvent(int a, int b, int code, int f, Object obj) {
        switch (code) {
            case -31:
                Packets.cache.releaseEntry((CacheEntry) obj);
                byte[] panelData = (byte[]) ((CacheEntry) obj).data;
                scene = Game.panelLoader.loadPanel(panelData, 0, parent);
                loaded = false;

                titleLabel = (TextBlock) scene.findChild(61);
                ownerLabel = (TextBlock) scene.findChild(62);
                descLabel = (TextBlock) scene.findChild(63);
                moneyValue = (TextBlock) scene.findChild(69);
                moneyCaption = (TextBlock) scene.findChild(77);
                messageBox = (TextField) scene.findChild(64);

                itemSlots = new PrizeInfo[4];
                slotStates = new PrizeInfo[4];
                countDigits = new Sprite2[4];
                for (int i = 0; i < 4; i++) {
                    itemSlots[i] = (PrizeInfo) scene.findChild(i + 65);
                    slotStates[i] = (PrizeInfo) scene.findChild(i + 80);
                    countDigits[i] = (Sprite2) scene.findChild(i + 20);
                }

                badges = new Sprite2[3];
                for (int i = 0; i < 3; i++) {
                    badges[i] = (Sprite2) scene.findChild(i + 70);
                }

                scene.place(0, 0, -5, 0, null);
                refresh();
                Game.panelLoader.showPanel(scene, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected byte update() {
        synchronized (this) {
            if (!loaded) {
                if (scene == null) {
                    loaded = true;
                    Game.requestData(143, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
                } else if (scene.visible) {
                    refresh();
                    Game.panelLoader.pushPanel(scene);
                } else {
                    Scene.setActive(scene, true);
                    refresh();
                    Game.panelLoader.showPanel(scene, true);
                }
            }
        }
        return 0;
    }

    @Override
    protected void reset() { }

    @Override
    public boolean draw(Canvas canvas, Paint paint, int dirtyFlag) { return false; }
    @Override
    public void release() {
        if (scene != null && scene.visible) {
            Scene.setActive(scene, false);
            Game.panelLoader.hidePanel(scene);
        }
    }
    @Override
    public int getStatValue(Scene panel, short eventType) { return 0; }
    @Override
    public int getDamageRange(Scene panel, short eventType, int minDamage, int maxDamage) { return 0; }
    @Override
    public int getDefense(Scene panel, short eventType) { return 0; }
    @Override
    public int getHitChance(Scene panel, short eventType) { return 0; }
    @Override
    public int getSpeed(Scene panel, short eventType) { return 0; }
    @Override
    public int getSlotValue(Panel panel, short eventType) { return 0; }
    @Override
    public int getCritChance(Scene panel, short eventType) { return 0; }
    @Override
    public byte checkHit(int x, int y, byte eventType) { return 0; }
    @Override
    public int getLength(int eventType) { return 0; }
}
