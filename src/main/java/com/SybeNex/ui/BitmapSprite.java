/*
 * Draws a scrollable panel element made of an optional rounded background, an optional bitmap
 * loaded asynchronously, three linked lists of child elements, a scroll bar and a frame. The
 * constructor requests the bitmap, which comes back as event -20 and triggers a relayout. Event -4
 * is a layout pass in which the caller hands over a shared short array; the element places itself
 * there, wrapping to a new row when needed, and writes its final box back into the array. The same
 * pass computes the rectangles that draw clips to. update and reset handle press and release, and
 * release tears everything down.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class BitmapSprite extends ScrollContainer
{
    Bitmap image;
     
    CacheEntry imageHandle;
    byte cornerRadius;
    int borderColor;
    int innerBorderColor;
    boolean ignoresDrag;

    public BitmapSprite(BattleCallback arg1, Engine arg2, short arg3, short arg4, short arg5, byte arg6, int arg7, short imageId, short gridId, int arg11, int arg12, int arg13, int arg14, int arg15, short arg16, ScrollContainer arg17, byte[] arg18, byte arg19, byte arg20, byte arg21, Object arg22)
    {
        super(arg1, arg18, arg3, gridId, arg4, arg5, arg6, arg11, arg12, arg13, arg14, arg16, arg15, null, arg17, arg19, arg20, arg21, arg22);
        // Default corner radius and border colours. Flag 1 later sets backColor to -1, which draw
        // treats as no fill.
        this.cornerRadius = 6;
        this.borderColor = -9926577;
        this.innerBorderColor = -7351049;
        this.backColor = arg7;
        this.scrollHost = arg2;
        this.gridId = gridId;

        // An image id of 0 or below loads nothing and leaves image null, so draw skips the bitmap.
        if(imageId > 0)
        {
        	Engine.requestResource((short)(imageId), (byte)0, -20, this, (short)0, (byte)1, (byte)3);
        }
        
        
        this.ignoresDrag = GameConnection.hasFlag(this.flags, 8);
        if(GameConnection.hasFlag(this.flags, 1))
        {
            this.backColor = -1;
        }
        
        this.scrollBar = null;
        
        this.type = (byte)0x9A;
        
        // Canvas, paint and the animation values are shared with the container passed as arg17,
        // which must not be null.
        this.canvas = arg17.canvas;
        this.paint = arg17.paint;

        this.state7 = arg17.state7;
        this.animX = arg17.animX;
        this.animY = arg17.animY;
    }

    @Override
    protected byte update()
	{
		// The current cursor position goes to the touch handler before any callback runs.
		this.handleTouch(0, 0, Engine.cursor.cursorX, Engine.cursor.cursorY);
		// A configured press sound takes priority over the host callback, and the host is called
		// only for a nonzero listenerArg.
		if(this.soundOn != null)
		{
			GameScene.netHandler.dispatch(this, this.soundOn, 0, this.listenerArg);
		}
		else if( this.listenerArg != 0 && this.host != null )
		{
			this.host.getSpeed( this, this.listenerArg );
		}
		
        return 1;
	}

    @Override
    protected void reset()
    {
		if(this.soundOff != null)
		{
			GameScene.netHandler.dispatch(this, this.soundOff, 0, this.listenerArg );
		}

		// The focused child is reset and dropped, so the next press starts with no focus.
		if(this.focusedItem!=null)
		{
			this.focusedItem.reset();
			this.focusedItem = null;
		}
    }

    @Override
    public boolean draw(Canvas arg1, Paint arg2, int arg3)
    {
        arg1.save();
        // clipRect returns false when the resulting clip is empty; then nothing is drawn and only
        // the final restore runs.
        if(arg1.clipRect( this.left, this.top, this.right, this.bottom))
        {
            if(this.backColor != -1)
            {
                arg2.setColor(this.backColor);
                arg2.setStyle(Paint.Style.FILL);
                // Without a grid layout the fill covers the whole width2 by height2 box; with one
                // it is inset, using index 1 of the insets horizontally and index 0 vertically.
                if(this.gridLayout == null)
                { 
                	   	arg1.drawRoundRect(new RectF(this.originX, this.contentY, 
                            this.originX + this.width2, this.contentY + this.height2), 
                            this.cornerRadius, this.cornerRadius, arg2);
                }
                else
                {
                     arg1.drawRoundRect(new RectF(this.originX+ this.gridLayout.startInsets[1], this.contentY + this.gridLayout.startInsets[0], 
                            this.originX+this.width2 -this.gridLayout.endInsets[1], this.contentY + this.height2-this.gridLayout.endInsets[0] ),
                            this.cornerRadius, this.cornerRadius, arg2);
                }
            }

            if(this.image != null  )
            {	
                if(this.gridLayout == null )
                {
                    arg1.drawBitmap( this.image, this.originX, this.contentY,null );
                }
                else
                {
                    arg1.drawBitmap( this.image, this.originX + this.gridLayout.startInsets[1], this.contentY + this.gridLayout.startInsets[0],null );
                }
            }

                // Side and top children are clipped to the inner content box, whose width and
                // height are scrollOffset and viewHeight from the -4 layout pass.
                arg1.clipRect( this.contentX,  this.itemY,  this.contentX + this.scrollOffset, this.itemY + this.viewHeight);

            // Each list is walked from its head through prev links, and invisible children are
            // skipped.
            for(Element2 content=this.sideItems; content != null; content = (Element2)content.prev)
            {
                if(content.visible)
                {	
                    content.draw( arg1, arg2, 0 );
                }
            }

            for(Element2 content=this.topItems; content != null; content = (Element2)content.prev)
            {
                if(content.visible)
                {
                    content.draw( arg1, arg2, 0 );
                }
            }
            // Restoring and clipping again to the outer bounds lets the scroll bar, frame and body
            // items draw outside the inner content box.
            arg1.restore();
            
            arg1.save();
            arg1.clipRect( this.left, this.top, this.right, this.bottom);

            // The scroll bar appears only while dragging.
            if(this.dragging)
            {
                if(this.scrollBar != null)
                {
                    this.scrollBar.draw( arg1, arg2, 0 );
                }
            }

            // A piece layout frame replaces the drawn border; otherwise hasFlagFour draws two
            // stroked outlines one pixel apart, the outer in borderColor and the inner in
            // innerBorderColor.
            if(this.pieceLayout != null)
            {
                pieceLayout.drawCell( this.originX , this.contentY , (byte)0, (byte)0, (byte)0, arg1 );
            }
            else if(hasFlagFour)
            {
                arg2.setStyle(Paint.Style.STROKE);
                arg2.setColor(this.borderColor);
                arg1.drawRoundRect(new RectF(this.originX , this.contentY , this.originX + this.width2 - 1 , this.contentY + this.height2 - 1 ), this.cornerRadius, this.cornerRadius, arg2);
             	arg2.setColor(this.innerBorderColor);
             	arg1.drawRoundRect(new RectF(this.originX + 1, this.contentY + 1, this.originX + this.width2 - 2, this.contentY + this.height2 - 2), this.cornerRadius, this.cornerRadius, arg2);
             
            }

            for(Element2 content=this.bodyItems; content != null; content = (Element2)content.prev)
            {
                if(content.visible)
                {
                    content.draw( arg1, arg2, 0 );
                }
            }
        }

        arg1.restore();

        // Reports true even when the clip was empty.
        return true;
    }

    @Override
    protected void onEvent(int q, int w, int event, int arg, Object obj)
    {
        switch(event)
        {
            case -100:
                break;
            case -20:
                // An image that arrives after release is recycled at once instead of being kept.
                if(this.releaseFlag == 1)
                {
                    ObjLoader.cache.recycle((CacheEntry)obj);
                }
                else
                {
                    this.imageHandle = (CacheEntry)obj;
                    
                    this.image = (Bitmap)this.imageHandle.value;
                    
                   // With a parent onLayoutChanged runs; without one only onScrollChanged runs.
                   if( parent != null )
                   {
                	   short origX = this.originX;
                	   short origY = this.originY;
                	   short width2 = this.width2;
                	   short height2 = this.height2;
                		   this.onLayoutChanged();
                   }
                   else
                   {
                       this.onScrollChanged();
                   }
                }
                break;
            case -4:
	        	// The click sound is dispatched once and cleared, so later layout passes stay
	        	// silent.
	        	if(this.soundClick != null)
				{
					GameScene.netHandler.dispatch(this, this.soundClick, 0, this.listenerArg );
					this.soundClick = null;
				}
            	
            	short[] bounds = (short[])obj;

            	// bounds[12] tracks the lowest bottom edge so far and is first raised to at least
            	// this element's top.
            	if( this.originY > bounds[12] )
            		bounds[12] = this.originY;

                // rSide is the width left from originX to the right edge at bounds[4] + bounds[6];
                // for example bounds[4] 10, bounds[6] 200 and originX 150 give 60, so an element
                // 80 wide in mode 1 wraps to x 10 at y bounds[12] and is clamped to 200 wide.
                int rSide = bounds[6]+bounds[4]-this.originX;
                if(  this.width2 > rSide && this.mode == 1
                	&& bounds[6] > rSide)
                	{
                        this.originX = bounds[4];
                        this.originY = bounds[12];
                        short maxWidth = bounds[6];
                        if(this.width2 > maxWidth)
                            this.width2 = maxWidth;
                    }

                    // The inner box is inset by topOffset on every side, with frameOffset added at
                    // the top; width2 100 and topOffset 4 give a content width of 92.
                    this.contentX = (short)(this.originX + this.topOffset );
                    this.itemY = this.contentY2 = (short)(this.originY + this.frameOffset + this.topOffset);

                    this.scrollOffset = (short)(this.width2 - this.topOffset - this.topOffset);
                    this.viewHeight = (short)(this.height2 - this.topOffset - this.topOffset);
                    
                    // contentY and itemY both shift up by bounds[9] plus bounds[8].
                    this.itemOffset = (short)(bounds[9] + bounds[8]);
                    this.contentY = (short)(this.originY - this.itemOffset  ) ;
                    this.itemY -= this.itemOffset;

                    // startX and startY add bounds[10] and bounds[11] to the placed position. The
                    // visibility test after them reads parent.visible, so parent must be set. It
                    // compares centres: height2 40 at contentY 100 gives 120, and a viewport of
                    // bounds[7] 300 centred at 150 lies 30 away, which is under (300 + 40) / 2 =
                    // 170, so the element stays visible.
                    this.startX = (short)(this.originX + bounds[10] );
                    this.startY = (short)(this.contentY + bounds[11] );

                    // visible only while the vertical span overlaps the viewport described by bounds
                    this.visible = this.useClip && this.parent.visible
                    	&& Math.abs(this.height2/2 + this.contentY - (bounds[7] / 2 + bounds[5] - bounds[9] - bounds[8])) < ((bounds[7]+this.height2)/2);
                    // The outer box adds marginLeft on both sides and marginTop above and below
                    // the start point.
                    this.screenX = (short)(this.startX - this.marginLeft);
                    this.screenY = (short)(this.startY - this.marginTop);    
                    this.width = (short)(this.width2 + this.marginLeft + this.marginLeft); 
                    this.height = (short)(this.height2 + this.marginTop + this.marginTop);
                    
                    // Event -5 has no case here, so it reaches the superclass handler once the new
                    // geometry is in place.
                    onEvent( 0,0,-5,0,null);
                    
                    // bounds[12] becomes the larger of its old value and this element's bottom,
                    // ready for the next sibling.
                    bounds[12] = (short)( bounds[12] > this.originY + this.height2 ? bounds[12] : this.originY + this.height2 );
                    
                  // The element's final position and size go back to the caller in bounds[0] to
                  // bounds[3].
                  bounds[0] = this.originX;
                  bounds[1] = this.originY;

                  bounds[2] = this.width2;
                  bounds[3] = this.height2;

                // The effect is scheduled only once, because a held handle blocks scheduling on
                // later passes.
                if(this.layoutMode > 0 && this.effectHandle == null)
                {
                	this.effectHandle = GameScene.ticker1.schedule(this, this.effectId);
                }
                // These four values are the outer clip that draw uses.
                this.left = this.originX;
                this.top = this.originY;
                this.right = this.originX + this.width2;
                this.bottom = this.originY + this.height2;
                break;
            default:
                super.onEvent(q, w, event, arg, obj);
                break;
        }
    }

    @Override
    public void release()
    {
        // With releaseFlag set, a late image delivery recycles its entry instead of keeping it.
        this.releaseFlag = 1;
        this.visible = false;
        for(Element2 list= this.topItems; list != null; list = (Element2)list.prev)
        {
            list.release();
        }

        for(Element2 list= this.bodyItems; list != null; list = (Element2)list.prev)
        {
            list.release();
        }

        for(Element2 list= this.sideItems; list != null; list = (Element2)list.prev)
        {
            list.release();
        }

        if(this.scrollBar != null)
        {
            this.scrollBar.releaseFlag = 1;
            this.scrollBar = null;
       }

        if(this.imageHandle != null)
        {
            ObjLoader.cache.recycle(this.imageHandle);
            this.imageHandle = null;
            this.image = null;
        }

        // The effect is cancelled if it was scheduled, and the handle is cleared either way.
        if(this.effectHandle != null)
        {
            GameScene.ticker1.cancel(this.effectHandle);
        }

        this.effectHandle = null;

        this.topItems = null;
        this.bodyItems = null;
    }

	@Override
	protected int handleHold(int target, short motionEvent)
	{
		return 0;
	}

}
