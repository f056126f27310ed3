/*
 * Loads and fills the skill list panel for the owning player, and forwards taps, drags and upgrade
 * buttons on it. update() requests the layout only when a skill is selected, and the loading flag
 * prevents repeat requests. The -31 reply in onEvent builds one SceneEntry per row across the
 * three columns of a scroll menu. Each row is styled by whether its skill is learned and whether
 * gold covers its cost. A row tap opens the shared SkillDetail for the matching slot, and drag
 * callbacks on rows go to the menu's current item. getSlotValue clears all references, including
 * the detail view and the controller's friendPanel.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class SkillPanel extends Element implements BattleCallback {
    SkillDetail detailView;
    TextBlock label;
    ScrollMenu panel;
    Player owner;
    Panel view;
    boolean loading;
    GameScene game;
    SceneEntry[] slots;

    public SkillPanel(Player owner) {
        this.owner = owner;
        this.view = null;
        this.loading = false;
        this.game = Engine.sceneLoader;
        detailView = new SkillDetail();
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int flags) {
        return false;
    }

    @Override
    public final int getCritChance(Element2 widget, short id) {
        return 0;
    }

    @Override
    public final int getStatValue(Element2 widget, short action) {
        switch (widget.type) {
            case -102:
                // 打开所选技能的详情
                this.detailView.bind(this.owner.skillSlots[action - 1], this.slots[action - 1]);
                break;
            case -53: {
                // An image button (-53) sends its parent row's listenerArg minus one as the slot
                // index, e.g. 4 sends 3.
                byte[] bs = {(byte) (widget.parent.listenerArg - 1)};
                GameScene.packetSender.send((short) 0, (short) 7, (byte) 1, bs);
                break;
            }
        }
        return 0;
    }

    @Override
    public final int getLength(int value) {
        return 0;
    }

    @Override
    public final int getTeamId(Element2 widget) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel loader, short id) {
        this.slots = null;
        this.view = null;
        this.panel = null;
        this.label = null;
        detailView = null;
        this.game.controller.friendPanel = null;
        return 0;
    }

    @Override
    public final int getHitChance(Element2 widget, short id) {
        // Drag start, move and end on a row (-102) go to the scroll menu's current item and return
        // 1; any other widget returns 0.
        if (widget.type == -102) {
            this.panel.currentItem.dragging = true;
            return 1;
        }
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 widget, short id, int x, int y) {
        if (widget.type == -102) {
            this.panel.currentItem.scrollBy(y);
            return 1;
        }
        return 0;
    }

    @Override
    public final int getDefense(Element2 widget, short id) {
        if (widget.type == -102) {
            this.panel.currentItem.resetDrag();
            return 1;
        }
        return 0;
    }

    @Override
    public final int getSpeed(Element2 widget, short id) {
        return 0;
    }

    @Override
    public final byte checkHit(int x, int y, byte flag) {
        return (byte) 0;
    }

    public final void refresh() {
        if (this.view != null) {
            // Only updates the points label once the panel is loaded.
            this.label.lines[0] = String.valueOf(this.owner.skillPoints);
            this.view.refresh();
        }
    }

    @Override
    protected final byte update() {
        synchronized (this) {
            // While a request is pending, loading blocks further ones; onEvent clears it when the
            // reply arrives.
            if (!this.loading)
                if (this.view == null) {
                    if (this.owner.selectedSkill >= 0) {
                        this.loading = true;
                        // The layout id depends on the selected skill: selectedSkill 2 requests
                        // 32. A negative selection shows a no-skills message instead.
                        Engine.requestPacket(30 + this.owner.selectedSkill, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
                    } else
                        SimpleDialog.updateSlot("提示", "您目前还没可用的技能！", (byte) -1);
                } else if (this.view.visible)
                    this.game.moveSpriteToList(this.view);
                else {
                    Element2.setActiveRecursive(this.view, true);
                    this.game.activateSprite(this.view, true);
                }
        }
        return (byte) 0;
    }

    @Override
    protected final void onEvent(int x, int y, int code, int value, Object data) {
        switch (code) {
            case -31: {
                byte[] bs = (byte[]) (((CacheEntry) data).value);
                int index = 0;
                // Gold is read once, so every row is compared against the same value.
                long gold = this.owner.gold;
                this.view = Engine.sceneLoader.load(bs, 0, this);
                this.loading = false;
                this.view.onEvent(0, 0, -5, 0, null);
                this.label = (TextBlock) this.view.findChild(1);
                this.label.lines[0] = String.valueOf(this.owner.skillPoints);
                this.panel = (ScrollMenu) this.view.findChild(2);
                // The array length comes from the view tag's first byte, and each column's row
                // count from its group tag's first byte; their sum must not exceed that length.
                this.slots = new SceneEntry[((byte[]) this.view.tag)[0]];
                int column = 0;
                for (; column < 3; column++) {
                    Panel group = this.panel.items[column];
                    byte count = (((byte[]) group.tag)[0]);
                    for (int n = 0; n < count; n++) {
                        SceneEntry entry = new SceneEntry();
                        // index keeps counting across columns, and so do the row child ids. With
                        // counts 4, 3 and 5, the second column starts at child 5 with index 4.
                        entry.screen = (BitmapSprite) group.findChild(1 + index);
                        entry.layout = (FrameSprite) entry.screen.findChild(0);
                        entry.sprite = (AnimSprite) entry.screen.findChild(1);
                        entry.topLayer = (TextBlock) entry.screen.findChild(2);
                        entry.bottomLayer = (TextBlock) entry.screen.findChild(3);
                        entry.bounds = (FrameSprite) entry.screen.findChild(4);
                        entry.effect = (ProgressBar) entry.screen.findChild(5);
                        // Learned rows show the level, with 【满】 at level 10, coloured by
                        // colorPalette[level / 2] (level 7 uses 3). The bounds show frames 2 and 3
                        // only when gold covers the cost.
                        if (this.owner.skillSlots[index] != null) {
                            // 已学会的技能
                            entry.topLayer.color = GameConstants.barColors[0];
                            entry.bottomLayer.color = GameConstants.colorPalette[this.owner.skillSlots[index].level / 2];
                            if (this.owner.skillSlots[index].level == 10)
                                entry.bottomLayer.lines[0] = new StringBuilder(String.valueOf(String.valueOf(this.owner.skillSlots[index].level))).append("级【满】").toString();
                            else
                                entry.bottomLayer.lines[0] = new StringBuilder(String.valueOf(String.valueOf(this.owner.skillSlots[index].level))).append("级").toString();
                            entry.sprite.animIndex = (byte) 0;
                            if (gold >= this.owner.skillSlots[index].cost) {
                                entry.bounds.useClip = true;
                                entry.bounds.visible = true;
                                entry.bounds.frameSequence[0] = (short) 2;
                                entry.bounds.frameSequence[1] = (short) 3;
                                entry.bounds.currentFrame = (byte) 2;
                            } else {
                                entry.bounds.visible = false;
                                entry.bounds.useClip = false;
                            }
                            entry.layout.frameSequence[0] = (short) 7;
                        } else {
                            // 尚未学会的技能
                            if (gold >= ((byte[]) entry.bottomLayer.tag)[0]) {
                                entry.topLayer.color = GameConstants.barColors[1];
                                entry.bounds.visible = true;
                                entry.bounds.useClip = true;
                                entry.layout.frameSequence[0] = (short) 7;
                                entry.bounds.frameSequence[0] = (short) 0;
                                entry.bounds.frameSequence[1] = (short) 1;
                                entry.bounds.currentFrame = (byte) 0;
                            } else
                                entry.layout.frameSequence[0] = (short) 0;
                            entry.sprite.animIndex = (byte) 1;
                        }
                        this.slots[index] = entry;
                        index++;
                    }
                }
                this.game.activateSprite(this.view, true);
            }
        }
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final void release() {
    }
}
