/*
 * Holds an array of gem ids and an array of gem levels.
 */
package com.SybeNex.ui;

final class Buffers {
	short[] gemIds;
	byte[] gemLevels;
}
