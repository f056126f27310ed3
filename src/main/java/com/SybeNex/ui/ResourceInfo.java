/*
 * Plain record of a resource's name, kind, level, value and id fields.
 */
package com.SybeNex.ui;

public class ResourceInfo {
	String name;

	byte kind;

	byte level;

	int value;

	short itemId;

	short columns, iconId;

}
