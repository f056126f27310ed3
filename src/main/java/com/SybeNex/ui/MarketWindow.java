/*
 * Runs a market window with three tabs: selling bag items, searching listings, and posting or
 * cancelling buy requests. show() creates the single instance and calls update(). On first use,
 * update() asks the engine to load the scene asynchronously; the loaded bytes come back through
 * onEvent, which looks up every widget by child id, fills the sell grid, builds the category trees
 * and sends the first list requests. Server replies reach onListResponse, onSellResponse and
 * onCancelBuyResponse. User actions reach getStatValue keyed by id, and the handlers share
 * selectedItem, pendingItem and the per-list offsets and sort modes.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Implementing BattleCallback lets the loaded scene's widgets report taps and drags back here
 * through getStatValue, getDamageRange and getDefense. Every one of these methods returns 0.
 */
public final class MarketWindow extends Element implements BattleCallback
{

	/**
	 * Creates the instance lazily and always goes through update(), which does nothing while a
	 * scene load is still pending.
	 */
	public static void show()
	{
		if(instance == null)
			instance = new MarketWindow();
		
		instance.update();
	}
	/**
	 * The reply carries the new stack count as a short at byte 10 and the bag slot at byte 12. A
	 * count of -1 means the sale was refused: a message is shown and the price is queried again.
	 * Otherwise the matching sell cell is updated, and the info panel is cleared or refreshed if
	 * it shows that same item.
	 */
	public final void onSellResponse(byte[] in)
	{
		// session stays null until the scene has loaded in onEvent, so replies that arrive before
		// loading or after closing are dropped.
		if(session == null || !session.visible)
			return;
		
		short cnt = GameConnection.readShort(in, 10);
		byte idx = in[12];
		if(cnt == -1)
		{
			Player.showMessage(
					"出售失败:可能其他人已经捷足先售了哦！正重新查价..", 0);
			// refreshSelected dereferences selectedItem, so it only runs while an item is
			// selected.
			if(selectedItem != null)
			{
				refreshSelected();
			}
			return;
		}
		
		
		
		// itemIdx counts the cells visited and stops at the bag length, matching how onEvent and
		// update() fill at most one cell per bag entry.
		int len = GameScene.mapRenderer.player.items.length;
		int itemIdx = 0;
		for (int i = 0; i < sellList.rowCount; i++)
		{
			for (int j = 0; j < sellList.columnsPerRow; j++, itemIdx++)
			{
				// This break leaves only the inner loop; every later row then breaks again on its
				// first column, so the search ends here.
				if(itemIdx >= len)
					break;
				MenuItem c = sellList.cells[i][j];
				// Cells are matched by the Item's bag slot rather than by position, because the
				// grid is packed with unbound items only and cell order differs from slot numbers.
				if(c.tag != null && ((Item)c.tag).slot == idx)
				{
					((Item)c.tag).count = cnt;
					if(cnt == 0)
					{
						bindSlot(c, null);
						c.tag = null;
					}
					else if(cnt > 1)
					{
						c.setValue(cnt);
					}
					else
					{
						// A value of -1 is the same marker bindSlot leaves on stacks of one, which
						// it never passes to setValue.
						c.value = -1;
					}
					if(infoBars[1].tag != null && ((Item)infoBars[1].tag).slot == idx)
					{
						if(cnt == 0)
						{
							// The sold-out item was the one on display, so the quality frame,
							// icon, price digits, quote list and labels go back to placeholders.
							// Nulling sellNumber.tag blocks the sell action in case 12.
							infoBars[0].animIndex = 0;
							infoBars[0].overrideFrame = 0;
							
							infoBars[1].sheet = null;
							infoBars[1].animIndex = 0;
							infoBars[1].overrideFrame = 0;
							
							resetPriceBar(infoBars[2]);
							
							tipList.clearCells();
							infoLabels[0].lines[0] = "<名称>";
							infoLabels[1].lines[0] = "<等级>";
							infoLabels[2].lines[0] = "<价格>";
							infoLabels[3].lines[0] = "<颜色>";
							sellNumber.tag = null;
							
							selectedItem = null;
							
						}

						else
							refreshSelected();
					}
					

					// Only the first cell holding that slot is updated.
					return;
				}
			}
		}
		
	}
	
	/**
	 * The reply carries the request id as an int at byte 4 and a success flag at byte 8. On
	 * success, the buy-list row whose first cell holds that id is removed, and the paging offset
	 * drops by one.
	 */
	public final void onCancelBuyResponse(byte[] in)
	{
		if(session == null || !session.visible)
			return;
		
		int requestId = GameConnection.readInt(in, 4);
		byte success = in[8];
		if(success == 0)
		{
			Player.showMessage(
					"抱歉！取回求购失败!", 0);
			return;
		}
		int rowCount = buyList.rowCount;
		for (int i = 0; i < rowCount; i++)
		{
			// Column 0's tag is the listing id that onListResponse stored as an Integer. Every row
			// must carry one, or the unboxing fails.
			int id = ((Integer)buyList.cells[i][0].tag).intValue();
			if(id != requestId)
			{
				continue;
			}
			buyList.removeRow(i);
			
			break;
		}
		
		// The offset is lowered even when no row matched, but never below zero.
		if(buyListOffset > 0)
			buyListOffset--;

		Player.showMessage(
				"已经成功取消了求购!", 0);
	}
	
