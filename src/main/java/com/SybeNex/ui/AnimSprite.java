/*
 * Draws one animation from a loaded sprite sheet inside the element's clipped content box,
 * optionally scaled through an offscreen bitmap, with an optional caption and a rounded outline
 * while selected. The constructor only records settings. The -4 event lays out the caption and
 * requests the sheet. The sheet arrives as a -21 event that stores the cache entry and runs
 * updateLayout. updateLayout places the frame, builds or drops the scaling cache and frame cells,
 * and starts or stops a ticker, while -7 events step frameNum. draw reads the state updateLayout
 * left, and release gives back the cache entry, cancels the ticker and frees the bitmap.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 动画精灵
 * 显示精灵表动画
 *
 * - 支持缩放和帧动画
 * - 支持高亮显示
 * - 支持文本显示
 */
public final class AnimSprite extends Element2 {

    /** 显示模式（低3位：1=宽度适配, 2=高度适配, 3=拉伸, 4=缩放；第3-4位为对齐方式） */
    byte drawMode;
    /** 是帧动画 */
    byte animated;
    /** 基础动画索引 */
    byte baseFrame;
    /** 选中时的动画索引（-1=不覆盖） */
    byte overrideFrame;
    /** 当前动画索引 */
    byte animIndex;
    /** 起始帧索引（-1=自动播放） */
    byte startFrame;

    /** 缩放百分比 */
    short zoomPercent;

    /** 文本颜色 */
    int textColor;
    /** 变换矩阵 */
    Matrix cacheMatrix;
    /** 精灵表 */
    TileMap sheet;
    /** 帧单元格集合 */
    Cell[][] frameSets;
    /** 缓存位图 */
    Bitmap cacheBitmap;
    /** 缓存画布 */
    Canvas cacheCanvas;
    /** 高亮显示 */
    boolean highlighted;
    /** 待加载的精灵资源ID */
    short pendingId;
    /** 单元格组合变体 */
    byte variant;
    /** 绘制帧索引 */
    byte frameNum;
    /** 位图X坐标 */
    short bufferX;
    /** 位图Y坐标 */
    short bufferY;
    /** X坐标 */
    short frameX;
    /** Y坐标 */
    short frameY;
    /** 提示文本 */
    String text;
    /** 文本X坐标 */
    short textX;
    /** 文本Y坐标 */
    short textY;
    /** 动画缓存条目 */
    CacheEntry cacheEntry;
    /** 轮廓显示 */
    boolean outlined;
    /** 文本显示 */
    boolean showText;
    /** 绘制时使用的精灵表 */
    TileMap currentSheet;

    /**
     * 构造函数
     * @param fontSize 文本颜色
     * @param mode 显示模式
     * @param animFlag 是否为帧动画（1=是）
     * @param animIdx 待加载的精灵资源ID
     * @param baseFrm 基础动画索引
     * @param overrideFrm 选中时的动画索引（>=0时生效）
     * @param rotAngle 起始帧索引（-1=自动播放）
     * @param cellVariant 单元格组合变体
     * @param parent 所属父容器
     * @param src 提示文本
     * @param data 自定义数据
     */
    public AnimSprite(BattleCallback engine, int fontSize, byte[] label,
                byte mode, byte animFlag, short headerY, short headerX,
                short headerMode, byte textMode, char animIdx,
                byte baseFrm, byte overrideFrm, byte rotAngle, byte cellVariant,
                int left, int top, int right, int bottom,
                short soundPlay, int soundStop,
                String layoutDef, ScrollContainer parent,
                String src, Object data) {
        // The base element receives the label, header, box and layout arguments. The sprite itself
        // starts hidden and unselected, and nothing is loaded until the -4 event uses pendingId.
        super(engine, label, headerY, headerX, headerMode,
                textMode, left, top, right, bottom, soundPlay, soundStop,
                layoutDef, parent, (byte) 0, data);

        visible = false;
        highlighted = false;
        variant = cellVariant;
        type = -62;
        drawMode = mode;
        animated = animFlag;
        baseFrame = baseFrm;
        overrideFrame = overrideFrm;
        startFrame = rotAngle;
        zoomPercent = 0;
        textColor = fontSize;
        cacheMatrix = null;
        frameSets = null;
        bufferX = 0;
        bufferY = 0;
        animIndex = baseFrm;
        // A startFrame of -1 selects ticker-driven playback starting at frame 0. Any other value
        // is kept as the first frame, e.g. rotAngle 3 gives frameNum 3, though updateLayout later
        // resets frameNum to 0.
        if (rotAngle == -1) {
            frameNum = 0;
        } else {
            frameNum = rotAngle;
        }
        text = src;
        cacheEntry = null;

        // textMode is tested with hasFlag for 4, which enables the outline drawn while
        // highlighted, and for 2, which enables drawing the caption.
        outlined = GameConnection.hasFlag(textMode, 4);
        showText = GameConnection.hasFlag(textMode, 2);
        // animIdx is a char narrowed to short, so values above 32767 become negative, and the -4
        // handler requests a sheet only when pendingId is positive.
        pendingId = (short) animIdx;
    }

