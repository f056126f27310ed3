/*
 * Keeps a hidden scene of four prebuilt rows for other players, each made of two progress bars and
 * two animated sprites cloned from a loaded layout, plus the local player's own record in
 * stacks[4]. restore rebuilds all rows from a full packet, pushCard appends one, removeCard drops
 * one by shifting later rows up, and reset or removeCard can clear every row. Each of these keeps
 * depth, the scene's linked-list ends, its height and the UpgradePanel rows in step, with
 * controller row 0 for the local player and row i+1 for stacks[i]. update shows the scene and
 * schedules a timer, and stopTimers undoes both. Key -7 in onEvent flips the row icons between a
 * face-down set and a normal set, and getStatValue routes clicks to one of three lazily made
 * action menus.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class GameTable extends Element implements BattleCallback {
	PacketHandler model;
	UpgradePanel controller;
	Player resources;
	/**
	 * Created on first use. playMove and getStatValue hide any other visible menu before binding
	 * one, so at most one of the three is shown by this class.
	 */
	PlayerActionMenu animLeft;
	PlayerActionMenu animRight;
	PlayerActionMenu animCenter;
	Panel scene;
	/**
	 * The same array as model.panels. Slots 0..depth-1 are occupied rows in display order, and
	 * slot 4 is the local player's record, which the constructor does not build.
	 */
	StatusRecord[] stacks;
	/**
	 * Number of occupied rows. Every add or remove path changes it together with the scene height
	 * and the list ends.
	 */
	byte depth;
	/**
	 * leftBase is copied into each row because layoutDigits writes per-row digits into its cells.
	 * rightBase is shared by all rows.
	 */
	TileMap leftBase;
	TileMap rightBase;
	/**
	 * Non-null from update until stopTimers cancels it. onEvent and pushCard change its interval.
	 */
	Effect timer;
	boolean faceDown;

	public GameTable(PacketHandler handler) {
		this.model = handler;
		// Rows are written straight into the model's array, so the model sees every change made
		// here.
		this.stacks = this.model.panels;
		this.resources = GameScene.mapRenderer;
		this.controller = new UpgradePanel(this);
		byte[] packet = Engine.createPacket(88, (byte)9, new ActorNode());
		this.scene = Engine.sceneLoader.parseSprite(packet, 0, (BattleCallback)this);
		AnimSprite leftSprite = (AnimSprite)this.scene.getChild(3);
		// The template sprite's pendingId selects the TileMap that becomes the base sheet. The id
		// is cleared once the model is fetched.
		this.leftBase = (TileMap)ObjLoader.requestModel(leftSprite.pendingId).value;
		leftSprite.pendingId = 0;
		AnimSprite rightSprite = (AnimSprite)this.scene.getChild(4);
		this.rightBase = (TileMap)ObjLoader.requestModel(rightSprite.pendingId).value;
		rightSprite.pendingId = 0;
		ProgressBar topBar = (ProgressBar)this.scene.getChild(1);
		ProgressBar bottomBar = (ProgressBar)this.scene.getChild(2);
		byte[] barData = new byte[]{-56, 0, 0, 0, 1};
		this.scene.onEvent(0, 0, -5, 0, null);
		// Each row is shifted by the right sprite's height on startX and contentY. With height2 =
		// 40, rows 0..3 get offsets 0, 40, 80 and 120.
		int offset = 0;

		for(int row = 0; row < 4; ++row) {
			this.stacks[row] = new StatusRecord();
			this.stacks[row].value = 0;
			this.stacks[row].items = new Element2[4];
			// Each bar copies the template's colours, size and position, adding only the row
			// offset.
			this.stacks[row].items[0] = new ProgressBar(this, null, (short)0, (short)0, (short)0, (byte)1, (short)0, topBar.baseColor, topBar.normalColor, 0, 0, topBar.width2, topBar.height2, (short)1, 0, null, this.scene, null, (byte)0, null, barData, null);
			this.stacks[row].items[0].contentY = (short)(topBar.contentY + offset);
			this.stacks[row].items[0].originX = topBar.originX;
			this.stacks[row].items[0].startY = topBar.startY;
			this.stacks[row].items[0].startX = (short)(topBar.startX + offset);
			((ProgressBar)this.stacks[row].items[0]).fillColor = topBar.fillColor;
			((ProgressBar)this.stacks[row].items[0]).cornerY = topBar.cornerY;
			((ProgressBar)this.stacks[row].items[0]).cornerX = topBar.cornerX;
			this.stacks[row].items[0].visible = true;
			this.stacks[row].items[1] = new ProgressBar(this, null, (short)0, (short)0, (short)0, (byte)1, (short)0, bottomBar.baseColor, bottomBar.normalColor, 0, 0, bottomBar.width2, bottomBar.height2, (short)2, 0, null, this.scene, null, (byte)0, null, barData, null);
			this.stacks[row].items[1].contentY = (short)(bottomBar.contentY + offset);
			this.stacks[row].items[1].originX = bottomBar.originX;
			this.stacks[row].items[1].startY = bottomBar.startY;
			this.stacks[row].items[1].startX = (short)(bottomBar.startX + offset);
			((ProgressBar)this.stacks[row].items[1]).fillColor = bottomBar.fillColor;
			((ProgressBar)this.stacks[row].items[1]).cornerY = bottomBar.cornerY;
			((ProgressBar)this.stacks[row].items[1]).cornerX = bottomBar.cornerX;
			this.stacks[row].items[1].visible = true;
			this.stacks[row].items[2] = new AnimSprite(this, 0, null, (byte)0, (byte)0, (short)0, (short)0, (short)0, (byte)1, (char)0, (byte)0, (byte)0, (byte)0, (byte)0, 0, 0, leftSprite.width2, leftSprite.height2, (short)3, 0, null, this.scene, null, null);
			this.stacks[row].items[2].contentY = (short)(leftSprite.contentY + offset);
			this.stacks[row].items[2].originX = leftSprite.originX;
			this.stacks[row].items[2].startY = leftSprite.startY;
			this.stacks[row].items[2].startX = (short)(leftSprite.startX + offset);
			((AnimSprite)this.stacks[row].items[2]).frameX = leftSprite.originX;
			((AnimSprite)this.stacks[row].items[2]).sheet = this.leftBase.copy();
			this.stacks[row].items[2].visible = true;
			this.stacks[row].items[3] = new AnimSprite(this, 0, null, (byte)0, (byte)0, (short)0, (short)0, (short)0, (byte)2, (char)0, (byte)0, (byte)0, (byte)0, (byte)0, 0, 0, rightSprite.width2, rightSprite.height2, (short)4, 0, "", this.scene, null, null);
			this.stacks[row].items[3].contentY = (short)(rightSprite.contentY + offset);
			this.stacks[row].items[3].originX = rightSprite.originX;
			this.stacks[row].items[3].startY = rightSprite.startY;
			this.stacks[row].items[3].startX = (short)(rightSprite.startX + offset);
			((AnimSprite)this.stacks[row].items[3]).frameX = rightSprite.originX;
			((AnimSprite)this.stacks[row].items[3]).sheet = this.rightBase;
			this.stacks[row].items[3].visible = true;
			((AnimSprite)this.stacks[row].items[3]).screenX = ((AnimSprite)this.stacks[row].items[3]).startY;
			((AnimSprite)this.stacks[row].items[3]).screenY = ((AnimSprite)this.stacks[row].items[3]).startX;
			((AnimSprite)this.stacks[row].items[3]).width = ((AnimSprite)this.stacks[row].items[3]).width2;
			((AnimSprite)this.stacks[row].items[3]).height = ((AnimSprite)this.stacks[row].items[3]).height2;
			((AnimSprite)this.stacks[row].items[3]).listenerArg = (short)(row + 4);
			// Inside a row, next runs from items[3] down to items[0] and prev runs back up.
			// restore and pushCard join rows by linking a row's items[0] to the previous row's
			// items[3].
			this.stacks[row].items[0].next = null;
			this.stacks[row].items[0].prev = this.stacks[row].items[1];
			this.stacks[row].items[1].next = this.stacks[row].items[0];
			this.stacks[row].items[1].prev = this.stacks[row].items[2];
			this.stacks[row].items[2].next = this.stacks[row].items[1];
			this.stacks[row].items[2].prev = this.stacks[row].items[3];
			this.stacks[row].items[3].next = this.stacks[row].items[2];
			this.stacks[row].items[3].prev = null;
			offset += rightSprite.height2;
		}

		// Starts with an empty list and hidden. restore and pushCard set the list ends, and update
		// makes the scene visible.
		this.scene.topItems = null;
		this.scene.topTail = null;
		this.scene.visible = false;
	}

	/**
	 * Scans every slot, including slot 4 and unused rows. Unused rows hold 0, so an id of 0
	 * matches while any slot is empty.
	 */
	final boolean hasStackWithId(int id) {
		boolean found = false;

		for(int index = 0; index < this.stacks.length; ++index) {
			if(this.stacks[index].value == id) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Picks the menu from the local player's flags: layout 113 when stacks[4].flags is 1,
	 * otherwise layout 114. The other two menus are hidden before the record is bound.
	 */
	private void playMove(StatusRecord record) {
		if(this.stacks[4].flags == 1) {
			if(this.animLeft == null) {
				this.animLeft = new PlayerActionMenu((short)113, null);
			}

			if(this.animRight != null && this.animRight.sprite.visible) {
				this.animRight.hide();
			}

			if(this.animCenter != null && this.animCenter.sprite.visible) {
				this.animCenter.hide();
			}

			this.animLeft.bind(record, null);
		} else {
			if(this.animRight == null) {
				this.animRight = new PlayerActionMenu((short)114, null);
			}

			if(this.animLeft != null && this.animLeft.sprite.visible) {
				this.animLeft.hide();
			}

			if(this.animCenter != null && this.animCenter.sprite.visible) {
				this.animCenter.hide();
			}

			this.animRight.bind(record, null);
		}

	}

	/**
	 * Rebuilds everything from a full packet. data[4] is the entry count, and entries start at
	 * byte 5.
	 */
	public final void restore(byte[] data) {
		byte count = data[4];

		int index;
		for(index = 0; index < this.stacks.length; ++index) {
			this.stacks[index].value = 0;
			this.stacks[index].flags = 0;
		}

		// The own record is refilled and added as controller row 0 before any entry is read, so
		// other rows become controller rows 1 and up.
		this.stacks[4].value = this.resources.id;
		this.controller.reset2();
		if(this.animLeft != null && this.animLeft.sprite.visible) {
			this.animLeft.hide();
		}

		if(this.animRight != null && this.animRight.sprite.visible) {
			this.animRight.hide();
		}

		if(this.animCenter != null && this.animCenter.sprite.visible) {
			this.animCenter.hide();
		}

		this.depth = 0;
		int pos = 5;
		this.controller.addRow(this.stacks[4]);

		// each entry: id, four stats, two 18-byte strings, weight and four flag bytes
		for(index = 0; index < count; ++index) {
			// Entry layout relative to pos: id at 0, four ints at 4..19, strings at 20 and 38,
			// weight, mode, kind and rank at 56..59, and state at 60. The first entry therefore
			// spans bytes 5..68, and the next one starts at 69.
			int playerId = GameConnection.readInt(data, pos);
			short start = (short)(pos + 4);
			StatusRecord record;
			// The local player's own entry fills stacks[4] but adds no row and leaves depth
			// unchanged.
			if(playerId == this.resources.id) {
				record = this.stacks[4];
			} else {
				record = this.stacks[this.depth];
			}

			// Only the first entry in the packet gets flags 1, which playMove and markSelected
			// read.
			if(index == 0) {
				record.flags = 1;
			} else {
				record.flags = 0;
			}

			record.value = playerId;
			record.left = GameConnection.readInt(data, start);
			short cursor = (short)(start + 4);
			record.top = GameConnection.readInt(data, cursor);
			cursor = (short)(cursor + 4);
			record.right = GameConnection.readInt(data, cursor);
			cursor = (short)(cursor + 4);
			record.bottom = GameConnection.readInt(data, cursor);
			cursor = (short)(cursor + 4);
			record.label = GameConnection.readUnicodeString(data, cursor);
			cursor = (short)(cursor + 18);
			record.title = GameConnection.readUnicodeString(data, cursor);
			cursor = (short)(cursor + 18);
			short current = cursor;
			cursor = (short)(cursor + 1);
			record.weight = GameConnection.readUByte(data, current);
			current = cursor;
			cursor = (short)(cursor + 1);
			record.mode = data[current];
			current = cursor;
			cursor = (short)(cursor + 1);
			record.kind = data[current];
			current = cursor;
			cursor = (short)(cursor + 1);
			record.rank = data[current];
			record.state = data[cursor];
			// Skips the state byte and three more bytes, giving a 64-byte entry.
			short next = (short)(cursor + 4);
			PlayerSprite object;
			if(playerId != this.resources.id) {
				object = (PlayerSprite)this.resources.world.findById(playerId);
				// level 1 means the id was not found in the world. level 0 rows also get their
				// sprite's state set to 3, and removeCard later calls onSuccess on those sprites.
				if(object == null) {
					record.level = 1;
				} else {
					record.level = 0;
					object.state = 3;
				}

				if(this.depth > 0) {
					record.items[0].next = this.stacks[this.depth - 1].items[3];
					this.stacks[this.depth - 1].items[3].prev = record.items[0];
				}

				record.items[3].prev = null;
				// Digits and bars use the row index before depth is incremented.
				this.layoutDigits(this.depth);
				this.computeAngles(this.depth++);
				this.controller.addRow(record);
			}

			pos = next;
		}

		// With no other players the scene's list and height are left as they were.
		if(this.depth > 0) {
			this.scene.topItems = this.stacks[0].items[0];
			this.scene.topTail = this.stacks[this.depth - 1].items[3];
			// The height is one right-sprite height per row. For example, 3 rows of height 40 give
			// 120.
			this.scene.height2 = (short)(this.depth * this.stacks[0].items[3].height2);
			this.scene.viewHeight = this.scene.height2;
			this.scene.height = this.scene.height2;
			this.scene.bottom = this.scene.top + this.scene.height2;
			this.update();
		}

	}

	/**
	 * Refreshes controller row 0 after copying the player's name into the own record.
	 */
	final void showInitial() {
		this.stacks[4].title = this.resources.playerName;
		this.controller.refreshRow(0);
	}

	/**
	 * Appends one row, with fields in a different order from restore. The strings are at 4 and 22,
	 * the id at 40, ints at 44..59, weight, mode, kind and rank at 60..63, and state at 64.
	 */
	public final void pushCard(byte[] data) {
		// When the first row arrives, the own record is marked and added first so it stays
		// controller row 0.
		if(this.depth == 0) {
			this.stacks[4].flags = 1;
			this.depth = 0;
			this.controller.addRow(this.stacks[4]);
		}

		StatusRecord record = this.stacks[this.depth];
		short cursor = 4;
		record.label = GameConnection.readUnicodeString(data, cursor);
		cursor = (short)(cursor + 18);
		record.title = GameConnection.readUnicodeString(data, cursor);
		cursor = (short)(cursor + 18);
		record.value = GameConnection.readInt(data, cursor);
		cursor = (short)(cursor + 4);
		record.left = GameConnection.readInt(data, cursor);
		cursor = (short)(cursor + 4);
		record.top = GameConnection.readInt(data, cursor);
		cursor = (short)(cursor + 4);
		record.right = GameConnection.readInt(data, cursor);
		cursor = (short)(cursor + 4);
		record.bottom = GameConnection.readInt(data, cursor);
		cursor = (short)(cursor + 4);
		short current = cursor;
		cursor = (short)(cursor + 1);
		record.weight = GameConnection.readUByte(data, current);
		current = cursor;
		cursor = (short)(cursor + 1);
		record.mode = data[current];
		current = cursor;
		cursor = (short)(cursor + 1);
		record.kind = data[current];
		current = cursor;
		cursor = (short)(cursor + 1);
		record.rank = data[current];
		record.state = data[cursor];
		record.flags = 0;
		PlayerSprite object = (PlayerSprite)this.resources.world.findById(record.value);
		if(object == null) {
			record.level = 1;
		} else {
			record.level = 0;
			object.state = 3;
		}

		if(this.depth > 0) {
			record.items[0].next = this.stacks[this.depth - 1].items[3];
			this.stacks[this.depth - 1].items[3].prev = record.items[0];
		} else {
			this.scene.topItems = this.stacks[0].items[0];
		}

		record.items[3].prev = null;
		this.scene.topTail = record.items[3];
		this.layoutDigits(this.depth);
		this.computeAngles(this.depth++);
		this.scene.height2 = (short)(this.depth * this.stacks[0].items[3].height2);
		this.scene.viewHeight = this.scene.height2;
		this.scene.height = this.scene.height2;
		this.scene.bottom = this.scene.top + this.scene.height2;
		// If the scene is already shown, this only restarts the normal icon view with a 5000
		// interval. Otherwise update shows the scene and schedules the timer.
		if(this.scene.visible) {
			this.timer.interval = 5000;
			this.setFaceDown(false);
		} else {
			this.update();
		}

		this.controller.addRow(record);
	}

	/**
	 * The departing id is at offset 4. If it is the local player, or the only remaining other row,
	 * every row is cleared.
	 */
	public final void removeCard(byte[] data) {
		int slot = GameConnection.readInt(data, 4);
		StatusRecord record = null;
		if(slot == this.resources.id || this.depth == 1) {
			int index;
			for(index = 0; index < this.depth; ++index) {
				if(this.stacks[index].level == 0) {
					PlayerSprite object = (PlayerSprite)this.resources.world.findById(this.stacks[index].value);
					if(object != null) {
						// Only rows whose player was in the world (level 0) call onSuccess on the
						// matching sprite.
						object.onSuccess();
					}
				}

				this.stacks[index].value = 0;
				this.stacks[index].flags = 0;
			}

			this.depth = 0;
			this.stopTimers();
			this.controller.reset2();
			if(this.animLeft != null && this.animLeft.sprite.visible) {
				this.animLeft.hide();
			}

			if(this.animRight != null && this.animRight.sprite.visible) {
				this.animRight.hide();
			}

			if(this.animCenter != null && this.animCenter.sprite.visible) {
				this.animCenter.hide();
				return;
			}
		} else {
			for(int index = 0; index < this.depth; ++index) {
				if(this.stacks[index].value == slot) {
					PlayerSprite object;
					record = this.stacks[index];
					if(record.level == 0) {
						object = (PlayerSprite)this.resources.world.findById(record.value);
						if(object != null) {
							object.onSuccess();
						}
					}

					// shift the following rows up by one
					StatusRecord nextRecord = null;
					// Each later row's fields and bar values are copied one slot up, and the
					// now-empty source row becomes the next target. After the loop, record is the
					// old last row.
					for(slot = index + 1; slot < this.depth; ++slot) {
						nextRecord = this.stacks[slot];
						record.level = nextRecord.level;
						record.rank = nextRecord.rank;
						record.flags = nextRecord.flags;
						record.mode = nextRecord.mode;
						record.kind = nextRecord.kind;
						record.bottom = nextRecord.bottom;
						record.right = nextRecord.right;
						record.top = nextRecord.top;
						record.left = nextRecord.left;
						record.value = nextRecord.value;
						record.weight = nextRecord.weight;
						record.title = nextRecord.title;
						record.label = nextRecord.label;
						((ProgressBar)record.items[0]).fillLength = ((ProgressBar)nextRecord.items[0]).fillLength;
						((ProgressBar)record.items[0]).cornerX = ((ProgressBar)nextRecord.items[0]).cornerX;
						((ProgressBar)record.items[1]).fillLength = ((ProgressBar)nextRecord.items[1]).fillLength;
						// Digits are rebuilt for the row that just received data. The bar values
						// are copied instead of recomputed.
						this.layoutDigits(slot - 1);
						nextRecord.value = 0;
						nextRecord.flags = 0;
						record = nextRecord;
					}

					record.value = 0;
					record.flags = 0;
					// depth is at least 2 here, because depth 1 takes the full-clear branch. So
					// stacks[depth-2] is the new last row, and it becomes the list tail.
					this.stacks[this.depth - 2].items[3].prev = null;
					this.scene.topTail = this.stacks[this.depth - 2].items[3];
					if(nextRecord != null) {
						nextRecord.items[0].next = null;
					}

					this.scene.height2 = (short)(this.scene.height2 - record.items[3].height2);
					this.scene.viewHeight = this.scene.height2;
					this.scene.height = this.scene.height2;
					this.scene.bottom = this.scene.top + this.scene.height2;
					--this.depth;
					// slot now equals the old depth, which is the last controller row. For
					// example, removing stacks[0] with depth 3 shifts two rows and calls
					// removeRow(3).
					this.controller.removeRow(slot);
					if(this.depth == 0) {
						this.stopTimers();
						this.controller.reset2();
						if(this.animLeft != null && this.animLeft.sprite.visible) {
							this.animLeft.hide();
						}

						if(this.animRight != null && this.animRight.sprite.visible) {
							this.animRight.hide();
						}

						if(this.animCenter != null && this.animCenter.sprite.visible) {
							this.animCenter.hide();
						}
					}

					return;
				}
			}

			// Reached when no occupied row has the id.
			GameScene.packetSender.sendCommand8060();
			return;
		}

	}

	/**
	 * A result of 1 clears all rows and hides the scene and menus, without calling onSuccess on
	 * any sprite.
	 */
	public final void reset(byte result) {
		if(result == 1) {
			for(int index = 0; index < this.depth; ++index) {
				this.stacks[index].value = 0;
				this.stacks[index].flags = 0;
			}

			this.depth = 0;
			this.stopTimers();
			this.controller.reset2();
			if(this.animLeft != null && this.animLeft.sprite.visible) {
				this.animLeft.hide();
			}

			if(this.animRight != null && this.animRight.sprite.visible) {
				this.animRight.hide();
			}

			if(this.animCenter != null && this.animCenter.sprite.visible) {
				this.animCenter.hide();
			}

		} else {
			GameScene.packetSender.sendCommand8060();
		}
	}

	/**
	 * The local player's rank becomes 2 for direction 1 and 1 for any other value. Controller row
	 * 0's icon is then refreshed.
	 */
	public final void setDirection(byte direction) {
		if(direction == 1) {
			this.stacks[4].rank = 2;
		} else {
			this.stacks[4].rank = 1;
		}

		this.controller.updateRowIcon(0, true);
	}

	public final void updateLabel(byte[] data) {
		// The title is read at 8 and the rank at byte 26, after the title's 18 bytes.
		int id = GameConnection.readInt(data, 4);
		String title = GameConnection.readUnicodeString(data, 8);
		byte rank = data[26];

		for(int index = 0; index < this.depth; ++index) {
			if(this.stacks[index].value == id) {
				this.stacks[index].title = title;
				this.stacks[index].rank = rank;
				this.controller.refreshRow(index + 1);
				this.controller.updateRowIcon(index + 1, true);
				// Recomputes the normal icon set so the new rank takes effect, even if the
				// face-down set was showing.
				this.setFaceDown(false);
				break;
			}
		}

	}

	public final void markSelected(byte[] data) {
		int id = GameConnection.readInt(data, 4);
		// Keeps 8, which matches no row, when the id is neither the local player nor any occupied
		// row.
		short row = 8;
		if(id == this.resources.id) {
			this.stacks[4].flags = 1;
			row = 0;
		} else {
			this.stacks[4].flags = 0;
		}

		for(int index = 0; index < this.depth; ++index) {
			if(this.stacks[index].value == id) {
				this.stacks[index].flags = 1;
				row = (short)(index + 1);
			} else {
				this.stacks[index].flags = 0;
			}
		}

		this.controller.selectRow(row);
	}

	/**
	 * Writes the row's weight as up to three digit cells into set 21 of the row's own sheet, and
	 * mirrors it into set 22.
	 */
	final void layoutDigits(int index) {
		StatusRecord record = this.stacks[index];
		Cell[] cells = ((AnimSprite)record.items[2]).sheet.cells[21][0][0];
		Cell[] shadowCells = ((AnimSprite)record.items[2]).sheet.cells[22][0][0];
		// The digit count chooses the placement. A weight of 7 becomes 10,7,10, 42 becomes 10,4,2,
		// and 255 becomes 2,5,5.
		char[] digits = String.valueOf(record.weight).toCharArray();
		short step = cells[1].width;
		// digit 10 is the blank cell
		switch(digits.length) {
		case 1:
			cells[1].digit = 10;
			cells[2].digit = (byte)(digits[0] - 48);
			cells[3].digit = 10;
			break;
		case 2:
			cells[1].digit = 10;
			cells[2].digit = (byte)(digits[0] - 48);
			cells[3].digit = (byte)(digits[1] - 48);
			break;
		case 3:
			cells[1].digit = (byte)(digits[0] - 48);
			cells[2].digit = (byte)(digits[1] - 48);
			cells[3].digit = (byte)(digits[2] - 48);
		}

		// Each cell's offset is its digit times cell 1's width, so the blank cell 10 sits at
		// 10*step. The matching set-22 cells take the same digit and the main cell's srcX.
		for(byte i = 1; i <= 3; ++i) {
			cells[i].setOffset((short)(cells[i].digit * step));
			shadowCells[i].digit = cells[i].digit;
			shadowCells[i].setOffset(cells[i].srcX);
		}

	}

	/**
	 * The first bar's fill is top*180/left, so top between 0 and left maps to 0..180, and cornerX
	 * starts at 90 minus that fill. The second bar only gets bottom*180/right.
	 */
	final void computeAngles(int index) {
		StatusRecord record = this.stacks[index];
		((ProgressBar)record.items[0]).fillLength = (short)(record.top * 180 / record.left);
		((ProgressBar)record.items[0]).cornerX = (short)(90 - ((ProgressBar)record.items[0]).fillLength);
		// cornerX is wrapped into the positive range. For example, top equal to left gives a fill
		// of 180 and a cornerX of -90, which becomes 270.
		if(((ProgressBar)record.items[0]).cornerX < 0) {
			((ProgressBar)record.items[0]).cornerX = (short)(((ProgressBar)record.items[0]).cornerX + 360);
		}

		((ProgressBar)record.items[1]).fillLength = (short)(record.bottom * 180 / record.right);
	}

	/**
	 * Key -7 toggles the icon view: face-down sets the timer interval to 1000, and normal sets it
	 * to 5000. The layout is refreshed after either change, and the fall-through into default does
	 * nothing.
	 */
	@Override
	protected final void onEvent(int x, int y, int key, int extra, Object data) {
		switch(key) {
		case -7:
			if(this.faceDown) {
				this.setFaceDown(false);
				this.timer.interval = 5000;
			} else {
				this.setFaceDown(true);
				this.timer.interval = 1000;
			}

			this.scene.refreshLayout();
		default:
			break;
		}
	}

	/**
	 * checkHit returns a fixed value without looking at its arguments.
	 */
	@Override
	public final byte checkHit(int x, int y, byte type) {
		return (byte)1;
	}

	@Override
	public final int getLength(int index) {
		return 1;
	}

	@Override
	protected final void reset() {
	}

	/**
	 * Showing the scene happens only on the first call after it was hidden, so repeated calls
	 * neither re-add the sprite nor schedule a second timer. It returns 1 either way.
	 */
	@Override
	protected final byte update() {
		if(!this.scene.visible) {
			Engine.sceneLoader.moveSpriteToList(this.scene);
			this.scene.visible = true;
			this.timer = GameScene.ticker1.schedule(this, 5000);
			this.setFaceDown(false);
			this.scene.refreshLayout();
		}

		return (byte)1;
	}

	/**
	 * Sets animIndex only for occupied rows, not for stacks[4]. Face-down uses 21 for players in
	 * the world and 22 otherwise.
	 */
	final void setFaceDown(boolean faceDown) {
		this.faceDown = faceDown;
		byte i;
		if(this.faceDown) {
			for(i = 0; i < this.depth; ++i) {
				if(this.stacks[i].level == 0) {
					((AnimSprite)this.stacks[i].items[2]).animIndex = 21;
				} else {
					((AnimSprite)this.stacks[i].items[2]).animIndex = 22;
				}
			}

		} else {
			for(i = 0; i < this.depth; ++i) {
				// In the normal view, rank 0 uses 20, rank 1 uses level*5+kind, and rank 2 uses
				// (level+2)*5+kind, with a kind of -1 counted as 0. For example, rank 2, level 1
				// and kind 3 gives 18. Other ranks keep their previous index.
				switch(this.stacks[i].rank) {
				case 0:
					((AnimSprite)this.stacks[i].items[2]).animIndex = 20;
					break;
				case 1:
					((AnimSprite)this.stacks[i].items[2]).animIndex = (byte)(this.stacks[i].level * 5 + (this.stacks[i].kind == -1?0:this.stacks[i].kind));
					break;
				case 2:
					((AnimSprite)this.stacks[i].items[2]).animIndex = (byte)((this.stacks[i].level + 2) * 5 + (this.stacks[i].kind == -1?0:this.stacks[i].kind));
				}
			}

		}
	}

	/**
	 * Undoes update: the timer is cancelled and nulled, and the scene is taken off the sprite
	 * list. This lets a later update show it again.
	 */
	private void stopTimers() {
		if(this.timer != null) {
			TaskScheduler.cancel(this.timer);
			this.timer = null;
		}

		if(this.scene.visible) {
			Engine.sceneLoader.removeSprite(this.scene);
			this.scene.visible = false;
		}

	}

	/**
	 * The local player's id is always valid. Other ids are valid only if they appear in an
	 * occupied row, unlike hasStackWithId, which also scans unused slots.
	 */
	final boolean isValidTarget(int id) {
		boolean valid = false;
		if(this.resources.id != id) {
			for(int i = 0; i < this.depth; ++i) {
				if(this.stacks[i].value == id) {
					valid = true;
					break;
				}
			}
		} else {
			valid = true;
		}

        return valid;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int flags) {
		return true;
	}

	@Override
	public final int getSpeed(Element2 element, short key) {
		return 1;
	}

	@Override
	public final int getDefense(Element2 element, short key) {
		return 1;
	}

	@Override
	public final int getHitChance(Element2 element, short key) {
		return 1;
	}

	@Override
	public final int getDamageRange(Element2 element, short key, int from, int to) {
		return 1;
	}

	@Override
	public final int getTeamId(Element2 element) {
		return 1;
	}

	/**
	 * Returns 1 except when a skill is cast from a row, which returns 0. Keys 10, 11 and 12 come
	 * from the scene's buttons, and keys 4..7 come from the rows' right sprites.
	 */
	@Override
	public final int getStatValue(Element2 element, short key) {
		int result = 1;
		switch(key) {
		case 10:
			// activeRow 0 is the local player and opens layout 115 for stacks[4]. Controller row r
			// maps to stacks[r-1].
			if(this.controller.table.activeRow == 0) {
				if(this.animCenter == null) {
					this.animCenter = new PlayerActionMenu((short)115, null);
				}

				if(this.animLeft != null && this.animLeft.sprite.visible) {
					this.animLeft.hide();
				}

				if(this.animRight != null && this.animRight.sprite.visible) {
					this.animRight.hide();
				}

				this.animCenter.bind(this.stacks[4], null);
			} else {
				this.playMove(this.stacks[this.controller.table.activeRow - 1]);
			}
			break;
		case 11:
			this.controller.release();
			if(this.animLeft != null && this.animLeft.sprite.visible) {
				this.animLeft.hide();
			}

			if(this.animRight != null && this.animRight.sprite.visible) {
				this.animRight.hide();
			}

			if(this.animCenter != null && this.animCenter.sprite.visible) {
				this.animCenter.hide();
			}
			break;
		case 12:
			// the team list's button: the player list (layout 71)
			this.resources.playerScreen.update();
			break;
		case 88:
			break;
		case 112:
			break;
		default:
			// With a cursor target, a click on a row whose player is in the world casts at that
			// player's sprite. Otherwise, or if the sprite is gone, the row's menu opens.
			if(Engine.cursor.target != null) {
				StatusRecord record = this.stacks[key - 4];
				if(record.level == 0) {
					BaseSprite sprite = this.resources.world.findById(record.value);
					if(sprite != null) {
						this.resources.castSkill(Engine.cursor.target, sprite);
						result = 0;
						break;
					}
				}
			}

			this.playMove(this.stacks[key - 4]);
		}

		return result;
	}

	@Override
	public final int getCritChance(Element2 element, short key) {
		return 0;
	}

	@Override
	public final void release() {
	}

	@Override
	public final int getSlotValue(Panel panel, short key) {
		return 1;
	}

}
