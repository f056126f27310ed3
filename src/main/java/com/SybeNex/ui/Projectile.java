/*
 * Animates an effect from a caster to a target, driven by ticks from GameScene.ticker1. With flag
 * value 2 and a target more than 24 pixels away, a tile-map bitmap is rotated toward the target
 * and moved a fixed step per tick. Otherwise, or after that flight when flags exceed 3, the tile
 * map's layer 2 animation plays at an anchor on the target. The constructor prepares and
 * schedules, onEvent advances on each tick, draw renders the current phase, and release sets the
 * target's animIndex back to 1.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class Projectile extends Element {
	Engine engine;
	boolean waiting;
	int lastX;
	int lastY;
	byte phase;
	byte step;
	Effect effect;
	BaseSprite target;
	Bitmap bitmap;

	byte row;
	byte frameTotal;
	short curX;
	short curY;
	byte frameIdx;
	short stepX;
	short stepY;
	Matrix matrix;
	TileMap tileMap;
	short width;
	short height;
	byte flags;
	byte[] tileIds;
	
	public Projectile(BaseSprite caster, Engine engine, BaseSprite target, TileMap tile, short delay, byte flags) {
		// Returns before any field is set and before scheduling, so this kind of target gets no
		// effect.
		if (target.type == 1 && target.stepIndex == 3) {
			return;
		}
		this.engine = engine;
		this.waiting = true;
		this.tileMap = tile;
		this.tileIds = this.tileMap.tileIds;
		this.flags = flags;
		this.target = target;
		this.width = this.tileMap.width;
		this.height = this.tileMap.height;
		this.target.animIndex = 0;
		
		// Flag value 2 selects a flying bitmap; frameTotal, the flight length, is tileIds[1] plus
		// 1.
		if ((this.flags & 2) > 0) {
			this.phase = 1;
			this.frameTotal = (byte) (this.tileIds[1] + 1);
			if (this.frameTotal > 1) {
				this.bitmap = this.tileMap.cells[1][0][0][0].bitmap;

				if (this.bitmap != null) {
					this.startX = (short) (caster.offsetX + caster.graphicsDef.anchorX);
					this.startY = (short) (caster.offsetY + caster.graphicsDef.anchorY);

					this.curX = (short) (this.target.offsetX + this.target.graphicsDef.anchorX);
					this.curY = (short) (this.target.offsetY + this.target.graphicsDef.anchorY);
					int diffX = this.curX - this.startX;
					int diffY = this.curY - this.startY;

					// Within 24 pixels on both axes no bitmap is kept, so onEvent falls back to
					// the tile animation at the target.
					if (Math.abs(diffX) <= 24 && Math.abs(diffY) <= 24) {
						this.bitmap = null;
					} else {

						// Angle 0 means the target is straight below. With dx=30 and dy=30 the
						// diffY > 0 branch gives -atan(1) in degrees, which is -45.
						float angle;
						if (diffX == 0) {
							if (diffY > 0) {
								angle = 0.0f;
							} else {
								angle = 180.0f;
							}
						} else if (diffX > 0) {
							if (diffY == 0) {
								angle = -90.0f;
							} else {
								if (diffY > 0) {
									angle = -(float) (Math.atan((float) diffX / (float) diffY) * (float) (180 / Math.PI));
								} else {
									angle = -90.0f + (float) (Math.atan((float) diffY / (float) diffX) * (float) (180 / Math.PI));
								}
							}
						} else {
							if (diffY == 0) {
								angle = -270.0f;
							} else {
								if (diffY > 0) {
									angle = -360.0f - (float) (Math.atan((float) diffX / (float) diffY) * (float) (180 / Math.PI));
								} else {
									angle = -180.0f - (float) (Math.atan((float) diffX / (float) diffY) * (float) (180 / Math.PI));
								}
							}
						}
						// Integer division: dx=100 over 5 frames moves 20 per tick, and any
						// remainder is dropped.
						this.stepX = (short) (diffX / this.frameTotal);
						this.stepY = (short) (diffY / this.frameTotal);
						this.matrix = new Matrix();
						// The pivot is half of each side scaled by |cos angle|. A 40x20 bitmap at
						// -45 gives 28 and 14, which halve to 14 and 7.
						int drawWidth = Math.abs((int)(bitmap.getWidth()*Math.cos(Math.toRadians(angle)))) ;
						int drawHeight = Math.abs((int)(bitmap.getHeight()*Math.cos(Math.toRadians(angle)))) ;

						drawWidth/=2;
						drawHeight/=2;
						matrix.postRotate(angle, drawWidth, drawHeight);

						this.frameIdx = (byte) 0;

						this.curX = (short) (this.stepX - drawWidth);
						this.curY = (short) (this.stepY - drawHeight);
					}
				}
			}
		} else {
			this.phase = (byte) 2;
			switch (flags >> 4) {
				case 0:
					this.curX = (short) (this.target.graphicsDef.anchorX - this.tileMap.centerX);
					this.curY = (short) (this.target.graphicsDef.anchorY - this.tileMap.centerY);
					break;
				case 1:
					this.curX = (short) (this.target.graphicsDef.cellWidth - this.tileMap.centerX);
					this.curY = (short) (this.target.graphicsDef.cellHeight - this.tileMap.centerY);
					break;
				case 2:
					this.curX = (short) (this.target.graphicsDef.centerX - this.tileMap.centerX);
					this.curY = (short) (this.target.graphicsDef.centerY - this.tileMap.centerY);
					break;

			}
			// When layer 2 has 8 entries, the caster's rowIndex picks the row; otherwise row 0 is
			// used.
			if (this.tileMap.cells[2].length == 8) {
				this.row = caster.rowIndex;
			} else {
				this.row = 0;
			}

		}

		this.step = 0;
		// Phase is reset to 0 whatever was set above; the first onEvent chooses phase 1 or 2
		// again.
		this.phase = 0;

		// Sends event -38 with this projectile to the target, then schedules the first tick after
		// delay.
		this.target.onEvent(0, 0, -38, 0, this);
		this.effect = GameScene.ticker1.schedule(this, delay);
	}

	@Override
	public final int getLength(int p1) {
		return 0;
	}

	@Override
	public final byte checkHit(int x, int y, byte flag) {
		return 0;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int alpha) {
		if (!this.waiting) {
			if (this.phase == 1) {
				if (this.bitmap != null) {
					int drawX = startX + this.curX;
					int drawY = startY + this.curY;

					// lastX holds the delta only briefly. With start 100 and curX 10, then 30, the
					// first draw moves 110 and the next moves 20.
					this.lastX = drawX - this.lastX;
					this.lastY = drawY - this.lastY;

					this.matrix.postTranslate(this.lastX, this.lastY);
					this.lastX = drawX;

					this.lastY = drawY;
					
					canvas.drawBitmap(this.bitmap, this.matrix, null);
				}
			} else {
				tileMap.drawCell(this.target.offsetX + this.curX,
						this.target.offsetY + this.curY,
						(byte) 2, this.row, this.step, canvas);
			}
		}
		return true;
	}

	@Override
	protected final void onEvent(int p1, int p2, int eventId, int p4, Object p5) {
		if (this.waiting) {
			this.waiting = false;
			// On the first tick a kept bitmap flies at 100 ms per step. Otherwise the anchor is
			// read again from the target's current graphicsDef, and frames run zoneA*50 ms apart.
			if ((this.flags & 2) > 0 && this.bitmap != null) {
				this.effect.interval = 100;
				this.phase = 1;
			} else {
				this.phase = 2;
				this.effect.interval = this.tileMap.zoneA * 50;
				switch (this.flags >> 4) {
					case 0:
						this.curX = (short) (this.target.graphicsDef.anchorX - this.tileMap.centerX);
						this.curY = (short) (this.target.graphicsDef.anchorY - this.tileMap.centerY);
						break;
					case 1:
						this.curX = (short) (this.target.graphicsDef.cellWidth - this.tileMap.centerX);
						this.curY = (short) (this.target.graphicsDef.cellHeight - this.tileMap.centerY);
						break;
					case 2:
						this.curX = (short) (this.target.graphicsDef.centerX - this.tileMap.centerX);
						this.curY = (short) (this.target.graphicsDef.centerY - this.tileMap.centerY);
						break;

				}
			}

			engine.advance();
		} else {
			if (this.phase == 1) {
				// With frameTotal 5, frameIdx goes from 0 to 3 and the flight ends when 3+2
				// reaches 5.
				if (this.frameIdx + 2 >= this.frameTotal) {
					if (this.flags <= (byte) 3) {
						waiting = true;
						this.release();
					} else {
						this.waiting = true;
						// Masking with 245 clears the values 2 and 8. The next tick then sees
						// waiting set and restarts with the tile animation: for example, flags 18
						// becomes 16, which is anchor mode 1.
						this.flags = (byte) (this.flags & 245);
					}
				} else {
					this.frameIdx++;

					this.curX += stepX;
					this.curY += this.stepY;
				}
			} else if (step + 1 == this.tileIds[2]) {
				waiting = true;
				this.release();
			} else {
				this.step++;
			}
			engine.advance();
		}
	}

	@Override
	protected final byte update() {
		return 0;
	}

	@Override
	protected final void reset() {
	}

	@Override
	public final void release() {
		// Restores the target's animIndex, which the constructor set to 0, and drops the bitmap
		// and matrix.
		this.target.animIndex = 1;
		this.releaseFlag = 1;
		
		this.bitmap=null;
		this.matrix=null;
	}
}
