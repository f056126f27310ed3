/*
 * A named guild group holding its id, member counts and MemberInfo array.
 */
package com.SybeNex.ui;

final class MemberGroup {
	short id;
	byte memberCount;
	byte loadedCount;
	String name;
	MemberInfo[] members;
}