    /**
     * 更新精灵
     * @return 1
     */
    @Override
    protected final byte update() {
        // Marks the sprite highlighted so draw adds the outline. A soundOn handler takes
        // precedence; the host listener is used only when listenerArg is non-zero.
        highlighted = true;
        if (soundOn != null) {
            GameScene.netHandler.dispatch(this, soundOn, 0, listenerArg);
        } else if (listenerArg != 0 && host != null) {
            host.getSpeed(this, listenerArg);
        }
        // Only when an override index is set does selection switch the animation and restart it at
        // frame 0; reset later puts baseFrame back.
        if (overrideFrame >= 0) {
            frameNum = 0;
            animIndex = overrideFrame;
        }
        // The parent is asked to refresh, and the shared cursor shows this sprite's text until
        // reset passes null.
        parent.onLayoutChanged();
        Engine.cursor.setText(text);
        return 1;
    }

    /**
     * 处理按键
     * @return 操作结果
     */
    @Override
    protected final int handleKey(int keyCode, short state) {
        // A dataA handler wins. The host is asked only when listenerArg is non-zero; otherwise the
        // key yields 0.
        if (dataA != null) {
            return GameScene.netHandler.dispatch(this, dataA, keyCode, state);
        }
        if (listenerArg != 0 && host != null) {
            return host.getStatValue(this, listenerArg);
        }
        return 0;
    }

    /**
     * 处理长按
     * @return 操作结果
     */
    @Override
    protected final int handleHold(int keyCode, short state) {
        // Long presses reach only the dataC handler; without one they return 0.
        if (dataC != null) {
            return GameScene.netHandler.dispatch(this, dataC, keyCode, state);
        }
        return 0;
    }

    /**
     * 取消选中
     */
    @Override
    protected final void reset() {
        // The highlight is always cleared, but everything else runs only while visible, so reset
        // on a hidden sprite neither refreshes the parent nor clears the cursor text.
        highlighted = false;
        if (visible) {
            if (overrideFrame >= 0) {
                frameNum = 0;
                animIndex = baseFrame;
                parent.onLayoutChanged();
            }
            // When an override exists the parent was already notified just above, so an outlined
            // sprite notifies here only without an override, giving one refresh in either case.
            if (outlined) {
                if (overrideFrame < 0) {
                    parent.onLayoutChanged();
                }
            }
            if (soundOff != null) {
                GameScene.netHandler.dispatch(this, soundOff, 0, listenerArg);
            }
            Engine.cursor.setText((String) null);
        }
    }

    /**
     * 处理动作
     * @return 操作结果
     */
    @Override
    protected final int handleAction(int keyCode, short state) {
        // Actions dispatch to dataB, or return 0 when it is null.
        return dataB != null ? GameScene.netHandler.dispatch(this, dataB, keyCode, state) : 0;
    }

    /**
     * 处理触摸
     * @return 触摸结果
     */
    @Override
    protected final byte handleTouch(int pointerId, int action, int x, int y) {
        // Bounds are inclusive on both edges: with screenX 10 and width 20, x from 10 to 30 hits.
        // A hit returns 100; a miss deselects through reset and returns -1.
        if (screenX <= x && screenX + width >= x
                 && screenY <= y && screenY + height >= y) {
            return 100;
        }
        reset();
        return -1;
    }

