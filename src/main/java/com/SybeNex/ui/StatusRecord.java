/*
 * Plain data holder that adds bounds, a title, an Element2 array and byte state fields to
 * NamedEntry.
 */
package com.SybeNex.ui;

final class StatusRecord extends NamedEntry {
    byte mode;
    int left, top;
    int right, bottom;
    String title;
    Element2[] items;
    short weight;
    byte rank;
    byte kind;
    byte level;
    byte flags;
    byte state;
}