	/**
	 * The header holds pageOffset (an int at byte 4), the list type at byte 8, the sort mode at
	 * byte 9 and the row count as a short at byte 10. Type 2 fills the price-quote list, type 0
	 * the player's buy requests and type 1 the search results. Any other type is ignored.
	 */
	public final void onListResponse(byte[] pkt, int offset)
	{
		if(session == null || !session.visible)
			return;
		
		int pageOffset = GameConnection.readInt(pkt, 4);
		byte listType = pkt[8];
	    byte sortMode = pkt[9];
		short count = GameConnection.readShort(pkt, 10);
		// Skips the 8 header bytes after the first 4. With an offset of 4, rows start at byte 12,
		// the same place the single-row branch reads from.
		int off = offset+4+1+1+2;
		byte iconOffset;
	    GridWidget list;
		switch(listType)
		{
		case 2:
			list = tipList;
			break;
		case 0:
			list = buyList;
			
			// Integer.MIN_VALUE marks one pushed row rather than a page, so the buy offset
			// advances by one. For a real page, the absolute value of pageOffset becomes the
			// stored offset, whatever its sign.
			if(pageOffset == Integer.MIN_VALUE )
				buyListOffset++;
			else
			{
				if(pageOffset < 0)
				{
					buyListOffset = -pageOffset;
					buySortMode = sortMode;
				}
				else
				{
					buyListOffset = pageOffset;
					buySortMode = sortMode;
				}
				
			}
			
			break;
		case 1:
			list = searchList;
			// A negative offset on the search list starts a fresh result set. For example, -20
			// stores 20 and clears the old rows.
			if(pageOffset < 0)
			{
				sellListOffset = -pageOffset;
				// Zeroing pageOffset keeps the fresh page on the paged branch below.
				pageOffset = 0;
				searchList.clearCells();
			}
			else
			{
				sellListOffset = pageOffset;
			}
			sellSortMode = sortMode;
			break;
		default:
			return;
		}
		// The flag is cleared first so that paging in getDefense works again unless the
		// empty-result branch sets it back.
		list.hasLabel = false;
		
		
		// An empty page replaces the rows with a notice and keeps hasLabel set, which stops
		// getDefense from asking for more. For the quote list, the price label shows that no one
		// is buying, and selling is blocked by clearing sellNumber.tag.
		if(count == 0)
		{
			list.clearCells();
			list.setLabel("没有符合条件的数据");
			list.hasLabel = true;			
			if(listType == 2)
			{
				infoLabels[2].lines[0] = "目前无人求购";

				sellNumber.tag = null;
			}
			return;
		}
		// Centres the default tile vertically in a cell. For example, a 40-pixel cell with a
		// 24-pixel tile gives 8.
		iconOffset = (byte)((list.cellSize - Engine.defaultTile.height)/2);
		if(pageOffset == Integer.MIN_VALUE )
		{
			// a single new row, always at the fixed position after the header
			list.appendRow();
			
			// Offsets here are absolute. The layout is id, request id, price, count and remaining
			// time as ints, then category, subtype, quality and level bytes, then the name.
			int id = GameConnection.readInt(pkt, 12);

			int requestId = GameConnection.readInt(pkt, 16);

			int price = GameConnection.readInt(pkt, 20);
			
			
			int cnt = GameConnection.readInt(pkt, 24);
			int remainingTime = GameConnection.readInt(pkt, 28);
			byte category = pkt[32];

			byte subtype = pkt[33];
			byte quality = pkt[34];

			byte level = pkt[35]; 
			String name = GameConnection.readUnicodeString(pkt, 36);

			// j moves across the eight columns of row 0 as each cell is filled.
			int i = 0;
			int j = 0;
				
			MenuItem c = list.cells[i][j++];

			// The server bytes index the name tables directly, so category must be below 6,
			// subtype within that category's table, quality below 7 and level below 6, or the
			// lookup throws.
			c.text = categoryNames[category];
			c.tag = id;
			c.inactiveColor = GameConstants.colorPalette[quality];

			c = list.cells[i][j++];

			c.text = subCategoryNames[category][subtype];
			c.tag = requestId;
			c.inactiveColor = GameConstants.colorPalette[quality];

			c = list.cells[i][j++];

			c.text = qualityNames[quality];
			c.inactiveColor = GameConstants.colorPalette[quality];

			c = list.cells[i][j++];

			c.text = levelRanges[level];
			c.inactiveColor = GameConstants.colorPalette[quality];
				
			c = list.cells[i][j++];		
			
			c.text = String.valueOf(price);
			// -0x4000 is the ARGB value 0xFFFFC000. The price cell also gets a one-frame default
			// tile icon, and its text is shifted right by the tile width plus 2.
			c.inactiveColor = -0x4000;
			c.frameSprites = new TileMap[1];
			c.frameStates = new byte[1];
			c.frameStates[0] = 0;
			c.frameIndices = new byte[1];
			c.frameIndices[0] = 0;
			c.frameSprites[0] = Engine.defaultTile;
			c.spriteOffsetY = iconOffset;
			c.textAlign = (byte)(Engine.defaultTile.width + 2);
			
			
			c = list.cells[i][j++];
			
			c.text = String.valueOf(cnt);
			c.inactiveColor = GameConstants.colorPalette[quality];

			c = list.cells[i][j++];

			// Splits the time by 60 into a quotient and a remainder. For example, 135 is shown as
			// 2 and 15.
			c.text = remainingTime/60 + "时" + (remainingTime % 60) +"'";
			c.inactiveColor = GameConstants.colorPalette[quality];

			c = list.cells[i][j++];
			
			c.text = name;
			// The underlined green name is the column case 31 reacts to, where a cancel is
			// started.
			c.underlined = true;
			c.inactiveColor = 0xff00c000;

		
		}
		else
		{
			// addCellCount grows rowCount, and only the new rows are filled, so a page is
			// appended. For example, 20 existing rows plus 10 new ones fills rows 20 to 29.
			int maxRowCount = list.rowCount;
			list.addCellCount(count);
			for (int i = maxRowCount; i < list.rowCount; i++)
			{

				int id = GameConnection.readInt(pkt, off);
				off += 4;

				int requestId = GameConnection.readInt(pkt, off);
				off += 4;

				int price = GameConnection.readInt(pkt, off);
				off += 4;
				
				
				int cnt = GameConnection.readInt(pkt, off);
				off += 4;
				int remainingTime = GameConnection.readInt(pkt, off);
				off += 4;
				byte category = pkt[off++];

				byte subtype = pkt[off++];
				byte quality = pkt[off++];

				byte level = pkt[off++]; 
				String name = GameConnection.readUnicodeString(pkt, off);
				// The name is skipped as a 2-byte length prefix plus two bytes per character, so
				// the next row starts right after it.
				off += 2 + name.length()*2;

				
				int j = 0;
				
				// The first quote row supplies the displayed price. Its id goes into
				// sellNumber.tag, which case 12 passes to sendSellItem.
				if(i == 0 && listType == 2)
				{
					infoLabels[2].lines[0] = String.valueOf(price);
					sellNumber.tag = id;
					
				}
				
				MenuItem c = list.cells[i][j];
				c.text = categoryNames[category];
				c.tag = id;
				c.inactiveColor = GameConstants.colorPalette[quality];

				c = list.cells[i][j+1];
				c.text = subCategoryNames[category][subtype];
				c.tag = requestId;
				c.inactiveColor = GameConstants.colorPalette[quality];

				c = list.cells[i][j+2];
				c.text = qualityNames[quality];
				c.inactiveColor = GameConstants.colorPalette[quality];

				c = list.cells[i][j+3];
				c.text = levelRanges[level];
				c.inactiveColor = GameConstants.colorPalette[quality];
				
				c = list.cells[i][j+4];
				
				c.text = String.valueOf(price);
				c.inactiveColor = -0x4000;
				c.frameSprites = new TileMap[1];
				c.frameStates = new byte[1];
				c.frameStates[0] = 0;
				c.frameIndices = new byte[1];
				c.frameIndices[0] = 0;
				c.frameSprites[0] = Engine.defaultTile;
				c.textAlign = (byte)(Engine.defaultTile.width + 2);
				c.spriteOffsetY = iconOffset;
				
				
				c = list.cells[i][j+5];
				
				c.text = String.valueOf(cnt);
				c.inactiveColor = GameConstants.colorPalette[quality];

				c = list.cells[i][j+6];

				c.text = remainingTime/60 + "时" + (remainingTime % 60) + "'";
				c.inactiveColor = GameConstants.colorPalette[quality];
				
				// Only the player's own buy list gets the underlined, clickable name. Other lists
				// colour the name by quality.
				if(listType == 0)
				{
					c = list.cells[i][j+7];
					
					c.text = name;
					c.underlined = true;
					c.inactiveColor = 0xff00c000;
				}
				else
				{
					c = list.cells[i][j+7];

					c.text = name;
					c.inactiveColor = GameConstants.colorPalette[quality];
				}
				
			}
		}
		
	}
		
