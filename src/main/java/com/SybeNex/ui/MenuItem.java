/*
 * Draws one row of a collapsible menu tree owned by a GridWidget and animates its frame sprites.
 * The owner drives it through onEvent commands: -4 lays it out and requests each frame image, each
 * image comes back as -21 and starts its timer, -7 steps frame indices on ticks, and -14 moves the
 * row. Expanded rows pass -7 and -14 to their children, and -4 reaches children in every case.
 * Selection and expansion write frameStates[0] and the flags bits. release frees cached images for
 * the whole subtree.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class MenuItem extends Element {
	/**
	 * Child rows, null for a leaf; filled by addChildren and dropped by release.
	 */
	MenuItem[] children;
	boolean expanded;
	TileMap sprite;
	short originX;
	short originY;
	/**
	 * Index of the selected child, or -1 when none is selected.
	 */
	short selectedChild;
	/**
	 * Row height plus, while expanded, the height of the whole subtree.
	 */
	short currentHeight;
	byte spriteOffsetY;
	short itemHeight;
	short itemWidth;
	/**
	 * Also serves as the vertical text offset in draw and drawAt, and is copied to cloned
	 * children.
	 */
	byte style;
	/**
	 * Bit 1 selects the active text color; bit 2 requests the focus frame.
	 */
	byte flags;
	byte textAlign;
	GridWidget owner;
	Object tag;
	int activeColor;
	int inactiveColor;
	String text;
	long[] frameTimes;
	/**
	 * Per-slot frame duration in milliseconds, zoneA * 50.
	 */
	short[] frameTimers;
	byte[] pixelData;
	/**
	 * Resource ids, one per frame slot; the first -4 event uses them and sets this to null.
	 */
	short[] frameDelays;
	TileMap[] frameSprites;
	CacheEntry[] frameImages;
	/**
	 * Per-slot state passed to drawCell; setExpanded and the selection methods write slot 0.
	 */
	byte[] frameStates;
	byte[] frameIndices;
	Cell[] glyphs;
	boolean underlined;
	/**
	 * Number shown with digit glyphs, or -1 for none.
	 */
	short value;
	
	/**
	 * Empty frameSprites and frameTimes let draw and the -7 tick loop over nothing until -4
	 * allocates the real per-slot arrays.
	 */
	public MenuItem(GridWidget owner, short originX, short originY, short width, short height) {
		this.owner = owner;
		this.frameSprites = new TileMap[0];
		this.sprite = null;
		this.originX = originX;
		this.originY = originY;
		this.value = -1;
		this.itemHeight = height;
		this.itemWidth = width;
		this.textAlign = 6;
		this.frameTimes = new long[0];
		this.activeColor = this.owner.highlightColor;
		this.inactiveColor = this.owner.textColor;
		this.spriteOffsetY = 0;
		this.children = null;
		this.currentHeight = this.itemHeight;
		this.expanded = false;
		this.selectedChild = -1;
		this.underlined = false;
	}
	
	/**
	 * Bare item for cloneChild, which sets the owner, geometry and empty arrays afterwards.
	 */
	public MenuItem() {
		this.prev = null;
		this.next = null;
		this.children = null;
		this.expanded = false;
		this.selectedChild = -1;
	}
	
	/**
	 * Places the child index rows below originY: originY 40, itemHeight 20 and index 2 give 80.
	 * The child shares owner, size, style and x, starts collapsed and shows no number.
	 */
	private MenuItem cloneChild(int index) {
		MenuItem item = new MenuItem();
		item.owner = this.owner;
		item.frameSprites = new TileMap[0];
		item.sprite = null;
		item.originX = this.originX;
		item.originY = (short) (this.originY + this.itemHeight * index);
		item.value = -1;
		item.itemHeight = this.itemHeight;
		item.itemWidth = this.itemWidth;
		item.textAlign = 6;
		item.style = this.style;
		item.frameTimes = new long[0];
		item.activeColor = this.owner.highlightColor;
		item.inactiveColor = this.owner.textColor;
		item.spriteOffsetY = 0;
		item.children = null;
		item.currentHeight = item.itemHeight;
		item.expanded = false;
		return item;
	}
	
	@Override
	protected final byte update() {
		return 0;
	}

	@Override
	public final int getLength(int index) {
		return 0;
	}
	
	@Override
	protected final void reset() {
	}
	
	/**
	 * Returns 0 for every touch.
	 */
	@Override
	public final byte checkHit(int touchX, int touchY, byte phase) {
		return 0;
	}
	
	/**
	 * When collapsed, returns itemHeight. When expanded, it recurses with true, so every
	 * descendant counts even if that child is collapsed: itemHeight 20 with three leaf children
	 * gives 80.
	 */
	private short computeHeight(boolean expanded) {
		short totalHeight;
		int i;

		if (expanded) {
			totalHeight = this.itemHeight;
			if (this.children != null) {
				for (i = 0; i < this.children.length; ++i) {
					totalHeight = (short) (totalHeight + this.children[i].computeHeight(expanded));
				}

				return totalHeight;
			}
		} else {
			totalHeight = this.itemHeight;
		}

		return totalHeight;
	}

	/**
	 * currentHeight is updated before owner.layoutCells() runs, but the expanded field changes
	 * only after that call. frameStates must already exist, which needs a -4 event with
	 * frameDelays set.
	 */
	final void setExpanded(boolean expanded) {
		this.currentHeight = this.computeHeight(expanded);
		this.owner.layoutCells();
		this.expanded = expanded;
		if (this.expanded) {
			this.frameStates[0] = 1;
		} else {
			this.frameStates[0] = 0;
		}

	}
	
	/**
	 * Sets the selected child to state 2, clears its flags and recurses into its own selection, so
	 * the whole selected path is undone.
	 */
	public final void deselect() {
		if (this.selectedChild != -1) {
			this.children[this.selectedChild].frameStates[0] = 2;
			this.children[this.selectedChild].flags = 0;
			if (this.children[this.selectedChild].children != null) {
				this.children[this.selectedChild].deselect();
			}

			this.selectedChild = -1;
		}

	}
	
	/**
	 * Selects child 0 with state 3 and flags bit 1, then expands this row. The previous child
	 * loses only its flags, not its state. At least one child must exist.
	 */
	public final void selectFirst() {
		if (this.children != null) {
			if (this.selectedChild != -1) {
				this.children[this.selectedChild].flags = 0;
			}

			this.selectedChild = 0;
			this.children[0].frameStates[0] = 3;
			this.children[0].flags = 1;
			this.setExpanded(true);
		}
	}
	
	/**
	 * Returns only the new items. The first batch starts at row 1, one itemHeight below the
	 * parent. Later batches are cloned with index children.length + i and appended to a copied
	 * array.
	 */
	public final MenuItem[] addChildren(int count) {
		int i;

		if (this.children == null) {
			this.children = new MenuItem[count];

			for (i = 0; i < count; ++i) {
				this.children[i] = this.cloneChild(i + 1);
			}

			return this.children;
		} else {
			MenuItem[] newChildren = new MenuItem[count];

			for (i = 0; i < count; ++i) {
				newChildren[i] = this.cloneChild(this.children.length + i);
			}

			MenuItem[] merged = new MenuItem[this.children.length + count];
			System.arraycopy(this.children, 0, merged, 0, this.children.length);
			System.arraycopy(newChildren, 0, merged, this.children.length, newChildren.length);
			this.children = merged;
			return newChildren;
		}
	}

	/**
	 * Builds one cell per decimal digit from the first cells of owner.previousAnim, right-aligned.
	 * When value is -1 or previousAnim is null, glyphs keeps its old content.
	 */
	public final void setValue(short value) {
		Cell sourceCell;
		int i;
		this.value = value;
		if (this.value != -1 && this.owner.previousAnim != null) {
			this.sprite = this.owner.previousAnim;
			char[] digitsChars = String.valueOf(this.value).toCharArray();
			int[] digits = new int[digitsChars.length];

			for (i = 0; i < digits.length; ++i) {
				// Subtracting 48 turns '0'..'9' into 0..9.
				digits[i] = digitsChars[i] - 48;
			}

			this.glyphs = new Cell[digits.length];
			// Right-alignment shift: 4 cells of width 10 and value 37 give (4 - 2) * 10 = 20. The
			// value may not have more digits than the row has cells.
			short offsetX = (short) ((this.sprite.cells[0][0][0].length - digitsChars.length) * this.sprite.cells[0][0][0][0].width);

			for (i = 0; i < digits.length; ++i) {
				sourceCell = this.sprite.cells[0][0][0][i];
				Cell glyph = new Cell();
				glyph.srcY = sourceCell.srcY;
				glyph.width = sourceCell.width;
				glyph.x = (short) (sourceCell.x + offsetX);
				glyph.y = sourceCell.y;
				glyph.height = sourceCell.height;
				// The digit picks the source column: digit 3 in width-10 cells reads from srcX 30.
				glyph.srcX = (short) (digits[i] * sourceCell.width);
				glyph.setBitmap(sourceCell.bitmap);
				this.glyphs[i] = glyph;
			}

		}
	}
	
	public final void refresh() {
		this.owner.parent.onLayoutChanged();
	}
	
	/**
	 * startY is the horizontal and startX the vertical coordinate here. The owner's showHighlight
	 * forces the inactive color and hides the focus frame. Digits are drawn only for value >= 0,
	 * children only while expanded, and the result is always false.
	 */
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int tick) {
		int i;
		for (i = 0; i < this.frameSprites.length; ++i) {
			if (this.frameSprites[i] != null) {
				this.frameSprites[i].drawCell(this.startY, this.startX + this.spriteOffsetY, this.frameStates[i], (byte) 0, this.frameIndices[i], canvas);
			}
		}

		if (this.text != null) {
			if (this.owner.showHighlight || (this.flags & 1) <= 0) {
				paint.setColor(this.inactiveColor);
			} else {
				paint.setColor(this.activeColor);
			}

			paint.setStyle(Paint.Style.FILL);
			if (this.underlined) {
				// Underline is turned off again because the Paint is shared with later draws.
				paint.setUnderlineText(true);
				canvas.drawText(this.text, this.startY + this.textAlign, this.startX + this.style - Engine.fontAscent, paint);
				paint.setUnderlineText(false);
			} else {
				canvas.drawText(this.text, this.startY + this.textAlign, this.startX + this.style - Engine.fontAscent, paint);
			}
		}

		if (this.sprite != null && this.value >= 0) {
			TileMap.drawTiles(this.startY, this.startX, this.glyphs, canvas);
		}

		if ((this.flags & 2) > 0 && !this.owner.showHighlight) {
			TileMap currentAnim = this.owner.currentAnim;
			if (currentAnim != null) {
				currentAnim.drawCell(this.startY, this.startX, (byte) 0, (byte) 0, this.owner.animFrame, canvas);
			} else {
				paint.setColor(this.owner.highlightBorderColor);
				paint.setStyle(Paint.Style.STROKE);
				// With no focus animation, rectangles inset by 1 and 2 pixels form a 2-pixel
				// border inside the row.
				canvas.drawRoundRect(new RectF((float) (this.startY + 1), (float) (this.startX + 1), (float) (this.startY + 1 + this.itemWidth - 2), (float) (this.startX + 1 + this.itemHeight - 2)), 6.0F, 6.0F, paint);
				canvas.drawRoundRect(new RectF((float) (this.startY + 2), (float) (this.startX + 2), (float) (this.startY + 2 + this.itemWidth - 4), (float) (this.startX + 2 + this.itemHeight - 4)), 6.0F, 6.0F, paint);
			}
		}

		if (this.expanded) {
			for (i = 0; i < this.children.length; ++i) {
				this.children[i].draw(canvas, paint, tick);
			}

			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Draws at caller-given coordinates. Unlike draw, it reads the owner's colors directly,
	 * ignores showHighlight for text, skips the underline, draws digits whenever a sprite is set,
	 * and draws no children.
	 */
	public final boolean drawAt(Canvas canvas, Paint paint, int offsetX, int offsetY) {
		for (int i = 0; i < this.frameSprites.length; ++i) {
			if (this.frameSprites[i] != null) {
				this.frameSprites[i].drawCell(offsetX, offsetY + this.spriteOffsetY, this.frameStates[i], (byte) 0, this.frameIndices[i], canvas);
			}
		}

		if (this.text != null) {
			if ((this.flags & 1) > 0) {
				paint.setColor(this.owner.highlightColor);
			} else {
				paint.setColor(this.owner.textColor);
			}

			paint.setStyle(Paint.Style.FILL);
            canvas.drawText(this.text, offsetX + this.textAlign, offsetY + this.style - Engine.fontAscent, paint);
		}

		if (this.sprite != null) {
			TileMap.drawTiles(offsetX, offsetY, this.glyphs, canvas);
		}

		if ((this.flags & 2) > 0 && !this.owner.showHighlight) {
			TileMap currentAnim = this.owner.currentAnim;
			if (currentAnim != null) {
				currentAnim.drawCell(offsetX, offsetY, (byte) 0, (byte) 0, this.owner.animFrame, canvas);
			} else {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(this.owner.highlightBorderColor);
				canvas.drawRoundRect(new RectF((float) (offsetX + 1), (float) (offsetY + 1), (float) (offsetX + 1 + this.itemWidth - 2), (float) (offsetY + 1 + this.itemHeight - 2)), 6.0F, 6.0F, paint);
				canvas.drawRoundRect(new RectF((float) (offsetX + 2), (float) (offsetY + 2), (float) (offsetX + 2 + this.itemWidth - 4), (float) (offsetY + 2 + this.itemHeight - 4)), 6.0F, 6.0F, paint);
			}
		}

		return false;
	}
	
	/**
	 * Timing starts only when zoneA is positive; zoneA 4 gives a 200 ms frame. A row with neither
	 * prev nor next is linked into the owner once. A true flag sends the owner command -3.
	 */
	public final void startFrameAnim(int currentFrame, boolean startNewIfNull) {
		if (this.frameSprites[currentFrame].zoneA > 0) {
			this.frameTimes[currentFrame] = System.currentTimeMillis();
			this.frameTimers[currentFrame] = (short) (this.frameSprites[currentFrame].zoneA * 50);
			if (this.prev == null && this.next == null) {
				this.owner.linkCell(this);
			}
		}

		if (startNewIfNull) {
			this.owner.onEvent(0, 0, -3, 0, (Object) null);
		}
	}
	
	@Override
	protected final void onEvent(int key, int rawCode, int cmd, int evt, Object data) {
		CacheEntry entry;

		switch (cmd) {
		case -21:
			// After release, late replies are freed instead of stored.
			if (this.releaseFlag == 1) {
				ObjLoader.cache.releaseGl((CacheEntry) data);
			} else {
				// The old image in this slot is freed before the new one replaces it.
				if (this.frameImages[rawCode] != null) {
					ObjLoader.cache.releaseGl(this.frameImages[rawCode]);
				}

				this.frameImages[rawCode] = entry = (CacheEntry) data;
				this.frameIndices[rawCode] = 0;
				this.frameSprites[rawCode] = (TileMap) entry.value;
				this.startFrameAnim(rawCode, true);
			}
			break;

		default:
			break;

		case -14:
			this.startY = (short) (this.originX + key);
			this.startX = (short) (rawCode + evt);

			if (this.expanded) {
				// Children are stacked one itemHeight apart: evt 100 and itemHeight 20 put them at
				// 120, 140 and 160. A child's subtree height is not added.
				int nextY = evt + this.itemHeight;
				for (int i = 0; i < this.children.length; ++i) {
					this.children[i].onEvent(key, rawCode, cmd, nextY, data);
					nextY += this.itemHeight;
				}
			}
			break;
		case -7:
			int x;
			for (x = 0; x < this.frameSprites.length; ++x) {
				// A slot advances once frameTimers ms have passed since its last step, measured
				// against the owner's lastFrameTime.
				if (this.frameSprites[x] != null && this.frameSprites[x].zoneA != 0 && this.owner.lastFrameTime - this.frameTimes[x] >= this.frameTimers[x]) {
					this.frameTimes[x] = this.owner.lastFrameTime;
					// Wraps after the state's last tile: with 3 tiles the index runs 0, 1, 2, 0.
					if (this.frameSprites[x].tileIds[this.frameStates[x]] - 1 == this.frameIndices[x]) {
						this.frameIndices[x] = 0;
					} else {
						++this.frameIndices[x];
					}
				}
			}

			if (this.expanded) {
				for (x = 0; x < this.children.length; ++x) {
					this.children[x].onEvent(key, rawCode, cmd, evt, data);
				}

			}
			break;
		case -4:
			this.startY = (short) (this.originX + key);
			this.startX = (short) (rawCode + evt);
			if (this.frameDelays != null) {
				this.frameTimers = new short[this.frameDelays.length];
				this.frameSprites = new TileMap[this.frameDelays.length];
				this.frameImages = new CacheEntry[this.frameDelays.length];
				this.frameStates = new byte[this.frameDelays.length];
				this.frameIndices = new byte[this.frameDelays.length];
				this.frameTimes = new long[this.frameDelays.length];

				for (x = 0; x < this.frameDelays.length; ++x) {
					// Each reply returns as -21 with slot x as rawCode, so it fills the matching
					// slot.
					Engine.requestResource(this.frameDelays[x], (byte) 1, -21, this, (short) x, (byte) 1, (byte) 3);
				}

				// Cleared so a later -4 does not request the images again.
				this.frameDelays = null;
			}

			if (this.children != null) {
				int nextY = evt + this.itemHeight;
				for (int i = 0; i < this.children.length; ++i) {
					this.children[i].onEvent(key, rawCode, cmd, nextY, data);
					nextY += this.itemHeight;
				}
			}
		}

	}
	
	/**
	 * Sets releaseFlag so any -21 reply still pending is freed. Then it frees the images and
	 * releases every child before dropping the array.
	 */
	@Override
	public final void release() {
		int i;
		this.releaseFlag = 1;
		if (this.frameImages != null) {
			for (i = 0; i < this.frameImages.length; ++i) {
				if (this.frameImages[i] != null) {
					ObjLoader.cache.releaseGl(this.frameImages[i]);
				}
			}

			this.frameImages = null;
		}

		if (this.children != null) {
			for (i = 0; i < this.children.length; ++i) {
				this.children[i].release();
			}
		}

		this.children = null;
	}
}
