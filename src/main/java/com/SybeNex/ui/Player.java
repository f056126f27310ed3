package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class Player extends BaseSprite {
	protected void drawContent(Canvas canvas, Paint paint) {}
	protected int getMaxWidth() {return 0;}
	protected int getMaxHeight() {return 0;}
	protected void onEvent(int map,int globalEventId,int resultScene,int second,Object obj) {}
	protected byte update() {return 0;}
	public boolean draw(Canvas canvas,Paint paint,int salloff) {return false;}
	public void release() {}
}
