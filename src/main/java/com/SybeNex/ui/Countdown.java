/*
 * Shows a badge element inside a TextField: a sprite cell with a seconds caption, or a plain
 * rectangle when no sprite is loaded. The layout event (-4) places it at the shared flow cursor
 * and wraps it to a new row when needed. The same event sets the caption centring, the animation
 * period and the starting state8. Scroll and shift events then move the badge and recompute mode,
 * which marks whether it overlaps the parent's box and so whether checkHit can report a hit. The
 * tick event (-7) advances the animation frame and moves state8 to 2 once the voice is cached, and
 * a key press hands this badge to VoiceManager.enqueueDownload.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class Countdown extends Element2
{
    /**
     * Sprite sheet shared by every instance and loaded by the first constructor that finds the
     * model. While it stays null, draw shows a rectangle and the tick never animates.
     */
    public static TileMap badgeImage;
    /**
     * Column within sprite row state8 that draw shows; the tick wraps it back to 0 after the row's
     * last frame.
     */
    byte frameIndex;
    /**
     * Wall-clock creation time. The tick compares parent.frameTime with it, so the tick path
     * cannot set state8 to 2 within the first 1000.
     */
    long startTime;
    /**
     * parent.frameTime of the last frame advance, compared with effectId as the frame period.
     */
    long lastTick;
    boolean queued;
    boolean held;
    boolean cancelled;
    /**
     * Sprite row passed to drawCell and index into badgeImage.tileIds for the frame count. Layout
     * sets it to 0 or 2 depending on the voice cache, and only the setters choose 1 or 3.
     */
    byte state8;

    long targetId;
    int voiceType;
    int voiceSlot;
    short screenX3;  // X position the badge is drawn at
    TextField parent;
    int durationMillis;
    boolean triggered;
    int textColor;
    /**
     * These are fallback sizes used when no sprite is loaded. Engine.sizeIndex must stay within
     * 0..6.
     */
    public static final short frameWidths[] = {
            140, 120, 210, 210, 280, 210, 280
    };
    public static final short frameHeights[] = {
            42, 29, 61, 61, 84, 61, 84
    };

    public Countdown(TextField tf, long targetId, int voiceType, int voiceSlot, int durationMs)
    {
        type = 4;
        listenerArg = 0;
        held = false;
        cancelled = false;
        state8 = 0;
        startTime = System.currentTimeMillis();
        // The model is requested only while the shared sprite is still null.
        if(badgeImage == null && ObjLoader.requestModel((short)67) != null)
            badgeImage = (TileMap)ObjLoader.requestModel((short)67).value;
        triggered = false;
        durationMillis = durationMs;
        // Whole seconds, rounded down but never below 1: 2500 gives 2 and 400 gives 1, each
        // followed by a double-quote mark.
        int seconds = durationMs / 1000;
        if(seconds == 0)
            seconds = 1;
        caption = (new StringBuilder(String.valueOf(String.valueOf(seconds)))).append("\"").toString();
        textColor = 0xffd038ec;
        this.targetId = targetId;
        this.voiceType = voiceType;
        this.voiceSlot = voiceSlot;
        if(badgeImage != null)
        {
            width2 = badgeImage.width;
            height2 = badgeImage.height;
        } else
        {
            width2 = frameWidths[Engine.sizeIndex];
            height2 = frameHeights[Engine.sizeIndex];
        }
        mode = 0;
        parent = tf;
        frameIndex = 0;
    }

    @Override
    public final int getLength(int i)
    {
        return 0;
    }

    @Override
    public final byte checkHit(int touchX, int touchY, byte mode)
    {
        // mode 0 (hidden or released) reports 0, no hit test at all, rather than -1 for a miss.
        if(this.mode == 0)
            return 0;
        // startY serves as the left edge and startX as the top edge of the hit box. For example,
        // startY 10 with width2 140 accepts touchX from 10 to 150.
        return (byte) (startY <= touchX && startY + width2 >= touchX && startX <= touchY && startX + height2 >= touchY ? 1 : -1);
    }

    @Override
    public final boolean draw(Canvas g, Paint ts, int arg)
    {
        if(badgeImage == null)
        {
            // Right and bottom are width2-1 and height2-1, so the rectangle covers exactly width2
            // by height2 pixels, with no caption.
            ts.setColor(0xffff000f);
            g.drawRect(screenX3, contentY, screenX3 + width2 - 1, contentY + height2 - 1, ts);
        } else
        {
            badgeImage.drawCell(screenX3, contentY, state8, (byte) 0, frameIndex, g);
            ts.setColor(textColor);
            // textOffsetX and textOffsetY come from the layout event and centre the caption in the
            // badge.
            g.drawText(caption, screenX3 + textOffsetX, textOffsetY + contentY - Engine.fontAscent, ts);
        }
        return true;
    }

    @Override
    protected final void onEvent(int param, int offset, int eventCode, int scroll, Object obj)
    {
        switch(eventCode)
        {
        // -18 shifts the badge and its hit box vertically by offset.
        case -18: 
            contentY += offset;
            originY += offset;
            startX += offset;
            break;

        // -17 shifts originX and the hit box by param; screenX3 keeps its value until the next -16
        // recomputes it.
        case -17: 
            originX += param;
            startY += param;
            break;

        // Horizontal scroll. mode becomes 1 only when the box overlaps the parent on both axes,
        // where overlap on an axis means the centre distance is below half the summed sizes. For
        // example, width 100 at x 0 (centre 50) against a parent 200 wide at originX 120 (centre
        // 220) gives 170 ≥ 150, so mode is 0.
        case -16: 
            screenX3 = (short)(originX - scroll);
            startY = (short)(originX + param);
            mode = (byte) (Math.abs(width2 / 2 + screenX3 - (parent.width2 / 2 + parent.originX)) < (parent.width2 + width2) / 2 ? 1 : 0);
            if(mode == 1)
                mode = (byte) (Math.abs(height2 / 2 + contentY - (parent.height2 / 2 + parent.contentY)) >= (parent.height2 + height2) / 2 ? 0 : 1);
            break;

        // Vertical scroll; the same two-axis overlap test as -16, with the vertical axis checked
        // first.
        case -15: 
            contentY = (short)(originY - scroll);
            startX = (short)(originY + offset);
            mode = (byte) (Math.abs(height2 / 2 + contentY - (parent.height2 / 2 + parent.contentY)) < (parent.height2 + height2) / 2 ? 1 : 0);
            if(mode == 1)
                mode = (byte) (Math.abs(width2 / 2 + screenX3 - (parent.width2 / 2 + parent.originX)) >= (parent.width2 + width2) / 2 ? 0 : 1);
            break;

        case -14: 
            contentY = (short)(originY - scroll);
            startY = (short)(originX + param);
            startX = (short)(contentY + offset);
            mode = (byte) (Math.abs(width2 / 2 + screenX3 - (parent.width2 / 2 + parent.originX)) < (parent.width2 + width2) / 2 ? 1 : 0);
            if(mode == 1)
                mode = (byte) (Math.abs(height2 / 2 + contentY - (parent.height2 / 2 + parent.contentY)) >= (parent.height2 + height2) / 2 ? 0 : 1);
            break;

        case -13: 
            super.onEvent(param, offset, eventCode, scroll, obj);
            break;

        // Runs only while visible, with a sprite and a visible parent. With tileIds[state8] equal
        // to 4, the frames go 0, 1, 2, 3, 0. Writing 1 into obj[0] tells the caller that a frame
        // changed.
        case -7: 
            if(mode != 0 && badgeImage != null && parent.visible)
            {
                if(parent.frameTime - lastTick >= effectId)
                {
                    lastTick = parent.frameTime;
                    if(badgeImage.tileIds[state8] - 1 == frameIndex)
                        frameIndex = 0;
                    else
                        frameIndex++;
                    ((byte[])obj)[0] = 1;
                }
                if(state8 == 0)
                    if(parent.frameTime - startTime >= 1000L && VoiceManager.isCached(voiceType, targetId))
                        state8 = 2;
            }
            break;

        // data is the shared flow cursor. data[0] and data[1] are the next position, data[4] the
        // row's left edge, data[6] the row width, data[12] the lowest bottom so far and data[13]
        // the rightmost edge so far.
        case -4: 
            short data[] = (short[])obj;
            originX = data[0];
            originY = data[1];
            // Room left on the row. With data[4] 10, data[6] 300 and originX 250 the room is 60,
            // so a 140-wide badge moves to x 10 at y data[12], and its width is clamped to the row
            // width.
            int containerRight = data[6] + data[4] - originX;
            if(width2 > containerRight && data[6] > containerRight)
            {
                originX = data[4];
                originY = data[12];
                if(width2 > data[6])
                    width2 = data[6];
            }
            contentY = (short)(originY - (data[9] + data[9]));
            screenX3 = originX;
            startY = (short)(originX + data[10]);
            startX = (short)(contentY + data[11]);
            // The first visibility test is vertical against data[5] and data[7], not against
            // parent.contentY.
            mode = (byte) (Math.abs(height2 / 2 + contentY - (data[7] / 2 + data[5])) < (data[7] + height2) / 2 ? 1 : 0);
            if(mode == 1)
                mode = (byte) (Math.abs(width2 / 2 + screenX3 - (parent.width2 / 2 + parent.originX)) < (parent.width2 + width2) / 2 ? 1 : 0);
            // Extend the flow's bottom and right extents to cover this badge, then put the cursor
            // 2 pixels past its right edge on the same row.
            if(data[12] < originY + height2)
                data[12] = (short)(originY + height2);
            if(data[13] < originX + width2)
                data[13] = (short)(originX + width2);
            data[0] = (short)(originX + width2 + 2);
            data[1] = originY;
            data[2] = width2;
            data[3] = height2;
            // Animates only if zoneA is positive and the current row has more than one frame. The
            // frame period is zoneA*50, so zoneA 3 gives 150. One ticker at 100 is scheduled per
            // parent and reused while effectHandle is set.
            if(badgeImage != null && badgeImage.zoneA > 0 && badgeImage.tileIds[state8] > 1)
            {
                effectId = (short)(badgeImage.zoneA * 50);
                if(parent.effectHandle == null)
                    parent.effectHandle = GameScene.ticker1.schedule(parent, (short)100);
            }
            // Centres the caption: a width of 140 with text 40 wide gives an offset of 50.
            textOffsetX = (int)((width2 - Engine.textPaint.measureText(caption)) / 2.0F);
            textOffsetY = (height2 - Engine.lineHeight) / 2;
            if(VoiceManager.isCached(voiceType, targetId))
            {
                state8 = 2;
                break;
            }
            state8 = 0;
            break;
        }
    }

    @Override
    public final String toString()
    {
        return "";
    }

    @Override
    public final void release()
    {
        // mode 0 hides the badge and turns off hit testing until the next layout or scroll
        // recomputes it.
        releaseFlag = 1;
        mode = 0;
    }

    @Override
    protected final byte update()
    {
        // Press feedback: held is set here and cleared in reset, each time asking the grandparent
        // to relayout.
        held = true;
        parent.parent.onLayoutChanged();
        return 0;
    }

    @Override
    protected final void reset()
    {
        held = false;
        parent.parent.onLayoutChanged();
    }

    @Override
    protected final byte handleTouch(int touchX, int touchY, int origX, int origY)
    {
        return 0;
    }

    @Override
    protected final int handleKey(int key, short modflags)
    {
        triggered = true;
        VoiceManager.instance.enqueueDownload(this);
        // The 2-pixel shift is undone before returning, so after the call the badge is where it
        // was.
        screenX3 += 2;
        contentY += 2;
        Engine.playFeedback(150);
        screenX3 -= 2;
        contentY -= 2;
        return 0;
    }

    @Override
    protected final int handleRelease(int key, short arg)
    {
        return 0;
    }

    @Override
    protected final int handleHold(int key, short arg)
    {
        return 0;
    }

    @Override
    protected final int handleAction(int key, short modflags)
    {
        return 0;
    }

    int textOffsetX;
    int textOffsetY;
    /**
     * Each state setter restarts the animation at frame 0 of the new row; setStateActive and
     * setStateRunning both select row 2.
     */
    public final void setStateIdle()
    {
        frameIndex = 0;
        state8 = 0;
    }

    public final void setStateActive()
    {
        frameIndex = 0;
        state8 = 2;
    }

    public final void setStateReady()
    {
        frameIndex = 0;
        state8 = 1;
    }

    public final void setStateRunning()
    {
        frameIndex = 0;
        state8 = 2;
    }

    public final void setStateDone()
    {
        frameIndex = 0;
        state8 = 3;
    }

}
