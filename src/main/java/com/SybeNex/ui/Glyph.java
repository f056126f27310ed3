package com.SybeNex.ui;

/**
 * Field-only holder with no methods and no initialization logic.
 */
final class Glyph {
	short advance;
	String name;
	int id;
	byte bearing;
	byte top;
	byte flags;
}
