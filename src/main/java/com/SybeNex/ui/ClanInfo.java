/*
 * Data holder for a clan: counts, level, rank, funds, texts and member list.
 */
package com.SybeNex.ui;

final class ClanInfo {
	byte memberCount;

	byte memberLimit;
	short level;
	short id;
	byte infoLoaded;
	byte membersLoaded;
	byte onlineCount;
	short rank;
	int score;
	int fund;
	int fundLimit;
	String title;
	String notice;
	String name;
	MemberInfo[] members;
}
