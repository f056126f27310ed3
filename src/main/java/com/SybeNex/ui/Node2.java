/*
 * A singly linked node that carries short left, top and depth values.
 */
package com.SybeNex.ui;

final class Node2 {
    Node2 next;
    short left;
    short top;
    short depth;
}
