/*
 * Pairs an open FileOutputStream with its length, version, id and type bytes.
 */
package com.SybeNex.ui;

import java.io.FileOutputStream;

final class FileSink {
	int length;
	int version;
	short id;
	byte type;
	byte flag;
	FileOutputStream stream;
	byte resourceIndex;

}
