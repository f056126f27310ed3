/*
 * Callback for painting an Element2 layer onto a canvas with a paint.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

interface  Painter {
    boolean paint(Element2 layer, Canvas canvas, Paint paint);
}