	/**
	 * findCategoryIndex maps the selected item to a category and subcategory; null only shows a
	 * message and changes nothing else. Otherwise the info panel is filled from the item, and a
	 * type-2 quote request is sent with the item's quality and level/20. For example, level 45
	 * gives 2, the "41-60" range.
	 */
	private void refreshSelected()
	{
		byte[] idx = findCategoryIndex(selectedItem);
		if(idx == null)
			Player.showMessage("该物品没有人求购", 0);
		else
		{
			infoBars[0].animIndex = (byte)selectedItem.quality;
			infoBars[0].overrideFrame = (byte)selectedItem.quality;
		
			// The bag slot is turned into a row and column of the bag panel grid. For example,
			// slot 13 with 5 columns gives row 2, column 3.
			int row = selectedItem.slot / gameData.gameMap.columnsPerRow;
			int col = selectedItem.slot % gameData.gameMap.columnsPerRow;
			
			// The icon is taken from frame layer 1 of the bag panel's own cell, the same source
			// bindSlot uses.
			infoBars[1].sheet = gameData.gameMap.cells[row][col].frameSprites[1];
			infoBars[1].animIndex = (byte)0;
			infoBars[1].overrideFrame = (byte)0;
			infoBars[1].tag = selectedItem;
			

			
			if(selectedItem.count > 1)
				setPriceBar(infoBars[2], selectedItem.count);
			else
				resetPriceBar(infoBars[2]);
			// The sell count defaults to the whole stack.
			sellNumber.setText(String.valueOf(selectedItem.count),true);

			infoLabels[0].lines[0] = selectedItem.name;
			infoLabels[0].color = GameConstants.colorPalette[selectedItem.quality];
			
			infoLabels[1].lines[0] = String.valueOf(selectedItem.level);	
			infoLabels[2].lines[0] = "查询中..";	
			infoLabels[3].lines[0] = qualityNames[selectedItem.quality];
			infoLabels[3].color = GameConstants.colorPalette[selectedItem.quality];
			
			requestList(0,(byte)2, idx[0], idx[1], (byte)selectedItem.quality,(byte)(selectedItem.level/20));

			// Quotes are cleared and sellNumber.tag is nulled, so selling stays blocked until the
			// type-2 reply sets a new quote id.
			tipList.clearCells();
			sellNumber.tag = null;
			
		}
		

	}
	
	
	/**
	 * Handles actions by id and always returns 0. Several cases read widgets that are only set
	 * after onEvent has loaded the scene.
	 */
	@Override
	public final int getStatValue(Element2 r, short id)
	{
		switch (id)
		{

		case 1:
			// A cancel is only sent from tab 2 with a buy row selected, using the listing id
			// stored in that row's first column.
			if(session.selectedIndex == 2 && buyList.activeCells != null && buyList.activeCells[0] != null)
			{
				GameScene.packetSender.sendCancelBuy(((Integer)buyList.cells[buyList.activeRow][0].tag).intValue());
				GameScene.mapRenderer.player.sendChatMessage("取消求购的请求已经发送成功,请等候..", 0);
			}
			break;
		case 2:
			// This action is only handled when the source element's type is -62 and an item is
			// selected. It sends command 33 built from the item id and slot.
			if(r.type == -62)
			{
				
				if(selectedItem == null)
				{
					break;
				}
				byte[] out = new byte[4];
				GameConnection.writeInt(selectedItem.itemId, out, 0);
				out[2] = (byte)selectedItem.slot;
				GameScene.packetSender.sendPacketWithBody((short)0, (short)33, (byte)0x1, out);
			}
			break;
		case 5:
			{
				// One NumberEntry is created lazily and then retargeted. Each case overwrites its
				// target field, labels and upper limit.
				if(inputDialog == null)
				{
					inputDialog = new NumberEntry(buyPrice, "求购单价","",10000000, this);
				}
				else
				{
					inputDialog.leftText = "求购单价"; 
					inputDialog.target = buyPrice;
					inputDialog.maxValue = 10000000;
					inputDialog.rightText = "";
				}
				inputDialog.update();
				break;
			
			}
		case 6:
			{
				if(inputDialog == null)
				{
					inputDialog = new NumberEntry(buyNumber, "求购数量","",10000000, this);
				}
				else
				{
					inputDialog.target = buyNumber;
					inputDialog.leftText = "求购数量";
					inputDialog.maxValue = 10000000;
					inputDialog.rightText = "";
				}
				inputDialog.update();
				break;
			}
		case 9:
			{
				if(selectedItem == null)
				{
					Engine.cursor.setTextAt("请先从左边选择要出售的物品", r.startY, (short)(r.startX + r.height2));
					break;
				}
				// A single item has nothing to split, so the count editor is only offered for
				// stacks, with a limit equal to the stack size.
				if(selectedItem.count == 1)
				{
					Engine.cursor.setTextAt("物品数量只有1,不能修改", r.startY, (short)(r.startX + r.height2));
					break;
				}
				
				if(inputDialog == null)
				{
					inputDialog = new NumberEntry(sellNumber, "出售数量","1-"+selectedItem.count, selectedItem.count, this);
				}
				else
				{
					inputDialog.target = sellNumber;
					inputDialog.leftText = "出售数量";
					inputDialog.maxValue = selectedItem.count;
					inputDialog.rightText = "1-"+selectedItem.count;
				}
				inputDialog.update();
				break;
			}
		case 10:
			{
				// Tapping a sell cell once opens the price popup anchored at that cell. Tapping
				// the same item again acts like confirming with id 42. Tapping an empty cell
				// forgets the pending item.
				if(sellList.activeCells[0] == null)
					break;
				Item p = (Item)sellList.activeCells[0].tag;
				if(p == null)
				{
					pendingItem = null; 
					break;
				}
				if(pendingItem != p)
				{
					pendingItem = p; 
					MenuItem c = sellList.activeCells[0];
					short y = c.startY;
					short x = (short)(c.startX + c.itemHeight);
					priceHelper.show(p, c.frameSprites[1], y, x,
							Engine.screenWidth, Engine.screenHeight, c.itemWidth, c.itemHeight,
							"查 价", (short)42);
				}
				else
				{
					getStatValue(null, (short)42);
				}
			
			}
			break;
		case 12:
			// Selling needs a quote id from the type-2 reply and a selected item. An unparsable
			// count ends the action silently.
			if(sellNumber.tag == null || selectedItem == null)
				break;
			int p = 0;
			try
			{
				p = Integer.parseInt(sellNumber.caption);
			}
			catch(Exception e)
			{
				break;
			}
			if(p > selectedItem.count)
			{
				Player.showMessage("出售物品数量应在1-"+selectedItem.count+"之间", 0);
				break;
			}
			
			GameScene.packetSender.sendSellItem( selectedItem, p, (Integer)sellNumber.tag, (byte)0);
			break;
	
		case 20:
			{

				// Copies the chosen category and subcategory into the labels, with a placeholder
				// when no child is selected. Categories 3 and 4, which are the fourth and fifth
				// tree rows since buildCategoryList tags rows by index, force price row 1.
				short cur = searchTypeList.activeCells[0].selectedChild;
				
				
				buyType.lines[0] = searchTypeList.activeCells[0].text;
				buyType.color = 0xff00c000;
			
				if(cur == -1)
				{
					buySub.lines[0] = "待选择";
					buySub.color = 0xffff8080;
				}
				else
				{
					buySub.lines[0] = searchTypeList.activeCells[0].children[cur].text;
					buySub.color = 0xff00c000;
				}
				int type = ((Integer)searchTypeList.activeCells[0].tag).intValue();
				if(type >= 3 && type <= 4)
				{
					priceGrid.cell.selectCell((short)1, (short)0);
				}

			}
			break;
		case 22:

			if(searchTypeList.activeCells == null || searchTypeList.activeCells[0] == null)
			{
				Engine.cursor.setTextAt("请先从左边列表选择查询类型和子类型", r.startY, (short)(r.startX + r.height2));
				break;
			}
			{
				int type = ((Integer)searchTypeList.activeCells[0].tag).intValue();
				if(type >= 3 && type <= 4)
				{
					priceGrid.cell.selectCell((short)1, (short)0);
				}
				short cur = searchTypeList.activeCells[0].selectedChild;
				if(cur == -1)
				{
					GameScene.mapRenderer.player.sendChatMessage("请先选择查询子类型",0);
					break;
				}
				

				// Quality and price rows are sent minus one, so row 0 goes out as -1.
				requestList(0, (byte)1, (byte)type, (byte)cur, 
						(byte)(qualityGrid.cell.activeRow - 1),
						(byte)(priceGrid.cell.activeRow - 1)
				);
			}
			break;

		case 30:
			{

				short cur = tipTypeList.activeCells[0].selectedChild;
				
				
				tipType.lines[0] = tipTypeList.activeCells[0].text;
				tipType.color = 0xff00c000;
			
				if(cur == -1)
				{
					tipSub.lines[0] = "待选择";
					tipSub.color = 0xffff8080;
				}
				else
				{
					tipSub.lines[0] = tipTypeList.activeCells[0].children[cur].text;
					tipSub.color = 0xff00c000;
				}
				int type = ((Integer)tipTypeList.activeCells[0].tag).intValue();
				if(type >= 3 && type <= 4)
				{
					tipQuality.cell.selectCell((short)0, (short)0);
				}

			}
			break;

		case 31:

			
			// Only a tap on the underlined name column, index 7, of a selected row starts a
			// cancel. The cell flashes red for 100 ms on the calling thread before the
			// confirmation dialog opens.
			if(buyList.activeCells == null || buyList.activeCells[0] == null 
					|| buyList.activeColumn != 7)
				break;
			buyList.activeCells[0].inactiveColor = 0xffff0000;
			Engine.delay(100);
			buyList.activeCells[0].inactiveColor = 0xff00c000;
			SimpleDialog.showWithCallback("", "取消求购", "取消求购，将退回未成交部分的本金，但未成交部分的交易费只退一半", this);
			break;
		case 32:

			if(tipTypeList.activeCells == null || tipTypeList.activeCells[0] == null)
			{
				Engine.cursor.setTextAt("请先从左边列表选择求购类型和子类型", r.startY, (short)(r.startX + r.height2));
				break;
			}
			{
				int type = ((Integer)tipTypeList.activeCells[0].tag).intValue();
				if(type >= 3 && type <= 4)
				{
					tipQuality.cell.selectCell((short)0, (short)0);
				}
				short cur = tipTypeList.activeCells[0].selectedChild;
				if(cur == -1)
				{
					GameScene.mapRenderer.player.sendChatMessage("请先选择求购子类型",0);
					break;
				}


				// A failed parse leaves the price at 0, so the range check below rejects the
				// request.
				int price = 0, count = 0;
				try
				{
					price = Integer.parseInt(buyPrice.caption);
					count = Integer.parseInt( buyNumber.caption);
				}
				catch(Exception e)
				{
					price = 0;
				}
				// The product is taken in long before the 5% fee is applied, so int overflow
				// cannot occur, and the result is truncated. For example, 2000 × 3 gives 6300.
				long money = (long)((long)price * count * 1.05);
				if(count > 0 && price >0 && money <= 10000000L)
				{
					if(GameScene.mapRenderer.gold < money)
					{
						GameScene.mapRenderer.player.sendChatMessage("抱歉，您的金锭不够了!求购失败",0);
						break;
					}
					// Grade and quality rows are sent as-is, unlike the search tab, which
					// subtracts one.
					if(GameScene.packetSender.sendCommand00fe((byte)type, (byte)cur, 
							(byte)(tipGrade.cell.activeRow),
							(byte)(tipQuality.cell.activeRow),
							price, count
					))
					{
						GameScene.mapRenderer.player.sendChatMessage("恭喜，求购信息提交成功",0);
					}
				}
				else
				{
					GameScene.mapRenderer.player.sendChatMessage("单价和求购数量设置有误：超过最大交易金额或者金额为0",0);
				}

				

			}
			break;
		case 42:
			// Confirms the popup choice: the pending item becomes the displayed one, its price is
			// queried and the popup closes.
			selectedItem = pendingItem;
			refreshSelected();
			priceHelper.dismiss();
			break;
		case 50:

			// Closes the window: it is deactivated and removed from the scene, the server is told,
			// lists and the info panel are cleared, and paging and sort state go back to zero.
			// Widget references are kept, so update() can show the window again without reloading.
			Element2.setActiveRecursive(session, false);
			Engine.sceneLoader.removeSprite(session);
			GameScene.packetSender.sendCommand0100();
			tipList.clearCells();
			searchList.clearCells();
			buyList.clearCells();
			
			infoLabels[0].lines[0] = "<名称>";
			infoLabels[1].lines[0] = "<等级>";
			infoLabels[2].lines[0] = "<价格>";
			infoLabels[3].lines[0] = "<颜色>";
			infoBars[1].sheet = null;
			infoBars[1].tag = null;
			
			infoBars[0].animIndex = 0;
			infoBars[0].overrideFrame = 0;
			selectedItem = null;
			pendingItem = null;
			sellListOffset = 0;
			buyListOffset = 0;
			sellSortMode = 0;
			buySortMode = 0;
			if(priceHelper.window != null)
			{
				priceHelper.window.dismiss();
			}

			break;
		case 120:

			((TextField)inputDialog.target).setText(inputDialog.target.caption, true);
			if(session.selectedIndex == 2)//求购
			{
				try
				{
					int price = Integer.parseInt(buyPrice.caption);
					long money = (long)price * Integer.parseInt( buyNumber.caption);
					if(price <= 10000000 && money <= 10000000L && money >= 0L)
					{
						totalMoney.lines[0] = (long)(money * 1.05) +"[含5%交易费,可退]";
						break;
					}
					totalMoney.lines[0] = "<超过交易金额>";
				}
				catch(Exception e)
				{
					
				}
			}
			break;
		}
		return 0;
	}
	
