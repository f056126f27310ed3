package com.SybeNex.ui;

/**
 * Map object record (NPC, portal or collectable) that an ActorSprite is built from; the world
 * keeps them in records. Tapping the object within widthTiles/heightTiles of gridX/gridY acts on
 * it, farther away walks there first.
 */
final class SaveRecord {
	byte inUse; // 1 while an ActorSprite shows it
	byte type; // 6: listed on the second tab
	byte dirty; // 1: listed on the first tab
	byte kind; // 1: its title is drawn as a map label
	byte enabled; // icon cell, drawn when below 9
	byte stepIndex;
	byte rowIndex;
	short listenerArg;
	short resourceId; // model
	short gridX;
	short gridY;
	short width; // pixels
	short height;
	short widthTiles; // reach
	short heightTiles;
	long uid;
	String title;
	Object payload; // sent with the object action
}
