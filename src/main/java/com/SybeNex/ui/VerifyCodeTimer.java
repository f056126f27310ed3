/*
 * Drives a 60-second countdown on a view after a verification code is requested. It disables the
 * view, asks MainActivity to post a request for the phone number, counts down on the view's text
 * and then enables the view again. The constructor starts the first round through getStatValue and
 * schedules itself on GameScene.ticker1 at 1000 ms. Every onEvent call counts as one tick. When
 * the view reports release, the schedule is cancelled and stopSmsAsync is called.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.SybeNex.downjoy.MainActivity;

public final class VerifyCodeTimer extends Element implements BattleCallback {
    Element2 view;
    String phone;
    /**
     * Seconds shown; counts down to 0, then is set to -1 so later ticks leave the text alone.
     */
    int secondsLeft;
    Effect timer;

    public VerifyCodeTimer(Element2 view, String phone) {
        this.phone = phone;
        this.view = view;
        this.view.host = this;
        this.view.host = null;
        // Starts the first round at once, so the view shows the 60-second text before the first
        // tick.
        this.getStatValue(this.view, (short) 0);
        this.timer = GameScene.ticker1.schedule(this, 1000);
    }

    /**
     * Writes text in the way each view type stores it. Type -61 falls through to default, so it
     * sets both its own text and the caption.
     */
    private void setLabelText(String text) {
        switch (this.view.type) {
            case -61:
                ((ListCell) this.view).text = text;
            default:
                this.view.caption = text;
                break;
            case -58:
                ((TextField) this.view).updateText(text);
                break;
            case -57:
                this.view.caption = text;
                ((TextLabel) this.view).visibleText = text;
                break;
            case -53:
                this.view.caption = text;
                break;
            case -51:
                // For a TextBlock, paddingX 1 centers the line and 2 right-aligns it. For example,
                // width2 100 and a text width of 40 give originX + 30 or originX + 60; other
                // values keep the old offset.
                TextBlock block = (TextBlock) this.view;
                block.lines[0] = text;
                switch (block.paddingX) {
                    case 1:
                        block.xOffsets[0] = (short) ((int) (block.originX + (block.width2 - Engine.textPaint.measureText(text)) / 2.0F));
                        break;
                    case 2:
                        block.xOffsets[0] = (short) ((int) (block.originX + (float) block.width2 - Engine.textPaint.measureText(text)));
                    default:
                }
        }

    }

    @Override
    protected final byte update() {
        byte result = 0;
        return result;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final byte checkHit(int x, int y, byte mode) {
        byte result = 0;
        return result;
    }

    @Override
    public final int getLength(int index) {
        int result = 0;
        return result;
    }

    @Override
    public final int getTeamId(Element2 element) {
        int result = 0;
        return result;
    }

    @Override
    public final int getHitChance(Element2 element, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getDamageRange(Element2 element, short id, int from, int to) {
        int result = 0;
        return result;
    }

    @Override
    public final int getDefense(Element2 element, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getSpeed(Element2 element, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getSlotValue(Panel panel, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getCritChance(Element2 element, short id) {
        int result = 0;
        return result;
    }

    /**
     * Ignores its arguments. Each call restarts a full 60-second round, disables the view and
     * posts a new code request.
     */
    @Override
    public final int getStatValue(Element2 element, short id) {
        this.view.touchable = false;
        this.secondsLeft = 60;
        this.setLabelText("60秒");
        MainActivity.instance.postVerifyCodeRequest(this.phone);
        return 0;
    }

    @Override
    protected final void onEvent(int x, int y, int eventId, int flags, Object data) {
        // Handles every event id as one tick. A released view stops the schedule, drops all
        // references and ends with stopSmsAsync.
        if (this.view.releaseFlag == 1) {
            GameScene.ticker1.cancel(this.timer);
            this.view.tag = null;
            this.timer = null;
            this.phone = null;
            this.view = null;
            MainActivity.instance.stopSmsAsync();
        } else if (this.secondsLeft > 0) {
            // Example: 60 becomes 59, shown as 59 followed by the seconds suffix.
            --this.secondsLeft;
            this.setLabelText(String.valueOf(this.secondsLeft) + "秒");
        } else if (this.secondsLeft == 0) {
            this.view.touchable = true;
            this.secondsLeft = -1;
            this.setLabelText("重发校验码");
        }

    }

    /**
     * No drawing of its own; the view carries the text.
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int layer) {
        boolean result = false;
        return result;
    }

    @Override
    public final void release() {
    }
}
