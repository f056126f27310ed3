package com.SybeNex.ui;

/**
 * Plain field holder with package-private fields and no logic.
 */
public class ResourceInfo {
	String label;

	byte kind;

	byte level;

	int value;

	short frameCount;

	short columns, rows;

}
