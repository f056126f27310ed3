/*
 * Holds a rectangle as an int left and top with short width and height.
 */
package com.SybeNex.ui;

final class Bounds {
    int left;
    int top;
    short width;
    short height;
}
