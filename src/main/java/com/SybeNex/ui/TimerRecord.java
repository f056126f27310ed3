package com.SybeNex.ui;

/**
 * Plain data holder; timeStamp, count and the rest start at zero.
 */
final class TimerRecord {
	long timeStamp;
	int count;
	short slotId;
	short priority;
	short y;
	byte kind;
	byte mode;
	byte flag;
}
