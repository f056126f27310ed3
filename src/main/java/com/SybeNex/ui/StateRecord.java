/*
 * Plain mutable record of a timestamp, rectangle, offsets, delay, repeat, count and enabled flag.
 */
package com.SybeNex.ui;

final class StateRecord {
   long timestamp;
   short left;
   short top;
   short right;
   short bottom;
   short width;
   short height;
   short offsetX;
   short offsetY;
   short delay;
   short repeat;
   short count;
   boolean enabled;
}
