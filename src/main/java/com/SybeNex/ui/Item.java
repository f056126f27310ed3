/*
 * Item record built on ResourceInfo: raw bytes, socket buffers, count, durability and its maximum,
 * requirement and flag bytes, and price. It also holds the shared FLAG_BITS byte table.
 */
package com.SybeNex.ui;

final class Item extends ResourceInfo {

	public static final byte[] FLAG_BITS = new byte[] { 0x1, 0x2, 0x4, 0x8, 0x8, 0x0, 0x0, 0x10, 0x20, 0x40, (byte) 0x80 };

	byte[] rawData;
	Buffers sockets;
	short count;
	short durability;
	short maxDurability;
	byte slot;
	byte bound;
	short level;
	byte quality;
	byte tradeable;
	byte stackable;
	byte useCount;
	byte cooldown;
	byte subtype;
	byte jobReq;
	byte genderReq;
	byte fixed;
	byte extra;
	byte exchange;
	byte stars;
	byte soulLevel;
	byte option1, option2, option3;
	byte socketCount;
	byte locked;
	byte linkedSkill;
	byte source;
	int price;
}
