/*
 * A sized element that is placed in a flowing layout and tracks whether it overlaps the visible
 * area of its owning `level` field. It draws either a placeholder rectangle or one cell of a
 * `TileMap` animation. The layout event `-4` places it and, the first time, uses `linkedId` to
 * request the animation. Event `-21` later delivers the animation as a cache entry. Tick event
 * `-7` then steps the animation, while scroll events `-14` to `-18` move the element and recompute
 * its visibility in `mode`. Key and release input goes either to the network handler, with
 * `extraData`, or to the level's host.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ObstacleSprite extends Element2 {
	/**
	 * Id sent with event `-21` on the first layout pass to ask for this element's animation; it is
	 * zeroed afterwards so the request is made once.
	 */
	short linkedId;
	byte frameIndex;
	byte animStep;
	TextField level;
	TileMap animation;
	boolean highlighted;
	/**
	 * Payload bytes that follow the fixed 7-byte header in the chunk; when present, a key press
	 * runs them through the network handler instead of calling the host.
	 */
	byte[] extraData;
	CacheEntry attachment;
	/**
	 * Frame time of the last animation step; compared with `effectId` to pace stepping.
	 */
	long lastTick;
	/**
	 * Drawing x position, derived from `originX` minus any horizontal scroll offset.
	 */
	short posX;

	/**
	 * Reads a fixed 7-byte record at `offset`: short `linkedId`, byte `frameIndex`, short width,
	 * short height; `listenerArg` takes the given id.
	 */
	public ObstacleSprite(short id, byte[] raw, int offset, int chunkSize, TextField tf) {
		type = 1;
		listenerArg = id;
		highlighted = false;
		linkedId = GameConnection.readShort(raw, offset);
		offset += 2;
		frameIndex = raw[offset++];
		width2 = GameConnection.readShort(raw, offset);
		offset += 2;
		height2 = GameConnection.readShort(raw, offset);
		offset += 2;
		mode = 0;
		level = tf;
		animStep = 0;
		// Any bytes beyond the 7-byte header are copied; e.g. a `chunkSize` of 12 gives 5 bytes of
		// `extraData`, while exactly 7 leaves it null.
		if (chunkSize - 7 > 0) {
			extraData = new byte[chunkSize - 7];
			System.arraycopy(raw, offset, extraData, 0, extraData.length);
		}
	}

	/**
	 * Builds the element directly from values, with no listener id and no payload.
	 */
	public ObstacleSprite(short uid, byte frame, short w, short h, TextField tf) {
		type = 1;
		listenerArg = 0;
		highlighted = false;
		linkedId = uid;
		frameIndex = frame;
		width2 = w;
		height2 = h;
		mode = 0;
		level = tf;
		animStep = 0;
		extraData = null;
	}

	@Override
	protected final void onEvent(int param, int posY, int eventType, int scrollOffset, Object data) {
		switch (eventType) {
		case -15:
			int screenCenterX;
			int elemCenterX;
			int screenCenterY;
			int elemCenterY;
			// Vertical scroll: moves the drawing y by `scrollOffset`, then tests vertical overlap
			// first and horizontal overlap only if that passes.
			contentY = (short) (originY - scrollOffset);
			startX = (short) (originY + posY);
			screenCenterY = level.height2 / 2 + level.contentY; 
			elemCenterY = height2 / 2 + contentY;
			// Two spans overlap when their centres are closer than half their summed sizes: a
			// level of height 100 at y 0 (centre 50) and an element of height 20 at y 95 (centre
			// 105) differ by 55, which is less than 60, so the element is visible.
			if (Math.abs(elemCenterY - screenCenterY) < (level.height2 + height2) / 2) {
				mode = 1;
			} else {
				mode = 0;
			}
			if (mode == 1) {
				screenCenterX = level.width2 / 2 + level.originX;
				elemCenterX = width2 / 2 + posX;
				if (Math.abs(elemCenterX - screenCenterX) < (level.width2 + width2) / 2) {
					mode = 1;
				} else {
					mode = 0;
				}
			}
			break;
		case -16:
			// Horizontal scroll: the same test as the vertical case, but horizontal overlap is
			// checked first.
			posX = (short) (originX - scrollOffset);
			startY = (short) (originX + param);
			screenCenterX = level.width2 / 2 + level.originX; 
			elemCenterX = width2 / 2 + posX;
			if (Math.abs(elemCenterX - screenCenterX) < (level.width2 + width2) / 2) {
				mode = 1;
			} else {
				mode = 0;
			}
			if (mode == 1) {
				screenCenterY = level.height2 / 2 + level.contentY;
				elemCenterY = height2 / 2 + contentY;
				if (Math.abs(elemCenterY - screenCenterY) < (level.height2 + height2) / 2) {
					mode = 1;
				} else {
					mode = 0;
				}
			}
			break;
		case -17:
			// Events `-17` and `-18` shift the element by a delta without rechecking visibility.
			originX += param;
			startY += param;
			break;
		case -18:
			contentY += posY;
			originY += posY;
			startX += posY;
			break;
		case -14:
			contentY = (short) (originY - scrollOffset);
			startY = (short) (originX + param);
			startX = (short) (contentY + posY);
			screenCenterX = level.width2 / 2 + level.originX;
			elemCenterX = width2 / 2 + posX;
			if (Math.abs(elemCenterX - screenCenterX) < (level.width2 + width2) / 2) {
				mode = 1;
			} else {
				mode = 0;
			}
			if (mode == 1) {
				screenCenterY = level.height2 / 2 + level.contentY;
				elemCenterY = height2 / 2 + contentY;
				if (Math.abs(elemCenterY - screenCenterY) < (level.height2 + height2) / 2) {
					mode = 1;
				} else {
					mode = 0;
				}
			}
			break;
		case -21:
			// A release that arrived before the animation was delivered means the entry is handed
			// straight back to the cache rather than kept.
			if (releaseFlag == 1) {
				ObjLoader.cache.release((CacheEntry) data);
			} else {
				attachment = (CacheEntry) data;
				animation = (TileMap) attachment.value;
				if (animation.zoneA > 0 && animation.tileIds[frameIndex] > 1) {
					// The step interval in frame-time units is `zoneA` times 50; it is only set
					// when this frame has more than one tile, so single-tile frames never animate.
					effectId = (short) (animation.zoneA * 50);
					// The ticker is scheduled only once per level, so several animated elements
					// share one schedule.
					if (level.effectHandle == null) {
						level.effectHandle = GameScene.ticker1.schedule(this, 100);
					}
				}
				level.parent.onLayoutChanged();
			}
			break;
		case -13:
			super.onEvent(param, posY, eventType, scrollOffset, data);
			break;
		case -7:
			// Animation tick: skipped while the element is off screen, has no animation, or the
			// level is hidden.
			if (mode == 0 || animation == null) {
				break;
			}
			if (!level.visible) {
				break;
			}
			// When at least `effectId` time has passed, the step advances and wraps after the
			// frame's last tile; with 4 tiles the steps run 0, 1, 2, 3, 0. The first byte of
			// `data` is then set to 1.
			if (level.frameTime - lastTick >= effectId) {
				lastTick = level.frameTime;
				if (animation.tileIds[frameIndex] - 1 == animStep) {
					animStep = 0;
				} else {
					animStep++;
				}
				((byte[]) data)[0] = 1;
			}
			break;
		case -4:
			// Layout pass. `regionBounds` is a shared cursor: `[0]`/`[1]` are the next position,
			// `[4]` is the row start x, `[6]` is the row width and `[12]`/`[13]` are the running
			// bottom and right extents.
			short[] regionBounds = (short[]) data;
			originX = regionBounds[0];
			originY = regionBounds[1];
			// Room left on the row; e.g. row start 10, width 200 and cursor x 150 leave 60, so an
			// 80-wide element wraps to `[4]`, `[12]` and is clamped to the row width.
			int room = regionBounds[6] + regionBounds[4] - originX;
			if (width2 > room && regionBounds[6] > room) {
				originX = regionBounds[4];
				originY = regionBounds[12];
				if (width2 > regionBounds[6]) {
					width2 = regionBounds[6];
				}
			}
			// The vertical scroll, `[9]` counted twice, is taken off the layout y to get the
			// drawing y; `[10]` and `[11]` offset the hit box.
			contentY = (short) (originY - (regionBounds[9] + regionBounds[9]));
			posX = originX;
			startY = (short) (originX + regionBounds[10]);
			startX = (short) (contentY + regionBounds[11]);
			screenCenterY = regionBounds[7] / 2 + regionBounds[5];
			elemCenterY = height2 / 2 + contentY;
			if (Math.abs(elemCenterY - screenCenterY) < (regionBounds[7] + height2) / 2) {
				mode = 1;
			} else {
				mode = 0;
			}
			if (mode == 1) {
				screenCenterX = level.width2 / 2 + level.originX;
				elemCenterX = width2 / 2 + posX;
				if (Math.abs(elemCenterX - screenCenterX) < (level.width2 + width2) / 2) {
					mode = 1;
				} else {
					mode = 0;
				}
			}
			// Grows the region's bottom and right extents to include this element.
			if (regionBounds[12] < originY + height2) {
				regionBounds[12] = (short) (originY + height2);
			}
			if(regionBounds[13] < originX + width2) {
				regionBounds[13] = (short) (originX + width2);
			}
			// Advances the cursor past this element with a 2-unit gap and records its size in
			// `[2]`/`[3]`.
			regionBounds[0] = (short) (originX + width2 + 2);
			regionBounds[1] = originY;
			regionBounds[2] = width2;
			regionBounds[3] = height2;
			if (linkedId > 0) {
				Engine.dispatchEvent(linkedId, (byte) 1, -21, this, (short) 0, (byte) 1, (byte) 3);
				linkedId = 0;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final boolean draw(Canvas canvas, Paint pen, int argVal) {
		// Without an animation, a rectangle the size of the element is drawn with the pen's
		// current style as a placeholder.
		if (animation == null) {
			pen.setColor(-65521);
			canvas.drawRect(posX, contentY, posX + width2 - 1, contentY + height2 - 1, pen);
		} else {
			animation.drawCell(posX, contentY, frameIndex, (byte) 0, animStep, canvas);
			// A selected element gets an outline over its animation cell.
			if (highlighted == true) {
				pen.setStyle(Paint.Style.STROKE);
				pen.setColor(-65521);
				canvas.drawRect(posX, contentY, posX + width2 - 1, contentY + height2 - 1, pen);
			}
		}
		return true;
	}

	@Override
	protected final void reset() {
		// Selection is toggled by `reset`/`update`; each asks the level's parent to lay out again
		// so the outline appears or disappears.
		highlighted = false;
		level.parent.onLayoutChanged();
	}

	@Override
	protected final byte update() {
		highlighted = true;
		level.parent.onLayoutChanged();
		return 0;
	}

	@Override
	public final void release() {
		// `releaseFlag` makes an animation that is delivered later go straight back to the cache;
		// `mode` 0 keeps the element out of hit tests.
		releaseFlag = 1;
		mode = 0;
		if (attachment != null) {
			ObjLoader.cache.release(attachment);
			attachment = null;
		}
	}

	@Override
	public final byte checkHit(int argVal1, int argVal2, byte argVal3) {
		// Returns 0 when not visible, 1 when the point is inside the hit box (edges included) and
		// -1 otherwise.
		if (mode == 0) {
			return 0;
		} else if (startY <= argVal1 && startY + width2 >= argVal1 && startX <= argVal2 && startX + height2 >= argVal2) {
			return 1;
		} else {
			return -1;
		}
	}

	@Override
	public final int getLength(int argVal) {
		return 0;
	}

	@Override
	protected final byte handleTouch(int x, int y, int canvasWidth, int canvasHeight) {
		return 0;
	}

	@Override
	protected final int handleKey(int argVal, short posY) {
		int result = 0;
		// With a payload, the network handler's result is returned, using the level's listener id;
		// otherwise the host is notified and 0 is returned.
		if (extraData != null) {
			result = GameScene.netHandler.execute(level, extraData, argVal, level.listenerArg);
		} else if (listenerArg != 0 && level.host != null) {
			level.host.getStatValue(this, listenerArg);
		}
		return result;
	}

	@Override
	protected final int handleRelease(int argVal, short posY) {
		// Notifies the host only when this element has a listener id and the level has a host.
		if (listenerArg != 0 && level.host != null) {
			level.host.getTeamId(this);
		}
		return 0;
	}

	@Override
	protected final int handleHold(int argVal, short posY) {
		return 0;
	}

	@Override
	protected final int handleAction(int argVal, short posY) {
		return 0;
	}

	@Override
	public final String toString() {
		return "";
	}

}
