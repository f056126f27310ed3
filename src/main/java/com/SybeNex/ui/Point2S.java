/*
 * Holds one pair of short x and y coordinates.
 */
package com.SybeNex.ui;

final class Point2S {
    short x;
    short y;
}
