/*
 * Singly linked list node that holds one Record.
 */
package com.SybeNex.ui;

final class RecordNode {
	Record record;

	RecordNode next;
}
