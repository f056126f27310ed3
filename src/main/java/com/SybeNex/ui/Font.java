/*
 * Plain data holder with no methods: text fields, owner id, Glyph entries.
 */
package com.SybeNex.ui;

final class Font {
	byte kind;
	byte count;
	NamedEntry entry;
	String title;
	String body;
	String extra;
	int ownerId;
	Glyph[] items;
	int money;
}
