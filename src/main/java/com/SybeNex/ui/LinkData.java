/*
 * Data holder for a link: type, id, target and raw bytes.
 */
package com.SybeNex.ui;

final class LinkData {
	byte type;
	short id;
	short target;
	byte[] data;

	public LinkData() {
	}
}
