/*
 * Shows a one-row grid whose first cell holds an Item; tapping that cell asks the server for it.
 * The constructor loads and parses the layout at once and keeps it hidden. onEvent stores a
 * TileMap delivered under key -21 and tears the view down on -7.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ItemSlotPanel extends Element implements BattleCallback {

	TileMap handler;
	Panel view;
	GridWidget body;
	Player context;
	Effect overlay;

	public ItemSlotPanel(Player p) {
		this.context = p;
		// Requests resource 20033 under key -21; onEvent stores the result in handler.
		Engine.postEvent(20033, (byte) 1, -21, this, (short) 0, (byte) 1,
				(byte) 3);
		byte[] ndref = Engine.loadBytes(36, (byte) 9,
				new ActorNode());
		view = Engine.sceneLoader.parseSprite(ndref, 0, this);
		body = (GridWidget) view.getChild(1);
		view.onEvent(0, 0, -5, 0, null);
		body.previousAnim = Engine.defaultAnim;
		view.visible = false;
		// The view starts hidden.
		view.unusedByte = 4;

	}

	@Override
	protected byte update() {
		return 0;
	}

	@Override
	protected void reset() {
	}

	@Override
	public int getTeamId(Element2 caller) {
		// Hands the touch back to the loader with Integer.MAX_VALUE.
		Engine.sceneLoader.handleTouchAt(Integer.MAX_VALUE);
		return 0;
	}

	@Override
	public int getStatValue(Element2 caller, short evt) {

		// The first cell must exist and the tap's y must lie within its row [startX, startX +
		// cellSize], bounds included. Otherwise the touch is handed back and nothing is sent.
		if (body.activeCells[0] == null) {
			Engine.sceneLoader.handleTouchAt(126);
			return 0;
		}
		if (Engine.cursor.cursorY < body.activeCells[0].startX
				|| Engine.cursor.cursorY > body.activeCells[0].startX + body.cellSize) {
			Engine.sceneLoader.handleTouchAt(126);
			return 0;
		}
		
		// The first cell's tag must be an Item.
		Item tmp = (Item) body.activeCells[0].tag;

		// item key: id in the first two bytes, variant in the third
		byte[] itemKey = new byte[4];
		GameConnection.writeShort(tmp.itemId, itemKey, 0);
		itemKey[2] = tmp.slot;
		// This is the same packet 33 request that ForgePanel sends for tier 0.
		GameScene.packetSender.sendPacketWithBody((short) 0, (short) 33,
				(byte) 1, itemKey);
		return 0;
	}

	
	@Override
	protected void onEvent(int event, int data, int key, int dataBytesLen,
			Object obja) {
		CacheEntry entry;
		switch (key) {
		case -21:
			entry = (CacheEntry) (obja);
			handler = (TileMap) entry.value;
			break;
		case -7:
			// Deactivates the view, empties the grid, removes the sprite and cancels any scheduled
			// overlay effect.
			Element2.setActiveRecursive(view, false);
			body.clearCells();

			Engine.sceneLoader.removeSprite(view);
			if (overlay != null) {
				TaskScheduler.cancel(overlay);
				overlay = null;
			}
			break;
		}
	}

	@Override
	public byte checkHit(int event_id, int x, byte y) {
		return 0;
	}

	@Override
	public int getHitChance(Element2 caller, short evt) {
		return 0;
	}

	@Override
	public int getCritChance(Element2 caller, short evt) {
		return 0;
	}

	@Override
	public boolean draw(Canvas canvas, Paint arg0, int arg1) {
		return false;
	}

	@Override
	public int getDamageRange(Element2 caller, short evt, int unk1, int unk2) {
		return 0;
	}

	@Override
	public int getDefense(Element2 caller, short evt) {
		return 0;
	}

	@Override
	public int getSpeed(Element2 caller, short evt) {
		return 0;
	}

	@Override
	public int getSlotValue(Panel caller, short evt) {
		return 0;
	}

	@Override
	public void release() {
	}

	@Override
	public int getLength(int arg1) {
		return 0;
	}

}
