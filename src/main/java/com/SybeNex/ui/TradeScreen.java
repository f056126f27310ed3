/*
 * Runs the two-party trade window. apply() reads trade frames: an open frame builds a session
 * entry, and begin() resets the per-trade counters and calls update(). update() loads layout 42
 * once, binds the labels and grids, gives myGrid and otherGrid six empty cells each, and lists
 * unbound bag items in offerGrid. Item frames go through parseItem(), which fills the next own or
 * partner cell chosen by owner id. Button presses reach getStatValue(), which sends cancel or
 * confirm, opens price entry or offers the chosen bag item. getSlotValue() sends a cancel unless
 * one was already sent, then drops the panel references so the next trade starts fresh.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TradeScreen extends Element implements BattleCallback {
	Player player;
	GameScene game;
	byte[] data;
	Panel layout;
	NamedEntry session;
	TextBlock idLabel;
	TextBlock moneyLabel;
	TextBlock nameLabel;
	TextBlock priceLabel;
	TextBlock countLabel;
	TextBlock statusLabel;
	GridWidget myGrid;
	GridWidget otherGrid;
	GridWidget offerGrid;
	FrameSprite buyGrid;
	FrameSprite sellGrid;
	ForgePanel chatBox;
	byte sellCount;
	byte buyCount;
	byte confirmed;
	byte priceSet;
	byte cancelled;
	NumberEntry priceDialog;

	/**
	 * data and priceDialog are created lazily on first use. chatBox is built once here and reused
	 * across trades.
	 */
	public TradeScreen() {
		this.game = Engine.sceneLoader;
		this.player = GameScene.mapRenderer;
		this.data = null;
		this.priceDialog = null;
		this.chatBox = new ForgePanel(this, "交易");
	}

	/**
	 * A new session is ignored while a layout is still open. Otherwise the counters reset so the
	 * own and partner grids fill again from cell 0.
	 */
	public final void begin(NamedEntry entry) {
		if(this.layout == null) {
			this.sellCount = 0;
			this.buyCount = 0;
			this.confirmed = 0;
			this.priceSet = 0;
			this.cancelled = 0;
			this.session = entry;
			this.update();
		}
	}

	@Override
	protected final void onEvent(int x, int y, int event, int arg, Object data) {
	}

	@Override
	public final byte checkHit(int x, int y, byte mode) {
		return 1;
	}

	@Override
	public final int getLength(int index) {
		return 1;
	}

	@Override
	protected final byte update() {
		synchronized(this) {
			// The layout bytes are cached across trades. If loading fails, layout stays null, so a
			// later begin() tries again.
			if(this.data == null) {
				this.data = Engine.loadData(42, (byte)9, new ActorNode());
				if(this.data == null) {
					return 0;
				}
			}

			// The child indexes bound here match the ids handled in getStatValue() and the fields
			// apply() writes to.
			this.layout = this.game.parseSprite(this.data, 0, this);
			this.priceLabel = (TextBlock)this.layout.getChild(5);
			this.nameLabel = (TextBlock)this.layout.getChild(3);
			this.moneyLabel = (TextBlock)this.layout.getChild(4);
			this.idLabel = (TextBlock)this.layout.getChild(2);
			this.countLabel = (TextBlock)this.layout.getChild(18);
			this.statusLabel = (TextBlock)this.layout.getChild(8);
			this.sellGrid = (FrameSprite)this.layout.getChild(10);
			this.buyGrid = (FrameSprite)this.layout.getChild(11);
			this.offerGrid = (GridWidget)this.layout.getChild(9);
			this.myGrid = (GridWidget)this.layout.getChild(7);
			this.otherGrid = (GridWidget)this.layout.getChild(6);
			Item[] bagItems = this.player.player.items;
			Item[] tradable = new Item[bagItems.length];
			this.offerGrid.previousAnim = Engine.gridAnim;
			this.otherGrid.previousAnim = Engine.gridAnim;
			this.myGrid.previousAnim = Engine.gridAnim;
			// Six cells per side matches the six-item limit that case 42 enforces.
			this.myGrid.addCells(6, true);
			this.otherGrid.addCells(6, true);

			for(int index = 0; index < 6; ++index) {
				// The flat index maps to row and column. With columnsPerRow 3, index 4 gives row
				// 1, column 1.
				resetCell(this.myGrid.cells[index / this.myGrid.columnsPerRow][index % this.myGrid.columnsPerRow]);
				resetCell(this.otherGrid.cells[index / this.otherGrid.columnsPerRow][index % this.otherGrid.columnsPerRow]);
			}

			// collect the unbound bag items that may be offered
			int count = 0;

			// tradable is sized to the bag but filled compactly. A bag of [A unbound, null, B
			// bound, C unbound] yields [A, C] with count 2.
			for(int index = 0; index < bagItems.length; ++index) {
				if(bagItems[index] != null && bagItems[index].bound == 0) {
					int next = count + 1;
					tradable[count] = bagItems[index];
					count = next;
				}
			}

			// offerGrid gets exactly count cells, one per listed item.
			this.offerGrid.addCells(count, true);

			for(int index = 0; index < count; ++index) {
				Item item = tradable[index];
				int row = index / this.offerGrid.columnsPerRow;
				int column = index % this.offerGrid.columnsPerRow;
				MenuItem cell = this.offerGrid.cells[row][column];
				// This matches resetCell() except that the state takes the item's quality instead
				// of 7 and the tag holds the item.
				cell.frameTimers = new short[3];
				cell.frameSprites = new TileMap[3];
				cell.frameTimes = new long[3];
				cell.frameImages = new CacheEntry[3];
				cell.frameSprites[0] = Engine.slotBackground;
				cell.frameSprites[2] = Engine.slotOverlay;
				cell.frameStates = new byte[3];
				cell.frameStates[2] = 0;
				cell.frameStates[1] = 0;
				cell.frameIndices = new byte[3];
				cell.frameIndices[0] = 0;
				cell.frameIndices[2] = 0;
				cell.frameIndices[1] = 0;
				cell.value = -1;
				cell.tag = item;
				cell.frameStates[0] = item.quality;
				if(item.bound > 0) {
					cell.frameStates[2] = 1;
				}

				// Counts of 1 show no number.
				if(item.count > 1) {
					cell.setValue(item.count);
				}

				Engine.loadIcon(item.iconId, (byte)1, -21, cell, (short)1, (byte)1, (byte)1);
			}

			// idLabel shows the partner's label from the open frame, and moneyLabel shows the own
			// player name.
			this.idLabel.caption = this.session.label;
			this.moneyLabel.caption = this.player.playerName;
			this.layout.onEvent(0, 0, -5, 0, (Object)null);
			this.game.showPanel(this.layout, true);
			return 0;
		}
	}

	/**
	 * Sets a cell to the empty placeholder: state 7, value -1 and no tag. parseItem() writes the
	 * same values when it empties a bag cell.
	 */
	private static void resetCell(MenuItem cell) {
		cell.frameTimers = new short[3];
		cell.frameSprites = new TileMap[3];
		cell.frameTimes = new long[3];
		cell.frameImages = new CacheEntry[3];
		cell.frameSprites[0] = Engine.slotBackground;
		cell.frameSprites[2] = Engine.slotOverlay;
		cell.frameStates = new byte[3];
		cell.frameStates[0] = 7;
		cell.frameStates[2] = 0;
		cell.frameStates[1] = 0;
		cell.frameIndices = new byte[3];
		cell.frameIndices[0] = 0;
		cell.frameIndices[2] = 0;
		cell.frameIndices[1] = 0;
		cell.value = -1;
		cell.tag = null;
	}

	@Override
	protected final void reset() {
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int flags) {
		return false;
	}

	@Override
	public final void release() {
	}

	@Override
	public final int getStatValue(Element2 source, short id) {
		// Presses from the layout itself return 1. Every button case also ends at 1, except that
		// case 42 returns 0 when six items are already offered.
		int result = 0;
		if(source == this.layout) {
			result = 1;
		} else {
			switch(id) {
			case 1:
				// Cancel is sent before cancelled is set, and the flag then makes getSlotValue()
				// skip a second cancel when the layout closes.
				this.sendRequest((short)2);
				this.cancelled = 1;
				this.layout.close();
				break;
			case 6:
				// activeCells[0] is the grid's selected cell. The tier passed along is -1 for
				// partner items and 0 for own and bag items.
				if(this.otherGrid.activeCells[0] != null && this.otherGrid.activeCells[0].tag != null) {
					this.showItem(this.otherGrid.activeCells[0], -1, false);
				}
				break;
			case 7:
				if(this.myGrid.activeCells[0] != null && this.myGrid.activeCells[0].tag != null) {
					this.showItem(this.myGrid.activeCells[0], 0, false);
				}
				break;
			case 9:
				if(this.offerGrid.activeCells[0] != null && this.offerGrid.activeCells[0].tag != null) {
					this.showItem(this.offerGrid.activeCells[0], 0, true);
				}
				break;
			case 10:
				// priceSet is set by apply() when the own price frame arrives, not when the price
				// is entered.
				if(this.priceSet == 1) {
					SimpleDialog.updateSlot("错误提示", "本次交易你已经出过价了", (byte)0);
				} else {
					// This caps the offer so price plus a tenth stays within gold. Gold 1100 gives
					// 1000, gold 10 gives 9, and gold 1 gives 0, which triggers the message.
					int maxPrice = this.player.gold * 100 / 110;
					if(maxPrice == 0) {
						this.player.player.sendChatMessage("你身上没有非绑定的钱,不能出价", 0);
					} else {
						// The dialog is built once and reused; only its range text and maximum
						// change between uses.
						if(this.priceDialog == null) {
							this.priceDialog = new NumberEntry(this.priceLabel, "出价", "1-" + maxPrice, maxPrice, this);
						} else {
							this.priceDialog.rightText = "1-" + maxPrice;
							this.priceDialog.maxValue = maxPrice;
						}

						this.priceDialog.update();
					}
				}
				break;
			case 11:
				if(this.confirmed == 1) {
					SimpleDialog.updateSlot("错误提示", "本次交易你已经确认过了", (byte)0);
				} else {
					this.sendRequest((short)1);
				}
				break;
			case 42:
				// This only acts when the selected bag cell holds the same item that chatBox is
				// showing. A confirmed trade or six offered items block it.
				if(this.offerGrid.activeCells[0] != null) {
					if(this.offerGrid.activeCells[0].tag != this.chatBox.item) {
						break;
					}

					if(this.confirmed == 1) {
						SimpleDialog.updateSlot("错误提示", "本次交易你已经确认,不能再添加物品了", (byte)0);
					} else if(this.sellCount == 6) {
						this.player.player.sendChatMessage("超过交易最大物品数量:" + 6, 0);
						return result;
					} else {
						GameScene.packetSender.offerItem(this.chatBox.item);
						this.chatBox.dismiss();
					}
				}
				break;
			case 44:
				// 13-byte payload: session value at 0, -1 at 4, item id short at 8 and slot at 10.
				// Bytes 11 and 12 stay zero. It is sent as command 26.
				byte[] request = new byte[13];
				GameConnection.writeInt(this.session.value, request, 0);
				GameConnection.writeInt(-1, request, 4);
				GameConnection.writeShort(this.chatBox.item.itemId, request, 8);
				request[10] = this.chatBox.item.slot;
				GameScene.packetSender.send((short)0, (short)26, (byte)1, request);
				Element2.setActiveRecursive(this.chatBox.window, false);
				break;
			case 120:
				// Integer.parseInt throws NumberFormatException if the caption is not a number.
				// The price is checked again against the same gold bound, and prices of zero or
				// less are not sent.
				int price = Integer.parseInt(this.priceLabel.caption);
				if(price > this.player.gold * 100 / 110) {
					this.player.player.sendChatMessage("你身上的非绑定钱不足以支付出价", 0);
				} else {
					if(price > 0) {
						GameScene.packetSender.offerPrice(price);
					}
					break;
				}
			}

			result = 1;
		}

		return result;
	}

	/**
	 * 6-byte payload: session value at 0 and request type at 4, sent as command 70. This code uses
	 * type 1 to confirm and type 2 to cancel. Nothing is sent once the session has been cleared.
	 */
	private void sendRequest(short type) {
		NamedEntry entry = this.session;
		if(entry != null) {
			byte[] request = new byte[6];
			GameConnection.writeInt(entry.value, request, 0);
			GameConnection.writeShort(type, request, 4);
			GameScene.packetSender.send((short)0, (short)70, (byte)1, request);
		}
	}

	/**
	 * Frame layout: owner id at 4, fixed item fields from 8 to 34, a flag byte at 35 (bit value 2
	 * means locked, 1 means linkedSkill), then the name from 36.
	 */
	final void parseItem(byte[] packet) {
		Item item = new Item();
		int ownerId = GameConnection.readInt(packet, 4);
		item.source = 1;
		item.itemId = GameConnection.readShort(packet, 8);
		item.count = GameConnection.readShort(packet, 10);
		item.iconId = GameConnection.readShort(packet, 12);
		item.durability = GameConnection.readShort(packet, 14);
		item.price = GameConnection.readInt(packet, 16);
		item.maxDurability = GameConnection.readShort(packet, 20);
		item.slot = packet[22];
		item.jobReq = packet[23];
		item.level = GameConnection.readUByte(packet, 24);
		item.genderReq = packet[25];
		item.bound = packet[26];
		item.quality = packet[27];
		item.kind = packet[28];
		item.stars = packet[29];
		item.soulLevel = packet[30];
		item.option1 = packet[31];
		item.option2 = packet[32];
		item.option3 = packet[33];
		item.socketCount = packet[34];
		byte flags = packet[35];
		item.locked = (byte)((flags & 2) == 2 ? 1 : 0);
		item.linkedSkill = (byte)((flags & 1) == 1 ? 1 : 0);
		item.name = GameConnection.readUnicodeString(packet, 36);
		MenuItem cell;
		if(ownerId == this.player.id) {
			// Own items fill myGrid in arrival order. With sellCount 4 and 3 columns, the item
			// lands at row 1, column 1.
			int row = this.sellCount / this.myGrid.columnsPerRow;
			int column = this.sellCount % this.myGrid.columnsPerRow;
			cell = this.myGrid.cells[row][column];
			++this.sellCount;
			byte slot = item.slot;
			int offerRow = 0;

			// clear the offered item from the bag grid
			clearOffered:
			while(offerRow < this.offerGrid.rowCount) {
				int offerColumn = 0;

				while(true) {
					if(offerColumn >= this.offerGrid.columnsPerRow) {
						++offerRow;
						break;
					}

					if(this.offerGrid.cells[offerRow][offerColumn] != null && this.offerGrid.cells[offerRow][offerColumn].tag != null && ((Item)this.offerGrid.cells[offerRow][offerColumn].tag).slot == slot) {
						MenuItem offered = this.offerGrid.cells[offerRow][offerColumn];
						offered.frameStates[0] = 7;
						offered.frameStates[2] = 0;
						offered.frameStates[1] = 0;
						offered.frameIndices[0] = 0;
						offered.frameIndices[2] = 0;
						offered.frameIndices[1] = 0;
						offered.value = -1;
						offered.frameSprites[1] = null;
						offered.tag = null;
						break clearOffered;
					}

					++offerColumn;
				}
			}
		} else {
			// Partner items fill otherGrid in arrival order by buyCount.
			int row = this.buyCount / this.otherGrid.columnsPerRow;
			int column = this.buyCount % this.otherGrid.columnsPerRow;
			cell = this.otherGrid.cells[row][column];
			++this.buyCount;
		}

		// Both grids' cells were prepared by resetCell(), so their frame arrays already exist
		// here.
		cell.tag = item;
		cell.frameStates[0] = item.quality;
		if(item.bound > 0) {
			cell.frameStates[2] = 1;
		}

		if(item.count > 1) {
			cell.setValue(item.count);
		}

		Engine.loadIcon(item.iconId, (byte)1, -21, cell, (short)1, (byte)1, (byte)1);
	}

	/**
	 * The trade's frames (PacketDispatcher.TRADE_OPEN to TRADE_END). The window opens when the other
	 * side accepted, with the trade's id as the session's value. An item, a price or a confirm names
	 * its side by the owner's role id at 4: the own price goes to 5 and the price button 10, the
	 * partner's to 3; the own confirm to 18 and the confirm button 11, the partner's to 8. The end
	 * (1 done, 2 cancelled) closes the window without sending the cancel again.
	 */
	final void apply(byte[] frame) {
		// The command short is read at offset 2.
		short command = GameConnection.readShort(frame, 2);
		if(command == PacketDispatcher.TRADE_OPEN) {
			NamedEntry entry = new NamedEntry();
			entry.value = GameConnection.readInt(frame, 4);
			entry.label = GameConnection.readUnicodeString(frame, 8);
			// tradeMode is set even when begin() ignores the session because a window is still
			// open.
			this.player.tradeMode = 1;
			this.begin(entry);
		} else if(command == PacketDispatcher.TRADE_END) {
			this.player.tradeMode = 0;
			if(this.layout != null) {
				this.cancelled = 1;
				this.layout.close();
			}
		} else if(this.layout != null) {
			// Anything not an item or price frame is taken as a confirm for the side named at
			// offset 4.
			boolean own = GameConnection.readInt(frame, 4) == this.player.id;
			if(command == PacketDispatcher.TRADE_ITEM) {
				this.parseItem(frame);
			} else if(command == PacketDispatcher.TRADE_PRICE && own) {
				this.priceSet = 1;
				this.priceLabel.lines[0] = String.valueOf(GameConnection.readInt(frame, 8));
				this.sellGrid.caption = "已出价";
			} else if(command == PacketDispatcher.TRADE_PRICE) {
				this.nameLabel.lines[0] = String.valueOf(GameConnection.readInt(frame, 8));
			} else if(own) {
				this.confirmed = 1;
				this.countLabel.lines[0] = "已确认";
				this.buyGrid.caption = "已确认";
			} else {
				this.statusLabel.lines[0] = "对方已确认";
			}
			this.layout.refresh();
		}
	}

	private void showItem(MenuItem cell, int tier, boolean fromBag) {
		Item item = (Item)cell.tag;
		// startY is passed as the left edge, and startX plus the cell height as the top.
		short left = cell.startY;
		short top = (short)(cell.startX + cell.itemHeight);
		this.chatBox.showDetailed(item, cell.frameSprites[1], left, top, Engine.screenWidth, Engine.screenHeight, cell.itemWidth, cell.itemHeight, fromBag, (String)null, false);
		this.chatBox.tier = tier;
	}

	@Override
	public final int getTeamId(Element2 source) {
		return 1;
	}

	@Override
	public final int getHitChance(Element2 source, short id) {
		return 0;
	}

	@Override
	public final int getDamageRange(Element2 source, short id, int x, int y) {
		return 0;
	}

	@Override
	public final int getDefense(Element2 source, short id) {
		return 0;
	}

	@Override
	public final int getSpeed(Element2 source, short id) {
		return 1;
	}

	@Override
	public final int getSlotValue(Panel panel, short id) {
		// Sends the cancel only if the button or an end frame did not already, then nulls the
		// panel references so begin() sees no layout.
		if(this.cancelled == 0) {
			this.sendRequest((short)2);
		}

		this.cancelled = 1;
		if(this.chatBox != null && this.chatBox.window != null) {
			this.chatBox.window.close();
		}

		this.priceLabel = null;
		this.nameLabel = null;
		this.moneyLabel = null;
		this.idLabel = null;
		this.countLabel = null;
		this.statusLabel = null;
		this.sellGrid = null;
		this.offerGrid = null;
		this.myGrid = null;
		this.otherGrid = null;
		this.layout = null;
		this.session = null;
		this.priceDialog = null;
		return 1;
	}

	@Override
	public final int getCritChance(Element2 source, short id) {
		return 1;
	}
}
