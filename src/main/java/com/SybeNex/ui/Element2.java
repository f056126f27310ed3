/*
 * Abstract base for UI elements that sit in a ScrollContainer. The constructor unpacks bit-packed
 * alignment, anchor and style codes and splits a tagged byte buffer into per-event scripts, and
 * onEvent places the element when a container lays it out. Layout arrives as one of three codes in
 * onEvent's third argument: -4 flows the element along a row held in a shared short[] and wraps it
 * when it does not fit, -14 positions it against the parent's scroll, and -13 shifts it by a
 * delta. Every branch recomputes screenX and screenY, the corner of the margin-padded box that
 * Panel hit-tests, and -4 and -14 also set visible from a vertical overlap test.
 * setActiveRecursive shows or hides a whole container tree breadth first and starts or stops each
 * element's effect task on GameScene.ticker1.
 */
package com.SybeNex.ui;

public abstract class Element2 extends Element {
    /**
     * Task scheduled on GameScene.ticker1, or null when none runs; updateEffect and Panel.release
     * null it after cancelling, so enabling twice never schedules a second task.
     */
    Effect effectHandle;
    short effectId;
    ScrollContainer parent;
    BattleCallback host;
    byte layoutMode;
    byte[] dataA;
    byte[] dataB;
    byte[] dataC;
    /**
     * Zero makes setActiveRecursive set only this element's visible flag; any other value makes it
     * cast the element to ScrollContainer and walk every descendant.
     */
    byte state5;
    /**
     * The margins are added on both sides of width2 and height2 to form width and height, and
     * taken off startX and startY for screenX and screenY, so the touch box reaches this far past
     * the content on every side.
     */
    short marginLeft;
    short marginTop;
    Object tag;

    /**
     * Values as given to the constructor; Panel resolves them against the screen for a root panel,
     * and moveTo measures its delta from baseX and baseY.
     */
    short baseX;
    short baseY;
    short baseWidth;
    short baseHeight;
    byte alignX;
    byte alignY;
    byte anchorX;
    byte anchorY;
    /**
     * Without this, the -4 and -14 layout branches set visible false whatever the geometry.
     */
    boolean useClip;
    boolean visible;

    boolean touchable;
    byte paddingX;
    byte paddingY;
    short screenX;
    short screenY;
    short width;
    short height;

    short contentY;
    short originX;
    short originY;
    short width2;
    short height2;
    String caption;
    int flags;

    boolean centered;
    /**
     * Byte scripts taken from segment types 4 to 10 of the constructor's buffer and run with
     * GameScene.netHandler.execute; soundClick is nulled after its first run.
     */
    byte[] soundOn;
    byte[] soundOff;
    byte[] soundClick;
    byte[] soundHover;
    byte[] soundFocus;
    byte[] soundScroll;
    byte[] loopAction;

