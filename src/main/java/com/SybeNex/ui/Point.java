/*
 * Mutable pair of integer x and y coordinates.
 */
package com.SybeNex.ui;

public final class Point {
	int x;
	int y;
	
	public Point() {
		
	}
}
