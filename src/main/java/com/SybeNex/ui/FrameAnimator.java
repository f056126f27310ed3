/*
 * Draws one looping animation from the engine's sprite sheet and swaps between two animation
 * indices: update shows baseFrame, reset shows altFrame, and each sends event 1 to the parent. The
 * frame count comes from tileIds at startFrame, and a ticker is scheduled at zoneA * 50 when zoneA
 * is positive. -7 events step frameIndex, wrap at that count and notify the parent.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 动画精灵
 * 用于显示切换动画
 */
public final class FrameAnimator extends Element {
    /** 父元素引用 */
    Element parent;
    /** 选中时的动画索引 */
    byte baseFrame;
    /** 未选中时的动画索引 */
    byte altFrame;
    /** 当前绘制的动画索引 */
    byte currentFrame;
    /** 精灵表 */
    TileMap sheet;
    /** X坐标 */
    short posX;
    /** Y坐标 */
    short posY;
    /** 总帧数 */
    byte frameCount;
    /** 当前帧索引 */
    byte frameIndex;
    /** 任务句柄 */
    Effect timer;

    /**
     * 构造函数
     * @param parent 父元素
     * @param engine 游戏引擎
     * @param startFrame 选中时的动画索引
     * @param endFrame 未选中时的动画索引
     */
    public FrameAnimator(Element parent, Engine engine, byte startFrame, byte endFrame) {
        mode = 1;
        this.parent = parent;
        sheet = engine.spriteSheet;
        // The count is read for startFrame only, so altFrame is drawn with that same cycle length.
        frameCount = sheet.tileIds[startFrame];
        if (sheet.zoneA > 0) {
            timer = GameScene.ticker1.schedule(this, sheet.zoneA * 50);
        }
        baseFrame = startFrame;
        altFrame = endFrame;
        currentFrame = endFrame;
    }

    /**
     * 释放动画精灵
     */
    @Override
    public final void release() {
        // The ticker is cancelled so no more frame steps reach the parent after release.
        releaseFlag = 1;
        GameScene.ticker1.cancel(timer);
    }

    /**
     * 更新动画精灵
     * @return 0
     */
    @Override
    protected final byte update() {
        currentFrame = baseFrame;
        parent.onEvent(0, 0, 1, 0, null);
        return 0;
    }

    /**
     * 获取精灵长度
     * @return 固定值0
     */
    @Override
    public final int getLength(int index) {
        return 0;
    }

    /**
     * 取消选中状态
     */
    @Override
    protected final void reset() {
        currentFrame = altFrame;
        parent.onEvent(0, 0, 1, 0, null);
    }

    /**
     * 检查点击位置
     * @return 固定返回0
     */
    @Override
    public final byte checkHit(int x, int y, byte action) {
        return 0;
    }

    /**
     * 绘制动画精灵
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int y) {
        // Only mode 1 draws; the -4 event switches to mode 0 when the given map's stepX is 0.
        if (mode == 1) {
            sheet.drawCell(startY, startX, currentFrame, (byte) 0, frameIndex, canvas);
        }
        return true;
    }

    /**
     * 定时器事件
     */
    @Override
    protected final void onEvent(int dx, int dy, int eventId, int extra, Object data) {
        switch (eventId) {
            case -4: {
                TileMap sheetData = (TileMap) data;
                // Both branches centre the sheet on the point (cellWidth, cellHeight), e.g.
                // cellWidth 40 and sheet width 20 give posX 30; they differ only in mode.
                if (sheetData.stepX == 0) {
                    mode = 0;
                    posX = (short) (sheetData.cellWidth - sheet.width / 2);
                    posY = (short) (sheetData.cellHeight - sheet.height / 2);
                } else {
                    mode = 1;
                    posX = (short) (sheetData.cellWidth - sheet.width / 2);
                    posY = (short) (sheetData.cellHeight - sheet.height / 2);
                }
                return;
            }
            case -7: {
                // Wraps at frameCount: with 3 frames, frameIndex runs 0, 1, 2, 0.
                if (frameIndex + 1 >= frameCount) {
                    frameIndex = 0;
                } else {
                    frameIndex = (byte) (frameIndex + 1);
                }
                parent.onEvent(0, 0, 1, 0, null);
                return;
            }
        }
    }
}
