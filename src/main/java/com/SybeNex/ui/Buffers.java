package com.SybeNex.ui;

/**
 * Two arrays, both null until assigned.
 */
final class Buffers {
	short[] shorts;
	byte[] bytes;
}
