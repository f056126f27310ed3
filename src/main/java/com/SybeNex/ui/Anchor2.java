/*
 * Plain holder for a rectangle's left, top, width, height and text offset.
 */
package com.SybeNex.ui;

public final class Anchor2 {
	short left;
	short width;
	short top;
	short height;
	short textOffset;
}
