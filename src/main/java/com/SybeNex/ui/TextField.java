package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.SybeNex.downjoy.MainActivity;

/**
 * Type -58: an editable text box that is also a rich-text flow of runs (MultiLineText 0,
 * ObstacleSprite 1, TextLabel2 2, StaticSprite 3 = line break, Countdown 4), used for input boxes
 * and chat logs. caption is the text; valueView is the MultiLineText run that shows it.
 * Constructor: the 16 Element2 header values (host ... tag, as in Element2's constructor), then
 * textColor, backgroundColor, strokeColor (0 = none), displayMode (3 = password), inputType (passed
 * to MainActivity.showInputBox), hintText (may be null) and content (may be null: rich text runs,
 * each record [byte kind 0-3][short id][short length][length bytes], read by the runs' byte[]
 * constructors; without content the box shows caption).
 * Runs form a list from itemHead (oldest) through prev to itemTail (newest); next points back.
 * Like TextLabel, startY is the horizontal and startX the vertical hit origin.
 */
public final class TextField extends Element2 {
    static final byte INSET = 2;

    Element2 itemHead;
    Element2 itemTail;
    Element2 valueView;
    /**
     * The run that was last pressed or focused.
     */
    Element2 owner;
    int textColor;
    int backgroundColor;
    int strokeColor;
    byte displayMode;
    int inputType;
    String hintText;
    short cursorPos;
    boolean editing;
    long frameTime;
    int lineCount;
    short lineTop;
    short scrollOffset;
    /**
     * Largest height the chat float shows; 0 takes the box height at the next layout.
     */
    short scrollTop;
    short contentHeight;

    public TextField(BattleCallback host, byte[] eventData, short optionFlags, short marginLeft, short marginTop,
            byte styleFlags, int baseX, int baseY, int baseWidth, int baseHeight, short listenerArg, int flags,
            String caption, ScrollContainer parent, byte layoutMode, Object tag, int textColor, int backgroundColor,
            int strokeColor, byte displayMode, int inputType, String hintText, byte[] content) {
        super(host, eventData, optionFlags, marginLeft, marginTop, styleFlags, baseX, baseY, baseWidth, baseHeight,
                listenerArg, flags, caption, parent, layoutMode, tag);
        this.type = -58;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.strokeColor = strokeColor;
        this.displayMode = displayMode;
        this.inputType = inputType;
        this.hintText = hintText;
        if (this.caption == null) {
            this.caption = "";
        }
        this.cursorPos = (short) this.caption.length();
        if (content == null) {
            this.rebuildText();
        } else {
            for (int pos = 0; pos + 5 <= content.length; ) {
                byte kind = content[pos];
                short id = GameConnection.readShort(content, pos + 1);
                int length = GameConnection.readShort(content, pos + 3);
                pos += 5;
                switch (kind) {
                    case 0:
                        this.append(new MultiLineText(id, content, pos, length, this));
                        break;
                    case 1:
                        this.append(new ObstacleSprite(id, content, pos, length, this));
                        break;
                    case 2:
                        this.append(new TextLabel2(id, content, pos, length, this));
                        break;
                    default:
                        this.append(new StaticSprite());
                        break;
                }
                pos += length;
            }
        }
    }

    private void append(Element2 run) {
        if (this.itemHead == null) {
            this.itemHead = run;
        } else {
            this.itemTail.prev = run;
            run.next = this.itemTail;
        }
        this.itemTail = run;
    }

    private void releaseRuns() {
        for (Element2 run = this.itemHead; run != null; run = (Element2) run.prev) {
            run.release();
        }
        this.itemHead = this.itemTail = this.valueView = this.owner = null;
    }

    /**
     * Replaces the runs with one MultiLineText showing caption (masked in displayMode 3).
     */
    private void rebuildText() {
        this.releaseRuns();
        this.valueView = new MultiLineText(this.caption, this);
        this.append(this.valueView);
    }

    private void repaint() {
        if (this.parent != null && this.visible) {
            this.parent.onLayoutChanged();
        }
    }

    /**
     * Places every run: -16 sets its drawn x and horizontal hit origin, -14 applies scrollOffset
     * and decides whether it shows (mode 1).
     */
    private void placeRuns() {
        short hitX = (short) (this.startY - this.originX);
        short hitY = (short) (this.startX - this.contentY);
        for (Element2 run = this.itemHead; run != null; run = (Element2) run.prev) {
            run.onEvent(hitX, hitY, -16, 0, null);
            run.onEvent(hitX, hitY, -14, this.scrollOffset, null);
        }
    }