    /**
     * 处理释放
     * @return 操作结果
     */
    @Override
    protected final int handleRelease(int keyCode, short state) {
        // The soundScroll handler takes precedence. Otherwise the host is told through getTeamId
        // when listenerArg is non-zero, and that path still returns 0.
        if (soundScroll != null) {
            return GameScene.netHandler.dispatch(this, soundScroll, keyCode, state);
        }
        if (listenerArg != 0 && host != null) {
            host.getTeamId(this);
        }
        return 0;
    }

    /**
     * 释放资源
     */
    @Override
    public final void release() {
        // Setting releaseFlag to 1 makes a -21 event that arrives later hand its entry straight
        // back to the cache instead of storing it.
        visible = false;
        releaseFlag = 1;
        // The entry is handed back to ObjLoader's cache and nulled, so calling release again gives
        // nothing back twice.
        if (cacheEntry != null) {
            ObjLoader.cache.release(cacheEntry);
            cacheEntry = null;
        }
        if (effectHandle != null) {
            GameScene.ticker1.cancel(effectHandle);
            effectHandle = null;
        }
        recycleCache();
        frameSets = null;
    }

    /**
     * cacheMatrix, cacheBitmap and cacheCanvas are set together in updateLayout, so the matrix
     * serves as the marker that a bitmap exists. The fields are nulled before recycle so draw
     * cannot reach the recycled bitmap.
     */
    private void recycleCache() {
        if (cacheMatrix != null) {
            Bitmap cache = cacheBitmap;
            cacheBitmap = null;
            cacheCanvas = null;
            cache.recycle();
            cacheMatrix = null;
        }
    }

    /**
     * 处理事件
     */
    @Override
    protected final void onEvent(int dx, int dy, int eventId, int extra,
                                  Object data) {
        // Event ids without a case are forwarded to the parent, and -100 is swallowed.
        switch (eventId) {
            case -4: {
                super.onEvent(dx, dy, eventId, extra, data);
                if (caption != null) {
                    // The caption is centred in the content box. Example: originX 10, width2 100
                    // and a 40-pixel caption give textX 40; height2 30 and fontHeight 12 give
                    // textY 9.
                    textX = (short) ((int) (originX + (width2 - Engine.textPaint.measureText(caption)) / 2.0F));
                    textY = (short) ((height2 - Engine.fontHeight) / 2);
                }
                // The sheet is requested only once, because pendingId is cleared. The reply comes
                // back as event -21 carrying a CacheEntry.
                if (pendingId > 0) {
                    Engine.requestSprite(pendingId, (byte) 1, -21, this, (short) 0, (byte) 1, (byte) 3);
                    pendingId = 0;
                    return;
                }
                return;
            }
            case -21: {
                // While the sprite is live, the previous entry is released before the new one
                // replaces it, so the sprite holds one cache reference at a time. The sheet is
                // taken from the entry's value, and updateLayout refreshes the parent only if
                // visible.
                if (releaseFlag != 1) {
                    if (cacheEntry != null) {
                        ObjLoader.cache.release(cacheEntry);
                    }
                    cacheEntry = (CacheEntry) data;
                    sheet = (TileMap) cacheEntry.value;
                    updateLayout(visible);
                    return;
                }
                // A released sprite gives the new entry straight back instead of keeping a
                // reference it would never release.
                ObjLoader.cache.release((CacheEntry) data);
                return;
            }
            case -31: {
                // -31 passes the entry's value as a byte array, together with dy and this sprite
                // as parent, to the scene loader's dialog handler.
                Object id = ((CacheEntry) data).value;
                Engine.sceneLoader.handleDialogWithParent((byte[]) id, dy, this);
                return;
            }
            case -14:
            case -13: {
                // frameX and the caption's textX follow dx. The cached matrix is shifted by both dx
                // and dy; loose tiles are re-placed from the new position.
                frameX = (short) (frameX + dx);
                textX = (short) (textX + dx);
                super.onEvent(dx, dy, eventId, extra, data);
                if (cacheMatrix != null) {
                    cacheMatrix.postTranslate(dx, dy);
                    return;
                } else if (frameSets != null) {
                    TileMap.updateTiles(frameX, contentY + frameY, frameSets);
                    return;
                }
                return;
            }
            case -7: {
                // -7 steps the frame and wraps after the last one, whose count is
                // tileIds[animIndex]. With 4 frames, frameNum runs 0, 1, 2, 3, 0. Nothing happens
                // while hidden or before a sheet is loaded.
                if (visible && sheet != null) {
                    if (sheet.tileIds[animIndex] - 1 == frameNum) {
                        frameNum = 0;
                    } else {
                        frameNum = (byte) (frameNum + 1);
                    }
                    parent.onLayoutChanged();
                    return;
                }
                return;
            }
            case -100:
                return;
            default: {
                parent.onEvent(dx, dy, eventId, extra, data);
                return;
            }
        }
    }

