/*
 * A type-3 element that draws nothing, is never hit and ignores input; its only effect is in the
 * layout pass `-4`, where it ends the current row so the next element starts on a new line.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class StaticSprite extends Element2 {
	public StaticSprite() {
		type = 3;
	}

	@Override
	public final void release() {
		releaseFlag = 1;
	}

	@Override
	protected final byte update() {
		return 0;
	}

	@Override
	public final int getLength(int argVal) {
		return 0;
	}

	@Override
	protected final void reset() {
	}

	@Override
	public final byte checkHit(int argVal1, int argVal2, byte argVal3) {
		return 0;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint pen, int argVal) {
		return true;
	}

	@Override
	protected final void onEvent(int param, int posY, int eventType, int posX, Object data) {
		// Pushes the next-row y to at least the current y plus `Engine.rowGap`, e.g. y 40 with a
		// gap of 6 gives 46 unless `[12]` is already larger. It then puts the cursor at the row
		// start with zero size.
		if (eventType == -4) {
			short[] bounds = (short[]) data;
			int posXint = bounds[1] + Engine.rowGap;
			if (bounds[12] < posXint) {
				bounds[12] = (short) posXint;
			}
			bounds[0] = bounds[4];
			bounds[1] = bounds[12];
			bounds[2] = 0;
			bounds[3] = 0;
		}
	}

	@Override
	protected final byte handleTouch(int x, int y, int canvasWidth, int canvasHeight) {
		return 0;
	}

	@Override
	protected final int handleKey(int posX, short posY) {
		return 0;
	}

	@Override
	protected final int handleRelease(int argVal, short posY) {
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