	@Override
	public final int getTeamId(Element2 r)
	{
		return 0;
	}

	@Override
	public final int getHitChance(Element2 r, short id)
	{
		return 0;
	}

	/**
	 * Records the vertical drag amount only for the list on the current tab, and only when that
	 * list's sort mode is 1; otherwise it stays 0 for getDefense.
	 */
	@Override
	public final int getDamageRange(Element2 r, short id, int x, int y)
	{
		dragOffset = 0;

		
		switch(session.selectedIndex)
		{
		case 1:
			if(sellSortMode != 1)
				break;
			
			if(r == searchList)
				dragOffset = y;
			break;
		case 2:
			
			if(buySortMode != 1)
				break;
			
			if(r == buyList)
				dragOffset = y;
			break;
		}
		
		return 0;

	}

	/**
	 * After an upward drag (dragOffset negative) that leaves the current tab's list at either
	 * scroll end, the next page is requested from the stored offset, with zero filters.
	 */
	@Override
	public final int getDefense(Element2 r, short id)
	{
		GridWidget list = null;
		int listOffset = 0, type = 0;

		switch(session.selectedIndex)
		{
		case 1:
			if(r == searchList)
			{
				list = searchList;
				listOffset = sellListOffset;
				type = 1;
			} 
			break;
		case 2:
			if(r == buyList)
			{
				list = buyList;
				listOffset = buyListOffset;
				type = 0;
			} 
			break;
		}

		if(r == list && dragOffset < 0)
		{
			// dragged to either end of the list: ask for more rows unless a label is showing
			if(list.scrollX == list.totalRowsHeight - list.viewHeight)
			{
				if(!list.hasLabel)
					requestList(listOffset, (byte)type, (byte)0,(byte)0,(byte)0,(byte)0);
			}
			else if(list.scrollX == 0)
			{
				if(!list.hasLabel)
					requestList(listOffset, (byte)type, (byte)0,(byte)0,(byte)0,(byte)0);
			}
		}
		return 0;
	}