    /**
     * 更新显示内容
     * @param alwaysRefresh 总是刷新
     */
    protected final void updateLayout(boolean alwaysRefresh) {
        // Needs a non-null sheet; the -21 event calls it right after setting one. paddingX 0, 1 or
        // 2 places the unscaled sheet left, centred or right, and other values leave frameX as it
        // was. Example: originX 0, width2 100, sheet width 60 and paddingX 1 give frameX 20.
        switch (paddingX) {
            case 0: {
                frameX = originX;
                break;
            }
            case 1: {
                frameX = (short) (originX + (width2 - sheet.width) / 2);
                break;
            }
            case 2: {
                frameX = (short) (originX + width2 - sheet.width);
                break;
            }
        }
        // paddingY does the same vertically, relative to the content top; contentY is added only
        // when cells are placed or drawn.
        switch (paddingY) {
            case 0: {
                frameY = 0;
                break;
            }
            case 1: {
                frameY = (short) ((height2 - sheet.height) / 2);
                break;
            }
            case 2: {
                frameY = (short) (height2 - sheet.height);
                break;
            }
        }
        // The previous scaling cache is freed first, so at most one bitmap exists after each
        // layout.
        recycleCache();
        // 比例为1时不创建缓存，也不平移矩阵
        layout:
        if (drawMode != 0) {
            // The low three bits pick the scaling (1 to 4), and bits 3-4 align the axis that is
            // not fitted. Low bits 0, 5, 6 or 7 create no cache.
            switch (drawMode & 0x7) {
                case 1: {
                    // Width fit uses scale = width2 / sheet width, e.g. 120 / 60 = 2.0. At exactly
                    // 1.0, break layout skips both the cache and the matrix translation. The
                    // bitmap is sheet-sized; draw renders into it and the matrix scales it onto
                    // the canvas.
                    float scale = (float) width2 / sheet.width;
                    if (scale != 1.0) {
                        frameX = originX;
                        cacheBitmap = Bitmap.createBitmap(sheet.width, sheet.height, Bitmap.Config.ARGB_8888);
                        cacheCanvas = new Canvas(cacheBitmap);
                        cacheMatrix = new Matrix();
                        cacheMatrix.postScale(scale, scale);
                        // Alignment 0 keeps the paddingY result, 1 pins to the top, 2 centres the
                        // scaled height and 3 pins to the bottom. Example for 2: height2 100,
                        // sheet height 30 and scale 2 give frameY 20.
                        switch (drawMode >> 3 & 0x3) {
                            case 0: {
                                break;
                            }
                            case 1: {
                                frameY = 0;
                                break;
                            }
                            case 2: {
                                frameY = (short) ((height2 - scale * sheet.height) / 2.0F);
                                break;
                            }
                            case 3: {
                                frameY = (short) (height2 - scale * sheet.height);
                                break;
                            }
                        }
                        break;
                    }
                    break layout;
                }
                case 2: {
                    // Height fit mirrors the width case: scale = height2 / sheet height, and bits
                    // 3-4 place the scaled width horizontally from originX.
                    float scale = (float) height2 / sheet.height;
                    if (scale != 1.0F) {
                        frameY = 0;
                        cacheBitmap = Bitmap.createBitmap(sheet.width, sheet.height, Bitmap.Config.ARGB_8888);
                        cacheCanvas = new Canvas(cacheBitmap);
                        cacheMatrix = new Matrix();
                        cacheMatrix.postScale(scale, scale);
                        switch (drawMode >> 3 & 0x3) {
                            case 0: {
                                break;
                            }
                            case 1: {
                                frameX = originX;
                                break;
                            }
                            case 2: {
                                frameX = (short) (originX + (width2 - scale * sheet.width) / 2.0F);
                                break;
                            }
                            case 3: {
                                frameX = (short) (originX + width2 - scale * sheet.width);
                                break;
                            }
                        }
                        break;
                    }
                    break layout;
                }
                case 3: {
                    // Stretch scales each axis on its own, e.g. a 100x50 box over a 50x50 sheet
                    // gives 2.0 and 1.0, and pins the image to the box's top-left.
                    float scaleW = (float) width2 / sheet.width;
                    float scaleH = (float) height2 / sheet.height;
                    if (scaleH != 1.0F || scaleW != 1.0F) {
                        cacheBitmap = Bitmap.createBitmap((int) sheet.width, (int) sheet.height, Bitmap.Config.ARGB_8888);
                        cacheCanvas = new Canvas(cacheBitmap);
                        cacheMatrix = new Matrix();
                        cacheMatrix.postScale(scaleW, scaleH);
                        frameX = originX;
                        frameY = 0;
                        break;
                    }
                    break layout;
                }
                case 4: {
                    // Zoom mode sizes the bitmap from the content box, not the sheet, and does
                    // nothing while viewScale is exactly 1. With zoomPercent 0, viewScale is used,
                    // and above 1 the bitmap is shrunk by it plus one pixel so the scaled result
                    // still covers the box: width2 100 at viewScale 2 gives 51. zoomPercent above
                    // 100 shrinks it the same way, e.g. 200 gives 51.
                    if (Engine.viewScale != 1.0F) {
                        if (zoomPercent == 0) {
                            if (Engine.viewScale > 1.0F) {
                                cacheBitmap = Bitmap.createBitmap((int) ((width2 / Engine.viewScale + 1.0F)), (int) ((height2 / Engine.viewScale + 1.0F)), Bitmap.Config.ARGB_8888);
                            } else {
                                cacheBitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
                            }
                            cacheCanvas = new Canvas(cacheBitmap);
                            cacheMatrix = new Matrix();
                            cacheMatrix.postScale(Engine.viewScale, Engine.viewScale);
                            break;
                        } else if (zoomPercent > 100) {
                            cacheBitmap = Bitmap.createBitmap((int) (width2 * (100.0 / zoomPercent) + 1.0), (int) (height2 * (100.0 / zoomPercent) + 1.0), Bitmap.Config.ARGB_8888);
                        } else {
                            cacheBitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
                        }
                        cacheCanvas = new Canvas(cacheBitmap);
                        cacheMatrix = new Matrix();
                        cacheMatrix.postScale(zoomPercent / 100.0F, zoomPercent / 100.0F);
                        break;
                    }
                    break layout;
                }
            }
            // Because the translation is added after the scale, the frame position stays in
            // unscaled screen pixels.
            if (cacheMatrix != null) {
                cacheMatrix.postTranslate(frameX, contentY + frameY);
            }
        }
        // Animated sprites copy per-frame cells from the sheet. The cells are moved to the frame
        // position only without a matrix; with one, they are drawn into the bitmap as copied.
        if (animated == 1) {
            frameSets = sheet.copyCellsAt(animIndex, variant);
            if (cacheMatrix == null) {
                TileMap.updateTiles(frameX, contentY + frameY, frameSets);
            }
        } else {
            frameSets = null;
        }
        // Every layout restarts the animation at frame 0.
        frameNum = 0;
        if (alwaysRefresh) {
            parent.onLayoutChanged();
        }
        effectId = 0;
        // The ticker runs only when startFrame is -1 and the sheet's zoneA is positive, with
        // interval zoneA * 50, e.g. zoneA 2 gives 100. An existing handle is retimed rather than
        // scheduled again, and in all other cases a running ticker is cancelled.
        if (startFrame == -1 && sheet.zoneA > 0) {
            if (effectHandle == null) {
                effectId = (short) (sheet.zoneA * 50);
                effectHandle = GameScene.ticker1.schedule(this, effectId);
            } else {
                effectId = (short) (sheet.zoneA * 50);
                effectHandle.interval = effectId;
            }
        } else if (effectHandle != null) {
            effectId = 0;
            GameScene.ticker1.cancel(effectHandle);
            effectHandle = null;
        }
    }

