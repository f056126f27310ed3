package com.SybeNex.ui;

/**
 * Five shorts with no logic; all start at 0.
 */
public final class Anchor2 {
	short left;
	short right;
	short top;
	short bottom;
	short flags;
}