	@Override
	public final int getSpeed(Element2 r, short id)
	{
		return 0;
	}

	@Override
	public final int getSlotValue(Panel r, short slotId)
	{
		return 0;
	}

	@Override
	public final int getCritChance(Element2 r, short id)
	{
		return 0;
	}


	@Override
	public final byte checkHit(int x, int y, byte eventType)
	{
		return 0;
		
	}

	@Override
	public final int getLength(int index)
	{
		return 0;

	}

	@Override
	protected final void onEvent(int res, int a1, int a2, int a3, Object source)
	{
		CacheEntry s;

		switch(a2)
		{
		// -31 is the callback id update() passes to Engine.requestScene, and the cache entry's
		// value holds the scene bytes.
		case -31:
			s = (CacheEntry)source;
			byte[] data = (byte[])s.value;
			session = (ScrollMenu)Engine.sceneLoader.load(data, 0, this);
			Panel root = (Panel)session.topItems;
			// The sell tab's widgets are found by child id on the root panel. The search tab is
			// root.prev, and the buy tab is the panel before that.
			sellList = (GridWidget)root.findChild(10);
			tipList = (GridWidget)root.findChild(11);
			infoBars = new AnimSprite[3];
			for (int i = 0; i < infoBars.length; i++)
			{
				infoBars[i] = (AnimSprite)root.findChild(i+1);
			}
			infoLabels = new TextBlock[4];
			for (int i = 0; i < infoLabels.length; i++)
			{
				infoLabels[i] = (TextBlock)root.findChild(i+5);
			}
			sellNumber = (TextField)root.findChild(9);
			
			int i = 0;
			int j = 0;
			int itemIdx = 0;
			Item[] itemTable = GameScene.mapRenderer.player.items;
			sellList.previousAnim = Engine.tileC;
			sellList.addCells(Engine.defaultCellCount, true);
			// j counts the cells filled, while itemIdx scans the bag skipping null and bound
			// items. For example, a bag of [bound A, null, B, C] gives cells B, C, empty, empty.
			for (; i < sellList.rowCount && j < itemTable.length; i++)
			{
				for (int k = 0; k < sellList.columnsPerRow && j < itemTable.length; k++, j++)
				{
					MenuItem c = sellList.cells[i][k];
					Item p = null;
					for (;itemIdx < itemTable.length;itemIdx++)
					{
						p = itemTable[itemIdx];
						if(p != null && p.bound == 0)
						{
							// The index is advanced by hand because break skips the loop update;
							// without it the next cell would pick the same item again.
							itemIdx++;
							break;
						}
						p = null;
					}
					bindSlot(c, p);

				}
			}
			
			Panel r2 = (Panel)root.prev;
			
			searchTypeList = (GridWidget)r2.findChild(20);
			searchList = (GridWidget)r2.findChild(21);

			buyType = (TextBlock)r2.findChild(1);
			buySub = (TextBlock)r2.findChild(2);

			
			priceGrid = (ButtonCell)r2.findChild(3);
			// The default price row is level/20 + 1. For example, level 45 gives row 3, which is
			// sent as 2. The buy tab's quality row uses level/20 without the +1.
			priceGrid.cell.selectCell((short)(GameScene.mapRenderer.player.level / 20 + 1), (short)0);
			qualityGrid = (ButtonCell)r2.findChild(4);
			qualityGrid.cell.selectCell((short)0, (short)0);

			Panel r3 = (Panel)r2.prev;
			
			tipTypeList = (GridWidget)r3.findChild(30);
			buyList = (GridWidget)r3.findChild(31);
			
			tipType = (TextBlock)r3.findChild(1);
			tipSub = (TextBlock)r3.findChild(2);
			
			
			tipQuality = (ButtonCell)r3.findChild(3);
			tipQuality.cell.selectCell((short)(GameScene.mapRenderer.player.level / 20), (short)0);
			tipGrade = (ButtonCell)r3.findChild(4);
			tipGrade.cell.selectCell((short)2, (short)0);
			buyPrice = (TextField)r3.findChild(5);
			buyNumber = (TextField)r3.findChild(6);
			totalMoney = (TextBlock)r3.findChild(7);

			buildCategoryList(searchTypeList);
			buildCategoryList(tipTypeList);
			tipList.setLabel("正在获取数据...");
			searchList.setLabel("正在获取数据...");
			buyList.setLabel("正在获取数据...");
			session.onEvent(0, 0, -5, 0, null);
			
			infoBars[0].sheet = Engine.tileA;
			infoBars[0].updateLayout(false);
			infoBars[0].animIndex = 0;
			infoBars[0].overrideFrame = 0;

			infoBars[1].sheet = Engine.tileB;
			infoBars[1].updateLayout(false);
			infoBars[1].animIndex = 0;
			infoBars[1].overrideFrame = 0;

			// A copy is given to the price bar because setPriceBar and resetPriceBar rewrite its
			// cell offsets.
			infoBars[2].sheet = Engine.tileC.copy();
			infoBars[2].updateLayout(false);
			infoBars[2].animIndex = 0;
			Engine.sceneLoader.show(session, true);
			// Cleared once loading finishes, so later calls to update() take the refresh path.
			isOpen = false;
			priceHelper = new ForgePanel(this, "查价");
			if(selectedItem != null)
			{
				refreshSelected();
				session.selectItem(0);
				
			}
			else
			{
				session.selectItem(2);
			}
			
			searchTypeList.selectCell((short)1, (short)0);
			searchTypeList.activeCells[0].selectFirst();
			tipTypeList.selectCell((short)1, (short)0);
			tipTypeList.activeCells[0].selectFirst();
			
			// The first requests fetch the player's buy list with -1 filters and search results
			// for category 1, subtype 0.
			requestList(0,(byte)0, (byte)0, (byte)0,(byte)(-1), (byte)(-1));
			requestList(0,(byte)1, (byte)1, (byte)0,
					(byte)(qualityGrid.cell.activeRow - 1),
					(byte)(priceGrid.cell.activeRow - 1)
			);
			
			break;
		}
			
		
	}
	/**
	 * Resets a sell cell to an empty slot, reusing its frame arrays when they exist and releasing
	 * cached images. For an item, it sets the tag, a quality frame (plus 8 when the player cannot
	 * use it), the bag icon, a bound marker and a count badge. A null item leaves the tag
	 * unchanged.
	 */
	private void bindSlot(MenuItem c, Item p)
	{

		if(c.frameTimers != null)
		{
			// There are three frame layers: 0 is the quality background, 1 the item icon and 2 the
			// marker overlay.
			for (int k = 0; k < 3; k++)
			{
				if(c.frameImages[k] != null)
				{
					ObjLoader.cache.release(c.frameImages[k]);
					c.frameImages[k] = null;
				}
			}

			c.frameSprites[0] = Engine.tileA;
			c.startFrameAnim(0, false);
			c.frameSprites[2] = Engine.tileB;
			c.frameStates[0] = 7;
			c.frameStates[1] = 0;
			c.frameStates[2] = 0;
			c.frameSprites[1] = null;
			c.frameIndices[0] = 0;
			c.frameIndices[2] = 0;
			c.frameIndices[1] = 0;
			
			c.value = -1;
		}
		else
		{
			c.frameTimers = new short[3];
			c.frameSprites = new TileMap[3];
			c.frameTimes = new long[3];
			c.frameImages = new CacheEntry[3];
			c.frameSprites[0] = Engine.tileA;
			c.startFrameAnim(0, false);
			c.frameSprites[2] = Engine.tileB;
			c.frameStates = new byte[3];
			c.frameStates[0] = 7;
			c.frameIndices = new byte[3];
			c.frameIndices[0] = 0;
			c.frameIndices[2] = 0;
			c.frameIndices[1] = 0;
			
			c.sprite = sellList.previousAnim;
			c.value = -1;
		}
		
		if(p != null)
		{
			
			c.tag = p;
			// Usable means a non-zero kind, a level no higher than the player's, and a job and
			// gender requirement that is either open or met.
			if(p.kind != 0 && p.level <= GameScene.mapRenderer.player.level
					&& (p.jobReq == -1 || p.jobReq == GameScene.mapRenderer.jobClass)
					&& (p.genderReq == 0 || p.genderReq == GameScene.mapRenderer.gender))
			{
				c.frameStates[0] = (byte)p.quality;
			}
			else
			{
				c.frameStates[0] = (byte)(p.quality + 8);
			}
			
			c.frameSprites[1] = gameData.gameMap.cells[p.slot / gameData.gameMap.columnsPerRow][p.slot % gameData.gameMap.columnsPerRow].frameSprites[1];
			if(c.frameSprites[1] != null)
				c.startFrameAnim(1, false);
			
			if(p.bound > 0)
			{
				c.frameStates[2] = 1;
			}
			if(p.count > 1)
				c.setValue(p.count);
		}
		else
		{
			c.frameStates[2] = 0;
		}
	}
	
	
	/**
	 * Shifts every digit cell by ten digit widths, the same offset setPriceBar gives to leading
	 * blank positions.
	 */
	public static void resetPriceBar(AnimSprite anim)
	{
		Cell[] digits = anim.sheet.cells[0][0][0];
		short advance = (short)(digits[0].width * 10);
		for (int i = 0; i < digits.length; i++)
		{
			digits[i].setOffset(advance);
		}
	}
	
