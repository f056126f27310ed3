/*
 * Plain record of strings, byte-sized values and a short rectangle.
 */
package com.SybeNex.ui;

final class LayoutData {
	String hint;
	String caption;
	String tooltip;
	byte status, month, colorIndex, hour, day;
	String label;
	byte second, levelValue, minute;
	short height, width, left, top;
}
