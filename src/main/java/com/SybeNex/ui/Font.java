package com.SybeNex.ui;

/**
 * Field-only holder that references its glyphs as an array of Glyph.
 */
final class Font {
	byte ascent;
	byte style;
	NamedEntry header;
	String key;
	String path;
	String family;
	int size;
	Glyph[] glyphs;
	int height;
}
