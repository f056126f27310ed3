/*
 * A plain holder pairing an int index with an Element2.
 */
package com.SybeNex.ui;

public final class ElementSlot {
    int index;
    Element2 element;

    public ElementSlot() {
    }
}
