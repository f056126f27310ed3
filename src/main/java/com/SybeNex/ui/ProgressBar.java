/*
 * Draws a bar, arc, line or framed slider whose filled part follows a percent value, and can
 * animate that fill on GameScene.ticker1. The constructor reads the shape kind and its geometry
 * from a byte array and may schedule the ticker. After that, onEvent drives the rest: layout
 * events set the full length and request the frame resource, event -21 delivers that resource, and
 * event -11 and handleKey turn the cursor position into a percent. Event -7 advances the fill on
 * each tick. setPercent keeps fillLength and the framed slider's cells in step for draw, and
 * release cancels the ticker and returns the cached resource.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import java.util.ArrayList;

public final class ProgressBar extends Element2 {
	/**
	 * drawColor is the colour used for the line and the border; update switches it to normalColor
	 * and reset switches it back to baseColor.
	 */
	int drawColor, baseColor;
	int normalColor;
	String key;
	/**
	 * Cache entry behind frame, kept so release can hand it back to ObjLoader.cache.
	 */
	CacheEntry source;
	TileMap frame;
	/**
	 * The meaning depends on the kind: corner radii for the rounded bars, start angle and full
	 * sweep for the -56 arc. For the framed -64 slider they are the track length and half the
	 * third cell's size, set once its frame arrives.
	 */
	short cornerX, cornerY;
	boolean hasBorder;
	boolean hasShadow;
	long startTime;
	/**
	 * Fill length computed at layout time, kept apart from the animated fillLength.
	 */
	short savedFill;
	boolean showGrid;
	/**
	 * -1 means no fill is drawn; it is only set when the constructor's data array holds more than
	 * nine bytes.
	 */
	int fillColor;
	short speed;

	Paint textPaint;
	byte textMode;
	int textColor;
	byte direction;
	byte percent;
	/**
	 * Filled size in pixels, or in degrees for the arc; for the framed slider with direction 0 it
	 * holds the empty part instead, see setPercent.
	 */
	short fillLength;
	short fullLength;
	/**
	 * Resource id still to be requested on the next layout event; it is cleared once requested, so
	 * the request is made only once.
	 */
	short pendingEvent;
	byte [] params;

	/**
	 * Shift of the filled part along the bar, moved by the sliding animation modes 10 and 11.
	 */
	short offset;
	int totalTimes;
	short slideOffset;
	/**
	 * Lets the -66 kind read the parent's background colour only once, because that kind then sets
	 * the parent's backColor to -1.
	 */
	private boolean parentColorSaved;
	private int parentColor;
	public ProgressBar(BattleCallback fir, byte[] iscroll, short second,
                       short third, short fourth, byte flag, short pendingId, int color, int pressedColor,
                       int x, int y, int w, int h, short align, int style,
                       String txtValue, ScrollContainer parent, String sover, byte paramB,
                       byte[] timing, byte[] dataC, Object obj) {
		super(fir, iscroll, second, third, fourth, flag, x, y, w, h, align, style, txtValue, parent,
				paramB, obj);
		this.visible=false;
		baseColor=color;
		drawColor=baseColor;
		normalColor=pressedColor;
		fillColor = -1;
		key=sover;
		textColor=-862168;
		textPaint=null;
		pendingEvent = pendingId;
		// The first data byte picks the shape kind; the switch below reads the rest of that kind's
		// layout from the following bytes.
		type=dataC[0];
		params = timing;
		percent=0;
		offset=0;
		textMode=0;
		speed = 0;
		// Option bits come from flags. Flag 0x2000000 wins over 0x2 for the caption mode, and mode 2
		// appends the percent to the caption.
		hasShadow=GameConnection.hasFlag(this.flags, 2048);
		hasBorder = GameConnection.hasFlag(this.flags, 4);
		showGrid = GameConnection.hasFlag(this.flags, 0x8000000);
		if ((this.flags&0x2000000)>0)
			textMode=2;
		else if ((this.flags&0x2)>0)
			textMode=1;

		switch(type) {
			case -66:
			case -65:
			case -54:
				break;
			case -64:
				direction=dataC[1];
				break;
			// Every other kind reads corner values at bytes 1 and 3: -56 reads them as two 16-bit
			// values, the others as single bytes with direction in byte 2. When present, bytes 5
			// to 8 hold the fill colour and byte 9 the starting percent.
			default:
			{
				if(type==-56){
					cornerX = GameConnection.readShort(dataC, 1);
					cornerY = GameConnection.readShort(dataC, 3);
				}else{
					cornerX = (short)dataC[1];
					direction = dataC[2];
					cornerY = (short)dataC[3];
				}
				if (dataC.length>9) {
					fillColor = GameConnection.readInt(dataC, 5);
					percent = dataC[9];
				}
			}
				break;
		}
		// With an animation layout, timing[0] times 50 is the value passed to ticker1.schedule,
		// timing[1] times 10 is the speed, and totalTimes is the length the -7 tick measures
		// against. For example, 2 and 5 give 100, 50 and 100*1000/50 = 2000.
		if (layoutMode>0) {
			effectId = (short) (timing[0]*50);
			speed = (short) (timing[1]*10);
			effectHandle = GameScene.ticker1.schedule(this, effectId);
			totalTimes = effectId*1000/speed;
		} else effectId=0;
	}

	/**
	 * Shows key as the cursor text and switches to normalColor, the constructor's pressedColor. It
	 * then runs the soundOn script, or else notifies host through getSpeed when listenerArg is
	 * set, and asks the parent to relayout.
	 */
	protected final byte update() {
		Engine.cursor.setText(key);
		drawColor=normalColor;
		if(soundOn!=null)
			GameScene.netHandler.run(this,soundOn,0,listenerArg);
		else if(listenerArg!=0 && host!=null) {
			host.getSpeed(this,listenerArg);
		}
		parent.onLayoutChanged();
		return 1;
	}

	/**
	 * Undoes update: clears the cursor text and restores baseColor. The soundOff script and the
	 * relayout run only while the bar is visible.
	 */
	protected final void reset() {
		Engine.cursor.setText(null);
		drawColor = baseColor;
		if (visible) {
			if(soundOff!=null)
				GameScene.netHandler.run(this,soundOff,0,listenerArg);
			parent.onLayoutChanged();
		}
	}

	/**
	 * Runs the soundScroll script and returns its result; without the script it notifies host
	 * through getTeamId when listenerArg is set, and returns 0.
	 */
	protected final int handleRelease(int second, short value) {
		if(soundScroll!=null)
			return  GameScene.netHandler.run(this,soundScroll,second,value);
		else if(listenerArg!=0 && host!=null)
			host.getTeamId(this);
		return 0;
	}
	protected final int handleAction(int second, short value) {
		if(dataB!=null)
			return GameScene.netHandler.run(this,dataB,second,value);
		return 0;
	}
	protected final int handleHold(int second, short value) {
		if(dataC!=null)
			return GameScene.netHandler.run(this,dataC,second,value);
		else
			return 0;
	}
	/**
	 * When a frame is loaded, turns the cursor position into a percent clamped to 0 to 100 before
	 * running the dataA script. For example, with direction 0, cursorY minus startX of 30 and
	 * height2 of 120 gives 25.
	 */
	protected final int handleKey(int second, short value) {
		int level=0;
		if (frame!=null){
			if (direction == 0) {
				level = ((Engine.cursor.cursorY - startX) * 100 / height2);
			} else {
				level = ((Engine.cursor.cursorX - startY) * 100 / width2);
			}
			if (level > 100) {
				level = 100;
			} else if (level < 0) {
				level = 0;
			}
			setPercent(level);
		}
		if(dataA!=null)
			return GameScene.netHandler.run(this,dataA,second,value);
		else if(listenerArg!=0 && host!=null)
			host.getStatValue(this,listenerArg);
		return 0;
	}

	/**
	 * Hit test with inclusive edges: a point inside the screen rectangle returns 100, and any
	 * other point resets the bar and returns -1.
	 */
	protected final byte handleTouch(int type,int second, int px, int py){
		int result;
		if (screenX <= px
				&& screenX + width >= px
				&& screenY <= py
				&& screenY + height >= py) {
			result = 100;
		} else {
			reset();
			result = -1;
		}
		return (byte) result;
	}
	@Override
	public final boolean draw(Canvas layer, Paint paint, int animoff ) {

		// Kind -54 is a diagonal line and -66 draws nothing. Kinds -65 and -64 draw their frame,
		// then fall through to the fill and border of -56 and -55. Any other kind goes straight to
		// the caption.
		switch(type) {

			case -54:
				paint.setColor(drawColor);
				layer.drawLine(originX, contentY, originX + width2,
						contentY + height2, paint);
				return true;
			case -65:
			case -64:
				if (frame != null)
					frame.drawCell(originX,contentY, (byte) 0,
							(byte) 0, (byte) 0, layer);
			case -56:
			case -55:

				// With direction 0 the fill grows up from the bottom edge, shifted by offset;
				// otherwise it grows right from originX plus offset. The arc sweeps fillLength
				// degrees starting at cornerX plus offset.
				if (fillColor!=-1) {
					paint.setColor(fillColor);
					paint.setStyle(Paint.Style.FILL);
					if(type==-56)
						layer.drawArc(new RectF(originX,contentY,originX+width2-1,contentY+height2-1),cornerX+offset,fillLength, true, paint);
					else
						if (direction == 0) {
						layer.drawRoundRect(new RectF(originX, contentY
								+ height2 - fillLength+offset, originX + width2
								- 1, contentY + height2 - fillLength+offset
								+ fillLength), cornerX, cornerY, paint);
					} else {
						layer.drawRoundRect(
								new RectF(originX+offset, contentY, originX+offset+ fillLength,
										contentY + height2 - 1), cornerX,
								cornerY, paint);
					}
				}
				// The border is stroked in drawColor, so update and reset change its colour; the
				// arc border uses cornerY as its sweep.
				if (hasBorder) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(drawColor);
					if(type==-56)
						layer.drawArc(new RectF(originX,contentY,originX+width2-1,contentY+height2-1), cornerX, cornerY,true, paint);
						else
					layer.drawRoundRect(new RectF(originX, contentY, originX+ width2
							- 1, contentY+ height2 - 1), cornerX, cornerY, paint);
				}

				// the arc style has no grid
				if (showGrid && type != -56) {
					// Draws ten vertical lines width2/10 apart from the left edge, using whatever
					// colour and style the paint was last given; a width2 of 95 gives lines every
					// 9 pixels.
					int pw = width2 / 10;
					short i5;
					int linestart=originX;
					int endY=contentY+height2;
					for (i5 = 0; i5 < 10; linestart+=pw, i5++)
						layer.drawLine(linestart, contentY, linestart, endY, paint);
				}
				break;

			case -66:
				return true;
		}
		// Captions are centred: x comes from the width left over after measuring with
		// Engine.textPaint, and y from the font height and ascent. textPaint, when set, is used
		// instead of the passed paint.
		if (textMode==1) {
			int i3 = ((this.height2 - Engine.fontHeight) / 2) + this.contentY
					- Engine.fontAscent;
			int BaseOffsetX = (int) ((this.width2 - Engine.textPaint
					.measureText(caption)) / 2.0f + this.originX);
			if (textPaint==null) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(textColor);
				layer.drawText(caption, BaseOffsetX, i3, paint);
			}else
			layer.drawText(caption, BaseOffsetX, i3, textPaint);
		} else if (textMode==2) {
			// Mode 2 shows the caption followed by the percent digits, so a caption of "HP " at 40
			// percent reads "HP 40".
			String text = caption + String.valueOf(percent);
			int i3 = ((this.height2 - Engine.fontHeight) / 2) + this.contentY
					- Engine.fontAscent;
			int BaseOffsetX = (int) ((this.width2 - Engine.textPaint
					.measureText(text)) / 2.0f + this.originX);
			if (textPaint==null) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(textColor);
				layer.drawText(text, BaseOffsetX, i3, paint);
			}else
				layer.drawText(text, BaseOffsetX, i3, textPaint);
		}

		return true;
	}
	/** Redraws the bar after its values changed, as ScrollContainer.layout() does. */
	public final void layout() { if (this.parent != null) this.parent.onLayoutChanged(); }
	/**
	 * Stores the percent and recomputes fillLength. With a frame, cornerX is the track length. For
	 * direction 0, fillLength is the empty part (cornerX 100 at 30 percent gives 70), the second
	 * cell is cut to start cornerY below it, and the third cell moves to it. Otherwise fillLength
	 * is the filled part, the second cell's width follows it, and the third cell moves to its end.
	 * Without a frame, fillLength is the percent's share of fullLength.
	 */
	public final void setPercent(int p) {
		percent= (byte) p;
		if (frame!=null){
			if (direction==0){

				fillLength = (short) (cornerX - ((cornerX * p) / 100));
				frame.cells[0][0][0][1].y= (short) (fillLength + cornerY);
				frame.cells[0][0][0][1].height= (short) (height2 - fillLength);
				frame.cells[0][0][0][1].srcY= (short) (fillLength + cornerY);
				frame.cells[0][0][0][1].rebuild();
				frame.cells[0][0][0][2].y= fillLength;
				frame.cells[0][0][0][2].rebuild();
			}else{
				fillLength = (short) ((cornerX * p) / 100);
				frame.cells[0][0][0][1].width= (short) (fillLength + cornerY);
				frame.cells[0][0][0][1].rebuild();
				frame.cells[0][0][0][2].x= fillLength;
				frame.cells[0][0][0][2].rebuild();
			}

		}else
		fillLength = (short) (fullLength * percent / 100);
	}
	/**
	 * Dispatches by event code; any code not handled here is passed on to parent.
	 */
	protected final void onEvent(int map, int globalEvent,
								 int resultScene, int second, Object obj) {
		switch (resultScene) {
			case -100:
			case -12:
			case -10:
				break;
			// Delivery of the requested frame resource. After release the entry is recycled at
			// once instead of kept.
			case -21:
				if (releaseFlag == 1) {
					ObjLoader.cache.recycle((CacheEntry) obj);
					break;
				}
				source = (CacheEntry) obj;
				frame = (TileMap) source.value;
				// The framed slider takes the frame's size and works on the map returned by
				// copy(), whose cells setPercent later edits; it starts at 0 percent.
				if (type == -64) {
					frame = frame.copy();
					height2 = frame.height;
					width2 = frame.width;
					if (direction == 1) {
						cornerX  = (short) (width2 - frame.cells[0][0][0][2].width);
						cornerY = (short) (frame.cells[0][0][0][2].width / 2);
					} else {
						cornerX = (short) (height2 - frame.cells[0][0][0][2].height);
						cornerY = (short) (frame.cells[0][0][0][2].height / 2);
					}
					setPercent(0);

				}else{
					// rebuild the frame at this element's size by tiling the edge cells
					int destx;
					TileMap sprite = new TileMap(width2, height2);
					Cell [][][][] tilecells =new Cell[1][][][];
					// Source cells 0 to 7 are placed as top-left, top edge, top-right, left edge,
					// right edge, bottom-left, bottom edge and bottom-right. Corners are placed
					// once and each edge is tiled in whole pieces plus one partial piece, all into
					// a single cell list.
					Cell [][][][] cells =frame.cells;
					tilecells[0]=new Cell[1][][];
					tilecells[0][0]=new Cell[1][];
					ArrayList<Cell> cellarray=new ArrayList<Cell>();
					Cell cell = cells[0][0][0][0];
					cellarray.add(cell.copy());
					destx = cell.width;
					int w;
					// Gap between the two top corners. A width2 of 100 with 10-wide corners and a
					// 30-wide edge gives tiles at x 10 and 40, a 20-wide piece at 70 and the right
					// corner at 90. A negative gap pulls the right corner left so that it
					// overlaps.
					int xcount=(width2-cell.width-frame.cells[0][0][0][2].width);
					int tilecount;
					if(xcount>0){
						Cell cell2;
						w=cells[0][0][0][1].width;
						Bitmap bitmap1 = cells[0][0][0][1].bitmap;
						short left1 = cells[0][0][0][1].y;
						short y11 = (short) (cells[0][0][0][1].height);
						for (int i = 0; i < xcount / w; i++) {
							cellarray.add(cell2=new Cell());
							Cell c = cell2;
							c.x= (short) (destx);
							c.y= left1;
							c.height = y11;
							c.srcX=0;
							c.srcY=0;
							c.width=(short)w;
							c.setBitmap(bitmap1);
							destx += w;
						}

						tilecount = xcount % w;
						if (tilecount!=0){
							Cell c;
							cellarray.add(cell2= new Cell());
							c=cell2;
							c.x=(short)(destx);
							c.y= left1;
							c.srcX=0;
							c.srcY=0;
							c.height=y11;
							c.width=(short)tilecount;
							c.setBitmap(bitmap1);
							destx+=tilecount;
						}
					}else
						destx+= xcount;

					cell =new Cell();
					cellarray.add(cell);
					cell.x=(short)(destx);
					cell.srcX=0;
					cell.srcY=0;
					cell.y=cells[0][0][0][2].y;
					cell.height=cells[0][0][0][2].height;
					cell.width=cells[0][0][0][2].width;
					cell.setBitmap(cells[0][0][0][2].bitmap);
					int desty= cells[0][0][0][0].height;
					int ycount=(height2-desty-cells[0][0][0][5].height);
					if (ycount>0){
						Cell cell2;
						Cell c;
						int h=cells[0][0][0][3].height;
						Bitmap bitmap0=cells[0][0][0][3].bitmap;
						Bitmap bitmap1 = cells[0][0][0][4].bitmap;
						short left0=cells[0][0][0][3].x, right0=cells[0][0][0][3].width;
						// The right edge's x keeps the original distance between cell 4 and the
						// frame's right side.
						int destRightX=(width2-(frame.width-cells[0][0][0][4].x));
						short right1= cells[0][0][0][4].width;
						for (int i = 0; i < ycount/h; i++) {
							cellarray.add(cell2=new Cell());
							c=cell2;
							c.x= left0;
							c.y=(short)(desty);
							c.width= right0;
							c.srcX=0;
							c.srcY=0;
							c.height= (short) (h);
							c.setBitmap(bitmap0);
							cellarray.add(cell2=new Cell());
							c=cell2;
							c.x= (short) (destRightX);
							c.y=(short)(desty);
							c.width= right1;
							c.srcX=0;
							c.srcY=0;
							c.height= (short) (h);
							c.setBitmap(bitmap1);
							desty += h;
						}
						tilecount = ycount%h;
						if (tilecount!=0){
							cellarray.add(cell2=new Cell());
							c=cell2;
							c.x=left0;
							c.y=(short)(desty);
							c.width=right0;
							c.srcX=0;
							c.srcY=0;
							c.height=(short)(tilecount);
							c.setBitmap(bitmap0);
							cellarray.add(cell2=new Cell());
							c=cell2;
							c.x= (short)(destRightX);
							c.y=(short)(desty);
							c.width= (short) (right1);
							c.srcX=0;
							c.srcY=0;
							c.height= (short) (tilecount);
							c.setBitmap(bitmap1);
							desty+=tilecount;
						}
					}else
						desty += ycount;
					cellarray.add(cell=new Cell());
					cell.x=cells[0][0][0][5].x;
					cell.y=(short)(desty);
					cell.srcX=0;
					cell.srcY=0;
					cell.width=cells[0][0][0][5].width;
					cell.height=cells[0][0][0][5].height;
					cell.setBitmap(cells[0][0][0][5].bitmap);


				// The bottom row starts after the bottom-left corner's width, and y44 keeps the
				// bottom edge's original distance from the frame's bottom.
				int right1=cells[0][0][0][5].width;
				Bitmap bitmap1;
				xcount=(width2-cells[0][0][0][5].width-cells[0][0][0][7].width);

				if(xcount>0){
					short y44;
					short tileH;
					y44=(short) (height2-(frame.height-cells[0][0][0][6].y));
					w=cells[0][0][0][6].width;
					bitmap1=cells[0][0][0][6].bitmap;
					tileH=cells[0][0][0][6].height;
					for (int i = 0; i < xcount/w; i++) {
						Cell c2=new Cell();
						cellarray.add(c2);
						c2.x=(short)(right1);
						c2.y=y44;
						c2.height=tileH;
						c2.srcX=0;
						c2.srcY=0;
						c2.width=(short)w;
						c2.setBitmap(bitmap1);
						right1+=w;
					}

					tilecount = xcount%w;
					if (tilecount!=0){
						Cell c2=new Cell();
						cellarray.add(c2);
						c2.x=(short)(right1);
						c2.y=y44;
						c2.srcX=0;
						c2.srcY=0;
						c2.height=tileH;
						c2.width=(short)tilecount;
						c2.setBitmap(bitmap1);
						right1+=tilecount;
					}
				}else
					right1+=xcount;

				Cell c2;
				cellarray.add(c2 = new Cell());
				Cell c=c2;
				c.x=(short)(right1);
				c.y=(short)(desty);
				c.srcX=0;
				c.srcY=0;
				c.width=cells[0][0][0][7].width;
				c.height=cells[0][0][0][7].height;
				c.setBitmap(cells[0][0][0][7].bitmap);
				// The built list becomes the single cell list of the new map, which then replaces
				// frame.
				tilecells[0][0][0]=new Cell[cellarray.size()];
				for(int i=0;i<cellarray.size();i++)
					tilecells[0][0][0][i]=cellarray.get(i);
				sprite.cells=tilecells;
				frame = sprite;

				}
				break;
			// Layout events: after the base class handles them, each kind derives fullLength and
			// its starting fill from percent. It also requests its pending frame resource once,
			// and that resource comes back as event -21.
			case -4:
			case -13:
			case -14:
				super.onEvent(map, globalEvent, resultScene, second, obj);
				switch (type) {
					case -64:

					case -55:
						if (direction == 0) {
							fullLength = height2;
						} else {
							fullLength = width2;
						}
						fillLength = (short)(fullLength * percent / 100);
						savedFill = fillLength;
						if (pendingEvent != 0) {
							Engine.loadResource(pendingEvent, (byte) 1,
									-21, this, (short) -1,
									(byte) 1,(byte) 3);
							pendingEvent = 0;
						}
						break;
					case -56:
						// For the arc, fullLength is the sweep angle, so cornerY of 360 at 25
						// percent gives 90.
						fullLength= cornerY;
						savedFill = fillLength = (short)(fullLength * percent / 100);
						break;
					case -66:
					{
						// paint the parent's rounded background and cut a hole where this element sits
						Panel loader = (Panel) parent;
						loader.bitmap = Bitmap.createBitmap(loader.width2, loader.height2, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(loader.bitmap);
						Paint paint = new Paint();
						if (!parentColorSaved) {
							parentColor = loader.backColor;
							parentColorSaved = true;
						}
						paint.setColor(parentColor);
						loader.backColor = -1;
						paint.setStyle(Paint.Style.FILL);
						canvas.drawRoundRect(new RectF(0.0F, 0.0F, loader.width2, loader.height2), 10.0F, 10.0F, paint);
						// Clearing inside the clip makes the parent's bitmap transparent over this
						// element's rectangle.
						canvas.clipRect(new RectF(baseX, baseY, baseX + width2 - 1, baseY + height2 - 1));
						canvas.drawColor(0, PorterDuff.Mode.CLEAR);
						break;
					}
					case -65:
						if(pendingEvent!=0){
							Engine.loadResource(pendingEvent, (byte) 1,
									-21, this, (short) -1,
									(byte) 1,(byte) 3);
							pendingEvent=0;
						}
						break;
				}
				// Restarting the clock makes the next -7 tick measure the animation from this
				// layout.
				startTime = System.currentTimeMillis();
				break;
			// Cursor drag: the framed slider moves only when the value matching its direction is
			// non-zero, using the same 0 to 100 mapping as handleKey.
			case -11:
				if (frame != null) {
					int level;
					if (direction == 0) {
						if (globalEvent == 0) {
							break;
						}
						level = (Engine.cursor.cursorY - startX) * 100 / height2;
					} else {
						if (map == 0) {
							break;
						}
						level = (Engine.cursor.cursorX - startY) * 100 / width2;
					}
					if (level > 100) {
						level = 100;
					} else if (level < 0) {
						level = 0;
					}
					setPercent(level);
				}
				break;
			case -7:

				if (visible) {
					int flag=0;
					long currentTimeMillis = System.currentTimeMillis();
					// Modes 8 and 9 grow fillLength in proportion to elapsed time; 500 elapsed of
					// a totalTimes of 2000 with fullLength 200 gives 50. Modes 10 and 11 slide the
					// filled part through offset until it reaches the end. At the end, modes 9 and
					// 11 set flag 1, while 8 and 10 set flag 2 or 3.
					switch (layoutMode) {
						default:
							break;
						case 8:
						case  9:
							slideOffset = (short) (((currentTimeMillis - startTime) * fullLength) / totalTimes);
							if (slideOffset >= fullLength) {
								flag=2;
								if (layoutMode==9)
									flag=1;
								slideOffset = (short) fullLength;
							}fillLength = slideOffset;
							if (frame!=null)
								if (type==-64)
								setPercent((fillLength * 100) / fullLength);
							break;
						case 10:
						case 11:
							slideOffset = (short) (((currentTimeMillis - startTime) * fullLength) / totalTimes);
							if (slideOffset + fillLength  > fullLength) {
								flag =3;
								if (layoutMode==11)
									flag=1;
								slideOffset = (short) ((fullLength - fillLength));
							}offset =   slideOffset;
							if (frame!=null)
								if (type==-64)
								setPercent((fillLength * 100) / fullLength);
							break;
					}
					// percent is recomputed from the fill on each tick, which relies on a non-zero
					// fullLength from an earlier layout event.
					percent= (byte) ((fillLength * 100) / fullLength);
					parent.onLayoutChanged();
					// Flag 1 runs loopAction once and cancels the ticker; flags 2 and 3 reset
					// startTime, so the next tick starts the sweep again from zero.
					if (flag==1) {
						if (this.loopAction != null) {
							GameScene.netHandler.run(this, this.loopAction, 0, this.listenerArg);
						}
						GameScene.ticker1.cancel(effectHandle);
						effectHandle =null;
					}else if (flag==2){
						slideOffset = (short) (savedFill-((speed * fullLength) / 1000));
						startTime = currentTimeMillis;
					}else if (flag==3){
						slideOffset= (short) (-((speed * fullLength) / 1000));
						startTime = currentTimeMillis;
					}
				}
				break;
			default:
				parent.onEvent(map, globalEvent, resultScene, second, obj);
				break;
		}
	}
	/**
	 * Setting releaseFlag makes a later -21 delivery recycle its entry. The ticker is cancelled,
	 * and for -66 the parent's cut-out bitmap is dropped.
	 */
	public final void release() {
		releaseFlag=1;
		visible=false;
		if(source!=null) {
			ObjLoader.cache.recycle(source);
			source=null;
		}
		if (effectHandle!=null) {
			GameScene.ticker1.cancel(effectHandle);
			effectHandle=null;
		}
		if (type==-66)
			((Panel)parent).bitmap=null;
	}
}
