/*
 * NamedEntry with a member's contribution, level, clan and guild roles, online flag and group id.
 */
package com.SybeNex.ui;

class MemberInfo extends NamedEntry {
	int contribution;
	byte level;
	byte clanRole;
	byte guildRole;
	byte online;
	short groupId;

}
