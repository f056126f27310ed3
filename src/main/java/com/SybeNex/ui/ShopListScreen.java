/*
 * Shows a shop entry with up to four item icons, counts, texts and money from a Font data object.
 * open keeps one instance and calls update. The first call requests layout resource 143, and
 * onEvent with code -31 parses it, finds the controls by child id, fills them through refresh and
 * shows the panel. Later opens refresh the existing panel and show it again if it was hidden.
 * release hides the panel and returns cached icon models.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 商店列表界面。
 */
public final class ShopListScreen extends Element implements BattleCallback {
    /** 单例 */
    public static ShopListScreen instance;
    Panel scene;
    TextBlock titleLabel;
    AnimSprite[] itemSlots;
    TextField messageBox;
    FrameSprite[] countDigits;
    TextBlock ownerLabel;
    TextBlock descLabel;
    /**
     * Set true while the layout request is pending, so repeated updates do not request it again.
     * onEvent resets it, and later opens then refresh instead.
     */
    boolean loaded;
    /** 金钱显示文字标签 */
    TextBlock moneyValue;
    FrameSprite[] badges;
    TextBlock moneyCaption;
    Font data;
    /**
     * The panel is parsed with this as its callback, so control events go to it rather than to
     * this screen.
     */
    BattleCallback parent;
    AnimSprite[] slotStates;

    /**
     * 打开商店列表界面。
     * @param data 商店数据
     * @param parent 界面事件回调
     */
    public static void open(Font data, BattleCallback parent) {
        if (instance == null) {
            instance = new ShopListScreen();
        }
        instance.data = data;
        instance.loaded = false;
        instance.update();
        instance.parent = parent;
    }

    /**
     * Clears all four slots and badges, then fills the first data.count slots from data.items.
     */
    private void refresh() {
        for (int i = 0; i < 4; i++) {
            if (itemSlots[i].cacheEntry != null) {
                ObjLoader.cache.release(itemSlots[i].cacheEntry);
                itemSlots[i].cacheEntry = null;
            }
            itemSlots[i].sheet = null;
            // Each digit frame is reset to 10, a value no digit writes, since digits give 0-9.
            countDigits[i].frameSequence[0] = 10;
            countDigits[i].frameSequence[1] = 10;
            countDigits[i].frameSequence[2] = 10;
            slotStates[i].baseFrame = 0;
            slotStates[i].frameNum = 0;
        }
        for (int i = 0; i < 3; i++) {
            badges[i].visible = true;
        }
        for (int i = 0; i < data.count; i++) {
            itemSlots[i].tag = data.items[i];
            CacheEntry entry = ObjLoader.requestModel(data.items[i].value);
            if (entry != null) {
                itemSlots[i].cacheEntry = entry;
                itemSlots[i].sheet = (TileMap) entry.value;
                itemSlots[i].updateLayout(false);
            }
            slotStates[i].baseFrame = 0;
            slotStates[i].animIndex = data.items[i].frame;
            if (data.items[i].amount > 1) {
                // Digits are written right-aligned. An amount of 25 in a 3-frame sequence gives
                // 10,2,5.
                char[] digits = Integer.toString(data.items[i].amount).toCharArray();
                int idx = countDigits[i].frameSequence.length;
                for (int j = digits.length - 1; j >= 0; j--) {
                    countDigits[i].frameSequence[--idx] = (byte) (digits[j] - 48);
                }
            }
        }
        titleLabel.lines[0] = data.entry.label;
        ownerLabel.lines[0] = data.title;
        descLabel.lines[0] = data.extra;
        // A negative amount is shown as a fee with its absolute value; -50 shows 50 under the fee
        // caption.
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
        messageBox.setVisible(true);
        // -16777216 is 0xFF000000, so the body text is opaque black.
        messageBox.setText(data.body, -16777216);
        messageBox.layout();
        scene.update();
    }

    @Override
    public int getTeamId(Element2 panel) {
        return 0;
    }


    @Override
    protected void onEvent(int a, int b, int code, int f, Object obj) {
        switch (code) {
            case -31:
                ObjLoader.cache.releaseEntry((CacheEntry) obj);
                // A layout that arrives once a panel already exists is dropped, though its cache
                // entry is still released.
                if (scene != null) {
                    break;
                }
                byte[] panelData = (byte[]) ((CacheEntry) obj).value;
                scene = Engine.sceneLoader.parseSprite(panelData, 0, parent);
                loaded = false;

                // Child ids: 61-63 are texts, 64 is the message box, 65-68 icons, 69 money, 70-72
                // badges, 77 the money caption, 80-83 slot states and 20-23 digit frames.
                titleLabel = (TextBlock) scene.findChild(61);
                ownerLabel = (TextBlock) scene.findChild(62);
                descLabel = (TextBlock) scene.findChild(63);
                moneyValue = (TextBlock) scene.findChild(69);
                moneyCaption = (TextBlock) scene.findChild(77);
                messageBox = (TextField) scene.findChild(64);

                itemSlots = new AnimSprite[4];
                slotStates = new AnimSprite[4];
                countDigits = new FrameSprite[4];
                for (int i = 0; i < 4; i++) {
                    itemSlots[i] = (AnimSprite) scene.findChild(i + 65);
                    slotStates[i] = (AnimSprite) scene.findChild(i + 80);
                    countDigits[i] = (FrameSprite) scene.findChild(i + 20);
                }

                badges = new FrameSprite[3];
                for (int i = 0; i < 3; i++) {
                    badges[i] = (FrameSprite) scene.findChild(i + 70);
                }

                scene.place(0, 0, -5, 0, null);
                refresh();
                Engine.sceneLoader.showPanel(scene, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected byte update() {
        // Checking and setting loaded and scene together keeps two calls from both requesting the
        // layout.
        synchronized (this) {
            if (!loaded) {
                if (scene == null) {
                    loaded = true;
                    Engine.requestData(143, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
                } else if (scene.visible) {
                    refresh();
                    Engine.sceneLoader.moveSpriteToList(scene);
                } else {
                    // A hidden panel is made active again, refreshed and shown.
                    Element2.setActive(scene, true);
                    refresh();
                    Engine.sceneLoader.showPanel(scene, true);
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
        // Only a visible panel is deactivated and removed. The icon cleanup below runs either way.
        if (scene != null && scene.visible) {
            Element2.setActive(scene, false);
            Engine.sceneLoader.removeSprite(scene);
        }
        if (itemSlots != null) {
            for (int i = 0; i < itemSlots.length; i++) {
                if (itemSlots[i].cacheEntry != null) {
                    ObjLoader.cache.release(itemSlots[i].cacheEntry);
                    itemSlots[i].cacheEntry = null;
                }
                itemSlots[i].sheet = null;
            }
        }
    }
    @Override
    public int getStatValue(Element2 panel, short eventType) { return 0; }
    @Override
    public int getDamageRange(Element2 panel, short eventType, int minDamage, int maxDamage) { return 0; }
    @Override
    public int getDefense(Element2 panel, short eventType) { return 0; }
    @Override
    public int getHitChance(Element2 panel, short eventType) { return 0; }
    @Override
    public int getSpeed(Element2 panel, short eventType) { return 0; }
    @Override
    public int getSlotValue(Panel panel, short eventType) { return 0; }
    @Override
    public int getCritChance(Element2 panel, short eventType) { return 0; }
    @Override
    public byte checkHit(int x, int y, byte eventType) { return 0; }
    @Override
    public int getLength(int eventType) { return 0; }
}
