/*
 * Shows one shared purchase dialog for a chosen row of a shop GridWidget and sends the purchase
 * request. show loads the layout bytes once, creates the singleton, hides any earlier panel, and
 * records the list and row. update then builds a new panel from that row's cells, including stock
 * from column 3 and unit price from column 2. getStatValue handles quantity editing through a
 * reused NumberEntry, the buy confirmation with a 5% fee checked against gold, and request 5,
 * which sends the row's item id. getSlotValue drops the panel and field references when the panel
 * goes away.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class PurchaseDialog extends Element implements BattleCallback {
	public static PurchaseDialog instance;
	/** 购买界面 */
	Panel rootNode;
	/** 商店列表 */
	GridWidget itemList;
	/** 列表选中行索引 */
	short itemIndex;
	TextLabel iconView;
	NumberEntry quantityDialog;
	TextField quantityInput;
	/** 界面布局数据 */
	public static byte[] layoutData;

	TextBlock nameLabel, priceLabel, unitPriceLabel, remainLabel;

	/**
	 * Both are parsed from the list row in update, then used as the quantity limit and the price
	 * base.
	 */
	int stock;
	int unitPrice;

	public static void show(GridWidget itemList, short itemIndex) {
		if (layoutData == null) {
			layoutData = Engine.loadBytes(129, (byte) 9, new ActorNode());
		}
		if (instance == null) {
			instance = new PurchaseDialog();
		}
		if (instance.rootNode != null) {
			instance.rootNode.hide();
		}
		instance.itemList = itemList;
		instance.itemIndex = itemIndex;
		instance.update();
	}

	/**
	 * 界面事件：修改购买数量、确认购买
	 */
	@Override
	public int getStatValue(Element2 sender, short param) {
		switch (param) {
			case 5: {
				// Column 0's tag holds the item id as an Integer, which is used by both sends.
				GameScene.packetSender.sendCommand0109(((Integer) itemList.cells[itemIndex][0].tag).intValue());
				break;
			}
			case 9: // 修改购买数量
				// When stock is 1 the quantity cannot change, so a notice is placed near the
				// sender instead of opening the entry dialog.
				if (stock == 1) {
					Engine.cursor.setTextAt("数量=1，不能再修改", sender.startY, (short) (sender.startX + sender.height2));
					break;
				}
				// One NumberEntry is reused and retargeted each time; its range text is built from
				// stock, so stock 12 gives "1-12".
				if (quantityDialog == null) {
					quantityDialog = new NumberEntry(quantityInput, "购买数量", "1-" + stock, stock, this);
				} else {
					quantityDialog.target = quantityInput;
					quantityDialog.leftText = "购买数量";
					quantityDialog.maxValue = stock;
					quantityDialog.rightText = "1-" + stock;
				}
				quantityDialog.update();
				break;
			case 12: { // 确认购买
				int quantity = 0;
				// Input that is not a whole number ends the confirmation silently.
				try {
					quantity = Integer.parseInt(quantityInput.caption);
				} catch (Exception ex) {
					break;
				}
				// Only the upper bound is checked here.
				if (quantity > stock) {
					Player.showMessage("购买物品数量应在" + "1-" + stock + "之间", 0);
					break;
				}
				// 总价含 5% 交易费
				int cost = (int) (unitPrice * quantity * 1.05);
				// Example: unitPrice 40 and quantity 3 give 40 * 3 * 1.05 = 126.0, which becomes
				// 126. The int product is computed before the fee, so a zero or negative price, or
				// a product that has wrapped negative, is stopped here.
				if (cost <= 0) {
					Player.showMessage("单价异常，无法完成交易", 0);
					break;
				}
				// The message shows the fee-inclusive cost that gold falls short of.
				if (GameScene.mapRenderer.gold < cost) {
					Player.showMessage("抱歉，您的金锭不够了," + "至少需要：" + cost + "(含5%交易费)", 0);
					break;
				}
				GameScene.packetSender.sendCommand0108(((Integer) itemList.cells[itemIndex][0].tag).intValue(),
						quantity);
				Player.showMessage("购买请求已经发送", 0);
				// The dialog closes as soon as the request is sent, without waiting for a reply.
				rootNode.hide();
				break;
			}
			// Reached when the NumberEntry finishes; its target caption is written back through
			// setText.
			case 120: // 数量输入完成，写回输入框
				((TextField) quantityDialog.target).setText(quantityDialog.target.caption, true);
				break;
		}
		return 0;
	}

	@Override
	public int getSlotValue(Panel source, short newValue) {
		// Called when the panel is released; clearing these makes the next show start from a fresh
		// panel.
		rootNode = null;
		itemList = null;

		iconView = null;
		nameLabel = null;
		priceLabel = null;
		unitPriceLabel = null;
		remainLabel = null;
		quantityInput = null;

		return 0;
	}

	@Override
	public int getTeamId(Element2 sender) {
		return 0;
	}

	@Override
	public int getHitChance(Element2 sender, short request) {
		return 0;
	}

	@Override
	public int getDamageRange(Element2 sender, short request, int score, int score2) {
		return 0;
	}

	@Override
	public int getDefense(Element2 sender, short request) {
		return 0;
	}

	@Override
	public int getSpeed(Element2 sender, short request) {
		return 0;
	}

	@Override
	public int getCritChance(Element2 sender, short request) {
		return 0;
	}

	@Override
	protected void onEvent(int event, int data1, int data2, int keyCode, Object target) {
	}

	@Override
	public byte checkHit(int arg0, int arg1, byte arg2) {
		return 0;
	}

	@Override
	public int getLength(int index) {
		return 0;
	}

	@Override
	protected byte update() {
		// A new panel is parsed on each call. Columns 1, 6, 2, 5 and 3 of the selected row supply
		// the name and color, extra text, unit price, price text and stock.
		rootNode = Engine.sceneLoader.parseSprite(layoutData, 0, this);
		iconView = (TextLabel) rootNode.getChild(5);
		iconView.caption = itemList.cells[itemIndex][1].text;
		iconView.textColor = itemList.cells[itemIndex][1].inactiveColor;

		nameLabel = (TextBlock) rootNode.getChild(6);
		nameLabel.caption = itemList.cells[itemIndex][6].text;

		// Columns 3 and 2 must hold decimal integers, otherwise parseInt throws
		// NumberFormatException.
		stock = Integer.parseInt(itemList.cells[itemIndex][3].text);
		unitPrice = Integer.parseInt(itemList.cells[itemIndex][2].text);
		unitPriceLabel = (TextBlock) rootNode.getChild(7);
		unitPriceLabel.caption = String.valueOf(unitPrice);
		priceLabel = (TextBlock) rootNode.getChild(8);
		priceLabel.caption = itemList.cells[itemIndex][5].text;
		priceLabel.color = itemList.cells[itemIndex][1].inactiveColor;
		remainLabel = (TextBlock) rootNode.getChild(10);
		remainLabel.caption = "(剩余数量:" + stock + ")";
		quantityInput = (TextField) rootNode.getChild(9);
		rootNode.onEvent(0, 0, -5, 0, null);

		// The quantity field starts at the full stock.
		quantityInput.setText(stock + "", false);

		Engine.sceneLoader.showScene(rootNode, true);
		return 0;
	}

	@Override
	protected void reset() {
	}

	@Override
	public boolean draw(Canvas canvas, Paint paint, int dirty) {
		return false;
	}

	@Override
	public void release() {
		// Hides the panel only if one was built.
		if (rootNode != null) {
			rootNode.hide();
		}
	}
}
