/*
 * Shows a detail popup for one skill slot and turns its buttons into actions. bind() stores the
 * target state and list slot. On the first call it requests the layout with event -31 back to this
 * object, and onEvent builds the view from the reply. Later calls reuse the view and only rewrite
 * its text, icon, level bar frames and button states. Both paths disable buttons B and C when
 * there is no target or its delay is 2. getSlotValue drops every reference, so the next bind()
 * loads the layout again.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class SkillDetail extends Element implements BattleCallback {
    SceneLoader tip;
    Panel view;
    TextBlock title;
    ActorState target;
    SceneEntry slot;
    FrameSprite buttonC;
    AnimSprite icon;
    FrameSprite levelBar;
    FrameSprite buttonA;
    FrameSprite buttonB;

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int flags) {
        return true;
    }

    @Override
    public final int getCritChance(Element2 widget, short id) {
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
        this.view = null;
        this.title = null;
        this.levelBar = null;
        this.icon = null;
        this.buttonA = null;
        this.target = null;
        this.slot = null;
        this.buttonB = null;
        this.buttonC = null;
        // Refresh the tip's stage before the tip reference is dropped.
        if (this.tip != null && this.tip.stage != null)
            this.tip.stage.refresh();
        this.tip = null;
        return 0;
    }

    @Override
    public final int getHitChance(Element2 widget, short id) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 widget, short id, int x, int y) {
        return 0;
    }

    @Override
    public final int getDefense(Element2 widget, short id) {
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

    @Override
    protected final byte update() {
        return (byte) 0;
    }

    @Override
    protected final void onEvent(int x, int y, int code, int value, Object data) {
        // Runs on the reply requested by bind(): data must be a CacheEntry holding the layout
        // bytes, and slot must already be set.
        byte[] bs = (byte[]) (((CacheEntry) data).value);
        this.view = Engine.sceneLoader.load(bs, 0, this);
        this.title = (TextBlock) this.view.findChild(3);
        this.levelBar = (FrameSprite) this.view.findChild(1);
        this.icon = (AnimSprite) this.view.findChild(2);
        this.buttonA = (FrameSprite) this.view.findChild(4);
        this.buttonC = (FrameSprite) this.view.findChild(6);
        this.buttonB = (FrameSprite) this.view.findChild(5);
        // The level bar is given the slot's bitmap and frame arrays directly, so it shows the same
        // level graphic as the list row.
        this.levelBar.bitmap = this.slot.layout.bitmap;
        this.levelBar.frameSequence = this.slot.layout.frameSequence;
        this.levelBar.frameXs = this.slot.layout.frameXs;
        this.levelBar.frameYs = this.slot.layout.frameYs;
        this.title.caption = this.slot.topLayer.lines[0];
        this.icon.sheet = this.slot.sprite.sheet;
        this.icon.frameNum = this.slot.sprite.frameNum;
        this.icon.animIndex = this.slot.sprite.animIndex;
        // Frame 2 is the disabled look for buttons B and C, and frame 0 the enabled look.
        if (this.target == null || this.target.delay == 2) {
            this.buttonB.touchable = false;
            this.buttonB.frameSequence[0] = (short) 2;
            this.buttonC.touchable = false;
            this.buttonC.frameSequence[0] = (short) 2;
        } else {
            this.buttonC.touchable = true;
            this.buttonC.frameSequence[0] = (short) 0;
            this.buttonB.touchable = true;
            this.buttonB.frameSequence[0] = 0;
        }
        // The -5 event runs after every field is filled; the icon layout is updated only when the
        // slot had a sheet.
        this.view.onEvent(0, 0, -5, 0, null);
        if (this.icon.sheet != null)
            this.icon.updateLayout(false);
        Engine.sceneLoader.activateSprite(this.view, true);
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final void release() {
    }

    @Override
    public final int getStatValue(Element2 widget, short action) {
        switch (action) {
            case 4: {
                // The slot index sent is the row widget's listenerArg minus one; e.g. listenerArg
                // 3 sends byte 2.
                byte[] bs = {(byte) (this.slot.screen.listenerArg - 1)};
                GameScene.packetSender.send((short) 0, (short) 6, (byte) 1, bs);
                break;
            }
            case 5:
                // Action 5 opens or retargets the tip and returns early, so the detail view stays
                // open. Actions 4, 6 and 7 fall through to close it, and other actions do nothing.
                if (this.tip == null)
                    this.tip = new SceneLoader(Engine.sceneLoader, (byte) 0, this.target);
                else
                    this.tip.callback = this.target;
                this.tip.update();
                return 0;
            case 6:
                GameScene.mapRenderer.showTarget(target, null);
                break;
            case 7:
                break;
            default:
                return 0;
        }
        // 关闭详情界面
        Element2.setActiveRecursive(this.view, false);
        return 0;
    }

    public final void bind(ActorState target, SceneEntry slot) {
        this.target = target;
        this.slot = slot;
        if (this.view == null)
            Engine.requestPacket(35, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
        else {
            Element2.setActiveRecursive(this.view, true);
            // The reuse path writes lines[0] and each button's currentFrame, while the load path
            // writes caption and frameSequence[0].
            this.title.lines[0] = slot.topLayer.lines[0];
            this.icon.sheet = slot.sprite.sheet;
            if (this.icon.sheet != null)
                this.icon.updateLayout(false);
            this.icon.frameNum = slot.sprite.frameNum;
            this.icon.animIndex = slot.sprite.animIndex;
            this.levelBar.frameSequence = slot.layout.frameSequence;
            if (target == null || target.delay == 2) {
                this.buttonC.touchable = false;
                this.buttonC.currentFrame = (byte) 2;
                this.buttonB.touchable = false;
                this.buttonB.currentFrame = (byte) 2;
            } else {
                this.buttonB.touchable = true;
                this.buttonB.currentFrame = this.buttonB.startFrame = (byte) 0;
                this.buttonC.touchable = true;
                this.buttonC.currentFrame = this.buttonC.startFrame = (byte) 0;
            }
            // Reactivate, refresh and put the view back on the sprite list so it shows again.
            GameScene.activateSpriteNoQueue(this.view);
            this.view.refresh();
            Engine.sceneLoader.moveSpriteToList(this.view);
        }
    }
}
