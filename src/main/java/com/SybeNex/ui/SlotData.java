/*
 * Holds a short x and y position plus one byte of flags.
 */
package com.SybeNex.ui;

final class SlotData {
    short x;
    short y;
    byte flags;
}
