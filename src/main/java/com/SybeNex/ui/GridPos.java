package com.SybeNex.ui;

/**
 * Grid cell of the world's spatial index, as returned by Engine.locate.
 */
final class GridPos {
	short row;
	short col;
}
