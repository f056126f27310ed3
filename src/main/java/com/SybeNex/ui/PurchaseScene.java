/*
 * Runs a purchase dialog: sets an item quantity, shows its price in one of two currencies, and
 * sends the buy request. onEvent stores the loaded scene bytes in one of two buffers, chosen by
 * stage, then calls draw. draw parses that buffer into a panel and fills the icon, name, payment
 * captions and colours by payType, the price label and the quantity hint. getStatValue handles the
 * panel's buttons: quantity steps, switching payment, and building the purchase packet.
 * getCritChance handles typed input. Each quantity change caps the result at 3000, recomputes the
 * total and rewrites the labels. The price and budget fields, payType and game are read by draw,
 * so they must be set before the scene data arrives.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

// item purchase dialog
// panel children: 6=quantity field, 7=cost label, 8=item name, 9=icon,
// 10/13=payment icons, 11=pay-type icon, 14/15=payment options
public final class PurchaseScene extends Element implements BattleCallback {
	long quantity;
	long unitPrice;
	/**
	 * 1 by default; 20 after switching to the second option of payType 1. It scales the budget,
	 * and the shown total is divided by it while goldButton is flipped.
	 */
	long multiplier;
	/**
	 * Budget read from the map renderer's balances on a payment switch; draw also divides it by
	 * unitPrice for the input hint.
	 */
	long maxUnits;
	short itemType;
	short itemCode;
	byte payType;
	/**
	 * Chooses which buffer onEvent fills and draw parses.
	 */
	byte stage;
	byte countMode;
	byte payMode;
	String itemName;
	int itemIndex;
	Panel scene;
	byte[] resourceBytes;
	byte[] altResourceBytes;
	TileMap iconSlot;
	TextField inputBox;
	FrameSprite leftOption;
	FrameSprite rightOption;
	TextBlock countLabel;
	ListCell silverButton;
	ListCell goldButton;
	GameScene game;

	// release scene references
	@Override
	public final int getSlotValue(Panel panel, short code) {
		// After this, draw must run again before any action, since getStatValue and getCritChance
		// dereference these fields.
		inputBox = null;
		countLabel = null;
		itemName = null;
		scene = null;
		iconSlot = null;
		silverButton = null;
		goldButton = null;
		leftOption = null;
		rightOption = null;
		return 0;
	}

	// store the loaded scene data, then build the dialog
	@Override
	protected final void onEvent(int first, int second, int command, int fourth, Object data) {
		if (stage == 0) {
			resourceBytes = (byte[]) ((CacheEntry) data).value;
		} else {
			altResourceBytes = (byte[]) ((CacheEntry) data).value;
		}

		// Called with a null canvas and paint because draw ignores them and builds the dialog
		// instead of painting.
		draw(null, null, 0);
	}

	// build UI, set button labels by pay type
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int id) {
		if (stage == 0) {
			scene = Engine.sceneLoader.parseSprite(resourceBytes, 0, this);
		} else {
			scene = Engine.sceneLoader.parseSprite(altResourceBytes, 0, this);
		}

		AnimSprite icon = (AnimSprite) scene.getChild(9);
		icon.sheet = iconSlot;

		AnimSprite payIcon = (AnimSprite) scene.getChild(11);
		payIcon.baseFrame = payMode;
		payIcon.overrideFrame = payMode;

		TextBlock nameLabel = (TextBlock) scene.getChild(8);
		nameLabel.caption = itemName;
		nameLabel.color = itemIndex;
		silverButton = (ListCell) scene.getChild(14);
		goldButton = (ListCell) scene.getChild(15);
		leftOption = (FrameSprite) scene.getChild(10);
		rightOption = (FrameSprite) scene.getChild(13);

		// Only payType 1, 2 and 4 change captions and colours; other values keep the parsed
		// scene's defaults. Colours are ARGB with full alpha.
		switch (payType) {
		case 1:
			leftOption.frameSequence[0] = 0;
			silverButton.textColor = 0xfff0f0f0;
			silverButton.caption = "\u94f6\u952d\u8d2d\u4e70"; // Silver purchase
			goldButton.caption = "\u91d1\u952d\u8d2d\u4e70"; // Gold purchase
			goldButton.textColor = 0xffffd700;
			break;
		case 2:
			leftOption.frameSequence[0] = 1;
			rightOption.frameSequence[0] = 0;
			silverButton.caption = "\u91d1\u952d\u8d2d\u4e70"; // Gold purchase
			goldButton.caption = "\u91d1\u5238\u8d2d\u4e70"; // Gold voucher purchase
			silverButton.textColor = 0xffffff00;
			goldButton.textColor = 0xffff8000;
			break;
		case 4:
			leftOption.frameSequence[0] = 3;
			rightOption.frameSequence[0] = 1;
			silverButton.caption = "\u5143\u5b9d\u8d2d\u4e70"; // Yuanbao purchase
			goldButton.caption = "\u5143\u5b9d\u5238\u8d2d\u4e70"; // Yuanbao voucher purchase
			silverButton.textColor = 0xffffff00;
			goldButton.textColor = 0xffff8000;
		}

		countLabel = (TextBlock) scene.getChild(7);
		countLabel.caption = String.valueOf(unitPrice);
		// The tag holds the numeric total as a boxed Long; the step actions unbox it when the
		// label is divided by multiplier.
		countLabel.tag = unitPrice;
		inputBox = (TextField) scene.getChild(6);
		// Integer division: maxUnits 1000 and unitPrice 30 give the hint range 0-33. unitPrice
		// must be nonzero here and in every clamp below.
		inputBox.hintText = "\u8bf7\u8f93\u5165\u8d2d\u4e70\u6570\u91cf:0-" + maxUnits / unitPrice; // Please enter purchase quantity:0-
		scene.onEvent(0, 0, -5, 0, null);
		icon.frameX = icon.originX;
		icon.frameY = 0;
		game.activateSprite(scene, true);
		return false;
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

	// scene actions: 1=confirm buy, 2=+1, 3=-1, 4=+10, 5=-10,
	// 9=send packet 33, 14/15=switch pay type (recompute maxUnits + clamp)
	@Override
	public final int getStatValue(Element2 element, short action) {
		// Events from the panel itself are ignored; only its child elements trigger actions.
		if (element == scene) {
			return 0;
		} else {
			switch (action) {
			case 1:
				// 11-byte body: int levelIndex at 0, shorts listenerArg at 4, itemType at 6 and
				// quantity at 8, and the pay code at 10. Each quantity-changing path caps quantity
				// at 3000, so the short cast keeps it.
				byte[] packet = new byte[11];
				GameConnection.writeInt(LevelPanel.levelIndex, packet, 0);
				GameConnection.writeShort(listenerArg, packet, 4);
				GameConnection.writeShort(itemType, packet, 6);
				GameConnection.writeShort((short) quantity, packet, 8);
				// A flipped goldButton maps the pay code to 2, 16 or 8 for payType 1, 2 or 4;
				// otherwise payType itself is sent.
				if (goldButton.flipped) {
					switch (payType) {
					case 1:
						packet[10] = 2;
						break;
					case 2:
						packet[10] = 16;
						break;
					case 4:
						packet[10] = 8;
					}
				} else {
					packet[10] = payType;
				}

				// countMode 1 sends 0 as the first argument in place of listenerArg.
				if (countMode == 1) {
					GameScene.packetSender.sendPacketWithBody((short) 0, itemCode, countMode, packet);
				} else {
					GameScene.packetSender.sendPacketWithBody(listenerArg, itemCode, countMode, packet);
				}

				scene.hide();
				break;
			case 2:
				quantity += 1L;
				// The budget is maxUnits × multiplier. With 50 silver at multiplier 20 and
				// unitPrice 30, quantity is capped at 1000 / 30 = 33.
				if (quantity * unitPrice > maxUnits * multiplier) {
					quantity = maxUnits * multiplier / unitPrice;
				}
				if (quantity > 3000L) {
					quantity = 3000L;
				}
				// While goldButton is flipped the label shows total / multiplier: 33 × 30 = 990,
				// shown as 49.
				countLabel.tag = unitPrice * quantity;
				if (goldButton.flipped) {
					countLabel.lines[0] = String.valueOf(((Long) countLabel.tag).longValue() / multiplier);
				} else {
					countLabel.lines[0] = String.valueOf(countLabel.tag);
				}
				String val = String.valueOf(quantity);
				((MultiLineText) inputBox.valueView).lines[0] = val;
				inputBox.caption = val;
				// The parent is laid out again so the rewritten captions take effect.
				element.parent.refreshLayout();
				break;
			case 3:
				quantity -= 1L;
				if (quantity * unitPrice > maxUnits * multiplier) {
					quantity = maxUnits * multiplier / unitPrice;
				}
				// A decrement below 1, or a budget clamp to 0, is raised back to 1.
				if (quantity <= 0L) {
					quantity = 1L;
				}
				if (quantity > 3000L) {
					quantity = 3000L;
				}
				countLabel.tag = unitPrice * quantity;
				if (goldButton.flipped) {
					countLabel.lines[0] = String.valueOf(((Long) countLabel.tag).longValue() / multiplier);
				} else {
					countLabel.lines[0] = String.valueOf(countLabel.tag);
				}
				val = String.valueOf(quantity);
				((MultiLineText) inputBox.valueView).lines[0] = val;
				inputBox.caption = val;
				element.parent.refreshLayout();
				break;
			case 4:
				// From 1 the +10 step goes to 10, not 11, so repeated presses give 10, 20, 30.
				if (quantity == 1L) {
					quantity = 10L;
				} else {
					quantity += 10L;
				}
				if (quantity * unitPrice > maxUnits * multiplier) {
					quantity = maxUnits * multiplier / unitPrice;
				}
				if (quantity <= 0L) {
					quantity = 1L;
				}
				if (quantity > 3000L) {
					quantity = 3000L;
				}
				countLabel.tag = unitPrice * quantity;
				if (goldButton.flipped) {
					countLabel.lines[0] = String.valueOf(((Long) countLabel.tag).longValue() / multiplier);
				} else {
					countLabel.lines[0] = String.valueOf(countLabel.tag);
				}
				val = String.valueOf(quantity);
				((MultiLineText) inputBox.valueView).lines[0] = val;
				inputBox.caption = val;
				element.parent.refreshLayout();
				break;
			case 5:
				quantity -= 10L;
				if (quantity * unitPrice > maxUnits * multiplier) {
					quantity = maxUnits * multiplier / unitPrice;
				}
				if (quantity <= 0L) {
					quantity = 1L;
				}
				if (quantity > 3000L) {
					quantity = 3000L;
				}
				countLabel.tag = unitPrice * quantity;
				if (goldButton.flipped) {
					countLabel.lines[0] = String.valueOf(((Long) countLabel.tag).longValue() / multiplier);
				} else {
					countLabel.lines[0] = String.valueOf(countLabel.tag);
				}
				val = String.valueOf(quantity);
				((MultiLineText) inputBox.valueView).lines[0] = val;
				inputBox.caption = val;
				element.parent.refreshLayout();
				break;
			case 9:
				// A 4-byte body holding the itemType short and -1 at byte 2 is sent with code 33.
				byte[] packet1 = new byte[4];
				GameConnection.writeShort(itemType, packet1, 0);
				packet1[2] = -1;
				GameScene.packetSender.sendPacketWithBody((short) 0, (short) 33, (byte) 1, packet1);
				break;
			case 14:
			case 15:
				// multiplier resets to 1 on every switch. Only the non-silver option of payType 1
				// raises it to 20, so silver 50 gives a budget of 1000.
				multiplier = 1L;
				// A flipped silverButton picks the first payment option. payType 1 changes
				// leftOption's frame; payType 2 and 4 show one option icon and hide the other.
				if (silverButton.flipped) {
					switch (payType) {
					case 1:
						leftOption.frameSequence[0] = 0;
						maxUnits = GameScene.mapRenderer.gold;
						break;
					case 2:
						leftOption.visible = true;
						rightOption.visible = false;
						maxUnits = GameScene.mapRenderer.silver;
						break;
					case 4:
						leftOption.visible = true;
						rightOption.visible = false;
						maxUnits = GameScene.mapRenderer.balance;
					}
				} else {
					switch (payType) {
					case 1:
						leftOption.frameSequence[0] = 1;
						maxUnits = GameScene.mapRenderer.silver;
						multiplier = 20L;
						break;
					case 2:
						leftOption.visible = false;
						rightOption.visible = true;
						maxUnits = GameScene.mapRenderer.tokens;
						break;
					case 4:
						leftOption.visible = false;
						rightOption.visible = true;
						maxUnits = GameScene.mapRenderer.silverCount;
					}
				}

				// The clamp is reapplied because the new budget may be smaller than the old.
				if (quantity * unitPrice > maxUnits * multiplier) {
					quantity = maxUnits * multiplier / unitPrice;
				}
				if (quantity <= 0L) {
					quantity = 1L;
				}
				if (quantity > 3000L) {
					quantity = 3000L;
				}
				countLabel.tag = unitPrice * quantity;
				if (goldButton.flipped) {
					countLabel.lines[0] = String.valueOf(((Long) countLabel.tag).longValue() / multiplier);
				} else {
					countLabel.lines[0] = String.valueOf(countLabel.tag);
				}
				val = String.valueOf(quantity);
				((MultiLineText) inputBox.valueView).lines[0] = val;
				inputBox.caption = val;
				element.parent.refreshLayout();
			}

			return 0;
		}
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

	@Override
	protected final void reset() {
	}

	@Override
	public final void release() {
	}

	// quantity typed into the input field: parse and clamp
	@Override
	public final int getCritChance(Element2 element, short code) {
		try {
			// Any parse failure, such as non-digits, a null caption or an int overflow, falls back
			// to 1.
			quantity = Integer.parseInt(element.caption);
		} catch (Exception ex) {
			quantity = 1L;
		}

		// The total is checked against maxUnits alone. A negative input gives a negative total and
		// takes the else branch: input 50 at unitPrice 30 with maxUnits 1000 gives 1500, so
		// quantity becomes 33.
		long total = quantity * unitPrice;
		if (total <= maxUnits && total >= 0L) {
			if (quantity < 1L) {
				quantity = 1L;
			}
		} else {
			quantity = maxUnits / unitPrice;
		}
		if (quantity > 3000L) {
			quantity = 3000L;
		}

		// This label shows the raw total, without dividing by multiplier.
		countLabel.lines[0] = String.valueOf(unitPrice * quantity);
		String val = String.valueOf(quantity);
		((MultiLineText) inputBox.valueView).lines[0] = val;
		((MultiLineText) inputBox.valueView).lineCount = 1;
		inputBox.caption = val;
		element.parent.refreshLayout();
		return 0;
	}
}