    /**
     * 设置定时器
     * @param enabled 是否启用
     */
    protected final void setTimerEnabled(boolean enabled) {
        if (enabled) {
            // Enabling schedules only when no handle exists and the same conditions as
            // updateLayout hold. It reads sheet when startFrame is -1, so the sheet must be loaded
            // by then. Disabling cancels the handle but leaves effectId as it is.
            if (effectHandle == null && startFrame == -1 && sheet.zoneA > 0) {
                effectId = (short) (sheet.zoneA * 50);
                effectHandle = GameScene.ticker1.schedule(this, effectId);
            }
        } else if (effectHandle != null) {
            GameScene.ticker1.cancel(effectHandle);
            effectHandle = null;
        }
    }

    /**
     * 播放动画
     * @param mapId 精灵资源ID
     * @param frameIndex 动画索引
     */
    public final void setAnimation(short mapId, short frameIndex) {
        // The old entry is dropped at once and sheet is nulled, so draw shows no image until the
        // new sheet arrives through -21. A mapId of 0 or less only clears the sprite.
        if (cacheEntry != null) {
            ObjLoader.cache.release(cacheEntry);
            cacheEntry = null;
            sheet = null;
        }
        if (mapId > 0) {
            Engine.requestSprite(mapId, (byte) 1, -21, this, (short) 0, (byte) 1, (byte) 3);
            // Base, override and current all get the same index, so selection and reset from now
            // on restart this animation but no longer switch it.
            overrideFrame = (byte) frameIndex;
            baseFrame = overrideFrame;
            animIndex = overrideFrame;
        }
    }

