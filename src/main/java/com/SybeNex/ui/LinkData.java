package com.SybeNex.ui;

/**
 * The constructor sets nothing; data stays null until assigned.
 */
final class LinkData {
	byte kind;
	short x;
	short y;
	byte[] data;

	public LinkData() {
	}
}
