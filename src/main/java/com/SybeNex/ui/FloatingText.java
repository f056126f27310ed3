/*
 * Keeps up to four recent text lines, with their colours and positions, and draws them while any
 * are shown. addLine pushes a line in at index 0, dropping the oldest, and either arms a 5000
 * timer on GameScene.ticker1 or restarts the running one. When that timer's event reaches onEvent,
 * all lines are cleared and the timer is dropped. layoutLines sets the four Y positions from a
 * sprite's first hit box and should run before lines are drawn, since until then every Y is 0.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

// 漂浮文字：最多显示四行，计时结束后清空
public final class FloatingText extends Element {
    Effect timer; // 清空计时器
    String[] texts; // 最多四行文本，下标 0 为最新一行
    short[] xPositions; // 每行的 X 坐标
    short[] yPositions; // 每行的 Y 坐标
    int[] colors; // 每行的颜色
    boolean visible; // 是否有文字需要绘制
    boolean leftAligned; // true 时各行向上排列，否则向下排列

    public FloatingText(boolean leftAligned) {
        texts = new String[4];
        xPositions = new short[4];
        yPositions = new short[4];
        colors = new int[4];
        visible = false;
        this.leftAligned = leftAligned;
    }

    /**
     * Stacks the rows upward from three font heights above a point near screen centre when
     * leftAligned, otherwise downward from just below centre; e.g. screenHeight 480, box width 40
     * and fontHeight 20 give 160, 140, 120, 100 or 260, 280, 300, 320.
     */
    public final void layoutLines(BaseSprite sprite) {
        Anchor2 bounds = sprite.hitBoxes[0][0];
        if (leftAligned) {
            int centerY = (Engine.screenHeight / 2) - bounds.width / 2;
            yPositions[0] = (short) (centerY - Engine.fontHeight * 2 - Engine.fontHeight);
            yPositions[1] = (short)(yPositions[0] - Engine.fontHeight);
            yPositions[2] = (short)(yPositions[1] - Engine.fontHeight);
            yPositions[3] = (short)(yPositions[2] - Engine.fontHeight);
        } else {
            yPositions[0] = (short) ((Engine.screenHeight / 2) + bounds.width / 2);
            yPositions[1] = (short)(yPositions[0] + Engine.fontHeight);
            yPositions[2] = (short)(yPositions[1] + Engine.fontHeight);
            yPositions[3] = (short)(yPositions[2] + Engine.fontHeight);
        }
    }

    public final void addLine(String text, int color) {
        // 旧的各行依次后移一位
        colors[3] = colors[2];
        colors[2] = colors[1];
        colors[1] = colors[0];
        colors[0] = color;

        texts[3] = texts[2];
        texts[2] = texts[1];
        texts[1] = texts[0];
        texts[0] = text;

        xPositions[3] = xPositions[2];
        xPositions[2] = xPositions[1];
        xPositions[1] = xPositions[0];
        // 新行水平居中
        xPositions[0] = (short) ((Engine.screenWidth - Engine.textPaint.measureText(text)) / 2);

        // Only one timer is kept per instance: the first line schedules it, and later lines
        // arriving while it runs only move its start time.
        if (timer == null) {
            timer = GameScene.ticker1.schedule(this, 5000);
        } else {
            // 重新开始计时
            timer.startTime = System.currentTimeMillis();
        }

        visible = true;
    }

    @Override
    protected final void onEvent(int messageType, int minX, int minY, int maxX, Object view) {
        TaskScheduler scheduler = GameScene.ticker1;
        // The timer is cancelled and then nulled so the next addLine schedules a fresh one, and
        // visible false makes draw skip everything.
        TaskScheduler.cancel(timer);
        visible = false;
        for (byte i = 0; i < 4; i++) {
            texts[i] = null;
        }
        timer = null;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int viewHeight) {
        if (visible) {
            for (byte old = 0; old < 4; old++) {
                if (texts[old] != null) {
                    paint.setColor(colors[old]);
                    // Rows that are still null after a clear are skipped; each baseline is the row
                    // Y minus Engine.fontAscent.
                    canvas.drawText(texts[old], xPositions[old], yPositions[old] - Engine.fontAscent, paint);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void release() {
    }

    @Override
    protected final byte update() {
        return 0;
    }

    @Override
    public final byte checkHit(int screenX, int screenY, byte index) {
        return 0;
    }

    @Override
    public final int getLength(int index) {
        return 0;
    }

    @Override
    protected final void reset() {
    }
}
