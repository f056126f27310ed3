package com.SybeNex.ui;

/**
 * One resource request queued by ObjLoader: what to load (resourceId, dataType), which queue
 * (category), whom to tell (owner.onEvent(resourceId, slot, eventCode, dataType, entry)) and the
 * retry state. parent links the next node of the same category queue.
 */
final class ActorNode {
	ActorNode parent;
	Element owner;
	byte dataType; // 0 texture, 1 model, 2 raw data, 3 fused image, 6 flush
	int resourceId;
	int eventCode;
	short slot;
	byte category; // queue index 0..8
	byte group;
	byte maxAttempts; // 0 or less: never give up by count
	int attempts;
	byte failCode; // 0 give up, 1 out of memory
	byte cancelled; // 1: drop from the queue
	CacheEntry entry;

	public ActorNode() {
	}
}
