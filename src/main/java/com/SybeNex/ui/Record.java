package com.SybeNex.ui;

/**
 * Plain data holder with no logic; every field defaults to zero.
 */
class Record {
	short id;
	short x;
	short y;
	short w;
	short h;
	byte kind;
	byte group;
	byte flags;
	byte level;
}
