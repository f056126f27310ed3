/*
 * Holds a caption string with a short id and four colour channel bytes.
 */
package com.SybeNex.ui;

final class LabelDef {
    short id;
    byte green;
    byte blue;
    byte red;
    byte alpha;
    String caption;
}
