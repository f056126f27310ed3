package com.SybeNex.ui;

/**
 * Plain holder; title and members stay null until assigned.
 */
final class MemberGroup {
	short id;
	byte rank;
	byte flags;
	String title;
	MemberInfo[] members;
}
