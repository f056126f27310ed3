package com.SybeNex.ui;

import android.media.MediaPlayer;

/**
 * Background music and sound-effect switches. The music plays unless the player turned it off
 * in the settings or a voice clip is being recorded or played (pauseMusic/resumeMusic).
 */
final class SoundManager {
	static MediaPlayer music;
	static boolean musicOff;
	static boolean effectsOff;
	static boolean voiceActive;

	static synchronized void pauseMusic() {
		voiceActive = true;
		apply();
	}

	static synchronized void resumeMusic() {
		voiceActive = false;
		apply();
	}

	static synchronized void setMusicPaused(boolean paused) {
		musicOff = paused;
		apply();
	}

	static synchronized void setEffectsMuted(boolean muted) {
		effectsOff = muted;
	}

	private static void apply() {
		if (music == null) {
			return;
		}
		if (musicOff || voiceActive) {
			if (music.isPlaying()) {
				music.pause();
			}
		} else if (!music.isPlaying()) {
			music.start();
		}
	}
}
