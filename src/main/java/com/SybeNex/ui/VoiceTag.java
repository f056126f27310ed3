/*
 * Holds a byte kind paired with a text label; nothing more.
 */
package com.SybeNex.ui;

final class VoiceTag {
	byte kind;
	String label;
}
