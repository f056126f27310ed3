package com.SybeNex.ui;

/**
 * Scheduler record. TimedEffect and Projectile rewrite duration on their own instance while it
 * runs.
 */
public final class Effect {

	public Effect() {
	}

	long startTime;
	Effect next;
	Element owner;
	boolean done;
	int duration;
}
