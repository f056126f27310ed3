package com.SybeNex.ui;

/**
 * Adds numeric fields to NamedEntry; all of them start at zero.
 */
class MemberInfo extends NamedEntry {
	int id;
	short level;
	byte rank;
	byte job;
	byte online;
	byte flags;

}
