package com.SybeNex.ui;

/**
 * Play settings. fixedCamera: the camera does not follow the player when a script moves it.
 */
final class Config {
	static boolean fixedCamera;
}