    public Element2(
            BattleCallback callback,
            byte[] dataBuffer,
            short optionFlags,
            short offsetX,
            short offsetY,
            byte styleFlags,
            int baseX,
            int baseY,
            int baseWidth,
            int baseHeight,
            short listenerArg,
            int flags,
            String caption,
            ScrollContainer bounds,
            byte layoutMode,
            Object owner) {
        this.parent = bounds;
        this.host = callback;
        this.layoutMode = layoutMode;
        this.marginLeft = offsetX;
        this.marginTop = offsetY;
        this.dataA = null;
        this.dataB = null;
        this.dataC = null;
        this.state5 = 0;
        this.tag = owner;
        this.baseX = (short) baseX;
        this.baseY = (short) baseY;
        this.baseWidth = (short) baseWidth;
        this.baseHeight = (short) baseHeight;
        // Example: optionFlags 420 gives alignX 4 from bits 0-2, alignY 4 from bits 3-5, anchorX 2
        // from bits 6-7 and anchorY 1 from bits 8-9.
        this.alignX = (byte) (optionFlags & 7);
        this.alignY = (byte) (optionFlags >> 3 & 7);
        this.anchorX = (byte) (optionFlags >> 6 & 3);
        this.anchorY = (byte) (optionFlags >> 8 & 3);
        this.useClip = false;
        this.touchable = false;
        this.state = 1;
        this.mode = 1;
        // styleFlags bit 1 sets useClip, bit 2 touchable, bit 4 forces mode 0, bits 4-5 give
        // paddingX and bits 6-7 paddingY; 83 gives useClip, touchable, mode 1 and both paddings 1.
        if ((styleFlags & 1) == 1) {
            this.useClip = true;
        }

        if ((styleFlags & 2) == 2) {
            this.touchable = true;
        }

        if ((styleFlags & 4) == 4) {
            this.mode = 0;
        }

        this.paddingX = (byte) (styleFlags >> 4 & 3);
        this.paddingY = (byte) (styleFlags >> 6 & 3);
        if (dataBuffer != null && dataBuffer.length > 0) {
            // Each segment is a type byte, a size read by GameConnection.readShort at the next
            // offset, then that many payload bytes starting three bytes in; a size of 2 copies the
            // bytes at cursor+3 and cursor+4 and advances cursor by 5. Declared sizes must stay
            // within the buffer or System.arraycopy throws, and a later segment of the same type
            // replaces the earlier copy.
            for (int cursor = 0; cursor < dataBuffer.length; ) {
                int segmentSize = GameConnection.readShort(dataBuffer, cursor + 1);
                switch (dataBuffer[cursor]) {
                    case 1:
                        this.dataA = new byte[segmentSize];
                        System.arraycopy(dataBuffer, cursor + 3, this.dataA, 0, segmentSize);
                        break;
                    case 2:
                        this.dataB = new byte[segmentSize];
                        System.arraycopy(dataBuffer, cursor + 3, this.dataB, 0, segmentSize);
                        break;
                    case 3:
                        this.dataC = new byte[segmentSize];
                        System.arraycopy(dataBuffer, cursor + 3, this.dataC, 0, segmentSize);
                        break;
                    case 4:
                        this.soundOn = new byte[segmentSize];
                        System.arraycopy(dataBuffer, cursor + 3, this.soundOn, 0, segmentSize);
                        break;
                    case 5:
                        this.soundOff = new byte[segmentSize];
                        System.arraycopy(dataBuffer, cursor + 3, this.soundOff, 0, segmentSize);
                        break;
                    case 6:
                        this.soundClick = new byte[segmentSize];
                        System.arraycopy(dataBuffer, cursor + 3, this.soundClick, 0, segmentSize);
                        break;
                    case 7:
                        this.soundHover = new byte[segmentSize];
                        System.arraycopy(dataBuffer, cursor + 3, this.soundHover, 0, segmentSize);
                        break;
                    case 8:
                        this.soundFocus = new byte[segmentSize];
                        System.arraycopy(dataBuffer, cursor + 3, this.soundFocus, 0, segmentSize);
                        break;
                    case 9:
                        this.soundScroll = new byte[segmentSize];
                        System.arraycopy(dataBuffer, cursor + 3, this.soundScroll, 0, segmentSize);
                        break;
                    case 10:
                        this.loopAction = new byte[segmentSize];
                        System.arraycopy(dataBuffer, cursor + 3, this.loopAction, 0, segmentSize);
                        break;
                    // Unknown type codes only print an error; the advance after the switch still
                    // skips their payload, so parsing goes on with the next segment.
                    default:
                        System.err.println("错误的事件类型码");
                }

                cursor += segmentSize + 3;
            }
        }

        this.width2 = (short) baseWidth;
        this.height2 = (short) baseHeight;
        this.caption = caption;
        this.flags = flags;
        this.listenerArg = listenerArg;
        // mode 0 makes the -14 branch ignore the parent's scrollPos and test visibility against
        // the parent's own box, and stops the -4 branch from wrapping.
        this.centered = GameConnection.hasFlag(flags, 16384);
        if (this.centered) {
            this.mode = 0;
        }

        this.effectHandle = null;
        this.caption = caption;
        this.visible = true;
        this.visible = this.useClip;
    }

    public Element2() {
    }

    /**
     * Schedules the effect only when enabled, none is scheduled and effectId is positive;
     * disabling cancels and clears any task, so repeated calls with the same value change nothing.
     */
    final void updateEffect(boolean enabled) {
        TaskScheduler scheduler;
        if (enabled) {
            if (this.effectHandle == null && this.effectId > 0) {
                this.effectHandle = GameScene.ticker1.schedule(this, this.effectId);
            }
        } else if (this.effectHandle != null) {
            scheduler = GameScene.ticker1;
            TaskScheduler.cancel(this.effectHandle);
            this.effectHandle = null;
        }

    }

