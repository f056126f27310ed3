/*
 * Shows one shared loading box whose text can change while it is visible and which closes itself
 * after a timeout. show() either updates the live instance or creates one, and both paths end in
 * update(). On first use update() builds the panel through onEvent; on later calls it re-centres
 * the new text and restarts the timer. onEvent with -7 is the timeout case: it releases the box
 * and notifies the caller's callback. The static instance is cleared only in getSlotValue.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class LoadingDialog extends Element implements BattleCallback {
    /**
     * The one live dialog, set by show() and set back to null only by getSlotValue, so after
     * dismiss() alone it still points at a hidden dialog.
     */
    public static LoadingDialog instance;
    Panel panel;
    Effect effect;
    TextBlock textBlock;
    /**
     * Passed to the ticker on every update(); show() resets it to 60000 each time, so every new
     * message gets the full delay again.
     */
    int timeoutMs;
    String message;
    /**
     * Notified with getLength(1) on timeout unless Engine.adShown is set; calling show() on a live
     * dialog replaces it.
     */
    Element callback;

    public static void show(String text, Element callback) {
        // Reusing the live instance keeps its panel, so update() takes the re-centre branch
        // instead of loading the layout again.
        if (instance != null) {
            LoadingDialog.instance.callback = callback;
            LoadingDialog.instance.timeoutMs = 60000;
            LoadingDialog.instance.message = text;
            LoadingDialog.instance.update();
        } else {
            instance = new LoadingDialog(text, callback);
        }
    }

    public static void dismiss() {
        // Hides the panel and cancels the timer but keeps instance; if no panel was built, release
        // does nothing.
        if (instance != null) {
            instance.release();
        }
    }

    private LoadingDialog(String text, Element callback) {
        this.message = text;
        this.callback = callback;
        this.timeoutMs = 60000;
        this.update();
    }

    @Override
    protected final void onEvent(int w, int h, int eventType, int extra, Object obj) {
        if (eventType == -7) {
            // timed out
            TaskScheduler.cancel(this.effect);
            this.release();
            // While an ad is shown the callback is skipped, but the dialog is closed either way.
            if (this.callback != null && !Engine.adShown) {
                this.callback.getLength(1);
            }
        } else {
            // First build: loads layout resource 8 with this as its callback target, then puts the
            // message into item 1 and sizes that item to the measured text width.
            byte[] data = Engine.loadData(8, (byte)9, new ActorNode());
            this.panel = Engine.sceneLoader.parseSprite(data, 0, (BattleCallback)this);
            this.textBlock = (TextBlock)this.panel.findItemById(1);
            this.textBlock.caption = this.message;
            this.textBlock.baseWidth = (short)Engine.textPaint.measureText(this.message);
            this.panel.onEvent(0, 0, -5, 0, (Object)null);
            Engine.sceneLoader.activateSprite(this.panel, true);
        }
    }

    @Override
    public final byte checkHit(int code, int keyCode, byte status) {
        return 1;
    }

    @Override
    public final int getLength(int val) {
        return 1;
    }

    @Override
    protected final byte update() {
        if (this.panel == null) {
            // Event type 0 takes the build branch of onEvent, so the panel exists before the timer
            // is started.
            this.onEvent(0, 0, 0, 0, (Object)null);
            this.effect = GameScene.ticker1.schedule(this, this.timeoutMs);
        } else {
            // keep the text centred on its old position
            this.textBlock.xOffsets[0] = (short)((float)this.textBlock.xOffsets[0] - (Engine.textPaint.measureText(this.message) - Engine.textPaint.measureText(this.textBlock.lines[0])) / 2.0f);
            this.textBlock.lines[0] = this.message;
            this.panel.refreshLayout();
            // The old timer is cancelled before rescheduling, so only one timeout is pending per
            // dialog.
            if (this.effect != null) {
                TaskScheduler.cancel(this.effect);
            }
            this.effect = GameScene.ticker1.schedule(this, this.timeoutMs);
            Engine.sceneLoader.moveSpriteToList(this.panel);
        }
        return 1;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int style) {
        return false;
    }

    @Override
    public final void release() {
        // With no panel, nothing was shown or scheduled, so there is nothing to undo.
        if (this.panel != null) {
            if (this.effect != null) {
                TaskScheduler.cancel(this.effect);
                this.effect = null;
            }
            this.releaseFlag = 1;
            this.panel.hide();
        }
    }

    @Override
    public final int getStatValue(Element2 caller, short curVal) {
        return 1;
    }

    @Override
    public final int getTeamId(Element2 caller) {
        return 1;
    }

    @Override
    public final int getHitChance(Element2 caller, short eventType) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 caller, short curVal, int maxVal, int delta) {
        return 0;
    }

    @Override
    public final int getDefense(Element2 caller, short curVal) {
        return 0;
    }

    @Override
    public final int getSpeed(Element2 caller, short curVal) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel caller, short curVal) {
        // Drops the panel and the shared instance, so the next show() builds a fresh dialog rather
        // than updating this hidden one.
        this.panel = null;
        LoadingDialog.instance = null;
        return 0;
    }

    @Override
    public final int getCritChance(Element2 caller, short curVal) {
        return 0;
    }
}
