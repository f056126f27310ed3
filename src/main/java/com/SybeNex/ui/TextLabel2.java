/*
 * Draws a single-line underlined caption inside a TextField and forwards key presses on it. Layout
 * (-4) places it at the shared flow cursor like the sibling elements and wraps it to a new row
 * when it does not fit. Scroll events then move screenX2 and recompute mode, which gates hit
 * testing. A press either passes the trailing bytes kept by the packed constructor to
 * GameScene.netHandler or, with a nonzero listenerArg, calls the parent's host. update and reset
 * toggle the highlight colour and relayout.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TextLabel2 extends Element2
{
    int textColor;
    boolean highlighted;
    TextField parent;
    short screenX2;  // X position the label is drawn at
    /**
     * Bytes that follow the caption in packed data; when present, handleKey sends them to
     * netHandler instead of calling the host.
     */
    byte[] extraData;

    public TextLabel2(String text, TextField textfield)
    {
        textColor = 0xffff6347;
        type = 2;
        caption = text;
        width2 = (short)(int)Engine.textPaint.measureText(caption);
        extraData = null;
        parent = textfield;
        height2 = Engine.lineHeight;
        listenerArg = 0;
        mode = 0;
    }

    /**
     * The code reads the caption as 2 length bytes followed by 2 bytes per character. With length
     * 20 and a 5-character caption, offset2 is 12, and 8 bytes from offset+12 become extraData.
     */
    public TextLabel2(short listenerArg, byte[] data, int offset, int length, TextField textfield)
    {
        textColor = 0xffff6347;
        type = 2;
        caption = GameConnection.readUnicodeString(data, offset);
        width2 = (short)(int)Engine.textPaint.measureText(caption);
        // extra data starts after the encoded caption
        int dataStart = offset + 2;
        int offset2;
        if(caption != null)
        {
            int textBytes = caption.length() * 2;
            dataStart += textBytes;
            offset2 = textBytes + 2;
        } else
            offset2 = 0;
        // If no bytes remain after the caption, extraData stays null and key presses go to the
        // host path.
        if(length - offset2 > 0)
        {
            extraData = new byte[length - offset2];
            System.arraycopy(data, dataStart, extraData, 0, extraData.length);
        }
        parent = textfield;
        height2 = Engine.lineHeight;
        this.listenerArg = listenerArg;
        mode = 0;
        highlighted = false;
    }

    @Override
    public final int getLength(int i)
    {
        return 0;
    }

    @Override
    public final byte checkHit(int touchX, int touchY, byte mode)
    {
        // mode 0 reports no hit test (0); otherwise 1 inside the box and -1 outside, with startY
        // as the left edge and startX as the top.
        if(this.mode == 0)
            return 0;
        return (byte) (startY <= touchX && startY + width2 >= touchX && startX <= touchY && startX + height2 >= touchY ? 1 : -1);
    }

    @Override
    public final boolean draw(Canvas g, Paint ts, int arg)
    {
        // While highlighted, the colour 0xffff6347 is forced whatever textColor holds.
        if(highlighted)
            ts.setColor(0xffff6347);
        else
            ts.setColor(textColor);
        ts.setStyle(Paint.Style.FILL);
        g.drawText(caption, screenX2, contentY - Engine.fontAscent, ts);
        // The line runs along the box's bottom pixel row for width2, which underlines the caption.
        int strikeY = contentY + height2 - 1;
        g.drawLine(screenX2, strikeY, screenX2 + width2, strikeY, ts);
        return true;
    }

    @Override
    protected final void onEvent(int param, int offset, int eventCode, int scroll, Object obj)
    {
        switch(eventCode)
        {
        case -18: 
            contentY += offset;
            originY += offset;
            startX += offset;
            break;

        case -17: 
            // Unlike in Countdown, the drawn x moves with the shift here.
            screenX2 += param;
            originX += param;
            startY += param;
            break;

        // -16, -15 and -14 recompute positions and set mode to 1 only when the box overlaps the
        // parent on both axes, with centre distance below half the summed sizes.
        case -16: 
            screenX2 = (short)(originX - scroll);
            startY = (short)(originX + param);
            mode = (byte) (Math.abs(width2 / 2 + screenX2 - (parent.width2 / 2 + parent.originX)) < (parent.width2 + width2) / 2 ? 1 : 0);
            if(mode == 1)
                mode = (byte) (Math.abs(height2 / 2 + contentY - (parent.height2 / 2 + parent.contentY)) >= (parent.height2 + height2) / 2 ? 0 : 1);
            break;

        case -15: 
            contentY = (short)(originY - scroll);
            startX = (short)(originY + offset);
            mode = (byte) (Math.abs(height2 / 2 + contentY - (parent.height2 / 2 + parent.contentY)) < (parent.height2 + height2) / 2 ? 1 : 0);
            if(mode == 1)
                mode = (byte) (Math.abs(width2 / 2 + screenX2 - (parent.width2 / 2 + parent.originX)) >= (parent.width2 + width2) / 2 ? 0 : 1);
            break;

        case -14: 
            contentY = (short)(originY - scroll);
            startY = (short)(originX + param);
            startX = (short)(contentY + offset);
            mode = (byte) (Math.abs(width2 / 2 + screenX2 - (parent.width2 / 2 + parent.originX)) < (parent.width2 + width2) / 2 ? 1 : 0);
            if(mode == 1)
                mode = (byte) (Math.abs(height2 / 2 + contentY - (parent.height2 / 2 + parent.contentY)) >= (parent.height2 + height2) / 2 ? 0 : 1);
            break;

        case -13: 
            super.onEvent(param, offset, eventCode, scroll, obj);
            break;

        case -4: 
            short data[] = (short[])obj;
            originX = data[0];
            originY = data[1];
            // Room left on the row. If the label is wider than that room and the full row is wider
            // still, it moves to the row's left edge at data[12], clamped to the row width.
            int containerRight1 = data[6] + data[4] - originX;
            if(width2 > containerRight1 && data[6] > containerRight1)
            {
                originX = data[4];
                originY = data[12];
                if(width2 > data[6])
                    width2 = data[6];
            }
            contentY = (short)(originY - (data[9] + data[9]));
            screenX2 = originX;
            startY = (short)(originX + data[10]);
            startX = (short)(contentY + data[11]);
            mode = (byte) (Math.abs(height2 / 2 + contentY - (data[7] / 2 + data[5])) < (data[7] + height2) / 2 ? 1 : 0);
            if(mode == 1)
                mode = (byte) (Math.abs(width2 / 2 + screenX2 - (parent.width2 / 2 + parent.originX)) < (parent.width2 + width2) / 2 ? 1 : 0);
            // Extend the flow's bottom and right extents, then put the cursor 2 pixels past the
            // label on the same row.
            if(data[12] < originY + height2)
                data[12] = (short)(originY + height2);
            if(data[13] < originX + width2)
                data[13] = (short)(originX + width2);
            data[0] = (short)(originX + width2 + 2);
            data[1] = originY;
            data[2] = width2;
            data[3] = height2;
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
        releaseFlag = 1;
        mode = 0;
    }

    @Override
    protected final byte update()
    {
        // Press feedback: highlighted is set here and cleared in reset, each time asking the
        // grandparent to relayout.
        highlighted = true;
        parent.parent.onLayoutChanged();
        return 0;
    }

    @Override
    protected final void reset()
    {
        highlighted = false;
        parent.parent.onLayoutChanged();
    }

    @Override
    protected final byte handleTouch(int touchX, int touchY, int origX, int origY)
    {
        return 0;
    }

    @Override
    protected final int handleKey(int key, short arg)
    {
        // extraData takes precedence and its result is returned. The host call's result is not
        // used, and 0 is returned.
        if(extraData != null)
            return GameScene.netHandler.execute(parent, extraData, key, parent.listenerArg);
        if(listenerArg != 0 && parent.host != null)
            parent.host.getStatValue(this, listenerArg);
        return 0;
    }

    @Override
    protected final int handleRelease(int key, short arg)
    {
        // The host is notified on release only for labels with a nonzero listenerArg.
        if(listenerArg != 0 && parent.host != null)
            parent.host.getTeamId(this);
        return 0;
    }

    @Override
    protected final int handleHold(int key, short arg)
    {
        return 0;
    }

    @Override
    protected final int handleAction(int key, short arg)
    {
        return 0;
    }
}
