/*
 * Draws a list entry made of one frame from the shared GameScene.selectBitmap strip plus a
 * caption, acting as a toggle when group is 0 and as one choice among adjacent ListCells of the
 * same nonzero group otherwise. Layout runs on the -4 event, which reads and updates a shared
 * short[] of row state, sizes and truncates the text, aligns it, decides visibility and writes its
 * bounds back. Ticks (-7) scheduled on GameScene.ticker1 scroll a truncated caption and, in
 * layoutMode 2, cycle colours.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class ListCell extends Element2 {
    byte group;  // 列表项分组歸屬
    byte groupIndex;
    boolean flipped;
    short iconX;
    short textOffset;
    short iconOffsetY;
    String text;
    Bitmap icon;
    short iconHeight;
    short iconWidth;

    boolean showIcon;
    boolean bordered;
    int textColor;        // 文字顏色
    byte frameIndex;
    int[] colors;
    byte frameCount;      // 顏色數

    short textShift;
    short textBaseline;
    short charStart;
    short charEnd;
    boolean paused;
    String tag2;           // 提示文字；获得焦点时由 Engine.cursor 显示

    public ListCell(BattleCallback callback, byte[] label, short w, short h,
                    short stride, byte count, boolean initiallyFlipped, byte groupId, int flags,
                    int refValue, int refValueH, int minGroupRef, short span,
                    int duration, String content, ScrollContainer scrollParent, String popupTag,
                    byte animType, byte[] animParams, Object extra) {
        super(callback, label, w, h, stride, count, flags,
              refValue, refValueH, minGroupRef, span,
              duration, content, scrollParent,
              animType, extra);
        type = (byte) -61;
        tag2 = popupTag;
        text = null;
        flipped = initiallyFlipped;
        showIcon = GameConnection.hasFlag(this.flags, 0x00800000);
        bordered = GameConnection.hasFlag(this.flags, 0x00000004);
        textColor = -16076886;
        frameIndex = 0;
        charStart = 0;
        charEnd = 0;
        groupIndex = -1;
        textShift = 0;
        group = groupId;

        // In layoutMode 2 animParams is a leading byte followed by 3-byte colours: length 10 gives
        // (10 - 1) / 3 = 3 colours read at offsets 1, 4 and 7.
        if (layoutMode == 2) {
            frameCount = (byte) ((animParams.length - 1) / 3) ;
            colors = new int[frameCount];
            for (int m = 0; m< frameCount; m++)
                colors[m] = GameConnection.readInt24(animParams,  1 + m * 3);
        }

        // A positive first byte in a nonzero layoutMode schedules this cell on ticker1 with
        // effectId = byte × 50, so 4 gives 200; otherwise bytes from offset 1 set one fixed
        // textColor. animParams must not be null, since its length is read whenever the first
        // branch is not taken.
        if (layoutMode > 0 && animParams[0] > 0) {
            effectId = (short) (animParams[0] * 50);
            effectHandle = GameScene.ticker1.schedule(this, effectId);
        } else if (animParams.length > 1) {
            textColor = GameConnection.readInt24(animParams, 1);
        }
        // The strip holds four frames side by side, so a 64-pixel bitmap gives iconWidth 16.
        icon = GameScene.selectBitmap;
        iconHeight = (short) icon.getHeight();
        iconWidth = (short) (icon.getWidth() / 4);
    }

    // ====== 輸入 ======

    @Override
    protected final int handleKey(int keyCode, short modifier) {
        int et = 1;
        // Group 0 is a plain toggle that flips and dispatches dataA on every press.
        if (group == 0) {
            flipped = !flipped;
            parent.onLayoutChanged();
            if (dataA != null) {
                 et = GameScene.netHandler.dispatch(this, dataA, keyCode, modifier);
            } else  if (listenerArg != 0 && host != null) {
                (host).getStatValue(this, listenerArg);
            }
        } else {
            // In a nonzero group this cell becomes selected, each following adjacent member of the
            // group is cleared and counted, and lc ends on the last of them, or stays this cell
            // when none follow.
            ListCell la, lb, lc = this;
            flipped = true;
            byte groupCount = 0;
			if (next != null && next.type == -61 && ((ListCell) next).group == group) {
                la = null;
                lb = (ListCell) next;
				while (lb != null) {
                    groupCount++;
					if (lb.flipped) {
                        lb.flipped = false;
                        parent.onLayoutChanged();
                    }
                    if (lb.next != null && lb.next.type == -61 && ((ListCell) lb.next).group == group) {
                        la = lb;
                        lb = (ListCell) lb.next;
                    } else {
                        la = lb;
                        break;
                    }
                }
                lc = la;
            }
            // The last member's groupIndex stores how many members follow the selected one, as the
            // -4 layout also writes. In a run A, B, C, pressing A stores 2 in C and pressing B
            // stores 1; pressing the already selected cell finds the same count, so earlier
            // members are not cleared, nothing is dispatched and 1 is returned.
            if (lc.groupIndex != groupCount) {
                lc.groupIndex = groupCount;
                // 重新绘制此前條目
				if (prev != null && prev.type == -61 &&((ListCell)prev).group == group) {
                    lb = (ListCell) prev;
                    while (lb != null) {
                        if (lb.flipped) {
                            lb.flipped = false;
                            parent.onLayoutChanged();
                        }
                        if (lb.prev != null && lb.prev.type == -61 && ((ListCell) lb.prev).group == group) {
                            lb = (ListCell) lb.prev;
                        }  else {
                            break;
                        }
                    }
                }
                parent.onLayoutChanged();

                // The script comes from the group's last member, while this cell is passed as the
                // sender.
                if (lc.dataA != null) {
                    et = GameScene.netHandler.dispatch(this, lc.dataA, keyCode, modifier);
                } else if (listenerArg != 0 && host != null) {
                    (host).getStatValue(this, listenerArg);
                }
            }
        }
        return et;
    }

    @Override
    protected final int handleAction(int keyCode, short modifier) {
        return dataB != null ? GameScene.netHandler.dispatch(this, dataB, keyCode, modifier) : 0;
    }

    @Override
    protected final int handleRelease(int x, short y) {
        int et  = 0;
        if (soundScroll !=  null) {
            et = GameScene.netHandler.dispatch(this, soundScroll, x, y);
        } else if (listenerArg != 0 && host != null) {
            (host).getTeamId(this);
        }
        return et;
    }

    @Override
    protected final byte handleTouch(int x, int y, int sx, int sy) {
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
    protected final int handleHold(int x, short y) {
        return dataC != null ? GameScene.netHandler.dispatch(this, dataC, x, y) : 0;
    }

    // ====== 輸出 ======
    @Override
    protected final byte update() {
        // Focus gained: shows tag2, runs soundOn or host.getSpeed, and schedules this cell on
        // ticker1 with 600 when paused is false (layout clears it only for a truncated caption)
        // and no task is held yet.
        if (tag2 != null) {
            Engine.cursor.setText(tag2);
        }
        if (soundOn != null) {
            GameScene.netHandler.dispatch(this, soundOn, 0, listenerArg);
        } else if (listenerArg != 0 && host != null) {
            host.getSpeed(this, listenerArg);
        } else if (listenerArg != 0 && host != null) {
            host.getSpeed(this, listenerArg);
        }
        parent.onLayoutChanged();
        if (!paused && effectHandle == null) {
            effectHandle = GameScene.ticker1.schedule(this, 600);
        }
        return 1;
    }

    @Override
    protected final void reset() {
        if (tag2 != null) {
            Engine.cursor.setText((String) null);
        }
        // Only layoutMode 0 stops scrolling on focus loss. The text goes back to as many
        // characters as fit, (width2 - iconWidth) / width of the first character. For example,
        // (100 - 20) / 8 = 10, capped at caption.length().
        if (!paused && effectHandle != null && layoutMode == 0) {
            TaskScheduler.cancel(effectHandle);
            effectHandle = null;
            textShift = 0;
            charStart = (short) 0;
            charEnd = (short) 0;
            text = caption.substring(0, Math.min(caption.length(), (int) ((width2 - iconWidth) / Engine.textPaint.measureText(caption, 0, 1))));
        }
        if (visible) {
            if (soundClick != null) {
                GameScene.netHandler.dispatch(this, soundClick, 0, listenerArg);
            }
            parent.onLayoutChanged();
        }
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int i) {
        paint.setColor(textColor);
		paint.setStyle(Paint.Style.FILL);
		if (showIcon) {
            if (icon != null) {
                // Each branch clips to one frame width at iconX and shifts the strip left so the
                // wanted frame lands there: frame 0 unflipped with showIcon, 1 flipped, and 2 and
                // 3 for the same states without showIcon. With iconWidth 16, frame 2 is drawn from
                // iconX - 32.
                if (flipped) {
				    canvas.save();
				    int i4 = contentY + iconOffsetY;
				    canvas.clipRect(iconX, i4, iconX + iconWidth, iconHeight + i4);
                    canvas.drawBitmap(icon, iconX - iconWidth, i4, null);
                    canvas.restore();
                } else {
				    canvas.save();
				    int i4 = contentY + iconOffsetY;
				    canvas.clipRect(iconX, i4, iconX + iconWidth, iconHeight + i4);
                    canvas.drawBitmap(icon, iconX, i4, null);
                    canvas.restore();
                }
            }
            canvas.drawText(text, textOffset + textShift, ((contentY + textBaseline) - Engine.fontAscent), paint);
        } else {
            if (icon != null) {
                if (flipped) {
				    canvas.save();
				    int i4 = contentY + iconOffsetY;
				    canvas.clipRect(iconX, i4, iconX + iconWidth, iconHeight + i4);
                    canvas.drawBitmap(icon, iconX - iconWidth * 3, i4, null);
                    canvas.restore();
                } else {
				    canvas.save();
				    int i4 = contentY + iconOffsetY;
				    canvas.clipRect(iconX, i4, iconX + iconWidth, iconHeight + i4);
                    canvas.drawBitmap(icon, iconX - iconWidth * 2, i4, null);
                    canvas.restore();
                }
            }
            canvas.drawText(text, textOffset + textShift, ((contentY + textBaseline) - Engine.fontAscent), paint);
        }
        if (bordered) {
            paint.setStyle(Paint.Style.STROKE);
            // The border is stroked in textColor, still set on the paint, and ends at width2 - 1
            // and height2 - 1.
            canvas.drawRect(originX, contentY, originX + width2 - 1, contentY + height2 - 1, paint);
        }
        return true;
    }

    @Override
    public final void release() {
        visible = false;
        releaseFlag = (byte)1;
    }

    @Override
    protected final void onEvent(int event, int eventId, int sender, int arg, Object payload) {
        short size = 0;
        // Senders -14 and -13 shift iconX by the event value before the base class handles them;
        // -7 animates, -4 lays out, others go to the parent.
        switch (sender) {
            case -14:
                iconX += event;
                super.onEvent(event, eventId, sender, arg, payload);
                break;
            // ------------------------------------------
            case -13:
                iconX += event;
                super.onEvent(event, eventId, sender, arg, payload);
                break;
            // ------------------------------------------
            case -7: // onFrame
                if (visible) {
                    // Text scrolls when layout truncated it, and always in layoutMode 1. While
                    // charStart is 0 the text grows one character per tick and textShift
                    // right-aligns it; at width2 or the caption's end charStart becomes 1, and
                    // later ticks drop the first character and add the next with textShift
                    // unchanged. With width2 20 and 8-pixel letters: A at shift 12, AB at 4, then
                    // ABC is too wide so BC shows at 4.
                    if (!paused || layoutMode == 1) {
                        if (charStart == 0) {
                            charEnd += (short) 1;
                            text = caption.substring(charStart, charEnd);
                            textShift = (short) (int) Engine.textPaint.measureText(text);
                            if (textShift >= width2) {
                                charStart = (short) 1;
                                text = caption.substring(charStart, charEnd);
                                textShift = (short) (int) Engine.textPaint.measureText(text);
                            }
                            if (charEnd == caption.length()) {
                                charStart = (short) 1;
                            }
                            textShift = (short) (width2 - textShift);
                        } else {
                            charStart += (short) 1;
                            charEnd += (short) 1;
                            // Past the end charEnd stays at the caption length, so the window
                            // shrinks until charStart reaches the end and both indices restart at
                            // 0.
                            if (caption.length() >= charEnd) {
                                text = caption.substring(charStart, charEnd);
                            } else {
                                charEnd -=  (short) 1;
                                text = caption.substring(charStart, charEnd);
                            }
                        }
                        if (charStart == caption.length()) {
                            charStart = (short) 0;
                            charEnd = (short) 0;
                        }
                    }
                    // Colours cycle in order and wrap: with 3 colours the ticks show 0, 1, 2, 0,
                    // 1, 2.
                    if (layoutMode == 2) {
                        if ( frameIndex >= frameCount) {
                            textColor = colors[0];
                            frameIndex = 1;
                        } else {
                            textColor = colors[frameIndex++];
                        }
                    }
                    parent.onLayoutChanged();
                }
                break;
            // ------------------------------------------
            case -4:
                // soundClick runs once, on the first layout, and is then dropped.
                if (soundClick != null) {
                    GameScene.netHandler.dispatch(this, soundClick, 0, listenerArg);
                    soundClick = null;
                }
                // The payload is shared row state with at least 13 entries; la[12] tracks the
                // lowest bottom edge placed so far and la[0] to la[3] receive this cell's bounds.
                short la[] = ((short[]) payload);
                if (originY > la[12]) la[12] = originY;

                if (height2 == 0) height2 = (short)  (Engine.cellPadding + 2);

                // i is the wanted width, width2 or, if unset, icon plus measured caption; lb is
                // the room from originX to la[4] + la[6], so la[4] 0, la[6] 200 and originX 150
                // give 50.
                int i = width2 > 0 ? width2 : (int) (iconWidth  + Engine.textPaint.measureText(caption));
                int lb =  la[6] +  la[4] -  originX;
                paused = true;
                // In mode 1 a cell wider than the room wraps to la[4] below the lowest edge so
                // far, capped to the full width la[6]; if la[6] is no wider than the room, it
                // shrinks to the room. With no width set, the natural width is taken and i = -1
                // skips truncation.
                if (i > lb && mode == 1) {
                    if ( la[6] > lb) {
                        originX =  la[4];
                        originY =  la[12];
                        lb =  la[6];
                        if (i > lb) i = lb;
                    } else {
                        i = lb;
                    }
                } else if (width2 <= 0) {
                    width2 = (short) i;
                    text = caption;
                    i = -1;
                }
                // A caption that fits is shown whole with paused left true; one that does not is
                // cut and paused is cleared so update may start scrolling.
                if (i > 0) {
                    if (i >= (int) Engine.textPaint.measureText(caption) + iconWidth) {
                        text = caption;
                        size = (short)i;
                    } else {
                        paused = false;
                        // Truncation uses the fixed Engine.charWidth. For example, (100 - 20) / 8 =
                        // 10 characters.
                        text = caption.substring(0, Math.min((i - iconWidth) / Engine.charWidth, caption.length()));
                        size = (short)i;
                    }
                    width2 = size;
                }
                // paddingX aligns icon plus caption left, centred or right inside width2: width2
                // 100, caption 60 and icon 16 give an offset of 12 centred, 24 at the right.
                switch (paddingX) {
                    case  0:
                        iconX = originX;
                        break;
                    case  1:
                        iconX = (short) ( originX + (width2 - (int)Engine.textPaint.measureText(caption) - iconWidth)/2);
                        break;
                    case  2:
                        iconX = (short) (originX + width2 - (int)Engine.textPaint.measureText(caption) - iconWidth);
                        break;
                    default:
                }
                // paddingY puts the text at the top, middle or bottom: height2 30 and cellPadding
                // 14 give offsets 0, 8 and 16.
                switch (paddingY) {
                    case  0:
                        textBaseline = 0;
                        break;
                    case  1:
                        textBaseline = (short) (( height2 - Engine.cellPadding) / 2);
                        break;
                    case  2:
                        textBaseline = (short) (height2 - Engine.cellPadding);
                        break;
                    default:
                }
                iconOffsetY = (short) (textBaseline + ((Engine.cellPadding - iconWidth) / 2));
                textOffset = (short) (iconX + iconWidth);
                contentY = (short) (originY - (la[8] + la[9]));
                startX = (short) (originX + la[10]);
                startY = (short) (contentY + la[11]);

                // Visible only when clipping applies, the parent is visible and the cell's
                // vertical centre lies closer than half the summed heights to the centre la[5] +
                // la[7] / 2 - la[8] - la[9]. For example height2 20 at contentY 90 has centre 100;
                // la[5] 0, la[7] 100 and no offsets give 50, and 50 < 60, so it shows.
                if (useClip && parent.visible) {
                    visible = Math.abs(height2 / 2 + contentY - (la[7] / 2 + la[5] - la[9] - la[8])) < (la[7] + height2) / 2;
                } else  {
                    visible = false;
                }
                screenX = (short) (startX - marginLeft);
                screenY = (short) (startY - marginTop);
                width = (short) ((width2 + marginLeft) + marginLeft);
                height = (short) ((height2 + marginTop) + marginTop);
                // la[12] is raised to this cell's bottom so a later wrap starts below it.
                if (la[12] < (originY + height2)) la[12] = (short) (originY + height2);
                la[0] = originX;
                la[1] = originY;
                la[2] = width2;
                la[3] = height2;
                // A selected member of a nonzero group writes the follower count into the group's
                // last member, or 0 into itself when it is last, which is what handleKey compares
                // against.
                if (flipped && group != 0) {
                    ListCell la1 = null;
                    byte gi = 0;
                    if (next != null && next.type == -61 && ((ListCell) next).group == group) {
                        la1 = (ListCell) next;
                        while (la1 != null) {
                            gi++;
                            if (la1.next != null && la1.next.type == -61 &&
                                    ((ListCell) la1.next).group == group) {
                                ListCell la2 = (ListCell) la1.next;
                                la1 = la2;
                            } else break;
                        }
                    }
                    if (la1 != null) {
                        la1.groupIndex =  gi;
                    } else {
                        groupIndex = (byte) 0;
                    }
                }
                break;
            // ------------------------------------------
            default:
                parent.onEvent(event, eventId, sender, arg, payload);
        }
    }

}
