/*
 * Holds a grid of bitmap pieces arranged by layer, X and Y, and draws one grid slot at a time onto
 * an Android Canvas. Each slot is an array of Cell objects. The draw paths call setTile on the
 * slot only when its first cell's offsets differ from the requested position, then clip to each
 * cell's rectangle and draw its bitmap with its matrix. Bitmaps arrive through onEvent, which
 * stores each cache entry in images and gives it to every cell with a matching id; after release,
 * later arrivals go back to the cache. copy and the copyCells methods build separate Cell copies
 * of the same layout.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class TileMap extends Element
{
	/**
	 * Cache entries indexed by cell id, filled by onEvent and handed back to ObjLoader.cache in
	 * release; the array must be large enough for every key before onEvent runs.
	 */
	CacheEntry[] images;

	short       height;
	short       width;
	short      cellWidth;
	short      cellHeight;
	short      offsetX;
	short      offsetY;
	Cell[][][][] cells; //层-X-Y-资源块
	Anchor2[][] anchors;
	byte[] tileIds;
	short    centerX, centerY;
	/**
	 * Derived in the first constructor from the first anchor's left edge and vertical middle, or
	 * set to (0, centerY) when there are no anchors.
	 */
	short    anchorY, anchorX;
	byte     stepY, stepX;
	// startInsets and endInsets are the model's two byte tables: frame insets ([0] vertical, [1]
	// horizontal) for window frames, step tables for walking sprites.
	byte[] startInsets;
	
	 /**
	  * onEvent counts arrivals in loadedCount; once it reaches loadTotal, the owner's entry gets
	  * type 2 and the owner reference is dropped.
	  */
	 byte loadTotal;
	 byte loadedCount;
	 byte pendingCount;
	 short tileCount;
	 byte[] endInsets;
	
	/**
	 * Cleared after the last load arrives and set to null in copies, so it is only valid while
	 * loading.
	 */
	ActorNode owner;

	 byte zoneA;
	 byte zoneB;

	/**
	 * Stores the layout as given and takes listenerArg from the actor's resourceId, narrowed to
	 * short. A zero cx with width 64 and height 48 gives a center of (32, 24), and cy is replaced
	 * as well. With anchors, a first anchor with top 10 and height 20 gives anchorY 20.
	 */
	public TileMap(ActorNode actor, short w, short h, short ox, short oy, short cw, short ch, short cx,
			short cy, byte sx, byte sy, byte za, byte zb, byte[] ids, Cell[][][][] cells,
			Anchor2[][] anchors)
	{
		this.height = h;
		this.width = w;
		this.offsetX = ((ox));
		this.offsetY = ((oy));
		this.cells = cells;
		this.cellWidth = ((cw));
		this.cellHeight = ((ch));
		this.anchors = anchors;
		this.tileIds = ids;
		listenerArg = ((short) (actor.resourceId));
		this.zoneA = za;
		type = 0;
		this.zoneB = zb;
		owner = actor;
		this.stepY = sy;
		this.stepX = sx;
		this.centerX = ((cx));
		this.centerY = ((cy));
		if (centerX == 0)
		{
			centerX = (short) (width / 2);
			centerY = (short) (height / 2);
		}
		if (this.anchors != null)
		{
			anchorX = (anchors[0][0].left);
			anchorY = (short) (anchors[0][0].top + anchors[0][0].height / 2);

		} else
		{
			anchorX = 0;
			anchorY = centerY;
		}
	}

	/**
	 * Sets only the size; cells stays null, so the draw and copy methods that read cells fail
	 * until a grid is assigned.
	 */
	public TileMap(short w, short h)
	{
		this.height = h;
		this.width = w;
	}

	/**
	 * Only the first cell's offsets are compared, so a slot is treated as sharing one position and
	 * setTile runs for every cell or for none. Each bitmap is clipped to its own rectangle between
	 * save and restore, so clips do not build up across cells. Any exception, such as an index
	 * outside the grid, is printed with listenerArg and the slot is skipped.
	 */
	public final void drawCell(int x, int y, byte layer, byte px, byte py, Canvas g)
	{
		try
		{
			Cell[] cell = cells[layer][px][py];
			if (cell.length == 0)
			{
				return;
			}
			if ((cell[0].offsetX == x) && (cell[0].offsetY == y))
			{
				for (int i = 0; i < cell.length; i++)
				{
					Cell cc = cell[i];
					g.save();
					g.clipRect(cc.clip);
					g.drawBitmap(cc.bitmap, cc.matrix, null);
					g.restore();
				}

			} else
			{
				for (int i = 0; i < cell.length; i++)
				{
					Cell cc = cell[i];
					cc.setTile(x, y);
					g.save();
					g.clipRect(cc.clip);
					g.drawBitmap(cc.bitmap, cc.matrix, null);
					g.restore();
				}
			}

		} catch (Exception x2)
		{
			System.out.println("G文件出错  " + listenerArg);
			x2.printStackTrace();
		}
	}


	public final void drawFrame(int x, int y, byte layer, byte px, byte py, Canvas g) { drawCell(x, y, layer, px, py, g); }

	public static void drawCells(int x, int y, Cell[] cell, Canvas g, Paint paint) { drawTilesPaint(x, y, cell, g, paint); }

	public static void drawTilePaint(int x, int y, Cell[] cell, Canvas g, Paint paint) { drawTilesPaint(x, y, cell, g, paint); }

	public final void drawStack(int x, int y, byte x1, byte y1, Canvas g)
	{

		// Always reads X index 0 of layer x1, with y1 picking the slot within that column.
		Cell[] cell = cells[x1][0][y1];
		if (cell.length == 0)
		{
			return;
		}
		if ((cell[0].offsetX == x) && (cell[0].offsetY == y))
		{
			for (int i = 0; i < cell.length; i++)
			{
				Cell cc = cell[i];
				g.save();
				g.clipRect(cc.clip);
				g.drawBitmap(cc.bitmap, cc.matrix, null);
				g.restore();
			}

		} else
		{
			for (int i = 0; i < cell.length; i++)
			{
				Cell cc = cell[i];
				cc.setTile(x, y);
				g.save();
				g.clipRect(cc.clip);
				g.drawBitmap(cc.bitmap, cc.matrix, null);
				g.restore();
			}
		}
	}


	/**
	 * Same logic as drawCell for a slot the caller supplies, without the exception guard and
	 * without a Paint.
	 */
	public static void drawTiles(int x, int y, Cell[] cell, Canvas g)
	{
		if (cell.length == 0)
		{
			return;
		}
		if ((cell[0].offsetX == x) && (cell[0].offsetY == y))
		{
			for (int i = 0; i < cell.length; i++)
			{
				Cell cc = cell[i];
				g.save();
				g.clipRect(cc.clip);
				g.drawBitmap(cc.bitmap, cc.matrix, null);
				g.restore();
			}

		} else
		{
			for (int i = 0; i < cell.length; i++)
			{
				Cell cc = cell[i];
				cc.setTile(x, y);
				g.save();
				g.clipRect(cc.clip);
				g.drawBitmap(cc.bitmap, cc.matrix, null);
				g.restore();
			}
		}
	}

	/**
	 * Calls setTile on every cell of a two-dimensional group without drawing, for example before
	 * drawAll, which never repositions.
	 */
	public static void updateTiles(int x, int y, Cell[][] cell)
	{
		for (int i = 0; i < cell.length; i++)
		{
			for (int j = 0; j < cell[i].length; j++)
			{
				cell[i][j].setTile(x, y);
			}
		}
	}

	public static void drawAll(Cell[] cell, Canvas g)
	{
		for (int i = 0; i < cell.length; i++)
		{
			Cell cc = cell[i];
			g.save();
			g.clipRect(cc.clip);
			g.drawBitmap(cc.bitmap, cc.matrix, null);
			g.restore();
		}
	}

	/**
	 * Used by drawCells and drawTilePaint; the given paint goes to every drawBitmap call.
	 */
	public static void drawTilesPaint(int x, int y, Cell[] cell, Canvas g,
			Paint paint)
	{
		if (cell.length == 0)
		{
			return;
		}
		if ((cell[0].offsetX == x) && (cell[0].offsetY == y))
		{
			for (int i = 0; i < cell.length; i++)
			{
				Cell cc = cell[i];
				g.save();
				g.clipRect(cc.clip);
				g.drawBitmap(cc.bitmap, cc.matrix, paint);
				g.restore();
			}

		} else
		{
			for (int i = 0; i < cell.length; i++)
			{
				Cell cc = cell[i];
				cc.setTile(x, y);
				g.save();
				g.clipRect(cc.clip);
				g.drawBitmap(cc.bitmap, cc.matrix, paint);
				g.restore();
			}
		}
	}

	/**
	 * Only type -20 events are handled, with key as the cell id and data as a CacheEntry whose
	 * value is a Bitmap. Each arrival scans the whole grid, so the cost grows with the total
	 * number of cells.
	 */
	@Override
	protected final void onEvent(int id, int key, int type, int mode, Object data)
	{
		if ( type != -20 )
			return;
		
		if ( releaseFlag != 1 )
		{
			images[key] = (CacheEntry) data;
			for ( int i = 0 ; i < cells.length ; i++ )
			{
				for ( int j = 0 ; j < cells[i].length ; j++ )
				{
					for ( int k = 0 ; k < cells[i][j].length ; k++ )
					{
						for ( int l = 0 ; l < cells[i][j][k].length ; l++ )
						{
							Cell c = cells[i][j][k][l];
							if ( c.id == key )
							{
								c.setBitmap((Bitmap)((CacheEntry)data).value);
							}
						}
					}
				}
			}
			// With loadTotal 3, the third arrival makes loadedCount 3 and finishes loading;
			// repeated keys also count.
			if ( (++loadedCount) >= loadTotal )
			{
				owner.entry.type = 2;
				owner = null;
			}
		}
		else
		{
			ObjLoader.cache.releaseBitmap((CacheEntry)data);
		}
	}

	@Override
	protected final void reset()
	{

	}

	@Override
	protected final byte update()
	{
		return 0;
	}

	@Override
	public final void release()
	{
		// Set before freeing, so load events that arrive later release their bitmaps instead of
		// filling images again.
		releaseFlag = 1;
		BitmapCacheThread cache = ObjLoader.cache;
		if ( images != null )
		{
			for ( int i = 0 ; i < images.length ; i++ )
			{
				if ( images[i] != null )
				{
					cache.releaseBitmap(images[i]);
					images[i] = null;
				}
			}
			images = null;
		}
	}

	@Override
	public final int getLength(int type)
	{
		return 0;
	}

	@Override
	public final byte checkHit(int x, int y, byte key)
	{
		return 0;
	}

	/**
	 * Draws nothing and returns false; rendering goes through drawCell, drawStack and the static
	 * helpers.
	 */
	@Override
	public final boolean draw(Canvas g, Paint paint, int mode)
	{
		return false;
	}


	

	/**
	 * The copy gets a new ActorNode whose resourceId is this map's listenerArg; loadTotal and
	 * loadedCount are not copied and start at zero.
	 */
	public final TileMap copy()
	{
		ActorNode o = new ActorNode();
		o.resourceId = listenerArg;
		// cells is passed as null and replaced by a deep copy. tileIds, anchors, startInsets and
		// endInsets stay shared with this map, and images is not copied.
		TileMap cc = new TileMap(o, width, height, offsetX,
				offsetY, cellWidth, cellHeight, centerX, centerY, stepX,
				stepY, zoneA, zoneB, tileIds, null, anchors);
		
		Cell[][][][] cA = copyCells();
		           
		cc.cells = cA;
		cc.startInsets = startInsets;
		cc.endInsets = endInsets;
		cc.tileCount = tileCount;
		cc.pendingCount = pendingCount;
		cc.owner = null;
		return cc;
	}

	/**
	 * Copies only layer 0 into a new X-Y-cell array, taking the Y size from cells[0][0], so layer
	 * 0 needs at least one column.
	 */
	public final Cell[][][] copyCellsZero()
	{
		Cell[][][] cA = new Cell[cells[0].length][cells[0][0].length][];
		for (int i = 0; i < cells[0].length; i++)
		{
			for (int j = 0; j < cells[0][i].length; j++)
			{
				cA[i][j] = new Cell[cells[0][i][j].length];
				for (int k = 0; k < cells[0][i][j].length; k++)
				{
					cA[i][j][k] = cells[0][i][j][k].copy();
				}
			}
		}
		return cA;
	}

	/**
	 * Copies the Y slots at one layer and X index, calling copy on each Cell.
	 */
	public final Cell[][] copyCellsAt(int layer, int row)
	{
		Cell[][] cA = new Cell[cells[layer][row].length][];
		for (int i = 0; i < cells[layer][row].length; i++)
		{
			cA[i] = new Cell[cells[layer][row][i].length];
			for (int j = 0; j < cA[i].length; j++)
			{
				cA[i][j] = cells[layer][row][i][j].copy();
			}
		}
		return cA;
	}

	/**
	 * Rebuilds every level of the array and calls copy on each Cell, so the copy's arrays and Cell
	 * objects are separate from this map's.
	 */
	public final Cell[][][][] copyCells()
	{
		Cell[][][][] cA = new Cell[cells.length][][][];
		for (int i = 0; i < cA.length; i++)
		{
			cA[i] = new Cell[cells[i].length][][];
			for (int j = 0; j < cells[i].length; j++)
			{
				cA[i][j] = new Cell[cells[i][j].length][];
				for (int k = 0; k < cells[i][j].length; k++)
				{
					cA[i][j][k] = new Cell[cells[i][j][k].length];
					for (int k2 = 0; k2 < cells[i][j][k].length; k2++)
					{
						cA[i][j][k][k2] = cells[i][j][k][k2].copy();
					}
				}
			}
		}
		return cA;
	}
}
