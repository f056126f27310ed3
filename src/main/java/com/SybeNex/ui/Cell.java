package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * One drawable slice of a shared bitmap, with a matrix that places it and bounds that cover its
 * area.
 */
public final class Cell {

	byte id;
	byte group;
	byte mirror;
	byte digit;

	int offsetX;
	int offsetY;

	short x;
	short y;
	short srcX;
	short srcY;
	short width;
	short height;

	Bitmap bitmap;
	Matrix matrix;
	Rect clip;

	/**
	 * Row-major 3x3 matrix that mirrors about x=0, so callers add the bitmap width. With width 32
	 * and x-srcX of -10, the translate is 22, giving the same -10..22 span as unmirrored.
	 */
	public static float[] flipValues = new float[] { -1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f };

	/**
	 * Offsets are set to 0 first, so the offset terms add nothing, and the bitmap is shared rather
	 * than copied. Bounds ignore srcX and srcY; the matrix uses them.
	 */
	public final Cell copy() {
		Cell cell = new Cell();
		cell.bitmap = this.bitmap;
		cell.offsetX = 0;
		cell.offsetY = 0;
		cell.x = this.x;
		cell.y = this.y;
		cell.srcX = this.srcX;
		cell.srcY = this.srcY;
		cell.width = this.width;
		cell.height = this.height;

		cell.group = this.group;
		cell.id = this.id;
		cell.mirror = this.mirror;
		if (cell.mirror == 0) {
			cell.matrix = new Matrix();
			cell.matrix.postTranslate((this.x - this.srcX) + cell.offsetX, (this.y - this.srcY) + cell.offsetY);
		} else {
			cell.matrix = new Matrix();
			cell.matrix.setValues(flipValues);
			cell.matrix.postTranslate(this.bitmap.getWidth() + (this.x - this.srcX) + cell.offsetX, (this.y - this.srcY) + cell.offsetY);
		}
		cell.clip = new Rect(this.x + cell.offsetX, this.y + cell.offsetY, this.x + this.width + cell.offsetX, this.y + this.height + cell.offsetY);
		return cell;
	}

	public final Cell copyPlain() {
		Cell cell = new Cell();
		cell.bitmap = this.bitmap;
		cell.offsetX = 0;
		cell.offsetY = 0;
		cell.x = this.x;
		cell.y = this.y;
		cell.srcX = this.srcX;
		cell.srcY = this.srcY;
		cell.width = this.width;
		cell.height = this.height;

		cell.group = this.group;
		cell.id = this.id;
		cell.mirror = this.mirror;
		if (cell.mirror == 0) {
			cell.matrix = new Matrix();
			cell.matrix.postTranslate((this.x - this.srcX), (this.y - this.srcY));
		} else {
			cell.matrix = new Matrix();
			cell.matrix.setValues(flipValues);
			cell.matrix.postTranslate(this.bitmap.getWidth() + (this.x - this.srcX), (this.y - this.srcY));
		}
		cell.clip = new Rect(this.x, this.y, this.x + this.width, this.y + this.height);
		return cell;
	}

	/**
	 * Builds a fresh matrix and clears the offsets, discarding any earlier setTile.
	 */
	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		if (this.mirror == 0) {
			this.matrix = new Matrix();
			this.matrix.setTranslate((this.x - this.srcX), (this.y - this.srcY));
		} else {
			this.matrix = new Matrix();
			this.matrix.setValues(flipValues);
			this.matrix.postTranslate(this.bitmap.getWidth() + (this.x - this.srcX), (this.y - this.srcY));
		}
		this.clip = new Rect(this.x, this.y, this.x + this.width, this.y + this.height);
		this.offsetX = 0;
		this.offsetY = 0;
	}

	/**
	 * Keeps the current offsets and reuses the existing matrix, which must already have been
	 * created.
	 */
	public final void updateBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		if (this.mirror == 0) {
			this.matrix.setTranslate((this.x - this.srcX) + this.offsetX, (this.y - this.srcY) + this.offsetY);
		} else {
			this.matrix.setValues(flipValues);
			this.matrix.postTranslate(this.bitmap.getWidth() + (this.x - this.srcX) + this.offsetX, (this.y - this.srcY) + this.offsetY);
		}
		
		this.clip = new Rect(this.x + this.offsetX, this.y + this.offsetY, this.x + this.width + this.offsetX, this.y + this.height + this.offsetY);
	}

	/**
	 * Takes an absolute offset; the fields briefly hold the delta. Starting from 5, setTile(12,
	 * ...) shifts by 7 and stores 12.
	 */
	public final void setTile(int offsetX, int offsetY) {
		this.offsetX = offsetX - this.offsetX;
		this.offsetY = offsetY - this.offsetY;
		this.matrix.postTranslate(this.offsetX, this.offsetY);
		this.clip.offset(this.offsetX, this.offsetY);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public final void rebuild() {
		if (this.mirror == 0) {
			this.matrix.setTranslate((this.x - this.srcX) + this.offsetX, (this.y - this.srcY) + this.offsetY);
		} else {
			this.matrix.setValues(flipValues);
			this.matrix.postTranslate(this.bitmap.getWidth() + (this.x - this.srcX) + this.offsetX, (this.y - this.srcY) + this.offsetY);
		}
		this.clip = new Rect(this.x + this.offsetX, this.y + this.offsetY, this.x + this.width + this.offsetX, this.y + this.height + this.offsetY);
	}

	/**
	 * Both mirror modes contain x - srcX once, so changing srcX from 10 to 14 moves the
	 * image 4 left. Bounds stay unchanged.
	 */
	public final void setOffset(short srcX) {
		this.matrix.postTranslate(this.srcX - srcX, 0);
		this.srcX = srcX;
	}

}
