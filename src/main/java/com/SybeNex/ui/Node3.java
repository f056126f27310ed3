/*
 * Singly linked list node holding one ScrollContainer and the next node.
 */
package com.SybeNex.ui;

final class Node3 {
    ScrollContainer data;
    Node3 next;
}
