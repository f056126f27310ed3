package com.SybeNex.ui;

/**
 * Plain holder of layout strings and sizes; fields default to null or 0.
 */
final class LayoutData {
	String hint;
	String caption;
	String tooltip;
	byte aux6, aux5, aux7, aux3, aux4;
	String label;
	byte aux1, aux8, aux2;
	short height, width, left, top;
}