    /**
     * Flows the runs into the box, row by row from its top left corner, and measures
     * contentHeight. A caption changed directly is shown first. A chat box is laid out from the
     * input thread and the session thread (a line that arrives) and drawn meanwhile, so a layout
     * and a draw hold the box in turn: two layouts at once mixed their runs' line arrays.
     */
    final synchronized void layout() {
        if (this.caption == null) {
            this.caption = "";
        }
        if (this.valueView != null && !this.caption.equals(this.valueView.toString())) {
            this.rebuildText();
        }
        if (this.width2 <= 2 * INSET) {
            // not laid out by its container yet
            return;
        }
        this.lineTop = this.contentY;
        short left = (short) (this.originX + INSET);
        short top = (short) (this.contentY + INSET);
        short[] bounds = {left, top, 0, 0, left, this.contentY, (short) (this.width2 - 2 * INSET), this.height2, 0, 0,
                (short) (this.startY - this.originX), (short) (this.startX - this.contentY), top, left};
        for (Element2 run = this.itemHead; run != null; run = (Element2) run.prev) {
            run.onEvent(0, 0, -4, 0, bounds);
        }
        this.contentHeight = (short) (bounds[12] - this.contentY + INSET);
        if (this.scrollTop == 0) {
            this.scrollTop = this.height2;
        }
        this.clampScroll();
        this.placeRuns();
    }

