/*
 * Field-only record; next links instances into a singly linked chain.
 */
package com.SybeNex.ui;

final class Node {
	byte read;
	long timestamp;
	byte hasAttach;
	Node next;
	String sender;
	int id;
	int remainTime;
	int fromSystem;
	String title;
}