	/**
	 * Right-aligns the decimal digits of v in the strip. For example, 5 cells and v = 37 give
	 * offsets of 10u, 10u, 10u, 3u and 7u. The number must have no more digits than there are
	 * cells.
	 */
	public static void setPriceBar(AnimSprite anim, short v)
	{
		TileMap m = anim.sheet;
		char[] lv = String.valueOf(v).toCharArray();

		Cell[] digits = m.cells[0][0][0];
		int i = 0, j = 0;
		short unit = digits[0].width;

		for (; i < digits.length - lv.length; i++)
		{
			digits[i].setOffset((short)(10 * unit));
		}

		for (; i < digits.length; i++)
		{
			digits[i].setOffset((short)((lv[j] - '0')* unit));
			
			j++;
		}
	}
	
	/**
	 * Items with bound == 1 give null. For kind 3, subtypes 0 to 3 map to 1 to 4, 5 stays 5 and 7
	 * to 10 map to 6 to 9, all under category 1; subtypes above 11 go to category 2 as subtype -
	 * 11; 11 gives null. Subtypes 4 and 6 keep index 0. Other kinds are matched by name, ignoring
	 * case, against categories 3 onward, skipping each "all" entry, and give null if nothing
	 * matches.
	 */
	public static byte[] findCategoryIndex(Item item)
	{

		byte idx[] = new byte[2];
		
		if(item.bound == 1)
			idx = null;
		else if(item.kind == 3)
		{
			if(item.subtype < 11)
			{
				idx[0] = 1;
				switch(item.subtype)
				{
				case 0:
				case 1:
				case 2:
				case 3:

					idx[1] = (byte)(item.subtype + 1);
					break;

				case 5:
					idx[1] = item.subtype;
					break;

				case 7:
				case 8:
				case 9:
				case 10:
					idx[1] = (byte)(item.subtype - 1);
					break;
					
				}
			}
			else if(item.subtype > 11)
			{
				idx[0] = 2;
				idx[1] = (byte)(item.subtype - 11);
			}
			else
				idx = null;
		}
		else
		{
			for (int i = 3; i < subCategoryNames.length; i++)
			{
				String[] r =  subCategoryNames[i];
				idx[0] = (byte)i;
				boolean found = false;
				for (int j = 1; j < r.length; j++)
				{
					if(item.name.equalsIgnoreCase(r[j]))
					{
						idx[1] = (byte)j;
						found = true;
						break;
					}
				}
				if(found)
					break;
				if(i == subCategoryNames.length - 1) 
				{
					idx = null;
				}
			}
		}
		return idx;
	
	}

