/*
 * Draws a rounded button whose press opens or closes a popup Panel holding a GridWidget, and whose
 * picture is the grid's first active cell. The constructor builds the panel and grid hidden and
 * inactive; handleKey activates, places and shows the panel through Engine.sceneLoader, or removes
 * it when it is already visible. update and reset swap the fill between selectedColor and
 * fillColor as focus arrives and leaves. Each input handler dispatches its script data through
 * GameScene.netHandler, or calls a host callback when listenerArg is set.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class ButtonCell extends Element2 {
    MenuItem icon;
    Panel child;
    GridWidget cell;
    Engine host2;
    String caption2; // 提示文字
    boolean hasBadge;
    boolean showBadge;
    int activeFill;
    int activeBorder;
    boolean positioned;

    // ─── 预設配色 ────────────────────────────────────
    int borderColor = -16777200;
    int fillColor = -16715536;
    int selectedColor  = -16715760;
    int focusColor = -16715760;
    int highlightColor = -987120;

    public ButtonCell(BattleCallback callback,  Engine game, byte[] cellData, short w, short h, short stride,
               byte count, int arg, byte[] colorData, byte[] gridData, int gridFlags, int gridValue,
               int flags, int refValue, int refValueH, int fontSize, short span,
               int duration,  String content, ScrollContainer scrollParent, String label, Object extra) {
        super(callback, cellData, w, h, stride, count, flags, refValue, refValueH, fontSize,
                span, duration, content, scrollParent, (byte) 0, extra);
        host2 = game;
        caption2 = label;
        // Only a colour block of exactly 17 bytes is read; null or any other length keeps the
        // defaults. The offsets 0, 3, 7, 11 and 14 split it as 3 + 4 + 4 + 3 + 3 bytes, matching
        // the 24-bit and full-int reads.
        if (colorData != null && colorData.length == 17) {
            borderColor = GameConnection.readInt24(colorData, 0);
            fillColor = GameConnection.readInt(colorData, 3);
            selectedColor = GameConnection.readInt(colorData, 7);
            focusColor = GameConnection.readInt24(colorData, 7 + 4);
            highlightColor = GameConnection.readInt24(colorData, 7 + 7);
        }
        // Flag 1 is checked after the colour block, so it overrides colorData; activeFill copies
        // this 0, so draw skips the idle fill, while a focused button still fills with
        // selectedColor.
        boolean noFill = GameConnection.hasFlag(this.flags, 1);
        if (noFill) {
            fillColor = 0;
        }
        child = new Panel(host,  game, null,
                (short) 0, (short) 0, (short) 0,
                (byte) 2,
                arg,
                (short) 0, (short) 0, 0, 0, gridFlags, gridValue, (short) 0,
                0, span, 0,
                null,
                null, (byte) 0,
                (byte) 0, (byte) 0, null);
        cell = new GridWidget(host,  game, cellData, (short) 0, (short) 0, (short) 0, count, gridData, 0, 0,
                gridFlags, gridValue, span, duration,
                content, child, this, null);
        // The grid is the panel's only item; after the -5 event the whole panel is deactivated so
        // it stays closed until the first handleKey.
        child.addItem(cell);
        cell.visible = false;
        child.onEvent(0, 0, -5, 0, null);
		Element2.setActiveRecursive(child, false);
        icon = null;
        hasBadge = GameConnection.hasFlag(this.flags, 0x00200000);
        showBadge = GameConnection.hasFlag(this.flags, 0x00400000);
        activeFill = fillColor;
        activeBorder = focusColor;
        type = (byte) -60;
        // False makes the first handleKey compute the popup position.
        positioned = false;
    }

    // ====== 輸入 ======
    @Override
    protected final byte update() {
        // Focus gained: shows caption2 through the shared cursor, switches to the focused colours,
        // then runs soundOn or, with no script but a nonzero listenerArg, host.getSpeed; the
        // relayout makes the new fill appear, and 1 is returned.
        if (caption2 != null) {
            Engine.cursor.setText(caption2);
        }
        activeFill = selectedColor;
        activeBorder = highlightColor;
        if (soundOn != null) {
            GameScene.netHandler.dispatch(this, soundOn, 0, listenerArg);
        } else if (listenerArg != 0 && host != null) {
            (host).getSpeed(this, listenerArg);
        }
        parent.onLayoutChanged();
        return (byte) 1;
    }

    /**
     * Focus lost: the idle colours come back at once, but soundClick and the relayout run only
     * while the button is visible.
     */
    @Override
    protected final void reset() {
        activeFill = fillColor;
        activeBorder = focusColor;
        if (visible) {
            if (soundClick != null) {
                GameScene.netHandler.dispatch(this, soundClick, 0, listenerArg);
            }
            parent.onLayoutChanged();
        }
    }

    protected final void refreshIcon() {
        // The grid's first active cell becomes the picture; soundFocus is then run with -1 and 0,
        // or host.getCritChance when there is no script.
        icon = cell.activeCells[0];
        parent.onLayoutChanged();
        if (soundFocus != null) {
            GameScene.netHandler.dispatch(this, soundFocus, -1, (short) 0);
        } else if (host != null) {
            (host).getCritChance(this, listenerArg);
        }
    }

    @Override
    protected final int handleKey(int keyCode, short modifier) {
        // child.visible is the open state: a closed popup is activated, placed and shown, an open
        // one is removed; either way the grid becomes the panel's focused item, then dataA is
        // dispatched and its result returned, else 0.
        if (!child.visible) {
			Element2.setActiveRecursive(child, true);
            // The popup goes below the button if it fits, else above it, else at the bottom of the
            // screen. Horizontally it is shifted left only when it would run off the right edge.
            // For example, screen 480, startY 400, height2 40 and popup 120 give 400 - 120 = 280.
            // The position is computed once.
            if (!positioned) {
                short py, px;
                if (startY + height2 + child.height2 <= Engine.screenHeight) {
                    py = (short) (startY + height2);
                } else if (startY >= child.height2) {
                    py = (short) (startY - child.height2);
                } else {
                    py = (short) (Engine.screenHeight - child.height2);
                }
                px = child.width2 + startX <= Engine.screenWidth ? startX
                        : (short) (Engine.screenWidth - child.width2);
                child.moveTo(px, py);
                // 一次性定位
                positioned = true;
            }
            if (icon != null) {
                // With a picture set, the cell under the grid cursor loses bit 0x02, the cursor
                // jumps to the active row and column, and the screen cursor goes to the grid's
                // centre: startX 100 and width2 60 give x = 130.
                icon.flags = 3;
                cell.cells[cell.cursorRow][cell.column2].flags &= 0xfd;
                cell.cursorRow = cell.activeRow;
                cell.column2 = cell.activeColumn;
				Engine.cursor.setCursor(cell.startX + cell.width2 / 2, cell.startY + cell.height2 / 2);
                child.update();
            }
            Engine.sceneLoader.activateSprite(child, true);
            child.focusedItem = this.cell;
        } else {
            Engine.sceneLoader.removeSprite(child);
            child.focusedItem = this.cell;
        }


        if (dataA != null) {
            return GameScene.netHandler.dispatch(this, dataA, keyCode, modifier);
        } else if (listenerArg != 0 && host != null) {
            (host).getStatValue(this, listenerArg);
        }
        return 0;
    }

    @Override
    protected final int handleAction(int keyCode, short modifier) {
        return dataB != null ? GameScene.netHandler.dispatch(this, dataB, keyCode, modifier) : 0;
    }

    @Override
    protected final int handleRelease(int x, short y) {
        if (soundScroll != null) {
            return GameScene.netHandler.dispatch(this, soundScroll, x, y);
        } else if (listenerArg != 0 && host != null) {
            (host).getTeamId(this);
        }
        return 0;
    }

    @Override
    protected final int handleHold(int x, short y) {
        return dataC != null ? GameScene.netHandler.dispatch(this, dataC, x, y) : 0;
    }

    @Override
    protected final byte handleTouch(int x, int y, int sx, int sy) {
        // Inclusive hit test: screenX 10 and width 50 accept sx from 10 to 60. Outside, focus is
        // reset and -1 returned; inside returns 100.
        int result;
        if (screenX <= sx && screenX + width >= sx
                && screenY <= sy && screenY + height >= sy) {
            result = 100;
        } else {
            reset();
            result = -1;
        }
        return (byte) result;
    }

    @Override
    public final void release() {
        releaseFlag = 1;
        visible = false;
        // The popup panel is released together with the button.
        child.release();
    }
    // ====== 輸出 ======

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int i) {
        // -- 填充背景（用 activeFill 跟随焦点状态）--
        if (activeFill != 0) {
            paint.setColor(activeFill);
            paint.setStyle(Paint.Style.FILL);
            // The box ends at width2 - 1 and height2 - 1, so originX 10 and width2 80 give a right
            // edge of 89; corners use radius 4.
            canvas.drawRoundRect(new RectF(originX, contentY, originX + width2 - 1, contentY + height2 - 1), 4, 4, paint);
        }
        // -- 边框（始终用 borderColor）--
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        canvas.drawRoundRect(new RectF(originX, contentY, originX + width2 - 1, contentY + height2 - 1), 4, 4, paint);
        // -- cell 绘制 --
        if (icon != null) {
            icon.drawAt(canvas, paint, originX, contentY);
        }
        // -- badge 指示 --
        if (showBadge) {
            // The badge sits 5 pixels from the right edge, centred vertically: width2 80 and a
            // 16-pixel bitmap give bx = originX + 59; height2 40 gives by = contentY + 12.
            int bx = originX + width2 - GameScene.dragBitmap.getWidth() - 5;
            int by = contentY + (height2 - GameScene.dragBitmap.getHeight()) / 2;
            canvas.drawBitmap(GameScene.dragBitmap, bx, by, null);
        }
        return true;
    }

    // ====== 事件 ======
    @Override
    protected final void onEvent(int event, int eventId, int sender, int arg, Object payload) {
        // Layout senders -14, -13 and -4 go to the base class first and then refresh the picture;
        // -7 ticks are handled here; anything else goes to the parent.
        switch (sender) {
            case -14:
            case -13:
            case -4:
                super.onEvent(event, eventId, sender, arg, payload);
                icon = cell.activeCells[0];
                break;
            case -7: // onFrame
                if (visible) {
                    // While the grid is hidden its lastFrameTime is kept at the current time. The
                    // tick is then passed to the picture, which is used without a null check and
                    // so must already be set by a layout event or refreshIcon.
                    if (!cell.visible) {
                        cell.lastFrameTime = System.currentTimeMillis();
                    }
                    icon.onEvent(0, 0, -7, 0, null);
                    parent.onLayoutChanged();
                }
                break;
            default:
                parent.onEvent(event, eventId, sender, arg, payload);
        }
    }
}
