package com.SybeNex.ui;

/**
 * Plain record; the empty constructor leaves every field zero or false.
 */
final class DragState {
	boolean active;

	short endX;
	short endY;
	short startX;
	short startY;
	byte button;
	
	long downTime;
	long upTime;

	public DragState() {
	}

}
