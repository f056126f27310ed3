package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Floating number (damage, heal, exp, gold) over a sprite. The constructor attaches it to the
 * target's draw list (event -38) and schedules its ticks, so callers keep no reference. It appears
 * delay ms after construction, rises for LIFE ticks of 100 ms and then releases itself, which
 * unlinks it from the target's list.
 * The sheet holds frames 0 to 9 of animation 0 as digits; a frame 10, when present, is an icon drawn
 * before them.
 */
final class NumberSprite extends Element {
	static final int LIFE = 10;
	static final int RISE = 3; // pixels per tick

	Engine engine;
	BaseSprite target;
	TileMap sheet;
	byte[] digits;
	long showTime;
	int ticks;
	Effect timer;

	public NumberSprite(Engine engine, BaseSprite target, TileMap sheet, int value, short delay) {
		this.engine = engine;
		this.target = target;
		this.sheet = sheet;
		char[] text = String.valueOf(value).toCharArray();
		this.digits = new byte[text.length];
		for (int i = 0; i < text.length; i++) {
			this.digits[i] = (byte) (text[i] - '0');
		}
		this.showTime = System.currentTimeMillis() + delay;
		this.ticks = -1;
		this.timer = GameScene.ticker1.schedule(this, 100);
		target.onEvent(0, 0, -38, 0, this);
	}

	@Override
	protected final void onEvent(int p1, int p2, int eventId, int p4, Object p5) {
		if (eventId != -7) {
			return;
		}
		if (this.ticks < 0 && System.currentTimeMillis() < this.showTime) {
			return;
		}
		if (++this.ticks > LIFE || this.target.releaseFlag == 1) {
			release();
		}
		this.engine.repaint();
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int mode) {
		if (this.ticks < 0) {
			return false;
		}
		boolean icon = this.sheet.cells[0][0].length > 10;
		int w = this.sheet.cellWidth;
		int x = this.target.offsetX - (this.digits.length + (icon ? 1 : 0)) * w / 2;
		if (this.target.graphicsDef != null) {
			x += this.target.graphicsDef.centerX;
		}
		int y = this.target.offsetY - this.ticks * RISE;
		if (icon) {
			this.sheet.drawCell(x, y, (byte) 0, (byte) 0, (byte) 10, canvas);
			x += w;
		}
		for (int i = 0; i < this.digits.length; i++) {
			this.sheet.drawCell(x, y, (byte) 0, (byte) 0, this.digits[i], canvas);
			x += w;
		}
		return true;
	}

	@Override
	public final void release() {
		this.releaseFlag = 1;
		TaskScheduler.cancel(this.timer);
	}

	@Override
	public final int getLength(int query) {
		return Integer.MAX_VALUE;
	}

	@Override
	protected final byte update() {
		return 0;
	}

	@Override
	protected final void reset() {
	}

	@Override
	public final byte checkHit(int x, int y, byte keyCode) {
		return 0;
	}
}
