package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The forge screen that the item tooltip (ForgePanel) and the bag (ItemPanel) open. Its layout
 * (LAYOUT) is a tabbed window: tabs 0-3 are the forge jobs of ForgePanel's buttons 10-13, tab 6
 * recasting. On opening the asked tab is selected, child 1 shows the item's name and the root's
 * tag holds the item's id (a Long) for the layout's scripts (script 546 sends it); with no item
 * the player picks one there. Button 50 closes it.
 */
public final class CraftingScreen extends Element implements BattleCallback {
    static final short LAYOUT = 161;
    static final short CLOSE = 50;

    static CraftingScreen instance;
    ScrollMenu screen;
    Item item;
    byte tab;
    boolean requested;

    static void open(Item item, byte mode, byte tab) {
        if (instance == null) {
            instance = new CraftingScreen();
        }
        instance.item = item;
        instance.tab = tab;
        instance.update();
    }

    private void bind() {
        this.screen.tag = this.item == null ? null : Long.valueOf(this.item.itemId);
        this.screen.getChild(1).caption = this.item == null ? "" : this.item.name;
        this.screen.selectItem(this.tab);
        this.screen.onLayoutChanged();
    }

    /**
     * The layout arrived (-31): the screen is built and shown.
     */
    @Override
    protected final void onEvent(int x, int y, int event, int arg, Object data) {
        ObjLoader.cache.release((CacheEntry) data);
        byte[] bytes = (byte[]) ((CacheEntry) data).value;
        this.screen = (ScrollMenu) Engine.sceneLoader.parseSprite(bytes, 0, this);
        this.screen.onEvent(0, 0, -5, 0, null);
        this.requested = false;
        this.bind();
        Engine.sceneLoader.activateSprite(this.screen, true);
    }

    @Override
    protected final byte update() {
        synchronized (this) {
            if (this.requested) {
                return 0;
            }
            if (this.screen == null) {
                this.requested = true;
                Engine.requestResource(LAYOUT, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
            } else {
                this.bind();
                Engine.sceneLoader.activateSprite(this.screen, true);
            }
            return 1;
        }
    }

    @Override
    public final int getLength(int error) {
        return 1;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final byte checkHit(int x, int y, byte keyCode) {
        return 1;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int arg) {
        return false;
    }

    @Override
    public final void release() {
        if (this.screen != null) {
            this.screen.release();
        }
    }

    @Override
    public final int getStatValue(Element2 sender, short id) {
        if (sender != this.screen && id == CLOSE) {
            this.release();
        }
        return 1;
    }

    /**
     * The window was closed: the next open() builds it again.
     */
    @Override
    public final int getSlotValue(Panel panel, short id) {
        this.screen = null;
        instance = null;
        return 1;
    }

    @Override
    public final int getTeamId(Element2 sender) {
        return 1;
    }

    @Override
    public final int getDamageRange(Element2 sender, short id, int dx, int dy) {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 sender, short id) {
        return 1;
    }

    @Override
    public final int getDefense(Element2 sender, short id) {
        return 1;
    }

    @Override
    public final int getSpeed(Element2 sender, short id) {
        return 1;
    }

    @Override
    public final int getCritChance(Element2 sender, short id) {
        return 1;
    }
}
