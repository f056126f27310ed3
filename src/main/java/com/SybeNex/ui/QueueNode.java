/*
 * Singly linked node holding a short x, a short y and a kind byte.
 */
package com.SybeNex.ui;

final class QueueNode {
	short x;
	short y;
	byte kind;
	QueueNode next;
}
