/*
 * Plain holder pairing a text string with a short x, y, width and height.
 */
package com.SybeNex.ui;

final class TextEntry {
	short x;
	short y;
	short width;
	short height;
	String text;
}
