/*
 * Draws a one-line text label with optional background, icon, border or underline. Its container
 * places it, and it can scroll or cycle colors. A -4 event measures and positions it through a
 * shared layout array; a truncated caption clears measured, which lets the -7 tick scroll it, and
 * layoutMode 2 steps through colors on each tick. update and reset switch a highlight color on and
 * off and start or stop scrolling. The input handlers run the label's attached scripts or call the
 * host.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class TextLabel extends Element2 {
	CacheEntry iconResource;
	Bitmap icon;
	/**
	 * 0xFFFFFFFF means no background fill; flag bit 1 forces it.
	 */
	int backColor;
	String resourceKey;
	/**
	 * The part of caption that is drawn: all of it, a prefix, or the scroll window.
	 */
	String visibleText;
	int textColor;
	/**
	 * textColor saved by update and restored by reset.
	 */
	int savedColor;
	int[] frameColors;
	/**
	 * Set by -4 layout and cleared again when the caption is truncated, which enables scrolling.
	 */
	boolean measured;
	boolean bordered;
	boolean underlined;
	byte frameCount;
	byte frameIndex;
	short textOffsetY;
	short textOffsetX;
	short iconOffsetY;
	/**
	 * Scroll window is caption[charStart, charEnd).
	 */
	short charStart;
	short charEnd;
	/**
	 * During scrolling this holds the gap left of the text, not the text's width.
	 */
	short textWidth;
	/**
	 * Icon id, zeroed after the first request so it is asked for once.
	 */
	short iconId;

	/**
	 * Flag bit 1 turns off the background, bit 4 adds a border and bit 64 an underline. In
	 * layoutMode 2, eventDefA is a lead byte followed by 3-byte colors: 10 bytes give (10 - 1) / 3
	 * = 3 colors at offsets 1, 4 and 7. A single color turns cycling off. In any animated mode,
	 * effectId is the lead byte times 50, so 4 gives 200.
	 */
	public TextLabel(BattleCallback host, byte[] eventDef, short recordId, short order, short x, short y, byte lines, int backColor, int flags, int textColor, int activeColor, int borderColor, short textMode, int textAlign, String text, ScrollContainer parent, String resourceKey, byte layout, byte[] eventDefA, Object tag) {
		super(host, eventDef, order, x, y, lines, flags, textColor, activeColor, borderColor, textMode, textAlign, text, parent, layout, tag);
		
		this.type = -57;
		
		this.backColor = backColor;
		
		if (GameConnection.hasFlag(this.flags, 1)) {
			this.backColor = 0xFFFFFFFF;
		}
		
		this.iconId = recordId;
		this.bordered = GameConnection.hasFlag(this.flags, 4);
		this.underlined = GameConnection.hasFlag(this.flags, 64);
		this.resourceKey = resourceKey;
		this.visibleText = "";
		this.textColor = -6764771;
		this.frameIndex = 0;
		this.charStart = 0;
		this.charEnd = 0;
		this.textWidth = 0;
		if (this.layoutMode == 2) {
			this.frameCount = (byte) ((eventDefA.length - 1) / 3);
			this.frameColors = new int[this.frameCount];

			for (int i = 0, count = this.frameCount; i < count; ++i) {
				this.frameColors[i] = GameConnection.readInt24(eventDefA, 1 + 3 * i);
			}

			this.textColor = this.frameColors[0];
			if (this.frameCount == 1) {
				this.layoutMode = 0;
			}
		}

		if (this.layoutMode > 0) {
			this.effectId = (short) (50 * eventDefA[0]);
		}
	}
	
	/**
	 * Uses the cycling path with one entry, so every -7 tick reapplies this color.
	 */
	public final void setTextColor(int newColor) {
		this.textColor = newColor;
		this.layoutMode = 2;
		this.frameCount = 1;
		this.frameColors = new int[this.frameCount];

		for (int i = 0; i < this.frameCount; ++i) {
			this.frameColors[i] = newColor;
		}

	}
	
	/**
	 * Shows resourceKey in the cursor, saves textColor and switches to the highlight color. It
	 * then runs the on-script or calls the host. If the caption is truncated and no effect is
	 * running, it schedules one with 600. Returns 1.
	 */
	@Override
	protected final byte update() {
		if (this.resourceKey != null) {
			Engine.cursor.setText(this.resourceKey);
		}

		this.savedColor = this.textColor;
		this.textColor = -40121;
		if (this.soundOn != null) {
			GameScene.netHandler.execute(this, this.soundOn, 0, this.listenerArg);
		} else if (this.listenerArg != 0 && this.host != null) {
			this.host.getSpeed(this, this.listenerArg);
		}

		this.parent.onLayoutChanged();
		if (!this.measured && this.effectHandle == null) {
			this.effectHandle = GameScene.ticker1.schedule(this, 600);
		}

		return 1;
	}

	/**
	 * Nudges the label one pixel in both directions, waits with Engine.delay(50) and moves it back
	 * as a press effect. It then runs dataA or calls the host; the result is the script's, or 0.
	 */
	@Override
	protected final int handleKey(int type, short code) {
		++this.originX;
		++this.contentY;
		this.parent.onLayoutChanged();
		Engine.delay(50);
		--this.originX;
		--this.contentY;
		this.parent.onLayoutChanged();
		int result;
		if (this.dataA != null) {
			result = GameScene.netHandler.execute(this, this.dataA, type, code);
		} else {
			if (this.listenerArg != 0 && this.host != null) {
				this.host.getStatValue(this, this.listenerArg);
			}
			result = 0;
		}
		return result;
	}

	/**
	 * Undoes update. Scrolling stops only in layoutMode 0 while truncated and running. The text
	 * then returns to the first width2 / charWidth characters, e.g. 100 / 12 = 8.
	 */
	@Override
	protected final void reset() {
		if (this.resourceKey != null) {
			Engine.cursor.setText((String) null);
		}

		this.textColor = this.savedColor;
		if (!this.measured && this.effectHandle != null && this.layoutMode == 0) {
			TaskScheduler.cancel(this.effectHandle);
			this.effectHandle = null;
			this.textWidth = 0;
			this.charStart = 0;
			this.charEnd = 0;
			int maxChars = this.width2 / Engine.charWidth;
			if (maxChars >= 0 && maxChars < this.caption.length()) {
				this.visibleText = this.caption.substring(0, maxChars);
			} else {
				this.visibleText = this.caption;
			}
		}

		if (this.visible) {
			if (this.soundOff != null) {
				GameScene.netHandler.execute(this, this.soundOff, 0, this.listenerArg);
			}

			this.parent.onLayoutChanged();
		}

	}
	
	@Override
	protected final int handleAction(int type, short code) {
		return this.dataB != null ? GameScene.netHandler.execute(this, this.dataB, type, code) : 0;
	}
	
	/**
	 * Inside the margin-padded rectangle, edges included, returns 100. Outside, it clears the
	 * highlight and returns -1.
	 */
	@Override
	protected final byte handleTouch(int eventType, int phase, int touchX, int touchY) {
		byte result;

		if (this.screenX <= touchX && this.screenX + this.width >= touchX && this.screenY <= touchY && this.screenY + this.height >= touchY) {
			result = 100;
		} else {
			this.reset();
			result = -1;
		}

		return result;
	}
	
	@Override
	protected final void onEvent(int key, int rawCode, int cmd, int evt, Object data) {
		switch (cmd) {
		case -100:
			break;

		case -31:
			byte[] eventDefA = (byte[]) ((CacheEntry) data).value;
			Engine.sceneLoader.handleDialogWithParent(eventDefA, rawCode, this);
			break;

		case -20:
			// An icon arriving after release is freed rather than kept.
			if (this.releaseFlag == 1) {
				ObjLoader.cache.releaseBitmap((CacheEntry) data);
			} else {
				this.iconResource = (CacheEntry) data;
				this.icon = (Bitmap) this.iconResource.value;
				// Centers the icon: height2 30 and a 20-pixel icon give 5.
				this.iconOffsetY = (short) ((this.height2 - this.icon.getHeight()) / 2);
			}
			break;

		case -14:
		case -13:
			super.onEvent(key, rawCode, cmd, evt, data);
			break;

		case -7:
			if (this.visible) {
				// Scrolls the caption one character per tick while it does not fit
				if (!this.measured || this.layoutMode == 1) {
					// First phase grows the window from the left until the text reaches width2,
					// then starts dropping the first character.
					if (this.charStart == 0) {
						++this.charEnd;
						this.visibleText = this.caption.substring(this.charStart, this.charEnd);
						this.textWidth = (short) (int) Engine.textPaint.measureText(this.visibleText);
						if (this.textWidth >= this.width2) {
							this.charStart = 1;
							this.visibleText = this.caption.substring(this.charStart, this.charEnd);
							this.textWidth = (short) (int) Engine.textPaint.measureText(this.visibleText);
						}

						// Once the whole caption has appeared, the second phase starts even if the
						// text never filled the width.
						if (this.charEnd == this.caption.length()) {
							this.charStart = 1;
						}

						// Stores the free space left of the text so it enters from the right:
						// width2 100 and text 30 wide give 70.
						this.textWidth = (short) (this.width2 - this.textWidth);
					} else {
						// Second phase slides the window, capping charEnd at the caption length so
						// the text drains out. textWidth is not changed here.
						++this.charStart;
						++this.charEnd;
						if (this.caption.length() >= this.charEnd) {
							this.visibleText = this.caption.substring(this.charStart, this.charEnd);
						} else {
							--this.charEnd;
							this.visibleText = this.caption.substring(this.charStart, this.charEnd);
						}
					}

					// An emptied window restarts the first phase.
					if (this.charStart == this.caption.length()) {
						this.charStart = 0;
						this.charEnd = 0;
					}
				}

				if (this.layoutMode == 2) {
					// Cycles and wraps: with 3 colors the order is c0, c1, c2, c0, c1, c2.
					if (this.frameIndex >= this.frameCount) {
						this.textColor = this.frameColors[0];
						this.frameIndex = 1;
					} else {
						this.textColor = this.frameColors[this.frameIndex++];
					}
				}

				this.parent.onLayoutChanged();
			}
			break;

		case -4:
			if (this.soundClick != null) {
				GameScene.netHandler.execute(this, this.soundClick, 0, this.listenerArg);
				this.soundClick = null;
			}

			// Shared layout state. Indexes [0..3] receive this label's box, [4] and [6] give the
			// row start and width, and [12] tracks the lowest y used. [8] and [9] shift content,
			// [10] and [11] offset the draw start, and [5] and [7] bound the visible band.
			short[] layoutArr = (short[]) data;
			if (this.originY > layoutArr[12]) {
				layoutArr[12] = this.originY;
			}

			// Room from originX to the row's right edge at layoutArr[4] + layoutArr[6].
			int maxWidth = layoutArr[6] + layoutArr[4] - this.originX;
			int actualWidth;
			if (this.width2 <= 0) {
				actualWidth = (int) Engine.textPaint.measureText(this.caption);
			} else {
				actualWidth = this.width2;
			}

			this.measured = true;
			if (this.height2 <= 0) {
				this.height2 = Engine.lineHeight;
			}

			// In mode 1 an oversized label wraps to the row start when a full row is wider than
			// the room left, and is clamped to the row width. Otherwise it shrinks to the room
			// left.
			if (actualWidth > maxWidth && this.mode == 1) {
				if (layoutArr[6] > maxWidth) {
					this.originX = layoutArr[4];
					this.originY = layoutArr[12];
					if (actualWidth > layoutArr[6]) {
						actualWidth = layoutArr[6];
					}
				} else {
					actualWidth = maxWidth;
				}
			} else if (this.width2 <= 0) {
				this.width2 = (short) actualWidth;
				this.visibleText = this.caption;
				actualWidth = -1;
			}

			if (actualWidth > 0) {
				if (actualWidth >= Engine.textPaint.measureText(this.caption)) {
					this.visibleText = this.caption;
				} else {
					// Truncating clears measured so the -7 tick scrolls. The prefix is width /
					// charWidth characters.
					this.measured = false;
					this.visibleText = this.caption.substring(0, Math.min(actualWidth / Engine.charWidth, this.caption.length()));
				}

				this.width2 = (short) actualWidth;
			}

			// Aligns against the full caption width: 0 left, 1 centered, 2 right.
			switch (this.paddingX) {
			case 0:
				this.textOffsetX = 0;
				break;

			case 1:
				this.textOffsetX = (short) (int) ((this.width2 - Engine.textPaint.measureText(this.caption)) / 2.0F);
				break;

			case 2:
				this.textOffsetX = (short) (int) ((float) this.width2 - Engine.textPaint.measureText(this.caption));
			}

			switch (this.paddingY) {
			case 0:
				this.textOffsetY = 0;
				break;

			case 1:
				this.textOffsetY = (short) ((this.height2 - Engine.lineHeight) / 2);
				break;

			case 2:
				this.textOffsetY = (short) (this.height2 - Engine.lineHeight);
			}

			this.contentY = (short) (this.originY - (layoutArr[8] + layoutArr[9]));
			this.startX = (short) (this.originX + layoutArr[10]);
			this.startY = (short) (this.contentY + layoutArr[11]);
			if (this.useClip && this.parent.visible) {
				// Visible when the vertical spans overlap, i.e. the centers are closer than half
				// the summed heights. Heights 20 and 100 with centers 10 apart give 10 < 60.
				this.visible = Math.abs(this.height2 / 2 + this.contentY - (layoutArr[7] / 2 + layoutArr[5] - layoutArr[9] - layoutArr[8])) < (layoutArr[7] + this.height2) / 2;
			} else {
				this.visible = false;
			}

			// The touch rectangle is the text box grown by the margins on both sides.
			this.screenX = (short) (this.startX - this.marginLeft);
			this.screenY = (short) (this.startY - this.marginTop);
			this.width = (short) (this.width2 + this.marginLeft + this.marginLeft);
			this.height = (short) (this.height2 + this.marginTop + this.marginTop);
			if (layoutArr[12] < this.originY + this.height2) {
				layoutArr[12] = (short) (this.originY + this.height2);
			}

			layoutArr[0] = this.originX;
			layoutArr[1] = this.originY;
			layoutArr[2] = this.width2;
			layoutArr[3] = this.height2;
			if (this.iconId > 0) {
				// The reply returns as -20; iconId is zeroed so later layouts do not request it
				// again.
				Engine.requestResource(this.iconId, (byte) 0, -20, this, (short) -1, (byte) 1, (byte) 3);
				this.iconId = 0;
			}

			// Animated labels start their tick effect once, using effectId.
			if (this.layoutMode > 0 && this.effectHandle == null) {
				this.effectHandle = GameScene.ticker1.schedule(this, this.effectId);
			}
			break;

		default:
			// Other commands are passed to the parent.
			this.parent.onEvent(key, rawCode, cmd, evt, data);
			break;
		}

	}
	
	/**
	 * Background and icon go first. The text x adds textWidth, the scroll gap, to the alignment
	 * offset. The border is pulled in one pixel so the stroke stays inside width2 by height2.
	 * Underline is drawn only without a border. Always returns true.
	 */
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int frameIndex) {
		paint.setStyle(Paint.Style.FILL);
		if (this.backColor != 0xFFFFFFFF) {
			paint.setColor(this.backColor);
			canvas.drawRect(this.originX, this.contentY, this.originX + this.width2, this.contentY + this.height2, paint);
		}

		if (this.icon != null) {
			canvas.drawBitmap(this.icon, this.originX, this.contentY + this.iconOffsetY, null);
		}

		paint.setColor(this.textColor);
		if (this.bordered) {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(this.originX, this.contentY, this.originX + this.width2 - 1, this.contentY + this.height2 - 1, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(this.visibleText, this.originX + this.textWidth + this.textOffsetX, this.contentY + this.textOffsetY - Engine.fontAscent, paint);
		} else {
			canvas.drawText(this.visibleText, this.originX + this.textWidth + this.textOffsetX, this.contentY + this.textOffsetY - Engine.fontAscent, paint);
			if (this.underlined) {
				canvas.drawLine(this.originX, this.contentY + this.height2 - 1, this.originX + this.width2, this.contentY + this.height2 - 1, paint);
			}
		}

		return true;
	}

	@Override
	protected final int handleHold(int eventType, short phase) {
		return this.dataC != null ? GameScene.netHandler.execute(this, this.dataC, eventType, phase) : 0;
	}
	
	/**
	 * Runs soundScroll when set; otherwise calls the host's getTeamId and returns 0.
	 */
	@Override
	protected final int handleRelease(int eventType, short phase) {
		int result;
		if (this.soundScroll != null) {
			result = GameScene.netHandler.execute(this, this.soundScroll, eventType, phase);
		} else {
			if (this.listenerArg != 0 && this.host != null) {
				this.host.getTeamId(this);
			}
			result = 0;
		}
		return result;
	}
	
	/**
	 * Marks the label released so a late -20 reply is freed, then hides it and frees the icon.
	 */
	@Override
	public final void release() {
		this.releaseFlag = 1;
		this.visible = false;
		if (this.iconResource != null) {
			ObjLoader.cache.releaseBitmap(this.iconResource);
			this.iconResource = null;
		}

		this.icon = null;
	}
}