	/**
	 * Loads model 20015 and builds one row per category with one child per subcategory. Row and
	 * child tags hold their indices, which the action cases read back as type and selectedChild. A
	 * null sprite only skips the animation.
	 */
	private static void buildCategoryList(GridWidget list)
	{
		CacheEntry s = ObjLoader.requestModel((short)20015);
		TileMap sprites = (TileMap)s.value;
		list.addCellCount(categoryNames.length);
		list.variableRowHeight = true;
		for (int i = 0; i < list.rowCount; i++)
		{
			MenuItem cellMenuItem1 = list.cells[i][0];
			cellMenuItem1.frameSprites = new TileMap[1];
			cellMenuItem1.frameTimes = new long[3];
			cellMenuItem1.frameImages = new CacheEntry[1];
			cellMenuItem1.frameSprites[0] = sprites;
			if(sprites != null)
				cellMenuItem1.startFrameAnim(0, false);
			cellMenuItem1.frameStates = new byte[1];
			cellMenuItem1.frameStates[0] = 0;
			cellMenuItem1.frameIndices = new byte[1];
			cellMenuItem1.frameIndices[0] = 0;
			cellMenuItem1.value = -1;
			cellMenuItem1.text = categoryNames[i];
			// Both tables are indexed by Engine.sizeIndex and have seven entries, for themes 0–6.
			cellMenuItem1.textAlign = nameCellHeights[Engine.sizeIndex];
			cellMenuItem1.tag = i;
			MenuItem[] c = cellMenuItem1.addChildren(subCategoryNames[i].length);
			for (int j = 0; j < c.length; j++)
			{
				MenuItem cellMenuItem2 = c[j];
				
				cellMenuItem2.textAlign = priceCellHeights[Engine.sizeIndex];
				cellMenuItem2.frameSprites = new TileMap[1];
				cellMenuItem2.frameTimes = new long[3];
				cellMenuItem2.frameImages = new CacheEntry[1];
				cellMenuItem2.frameSprites[0] = sprites;
				if(sprites != null)
					cellMenuItem2.startFrameAnim(0, false);
				cellMenuItem2.frameStates = new byte[1];
				cellMenuItem2.frameStates[0] = 2;
				cellMenuItem2.frameIndices = new byte[1];
				cellMenuItem2.frameIndices[0] = 0;
				cellMenuItem2.value = -1;
				cellMenuItem2.text = subCategoryNames[i][j];
				cellMenuItem2.tag = j;				
			}
		}

		list.layoutCells();
	}
	
