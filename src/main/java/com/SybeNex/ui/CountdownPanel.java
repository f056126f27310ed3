/*
 * Shows a stack of countdown timers, one per server request id, each built from a byte packet.
 * register either restarts the clock of an entry with the same id or builds a new panel and pushes
 * it onto a static doubly linked list. Each panel takes the lowest free stacking slot, lays out
 * its sprite shifted up by that many panel heights, and schedules itself on ticker1 every 1000 ms.
 * onEvent refreshes the mm:ss label or, once the end time passes, hides the panel, may send a
 * packet and unlinks it. unregister cancels and unlinks by id, and every list change is made under
 * the shared lock.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class CountdownPanel extends Element {
	/**
	 * Created by the first register from Engine.loadBytes. It is both the monitor that guards
	 * head, count and every link, and the layout bytes that each panel's sprite is parsed from.
	 */
	public static byte[] lock;
	/**
	 * Newest timer in the list. Older timers are reached through prev, and next points back toward
	 * newer ones.
	 */
	public static CountdownPanel head;
	public static int count;
	
	int requestId;
	String title;
	String remainingText;
	long startTime;
	long endTime;
	short type3;
	short param;
	byte kind;
	/**
	 * Stacking index chosen in update: slot 0 sits at the template position and each step moves
	 * the panel up one panel height.
	 */
	int slot;
	Panel node;
	TextBlock timeLabel;
	Effect task;
	
	/**
	 * Packet layout: timeout in seconds at 4, request id at 8, title string from 12, type3 at 30,
	 * param at 32 and kind at 34. A known id only restarts that entry's clock; its title, slot and
	 * label stay, and the label catches up on the next tick.
	 */
	public static void register(final byte[] data) {
		final int timeoutSeconds = GameConnection.readInt(data, 4);
		final int requestId = GameConnection.readInt(data, 8);
		final String title = GameConnection.readUnicodeString(data, 12);
		final short type3 = GameConnection.readShort(data, 30);
		final short param = GameConnection.readShort(data, 32);
		final byte kind = data[34];
		if(CountdownPanel.lock == null) {
			CountdownPanel.count = 0;
			CountdownPanel.head = null;
			CountdownPanel.lock = Engine.loadBytes(38, (byte)9, new ActorNode());
		}
		synchronized(CountdownPanel.lock) {
			for(CountdownPanel panel = CountdownPanel.head; panel != null; panel = (CountdownPanel)panel.prev) {
				if(panel.requestId == requestId) {
					panel.endTime = (panel.startTime = System.currentTimeMillis()) + timeoutSeconds * 1000;
					return;
				}
			}
		}
		// Built outside the lock because the constructor's update takes the lock itself to choose
		// a slot. The new panel is linked into the list only after that.
		final CountdownPanel timer = new CountdownPanel(requestId, title, timeoutSeconds, type3, param, kind);
		synchronized(CountdownPanel.lock) {
			timer.prev = CountdownPanel.head;
			if(CountdownPanel.head != null) {
				CountdownPanel.head.next = timer;
			}
			CountdownPanel.head = timer;
			++CountdownPanel.count;
		}
	}
	
	/**
	 * Does nothing before the first register, and an unknown id is ignored. register reuses
	 * entries, so ids are unique and the first match is the only one.
	 */
	public static void unregister(final byte[] data) {
		if(CountdownPanel.lock == null) {
			return;
		}
		final int requestId = GameConnection.readInt(data, 4);
		synchronized(CountdownPanel.lock) {
			for(CountdownPanel panel = CountdownPanel.head; panel != null; panel = (CountdownPanel)panel.prev) {
				if(panel.requestId == requestId) {
					GameScene.ticker1.cancel(panel.task);
					panel.node.hide();
					panel.release();
					break;
				}
			}
		}
	}
	
	private CountdownPanel(final int requestId, final String title, final int timeoutSeconds, final short type3, final short param, final byte kind) {
		super();
		this.requestId = requestId;
		this.title = title;
		this.type3 = type3;
		this.param = param;
		this.kind = kind;
		this.endTime = (this.startTime = System.currentTimeMillis()) + timeoutSeconds * 1000;
		this.remainingText = formatTime(timeoutSeconds);
		this.update();
	}
	
	/**
	 * Formats seconds as two-digit minutes and seconds: 125 gives 02:05 and 600 gives 10:00.
	 * Minutes are not capped, so 6000 gives 100:00.
	 */
	private static String formatTime(final int timeoutSeconds) {
		String timeText = "";
		int divided = timeoutSeconds / 60;
		if(divided >= 10) {
			timeText = String.valueOf(timeText) + divided + ":";
		}
		else {
			timeText = String.valueOf(timeText) + "0" + divided + ":";
		}
		divided = timeoutSeconds % 60;
		if(divided >= 10) {
			timeText = String.valueOf(timeText) + divided;
		}
		else {
			timeText = String.valueOf(timeText) + "0" + divided;
		}
		return timeText;
	}
	
	@Override
	public final byte checkHit(final int x, final int y, final byte aaction) {
		return 0;
	}
	
	@Override
	public final int getLength(final int aitem) {
		return 1;
	}
	
	@Override
	protected final byte update() {
		int freeSlot = 0;
		synchronized(CountdownPanel.lock) {
			// Repeats full passes until one pass finds no other panel on freeSlot. If other panels
			// hold slots 1 then 0 in list order, pass one moves 0 to 1, pass two moves 1 to 2 and
			// pass three finds nothing, so slot 2 is used.
			for(boolean used = true; used; ) {
				used = false;
				for(CountdownPanel panel = CountdownPanel.head; panel != null; panel = (CountdownPanel)panel.prev) {
					if(panel != this && panel.slot == freeSlot) {
						used = true;
						++freeSlot;
					}
				}
			}
		}
		this.slot = freeSlot;
		(this.node = Engine.sceneLoader.parseSprite(CountdownPanel.lock, 0, null)).startY -= (short)(this.node.height2 * this.slot);
		// Width is the title width plus the time text width plus 25 pixels. The startX shift below
		// keeps the template's right edge fixed, so longer titles grow leftward.
		final int width = (int)(Engine.textPaint.measureText(this.title) + Engine.textPaint.measureText(this.remainingText) + 25.0f);
		this.node.startX = (short)(this.node.startX + (this.node.width2 - width));
		// Rewrites every position and bound derived from startX, startY and width, so that drawing
		// and hit areas match the moved, resized panel.
		this.node.baseX = this.node.originX = this.node.startX;
		this.node.baseY = this.node.originY = this.node.startY;
		this.node.animX = this.node.startX;
		this.node.animY = this.node.startY;
		this.node.baseWidth = this.node.width2 = (short)width;
		this.node.scrollOffset = (short)(this.node.width2 - this.node.topOffset - this.node.topOffset);
		this.node.contentX = (short)(this.node.originX + this.node.topOffset);
		this.node.contentY2 = this.node.itemY = (short)(this.node.originY + this.node.topOffset);
		this.node.left = this.node.originX;
		this.node.top = this.node.originY;
		this.node.right = this.node.originX + this.node.width2;
		this.node.bottom = this.node.originY + this.node.height2;
		this.node.contentY = this.node.originY;
		((TextBlock)this.node.getChild(1)).caption = this.title;
		(this.timeLabel = (TextBlock)this.node.getChild(2)).caption = this.remainingText;
		this.node.onEvent(0, 0, -5, 0, null);
		Engine.sceneLoader.activateSprite(this.node, true);
		// The handle is kept so that both expiry and unregister can cancel it.
		this.task = GameScene.ticker1.schedule(this, 1000);
		return 1;
	}
	
	@Override
	protected final void reset() {
	}
	
	@Override
	public final boolean draw(final Canvas g, final Paint aClip, final int aframe) {
		return false;
	}
	
	@Override
	protected final void onEvent(final int x, final int y, final int aaction, final int aparam, final Object avalue) {
		final long time = System.currentTimeMillis();
		if(time >= this.endTime) {
			GameScene.ticker1.cancel(this.task);
			this.node.hide();
			// A type3 of -1 means expiry sends no packet.
			if(this.type3 != -1) {
				GameScene.packetSender.sendPacketWithBody(this.type3, this.param, this.kind, null);
			}
			synchronized(CountdownPanel.lock) {
				this.release();
			}
		}
		else {
			// Whole seconds left, truncated: 2999 ms left shows 00:02.
			final long remaining = (this.endTime - time) / 1000L;
			this.timeLabel.lines[0] = formatTime((int)remaining);
			this.node.redraw();
		}
	}
	
	@Override
	public final void release() {
		// Callers must hold lock. A panel with a newer neighbour is bridged out. Otherwise it is
		// the head, so head moves to the next older panel, which then loses its newer link.
		if(this.next != null) {
			this.next.prev = this.prev;
			if(this.prev != null) {
				this.prev.next = this.next;
			}
		}
		else if((CountdownPanel.head = (CountdownPanel)this.prev) != null) {
			CountdownPanel.head.next = null;
		}
		--CountdownPanel.count;
	}
	
}
