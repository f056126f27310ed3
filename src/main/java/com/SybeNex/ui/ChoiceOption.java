package com.SybeNex.ui;

/**
 * Option held by a choice grid cell; code is what the script reads back for the selection.
 */
final class ChoiceOption {
	byte code;
}