	/**
	 * priceHelper is the price popup. selectedItem is the item on display, and pendingItem is the
	 * item picked in the popup but not yet confirmed.
	 */
	ForgePanel priceHelper;
	Item selectedItem;
	Item pendingItem;
	/**
	 * Start offsets for the next search and buy pages, taken from the replies and sent back by
	 * getDefense.
	 */
	int sellListOffset, buyListOffset;
	int dragOffset;
	byte sellSortMode, buySortMode;
	/**
	 * Taken when the instance is constructed. The bag panel's grid supplies item icons and the
	 * column count for slot mapping.
	 */
	ItemPanel gameData = GameScene.mapRenderer.player.bagPanel;


	GridWidget sellList;
	NumberEntry inputDialog;
	GridWidget tipList;
	
	AnimSprite[] infoBars;
	TextBlock[] infoLabels;
	
	TextField sellNumber;



	GridWidget searchTypeList;
	
	ButtonCell priceGrid;
	ButtonCell qualityGrid;

	TextBlock buyType, buySub;
	
	GridWidget searchList;
	public static final String[] categoryNames = {
		"全部", "装备", "马装",	"强化合成", "镶嵌宝石", 
		"其他"};
	public final static String[][] subCategoryNames = {
		//全部
		{"全部"},
		//装备
		{"全部", "副手", "武器", "盔甲", "护腕", "戒指", "头盔", "鞋子", "腰带", "项链"},
		//马装
		{"全部", "马蹄铁", "马镫", "马铠", "马鞍"},
		//强化合成
		{"全部", "强化石", "铸魂石", "铸魂符文"},
		//镶嵌宝石
		{"全部", "钻孔石", "力量宝石", "灵力宝石", "耐力宝石", "精力宝石", "体质宝石", "智慧宝石", "暴击石", "忽视石", "反射石", "减伤石", "加伤石", "减速石", "麻痹石", "定身石", "冰冻石", "混乱石", "抗减速石", "抗麻痹石", "抗定身石", "抗冰冻石", "抗混乱石", "抗暴击石"},
		//其他
		{"全部", "英雄帖"}};
	public final static String[] qualityNames = {
		"白色",
		"蓝色",
		"黄色",
		"绿色",
		"紫色",
		"完美",
		"神圣"		
	};
	
	public final static String[] levelRanges = {
		"1-20",
		"21-40",
		"41-60",
		"61-80",
		"81-100",
		"101-120"
	};

	public final static byte[] nameCellHeights = {36,30,54,54,75,54,75};
	public final static byte[] priceCellHeights ={50,40,72,72,100,72,100};
	/**
	 * Set only while the scene load started by update() is pending.
	 */
	boolean isOpen;
	ScrollMenu session;



	

	TextField buyPrice;
	TextField buyNumber;
	TextBlock totalMoney;
	GridWidget tipTypeList;
	GridWidget buyList;
	TextBlock tipType, tipSub;
	ButtonCell tipQuality;
	ButtonCell tipGrade;

	public static MarketWindow instance;
	
	
	
	
	/**
	 * For the search and buy lists, a loading label is shown and hasLabel is set, so drags cannot
	 * ask again until the reply clears it. Type 2 leaves the quote list as it is.
	 */
	private void requestList(int i, byte cat, byte sub, byte quality, byte priceRange, byte level)
	{
		switch(cat)
		{
		case 1:
			searchList.setLabel("正在获取数据...");
			searchList.hasLabel = true;
			break;
		case 0:
			buyList.setLabel("正在获取数据...");
			buyList.hasLabel = true;
			break;
		case 2:
			break;
			
		}
		GameScene.packetSender.sendCommand80ff(i, cat, sub, quality, priceRange, level);
	}
	@Override
	protected final void reset()
	{
	}
	/**
	 * Synchronized on the instance. The first call requests scene 124 with callback id -31. Later
	 * calls rebind the sell grid from the current bag, reopen the tab that fits the selection,
	 * bring the window back and refresh its lists.
	 */
	@Override
	protected final byte update()
	{
		synchronized(this)
		{
		
			if(!isOpen)
			{
				if(session == null)
				{
					isOpen = true;
					
		
					Engine.requestScene(124, (byte)2, 
							-31,
							this, (short)0, (byte)1,
							(byte)3);
				}
				else
				{
					int i = 0;
					int j = 0;
					int itemIdx = 0;
					Item[] itemTable = GameScene.mapRenderer.player.items;
	
					for (; i < sellList.rowCount && j < itemTable.length; i++)
					{
						for (int k = 0; k < sellList.columnsPerRow && j < itemTable.length; k++, j++)
						{
							MenuItem c = sellList.cells[i][k];
							Item p = null;
							for (;itemIdx < itemTable.length;itemIdx++)
							{
								p = itemTable[itemIdx];
								if(p != null && p.bound == 0)
								{
									itemIdx++;
									break;
								}
								p = null;
							}
							// The tag is set here because bindSlot leaves it unchanged for empty
							// slots, so cells emptied since the last showing drop their old Item.
							c.tag = p;
							bindSlot(c, p);
	
						}
					}
					if(selectedItem != null)
					{
						refreshSelected();
						session.selectItem(0);
						
					}
					else
					{
						session.selectItem(2);
					}
	
					// A window that is still visible is passed to moveSpriteToList, and a hidden
					// one is reactivated and shown.
					if(session.visible)
					{
						Engine.sceneLoader.moveSpriteToList(session);
					}
					else
					{
						Element2.setActiveRecursive(session, true);
						Engine.sceneLoader.show(session, true);
					}
					
					requestList(0,(byte)0, (byte)0, (byte)0,(byte)(-1), (byte)(-1));
					// The search list is only refreshed when a subcategory is already chosen.
					if(searchTypeList.activeCells[0].selectedChild != -1)
						requestList(0,(byte)1, ((Integer)searchTypeList.activeCells[0].tag).byteValue(), 
								(byte)searchTypeList.activeCells[0].selectedChild,
								(byte)(qualityGrid.cell.activeRow - 1),
								(byte)(priceGrid.cell.activeRow - 1)
						);
				}
			
			}
		
		}
		return 0;
	}
	
	
	
	
	
	
	
	/**
	 * The widgets of the loaded scene do the drawing, and this method draws nothing.
	 */
	@Override
	public final boolean draw(Canvas g, Paint unused, int mode) { return false; }

	@Override
	public final void release(){}

}
