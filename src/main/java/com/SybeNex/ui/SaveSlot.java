package com.SybeNex.ui;

/**
 * Text label on the map: the title of a map object, drawn in colour index. MapView draws it at
 * startX/startY in map pixels; BigMapDialog computes endX/endY for its own scale.
 */
final class SaveSlot {
	int index;
	SaveRecord entry;
	int startX;
	int startY;
	int endX;
	int endY;
}
