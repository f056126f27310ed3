/*
 * A ScrollContainer of type -100 that draws a rounded background, an optional bitmap, a border and
 * its child lists, and routes presses and keys to a focused child. A root panel, with no parent,
 * resolves its size and position against the screen in the constructor and fixes its content area
 * there. A nested panel copies canvas, paint, state7 and animation offsets from its parent and is
 * placed later by layout event -4, which in turn runs the -5 relayout. Drawing is held back until
 * state7's ready flag is set, and -5 clears that flag while it runs. releaseFlag 1 marks a
 * released panel: release runs once, and an image that arrives afterwards through event -20 goes
 * back to ObjLoader.cache.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class Panel extends ScrollContainer {
    /**
     * Set from flag 8, and only on a root panel; a clickable panel is released by draw in mode 1
     * and by hide.
     */
    boolean clickable;
    /**
     * Passed once to Engine.loadImage on the next -5 relayout and then zeroed; 0 means no request.
     */
    short delayFrames;
    /**
     * Cleared and set again around the -5 relayout; draw skips this panel, and any nested panel
     * using it as state7, while it is false.
     */
    boolean ready;
    public Bitmap bitmap;
    /**
     * Cache entry behind bitmap, returned to ObjLoader.cache on release.
     */
    CacheEntry imageHolder;
    Effect pendingSound;
    int borderColor = -0x702B09;
    int focusBorderColor = -0x702B09;
    byte cornerRadius = 10;
    boolean hasBorder;
    byte padding;

    boolean hasIcon;
    /**
     * Height of the band above the content area; set only with flag 2, where -1 means unitSize
     * plus a quarter. Without flag 2 it stays 0.
     */
    short iconSize;
    byte iconPadding;

    Element2 focusedChild;

    /**
     * Script run by event -8; without it, -8 cancels pendingSound on GameScene.ticker2.
     */
    byte[] dataBytes;
    boolean pressed;

    ListNode frameRef;
    boolean hidden;
    /**
     * Key-bound children searched by handleHold; entries whose sprite has been released are nulled
     * as they are met.
     */
    SpriteSlot[] childSlots;

    /**
     * itemY plus viewHeight: the bottom edge of the content area.
     */
    short contentBottom;

    Element lastNode;

    public Panel(
            BattleCallback callback,
            Engine scrollHost,
            byte[] eventData,
            short panelFlags,
            short count,
            short spacing,
            byte flagByte,
            int listenerId,
            short delayFrames,
            short iconIndex,
            int paddingX,
            int paddingY,
            int paddingWidth,
            int paddingHeight,
            short iconSize,
            int firstItemOffset,
            short frameOffset,
            int flags,
            String soundGroup,
            ScrollContainer parent,
            byte layoutMode,
            byte scrollStyle,
            byte anchorPoint,
            Object tag) {
        super(callback, eventData, panelFlags, iconIndex, count, spacing, flagByte, paddingX, paddingY, paddingWidth, paddingHeight, frameOffset, flags, soundGroup, parent, layoutMode, scrollStyle, anchorPoint, tag);
        this.scrollHost = scrollHost;
        this.childSlots = null;
        this.pendingSound = null;
        this.ready = false;
        this.hidden = false;
        this.delayFrames = delayFrames;
        this.gridId = iconIndex;
        short iconHeight;

        // Root panels resolve size and position against the screen here; nested panels take
        // canvas, paint, state7 and animation offsets from the parent and get their position later
        // from event -4.
        if (parent == null) {
            // Anchor 1 scales the width by Engine.scaleFactor, 2 fills the screen width and 3
            // leaves the screen width less width2; a 480 screen and width2 100 give 380 under
            // anchor 3.
            switch (this.anchorX) {
                case 1:
                    this.width2 *= Engine.scaleFactor;
                    this.baseWidth = this.width2;
                    break;
                case 2:
                    this.width2 = Engine.screenWidth;
                    this.baseWidth = this.width2;
                    break;
                case 3:
                    this.width2 = (short) (Engine.screenWidth - this.width2);
                    this.baseWidth = this.width2;
            }

            this.anchorX = 0;
            // For height, anchor 1 multiplies by Engine.unitSize rather than scaleFactor.
            switch (this.anchorY) {
                case 1:
                    this.height2 *= Engine.unitSize;
                    this.baseHeight = this.height2;
                    break;
                case 2:
                    this.height2 = Engine.screenHeight;
                    this.baseHeight = this.height2;
                    break;
                case 3:
                    this.height2 = (short) (Engine.screenHeight - this.height2);
                    this.baseHeight = this.height2;
            }

            this.anchorY = 0;
            // Align 4 centres and align 5 right-aligns, with baseX as an extra offset: width2 380
            // on a 480 screen with baseX 0 gives originX 50 or 100. The results are written back
            // to baseX and baseY and the codes zeroed, so moveTo deltas start from the resolved
            // position.
            switch (this.alignX) {
                case 4:
                    this.originX = (short) (this.baseX + (Engine.screenWidth - this.width2) / 2);
                    break;
                case 5:
                    this.originX = (short) (this.baseX + Engine.screenWidth - this.width2);
                    break;
                default:
                    this.originX = this.baseX;
            }

            this.baseX = this.originX;
            this.alignX = 0;
            switch (this.alignY) {
                case 4:
                    this.originY = (short) (this.baseY + (Engine.screenHeight - this.height2) / 2);
                    break;
                case 5:
                    this.originY = (short) (this.baseY + Engine.screenHeight - this.height2);
                    break;
                default:
                    this.originY = this.baseY;
            }

            this.baseY = this.originY;
            this.alignY = 0;
            this.clickable = GameConnection.hasFlag(this.flags, 8);
            this.animX = this.animY = 0;
            this.startX = (short) (this.left = this.originX);
            this.top = this.startY = this.originY;
            this.right = this.originX + this.width2;
            this.bottom = this.originY + this.height2;
            this.contentY = (short) this.top;
            // A root panel is its own state7, and nested panels copy their parent's, so drawing
            // waits on the outer panel's ready flag.
            this.state7 = this;
            this.backColor = listenerId;
            // unusedByte is 2 with flag 1024, 3 with flag 16384 and otherwise 1; nested panels get
            // 0, and a root panel gets 4 when flag 32 sets unusedFlag. checkHit treats every value
            // except 1 alike.
            if (GameConnection.hasFlag(this.flags, 1024)) {
                this.unusedByte = 2;
            } else if (GameConnection.hasFlag(this.flags, 16384)) {
                this.unusedByte = 3;
            } else {
                this.unusedByte = 1;
            }

            // Flag 1 sets backColor -1, which drawContent reads as no fill.
            if (GameConnection.hasFlag(this.flags, 1)) {
                this.backColor = -1;
            } else {
                this.backColor = listenerId;
            }
        } else {
            this.canvas = parent.canvas;
            this.paint = parent.paint;
            this.unusedByte = 0;
            this.state7 = parent.state7;
            this.animX = parent.animX;
            this.animY = parent.animY;
            this.backColor = listenerId;
            if (GameConnection.hasFlag(this.flags, 1)) {
                this.backColor = -1;
            }
        }

        if (GameConnection.hasFlag(this.flags, 16)) {
            this.state = 0;
        }

        this.type = -100;
        this.hasIcon = GameConnection.hasFlag(this.flags, 2);
        this.bitmap = null;
        this.iconPadding = 0;
        if (this.hasIcon) {
            this.iconSize = iconSize;
            // -1 picks unitSize plus a quarter, cast to byte: unitSize 16 gives 20.
            if (this.iconSize == -1) {
                iconHeight = Engine.unitSize;
                this.iconSize = (byte) (iconHeight + iconHeight / 4);
            }
        }

        this.padding = Engine.unitSize;
        this.pressed = false;
        // Flag 256 takes iconPadding off the bottom of the content area, with -1 meaning unitSize
        // plus 2, and turns on hasBorder.
        if (GameConnection.hasFlag(this.flags, 256)) {
            this.iconPadding = (byte) firstItemOffset;
            if (firstItemOffset == -1) {
                this.iconPadding = (byte) (Engine.unitSize + 2);
            }

            this.hasBorder = true;
        }

        // The inner content size is height2 less the top band, frameOffset, iconPadding and
        // topOffset on both edges, and width2 less topOffset twice. Example: height2 300, iconSize
        // 20, frameOffset 0, iconPadding 0 and topOffset 5 give viewHeight 270.
        this.viewHeight = (short) (this.height2 - this.iconSize - this.frameOffset - this.iconPadding - this.topOffset - this.topOffset);
        this.scrollOffset = (short) (this.width2 - this.topOffset - this.topOffset);
        this.scrollPos = 0;
        // Root panels fix their content area here; nested ones redo it in event -4.
        if (this.unusedByte != 0) {
            this.contentX = (short) (this.originX + this.topOffset);
            this.contentY2 = this.itemY = (short) (this.originY + this.iconSize + this.frameOffset + this.topOffset);
            this.contentBottom = (short) (this.itemY + this.viewHeight);
            this.visible = this.useClip;
            this.unusedFlag = GameConnection.hasFlag(this.flags, 32);
            if (this.unusedFlag) {
                this.unusedByte = 4;
            }
        }

    }

    /**
     * Sets baseX and baseY to the new values, passes the change as event -13 and then invalidates
     * scrollHost; moving from baseX 40 to 60 sends an x delta of 20.
     */
    public final void moveTo(short newX, short newY) {

        short dx = (short) (newX - this.baseX);
        short dy = (short) (newY - this.baseY);
        this.baseX = newX;
        this.baseY = newY;
        this.onEvent(dx, dy, -13, 0, null);
        this.scrollHost.invalidate();
    }

    /**
     * Handles a press at the cursor. The focused child gets the touch first; if it returns -1, the
     * first visible, touchable child whose margin-padded box contains the cursor is focused,
     * searching bodyItems before topItems. The panel then refreshes, runs soundOn or else calls
     * host.getSpeed when listenerArg is nonzero, and answers 1.
     */
    @Override
    protected byte update() {
        this.pressed = true;
        Element2 item = this.focusedItem;
        short cursorX = Engine.cursor.cursorX;
        short cursorY = Engine.cursor.cursorY;
        byte hitResult = -1;
        if (item != null) {
            hitResult = item.handleTouch(0, 0, cursorX, cursorY);
        }

        if (hitResult == -1) {
            this.focusedItem = null;

            for (item = this.bodyItems; item != null; item = (Element2) item.prev) {
                // Box edges are inclusive: screenX 10 and width 20 cover cursor x from 10 to 30.
                if (item.visible && item.touchable && item.screenX <= cursorX && item.screenX + item.width >= cursorX && item.screenY <= cursorY && item.screenY + item.height >= cursorY) {
                    this.focusedItem = item;
                    item.update();
                    break;
                }
            }

            if (this.focusedItem == null) {
                for (item = this.topItems; item != null; item = (Element2) item.prev) {
                    if (item.visible && item.touchable && item.screenX <= cursorX && item.screenX + item.width >= cursorX && item.screenY <= cursorY && item.screenY + item.height >= cursorY) {
                        this.focusedItem = item;
                        item.update();
                        break;
                    }
                }
            }
        }

        // A root panel refreshes with onScrollChanged, a nested one with onLayoutChanged.
        if (this.parent == null) {
            this.onScrollChanged();
        } else {
            short areaX = this.originX;
            short areaY = this.contentY;
            short areaWidth = this.width2;
            short areaHeight = this.height2;
            this.onLayoutChanged();
        }

        if (this.soundOn != null) {
            GameScene.netHandler.execute(this, this.soundOn, 0, this.listenerArg);
        } else if (this.listenerArg != 0 && this.host != null) {
            this.host.getSpeed(this, this.listenerArg);
        }

        return 1;
    }

    /**
     * Ends a press: clears the cursor text, then either hides the panel (flag 128) or resets the
     * focused child and keeps it as focusedChild, sends -1 to refresh the top band and runs
     * soundOff.
     */
    @Override
    protected void reset() {
        Engine.cursor.setText((String) null);
        if (GameConnection.hasFlag(this.flags, 128)) {
            this.hide();
        } else {
            if (this.focusedItem != null) {
                this.focusedChild = this.focusedItem;
                this.focusedItem = null;
                this.focusedChild.reset();
            }

            this.pressed = false;
            this.onEvent(0, 0, -1, 0, null);
            if (this.soundOff != null) {
                GameScene.netHandler.execute(this, this.soundOff, 0, this.listenerArg);
            }
        }

    }

    /**
     * Draws under the clip left, top, right and bottom in this order: background fill, bitmap,
     * sideItems and topItems clipped to the content area, the scroll bar while dragging, the
     * frame, and then bodyItems above the frame with only the outer clip. Nothing is drawn when
     * the panel is hidden.
     */
    protected void drawContent(Canvas canvas, Paint paint) {
        if (this.visible) {
            canvas.save();
            // clipRect returns false for an empty clip, which skips every draw.
            if (canvas.clipRect(this.left, this.top, this.right, this.bottom)) {
                Element2 child;
                if (this.backColor != -1) {
                    paint.setColor(this.backColor);
                    paint.setStyle(Paint.Style.FILL);
                    // With a gridLayout the fill is inset, using index 1 of startInsets and
                    // endInsets horizontally and index 0 vertically.
                    if (this.gridLayout == null) {
                        canvas.drawRoundRect(new RectF((float) this.originX, (float) this.contentY, (float) (this.originX + this.width2), (float) (this.contentY + this.height2)), (float) this.cornerRadius, (float) this.cornerRadius, paint);
                    } else {
                        canvas.drawRoundRect(new RectF((float) (this.originX + this.gridLayout.startInsets[1]), (float) (this.contentY + this.gridLayout.startInsets[0]), (float) (this.originX + this.width2 - this.gridLayout.endInsets[1]), (float) (this.contentY + this.height2 - this.gridLayout.endInsets[0])), (float) this.cornerRadius, (float) this.cornerRadius, paint);
                    }

                    // setColor also sets the paint's alpha, so a colour whose alpha byte is below
                    // 0xFF is followed by a reset to 255 for later draws.
                    if ((this.backColor & -16777216) != -16777216) {
                        paint.setAlpha(255);
                    }
                }

                if (this.bitmap != null) {
                    if (this.gridLayout == null) {
                        canvas.drawBitmap(this.bitmap, (float) this.originX, (float) this.contentY, null);
                    } else {
                        canvas.drawBitmap(this.bitmap, (float) (this.originX + this.gridLayout.startInsets[1]), (float) (this.contentY + this.gridLayout.startInsets[0]), null);
                    }
                }

                // Scrolled children are clipped to the content rectangle: scrollOffset wide and
                // viewHeight tall from contentX and itemY.
                canvas.clipRect(this.contentX, this.itemY, this.contentX + this.scrollOffset, this.itemY + this.viewHeight);

                for (child = this.sideItems; child != null; child = (Element2) child.prev) {
                    if (child.visible) {
                        child.draw(canvas, paint, 0);
                    }
                }

                for (child = this.topItems; child != null; child = (Element2) child.prev) {
                    if (child.visible) {
                        child.draw(canvas, paint, 0);
                    }
                }

                // Restore then save drops the content clip but keeps one save open for the restore
                // at the end.
                canvas.restore();
                canvas.save();
                canvas.clipRect(this.left, this.top, this.right, this.bottom);
                if (this.dragging && this.scrollBar != null) {
                    this.scrollBar.draw(canvas, paint, 0);
                }

                // A pieceLayout frame takes precedence; otherwise hasFlagFour draws two outlines,
                // the outer in borderColor and the inner one pixel further in, in
                // focusBorderColor.
                if (this.pieceLayout != null) {
                    this.pieceLayout.drawCell(this.originX, this.contentY, (byte) 0, (byte) 0, (byte) 0, canvas);
                } else if (this.hasFlagFour) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(this.borderColor);
                    canvas.drawRoundRect(new RectF((float) this.originX, (float) this.contentY, (float) (this.originX + this.width2 - 1), (float) (this.contentY + this.height2 - 1)), (float) this.cornerRadius, (float) this.cornerRadius, paint);
                    paint.setColor(this.focusBorderColor);
                    canvas.drawRoundRect(new RectF((float) (this.originX + 1), (float) (this.contentY + 1), (float) (this.originX + this.width2 - 2), (float) (this.contentY + this.height2 - 2)), (float) this.cornerRadius, (float) this.cornerRadius, paint);
                }

                for (child = this.bodyItems; child != null; child = (Element2) child.prev) {
                    if (child.visible) {
                        child.draw(canvas, paint, 0);
                    }
                }
            }

            canvas.restore();
        }

    }

    /**
     * Mode 1 on a clickable panel releases it instead of drawing and still returns true; otherwise
     * nothing is drawn, and false is returned, until state7 is ready.
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int mode) {
        boolean drawn = true;
        if (mode == 1 && this.clickable) {
            this.release();
        } else if (!this.state7.ready) {
            drawn = false;
        } else {
            this.drawContent(canvas, paint);
        }

        return drawn;
    }

    /**
     * The event code comes in eventType; codes not handled here go on to ScrollContainer.onEvent.
     */
    @Override
    public void onEvent(int dx, int dy, int eventType, int arg, Object payload) {
        switch (eventType) {
            case -100:
                break;
            case -31:
                // For -31 the payload is a CacheEntry holding a byte[], which goes with dy to
                // sceneLoader.handleDialogWithParent, with this panel as parent.
                byte[] dialogData = (byte[]) ((CacheEntry) payload).value;
                Engine.sceneLoader.handleDialogWithParent(dialogData, dy, this);
                break;
            case -20:
                // -20 delivers the image requested in -5; a panel already released hands the entry
                // straight back to ObjLoader.cache.
                if (this.releaseFlag == 1) {
                    ObjLoader.cache.recycle((CacheEntry) payload);
                    return;
                }

                this.imageHolder = (CacheEntry) payload;
                this.bitmap = (Bitmap) this.imageHolder.value;
                if (this.parent == null) {
                    this.onScrollChanged();
                } else {
                    short areaX = this.originX;
                    short areaY = this.originY;
                    short areaWidth = this.width2;
                    short areaHeight = this.height2;
                    this.onLayoutChanged();
                }

                return;
            case -8:
                if (this.dataBytes != null) {
                    GameScene.netHandler.execute(this, this.dataBytes, 0, this.listenerArg);
                } else {
                    TaskScheduler scheduler = GameScene.ticker2;
                    TaskScheduler.cancel(this.pendingSound);
                }

                return;
            case -5:
                // -5 relays out the panel; ready stays false meanwhile, so draw skips it.
                this.ready = false;
                if (this.delayFrames > 0) {
                    // The image is requested once, with the answer coming back to this panel as
                    // event -20; zeroing delayFrames stops a second request.
                    Engine.loadImage(this.delayFrames, (byte) 0, -20, this, (short) 0, (byte) 1, (byte) 1);
                    this.delayFrames = 0;
                }

                if (this.soundClick != null) {
                    GameScene.netHandler.execute(this, this.soundClick, 0, this.listenerArg);
                    this.soundClick = null;
                }

                this.screenX = (short) (this.startX - this.marginLeft);
                this.screenY = (short) (this.startY - this.marginTop);
                this.width = (short) (this.width2 + this.marginLeft + this.marginLeft);
                this.height = (short) (this.height2 + this.marginTop + this.marginTop);
                super.onEvent(dx, dy, eventType, arg, payload);
                // Starts the effect task after layout when layoutMode is positive and none is
                // running.
                if (this.layoutMode > 0 && this.effectHandle == null) {
                    this.effectHandle = GameScene.ticker1.schedule(this, this.effectId);
                }

                this.ready = true;
                return;
            case -4:
                // -4 places a nested panel using the same shared short[] as Element2's -4, without
                // its width clamp, and then rebuilds the content area and scroll offset.
                short[] dimensionData = (short[]) payload;
                if (this.originY > dimensionData[12]) {
                    dimensionData[12] = this.originY;
                }

                if (this.width2 > dimensionData[6] + dimensionData[4] - this.originX && this.mode == 1 && dimensionData[6] > dimensionData[6] + dimensionData[4] - this.originX) {
                    this.originX = dimensionData[4];
                    this.originY = dimensionData[12];
                }

                this.contentX = (short) (this.originX + this.topOffset);
                this.itemY = (short) (this.originY + this.iconSize + this.frameOffset + this.topOffset);
                this.contentY2 = this.itemY;
                this.scrollOffset = (short) (this.width2 - this.topOffset - this.topOffset - this.gapSize);
                this.viewHeight = (short) (this.height2 - this.iconSize - this.frameOffset - this.iconPadding - this.topOffset - this.topOffset);
                // itemOffset is entry 9 plus entry 8; contentY and itemY move up by it, so a
                // scroll of 25 puts a panel at originY 100 at contentY 75.
                this.itemOffset = (short) (dimensionData[9] + dimensionData[8]);
                this.contentY = (short) (this.originY - this.itemOffset);
                this.itemY -= this.itemOffset;
                this.contentBottom = (short) (this.itemY + this.viewHeight);
                this.startY = (short) (this.contentY + this.animY);
                this.startX = (short) (this.originX + this.animX);
                if (this.useClip && this.parent.visible) {
                    this.visible = Math.abs(this.height2 / 2 + this.contentY - (dimensionData[7] / 2 + dimensionData[5] - dimensionData[9] - dimensionData[8])) < (dimensionData[7] + this.height2) / 2;
                } else {
                    this.visible = false;
                }

                this.screenX = (short) (this.startX - this.marginLeft);
                this.screenY = (short) (this.startY - this.marginTop);
                this.width = (short) (this.width2 + this.marginLeft + this.marginLeft);
                this.height = (short) (this.height2 + this.marginTop + this.marginTop);
                // Runs the -5 relayout at the new geometry before reporting the bottom edge back
                // in entry 12.
                this.onEvent(0, 0, -5, 0, null);
                if (dimensionData[12] < this.originY + this.height2) {
                    dimensionData[12] = (short) (this.originY + this.height2);
                }

                dimensionData[0] = this.originX;
                dimensionData[1] = this.originY;
                dimensionData[2] = this.width2;
                dimensionData[3] = this.height2;
                this.left = this.originX;
                this.top = this.originY;
                this.right = this.originX + this.width2;
                this.bottom = this.originY + this.height2;

                break;
            case -1:
                // -1 refreshes only when there is a top band.
                if (this.iconSize > 0) {
                    short areaX = this.originX;
                    short areaY = this.contentY;
                    short areaWidth = this.width2;
                    short iconArea = this.iconSize;
                    short frameArea = this.frameOffset;
                    this.onLayoutChanged();
                }
                break;
            default:
                super.onEvent(dx, dy, eventType, arg, payload);
        }

    }

    /**
     * Looks first for a child slot bound to keyCode and prunes released ones on the way; a hidden
     * match swallows the key and returns 1, while a visible one takes focus, is pressed and gets
     * handleKey. With no match, a touchable focused child gets handleHold; 0 means not handled.
     */
    @Override
    protected final int handleHold(int keyCode, short arg) {
        int status = 0;
        SpriteSlot slot;
        if (this.childSlots != null) {
            for (int idx = 0; idx < this.childSlots.length; idx++) {
                slot = this.childSlots[idx];
                if (slot != null && slot.sprite.releaseFlag == 1) {
                    this.childSlots[idx] = null;
                    slot = null;
                }

                if (slot != null && slot.index == keyCode) {
                    if (!slot.sprite.visible) {
                        return 1;
                    }

                    if (this.focusedItem != null) {
                        this.focusedItem.reset();
                    }

                    this.focusedItem = slot.sprite;
                    slot.sprite.update();
                    slot.sprite.handleKey(keyCode, arg);
                    status = 1;
                    break;
                }
            }
        }

        if (status == 0 && this.focusedItem != null && this.focusedItem.touchable) {
            status = this.focusedItem.handleHold(keyCode, arg);
        }

        return status;
    }

    public final void close() { this.release(); }
    public final void dismiss() { this.release(); }
    public final void place(int dx, int dy, int event, int arg, Object data) { this.onEvent(dx, dy, event, arg, data); }

    /**
     * Hiding only affects visibility. Children, images and scheduled tasks are kept, unlike with
     * release(), except on a clickable panel (flag 8), which is released.
     */
    public final void hide() {
        this.hidden = true;
        this.visible = false;
        if (Engine.cursor.engine == this) {
            Engine.sceneLoader.refocus();
        }
        // A clickable panel (flag 8) is not kept to be shown again: hidden, it is released, as
        // draw() in mode 1 would release it; its host hears getSlotValue.
        if (this.clickable) {
            this.release();
        }
    }

    /**
     * Runs once, guarded by releaseFlag. It hides the panel, runs soundHover once or, for a root
     * panel, calls host.getSlotValue, and refocuses the cursor if it points here. It then releases
     * all three child lists, marks the scroll bar, recycles the image and cancels both scheduled
     * tasks.
     */
    @Override
    public void release() {
        if (this.releaseFlag != 1) {
            this.visible = false;
            if (this.soundHover != null) {
                GameScene.netHandler.execute(this, this.soundHover, 0, this.listenerArg);
                this.soundHover = null;
            } else if (this.parent == null && this.host != null) {
                this.host.getSlotValue(this, this.listenerArg);
            }

            // Cursor input goes on to the panel under it (or the scene) so it does not stay routed to a
            // released panel.
            if (Engine.cursor.engine == this) {
                Engine.sceneLoader.refocus();
            }

            // Set before the children are released, so a call back into this panel during that
            // walk returns at once.
            this.releaseFlag = 1;

            Element2 element = this.topItems;
            while (element != null) {
                element.release();
                element = (Element2) element.prev;
            }

            element = this.bodyItems;
            while (element != null) {
                element.release();
                element = (Element2) element.prev;
            }

            element = this.sideItems;
            while (element != null) {
                element.release();
                element = (Element2) element.prev;
            }

            if (this.scrollBar != null) {
                this.scrollBar.releaseFlag = 1;
            }

            if (this.imageHolder != null) {
                ObjLoader.cache.recycle(this.imageHolder);
                this.imageHolder = null;
            }

            TaskScheduler scheduler;
            if (this.effectHandle != null) {
                scheduler = GameScene.ticker1;
                TaskScheduler.cancel(this.effectHandle);
                this.effectHandle = null;
            }

            if (this.pendingSound != null) {
                scheduler = GameScene.ticker2;
                TaskScheduler.cancel(this.pendingSound);
                this.pendingSound = null;
            }

            this.scrollHost.invalidate();
        }
    }

    /**
     * Answers -1 when hidden or not touchable. Type 1 zeroes x and y and falls through into type
     * 2, which passes the touch to handleTouch; type 3 presses the panel when (x, y) lies in its
     * box and otherwise answers -1. Any other type answers 0.
     */
    @Override
    public final byte checkHit(int x, int y, byte type) {
        byte clickable = 0;
        if (this.visible && this.touchable) {
            switch (type) {
                case 1:
                    y = 0;
                    x = 0;
                case 2:
                    // Unless unusedByte is 1 or unusedFlag is set, a touch while sceneLoader's
                    // spriteListB has length 1 resets the panel and answers -1.
                    if (this.unusedByte != 1 && !this.unusedFlag) {
                        int menuSize = Engine.sceneLoader.getLength(Engine.sceneLoader.spriteListB);
                        if (menuSize == 1) {
                            this.reset();
                            clickable = -1;
                            return clickable;
                        }
                    }

                    // With unusedFlag the touch is still handled, but the answer stays 0.
                    if (this.unusedFlag) {
                        this.handleTouch(x, y, Engine.cursor.cursorX, Engine.cursor.cursorY);
                    } else {
                        clickable = this.handleTouch(x, y, Engine.cursor.cursorX, Engine.cursor.cursorY);
                    }
                    break;
                case 3:
                    if (this.screenX <= x && this.screenX + this.width >= x && this.screenY <= y && this.screenY + this.height >= y) {
                        clickable = this.update();
                    } else {
                        clickable = -1;
                    }
            }
        } else {
            clickable = -1;
        }

        return clickable;
    }

    /**
     * Routes a key to the abstract handlers when the panel is visible and touchable and otherwise
     * answers 0; with unusedFlag, a cursor outside the box answers 1 without dispatch.
     */
    @Override
    public final int getLength(int event) {
        int result = 0;
        if (this.visible && this.touchable) {
            if (this.unusedFlag) {
                short cursorX = Engine.cursor.cursorX;
                short cursorY = Engine.cursor.cursorY;
                if (this.screenX > cursorX || this.screenX + this.width < cursorX || this.screenY > cursorY || this.screenY + this.height < cursorY) {
                    return 1;
                }
            }

            if (event == Integer.MAX_VALUE) {
                result = this.handleRelease(event, (short) 0);
            } else if (event == Engine.keyCodeA) {
                result = this.handleAction(event, (short) 0);
            } else if (event != 126 && event != Engine.keyCodeB) {
                result = this.handleHold(event, (short) 0);
            } else {
                result = this.handleKey(event, (short) 0);
            }
        }

        return result;
    }
}
