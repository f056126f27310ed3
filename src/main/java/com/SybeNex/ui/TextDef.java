/*
 * Holds a text string with font id, alignment, colour bytes, start position and maximum length.
 */
package com.SybeNex.ui;

final class TextDef {
    short fontId;
    byte alignment;
    byte colorR;
    byte colorG;
    byte colorB;
    int startX;
    int startY;
    String text;
    int maxLength;
}
