package com.SybeNex.ui;

/**
 * Plain data holder; time, count and the rest start at zero.
 */
final class TimerRecord {
	long time;
	int count;
	short id;
	short x;
	short y;
	byte kind;
	byte mode;
	byte flag;
}
