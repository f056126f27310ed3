/*
 * Lays out a caption either wrapped over several lines within a parent region or as one line that
 * scrolls when too wide, and draws the lines in a colour that can cycle. onEvent is the hub: code
 * -4 computes lines and offsets, reading and updating the short array passed as view, and code -7
 * is the timer tick that advances the scroll window and colour frame. Other codes shift the block,
 * notify the parent or forward to it. layoutText wraps one newline-free piece and grows the line
 * arrays as needed. The constructor parses colour frames and schedules the tick when layoutMode is
 * above 0.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 文本显示控件：支持自动换行、超宽时横向滚动以及颜色轮换。
 */
public final class TextBlock extends Element2 {
    byte frameCount;       // 颜色帧数量
    byte lineCapacity;      // 行数组容量
    short visibleLen;        // 滚动显示时的可见字符数
    short scrollX, cursorPos;  // 滚动显示的起止字符位置
    // 文本行信息记录
    short lineTop, lineBottom, lineHeight, textWidth;
    short indent;           // 首行相对容器左边的缩进
    String[] lines;         // 每行的文本
    short[] yOffsets;        // 每行的 Y 偏移
    short[] xOffsets;        // 每行的 X 坐标
    byte lineCount;         // 当前行数
    boolean finished;       // 文本超出宽度，需要滚动显示
    byte frameIndex;        // 当前颜色帧
    int color;              // 当前文字颜色
    int[] frameIds;         // 轮换的颜色帧
    /**
     * Dispatches on minY as the message code, and colorA, minX and view carry different payloads
     * for each code, e.g. offsets for -13 and the layout array for -4. Code -14 goes to Element2,
     * and any code not listed goes to the parent.
     */
    @Override
    protected final void onEvent(int colorA, int minX, int minY, int maxX, Object view) {
        switch (minY) {
            case -14:
            {
                super.onEvent(colorA, minX, minY, maxX, view);
            }
            break;
            case -13:
            // 整体平移
            {
                // -13 moves every line by colorA and the block by minX; sizes do not change.
                byte index = 0;
                while (index < lineCount) {
                    xOffsets[index] += colorA;
                    ++index;
                }
                contentY += minX;
                originY += minX;
            }
            break;
            case -7:
            {
                if (visible) {
                    // Scrolling runs when layout found the caption too wide or when layoutMode is
                    // 1. Example with visibleLen 5 and an 8-character caption: cursorPos starts at
                    // 4, and ticks show [0,5), then [1,6), [2,7), [3,8). After that scrollX keeps
                    // rising while cursorPos stays at 8, so the text shrinks to empty at scrollX
                    // 8, and then the window resets to scrollX 0 and cursorPos 4.
                    if (finished || layoutMode == 1) {
                        if (scrollX == 0) {
                            ++cursorPos;
                            if (cursorPos <= visibleLen) {
                                lines[0] = caption.substring(0, cursorPos);
                            } else {
                                scrollX = 1;
                                lines[0] = caption.substring(1, cursorPos);
                            }
                            // A caption no longer than visibleLen reaches its end here and moves
                            // to the sliding branch on the next tick.
                            if (cursorPos == caption.length()) {
                                scrollX = 1;
                            }
                        } else {
                            ++scrollX;
                            ++cursorPos;
                            if (caption.length() >= cursorPos) {
                                lines[0] = caption.substring(scrollX, cursorPos);
                            } else {
                                --cursorPos;
                                lines[0] = caption.substring(scrollX, cursorPos);
                            }
                        }
                        if (scrollX == caption.length()) {
                            scrollX = 0;
                            cursorPos = (short)(visibleLen - 1);
                        }
                    }

                    // After the last frame, the cycle wraps back to frame 0.
                    if (layoutMode == 2) {
                        // With frameCount 3, successive ticks give frames 0, 1 and 2, then frame 0
                        // with frameIndex set to 1, so the index never passes the array.
                        if (frameIndex >= frameCount) {
                            color = frameIds[0]; // 重置首帧颜色
                            frameIndex = 1;
                        } else {
                            color = frameIds[frameIndex++]; // 依次切换下一帧
                        }
                    }

                    ScrollContainer container = parent;
                    {
                        short left = originX;
                        short top = contentY;
                        short w = width2;
                        short h = height2;
                        // Runs after every tick on a visible block, even when neither the text nor
                        // the colour changed.
                        container.onLayoutChanged();
                    }
                }
            }
            break;
            case -4:
            {
                // soundClick is dispatched once, on the first layout, and cleared so that later
                // layouts do not send it again.
                if (soundClick != null) {
                    GameScene.netHandler.dispatch(this, soundClick, 0, listenerArg);
                    soundClick = null;
                }
                final short[] shape = (short[])view;
                if (originY > shape[12]) {
                    shape[12] = originY;
                }

                short baseY = 0;
                // A zero height2 takes the font height with baseY 0; otherwise baseY centres the
                // text, e.g. height2 30 and fontHeight 20 give 5.
                if (height2 == 0) {
                    height2 = (short) Engine.fontHeight;
                } else {
                    // 行高大于字体高度时垂直居中
                    baseY = (short)((height2 - Engine.fontHeight) / 2);
                }

                // Earlier layout results are discarded, so each -4 rebuilds the lines from
                // caption.
                this.yOffsets = null;
                this.lines = null;
                this.xOffsets = null;
                this.lineCount = this.lineCapacity = 0;

                if (width2 <= 0) {
                    // 未指定宽度：按容器宽度自动换行
                    String text = this.caption;
                    // In wrap mode the incoming height2 becomes the per-line height, and height2
                    // restarts at 0 and grows by lineHeight for each line; indent records how far
                    // right of shape[4] this block starts.
                    this.lineHeight = this.height2;
                    this.height2 = 0;
                    this.lineTop = originX;
                    this.lineBottom = originY;

                    indent = (short)(originX - shape[4]);
                    // Splits on newlines: each non-empty piece goes to layoutText and each empty
                    // piece adds one lineHeight, e.g. "ab\n\ncd" lays out "ab", adds a blank line,
                    // then lays out "cd". A trailing newline adds nothing.
                    while (text.length() > 0) {
                        int newline = text.indexOf('\n');
                        if (newline < 0) {
                            this.layoutText(shape, text, baseY);
                            break;
                        }
                        if (newline > 0) {
                            this.layoutText(shape, text.substring(0, newline), baseY);
                        } else {
                            // 空行只增加一行高度
                            this.height2 += this.lineHeight;
                            if (this.height2 + this.originY > shape[12]) {
                                indent = 0;
                                shape[12] = (short)(this.height2 + this.originY);
                            }
                        }
                        if (text.length() > newline + 1) {
                            text = text.substring(newline + 1);
                        } else {
                            text = "";
                        }
                    }
                } else {
                    // available is the width from originX to shape[4] plus shape[6].
                    int available = shape[6] + shape[4] - this.originX;

                    // In mode 1 an overlong block either moves to x shape[4] and y shape[12], when
                    // that gives more room, or is cut to fit. E.g. shape[4] 10, shape[6] 200 and
                    // originX 150 give available 60, so a width2 of 100 moves to x 10 and keeps
                    // 100.
                    if (width2 > available && mode == 1) {
                        if (shape[6] > available) {
                            originX = shape[4];
                            originY = shape[12];
                            available = shape[6];
                            if (width2 > available) {
                                width2 = (short)available;
                            }
                        } else {
                            width2 = (short)available;
                        }
                    }

                    // 单行显示，超宽时截取一段并定时滚动
                    yOffsets = new short[1];
                    lines = new String[1];
                    xOffsets = new short[1];

                    if (width2 >= Engine.textPaint.measureText(caption)) {
                        lines[0] = caption;
                        // paddingX 0, 1 and 2 place the text left, centred or right within width2;
                        // any other value leaves the new array's 0.
                        switch (paddingX) {
                            case 0:
                                xOffsets[0] = originX;
                                break;
                            case 1:
                                xOffsets[0] = (short)(originX + (width2 - Engine.textPaint.measureText(caption)) / 2f);
                                break;
                            case 2:
                                xOffsets[0] = (short)(originX + width2 - Engine.textPaint.measureText(caption));
                                break;
                        }
                    } else {
                        // E.g. width2 100 and charWidth 12 show the first 8 characters. finished
                        // makes -7 ticks scroll them, and the 600 timer is scheduled only when no
                        // handle is already held.
                        visibleLen = (short)Math.min(width2 / Engine.charWidth, caption.length());
                        lines[0] = caption.substring(0, visibleLen);
                        cursorPos = (short)(visibleLen - 1);
                        finished = true;
                        xOffsets[0] = originX;
                        if (effectHandle == null) {
                            effectId = 600;
                            effectHandle = GameScene.ticker1.schedule(this, 600);
                        }
                    }

                    yOffsets[0] = baseY;
                    lineCount = 1;
                    lineTop = originX;
                    lineBottom = originY;
                    lineHeight = height2;
                    textWidth = width2;
                }

                contentY = (short)(originY - (shape[8] + shape[9]));
                startY = -1000;
                // 判断是否落在可见区域内
                if (useClip && parent.visible) {
                    // The block counts as visible when its span from contentY to contentY plus
                    // height2 overlaps the span of height shape[7] that starts at shape[5] minus
                    // shape[8] minus shape[9], tested by comparing the distance between centres
                    // with half the summed heights.
                    visible = Math.abs((height2 / 2 + contentY) - (shape[7] / 2 + shape[5] - shape[9] - shape[8])) < (shape[7] + height2) / 2;
                } else {
                    visible = false;
                }
                if (shape[12] < originY + height2) {
                    shape[12] = (short)(originY + height2);
                }
                // shape[0] to shape[3] hand lineTop, lineBottom, textWidth and lineHeight back to
                // the caller.
                shape[0] = lineTop;
                shape[1] = lineBottom;
                shape[2] = textWidth;
                shape[3] = lineHeight;
            }
            break;
            case -3:
            {
                {
                    ScrollContainer container = parent;
                    {
                        short left = originX;
                        short top = contentY;
                        short w = width2;
                        short h = height2;
                        container.onLayoutChanged();
                    }
                }
            }
            break;
            default:
                // 其余事件交给父容器处理
                parent.onEvent(colorA, minX, minY, maxX, view);
        }
    }
    @Override
    protected final byte handleTouch(int screenX, int screenY, int index, int code) {
        return -1;
    }
    /**
     * soundOff is dispatched on every reset and, unlike soundClick, is kept, so each reset sends
     * it again.
     */
    @Override
    protected final void reset() {
        if (soundOff != null) {
            GameScene.netHandler.dispatch(this, soundOff, 0, listenerArg);
        }
    }
    @Override
    protected final int handleHold(int x, short y) {
        return 0;
    }
    @Override
    protected final int handleRelease(int x, short y) {
        return 0;
    }
    @Override
    protected final int handleKey(int x, short y) {
        return 0;
    }
    @Override
    protected final int handleAction(int state, short keyCode) {
        return dataB != null ? GameScene.netHandler.dispatch(this, dataB, state, keyCode) : 0;
    }
    @Override
    protected final byte update() {
        return 0;
    }

