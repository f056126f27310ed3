/*
 * Doubly linked list node: one Element plus its next and prev neighbours.
 */
package com.SybeNex.ui;

public final class ListNode {
   ListNode next;
   ListNode prev;
   Element item;
}
