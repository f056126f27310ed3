/*
 * Holds the state that sprites share, such as position, tile map, cell arrays, hit boxes and
 * flags, plus hit testing and size lookup built on abstract size methods. getLength maps two key
 * codes to the subclass's maximum height or width. checkHit runs a small press cycle: a type 3 hit
 * inside the current hit box moves phase from 0 to 1 and calls update once. A type 1 or 2 check
 * that finds the cursor outside the box sets phase back to 0 and calls reset.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class BaseSprite extends Element
{
    /**
     * 0 while idle and 1 after a press inside the hit box; it keeps update from running again on
     * repeated presses.
     */
    byte phase;
    byte colIndex;
    byte rowIndex;
    byte frameIndex;
    byte stateFlag;
    byte animIndex;
    byte layerIndex;
    Engine owner;

    public int level;

    public short originX;
    public short originY;
    public String label;
    TileMap graphicsDef;
    short extentX;
    short extentY;
    Anchor2[][] hitBoxes;
    byte stepIndex;
    long uid;
    Element parent;
    short offsetX;
    short offsetY;
    boolean isActive;
    boolean isLocked;
    boolean isVisible;
    // Set to 1 by a sprite that this one is linked to, once that sprite's action has run.
    byte actionDone;
    // Set when the server changes the object's state, so that its look is rebuilt.
    boolean refreshNeeded;
    Cell[][][][] cells;
    Cell[][][][] altCells;
    
    protected abstract void drawContent(Canvas canvas, Paint paint);

    protected abstract int getMaxWidth();

    protected abstract int getMaxHeight();
    
    @Override
    public int getLength(int q)
    {
        int length = 0;
        // Integer.MAX_VALUE and any other unmatched code give 0.
        if(q != Integer.MAX_VALUE)
        {
            if(q == Engine.keyCodeA)
            {
                length = getMaxHeight();
            }
            else if(q == Engine.keyCodeB || q == 126)
            {
                length = getMaxWidth();
            }
        }
        return length;
    }


    @Override
    protected void reset()
    {
    }

    @Override
    public byte checkHit(int x, int y, byte type)
    {
    	// A sprite with no hit boxes, or of type 1 with stateFlag 1, never reports a hit.
    	if(hitBoxes == null || this.type == 1 && stateFlag == 1)
    	{
    		return (byte)-1;
    	}

            switch(type)
            {
                case 1:
                case 2:
                    // Only the first row of hitBoxes is used, indexed by rowIndex.
                    Anchor2 h = hitBoxes[0][rowIndex];
                    
                    // touch position shifted by the owner's scroll offset
                    final int touchY = Engine.cursor.cursorX + owner.cameraX;
                    final int touchX = Engine.cursor.cursorY + owner.cameraY;
                    
                    // The bounds are inclusive: with startY 100, left 10 and width 50, any cursor
                    // value from 110 to 160 counts as inside.
                    if(startY + h.left <= touchY
                            && startY + h.left + h.width >= touchY
                            && startX + h.top <= touchX
                            && startX + h.top + h.height >= touchX)
                    	return 0;

                    // Leaving the box cancels the press, so a later type 3 hit can fire update
                    // again.
                    phase = 0;
                    reset();
                    return (byte)-1;
                case 3:
                    h = hitBoxes[0][rowIndex];
                    
                    if(startY + h.left > x || startY + h.left + h.width < x
                            || startX + h.top > y || startX + h.top + h.height < y)
                    {
                    	return (byte)-1;
                    }

                    // Repeated type 3 hits inside the box keep returning 1 but call update only
                    // the first time.
                    if(phase==0)
                	{
                		phase = 1;
                		update();
                	}
                	return (byte)1;
                
                default:
                	return (byte)-1;
            }
    }

}
