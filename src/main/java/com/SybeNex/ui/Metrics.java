package com.SybeNex.ui;

/**
 * Field-only holder with no methods and no initialization logic.
 */
final class Metrics {
	byte style;
	short ascent;
	short width;
	short height;
	int descent;
	int baseline;
	int leading;
	String name;
}
