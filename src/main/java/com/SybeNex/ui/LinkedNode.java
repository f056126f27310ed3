/*
 * Doubly linked list node holding one SaveRecord between prev and next.
 */
package com.SybeNex.ui;

final class LinkedNode
{
    LinkedNode prev;
    LinkedNode next;
    SaveRecord value;
}
