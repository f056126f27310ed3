/*
 * A thin scroll indicator that draws only a rounded thumb at an offset proportional to percent:
 * draw places it vertically and drawTrack horizontally. setRange works out the thumb size, the
 * free track length and percent from the visible size and the content range, then moves the bar
 * five pixels back from its base edge. The input handlers do nothing and return 0.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 进度条/滚动条2
 * 显示滚动条
 */
public final class ProgressBar2 extends Element2 {
    /** 进度百分比 */
    short percent;
    /** 轨道长度 */
    short trackLength;
    /** 滑块长度 */
    short thumbLength;
    /** 起始位置 */
    short scrollOffset;
    /** 最大值 */
    short maxValue;
    /** 最小值 */
    short minValue;

    /**
     * 构造函数
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     */
    public ProgressBar2(int x, int y, int width) {
        // x, y, 5 and width fill the base element's left, top, right and bottom slots. No engine,
        // label or parent is passed.
        super(null, null, (short) 0, (short) 0, (short) 0,
              (byte) 0, (int) x, (int) y, 5, width, (short) -1,
              0, null, null, (byte) 0, null);
        visible = true;
        mode = 0;
        type = -52;
        trackLength = (short) width;
        useClip = true;
        scrollOffset = 0;
        originX = baseX;
        originY = baseY;
        height2--;
        startY = -1000;
    }

    /**
     * 更新进度条
     * @return 0
     */
    @Override
    protected final byte update() {
        return 0;
    }

    /**
     * 处理按键
     * @return 操作结果
     */
    @Override
    protected final int handleKey(int keyCode, short state) {
        return 0;
    }

    /**
     * 断开进度条 (no-op)
     */
    @Override
    protected final void reset() {
    }

    /**
     * 处理动作
     * @return 操作结果
     */
    @Override
    protected final int handleAction(int keyCode, short state) {
        return 0;
    }

    /**
     * 处理触摸
     * @return 触摸结果
     */
    @Override
    protected final byte handleTouch(int pointerId, int action, int x, int y) {
        return 0;
    }

    /**
     * 处理释放 (no-op)
     * @return 操作结果
     */
    @Override
    protected final int handleRelease(int keyCode, short state) {
        return 0;
    }

    /**
     * 绘制轨道
     * @return 是否成功绘制
     */
    public final boolean drawTrack(Canvas canvas, Paint paint) {
        paint.setColor(0xaacedc8f);
        if (percent > 0) {
            paint.setStyle(Paint.Style.FILL);
            // The offset uses integer math: scrollOffset 50 and percent 40 put the thumb 20 pixels
            // past originX.
            int thumbX = originX + scrollOffset * percent / 100;
            canvas.drawRoundRect(new RectF(thumbX + 1, contentY, thumbX + thumbLength, contentY + width2 - 1), 3.0F, 3.0F, paint);
        }
        return true;
    }

    /**
     * 绘制进度条
     * @return 是否成功绘制
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int y) {
        paint.setColor(0xaacedc8f);
        if (percent > 0) {
            paint.setStyle(Paint.Style.FILL);
            // Same offset rule as drawTrack, measured down from contentY and spanning thumbLength
            // pixels.
            int thumbY = contentY + scrollOffset * percent / 100;
            canvas.drawRoundRect(new RectF(originX, thumbY, originX + width2, thumbY + thumbLength), 3.0F, 3.0F, paint);
        }
        return true;
    }

    /**
     * 定时器事件 (no-op)
     */
    @Override
    protected final void onEvent(int dx, int dy, int eventId, int extra, Object data) {
    }

    /**
     * 释放进度条
     */
    @Override
    public final void release() {
        releaseFlag = 1;
        visible = false;
    }

    /**
     * 设置范围
     * @param min 存入maxValue的值
     * @param unused 存入minValue的值
     * @param length 长度
     * @param isHorizontal 是否水平
     */
    protected final void setRange(short min, short unused, short length, boolean isHorizontal) {
        short height = height2;
        maxValue = min;
        minValue = unused;
        // The thumb length is the visible size squared over maxValue, so it scales with the
        // visible share: height2 100 and maxValue 400 give 25, leaving a 75-pixel track. percent =
        // 75 * 100 / (400 - 0) = 18 by integer division. maxValue must be non-zero and differ from
        // minValue, or the division throws.
        thumbLength = (short) (height * height / maxValue);
        trackLength = (short) (height2 - thumbLength);
        percent = (short) (trackLength * 100 / (maxValue - minValue));
        // A horizontal bar moves five pixels up from baseY, otherwise five pixels left from baseX,
        // and contentY then sits length above originY.
        if (isHorizontal) {
            originY = (short) (baseY - 5);
        } else {
            originX = (short) (baseX - 5);
        }
        contentY = (short) (originY - length);
    }

    /**
     * 处理长按 (no-op)
     * @return 操作结果
     */
    @Override
    protected final int handleHold(int keyCode, short state) {
        return 0;
    }

}
