/*
 * Holds a box from the min to the max corner and left and right links to other regions.
 */
package com.SybeNex.ui;

public final class Region
{
    Region left;
    Region right;
    short minX;
    short minY;
    short maxX;
    short maxY;
}
