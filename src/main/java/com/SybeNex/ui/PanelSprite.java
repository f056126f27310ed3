/*
 * Draws one frame of a tile sheet inside a ScrollPanel, which builds it from a data record,
 * forwards events to it and draws it only while inView is set. Code -4 positions it and requests
 * its sheet, and -21 delivers the loaded sheet. Code -14 moves it after scrolling, and -7 advances
 * its frame against the panel's clock; the positioning and loading cases also recompute inView
 * against the panel rectangle.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class PanelSprite extends Element {
	CacheEntry sheet;
	TileMap animData;
	/**
	 * True only once a sheet is loaded and the sprite overlaps the visible panel; the panel skips
	 * drawing and ticking it otherwise.
	 */
	boolean inView;
	byte row;
	byte column;
	byte frame;
	byte animType;
	/**
	 * Resource id still to request; set to -1 after the -4 request so it is sent once.
	 */
	short pendingEvent;
	int cycleDuration;
	long lastFrameMillis;
	/**
	 * Offset inside the panel content, added to panel origin minus scroll to give startY
	 * (horizontal) and startX (vertical).
	 */
	short baseX;
	short baseY;
	ScrollPanel panel;

	public PanelSprite(ScrollPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void release() {
		// Marks the sprite released so a sheet arriving later through -21 is freed instead of
		// kept.
		releaseFlag = 1;
		inView = false;
		if (sheet != null) {
			inView = false;
			if (sheet != null) {
				ObjLoader.cache.freeSprite(sheet);
				sheet = null;
			}
		}
	}

	@Override
	protected final byte update() {
		return 0;
	}

	@Override
	public final int getLength(int key) {
		return 0;
	}

	@Override
	protected final void reset() {
	}

	@Override
	public final byte checkHit(int x, int y, byte type) {
		return 0;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int param) {
		// startY carries the horizontal coordinate and startX the vertical one, as set in the -14
		// and -4 cases.
		animData.drawFrame(startY, startX, column, row, frame, canvas);
		return true;
	}

	@Override
	protected final void onEvent(int touchX, int touchY, int param, int offsetX, Object data) {
		switch (param) {
		case -21:
			// A load finishing after release goes straight back to the cache.
			if (releaseFlag == 1) {
				ObjLoader.cache.freeSprite((CacheEntry) data);
			} else {
				if (sheet != null) {
					ObjLoader.cache.freeSprite(sheet);
				}
				sheet = (CacheEntry) data;
				animData = (TileMap) sheet.value;
				// Only animType -1 gets a cycle of zoneA times 50 ms; the panel's ticker is
				// started if missing, since -7 ticks come from the panel.
				if (animType == -1 && animData.zoneA > 0) {
					lastFrameMillis = System.currentTimeMillis();
					cycleDuration = animData.zoneA * 50;
					if (panel.effectHandle == null) {
						panel.effectId = (short) 150;
						panel.effectHandle = GameScene.ticker1.schedule(panel, (short) 150);
					}
				}
				// shown only while the sprite overlaps the panel
				if (panel.visible) {
					// Center-distance test with integer division: a 20 wide sprite at 90 against a
					// 100 wide panel at 0 gives centers 100 and 50, distance 50 below (100 + 20) /
					// 2 = 60, so it overlaps.
					inView = Math.abs(animData.height / 2 + startX - (panel.height2 / 2 + panel.contentY)) < (panel.height2 + animData.height) / 2
							&& Math.abs(animData.width / 2 + startY - (panel.width2 / 2 + panel.originX)) < (panel.width2 + animData.width) / 2;
				} else {
					inView = false;
				}
			}
			break;
		case -14:
			startY = (short) (baseX + touchX);
			startX = (short) (baseY + touchY);
			inView = false;
			if (animData != null && panel.visible) {
				inView = Math.abs(animData.height / 2 + startX - (panel.height2 / 2 + panel.contentY)) < (panel.height2 + animData.height) / 2
						&& Math.abs(animData.width / 2 + startY - (panel.width2 / 2 + panel.originX)) < (panel.width2 + animData.width) / 2;
			}
			break;
		case -7:
			if (animType < 0 && animData.zoneA != 0
					&& panel.nowMillis - lastFrameMillis >= cycleDuration) {
				lastFrameMillis = panel.nowMillis;
				// Wraps to 0 after the last frame, whose count is tileIds at this sprite's column.
				if (animData.tileIds[column] - 1 == frame) {
					frame = 0;
				} else {
					frame++;
				}
			}
			break;
		case -4:
			startY = (short) (baseX + touchX);
			startX = (short) (baseY + touchY);
			if (pendingEvent > 0) {
				Engine.loadResource(pendingEvent, (byte) 1, -21, this, (short) 0, (byte) 1, (byte) 3);
				pendingEvent = -1;
			}
			inView = false;
		}
	}
}
