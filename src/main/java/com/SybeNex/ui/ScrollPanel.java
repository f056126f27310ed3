/*
 * Shows a clipped background bitmap, PanelSprite items and four arrow frames from a sprite sheet,
 * scrolled by dragging or, when tiled, by a ticker that shifts the bitmap one pixel per tick.
 * Event -4 requests the arrow sheet (answered with -21) and the bitmap (answered with -20), then
 * passes -4 to every item so each requests its own sheet. The load callbacks build the bitmap
 * matrices and arrow positions; drags (-11) and moves (-14) change the scroll offsets and
 * reposition items through -14. Ticks (-7) advance arrow and item frames. Key and touch handlers
 * pass to a network script when one is set, else to the host listener.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class ScrollPanel extends Element2 {
	CacheEntry frameSheet;
	CacheEntry bitmapSheet;
	TileMap animData;
	/**
	 * Last absolute X baked into tileMatrix, so translateTiles can post only the difference.
	 */
	int tileOffsetX;
	/**
	 * Last absolute X baked into bitmapMatrix, used by translateBitmap the same way.
	 */
	int matrixOffsetX;
	/**
	 * Scroll offsets into the bitmap, in pixels; items sit at origin minus these.
	 */
	short scrollX;
	short scrollY;
	Matrix tileMatrix;
	Matrix bitmapMatrix;
	Bitmap bitmap;
	boolean tiled;
	boolean showBorder;
	short[] buttonX;
	short[] buttonY;
	boolean showLeft;
	boolean showRight;
	boolean showUp;
	boolean showDown;
	byte frameIndex;
	PanelSprite[] items;
	/**
	 * Resource ids still to request on -4; zeroed once requested so each load is asked for once.
	 */
	short pendingBitmapEvent;
	short pendingSheetEvent;
	short bitmapWidth;
	short bitmapHeight;
	int frameDelay;
	int borderColor;
	/**
	 * 0xffffffff means no background fill.
	 */
	int backColor;
	long lastFrameMillis;
	/**
	 * Set on each visible -7 tick and read by items to time their frames.
	 */
	long nowMillis;
	Element childWidget;
	String hintText;

	public ScrollPanel(BattleCallback callback, byte[] data, byte[] rawType, byte count, short x, short y, short width,
			byte anchor, int initX, int initY, int initState, int initWidth, short id, int param10,
			ScrollContainer layout, Object parentBounds) {
		super(callback, rawType, x, y, width, anchor, initX, initY, initState, initWidth, id, param10, null, layout, (byte) 0, parentBounds);
		
		type = (byte) 0xC1;
		frameIndex = 0;
		childWidget = null;
		// Idle border color; update switches it to 0xffff0000 and reset restores this value.
		borderColor = 0xff00000f;
		items = new PanelSprite[count];

		// each item record: resource id, column, row, animation type, x, y
		int offset = 0;
		for (int i = 0; i < count; i++) {
			items[i] = new PanelSprite(this);
			items[i].pendingEvent = GameConnection.readShort(data, offset);
			offset += 2;
			items[i].column = data[offset++];
			items[i].row = data[offset++];
			items[i].animType = data[offset++];
			items[i].baseX = GameConnection.readShort(data, offset);
			offset += 2;
			items[i].baseY = GameConnection.readShort(data, offset);
			offset += 2;
			// A non-negative animType doubles as a fixed start frame; -1 starts at frame 0.
			items[i].frame = items[i].animType;
			if (items[i].frame == -1) {
				items[i].frame = 0;
			}
		}

		effectId = 0;
		tiled = GameConnection.hasFlag(flags, 0x100000);
		// Tiled panels auto-scroll, so the ticker is started at once with a 50 ms delay.
		if (tiled) {
			frameDelay = 50;
			effectId = (short) frameDelay;
			effectHandle = GameScene.ticker1.schedule(this, effectId);
		}
		showBorder = GameConnection.hasFlag(flags, 0x4);
	}

	@Override
	protected final int handleKey(int targetId, short param) {
		// A network script set in dataA takes precedence; the host listener is only notified when
		// there is none.
		if (dataA != null) {
			return GameScene.netHandler.handle(this, dataA, targetId, param);
		}
		if (listenerArg != 0 && host != null) {
			host.getStatValue(this, listenerArg);
		}
		return 0;
	}

	@Override
	protected final int handleHold(int targetId, short param) {
		return dataC != null ? GameScene.netHandler.handle(this, dataC, targetId, param) : 0;
	}

	@Override
	protected final int handleAction(int targetId, short param) {
		return dataB != null ? GameScene.netHandler.handle(this, dataB, targetId, param) : 0;
	}

	@Override
	protected final int handleRelease(int targetId, short param) {
		if (soundScroll != null) {
			return GameScene.netHandler.handle(this, soundScroll, targetId, param);
		}
		if (listenerArg != 0 && host != null) {
			host.getTeamId(this);
		}
		return 0;
	}

	@Override
	protected final byte handleTouch(int touchX, int touchY, int touchId, int touchX2) {
		// touchId is tested as X and touchX2 as Y against the screen rectangle, both edges
		// inclusive; 100 means inside.
		if (screenX <= touchId && screenX + width >= touchId && screenY <= touchX2 && screenY + height >= touchX2) {
			return 100;
		}
		// A touch outside clears the hint text and border highlight before reporting -1.
		reset();
		return -1;
	}

	@Override
	public final void release() {
		releaseFlag = 1;
		visible = false;
		bitmapMatrix = null;
		tileMatrix = null;
		if (effectHandle != null) {
			// The ticker must be cancelled, or -7 events would keep arriving after release.
			GameScene.ticker1.cancel(effectHandle);
			effectHandle = null;
		}
		if (frameSheet != null) {
			ObjLoader.cache.freeSprite(frameSheet);
			frameSheet = null;
		}
		if (bitmapSheet != null) {
			// The bitmap entry goes back through releaseBitmap, the sprite sheet through
			// freeSprite, matching how each was loaded.
			ObjLoader.cache.releaseBitmap(bitmapSheet);
			bitmapSheet = null;
		}
		for (int i = 0; i < items.length; i++) {
			items[i].release();
		}
	}

	@Override
	protected final byte update() {
		borderColor = 0xffff0000;
		if (hintText != null) {
			Engine.cursor.setText(hintText);
		}
		if (soundOn != null) {
			GameScene.netHandler.handle(this, soundOn, 0, listenerArg);
		} else if (listenerArg != 0 && host != null) {
			host.getSpeed(this, listenerArg);
		}
		parent.onLayoutChanged();
		return 1;
	}

	@Override
	protected final void reset() {
		Engine.cursor.setText((String) null);
		borderColor = 0xff00000f;
		parent.onLayoutChanged();
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int param) {
		canvas.save();
		// clipRect returns false when the clip is empty, and then nothing but save and restore
		// runs.
		if (canvas.clipRect(originX, contentY, originX + width2, contentY + height2)) {
			if (backColor != 0xffffffff) {
				paint.setColor(backColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(originX, contentY, originX + width2 - 1, contentY + height2 - 1, paint);
			}

			// A child widget replaces the bitmap; items, arrows and border still draw over either.
			if (childWidget != null) {
				childWidget.draw(canvas, paint, param);
			} else if (bitmap != null) {
				if (!tiled) {
					int clipW = Math.min(width2, bitmapWidth);
					canvas.save();
					canvas.clipRect(originX, contentY, originX + clipW, contentY + height2);
					canvas.drawBitmap(bitmap, bitmapMatrix, null);
					canvas.restore();
				} else {
					// draw the bitmap from the scroll offset, then wrap around with a second copy
					int clipW = Math.min(width2, bitmapWidth - scrollX);
					canvas.save();
					canvas.clipRect(originX, contentY, originX + clipW, contentY + height2);
					translateBitmap(originX - scrollX);
					canvas.drawBitmap(bitmap, bitmapMatrix, null);
					canvas.restore();
					if (width2 > clipW) {
						int tileX = originX + clipW;
						canvas.save();
						canvas.clipRect(tileX, contentY, tileX + width2 - clipW, contentY + height2);
						translateTiles(tileX);
						canvas.drawBitmap(bitmap, tileMatrix, null);
						canvas.restore();
					}
				}
			}

			// Drawn after the background so items appear on top; only items passing their overlap
			// test draw.
			for (int i = 0; i < items.length; i++) {
				if (items[i].inView) {
					items[i].draw(canvas, paint, 0);
				}
			}

			// Arrow frames use rows 0, 2, 4 and 6 for down, right, up and left, each at its slot
			// in buttonX and buttonY.
			if (animData != null) {
				if (showDown) {
					animData.drawFrame(buttonX[0], buttonY[0], (byte) 0, (byte) 0, frameIndex, canvas);
				}
				if (showRight) {
					animData.drawFrame(buttonX[1], buttonY[1], (byte) 0, (byte) 2, frameIndex, canvas);
				}
				if (showUp) {
					animData.drawFrame(buttonX[2], buttonY[2], (byte) 0, (byte) 4, frameIndex, canvas);
				}
				if (showLeft) {
					animData.drawFrame(buttonX[3], buttonY[3], (byte) 0, (byte) 6, frameIndex, canvas);
				}
			}

			if (showBorder) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(borderColor);
				canvas.drawRect(originX, contentY, originX + width2 - 1, contentY + height2 - 1, paint);
			}
		}
		canvas.restore();
		return true;
	}

	final void translateBitmap(int newOffset) {
		// Matrix translations accumulate, so only the change is posted: stored 10 and new 4 posts
		// -6, then 4 is stored. This needs matrixOffsetX to match the matrix, which is why it is
		// reset whenever the matrix is rebuilt.
		matrixOffsetX = newOffset - matrixOffsetX;
		bitmapMatrix.postTranslate(matrixOffsetX, 0.0f);
		matrixOffsetX = newOffset;
	}

	final void translateTiles(int newOffset) {
		tileOffsetX = newOffset - tileOffsetX;
		tileMatrix.postTranslate(tileOffsetX, 0.0f);
		tileOffsetX = newOffset;
	}

	// Clamps the scroll offsets to the bitmap size and updates which scroll arrows are shown.
	protected final void refreshLayout(boolean repaint) {
		boolean clamped = false;
		// Matrices are built lazily here, so bitmap must already be set; the bitmap is stretched
		// vertically only when the panel is taller.
		if (bitmapMatrix == null) {
			bitmapMatrix = new Matrix();
			if (height2 > bitmap.getHeight()) {
				bitmapMatrix.postScale(1.0f, (float) height2 / bitmap.getHeight());
			}
			bitmapMatrix.postTranslate(originX, contentY);
			matrixOffsetX = originX;
			if (tiled) {
				tileMatrix = new Matrix();
				if (height2 > bitmap.getHeight()) {
					tileMatrix.postScale(1.0f, (float) height2 / bitmap.getHeight());
				}
				tileMatrix.postTranslate(originX, contentY);
				tileOffsetX = originX;
			}
		}

		bitmapWidth = (short) bitmap.getWidth();
		bitmapHeight = (short) bitmap.getHeight();
		// All arrows start shown and are hidden below for each edge the scroll offset reaches.
		showDown = showUp = showLeft = showRight = true;

		if (scrollX + width2 > bitmapWidth) {
			scrollX = (short) (bitmapWidth - width2);
			showRight = false;
			clamped = true;
		}
		if (scrollY + height2 > bitmapHeight) {
			scrollY = (short) (bitmapHeight - height2);
			showDown = false;
			clamped = true;
		}
		if (scrollX == 0) {
			showLeft = false;
		}
		if (scrollY == 0) {
			showUp = false;
		}

		// Items move only when an offset was clamped; otherwise their positions already match the
		// scroll offsets.
		if (clamped) {
			int dx = originX - scrollX;
			int dy = contentY - scrollY;
			for (int i = 0; i < items.length; i++) {
				items[i].onEvent(dx, dy, -14, 0, null);
			}
		}

		if (repaint) {
			parent.onLayoutChanged();
		}
	}

	@Override
	protected final void onEvent(int touchX, int touchY, int param, int offsetX, Object data) {
		boolean changed;

		switch (param) {
		case -100:
			break;
		case -21:
			// scroll arrow sprite sheet loaded
			if (releaseFlag == 1) {
				ObjLoader.cache.freeSprite((CacheEntry) data);
			} else {
				if (frameSheet != null) {
					ObjLoader.cache.freeSprite(frameSheet);
				}
				frameSheet = (CacheEntry) data;
				animData = (TileMap) frameSheet.value;
				changed = visible;
				// A sheet with zoneA frames gets a delay of zoneA times 50 ms, and the ticker
				// starts only if none is running, so an existing ticker keeps its delay.
				if (animData.zoneA > 0) {
					if (effectHandle == null) {
						frameDelay = animData.zoneA * 50;
						effectId = (short) 150;
						effectHandle = GameScene.ticker1.schedule(this, effectId);
					}
				}
				// Slots 4 to 7 hold arrow offsets relative to the panel, and slots 0 to 3 hold the
				// absolute positions (offset plus origin) for down, right, up and left. For
				// height2 100 and a 16 high frame, the side arrows sit at (100 - 2 - 16) / 2 = 41.
				buttonX = new short[8];
				buttonY = new short[8];
				buttonX[7] = 1;
				buttonY[7] = (short) ((height2 - 2 - animData.height) / 2);
				buttonX[3] = (short) (originX + buttonX[7]);
				buttonY[3] = (short) (contentY + buttonY[7]);
				buttonX[5] = (short) (width2 - 2 - animData.width);
				buttonY[5] = (short) ((height2 - 2 - animData.height) / 2);
				buttonX[1] = (short) (originX + buttonX[5]);
				buttonY[1] = (short) (contentY + buttonY[5]);
				buttonX[6] = (short) ((width2 - 2 - animData.width) / 2);
				buttonY[6] = 1;
				buttonX[2] = (short) (originX + buttonX[6]);
				buttonY[2] = (short) (contentY + buttonY[6]);
				buttonX[4] = (short) ((width2 - 2 - animData.width) / 2);
				buttonY[4] = (short) (height2 - 2 - animData.height);
				buttonX[0] = (short) (originX + buttonX[4]);
				buttonY[0] = (short) (contentY + buttonY[4]);
				if (changed) {
					parent.onLayoutChanged();
				}
			}
			break;
		case -20:
			// background bitmap loaded
			if (releaseFlag == 1) {
				ObjLoader.cache.releaseBitmap((CacheEntry) data);
			} else {
				if (bitmapSheet != null) {
					ObjLoader.cache.releaseBitmap(bitmapSheet);
				}
				bitmapSheet = (CacheEntry) data;
				Bitmap newBitmap = (Bitmap) bitmapSheet.value;
				// A new matrix replaces the old one, so the offset trackers are reset to originX
				// below to stay in step.
				bitmapMatrix = new Matrix();
				bitmap = newBitmap;
				if (height2 > bitmap.getHeight()) {
					bitmapMatrix.postScale(1.0f, (float) height2 / bitmap.getHeight());
				}
				bitmapMatrix.postTranslate(originX, contentY);
				if (tiled) {
					tileMatrix = new Matrix();
					if (height2 > bitmap.getHeight()) {
						tileMatrix.postScale(1.0f, (float) height2 / bitmap.getHeight());
					}
					tileMatrix.postTranslate(originX, contentY);
					tileOffsetX = originX;
				}
				matrixOffsetX = originX;
				// Clamps the scroll offsets to the new bitmap and repaints only if the panel is
				// visible.
				refreshLayout(visible);
			}
			break;
		case -14:
			super.onEvent(touchX, touchY, param, offsetX, data);
			int dx = originX - scrollX;
			int dy = contentY - scrollY;
			for (int i = 0; i < items.length; i++) {
				items[i].onEvent(dx, dy, -14, 0, null);
			}
			// Only the Y positions are rebased on contentY here; X positions keep the values set
			// when the sheet loaded.
			if (buttonY != null) {
				buttonY[0] = (short) (contentY + buttonY[4]);
				buttonY[1] = (short) (contentY + buttonY[5]);
				buttonY[2] = (short) (contentY + buttonY[6]);
				buttonY[3] = (short) (contentY + buttonY[7]);
			}
			break;
		case -13:
			super.onEvent(touchX, touchY, param, offsetX, data);
			break;
		case -12:
			Engine.cursor.setSpriteIndex((byte) 0);
			if (listenerArg != 0 && host != null) {
				host.getDefense(this, listenerArg);
			}
			break;
		case -11:
			// drag scrolling
			if (!tiled) {
				// A host return of 1 means the drag was taken by the listener, and the panel does
				// not scroll.
				if (listenerArg != 0 && host != null && host.getDamageRange(this, listenerArg, touchX, touchY) == 1) {
					CursorThread.suppressTap = true;
				} else {
					changed = false;
					if (touchX > 0) {
						if (scrollX > 0) {
							// A positive delta lowers the offset so content follows the finger;
							// scrollX 5 with delta 8 reaches -3, is clamped to 0, and the left
							// arrow hides.
							scrollX -= touchX;
							if (scrollX <= 0) {
								showLeft = false;
								scrollX = 0;
							} else {
								showLeft = true;
							}
							showRight = true;
							changed = true;
						}
					} else if (touchX < 0 && scrollX < bitmapWidth - width2) {
						scrollX -= touchX;
						if (scrollX >= bitmapWidth - width2) {
							scrollX = (short) (bitmapWidth - width2);
							showRight = false;
						} else {
							showRight = true;
						}
						showLeft = true;
						changed = true;
					}
					if (touchY > 0) {
						if (scrollY > 0) {
							scrollY -= touchY;
							if (scrollY <= 0) {
								showUp = false;
								scrollY = 0;
							} else {
								showUp = true;
							}
							showDown = true;
							changed = true;
						}
					} else if (touchY < 0 && scrollY < bitmapHeight - height2) {
						scrollY -= touchY;
						if (scrollY >= bitmapHeight - height2) {
							scrollY = (short) (bitmapHeight - height2);
							showDown = false;
						} else {
							showDown = true;
						}
						showUp = true;
						changed = true;
					}
					if (changed) {
						dx = originX - scrollX;
						dy = contentY - scrollY;
						for (int i = 0; i < items.length; i++) {
							items[i].onEvent(dx, dy, -14, 0, null);
						}
						parent.onLayoutChanged();
					} else {
						// A drag that moved nothing, already at the edge, sets suppressTap.
						CursorThread.suppressTap = true;
					}
				}
			}
			break;
		case -10:
			Engine.cursor.setSpriteIndex((byte) 2);
			if (listenerArg != 0 && host != null) {
				host.getHitChance(this, listenerArg);
			}
			break;
		case -7:
			// animation tick
			if (visible) {
				// Stored before items are ticked, since their frame timing reads it.
				nowMillis = System.currentTimeMillis();
				if (animData != null && nowMillis - lastFrameMillis >= frameDelay) {
					lastFrameMillis = nowMillis;
					// Wraps to frame 0 after the last arrow frame, counted by tileIds[0].
					if (animData.tileIds[0] - 1 == frameIndex) {
						frameIndex = 0;
					} else {
						frameIndex++;
					}
				}
				for (int i = 0; i < items.length; i++) {
					if (items[i].inView) {
						items[i].onEvent(0, 0, -7, 0, null);
					}
				}
				if (tiled && bitmap != null) {
					// Tiled mode advances one pixel per tick, wrapping to 0 at the bitmap width.
					scrollX = (short) ((scrollX + 1) % bitmap.getWidth());
				}
				parent.onLayoutChanged();
			}
			break;
		case -4:
			// Loads are requested before super and the items run, and the ids are zeroed so a
			// repeated -4 does not request them again.
			if (pendingSheetEvent > 0) {
				Engine.loadResource(pendingSheetEvent, (byte) 1, -21, this, (short) 0, (byte) 1, (byte) 3);
				pendingSheetEvent = 0;
			}
			if (pendingBitmapEvent > 0) {
				Engine.loadResource(pendingBitmapEvent, (byte) 0, -20, this, (short) -1, (byte) 1, (byte) 3);
				pendingBitmapEvent = 0;
			}
			super.onEvent(touchX, touchY, param, offsetX, data);
			dx = originX - scrollX;
			dy = contentY - scrollY;
			for (int i = 0; i < items.length; i++) {
				items[i].onEvent(dx, dy, -4, 0, null);
			}
			break;
		default:
			// Codes this panel does not handle go up to the parent.
			parent.onEvent(touchX, touchY, param, offsetX, data);
		}
	}
}
