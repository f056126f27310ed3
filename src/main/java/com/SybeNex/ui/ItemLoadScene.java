/*
 * Builds an item picker from the player's inventory and writes the chosen item's count into a host
 * text field. The first update with no panel requests resource 117 with command -31; onEvent
 * receives that reply, parses it into a panel, fills its grid with one cell per occupied inventory
 * slot, and shows it. Later updates re-show a hidden panel or call moveSpriteToList on a visible
 * one. getStatValue closes the panel, and action 1 first appends the selected item's count to the
 * host caption.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ItemLoadScene extends Element implements BattleCallback {
	/**
	 * Text field whose caption receives the selected item's count in getStatValue action 1.
	 */
	TextField host;
	Panel resource;
	GridWidget layout;
	GameScene game;
	/**
	 * Set true just before update sends the request and false once onEvent has parsed the reply,
	 * so update sends no second request while the first is pending.
	 */
	boolean loaded;

	public ItemLoadScene(TextField host) {
		this.host = host;
		game = Engine.sceneLoader;
		loaded = false;
	}

	@Override
	protected final void onEvent(int first, int second, int command, int fourth, Object data) {
		// Command -31 is the one update passes to Engine.request, so this branch handles that
		// reply, with the CacheEntry as data.
		if (command == -31) {
			ObjLoader.cache.releasePending((CacheEntry) data);
			byte[] bytes = (byte[]) ((CacheEntry) data).value;
			resource = Engine.sceneLoader.parseSprite(bytes, 0, this);
			loaded = false;

			// Child 1 of the parsed panel must be a GridWidget, or this cast throws
			// ClassCastException.
			layout = (GridWidget) resource.getChild(1);
			Item[] src = GameScene.mapRenderer.player.items;
			// Sized to the full slot count, the most it can hold; slots [A, null, B] give [A, B,
			// null] and count 2.
			Item[] nonNull = new Item[src.length];
			layout.previousAnim = Engine.defaultAnim;
			int i = 0, count = 0;
			// keep only the occupied inventory slots
			while (i < src.length) {
				if (src[i] == null) {
					i++;
					continue;
				}
				nonNull[count] = src[i];
				count++;
				i++;
			}
			layout.addCells(count, true);

			for (i = 0; i < count; i++) {
				Item item = nonNull[i];
				// Row-major placement: with columnsPerRow 4, item 5 goes to row 1, column 1.
				MenuItem c = layout.cells[i / layout.columnsPerRow][i % layout.columnsPerRow];
				c.frameTimers = new short[3];
				c.frameSprites = new TileMap[3];
				c.frameTimes = new long[3];
				c.listenerArg = item.count;
				c.frameImages = new CacheEntry[3];
				c.frameSprites[0] = Engine.spriteA;
				c.frameSprites[2] = Engine.spriteB;
				c.frameStates = new byte[3];
				// Frame 0's state is replaced by item.quality below; frame 1 gets no sprite.
				c.frameStates[0] = 7;
				c.frameStates[2] = 0;
				c.frameStates[1] = 0;
				c.frameIndices = new byte[3];
				c.frameIndices[0] = 0;
				c.frameIndices[2] = 0;
				c.frameIndices[1] = 0;
				c.value = -1;
				c.sprite = layout.previousAnim;
				c.tag = item;
				c.frameStates[0] = item.quality;
				// Icon loading is asynchronous, with the cell as listener and command -21.
				Engine.request(item.iconId, (byte) 1, -21, c, (short) 1, (byte) 1, (byte) 3);
				if (item.bound > 0) {
					// Bound items set frame 2's state to 1.
					c.frameStates[2] = 1;
				}
				// Only counts above 1 are shown, as the bag shows them.
				if (item.count <= 1)
					continue;
				c.setValue(item.count);
			}

			resource.onEvent(0, 0, -5, 0, null);
			game.activateSprite(resource, true);
		}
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
		synchronized (this) {
			if (loaded == true)
				;
			else if (resource == null) {
				loaded = true;
				// The reply comes back through onEvent with command -31.
				Engine.request(117, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
			} else if (resource.visible == false) {
				Element2.setActiveRecursive(resource, true);
				game.activateSprite(resource, true);
			} else {
				game.moveSpriteToList(resource);
			}
		}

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
	public final int getStatValue(Element2 element, short stat) {
		if (stat == 1) {
			// The first active cell is read as the selection; its tag is the Item stored in
			// onEvent.
			Item item = (Item) layout.activeCells[0].tag;
			if (item == null)
				;
			else {
				// Caption "Bow" with count 5 gives host text "Bow[5]".
				String s = "[" + (int) item.count + "]";
				s = host.caption + s;
				host.setText(s, true);
			}
			// Actions 1 and 50 both close the panel; 50 leaves the host text unchanged.
			Element2.setActiveRecursive(resource, false);
			game.removeSprite(resource);
		} else if (stat == 50) {
			Element2.setActiveRecursive(resource, false);
			game.removeSprite(resource);
		}

		return 0;
	}

	@Override
	public final int getTeamId(Element2 element) {
		return 0;
	}

	@Override
	public final int getHitChance(Element2 element, short code) {
		return 0;
	}

	@Override
	public final int getDamageRange(Element2 element, short code,
			int first, int second) {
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

	@Override
	public final int getSlotValue(Panel panel, short code) {
		return 0;
	}

	@Override
	public final int getCritChance(Element2 element, short code) {
		return 0;
	}
}
