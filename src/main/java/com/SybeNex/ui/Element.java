/*
 * Declares the state every UI element shares (kind, state bytes, start position and prev/next
 * links) and the abstract operations each element supplies: event handling, update, reset, hit
 * testing, drawing and release.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Element {
    byte releaseFlag;
    byte type;
    byte state;
    short listenerArg;
    byte mode;

    short startX;
    short startY;

    Element prev;

    Element next;
    protected abstract void onEvent(int map,int globalEventId,int resultScene,int second,Object obj);
    public abstract int getLength(int path);
    protected abstract byte update();
    protected abstract void reset();
    public abstract byte checkHit(int x,int y,byte keyCode);
    public abstract boolean draw(Canvas canvas,Paint paint,int salloff);
    public abstract void release();
}
