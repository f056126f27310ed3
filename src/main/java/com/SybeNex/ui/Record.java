/*
 * Data holder with id, position, size, and active, step, variant and level bytes.
 */
package com.SybeNex.ui;

class Record {
	short id;
	short x;
	short y;
	short w;
	short h;
	byte active;
	byte step;
	byte variant;
	byte level;
}
