/*
 * Data holder for a drag: pending flag, deltas, last point, state and times.
 */
package com.SybeNex.ui;

final class DragState {
	boolean pending;

	short dx;
	short dy;
	short lastX;
	short lastY;
	byte state;
	
	long downTime;
	long startTime;

	public DragState() {
	}

}
