/*
 * Plain data record of byte flags, a slot index and short shift, source and size values.
 */
package com.SybeNex.ui;

final class FrameHeader {

	byte type;

	byte flagB;

	byte flagC;

	byte slotIndex;

	byte flagE;

	short shiftX;

	short shiftY;

	short srcX;

	short srcY;

	short width;

	short height;

}
