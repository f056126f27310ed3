package com.SybeNex.ui;

/**
 * Per-frame header fields; ImageBatchLoader keeps an array of these.
 */
final class FrameHeader {

	byte type;

	byte flagB;

	byte flagC;

	byte flagD;

	byte flagE;

	short originX;

	short originY;

	short sizeW;

	short sizeH;

	short offsetX;

	short offsetY;

}
