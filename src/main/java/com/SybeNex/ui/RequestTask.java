/*
 * Loads one resource and hands it, together with a byte buffer and offset given up front, to one
 * of GameScene's action handlers. The constructor queues the load on ObjLoader with this task as
 * owner and event code -31; the reply comes back through onEvent, where kind picks the handler.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class RequestTask extends Element {
	GameScene game;
	byte[] data;
	int offset;
	byte kind;
	Object extra;

	/**
	 * param is the resource id to load; the node asks for a single attempt, with data type 2, slot
	 * 0 and category 1.
	 */
	public RequestTask(GameScene game, byte kind, byte[] data, int offset,
			int param, Object extra) {
		this.game = game;
		this.kind = kind;
		this.extra = extra;
		this.data = data;
		this.offset = offset;
		ActorNode node = new ActorNode();
		node.dataType = 2;
		node.resourceId = param;
		node.eventCode = -31;
		node.slot = 0;
		node.owner = this;
		node.category = 1;
		node.maxAttempts = 1;
		ObjLoader.instance.enqueue(node);
	}

	public final void release() {
	}

	protected final byte update() {
		return 0;
	}

	public final int getLength(int fieldId) {
		return 0;
	}

	protected final void reset() {
	}

	public final byte checkHit(int pointerId, int pressType, byte flags) {
		return 0;
	}

	public final boolean draw(Canvas canvas, Paint paint, int time) {
		return false;
	}

	protected final void onEvent(int p1, int p2, int eventType, int p4,
			Object data) {
		switch (eventType) {
		// Only the load reply (-31) is handled; the loaded bytes go first, followed by the stored
		// buffer and offset, and kinds without a case, such as 6, do nothing.
		case -31:
			Object value = ((CacheEntry) data).value;
			switch (kind) {
			case 1:
				game.handleChoiceAction((byte[]) value, this.data, offset);
				break;
			case 2:
				game.handleAttackAction((byte[]) value, this.data, offset);
				break;
			case 3:
				game.handleUseItemAction((byte[]) value, this.data, offset);
				break;
			case 4:
				game.handlePanelUpdate((byte[]) value, this.data, offset);
				break;
			case 5:
				game.handleSceneAction((byte[]) value, this.data, offset);
				break;
			case 7:
				game.handleEquipAction((byte[]) value, this.data, offset);
				break;
			case 8:
				// Kind 8 needs extra to be an Object[] holding a byte[][] at index 0 and a
				// String[] at index 1.
				game.handleDialogOptions((byte[]) value, this.data, offset,
						((byte[][]) ((Object[]) extra)[0]),
						((String[]) ((Object[]) extra)[1]));
				break;
			}
			break;
		}
	}
}