    /**
     * 绘制精灵
     * @param canvas 画布
     * @param paint 画笔
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int y) {
        // All drawing is clipped to the content box, and save/restore keeps the clip from reaching
        // later elements. An empty clip draws nothing, but true is still returned.
        canvas.save();
        if (canvas.clipRect(originX, contentY, originX + width2, contentY + height2)) {
            currentSheet = sheet;
            if (currentSheet != null) {
                // Unscaled, either one cell is drawn at the frame position or the pre-placed cells
                // of this frame are drawn. Scaled, the bitmap is cleared to transparent, the frame
                // is drawn into it at bufferX/bufferY, and then the matrix maps it onto the
                // canvas.
                if (cacheMatrix == null) {
                    if (frameSets == null) {
                        currentSheet.drawCell(frameX, contentY + frameY, animIndex, variant, frameNum, canvas);
                    } else {
                        TileMap.drawAll(frameSets[frameNum], canvas);
                    }
                } else {
                    cacheBitmap.eraseColor(0);
                    if (frameSets == null) {
                        currentSheet.drawCell(bufferX, bufferY, animIndex, variant, frameNum, cacheCanvas);
                    } else {
                        TileMap.drawAll(frameSets[frameNum], cacheCanvas);
                    }
                    canvas.drawBitmap(cacheBitmap, cacheMatrix, Engine.bitmapPaint);
                }
            }
            if (showText) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(textColor);
                // The baseline is textY minus the font ascent, so textY marks the top of the
                // caption.
                canvas.drawText(caption, textX, contentY + textY - Engine.fontAscent, paint);
            }
            // Two rounded rectangles one pixel apart form a two-pixel outline just inside the box,
            // drawn only while selected and outlined.
            if (highlighted && outlined) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xfff0f010);
                canvas.drawRoundRect(new RectF((float) (originX), (float) (contentY), (float) (originX + width2 - 1), (float) (contentY + height2 - 1)), 12.0F, 12.0F, paint);
                canvas.drawRoundRect(new RectF((float) (originX + 1), (float) (contentY + 1), (float) (originX + 1 + width2 - 3), (float) (contentY + 1 + height2 - 3)), 12.0F, 12.0F, paint);
            }
        }
        canvas.restore();
        return true;
    }

}
