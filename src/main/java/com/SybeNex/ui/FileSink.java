package com.SybeNex.ui;

import java.io.FileOutputStream;

/**
 * Holds a stream reference; this class never opens or closes it.
 */
final class FileSink {
	int offset;
	int size;
	short tag;
	byte kind;
	byte flags;
	FileOutputStream stream;
	byte mode;

}
