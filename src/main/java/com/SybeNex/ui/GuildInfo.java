/*
 * Data holder for a guild: counts, level, rank, contribution and funds with their limits, texts
 * and member groups.
 */
package com.SybeNex.ui;

final class GuildInfo {
	byte groupCount;
	byte clanCount;
	short level;
	short rank;
	byte clanLimit;
	byte infoLoaded;
	byte membersLoaded;
	short id;
	int contribution;
	int contributionLimit;
	int fund;
	int fundLimit;
	int score;
	String title;
	String notice;
	String name;
	MemberGroup[] groups;
}