    /**
     * The third argument, deltaX, selects the action; event and index carry x and y offsets, and
     * payload the layout data for the chosen code. Codes other than -14, -13 and -4 are ignored
     * here.
     */
    @Override
    protected void onEvent(int event, int index, int deltaX, int deltaY, Object payload) {
        boolean shouldResize = true;
        short[] widthRef;
        int rightEdge;
        short totalHeight;
        switch (deltaX) {
            case -14:
                ScrollContainer parentContainer = (ScrollContainer) payload;
                // The scroll offset is itemOffset plus scrollPos times mode, so mode 0 ignores
                // scrolling. Example: itemOffset 10, scrollPos 30, mode 1 and originY 100 give
                // contentY 60; index 7 gives startY 67, and marginTop 2 gives screenY 65.
                totalHeight = (short) (parentContainer.itemOffset + parentContainer.scrollPos * this.mode);
                this.contentY = (short) (this.originY - totalHeight);
                this.startX = (short) (this.originX + event);
                this.startY = (short) (this.contentY + index);
                this.screenX = (short) (this.startX - this.marginLeft);
                this.screenY = (short) (this.startY - this.marginTop);
                // Visible when the vertical centres are closer than half the summed heights, that
                // is when the spans overlap. Example: height2 20 at contentY 60 has centre 70; a
                // viewHeight of 100 at itemY 0 has centre 50; 20 < 60, so it is visible. Integer
                // division rounds each half down.
                if (this.useClip && this.parent.visible) {
                    if (this.mode == 1) {
                        this.visible = Math.abs(this.height2 / 2 + this.contentY - (parentContainer.viewHeight / 2 + parentContainer.itemY)) < (parentContainer.viewHeight + this.height2) / 2 ? shouldResize : false;
                    } else {
                        this.visible = Math.abs(this.height2 / 2 + this.contentY - (parentContainer.height2 / 2 + parentContainer.contentY)) < (parentContainer.height2 + this.height2) / 2 ? shouldResize : false;
                    }
                } else {
                    this.visible = false;
                }
                break;
            case -13:
                this.startX += event;
                this.startY += index;
                this.originX += event;
                this.originY += index;
                this.contentY += index;
                this.screenX = (short) (this.startX - this.marginLeft);
                this.screenY = (short) (this.startY - this.marginTop);
                break;
            case -4:
                // The click script runs once, at the first -4 layout, and is then dropped so later
                // layouts do not repeat it.
                if (this.soundClick != null) {
                    GameScene.netHandler.execute(this, this.soundClick, 0, this.listenerArg);
                    this.soundClick = null;
                }

                // payload is a shared short[] of at least 13 entries: 4 is the row's left x, 6 its
                // width, 12 the lowest bottom edge placed so far, 8 plus 9 the scroll offset, 10
                // and 11 offsets added for startX and startY, and 5 and 7 the view's top and
                // height.
                widthRef = (short[]) payload;
                if (this.originY > widthRef[12]) {
                    widthRef[12] = this.originY;
                }

                // Space left on the row from originX. Example: row x 0, row width 200, originX 150
                // and width2 80 leave 50; 80 does not fit and 200 > 50, so the element wraps to x
                // 0 at the lowest edge so far, and a wider one is cut to 200. At originX 0, 200 is
                // left and nothing moves.
                rightEdge = widthRef[6] + widthRef[4] - this.originX;
                if (this.width2 > rightEdge && this.mode == 1 && widthRef[6] > rightEdge) {
                    this.originX = widthRef[4];
                    this.originY = widthRef[12];
                    if (this.width2 > widthRef[6]) {
                        this.width2 = widthRef[6];
                    }
                }

                this.contentY = (short) (this.originY - (widthRef[8] + widthRef[9]));
                this.startX = (short) (this.originX + widthRef[10]);
                this.startY = (short) (this.contentY + widthRef[11]);
                if (this.useClip && this.parent.visible) {
                    this.visible = Math.abs(this.height2 / 2 + this.contentY - (widthRef[7] / 2 + widthRef[5] - widthRef[9] - widthRef[8])) < (widthRef[7] + this.height2) / 2;
                } else {
                    this.visible = false;
                }

                this.screenX = (short) (this.startX - this.marginLeft);
                this.screenY = (short) (this.startY - this.marginTop);
                this.width = (short) (this.width2 + this.marginLeft + this.marginLeft);
                this.height = (short) (this.height2 + this.marginTop + this.marginTop);
                // Raising entry 12 to this bottom edge makes a later wrap in the same pass land
                // below the tallest element placed so far.
                if (widthRef[12] < this.originY + this.height2) {
                    widthRef[12] = (short) (this.originY + this.height2);
                }

                widthRef[0] = this.originX;
                widthRef[1] = this.originY;
                widthRef[2] = this.width2;
                widthRef[3] = this.height2;
                break;
            default:
                break;
        }

    }

