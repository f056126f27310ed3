package com.SybeNex.ui;

/**
 * Result of one script op: the bytes it consumed and the value it produced.
 */
final class ScriptResult {
	int size;
	int value;
}
