/*
 * Holds the settings of a sprite definition: name, mode, frame size, padding, stride, frame table,
 * speed, ordering, spacing and duration.
 */
package com.SybeNex.ui;

final class SpriteDef {
    byte mode;
    String name;
    byte align;
    byte blend;
    short kind;
    int count;
    int frameWidth;
    int frameHeight;
    int paddingX;
    int paddingY;
    int stride;
    short speed;
    short[] frameTable;
    short zOrder;
    int spacing;
    long duration;
}
