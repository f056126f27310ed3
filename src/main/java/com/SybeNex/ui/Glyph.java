/*
 * Field-only record with no methods: value, text, owner id, byte counters.
 */
package com.SybeNex.ui;

final class Glyph {
	short value;
	String text;
	int ownerId;
	byte type;
	byte frame;
	byte amount;
}
