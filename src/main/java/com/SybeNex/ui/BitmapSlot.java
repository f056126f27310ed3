/*
 * Holds one bitmap with its image id, x offset and group byte.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;

final class BitmapSlot
{
	Bitmap bitmap;
	short imageId;
	byte offsetX;
	byte group;
}
