package com.SybeNex.ui;

/**
 * One activity of the schedule table. startHm and endHm are hh<<8|mm; state is the count done
 * (-1 until the server reports it); index is the row it fills in its table.
 */
final class ScheduleRule {
	byte id;
	byte startMonth;
	byte startDay;
	byte weight;
	byte type;
	byte state;
	byte mode;
	byte weekday;
	short startTime;
	short fromHour;
	short toHour;
	short limit;
	short startHm;
	short endHm;
	short index;
	String title;
	String subtitle;
	String note;
	String extra;
}
