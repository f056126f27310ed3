/*
 * Plain holder for a short x/y position and a byte kind.
 */
package com.SybeNex.ui;

final class FrameSlot {
	short x;
	short y;
	byte kind;
}
