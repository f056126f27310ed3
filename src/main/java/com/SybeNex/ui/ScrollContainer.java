/*
 * Lays out, scrolls and routes input for a container whose children sit in three doubly linked
 * lists: mode 1 items that move with the scroll, body items and side items, chosen when each is
 * added. A layout event (-5) sizes and places children from a shared bounds array, measures the
 * scrolling content and creates or drops the scroll bar. A reposition event (-14) then pushes the
 * current scroll offset down the tree. Press, drag and release events go to the focused child when
 * its type accepts them, otherwise they drive scrollBy. Key, release and action input go to the
 * focused child first, and the constructor can build a resized frame from a loaded tile layout.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public abstract class ScrollContainer extends Element2 {
    /**
     * Each list's head is its oldest item and its tail the newest, so walking prev from a head
     * runs oldest to newest and walking next from a tail runs newest to oldest. Top items have
     * mode 1, the children that take this container's scrollPos in the -14 event.
     */
    Element2 topItems;
    Element2 bodyItems;
    Element2 sideItems;
    Element2 topTail;
    Element2 bodyTail;
    Element2 sideTail;
    /**
     * Child that gets key, release, action and touch input first; handleTouch clears it when the
     * child's own touch handler returns -1.
     */
    Element2 focusedItem;
    /**
     * Height of the scrolling content, set in the -5 layout pass to the lowest bottom reported by
     * top items minus contentY2.
     */
    short contentHeight;
    short contentX;
    short itemY;
    short contentY2;
    CacheEntry pendingResource;
    /**
     * Visible height of the scrolling area; a scroll bar exists only while contentHeight exceeds
     * it.
     */
    short viewHeight;
    short scrollOffset;
    int left;
    int top;
    int right;
    int bottom;
    ProgressBar2 scrollBar;
    Engine scrollHost;
    Canvas canvas;
    int backColor;
    /**
     * Current scroll distance, kept between 0 and contentHeight minus viewHeight by scrollBy,
     * updateScrollBar and the layout pass.
     */
    short scrollPos;
    /**
     * Total vertical shift applied to this container's content, built up from the ancestors'
     * scroll positions in the -14 event.
     */
    short itemOffset;
    short animY;
    short animX;
    byte unusedByte;
    boolean unusedFlag;
    Paint paint;
    Panel state7;
    short gridId;
    /**
     * Loop limit for automatic scrolling; with 0, layoutMode 1 keeps wrapping.
     */
    byte maxLoops;
    boolean scrollable;
    boolean hasFlagFour;
    byte gapSize;
    byte topOffset;
    /**
     * Completed auto-scroll loops; starts at 1 when layoutMode is 126.
     */
    byte loopCount;
    boolean dragging;
    /**
     * Tile layout loaded for gridId; its cell group [0][0][0] supplies eight pieces: three for the
     * top, a left and a right edge, and three for the bottom.
     */
    TileMap gridLayout;
    /**
     * Height of the top middle tile minus topOffset, set when a grid layout loads.
     */
    short frameOffset;
    /**
     * Single-frame layout built from gridLayout, with edge tiles repeated so the frame spans
     * width2 by height2.
     */
    TileMap pieceLayout;

    public ScrollContainer(BattleCallback host, byte[] layout, short itemId, short gridId, short baseX, short baseY, byte type,
            int alignX, int alignY, int anchorX, int anchorY, short listenerId, int flags, String text,
            ScrollContainer parent, byte hasEffect, byte effectLevel, byte maxLoops, Object extra) {
        super(host, layout, itemId, baseX, baseY, type, alignX, alignY, anchorX, anchorY, listenerId, flags, text, parent, hasEffect, extra);
        // effectLevel is scaled by 50, so level 3 gives effectId 150; without an effect the id is
        // 0.
        if (hasEffect != 0) {
            this.effectId = (short) (effectLevel * 50);
        } else {
            this.effectId = 0;
        }

        this.gridId = gridId;
        this.maxLoops = maxLoops;
        this.state5 = 1;
        // Flag 512 turns on the scroll bar logic. Flag 4 sets a 3-unit gap and a 6-unit top
        // offset, and a loaded grid below overrides topOffset.
        this.scrollable = GameConnection.hasFlag(this.flags, 512);
        this.hasFlagFour = GameConnection.hasFlag(this.flags, 4);
        if (this.hasFlagFour) {
            this.gapSize = 3;
            this.topOffset = 6;
        } else {
            this.topOffset = this.gapSize = 0;
        }

        if (this.layoutMode == 126) {
            this.loopCount = 1;
        } else {
            this.loopCount = 0;
        }

        this.dragging = false;
        // A positive gridId asks the loader for the tile layout; when the request returns null,
        // gridId stays set and no frame is built here.
        if (this.gridId > 0) {
            CacheEntry packet = ObjLoader.requestModel(this.gridId);
            if (packet != null) {
                this.gridLayout = (TileMap) packet.value;
                // Clearing gridId marks the layout as loaded. topOffset becomes the left edge
                // tile's width, and frameOffset becomes the top middle tile's height minus that
                // width.
                this.gridId = 0;
                this.topOffset = (byte) this.gridLayout.cells[0][0][0][3].width;
                this.frameOffset = (byte) (this.gridLayout.cells[0][0][0][1].height - this.topOffset);
                // The new layout has one group holding one frame, sized to this element.
                TileMap frame = new TileMap(this.width2, this.height2);
                Cell[][][][] frameCells = new Cell[1][][][];
                Cell[][][][] source = this.gridLayout.cells;
                frameCells[0] = new Cell[1][][];
                frameCells[0][0] = new Cell[1][];
                ArrayList<Cell> pieces = new ArrayList<>();

                // Top edge: left corner, repeated middle tile, right corner
                Cell topLeft = source[0][0][0][0];
                // The top-left corner goes in as a copy of its source cell. topX tracks where the
                // next top piece starts, beginning right after that corner.
                pieces.add(topLeft.copy());
                int topX = topLeft.width;
                // topGap is the width left between the two top corners. For example, width2 100
                // with corners 10 and 12 wide leaves 78.
                int topGap = this.width2 - topLeft.width - this.gridLayout.cells[0][0][0][2].width;
                if (topGap > 0) {
                    short tileWidth = source[0][0][0][1].width;
                    Bitmap tile = source[0][0][0][1].bitmap;
                    short tileY = source[0][0][0][1].y;
                    short tileHeight = source[0][0][0][1].height;
                    // Full tiles fill topGap / tileWidth slots. With tile width 16 and topGap 78
                    // that is four tiles at x 10, 26, 42 and 58, which leaves topX at 74. A zero
                    // tile width would throw ArithmeticException here.
                    for (int n = 0; n < topGap / tileWidth; n++) {
                        Cell piece = new Cell();
                        piece.x = (short) topX;
                        piece.y = tileY;
                        piece.height = tileHeight;
                        piece.srcX = 0;
                        piece.srcY = 0;
                        piece.width = tileWidth;
                        piece.setBitmap(tile);
                        topX += tileWidth;
                        pieces.add(piece);
                    }
                    // The remainder becomes a narrower piece drawing the same bitmap: 78 % 16 = 14
                    // is placed at 74. topX then ends at 88, so the 12-wide right corner placed
                    // there ends exactly at 100.
                    int rest = topGap % tileWidth;
                    if (rest != 0) {
                        Cell piece = new Cell();
                        piece.x = (short) topX;
                        piece.y = tileY;
                        piece.srcX = 0;
                        piece.srcY = 0;
                        piece.height = tileHeight;
                        piece.width = (short) rest;
                        piece.setBitmap(tile);
                        topX += rest;
                        pieces.add(piece);
                    }
                } else {
                    topX -= topGap;
                }

                Cell topRight = new Cell();
                topRight.x = (short) topX;
                topRight.srcX = 0;
                topRight.srcY = 0;
                topRight.y = source[0][0][0][2].y;
                topRight.height = source[0][0][0][2].height;
                topRight.width = source[0][0][0][2].width;
                topRight.setBitmap(source[0][0][0][2].bitmap);
                pieces.add(topRight);

                // Left and right edges between the corners
                short sideY = source[0][0][0][0].height;
                // The side gap is the height between the top-left and bottom-left corners. Left
                // and right tiles are added in pairs down that gap, with sideY tracking the next
                // row.
                int sideGap = this.height2 - sideY - source[0][0][0][5].height;
                if (sideGap > 0) {
                    short tileHeight = source[0][0][0][3].height;
                    Bitmap leftTile = source[0][0][0][3].bitmap;
                    Bitmap rightTile = source[0][0][0][4].bitmap;
                    short leftX = source[0][0][0][3].x;
                    short leftWidth = source[0][0][0][3].width;
                    // The right edge keeps its source distance from the right border. A 64-wide
                    // source with the tile at x 58 puts it 6 in from the edge, so rightX is 94
                    // when width2 is 100.
                    short rightX = (short) (this.width2 - (this.gridLayout.width - source[0][0][0][4].x));
                    short rightWidth = source[0][0][0][4].width;
                    // Example: height2 80 with corner heights 10 and 10 leaves sideGap 60. Tiles
                    // 20 high give three rows at y 10, 30 and 50, and sideY ends at 70.
                    for (int n = 0; n < sideGap / tileHeight; n++) {
                        Cell left = new Cell();
                        left.x = leftX;
                        left.y = sideY;
                        left.width = leftWidth;
                        left.srcX = 0;
                        left.srcY = 0;
                        left.height = tileHeight;
                        left.setBitmap(leftTile);
                        pieces.add(left);
                        Cell right = new Cell();
                        right.x = rightX;
                        right.y = sideY;
                        right.width = rightWidth;
                        right.srcX = 0;
                        right.srcY = 0;
                        right.height = tileHeight;
                        right.setBitmap(rightTile);
                        pieces.add(right);
                        sideY += tileHeight;
                    }
                    // A leftover height adds one shorter pair, so after a positive gap sideY ends
                    // at height2 minus the bottom corner height.
                    int rest = sideGap % tileHeight;
                    if (rest != 0) {
                        Cell left = new Cell();
                        left.x = leftX;
                        left.y = sideY;
                        left.width = leftWidth;
                        left.srcX = 0;
                        left.srcY = 0;
                        left.height = (short) rest;
                        left.setBitmap(leftTile);
                        pieces.add(left);
                        Cell right = new Cell();
                        right.x = rightX;
                        right.y = sideY;
                        right.width = rightWidth;
                        right.srcX = 0;
                        right.srcY = 0;
                        right.height = (short) rest;
                        right.setBitmap(rightTile);
                        pieces.add(right);
                        sideY += rest;
                    }
                } else {
                    sideY -= sideGap;
                }

                // Bottom edge: left corner, repeated middle tile, right corner
                Cell bottomLeft = new Cell();
                // The bottom-left corner keeps its source x but sits at sideY, right below the
                // side edges; in the example above that is y 70, spanning to 80.
                bottomLeft.x = source[0][0][0][5].x;
                bottomLeft.y = sideY;
                bottomLeft.srcX = 0;
                bottomLeft.srcY = 0;
                bottomLeft.width = source[0][0][0][5].width;
                bottomLeft.height = source[0][0][0][5].height;
                bottomLeft.setBitmap(source[0][0][0][5].bitmap);
                pieces.add(bottomLeft);
                // The bottom run mirrors the top one: the bottom-left and bottom-right widths give
                // the gap, and the bottom middle tile fills it.
                int bottomX = source[0][0][0][5].width;
                int bottomGap = this.width2 - source[0][0][0][5].width - source[0][0][0][7].width;
                if (bottomGap > 0) {
                    short tileWidth = source[0][0][0][6].width;
                    Bitmap tile = source[0][0][0][6].bitmap;
                    // tileY keeps the bottom tile at its source distance from the lower border,
                    // the vertical counterpart of rightX.
                    short tileY = (short) (this.height2 - (this.gridLayout.height - source[0][0][0][6].y));
                    short tileHeight = source[0][0][0][6].height;
                    for (int n = 0; n < bottomGap / tileWidth; n++) {
                        Cell piece = new Cell();
                        piece.x = (short) bottomX;
                        piece.y = tileY;
                        piece.height = tileHeight;
                        piece.srcX = 0;
                        piece.srcY = 0;
                        piece.width = tileWidth;
                        piece.setBitmap(tile);
                        bottomX += tileWidth;
                        pieces.add(piece);
                    }
                    int rest = bottomGap % tileWidth;
                    if (rest != 0) {
                        Cell piece = new Cell();
                        piece.bitmap = tile;
                        piece.x = (short) bottomX;
                        piece.y = tileY;
                        piece.srcX = 0;
                        piece.srcY = 0;
                        piece.height = tileHeight;
                        piece.width = (short) rest;
                        piece.setBitmap(tile);
                        bottomX += rest;
                        pieces.add(piece);
                    }
                } else {
                    bottomX -= bottomGap;
                }

                // The bottom-right corner starts where the bottom run ended and shares sideY with
                // the bottom-left corner.
                Cell bottomRight = new Cell();
                bottomRight.x = (short) bottomX;
                bottomRight.y = sideY;
                bottomRight.srcX = 0;
                bottomRight.srcY = 0;
                bottomRight.width = source[0][0][0][7].width;
                bottomRight.height = source[0][0][0][7].height;
                bottomRight.setBitmap(source[0][0][0][7].bitmap);
                pieces.add(bottomRight);
                // All collected pieces, in the order they were added, become the frame's cell
                // array.
                frameCells[0][0][0] = new Cell[pieces.size()];

                for (int n = 0; n < pieces.size(); n++) {
                    frameCells[0][0][0][n] = pieces.get(n);
                }

                frame.cells = frameCells;
                this.pieceLayout = frame;
                return;
            }
        }

    }

    /**
     * Asks scrollHost to refresh, but only when state7 exists and is ready; onLayoutChanged does
     * exactly the same.
     */
    public final void onScrollChanged() {
        if (this.state7 != null && this.state7.ready) {
            this.scrollHost.refresh();
        }

    }

    public final void onLayoutChanged() {
        if (this.state7 != null && this.state7.ready) {
            this.scrollHost.refresh();
        }

    }

    /**
     * Sets this container as the item's parent and appends the item at the tail of one list. Mode
     * 1 items go to the top list, other centered items to the side list, and the rest to the body
     * list. The first item added to an empty list becomes both head and tail.
     */
    public final void addItem(Element2 item) {
        item.parent = this;
        if (item.mode == 1) {
            if (this.topTail == null) {
                this.topItems = this.topTail = item;
            } else {
                // Appending links the old tail's prev to the new item and the new item's next back
                // to the old tail.
                this.topTail.prev = item;
                item.next = this.topTail;
                this.topTail = item;
            }
        } else if (item.centered) {
            if (this.sideTail == null) {
                this.sideItems = this.sideTail = item;
            } else {
                this.sideTail.prev = item;
                item.next = this.sideTail;
                this.sideTail = item;
            }
        } else if (this.bodyTail == null) {
            this.bodyItems = this.bodyTail = item;
        } else {
            this.bodyTail.prev = item;
            item.next = this.bodyTail;
            this.bodyTail = item;
        }

    }

    /**
     * Key input goes to the focused child when that child is touchable, and its result is
     * returned. Otherwise dataA, when set, is dispatched through the network handler. Failing
     * that, the host's getStatValue is called for a nonzero listenerArg and 0 is returned.
     */
    @Override
    protected int handleKey(int code, short arg) {
        int result;
        if (this.focusedItem != null && this.focusedItem.touchable) {
            result = this.focusedItem.handleKey(code, arg);
        } else {
            if (this.dataA != null) {
                return GameScene.netHandler.dispatch(this, this.dataA, code, arg);
            }

            result = 0;
            if (this.listenerArg != 0 && this.host != null) {
                this.host.getStatValue(this, this.listenerArg);
            }
        }

        return result;
    }

    /**
     * Mirrors handleKey, with soundScroll as the dispatched data and getTeamId as the host call.
     */
    @Override
    protected int handleRelease(int code, short arg) {
        int result;
        if (this.focusedItem != null && this.focusedItem.touchable) {
            result = this.focusedItem.handleRelease(code, arg);
        } else {
            if (this.soundScroll != null) {
                return GameScene.netHandler.dispatch(this, this.soundScroll, code, arg);
            }

            result = 0;
            if (this.listenerArg != 0 && this.host != null) {
                BattleCallback callback = this.host;
                short listener = this.listenerArg;
                callback.getTeamId(this);
            }
        }

        return result;
    }

    /**
     * Action input goes to a touchable focused child, otherwise dataB is dispatched; with neither,
     * 0 is returned.
     */
    @Override
    protected int handleAction(int code, short arg) {
        if (this.focusedItem != null && this.focusedItem.touchable) {
            return this.focusedItem.handleAction(code, arg);
        } else {
            return this.dataB != null ? GameScene.netHandler.dispatch(this, this.dataB, code, arg) : 0;
        }
    }

    /**
     * Returns 1 when focus moved or the touch was taken, 0 when nothing inside reacted, and -1
     * when the touch is outside and unusedFlag is clear. Hit tests include the edges: x may run
     * from screenX to screenX + width inclusive.
     */
    @Override
    protected byte handleTouch(int dx, int dy, int touchX, int touchY) {
        if (this.screenX <= touchX && this.screenX + this.width >= touchX && this.screenY <= touchY && this.screenY + this.height >= touchY) {
            Element2 focused = this.focusedItem;
            if (focused != null) {
                // A focused child with nonzero mode lets a touch on any visible, touchable body
                // item take focus directly. Body items are scanned oldest first.
                if (focused.mode != 0) {
                    for (Element2 item = this.bodyItems; item != null; item = (Element2) item.prev) {
                        if (item.visible && item.touchable && item.screenX <= touchX && item.screenX + item.width >= touchX && item.screenY <= touchY && item.screenY + item.height >= touchY) {
                            focused.reset();
                            this.focusedItem = item;
                            item.update();
                            return 1;
                        }
                    }
                }

                // The focused child's answer decides the next step. -1 drops focus and falls
                // through to hit testing, 0 and 1 are returned as they are, 100 moves focus to a
                // neighbour, and any other value also falls through.
                switch (focused.handleTouch(dx, dy, touchX, touchY)) {
                    case -1:
                        this.focusedItem = null;
                        break;
                    case 0:
                        return 0;
                    case 1:
                        return 1;
                    case 100:
                        // the focused item passed the move on: shift focus to a neighbour
                        if (dx < 0 || dy < 0) {
                            // A negative move walks next links toward items added earlier, and a
                            // positive move walks prev links toward items added later. The first
                            // visible, touchable item found gets focus. With dx and dy both zero
                            // nothing moves and 0 is returned.
                            for (Element2 item = (Element2) focused.next; item != null; item = (Element2) item.next) {
                                if (item.visible && item.touchable) {
                                    this.focusedItem.reset();
                                    item.update();
                                    this.focusedItem = item;
                                    return 1;
                                }
                            }
                            return 0;
                        }
                        if (dx > 0 || dy > 0) {
                            for (Element2 item = (Element2) focused.prev; item != null; item = (Element2) item.prev) {
                                if (item.visible && item.touchable) {
                                    this.focusedItem.reset();
                                    item.update();
                                    this.focusedItem = item;
                                    return 1;
                                }
                            }
                            return 0;
                        }
                        return 0;
                    default:
                        break;
                }
            }

            // When no focused child took the touch, body items are hit tested newest first, then
            // top items, and the first hit gets focus.
            for (Element2 item = this.bodyTail; item != null; item = (Element2) item.next) {
                if (item.visible && item.touchable && item.screenX <= touchX && item.screenX + item.width >= touchX && item.screenY <= touchY && item.screenY + item.height >= touchY) {
                    this.focusedItem = item;
                    item.update();
                    return 1;
                }
            }

            for (Element2 item = this.topTail; item != null; item = (Element2) item.next) {
                if (item.visible && item.touchable && item.screenX <= touchX && item.screenX + item.width >= touchX && item.screenY <= touchY && item.screenY + item.height >= touchY) {
                    this.focusedItem = item;
                    item.update();
                    return 1;
                }
            }

            return 0;
        } else {
            // A touch outside resets this element. When unusedFlag is set, it vibrates for 50,
            // updates and returns 0. Otherwise it returns -1, which a parent ScrollContainer takes
            // as the signal to drop its focus on this element.
            this.reset();
            byte result;
            if (this.unusedFlag) {
                Engine.vibrate(50);
                this.update();
                result = 0;
            } else {
                result = -1;
            }

            return result;
        }
    }

    /**
     * Syncs the scroll bar with contentHeight and viewHeight when scrolling is enabled. If the
     * content fits, the offset returns to 0, top items are repositioned, and the bar is flagged
     * for release and dropped. Otherwise a bar is created if needed and scrollPos is clamped so
     * the view cannot pass the content end: contentHeight 300, viewHeight 120 and scrollPos 250
     * give 180.
     */
    protected final void updateScrollBar() {
        if (this.scrollable) {
            if (this.contentHeight <= this.viewHeight) {
                if (this.scrollBar != null) {
                    this.scrollPos = 0;
                    this.scrollBar.scrollOffset = 0;

                    // Top items are repositioned whenever scrollPos changes, because each -14
                    // event recomputes their offset from this container's scrollPos.
                    for (Element item = this.topItems; item != null; item = item.prev) {
                        item.onEvent(this.animX, this.animY, -14, 0, this);
                    }

                    this.scrollBar.releaseFlag = 1;
                    this.scrollBar = null;
                }
            } else {
                if (this.scrollBar == null) {
                    this.scrollBar = new ProgressBar2(this.contentX + this.scrollOffset, this.contentY2, this.viewHeight);
                }

                if (this.scrollPos + this.viewHeight > this.contentHeight) {
                    this.scrollPos = (short) (this.contentHeight - this.viewHeight);
                }

                this.scrollBar.setRange(this.contentHeight, this.viewHeight, this.scrollPos, false);

                for (Element item = this.topItems; item != null; item = item.prev) {
                    item.onEvent(this.animX, this.animY, -14, 0, this);
                }
            }
        }

    }

    @Override
    protected void onEvent(int dx, int dy, int event, int arg, Object data) {
        boolean shown = true;
        switch (event) {
            case -100:
                break;
            case -14:
                // reposition after the parent scrolled
                this.itemOffset = (short) (this.parent.itemOffset + this.parent.scrollPos * this.mode);
                this.contentY = (short) (this.originY - this.itemOffset);
                this.itemY = (short) (this.contentY + this.topOffset);
                this.top = this.contentY;
                this.bottom = this.contentY + this.height2;
                this.startY = (short) (this.contentY + dy);
                this.startX = (short) (this.originX + dx);
                this.screenX = (short) (this.startX - this.marginLeft);
                this.screenY = (short) (this.startY - this.marginTop);
                if (this.parent.visible) {
                    // Visibility compares the distance between centres with half the summed
                    // heights, an overlap test. Mode 1 checks against the parent's scrolled view
                    // (itemY, viewHeight) and others against the parent's whole box. Example:
                    // parent itemY 100 and viewHeight 120 put the centre at 160. A 40-high child
                    // at contentY 30 is centred at 50, 110 away, and 110 is not below 80, so it is
                    // hidden.
                    if (this.mode == 1) {
                        this.visible = Math.abs(this.height2 / 2 + this.contentY - (this.parent.viewHeight / 2 + this.parent.itemY)) < (this.parent.viewHeight + this.height2) / 2;
                    } else {
                        this.visible = Math.abs(this.height2 / 2 + this.contentY - (this.parent.height2 / 2 + this.parent.contentY)) >= (this.parent.height2 + this.height2) / 2 ? false : shown;
                    }
                } else {
                    this.visible = false;
                }
                // Children are updated after this container so they read its new itemOffset and
                // visibility.
                for (Element item = this.bodyItems; item != null; item = item.prev) {
                    item.onEvent(dx, dy, -14, 0, this);
                }
                for (Element item = this.sideItems; item != null; item = item.prev) {
                    item.onEvent(dx, dy, -14, 0, this);
                }
                for (Element item = this.topItems; item != null; item = item.prev) {
                    item.onEvent(dx, dy, -14, 0, this);
                }
                if (this.scrollBar != null) {
                    // The scroll bar takes the same vertical shift as the content.
                    this.scrollBar.contentY = (short) (this.scrollBar.originY - this.itemOffset);
                }
                break;
            case -13:
                // move by (dx, dy)
                this.startX += dx;
                // Every stored coordinate moves by the same amount, then the bounds and the screen
                // position are rebuilt from them.
                this.startY += dy;
                this.originX += dx;
                this.originY += dy;
                this.contentX += dx;
                this.itemY += dy;
                this.contentY += dy;
                this.left = this.originX;
                this.top = this.originY;
                this.right = this.originX + this.width2;
                this.bottom = this.originY + this.height2;
                this.screenX = (short) (this.startX - this.marginLeft);
                this.screenY = (short) (this.startY - this.marginTop);
                // When a sender is given, the animation offsets are copied from parent.
                if (data != null) {
                    this.animY = this.parent.animY;
                    this.animX = this.parent.animX;
                }
                for (Element item = this.topItems; item != null; item = item.prev) {
                    item.onEvent(dx, dy, -13, arg, this);
                }
                for (Element item = this.bodyItems; item != null; item = item.prev) {
                    item.onEvent(dx, dy, -13, arg, this);
                }
                for (Element item = this.sideItems; item != null; item = item.prev) {
                    item.onEvent(dx, dy, -13, arg, this);
                }
                break;
            case -12:
                // On release the cursor sprite goes back to 0. A focused child of type -101, -100,
                // -64, -63, -59 or -58, or of type -102 with ignoresDrag false, gets the event
                // instead. The break after forwarding leaves the outer switch, so the host
                // notification and resetDrag are then skipped.
                Engine.cursor.setSpriteIndex((byte) 0);
                forwardUp: {
                    if (this.focusedItem != null) {
                        switch (this.focusedItem.type) {
                            case -102:
                                if (!((BitmapSprite) this.focusedItem).ignoresDrag) {
                                    break;
                                }
                                break forwardUp;
                            case -101:
                            case -100:
                            case -64:
                            case -63:
                            case -59:
                            case -58:
                                break;
                            default:
                                break forwardUp;
                        }
                        this.focusedItem.onEvent(dx, dy, event, arg, data);
                        break;
                    }
                }
                if (this.listenerArg != 0 && this.host != null) {
                    this.host.getDefense(this, this.listenerArg);
                }
                this.resetDrag();
                break;
            case -11:
                // A nonzero listenerArg lets the host take the drag first, and a result of 1 ends
                // handling. Otherwise an eligible focused child gets the event, and failing that
                // the vertical delta scrolls this container.
                if (this.listenerArg != 0 && this.host != null && this.host.getDamageRange(this, this.listenerArg, dx, dy) == 1) {
                    break;
                }
                forwardMove: {
                    if (this.focusedItem != null) {
                        switch (this.focusedItem.type) {
                            case -102:
                                if (!((BitmapSprite) this.focusedItem).ignoresDrag) {
                                    break;
                                }
                                break forwardMove;
                            case -101:
                            case -100:
                            case -64:
                            case -63:
                            case -59:
                            case -58:
                                break;
                            default:
                                break forwardMove;
                        }
                        this.focusedItem.onEvent(dx, dy, event, arg, data);
                        break;
                    }
                }
                this.scrollBy(dy);
                break;
            case -10:
                // On press the cursor sprite becomes 2. Unless an eligible focused child takes the
                // press, the host's getHitChance is called and dragging starts.
                Engine.cursor.setSpriteIndex((byte) 2);
                forwardDown: {
                    if (this.focusedItem != null) {
                        switch (this.focusedItem.type) {
                            case -102:
                                if (!((BitmapSprite) this.focusedItem).ignoresDrag) {
                                    break;
                                }
                                break forwardDown;
                            case -101:
                            case -100:
                            case -64:
                            case -63:
                            case -59:
                            case -58:
                                break;
                            default:
                                break forwardDown;
                        }
                        this.focusedItem.onEvent(dx, dy, event, arg, data);
                        break;
                    }
                }
                if (this.listenerArg != 0 && this.host != null) {
                    this.host.getHitChance(this, this.listenerArg);
                }
                this.dragging = true;
                break;
            case -7:
                // automatic scrolling tick
                if (this.visible) {
                    // Once the loop limit is reached, each tick dispatches loopAction and releases
                    // any pending cached resource instead of scrolling.
                    if (this.maxLoops > 0 && this.loopCount >= this.maxLoops) {
                        if (this.loopAction != null) {
                            GameScene.netHandler.dispatch(this, this.loopAction, 0, this.listenerArg);
                        }
                        if (this.pendingResource != null) {
                            BitmapCacheThread cache = ObjLoader.cache;
                            ObjLoader.cache.release(this.pendingResource);
                        }
                        this.pendingResource = null;
                        break;
                    }
                    switch (this.layoutMode) {
                        case 1:
                            {
                                // A loop counts when the scroll has passed the content end by at
                                // least one step. With contentHeight 300, viewHeight 100 and step
                                // 5, that happens at scrollPos 205, since 305 >= 305. The position
                                // then wraps to 0 unless that was the last allowed loop.
                                this.scrollPos += Engine.autoScrollStep;
                                if (this.scrollPos + this.viewHeight >= this.contentHeight + Engine.autoScrollStep) {
                                    this.loopCount++;
                                    if (this.maxLoops == 0 || this.loopCount < this.maxLoops) {
                                        this.scrollPos = 0;
                                    }
                                }
                                for (Element item = this.topItems; item != null; item = item.prev) {
                                    item.onEvent(this.animX, this.animY, -14, 0, this);
                                }
                                if (this.scrollBar != null) {
                                    this.scrollBar.scrollOffset = this.scrollPos;
                                }
                                // A root container calls onScrollChanged and a nested one calls
                                // onLayoutChanged; both refresh scrollHost under the same
                                // condition.
                                if (this.parent == null) {
                                    this.onScrollChanged();
                                    break;
                                }
                                short left = this.originX;
                                short top = this.contentY;
                                short w = this.width2;
                                short h = this.height2;
                                this.onLayoutChanged();
                                break;
                            }
                        case 126:
                            // layoutMode 126 does not scroll. Each tick dispatches loopAction and
                            // counts a loop, starting from the 1 set in the constructor.
                            if (this.loopAction != null) {
                                GameScene.netHandler.dispatch(this, this.loopAction, 0, this.listenerArg);
                            }
                            this.loopCount++;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -6:
                {
                    // Repositions every child from the current offsets, refreshes each child's
                    // effect, then requests a refresh.
                    for (Element item = this.bodyItems; item != null; item = item.prev) {
                        item.onEvent(this.animX, this.animY, -14, 0, this);
                        ((Element2) item).updateEffect(true);
                    }
                    for (Element item = this.sideItems; item != null; item = item.prev) {
                        item.onEvent(this.animX, this.animY, -14, 0, this);
                        ((Element2) item).updateEffect(true);
                    }
                    for (Element item = this.topItems; item != null; item = item.prev) {
                        item.onEvent(this.animX, this.animY, -14, 0, this);
                        ((Element2) item).updateEffect(true);
                    }
                    if (this.parent == null) {
                        this.onScrollChanged();
                        break;
                    }
                    short left = this.originX;
                    short top = this.contentY;
                    short w = this.width2;
                    short h = this.height2;
                    this.onLayoutChanged();
                    break;
                }
            case -5:
                {
                    // layout pass; children grow bounds[12] to the bottom of their content
                    short[] bounds = {this.contentX, this.contentY2, 0, 0, this.contentX, this.contentY2, this.scrollOffset, this.viewHeight, this.scrollPos, this.itemOffset, this.animX, this.animY, this.contentY2};
                    // bounds holds: [0],[1] the area origin; [2],[3] extra offsets used by align
                    // modes 2 and 3, starting at 0; [4],[5] the origin again; [6],[7] the area
                    // width and height; [8] scroll; [9] itemOffset; [10],[11] animation offsets;
                    // [12] the lowest content bottom. Top items are laid out inside the scroll
                    // area: at contentX, contentY2, scrollOffset wide and viewHeight high.
                    if (this.topItems != null) {
                        layoutItems(bounds, this.topItems);
                    }
                    // Content height is the reported bottom minus the area top. For example,
                    // contentY2 50 and bounds[12] 420 give 370, which with viewHeight 200 needs a
                    // scroll bar.
                    this.contentHeight = bounds[12];
                    this.contentHeight -= this.contentY2;
                    if (this.scrollable) {
                        if (this.contentHeight > this.viewHeight) {
                            if (this.scrollBar == null) {
                                this.scrollBar = new ProgressBar2(this.contentX + this.scrollOffset, this.contentY2, this.viewHeight);
                            }
                            if (this.scrollPos + this.viewHeight > this.contentHeight) {
                                this.scrollPos = (short) (this.contentHeight - this.viewHeight);
                            }
                            this.scrollBar.setRange(this.contentHeight, this.viewHeight, this.scrollPos, false);
                            // Top items are repositioned only when a nonzero scroll must be
                            // applied on top of their fresh layout.
                            if (this.scrollPos > 0) {
                                for (Element item = this.topItems; item != null; item = item.prev) {
                                    item.onEvent(this.animX, this.animY, -14, 0, this);
                                }
                            }
                        } else if (this.scrollBar != null) {
                            this.scrollPos = 0;
                            this.scrollBar.scrollOffset = 0;
                            for (Element item = this.topItems; item != null; item = item.prev) {
                                item.onEvent(this.animX, this.animY, -14, 0, this);
                            }
                            this.scrollBar.releaseFlag = 1;
                            this.scrollBar = null;
                        }
                    }
                    // Body and side items are laid out over the whole element box with no scroll.
                    // The array is reset before each list because children may have changed it.
                    if (this.bodyItems != null) {
                        bounds[0] = this.originX;
                        bounds[1] = this.originY;
                        bounds[2] = 0;
                        bounds[3] = 0;
                        bounds[4] = this.originX;
                        bounds[5] = this.originY;
                        bounds[6] = this.width2;
                        bounds[7] = this.height2;
                        bounds[8] = 0;
                        bounds[9] = this.itemOffset;
                        bounds[12] = this.originY;
                        layoutItems(bounds, this.bodyItems);
                    }
                    if (this.sideItems != null) {
                        bounds[0] = this.originX;
                        bounds[1] = this.originY;
                        bounds[2] = 0;
                        bounds[3] = 0;
                        bounds[4] = this.originX;
                        bounds[5] = this.originY;
                        bounds[6] = this.width2;
                        bounds[7] = this.height2;
                        bounds[8] = 0;
                        bounds[9] = this.itemOffset;
                        bounds[12] = this.originY;
                        layoutItems(bounds, this.sideItems);
                    }
                    break;
                }
            default:
                // Unhandled events go up to the parent. A root has none, so it logs the event code
                // and, in debug mode, shows a message.
                if (this.parent == null) {
                    System.err.println("EEEEEEEEEEEEEEEEEEEE=m_ParentItem.Repaint()+nw=" + event);
                    if (Engine.debugMode) {
                        Player.showMessage("ERROR!ERROR!ERROR!ERROR!ERROR!m_ParentItem.Repaint()+nw=", 0);
                    }
                    break;
                }
                this.parent.onEvent(dx, dy, event, arg, data);
                break;
        }
    }

    /**
     * A positive delta lowers scrollPos and a negative one raises it, and the result stays between
     * 0 and contentHeight minus viewHeight. When scrollPos is already at the matching end, or
     * delta is 0, CursorThread.suppressTap is set and nothing moves. Example: scrollPos 30 and
     * delta 50 give -20, which is clamped to 0.
     */
    protected final void scrollBy(int delta) {
        if (delta != 0) {
            if (delta > 0) {
                if (this.scrollPos <= 0) {
                    CursorThread.suppressTap = true;
                    return;
                }

                this.scrollPos -= delta;
                if (this.scrollPos < 0) {
                    this.scrollPos = 0;
                }
            } else {
                if (this.scrollPos + this.viewHeight >= this.contentHeight) {
                    CursorThread.suppressTap = true;
                    return;
                }

                this.scrollPos -= delta;
                if (this.scrollPos + this.viewHeight >= this.contentHeight) {
                    this.scrollPos = (short) (this.contentHeight - this.viewHeight);
                }
            }

            // After a move, the bar and the top items follow the new position and a refresh is
            // requested.
            if (this.scrollBar != null) {
                this.scrollBar.scrollOffset = this.scrollPos;
            }

            for (Element item = this.topItems; item != null; item = item.prev) {
                item.onEvent(this.animX, this.animY, -14, 0, this);
            }

            short left = this.originX;
            short top = this.contentY;
            short w = this.width2;
            short h = this.height2;
            this.onLayoutChanged();
        } else {
            CursorThread.suppressTap = true;
        }

    }

    /**
     * Ends dragging; a refresh is requested only when a scroll bar exists.
     */
    protected final void resetDrag() {
        this.dragging = false;
        if (this.scrollBar != null) {
            this.onScrollChanged();
        }

    }

    /**
     * Returns the first child whose listenerArg equals id, searching the top, body and side lists
     * in that order, each oldest first; returns null when none match.
     */
    public final Element2 findItemById(int id) {
        Element2 item;
        for (item = this.topItems; item != null; item = (Element2) item.prev) {
            if (item.listenerArg == id) {
                return item;
            }
        }

        for (item = this.bodyItems; item != null; item = (Element2) item.prev) {
            if (item.listenerArg == id) {
                return item;
            }
        }

        for (item = this.sideItems; item != null; item = (Element2) item.prev) {
            if (item.listenerArg == id) {
                return item;
            }
        }

        return null;
    }

    /**
     * These methods are aliases that forward unchanged to findItemById, addItem, onLayoutChanged
     * or onEvent.
     */
    public final Element2 getChild(int id) { return this.findItemById(id); }
    public final Element2 findChild(int id) { return this.findItemById(id); }
    public final Element2 findById(int id) { return this.findItemById(id); }
    public final void addChild(Element2 item) { this.addItem(item); }
    public final void refresh() { this.onLayoutChanged(); }
    public final void refreshLayout() { this.onLayoutChanged(); }
    public final void layout() { this.onLayoutChanged(); }
    public final void redraw() { this.onLayoutChanged(); }
    public final void invalidate() { this.onLayoutChanged(); }
    public final void repaint() { this.onLayoutChanged(); }
    public final void layout(int dx, int dy, int event, int arg, Object data) { this.onEvent(dx, dy, event, arg, data); }

    /**
     * Sizes and places each item, walking from first along prev links, then sends it -4 with
     * bounds. The same array goes to every sibling, so whatever a child writes into it is seen by
     * the siblings after it.
     */
    protected static void layoutItems(short[] bounds, Element2 first) {
        for (Element2 item = first; item != null; item = (Element2) item.prev) {
            // Width: anchorX 1 scales baseWidth by Engine.scaleX, 2 fills bounds[6], and 3 fills
            // it less baseWidth (200 and 20 give 180). Any other value keeps baseWidth. Height
            // follows the same rules with anchorY, bounds[7] and Engine.scaleY.
            switch (item.anchorX) {
                case 1:
                    item.width2 = (short) (item.baseWidth * Engine.scaleX);
                    break;
                case 2:
                    item.width2 = bounds[6];
                    break;
                case 3:
                    item.width2 = (short) (bounds[6] - item.baseWidth);
                    break;
                default:
                    item.width2 = item.baseWidth;
                    break;
            }

            switch (item.anchorY) {
                case 1:
                    item.height2 = (short) (item.baseHeight * Engine.scaleY);
                    break;
                case 2:
                    item.height2 = bounds[7];
                    break;
                case 3:
                    item.height2 = (short) (bounds[7] - item.baseHeight);
                    break;
                default:
                    item.height2 = item.baseHeight;
                    break;
            }

            // alignX 1 offsets baseX from bounds[0], 2 also adds bounds[2], and 3 adds half of it.
            // 4 centres the item in bounds[6] starting from bounds[4], 5 right-aligns it there,
            // and the default offsets from bounds[4]. Example for 4: bounds[6] 200, width 50,
            // bounds[4] 10 and baseX 0 give 85. alignY mirrors this with bounds[1], [3], [5] and
            // [7].
            switch (item.alignX) {
                case 1:
                    item.originX = (short) (bounds[0] + item.baseX);
                    break;
                case 2:
                    item.originX = (short) (bounds[0] + bounds[2] + item.baseX);
                    break;
                case 3:
                    item.originX = (short) (bounds[0] + item.baseX + bounds[2] / 2);
                    break;
                case 4:
                    item.originX = (short) ((bounds[6] - item.width2) / 2 + bounds[4] + item.baseX);
                    break;
                case 5:
                    item.originX = (short) (bounds[6] - item.width2 + bounds[4] + item.baseX);
                    break;
                default:
                    item.originX = (short) (item.baseX + bounds[4]);
                    break;
            }

            switch (item.alignY) {
                case 1:
                    item.originY = (short) (bounds[1] + item.baseY);
                    break;
                case 2:
                    item.originY = (short) (bounds[1] + bounds[3] + item.baseY);
                    break;
                case 3:
                    item.originY = (short) (bounds[1] + item.baseY + bounds[3] / 2);
                    break;
                case 4:
                    item.originY = (short) ((bounds[7] - item.height2) / 2 + bounds[5] + item.baseY);
                    break;
                case 5:
                    item.originY = (short) (bounds[7] - item.height2 + bounds[5] + item.baseY);
                    break;
                default:
                    item.originY = (short) (item.baseY + bounds[5]);
                    break;
            }

            item.onEvent(0, 0, -4, 0, bounds);
        }

    }
}
