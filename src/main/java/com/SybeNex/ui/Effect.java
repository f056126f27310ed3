package com.SybeNex.ui;

/**
 * Scheduler record. TimedEffect and Projectile rewrite interval on their own instance while it
 * runs.
 */
public final class Effect {

	public Effect() {
	}

	long startTime;
	Effect next;
	Element target;
	boolean cancelled;
	int interval;
}
