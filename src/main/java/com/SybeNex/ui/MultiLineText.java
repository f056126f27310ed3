/*
 * Holds a text run inside a TextField and wraps it into lines when the layout event (-4) arrives.
 * Layout reads and advances the same shared short[] flow cursor as the sibling elements, so the
 * first line continues the current row and later lines start at the row's left edge, each below
 * the lowest element placed so far. draw paints each stored line at its stored offsets. Scroll
 * events move textX and contentY and recompute mode, the visibility flag. In display mode 3 the
 * caption is masked with '*' while text keeps the real string for toString.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class MultiLineText extends Element2
{
    int textColor;
    short[] lineX;   // vertical offset of each line
    TextField parent;
    String[] lines;  // array of wrapped lines
    byte lineCount;
    String text;
    byte lineCapacity;  // capacity of lines/lineX/lineOffsets arrays
    short textX;

    short[] lineOffsets;

    /**
     * Keeps text and caption identical and never masks them, whatever the parent's displayMode.
     */
    public MultiLineText(int textColor, String text, TextField textfield)
    {
        type = 0;
        listenerArg = 0;
        mode = 0;
        this.textColor = textColor;
        parent = textfield;
        this.text = text;
        caption = this.text;
    }

    public MultiLineText(String text, TextField textfield)
    {
        type = 0;
        this.text = text;
        parent = textfield;
        textColor = parent.textColor;
        // Masked mode: the caption has one '*' per character and text keeps the real string.
        if(parent.displayMode == 3)
        {
            char[] chars = new char[this.text.length()];
            for(int j = 0; j < chars.length; j++)
                chars[j] = '*';

            caption = new String(chars);
        } else
        {
            caption = this.text;
            // Clearing text makes toString fall back to caption.
            this.text = null;
        }
    }

    public MultiLineText(short listenerArg, byte[] textData, int textLength_Packed, int textLength, TextField textfield)
    {
        type = 0;
        this.listenerArg = listenerArg;
        mode = 0;
        // Packed form: a 3-byte colour at textLength_Packed, then the string over the remaining
        // textLength-3 bytes; textLength 13 leaves 10 bytes of text.
        textColor = GameConnection.readInt24(textData, textLength_Packed);
        parent = textfield;
        text = GameConnection.decodeUnicode(textData, textLength_Packed + 3, textLength - 3);
        if(parent.displayMode == 3)
        {
            char[] chars = new char[text.length()];
            for(int j = 0; j < chars.length; j++)
                chars[j] = '*';

            caption = new String(chars);
        } else
        {
            caption = text;
            text = null;
        }
    }

    @Override
    public final int getLength(int i)
    {
        return 0;
    }

    @Override
    public final byte checkHit(int touchX, int touchY, byte mode)
    {
        return 0;
    }

    @Override
    public final boolean draw(Canvas g, Paint ts, int arg)
    {
        // Returns false before the first layout and after release, since lineCount is 0 then.
        if(lineCount != 0)
        {
            ts.setColor(textColor);
            ts.setStyle(Paint.Style.FILL);
            // x is textX plus the line's offset (0 for the first line, row left minus originX for
            // later ones); y is contentY plus the line's vertical offset.
            for(int offset = 0; offset < lineCount; offset++)
                g.drawText(lines[offset], textX + lineOffsets[offset],
                        lineX[offset] + contentY - Engine.fontAscent, ts);

            return true;
        } else
        {
            return false;
        }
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

        // textX moves with originX so that the lines follow the shift.
        case -17: 
            originX += param;
            startY += param;
            textX += param;
            break;

        // Only the horizontal position changes here and mode is kept, because this element's
        // visibility test is vertical only.
        case -16: 
            textX = (short)(originX - scroll);
            startY = (short)(originX + param);
            break;

        // -15 and -14 behave identically: vertical scroll plus a vertical-only overlap test
        // against the parent.
        case -15: 
            contentY = (short)(originY - scroll);
            mode = (byte) (Math.abs(height2 / 2 + contentY - (parent.height2 / 2 + parent.contentY)) < (parent.height2 + height2) / 2 ? 1 : 0);
            break;

        case -14: 
            contentY = (short)(originY - scroll);
            mode = (byte) (Math.abs(height2 / 2 + contentY - (parent.height2 / 2 + parent.contentY)) < (parent.height2 + height2) / 2 ? 1 : 0);
            break;

        case -13: 
            super.onEvent(param, offset, eventCode, scroll, obj);
            break;

        // Rebuilds all lines from caption on every layout, discarding the previous wrap.
        case -4: 
            short data[] = (short[])obj;
            lineCount = 0;
            lineCapacity = 0;
            String str = caption;
            originX = data[0];
            originY = data[1];
            height2 = 0;
            width2 = 0;
            if(str != null)
            {
                int containerRight = 0;
                while(str != null)
                {
                    if(lineCount == 0)
                    {
                        lines = new String[2];
                        lineX = new short[2];
                        lineOffsets = new short[2];
                        lineCapacity = 2;
                        lineOffsets[0] = 0;
                        lineX[0] = 0;
                        // This is the room left on the current row. When it is no more than
                        // Engine.maxLineWidth, the first line stays empty and the text begins on the
                        // next row with the full row width data[6].
                        containerRight = data[6] - originX + data[4];
                        if(containerRight <= Engine.maxLineWidth)
                        {
                            // not enough room on the current row: leave the first line empty
                            lines[0] = "";
                            height2 = (short)(Engine.lineHeight + 2);
                            containerRight = data[6];
                            // The break is not used here: str is left whole so that the next pass
                            // lays it out from the next row.
                            Engine.findBreak(str, containerRight);
                            lineCount = 1;
                            continue;
                        }
                        height2 = (short)(Engine.lineHeight + 2);
                        int breakAt = Engine.findBreak(str, containerRight);
                        if(breakAt < str.length())
                        {
                            lines[0] = str.substring(0, breakAt);
                            str = str.substring(breakAt);
                            // Every later line breaks at the full row width data[6].
                            containerRight = data[6];
                            Engine.findBreak(str, containerRight);
                        } else
                        {
                            lines[0] = str;
                            // The text fit on the current row, so the cursor moves past it plus a
                            // 2-pixel gap.
                            data[0] = (short)(int)(Engine.textPaint.measureText(str) + 2.0F + data[0]);
                            str = null;
                        }
                        lineCount = 1;
                        continue;
                    }
                    // Arrays grow by 2, keeping the existing lines, offsets and y values.
                    if(lineCount >= lineCapacity)
                    {
                        lineCapacity += 2;
                        String grownLines[] = new String[lineCapacity];
                        short grownLineX[] = new short[lineCapacity];
                        short grownOffsets[] = new short[lineCapacity];
                        System.arraycopy(lines, 0, grownLines, 0, lineCount);
                        System.arraycopy(lineX, 0, grownLineX, 0, lineCount);
                        System.arraycopy(lineOffsets, 0, grownOffsets, 0, lineCount);
                        lineX = grownLineX;
                        lineOffsets = grownOffsets;
                        lines = grownLines;
                    }
                    int lineStep = Engine.lineHeight + 2;
                    // Each line goes below the lowest element so far. With lineHeight 20 (step
                    // 22), data[1] 100 and data[12] 110, 122 > 110, so the line sits at height2
                    // (22), data[12] becomes 122 and height2 becomes 44.
                    if(data[1] + lineStep > data[12])
                    {
                        lineX[lineCount] = height2;
                        data[12] = (short)(data[1] + lineStep);
                        height2 = (short)(height2 + lineStep);
                    } else
                    {
                        lineX[lineCount] = (short)(data[12] - data[1]);
                        height2 = (short)(lineX[lineCount] + lineStep);
                    }
                    // Later lines begin at the row's left edge; storing it relative to originX
                    // keeps them aligned when -17 shifts textX.
                    lineOffsets[lineCount] = (short)(data[4] - originX);
                    // The cursor moves to the row's left edge at the new lowest bottom, ready for
                    // the next line or element.
                    data[0] = data[4];
                    data[1] = data[12];
                    int breakAt = Engine.findBreak(str, containerRight);
                    if(breakAt < str.length())
                    {
                        lines[lineCount] = str.substring(0, breakAt);
                        str = str.substring(breakAt);
                    } else
                    {
                        lines[lineCount] = str;
                        data[0] = (short)(int)(Engine.textPaint.measureText(str) + 2.0F + data[0]);
                        str = null;
                    }
                    lineCount++;
                }
            }
            contentY = (short)(originY - (data[9] + data[9]));
            textX = originX;
            startY = -1000;
            // Visibility is tested vertically against data[5] and data[7].
            mode = (byte) (Math.abs(height2 / 2 + contentY - (data[7] / 2 + data[5])) < (data[7] + height2) / 2 ? 1 : 0);
            if(data[12] < originY + height2)
                data[12] = (short)(originY + height2);
            // Multi-line text claims the span from the row's left edge to the rightmost extent, at
            // least the full row width. A single line uses its measured width and extends
            // data[13].
            if(lineCount > 1)
            {
                width2 = (short)(data[13] - data[4]);
                if(width2 < data[6])
                    width2 = data[6];
            } else
            {
                width2 = (short)(int)Engine.textPaint.measureText(lines[0]);
                if(data[13] < originX + width2)
                    data[13] = (short)(originX + width2);
            }
            // Reports one line height to the flow, not the total height2.
            data[3] = Engine.lineHeight;
            break;
        }
    }

    @Override
    public final String toString()
    {
        // In masked mode this returns the real text, not the stars.
        return text != null ? text : caption;
    }

    @Override
    public final void release()
    {
        releaseFlag = 1;
        mode = 0;
        // With lineCount reset, draw returns false until the next layout.
        lineCount = 0;
    }

    @Override
    protected final byte update()
    {
        return 0;
    }

    @Override
    protected final void reset()
    {
    }

    @Override
    protected final byte handleTouch(int touchX, int touchY, int origX, int origY)
    {
        return 0;
    }

    @Override
    protected final int handleKey(int key, short arg)
    {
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
    protected final int handleAction(int key, short arg)
    {
        return 0;
    }
}