    private void clampScroll() {
        if (this.scrollOffset > this.contentHeight - this.height2) {
            this.scrollOffset = (short) (this.contentHeight - this.height2);
        }
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    /**
     * Sets the text and rebuilds the text view; refresh also lays it out and redraws.
     */
    public final void setText(String text, boolean refresh) {
        this.caption = text;
        this.cursorPos = (short) text.length();
        this.rebuildText();
        this.layout();
        if (refresh) {
            this.repaint();
        }
    }

    public final void setValue(String text, boolean refresh) {
        this.setText(text, refresh);
    }

    public final void setLabel(String text, boolean refresh) {
        this.setText(text, refresh);
    }

    /**
     * Sets the text in the given colour without a layout; updateText() lays it out.
     */
    public final void setText(String text, int color) {
        this.caption = text;
        this.textColor = color;
        this.cursorPos = (short) text.length();
        this.rebuildText();
    }

    public final void updateText() {
        this.layout();
        this.repaint();
    }

    public final void updateText(String text) {
        this.setText(text, true);
    }

    /**
     * The system input box closed with text: it becomes the field's text, and the field hears that
     * its text changed (-3).
     */
    public final void inputDone(String text) {
        this.setText(text, true);
        this.onEvent(0, 0, -3, 0, null);
        this.setEditing(false);
    }

    public final void setEditing(boolean editing) {
        this.editing = editing;
        this.repaint();
    }

    /**
     * Opens the system input box on this field.
     */
    public final void openInput() {
        this.editing = true;
        MainActivity.instance.showInputBox(this, this.caption, this.inputType);
    }

    public final void setTitle(String title) {
        this.hintText = title;
        this.repaint();
    }

    public final void setColors(int background, int text) {
        this.backgroundColor = background;
        this.textColor = text;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        this.updateEffect(visible);
    }

    public final void addLine(String text, int color) {
        this.append(new MultiLineText(color, text, this));
    }

    public final void appendText(String text, int color) {
        this.addLine(text, color);
    }

    public final TextLabel2 addLink(String text, int color) {
        TextLabel2 link = new TextLabel2(text, this);
        link.textColor = color;
        this.append(link);
        return link;
    }

    public final ObstacleSprite addIcon(short id, byte frame, short width, short height) {
        ObstacleSprite icon = new ObstacleSprite(id, frame, width, height, this);
        this.append(icon);
        return icon;
    }

    public final Countdown addCountdown(long targetId, int voiceType, int voiceSlot, int durationMs) {
        Countdown badge = new Countdown(this, targetId, voiceType, voiceSlot, durationMs);
        this.append(badge);
        return badge;
    }

    /**
     * Ends a message with a line break; a shown box lays out and scrolls to it.
     */
    public final void finishLayout() {
        this.append(new StaticSprite());
        this.lineCount++;
        if (this.visible) {
            this.layout();
            this.resetScroll();
        }
    }

    public final void flush() {
        this.layout();
        this.resetScroll();
    }

    public final void clearEntries() {
        this.releaseRuns();
        this.lineCount = 0;
        this.contentHeight = 0;
        this.scrollOffset = 0;
    }

    public final void applyScroll() {
        this.clampScroll();
        this.placeRuns();
        this.repaint();
    }

    /**
     * Scrolls to the newest runs.
     */
    public final void resetScroll() {
        this.scrollOffset = (short) (this.contentHeight - this.height2);
        this.applyScroll();
    }

    /**
     * x and y are the offsets from drawing to touch coordinates, as a container's animX/animY.
     */
    public final void setOrigin(short x, short y) {
        this.startY = (short) (this.originX + x);
        this.startX = (short) (this.contentY + y);
        this.screenX = (short) (this.startY - this.marginLeft);
        this.screenY = (short) (this.startX - this.marginTop);
        this.layout();
    }

    private Element2 runAt(int x, int y) {
        for (Element2 run = this.itemHead; run != null; run = (Element2) run.prev) {
            if (run.type != 0 && run.type != 3 && run.checkHit(x, y, (byte) 0) == 1) {
                return run;
            }
        }
        return null;
    }

    @Override
    protected final void onEvent(int dx, int dy, int event, int arg, Object data) {
        short hitX = this.startX;
        short hitY = this.startY;
        short oldY = this.contentY;
        switch (event) {
            case -3:
                // the text changed
                this.layout();
                this.repaint();
                if (this.soundFocus != null) {
                    GameScene.netHandler.execute(this, this.soundFocus, -1, this.listenerArg);
                } else if (this.host != null) {
                    this.host.getCritChance(this, this.listenerArg);
                }
                break;
            case -4:
                super.onEvent(dx, dy, event, arg, data);
                hitX = this.startX;
                this.startX = this.startY;
                this.startY = hitX;
                this.layout();
                break;
            case -5:
                this.layout();
                this.repaint();
                break;
            case -7:
                this.frameTime = System.currentTimeMillis();
                byte[] changed = new byte[1];
                for (Element2 run = this.itemHead; run != null; run = (Element2) run.prev) {
                    run.onEvent(0, 0, -7, 0, changed);
                }
                if (changed[0] == 1) {
                    this.repaint();
                }
                break;
            case -11:
                // drag: a positive dy moves the content down
                short before = this.scrollOffset;
                this.scrollOffset -= dy;
                this.clampScroll();
                if (this.scrollOffset != before) {
                    this.placeRuns();
                    this.repaint();
                }
                break;
            case -13:
            case -14:
                super.onEvent(dx, dy, event, arg, data);
                if (event == -13) {
                    this.startY = (short) (hitY + dx);
                    this.startX = (short) (hitX + dy);
                    this.screenX = (short) (this.startY - this.marginLeft);
                    this.screenY = (short) (this.startX - this.marginTop);
                } else {
                    hitX = this.startX;
                    this.startX = this.startY;
                    this.startY = hitX;
                }
                for (Element2 run = this.itemHead; run != null; run = (Element2) run.prev) {
                    run.onEvent(0, this.contentY - oldY, -18, 0, null);
                    run.onEvent(event == -13 ? dx : 0, 0, -17, 0, null);
                }
                this.lineTop = this.contentY;
                this.placeRuns();
                break;
            default:
                break;
        }
    }

    @Override
    public final synchronized boolean draw(Canvas canvas, Paint paint, int arg) {
        paint.setStyle(Paint.Style.FILL);
        if (this.backgroundColor != 0) {
            paint.setColor(this.backgroundColor);
            canvas.drawRect(this.originX, this.contentY, this.originX + this.width2, this.contentY + this.height2, paint);
        }
        if (this.strokeColor != 0) {
            paint.setColor(this.strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(this.originX, this.contentY, this.originX + this.width2 - 1, this.contentY + this.height2 - 1, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.save();
        canvas.clipRect(this.originX, this.contentY, this.originX + this.width2, this.contentY + this.height2);
        if (this.caption.length() == 0 && this.hintText != null && this.valueView != null && !this.editing) {
            paint.setColor(0xFF808080);
            canvas.drawText(this.hintText, this.originX + INSET, this.contentY + INSET - Engine.fontAscent, paint);
        } else {
            for (Element2 run = this.itemHead; run != null; run = (Element2) run.prev) {
                if (run.mode == 1) {
                    run.draw(canvas, paint, arg);
                }
            }
        }
        if (this.editing && this.valueView instanceof MultiLineText) {
            // the caret stands after cursorPos characters of the wrapped text
            MultiLineText view = (MultiLineText) this.valueView;
            int rest = this.cursorPos;
            for (int i = 0; i < view.lineCount; i++) {
                if (rest <= view.lines[i].length() || i == view.lineCount - 1) {
                    String before = view.lines[i].substring(0, Math.min(rest, view.lines[i].length()));
                    float x = view.textX + view.lineOffsets[i] + Engine.textPaint.measureText(before);
                    int y = view.contentY + view.lineX[i];
                    paint.setColor(this.textColor);
                    canvas.drawLine(x, y, x, y + Engine.lineHeight, paint);
                    break;
                }
                rest -= view.lines[i].length();
            }
        }
        canvas.restore();
        return true;
    }

    /**
     * Focus: the run under the pointer is highlighted.
     */
    @Override
    protected final byte update() {
        Element2 run = this.runAt(Engine.cursor.cursorX, Engine.cursor.cursorY);
        if (run != null) {
            this.owner = run;
            run.update();
        }
        if (this.soundOn != null) {
            GameScene.netHandler.execute(this, this.soundOn, 0, this.listenerArg);
        } else if (this.listenerArg != 0 && this.host != null) {
            this.host.getSpeed(this, this.listenerArg);
        }
        return 1;
    }

    /**
     * Focus lost: the highlight goes, owner stays for the scripts that read it.
     */
    @Override
    protected final void reset() {
        if (this.owner != null) {
            this.owner.reset();
        }
        if (this.visible && this.soundOff != null) {
            GameScene.netHandler.execute(this, this.soundOff, 0, this.listenerArg);
        }
    }

    @Override
    protected final byte handleTouch(int dx, int dy, int touchX, int touchY) {
        if (this.screenX <= touchX && this.screenX + this.width >= touchX && this.screenY <= touchY && this.screenY + this.height >= touchY) {
            Element2 run = this.runAt(touchX, touchY);
            if (run != null && run != this.owner) {
                if (this.owner != null) {
                    this.owner.reset();
                }
                this.owner = run;
                run.update();
                return 1;
            }
            return 100;
        }
        this.reset();
        return -1;
    }

    /**
     * A tap goes to the pressed run; on the box itself it runs dataA (which may open the input
     * box) or tells the host.
     */
    @Override
    protected final int handleKey(int keyCode, short arg) {
        if (this.owner != null && this.owner.checkHit(Engine.cursor.cursorX, Engine.cursor.cursorY, (byte) 0) == 1) {
            return this.owner.handleKey(keyCode, arg);
        }
        if (this.dataA != null) {
            return GameScene.netHandler.execute(this, this.dataA, keyCode, arg);
        }
        if (this.listenerArg != 0 && this.host != null) {
            this.host.getStatValue(this, this.listenerArg);
        }
        return 0;
    }

    @Override
    protected final int handleRelease(int keyCode, short arg) {
        if (this.owner != null && this.owner.checkHit(Engine.cursor.cursorX, Engine.cursor.cursorY, (byte) 0) == 1) {
            return this.owner.handleRelease(keyCode, arg);
        }
        if (this.soundScroll != null) {
            return GameScene.netHandler.execute(this, this.soundScroll, keyCode, arg);
        }
        if (this.listenerArg != 0 && this.host != null) {
            this.host.getTeamId(this);
        }
        return 0;
    }

    @Override
    protected final int handleHold(int keyCode, short arg) {
        return this.dataC != null ? GameScene.netHandler.execute(this, this.dataC, keyCode, arg) : 0;
    }

    @Override
    protected final int handleAction(int keyCode, short arg) {
        return this.dataB != null ? GameScene.netHandler.execute(this, this.dataB, keyCode, arg) : 0;
    }

    @Override
    public final void release() {
        this.releaseFlag = 1;
        this.visible = false;
        for (Element2 run = this.itemHead; run != null; run = (Element2) run.prev) {
            run.release();
        }
    }
}
