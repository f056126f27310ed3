package com.SybeNex.ui;

/**
 * Field-only holder; next allows instances to form a singly linked chain.
 */
final class Node {
	byte state;
	long timestamp;
	byte kind;
	Node next;
	String name;
	int width;
	int height;
	int depth;
	String label;
}