    /**
     * Sets visible on the element and, when state5 is nonzero, on every descendant, starting or
     * stopping each one's effect task to match. The walk is breadth first through a linked queue
     * of Node3; a container's children come from topItems (skipped for a ScrollMenu), bodyItems
     * and sideItems, each list followed through prev.
     */
    public static final void setActiveRecursive(Element2 element, boolean active) {
        if (element.state5 == 0) {
            element.visible = active;
        } else {
            Node3 current = new Node3();
            current.data = (ScrollContainer) element;
            element.visible = active;
            element.updateEffect(active);
            Node3 tail;
            if (element.type == -101) {
                ScrollMenu menu = (ScrollMenu) element;
                tail = new Node3();
                tail.data = menu.currentItem;
                current.next = tail;
            } else {
                tail = current;
            }

            for (; current != null; current = current.next) {
                if (current.data.type != -101) {
                    Element2 child = current.data.topItems;
                    while (child != null) {
                        child.visible = active;
                        child.updateEffect(active);
                        Node3 added;
                        // Nested containers are queued: a ScrollMenu (type -101) by its
                        // currentItem, types -100 and -102 by themselves; other children are only
                        // toggled, and tail stays put.
                        if (child.type == -101) {
                            ScrollMenu menu = (ScrollMenu) child;
                            added = new Node3();
                            added.data = menu.currentItem;
                            tail.next = added;
                        } else if (child.type != -100 && child.type != -102) {
                            added = tail;
                        } else {
                            added = new Node3();
                            added.data = (ScrollContainer) child;
                            tail.next = added;
                        }

                        child = (Element2) child.prev;
                        tail = added;
                    }
                }

                Element2 child = current.data.bodyItems;
                while (child != null) {
                    child.visible = active;
                    child.updateEffect(active);
                    Node3 added;
                    if (child.type == -101) {
                        ScrollMenu menu = (ScrollMenu) child;
                        added = new Node3();
                        added.data = menu.currentItem;
                        tail.next = added;
                    } else if (child.type != -100 && child.type != -102) {
                        added = tail;
                    } else {
                        added = new Node3();
                        added.data = (ScrollContainer) child;
                        tail.next = added;
                    }

                    child = (Element2) child.prev;
                    tail = added;
                }

                child = current.data.sideItems;
                while (child != null) {
                    child.visible = active;
                    child.updateEffect(active);
                    Node3 added;
                    if (child.type == -101) {
                        ScrollMenu menu = (ScrollMenu) child;
                        added = new Node3();
                        added.data = menu.currentItem;
                        tail.next = added;
                    } else if (child.type != -100 && child.type != -102) {
                        added = tail;
                    } else {
                        added = new Node3();
                        added.data = (ScrollContainer) child;
                        tail.next = added;
                    }

                    child = (Element2) child.prev;
                    tail = added;
                }
            }

        }
    }

    public static final void setActive(Element2 element, boolean active) { setActiveRecursive(element, active); }

    public final void setCaption(String text) {
        this.setCaptionAndRefresh(text, true);
    }

    public final void setCaptionAndRefresh(String text, boolean refresh) {
        this.caption = text;
        if (this.parent == null) {
            this.onEvent(0, 0, -5, 0, null);
        } else {
            // The parent's visible flag is forced true for the relayout and put back afterwards,
            // because the -4 and -14 branches hide a child whenever its parent is not visible.
            boolean wasVisible = this.parent.visible;
            this.parent.visible = true;
            if (this.parent.scrollOffset > 0) {
                this.parent.onEvent(0, 0, -5, 0, null);
            }

            this.parent.visible = wasVisible;
        }

        if (this.visible && refresh && this.parent != null) {
            ScrollContainer container = this.parent;
            short areaX = this.originX;
            short areaY = this.contentY;
            short areaWidth = this.width2;
            short areaHeight = this.height2;
            container.onLayoutChanged();
        }

    }

    @Override
    public int getLength(int keyCode) {
        return 0;
    }

    /**
     * Panel.getLength routes keys here: Integer.MAX_VALUE to handleRelease, Engine.keyCodeA to
     * handleAction, 126 or Engine.keyCodeB to handleKey, and any other code to handleHold.
     */
    protected abstract int handleRelease(int keyCode, short arg);

    protected abstract int handleHold(int keyCode, short arg);

    protected abstract int handleAction(int keyCode, short arg);

    protected abstract int handleKey(int keyCode, short arg);

    @Override
    public byte checkHit(int x, int y, byte type) {
        return 0;
    }

    /**
     * Panel.update offers the cursor to its focused child through this; a result of -1 means the
     * touch was not taken, and Panel then looks for a new child under the cursor.
     */
    protected abstract byte handleTouch(int x, int y, int cursorX, int cursorY);
}
