/*
 * Pooled callback element kept in a doubly linked list shared by every instance through static
 * fields. The nodes use next and prev links that this class does not declare. poolLock guards the
 * list and poolSize. getSlotValue unlinks the instance and drops its scene and host. The other
 * callbacks do nothing and return fixed values: 1 from getStatValue, getTeamId, getCritChance and
 * getSlotValue, 0 from the rest.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ScenePool extends Element implements BattleCallback {
	/**
	 * Must be non-null before getSlotValue runs, since synchronizing on null throws
	 * NullPointerException.
	 */
	public static byte[] poolLock;
	public static int poolSize;
	/**
	 * End of the list: the node whose next is null. Unlinking that node moves freeHead back to its
	 * prev.
	 */
	public static ScenePool freeHead;

	Panel scene;
	TextField host;
	GameScene game;

	public ScenePool() {
		game = Engine.sceneLoader;
	}

	@Override
	protected final void onEvent(int first, int second, int command, int fourth, Object data) {
	}

	@Override
	public final byte checkHit(int x, int y, byte flags) {
		return 0;
	}

	@Override
	public final int getLength(int index) {
		return 0;
	}

	@Override
	protected final byte update() {
		return 0;
	}

	@Override
	protected final void reset() {
	}

	@Override
	public final boolean draw(Canvas c, Paint pt, int id) {
		return false;
	}

	@Override
	public final void release() {
	}

	@Override
	public final int getStatValue(Element2 element, short code) {
		return 1;
	}

	@Override
	public final int getTeamId(Element2 element) {
		return 1;
	}

	@Override
	public final int getHitChance(Element2 element, short code) {
		return 0;
	}

	@Override
	public final int getDamageRange(Element2 element, short code, int first, int second) {
		return 0;
	}

	@Override
	public final int getDefense(Element2 element, short code) {
		return 0;
	}

	@Override
	public final int getSpeed(Element2 element, short code) {
		return 0;
	}

	// unlink this instance from the shared list and drop its references
	@Override
	public final int getSlotValue(Panel panel, short code) {
		synchronized (poolLock) {
			// With a successor, both neighbours are joined around this node. Without one, this
			// node is the end, so freeHead becomes prev and its next is cleared; freeHead becomes
			// null if prev is null.
			if (next != null) {
				next.prev = prev;
				if (prev != null)
					prev.next = next;
			} else if ((freeHead = (ScenePool) prev) != null)
				freeHead.next = null;
			// Decremented on every call, whichever branch unlinked the node.
			poolSize--;
		}

		scene = null;
		host = null;
		return 1;
	}

	@Override
	public final int getCritChance(Element2 element, short code) {
		return 1;
	}
}
