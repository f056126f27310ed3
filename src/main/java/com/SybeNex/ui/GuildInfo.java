package com.SybeNex.ui;

/**
 * Plain holder; strings and groups stay null until assigned.
 */
final class GuildInfo {
	byte kind;
	byte status;
	short level;
	short rank;
	byte state;
	byte flags;
	byte stance;
	short icon;
	int members;
	int maxMembers;
	int fund;
	int exp;
	int score;
	String leader;
	String notice;
	String name;
	MemberGroup[] groups;
}
