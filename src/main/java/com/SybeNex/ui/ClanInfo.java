package com.SybeNex.ui;

/**
 * Plain holder; memberList and all strings stay null until assigned.
 */
final class ClanInfo {
	byte kind;

	byte status;
	short level;
	short maxMembers;
	byte state;
	byte flags;
	byte stance;
	short icon;
	int members;
	int fund;
	int exp;
	String leader;
	String notice;
	String name;
	MemberInfo[] memberList;
}