    /**
     * Wraps one newline-free piece, appending to lines, xOffsets and yOffsets and growing height2
     * by lineHeight for each line. granularity is the baseY offset added to each line's Y, and
     * layout is the -4 shape array. origin, one font height below originY, is what the bottom
     * check against layout[12] uses.
     */
    private void layoutText(short[] layout, String remaining, short granularity) {
        int origin = this.originY + Engine.fontHeight;

        while (remaining != null) {
            String remainingSegment;
            int k;
            int fit;

            // The block's first line allocates two slots and starts at originX with the indented
            // width; a call for a later newline piece skips this because lineCount is already set.
            if (lineCount == 0) {
                lines = new String[lineCapacity = 2];
                yOffsets = new short[lineCapacity];
                xOffsets = new short[lineCapacity];

                xOffsets[0] = originX;
                yOffsets[0] = granularity;
                lineCount = 1;
                k = layout[6] - indent - 1;
                if (k <= Engine.charWidth) {
                    // 首行剩余宽度不足一个字符，从新行开头排
                    originY = layout[12];
                    xOffsets[0] = layout[4];
                    k = layout[6];
                    originX = layout[4];
                }
                lineTop = xOffsets[0];

                fit = Engine.fitChars(remaining, k);

                // width2 becomes k when the text wraps and the measured width when it fits, and
                // only the last line sets lineBottom and textWidth.
                if (fit < remaining.length()) {
                    lines[0] = remaining.substring(0, fit);
                    remainingSegment = remaining.substring(fit);
                    width2 = (short)k;
                } else {
                    lines[0] = remaining;
                    width2 = (short)Engine.textPaint.measureText(remaining);
                    lineBottom = originY;
                    textWidth = width2;
                    remainingSegment = null;
                }
                height2 = lineHeight;
                // Once the block reaches layout[12], height2 is stretched to at least layout[12]
                // minus originY, indent drops to 0 so that later lines use the full width from
                // layout[4], and layout[12] becomes the block's bottom.
                if (height2 + origin >= layout[12]) {
                    k = (short)(layout[12] - originY);
                    if (k > height2) {
                        height2 = (short)k;
                    }
                    indent = 0;
                    layout[12] = (short)(height2 + originY);
                }
                remaining = remainingSegment;
                continue;
            }

            if (lineCount >= lineCapacity) {
                // 扩展容量
                lineCapacity += 2;
                String[] newLines = new String[lineCapacity];
                short[] newYOffsets = new short[lineCapacity];
                short[] newXOffsets = new short[lineCapacity];
                System.arraycopy(lines, 0, newLines, 0, lineCount);
                System.arraycopy(yOffsets, 0, newYOffsets, 0, lineCount);
                System.arraycopy(xOffsets, 0, newXOffsets, 0, lineCount);
                yOffsets = newYOffsets;
                xOffsets = newXOffsets;
                lines = newLines;
            }

            // While indent is positive, continuation lines stay at lineTop with the indented
            // width; otherwise they start at layout[4] with the full width less one, and originX
            // is pulled left to cover them.
            if (indent > 0) {
                xOffsets[lineCount] = lineTop;
                k = layout[6] - indent - 1;
            } else {
                k = layout[6] - 1;
                xOffsets[lineCount] = layout[4];
                if (xOffsets[lineCount] < originX) {
                    originX = xOffsets[lineCount];
                }
            }

            // Each new line sits height2 below the block top plus the baseY offset, e.g.
            // lineHeight 20 and baseY 0 put line index 1 at 20 and index 2 at 40.
            yOffsets[lineCount] = (short)(height2 + granularity);
            fit = Engine.fitChars(remaining, k);

            if (fit < remaining.length()) {
                lines[lineCount] = remaining.substring(0, fit);
                remainingSegment = remaining.substring(fit);
                if (width2 < k) {
                    width2 = (short)k;
                }
            } else {
                lines[lineCount] = remaining;
                k = (int)Engine.textPaint.measureText(remaining);
                if (width2 < k) {
                    width2 = (short)k;
                }
                // On the final line, lineBottom becomes its absolute Y and textWidth spans from
                // lineTop to its right end.
                lineBottom = (short)(yOffsets[lineCount] + originY);
                textWidth = (short)(k + xOffsets[lineCount] - lineTop);
                remainingSegment = null;
            }

            height2 += lineHeight;
            if (height2 + origin >= layout[12]) {
                if (indent > 0) {
                    k = (short)(layout[12] - originY);
                    if (k > height2) {
                        height2 = (short)k;
                    }
                }
                indent = 0;
                layout[12] = (short)(height2 + originY);
            }

            lineCount += 1;
            remaining = remainingSegment;
        }
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int viewHeight) {
        // Returns false with nothing drawn when no lines were laid out; each line's baseline is
        // its Y offset plus contentY, less Engine.fontAscent.
        if (lineCount != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);

            for (byte partNo = 0; partNo < lineCount; partNo += 1) {
                canvas.drawText(lines[partNo], xOffsets[partNo], yOffsets[partNo] + contentY - Engine.fontAscent, paint);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void release() {
        releaseFlag = 1;
        visible = false;
    }

    /**
     * Passes everything except color and params to Element2, then sets height2 to the font height
     * when it is zero.
     */
    public TextBlock(BattleCallback callback, byte[] data, short left, short top, short width, byte mode,
                     int color, int maxHeight, int style, int maxWidth, int minHeight, short size,
                     int align, String label, ScrollContainer parent, byte anchor, byte[] params, Object cond) {
        super(callback, data, left, top, width, mode, maxHeight, style, maxWidth, minHeight, size, align, label, parent, anchor, cond);
        this.color = color;
        visible = false;
        lineCount = 0;
        finished = false;
        type = (byte)-51;

        if (height2 == 0) {
            height2 = (short) Engine.fontHeight;
        }

        if (layoutMode == 2) {
            // 从 params[1] 起每 3 个字节为一帧颜色
            frameCount = (byte) ((params.length - 1) / 3);
            frameIds = new int[frameCount];
            for (byte partNo = 0; partNo < frameCount; partNo += 1) {
                frameIds[partNo] = GameConnection.readInt24(params, 1 + partNo * 3);
            }
        }

        if (layoutMode > 0) {
            // The tick period is params[0] times 50, e.g. 4 gives 200, so any layoutMode above 0
            // needs params with at least one byte.
            effectId = (short)(params[0] * 50);
            effectHandle = GameScene.ticker1.schedule(this, effectId);
        }

        touchable = false;
        // An alignX or alignY of 4 or more with no base size falls back to the label's measured
        // width or to the font height.
        if (alignX >= 4 && baseWidth == 0) {
            baseWidth = (short)(int)Engine.textPaint.measureText(label);
        }
        if (alignY >= 4 && baseHeight == 0) {
            baseHeight = (short)Engine.fontHeight;
        }
    }
}
