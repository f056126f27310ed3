/*
 * Runs a two-tab consignment market: one tab sells items from the player's bag, and the other
 * browses and buys listings by category. show() creates one shared instance on first use. The
 * first update() queues a layout load, and onEvent(-31) then builds the widgets, fills the bag
 * grid, builds the category tree and asks for the first pages of both lists. User actions come
 * back through getStatValue, keyed by widget event ids, and send packets. Server replies reach
 * onListPage, onSellNotice, onDelistNotice and onItemUpdate, which only act while the screen is
 * visible. selectedItem and pendingItem drive the sell flow, and sellCount, buyCount, tab0Active
 * and tab1Active drive paging.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ConsignmentWindow extends Element implements BattleCallback {
   /**
    * Holds the hasMore byte of the last sell-list page; getDamageRange records a drag on the sell
    * list only while this is 1, so a list without more pages never pages.
    */
   byte tab0Active;
   /**
    * Bag panel whose gameMap cells supply item icons, found by slot as row slot / columnsPerRow
    * and column slot % columnsPerRow; with 5 columns, slot 12 maps to row 2, column 2. This
    * initializer runs when show() first builds the instance, so the player must already exist
    * then.
    */
   ItemPanel theme = GameScene.mapRenderer.player.bagPanel;
   /**
    * Created in onEvent(-31); shows the tips popup for a tapped bag item, whose button reports
    * event 42 to commit the selection.
    */
   ForgePanel sellHelper;
   /**
    * One NumberEntry shared by the price entry (event 8) and the quantity entry (event 9); each
    * use points target, texts and maxValue at the right field before update().
    */
   NumberEntry priceDialog;
   byte tab1Active;
   /**
    * Vertical drag delta recorded by getDamageRange for the active tab's list; getDefense pages
    * only when it is negative, and getDamageRange resets it to 0 on every call.
    */
   int hoverValue;
   /**
    * Sell-page children 1 to 3: index 0 shows the quality frame, index 1 the item icon and holds
    * the shown Item as its tag, and index 2 the count bar.
    */
   AnimSprite[] buttons;
   /**
    * Item whose details are shown and that a consignment would sell; null means nothing is chosen,
    * and events 8, 9 and 12 refuse to act while it is null.
    */
   Item selectedItem;
   GridWidget categoryList;
   /**
    * Sell-page children 4 to 7, holding the name, level, quality and fee texts in that order.
    */
   TextBlock[] labels;
   GridWidget purchaseList;
   GridWidget consignList;
   /**
    * Set when update() queues the layout request and cleared once onEvent(-31) has built the
    * screen, so repeated update() calls during the load queue nothing more.
    */
   boolean loadStarted;
   GridWidget bagList;
   TextField quantityField;
   TextField priceField;
   /**
    * Bag item from the last first tap; a second tap on the same item, or the popup button, copies
    * it into selectedItem through event 42.
    */
   Item pendingItem;
   /**
    * Offset sent for the next sell-list page. It is set from a page's start value, raised by one
    * for each pushed listing and lowered by one on each successful delist.
    */
   int sellCount;
   /**
    * Offset sent for the next buy-list page. It is set from a page's start value and lowered when
    * a bought-out row is removed while more pages remain.
    */
   int buyCount;
   /**
    * Loaded layout root; null until the first load finishes. selectedIndex 0 is the sell tab with
    * consignList, and 1 is the buy tab with purchaseList.
    */
   ScrollMenu screen;
   ButtonCell subFilter;
   ButtonCell categoryFilter;
   ButtonCell levelFilter;
   TextBlock subCategoryLabel;
   TextBlock categoryLabel;
   /**
    * Shared instance; it is kept after the window closes, so a later show() refreshes the same
    * widgets instead of loading the layout again.
    */
   public static ConsignmentWindow instance;
   /**
    * Index is the category id: onEvent uses the row index as the tree cell's tag, and onListPage
    * turns a listing's category byte back into text through it.
    */
   public static final String[] categoryNames = new String[]{"全部", "装备", "坐骑", "马装", "秘籍", "强化合成", "镶嵌宝石", "宠物", "其他"};
   /**
    * Row i lists the children of category i, so it must have as many rows as categoryNames,
    * because onEvent reads subCategoryNames[row] for every category row. Each child's tag is its
    * index here, which is the sub-category byte sent in a search.
    */
   public static final String[][] subCategoryNames = new String[][]{{"全部"}, {"全部", "副手", "武器", "盔甲", "护腕", "戒指", "头盔", "鞋子", "腰带", "项链"}, {"全部"}, {"全部", "马蹄铁", "马镫", "马铠", "马鞍"}, {"全部", "刀客", "祭司", "弓手", "巫医", "道士"}, {"全部", "强化石", "铸魂石", "铸魂符文"}, {"全部", "钻孔石", "力量宝石", "灵力宝石", "耐力宝石", "精力宝石", "体质宝石", "智慧宝石", "暴击石", "忽视石", "反射石", "减伤石", "加伤石", "减速石", "麻痹石", "定身石", "冰冻石", "混乱石", "抗减速石", "抗麻痹石", "抗定身石", "抗冰冻石", "抗混乱石", "抗暴击石"}, {"全部"}, {"全部", "英雄贴", "其他"}};
   public static final String[] colorNames = new String[]{"白色", "蓝色", "黄色", "绿色", "紫色", "完美", "神圣"};
   public static final String[] levelRanges = new String[]{"1-20", "21-40", "41-60", "61-80", "81-100", "101-120"};
   /**
    * Entry 0 sits before the classes; onListPage reads classNames[classIndex + 1], so a class byte
    * of -1 shows entry 0 and 0 shows entry 1.
    */
   public static final String[] classNames = new String[]{"全部", "刀客", "祭司", "弓手", "巫医", "道士"};

   /**
    * Builds the instance on first call, then calls update(), which either queues the layout load
    * or refreshes and shows the existing screen.
    */
   public static void show() {
      if (instance == null) {
         instance = new ConsignmentWindow();
      }

      instance.update();
   }

   /**
    * Copies selectedItem, which must be non-null, into the detail widgets: quality frame, icon
    * taken from the bag panel cell at its slot, count bar, quantity field, name, level, quality
    * text and fee. Because buttons[1].tag is set to the item here, onItemUpdate can later tell
    * that this item's count changed.
    */
   private void updateDetails() {
      this.buttons[0].animIndex = this.selectedItem.quality;
      this.buttons[0].baseFrame = this.selectedItem.quality;
      this.buttons[1].sheet = this.theme.gameMap.cells[this.selectedItem.slot / this.theme.gameMap.columnsPerRow][this.selectedItem.slot % this.theme.gameMap.columnsPerRow].frameSprites[1];
      this.buttons[1].animIndex = 0;
      this.buttons[1].baseFrame = 0;
      this.buttons[1].tag = this.selectedItem;
      // The count bar is only drawn for stacks; a single item resets it instead.
      if (this.selectedItem.count > 1) {
         MarketWindow.setPriceBar(this.buttons[2], this.selectedItem.count);
      } else {
         MarketWindow.resetPriceBar(this.buttons[2]);
      }

      this.quantityField.setText(String.valueOf(this.selectedItem.count), true);
      this.labels[0].lines[0] = this.selectedItem.name;
      this.labels[0].color = GameConstants.colorPalette[this.selectedItem.quality];
      this.labels[1].lines[0] = String.valueOf(this.selectedItem.level);
      this.labels[2].lines[0] = MarketWindow.qualityNames[this.selectedItem.quality];
      this.labels[2].color = GameConstants.colorPalette[this.selectedItem.quality];
      // The consignment fee is 5 per unit.
      this.labels[3].lines[0] = String.valueOf(this.selectedItem.count * 5);
   }

   /**
    * Returns the detail area to placeholders and clears both tags, so onItemUpdate stops matching
    * the former item, and drops selectedItem so events 8, 9 and 12 refuse to act until a new pick.
    */
   private void clearDetails() {
      this.buttons[0].animIndex = 0;
      this.buttons[0].baseFrame = 0;
      this.buttons[1].sheet = null;
      this.buttons[1].animIndex = 0;
      this.buttons[1].baseFrame = 0;
      MarketWindow.resetPriceBar(this.buttons[2]);
      this.labels[0].lines[0] = "<名称>";
      this.labels[1].lines[0] = "<等级>";
      this.labels[2].lines[0] = "<颜色>";
      this.labels[3].lines[0] = "0";
      this.quantityField.tag = null;
      this.buttons[1].tag = null;
      this.quantityField.setText("0", false);
      this.priceField.setText("0", true);
      this.selectedItem = null;
   }

   /**
    * Central dispatcher for widget events; eventId is the child id of the touched widget, or 42,
    * 50 or 120 for the popup button, closing and number-entry confirm. Every case returns 0, and
    * most cases leave the result to a server reply.
    */
   @Override
   public final int getStatValue(Element2 scene, short eventId) {
      switch(eventId) {
      case 1:
         // Acts only on the sell tab and only while a consign row is active; the listing id comes
         // from the Integer tag that onListPage stores in column 0 of each row. A full bag stops
         // the request before anything is sent.
         if (this.screen.selectedIndex == 0) {
            if (!GameScene.mapRenderer.player.hasEmptySlot()) {
               Player.showMessage("背包空位不足，请先清理背包", 0);
               break;
            }

            if (this.consignList.activeCells != null && this.consignList.activeCells[0] != null) {
               GameScene.packetSender.sendCancelSell(((Integer)this.consignList.cells[this.consignList.activeRow][0].tag).intValue());
               Player.showMessage("下架的请求已经发送成功,请等候..", 0);
            }
         }
         break;
      case 2:
         // Acts only when the event comes from a widget of type -62 and an item is selected; it
         // builds a four-byte body from that item's id and slot and sends it.
         if (scene.type == -62 && this.selectedItem != null) {
            byte[] body = new byte[4];
            GameConnection.writeInt(this.selectedItem.itemId, body, 0);
            body[2] = this.selectedItem.slot;
            GameScene.packetSender.sendPacketWithBody((short)0, (short)33, (byte)1, body);
         }
         break;
      // Opens the shared number entry for the unit price, capped at 10,000,000, the same limit
      // case 12 checks before sending.
      case 8:
         if (this.selectedItem == null) {
            Engine.cursor.setTextAt("请先从左边选择要出售的物品", scene.startX, (short) (scene.startY + scene.height));
            break;
         }

         // The dialog is built once; later calls retarget it, so the same instance serves price
         // and quantity in turn.
         if (this.priceDialog == null) {
            this.priceDialog = new NumberEntry(this.priceField, "寄售单价", "", 10000000, this);
         } else {
            this.priceDialog.leftText = "寄售单价";
            this.priceDialog.target = this.priceField;
            this.priceDialog.maxValue = 10000000;
            this.priceDialog.rightText = "";
         }

         this.priceDialog.update();
         break;
      // Opens the number entry for quantity, limited to the selected stack size, with the range
      // shown as text such as 1-20 for a stack of 20; a single item has nothing to change, so it
      // is refused.
      case 9:
         if (this.selectedItem == null) {
            Engine.cursor.setTextAt("请先从左边选择要出售的物品", scene.startX, (short) (scene.startY + scene.height));
            break;
         }

         if (this.selectedItem.count == 1) {
            Engine.cursor.setTextAt("物品数量只有1,不能修改", scene.startX, (short) (scene.startY + scene.height));
            break;
         }

         if (this.priceDialog == null) {
            this.priceDialog = new NumberEntry(this.quantityField, "寄售数量", "1-" + (int)this.selectedItem.count, this.selectedItem.count, this);
         } else {
            this.priceDialog.target = this.quantityField;
            this.priceDialog.leftText = "寄售数量";
            this.priceDialog.maxValue = this.selectedItem.count;
            this.priceDialog.rightText = "1-" + (int)this.selectedItem.count;
         }

         this.priceDialog.update();
         break;
      case 10:
         // Bag-grid tap. An empty cell clears pendingItem, so the next tap on an item counts as a
         // first tap again.
         if (this.bagList.activeCells[0] != null) {
            Item item = (Item)this.bagList.activeCells[0].tag;
            if (item == null) {
               this.pendingItem = null;
               break;
            }

            // The first tap opens the item tips, a second tap on the same item selects it.
            if (this.pendingItem != item) {
               this.pendingItem = item;
               MenuItem cell = this.bagList.activeCells[0];
               short showX = cell.startY;
               short showY = (short) (cell.startX + cell.itemHeight);
               this.sellHelper.show(item, cell.frameSprites[1], showX, showY, Engine.screenWidth, Engine.screenHeight, cell.itemWidth, cell.itemHeight, "寄  售", (short)42);
               break;
            }

            // Second tap on the same item: runs the same commit path as the popup's button without
            // going through the popup.
            this.getStatValue((Element2)null, (short)42);
         }
         break;
      case 11:
         // Tap on a sell-list row: column 0 flashes its cell, restores the fixed action color that
         // onListPage gives that column and asks for confirmation; column 1, the item name,
         // flashes, restores its own quality color and sends the listing id.
         if (this.consignList.activeCells != null && this.consignList.activeCells[0] != null) {
            if (this.consignList.activeColumn == 0) {
               this.consignList.activeCells[0].inactiveColor = -65536;
               Engine.pause(100);
               this.consignList.activeCells[0].inactiveColor = -16728064;
               SimpleDialog.showWithCallback("下架寄售", "确定;取消", "确定要下架\"" + this.consignList.cells[this.consignList.activeRow][1].text + "\"的寄售？", this);
               break;
            }

            if (this.consignList.activeColumn == 1) {
               int activeColor = this.consignList.activeCells[0].inactiveColor;
               this.consignList.activeCells[0].inactiveColor = -65536;
               Engine.pause(100);
               this.consignList.activeCells[0].inactiveColor = activeColor;
               GameScene.packetSender.sendCommand0109(((Integer)this.consignList.cells[this.consignList.activeRow][0].tag).intValue());
            }
         }
         break;
      case 12:
         // Parses both fields; non-numeric text ends the case silently. The total is computed as a
         // long so a large count times price cannot wrap: 100 at 100,000 gives 10,000,000 and
         // passes, while 101 at that price gives 10,100,000 and is refused. The fee is then
         // checked against gold at 5 per unit, so 20 units need 20 * 5 = 100.
         if (this.selectedItem != null) {
            int count;
            int price;
            try {
               count = Integer.parseInt(this.quantityField.caption);
               price = Integer.parseInt(this.priceField.caption);
            } catch (Exception e) {
               break;
            }

            long total = (long)count * price;
            if (count <= this.selectedItem.count && count > 0 && price > 0 && price <= 10000000 && total >= 0L && total <= 10000000L) {
               if (GameScene.mapRenderer.gold < count * 5) {
                  Player.showMessage("抱歉！您没有足够的金锭支付寄售费用了！(从商城购买金砖可兑换出金锭)", 0);
                  break;
               }

               GameScene.packetSender.sendConsign(this.selectedItem, count, price);
               break;
            }

            Player.showMessage("单价和求购数量设置有误：超过最大交易金额或者金额为0", 0);
         }
         break;
      case 20:
         // Tap in the category tree: shows the chosen category and, if a child is picked, its
         // text; selectedChild -1 means no child yet, shown as a placeholder in another color.
         short subIndex = this.categoryList.activeCells[0].selectedChild;
         this.categoryLabel.lines[0] = this.categoryList.activeCells[0].text;
         this.categoryLabel.color = -16728064;
         if (subIndex == -1) {
            this.subCategoryLabel.lines[0] = "待选择";
            this.subCategoryLabel.color = -32640;
         } else {
            this.subCategoryLabel.lines[0] = this.categoryList.activeCells[0].children[subIndex].text;
            this.subCategoryLabel.color = -16728064;
         }

         int categoryId = (Integer)this.categoryList.activeCells[0].tag;
         // Categories 5 and 6 force cell (1, 0) of categoryFilter, and case 22 does the same
         // before searching.
         if (categoryId >= 5 && categoryId <= 6) {
            this.categoryFilter.cell.selectCell((short)1, (short)0);
         }
         break;
      case 21:
         // Tap on a buy-list row: column 0 flashes the buy cell, needs a free bag slot and opens
         // PurchaseDialog for the active row; column 1 flashes the name and sends its listing id,
         // like the sell list.
         if (this.purchaseList.activeCells != null && this.purchaseList.activeCells[0] != null) {
            if (this.purchaseList.activeColumn == 0) {
               this.purchaseList.activeCells[0].inactiveColor = -65536;
               Engine.pause(100);
               this.purchaseList.activeCells[0].inactiveColor = -16728064;
               if (!GameScene.mapRenderer.player.hasEmptySlot()) {
                  Player.showMessage("背包空位不足，请先清理背包", 0);
                  break;
               }

               if (this.purchaseList.activeCells != null && this.purchaseList.activeCells[0] != null) {
                  PurchaseDialog.show(this.purchaseList, this.purchaseList.activeRow);
               }
               break;
            }

            if (this.purchaseList.activeColumn == 1) {
               int activeColor = this.purchaseList.activeCells[0].inactiveColor;
               this.purchaseList.activeCells[0].inactiveColor = -65536;
               Engine.pause(100);
               this.purchaseList.activeCells[0].inactiveColor = activeColor;
               GameScene.packetSender.sendCommand0109(((Integer)this.purchaseList.cells[this.purchaseList.activeRow][0].tag).intValue());
            }
         }
         break;
      case 22:
         // Search button: needs a category with a chosen child, then asks for page 0 of the buy
         // list. Each filter is sent as its activeRow minus 1, so row 0 sends -1 and row 3 sends
         // 2.
         if (this.categoryList.activeCells != null && this.categoryList.activeCells[0] != null) {
            int categoryIndex = (Integer)this.categoryList.activeCells[0].tag;
            if (categoryIndex >= 5 && categoryIndex <= 6) {
               this.categoryFilter.cell.selectCell((short)1, (short)0);
            }

            short childIndex = this.categoryList.activeCells[0].selectedChild;
            if (childIndex == -1) {
               GameScene.mapRenderer.player.sendChatMessage("请先选择查询子类型", 0);
               break;
            }

            this.requestPage(0, (byte)1, (byte)categoryIndex, (byte)childIndex, (byte)(this.subFilter.cell.activeRow - 1), (byte)(this.categoryFilter.cell.activeRow - 1), (byte)(this.levelFilter.cell.activeRow - 1));
            break;
         }

         Engine.cursor.setTextAt("请先从左边列表选择查询类型和子类型", scene.startX, (short) (scene.startY + scene.height));
         break;
      case 42:
         // Commits the item held from the first tap and closes the tips popup; pendingItem is
         // always set before this event can arrive.
         this.selectedItem = this.pendingItem;
         this.updateDetails();
         this.sellHelper.dismiss();
         break;
      case 50:
         // Closing: hides and removes the screen, tells the server, then empties both lists, the
         // details and all selection and paging state, so the next show() starts again from offset
         // 0. Open popups, the tips window and PurchaseDialog, are closed too.
         Element2.setActiveRecursive(this.screen, false);
         Engine.sceneLoader.removeSprite(this.screen);
         GameScene.packetSender.sendCommand0106();
         this.clearDetails();
         this.consignList.clearCells();
         this.purchaseList.clearCells();
         this.labels[0].lines[0] = "<名称>";
         this.labels[1].lines[0] = "<等级>";
         this.labels[2].lines[0] = "<价格>";
         this.labels[3].lines[0] = "0";
         this.buttons[1].sheet = null;
         this.selectedItem = null;
         this.pendingItem = null;
         this.sellCount = 0;
         this.buyCount = 0;
         this.tab0Active = 0;
         this.tab1Active = 0;
         if (this.sellHelper.window != null) {
            this.sellHelper.window.dismiss();
         }

         if (PurchaseDialog.instance != null) {
            PurchaseDialog.instance.release();
         }
         break;
      case 120:
         ((TextField)this.priceDialog.target).setText(this.priceDialog.target.caption, true);
         // After the number entry confirms, only the sell tab recomputes the fee, and only when
         // the edited field is the quantity field (listenerArg 9); unparsable text leaves the old
         // fee.
         if (this.screen.selectedIndex == 0) {
            try {
               if (this.priceDialog.target.listenerArg == 9) {
                  int itemCount = Integer.parseInt(this.quantityField.caption);
                  this.labels[3].lines[0] = String.valueOf(itemCount * 5);
               }
            } catch (Exception e) {
            }
         }
         break;
      default:
         break;
      }

      return 0;
   }

   @Override
   public final int getTeamId(Element2 scene) {
      return 0;
   }

   @Override
   public final int getHitChance(Element2 scene, short eventId) {
      return 0;
   }

   /**
    * Records deltaY for a drag on the active tab's list, but only when that list's last page
    * reported more data; otherwise hoverValue stays 0. Always returns 0.
    */
   @Override
   public final int getDamageRange(Element2 scene, short eventId, int deltaX, int deltaY) {
      this.hoverValue = 0;
      switch(this.screen.selectedIndex) {
      case 0:
         if (this.tab0Active == 1 && scene == this.consignList) {
            this.hoverValue = deltaY;
         }
         break;
      case 1:
         if (this.tab1Active == 1 && scene == this.purchaseList) {
            this.hoverValue = deltaY;
         }
         break;
      default:
         break;
      }

      return 0;
   }

   /**
    * Picks the active tab's list and its paging offset; any other scene leaves list null, so the
    * paging check below cannot match.
    */
   @Override
   public final int getDefense(Element2 scene, short eventId) {
      GridWidget list = null;
      int listType;
      int offset;
      switch(this.screen.selectedIndex) {
      case 0:
         if (scene == this.consignList) {
            list = this.consignList;
            offset = this.sellCount;
            listType = 0;
            break;
         }

         listType = 0;
         offset = 0;
         break;
      case 1:
         if (scene == this.purchaseList) {
            list = this.purchaseList;
            offset = this.buyCount;
            listType = 1;
            break;
         }

         listType = 0;
         offset = 0;
         break;
      default:
         listType = 0;
         offset = 0;
         break;
      }

      // Dragging past either end of a list that has more rows loads the next page.
      if (scene == list && this.hoverValue < 0) {
         // scrollX equal to totalRowsHeight - viewHeight means the view is at the bottom, and 0
         // means the top; both ends ask for the same offset. hasLabel, set by requestPage and
         // cleared by onListPage, keeps a second request from going out while one is pending.
         if (list.scrollX == list.totalRowsHeight - list.viewHeight) {
            if (!list.hasLabel) {
               this.requestPage(offset, (byte)listType, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
            }
         } else if (list.scrollX == 0 && !list.hasLabel) {
            this.requestPage(offset, (byte)listType, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
         }
      }

      return 0;
   }

   @Override
   public final int getSpeed(Element2 scene, short eventId) {
      return 0;
   }

   @Override
   public final int getSlotValue(Panel resource, short eventId) {
      return 0;
   }

   @Override
   public final int getCritChance(Element2 scene, short eventId) {
      return 0;
   }

   /**
    * Type -31 delivers the layout bytes queued by update(). It builds the screen, finds widgets by
    * child id on the sell page and on the page before it, fills the bag grid, builds the category
    * tree, sets icons, shows the screen and requests the first page of each list.
    */
   @Override
   protected final void onEvent(int arg0, int arg1, int type, int arg3, Object data) {
      switch(type) {
      case -31:
         byte[] layout = (byte[])((CacheEntry)data).value;
         this.screen = (ScrollMenu)Engine.sceneLoader.load(layout, 0, (BattleCallback)this);
         Panel sellPage = (Panel)this.screen.topItems;
         this.bagList = (GridWidget)sellPage.findChild(10);
         this.consignList = (GridWidget)sellPage.findChild(11);
         this.buttons = new AnimSprite[3];

         for(int index = 0; index < 3; ++index) {
            this.buttons[index] = (AnimSprite)sellPage.findChild(index + 1);
         }

         this.labels = new TextBlock[4];

         for(int index = 0; index < 4; ++index) {
            this.labels[index] = (TextBlock)sellPage.findChild(index + 4);
         }

         this.priceField = (TextField)sellPage.findChild(8);
         this.quantityField = (TextField)sellPage.findChild(9);
         Item[] items = GameScene.mapRenderer.player.items;
         this.bagList.previousAnim = Engine.iconActive;
         this.bagList.addCells(Engine.cellTemplate, true);
         int itemIndex = 0;
         int scanIndex = 0;

         // Each cell takes the next item from scanIndex that is non-null and has locked == 0;
         // itemIndex caps the number of cells at items.length. With items [A locked, null, B], the
         // first cell gets B, and later cells get null because the scan is exhausted.
         for(int row = 0; row < this.bagList.rowCount && itemIndex < items.length; ++row) {
            for(int column = 0; column < this.bagList.columnsPerRow && itemIndex < items.length; ++itemIndex, ++column) {
               MenuItem cell = this.bagList.cells[row][column];

               Item item;
               for(item = null; scanIndex < items.length; ++scanIndex) {
                  item = items[scanIndex];
                  if (item != null && item.locked == 0) {
                     ++scanIndex;
                     break;
                  }
               }

               this.fillSlot(cell, item);
            }
         }

         Panel buyPage = (Panel)sellPage.prev;
         this.categoryList = (GridWidget)buyPage.findChild(20);
         this.purchaseList = (GridWidget)buyPage.findChild(21);
         this.categoryLabel = (TextBlock)buyPage.findChild(1);
         this.subCategoryLabel = (TextBlock)buyPage.findChild(2);
         this.categoryFilter = (ButtonCell)buyPage.findChild(3);
         this.categoryFilter.cell.selectCell((short)0, (short)0);
         this.subFilter = (ButtonCell)buyPage.findChild(4);
         this.subFilter.cell.selectCell((short)0, (short)0);
         this.levelFilter = (ButtonCell)buyPage.findChild(5);
         this.levelFilter.cell.selectCell((short)0, (short)0);
         GridWidget categories = this.categoryList;
         TileMap icon = (TileMap)ObjLoader.requestModel((short)20015).value;
         categories.addCellCount(categoryNames.length);
         categories.variableRowHeight = true;

         // One tree row per category: the row index is stored as the tag and sent later as the
         // category id. Each child gets its index as its tag, frame state 2 against the parent's
         // 0, and the shared icon model if it loaded.
         for(int row = 0; row < categories.rowCount; ++row) {
            MenuItem cell = categories.cells[row][0];
            cell.frameSprites = new TileMap[1];
            cell.frameTimes = new long[3];
            cell.frameImages = new CacheEntry[1];
            cell.frameSprites[0] = icon;
            if (icon != null) {
               cell.startFrameAnim(0, false);
            }

            cell.frameStates = new byte[1];
            cell.frameStates[0] = 0;
            cell.frameIndices = new byte[1];
            cell.frameIndices[0] = 0;
            cell.value = -1;
            cell.text = categoryNames[row];
            cell.textAlign = MarketWindow.nameCellHeights[Engine.sizeIndex];
            cell.tag = row;
            MenuItem[] children = cell.addChildren(subCategoryNames[row].length);

            for(int index = 0; index < children.length; ++index) {
               MenuItem child = children[index];
               child.textAlign = MarketWindow.priceCellHeights[Engine.sizeIndex];
               child.frameSprites = new TileMap[1];
               child.frameTimes = new long[3];
               child.frameImages = new CacheEntry[1];
               child.frameSprites[0] = icon;
               if (icon != null) {
                  child.startFrameAnim(0, false);
               }

               child.frameStates = new byte[1];
               child.frameStates[0] = 2;
               child.frameIndices = new byte[1];
               child.frameIndices[0] = 0;
               child.value = -1;
               child.text = subCategoryNames[row][index];
               child.tag = index;
            }
         }

         // Lists show a loading label until their first page arrives through onListPage.
         categories.layoutCells();
         this.consignList.setLabel("正在获取数据...");
         this.purchaseList.setLabel("正在获取数据...");
         this.screen.onEvent(0, 0, -5, 0, (Object)null);
         this.buttons[0].sheet = Engine.iconNormal;
         this.buttons[0].updateLayout(false);
         this.buttons[0].animIndex = 0;
         this.buttons[0].baseFrame = 0;
         this.buttons[1].sheet = Engine.iconLocked;
         this.buttons[1].updateLayout(false);
         this.buttons[1].animIndex = 0;
         this.buttons[1].baseFrame = 0;
         this.buttons[2].sheet = Engine.iconActive.copy();
         this.buttons[2].updateLayout(false);
         this.buttons[2].animIndex = 0;
         Engine.sceneLoader.activateSprite(this.screen, true);
         // Clearing the flag lets later update() calls refresh the existing screen instead of
         // queueing another load.
         this.loadStarted = false;
         this.sellHelper = new ForgePanel(this, "寄售");
         // Selects the first category row and its first child, so a later update() has a
         // selectedChild other than -1 and refreshes the buy list too.
         this.categoryList.selectCell((short)0, (short)0);
         this.categoryList.activeCells[0].selectFirst();
         this.requestPage(0, (byte)0, (byte)0, (byte)0, (byte)-1, (byte)-1, (byte)-1);
         this.requestPage(0, (byte)1, (byte)1, (byte)0, (byte)(this.subFilter.cell.activeRow - 1), (byte)(this.categoryFilter.cell.activeRow - 1), (byte)(this.levelFilter.cell.activeRow - 1));
         break;
      default:
         break;
      }

   }

   @Override
   public final byte checkHit(int arg0, int arg1, byte arg2) {
      return 0;
   }

   @Override
   public final int getLength(int arg0) {
      return 0;
   }

   /**
    * Synchronized so the load request is queued once. Later calls refill the bag grid the same way
    * onEvent does, bring the screen up, reload the sell list from offset 0 and reload the buy list
    * only when a sub-category is chosen.
    */
   @Override
   protected final byte update() {
      synchronized(this) {
         if (!this.loadStarted) {
            if (this.screen == null) {
               this.loadStarted = true;
               Engine.queueRequest(134, (byte)2, -31, this, (short)0, (byte)1, (byte)3);
            } else {
               Item[] items = GameScene.mapRenderer.player.items;
               int scanIndex = 0;
               int itemIndex = 0;

               for(int row = 0; row < this.bagList.rowCount && itemIndex < items.length; ++row) {
                  for(int column = 0; column < this.bagList.columnsPerRow && itemIndex < items.length; ++itemIndex, ++column) {
                     MenuItem cell = this.bagList.cells[row][column];

                     Item item;
                     for(item = null; scanIndex < items.length; ++scanIndex) {
                        item = items[scanIndex];
                        if (item != null && item.locked == 0) {
                           ++scanIndex;
                           break;
                        }
                     }

                     this.fillSlot(cell, item);
                  }
               }

               // A visible screen is only moved in the sprite list; a hidden one, such as after
               // event 50, is activated again, children included.
               if (this.screen.visible) {
                  Engine.sceneLoader.moveSpriteToList(this.screen);
               } else {
                  Element2.setActiveRecursive(this.screen, true);
                  Engine.sceneLoader.activateSprite(this.screen, true);
               }

               this.requestPage(0, (byte)0, (byte)0, (byte)0, (byte)-1, (byte)-1, (byte)-1);
               if (this.categoryList.activeCells[0].selectedChild != -1) {
                  this.requestPage(0, (byte)1, (byte)((Integer)this.categoryList.activeCells[0].tag).intValue(), (byte)this.categoryList.activeCells[0].selectedChild, (byte)(this.subFilter.cell.activeRow - 1), (byte)(this.categoryFilter.cell.activeRow - 1), (byte)(this.levelFilter.cell.activeRow - 1));
               }
            }
         }
      }

      return 0;
   }

   @Override
   protected final void reset() {
   }

   // Marks the target list as loading and asks the server for a page of listings.
   private void requestPage(int offset, byte listType, byte category, byte subCategory, byte subFilterIndex, byte categoryFilterIndex, byte levelFilterIndex) {
      // List type 0 is the sell list and 1 the buy list; setting hasLabel blocks getDefense from
      // asking for another page until onListPage clears it.
      switch(listType) {
      case 0:
         this.consignList.setLabel("正在获取数据...");
         this.consignList.hasLabel = true;
         break;
      case 1:
         this.purchaseList.setLabel("正在获取数据...");
         this.purchaseList.hasLabel = true;
         break;
      default:
         break;
      }

      GameScene.packetSender.sendPageRequest(offset, listType, category, subCategory, subFilterIndex, categoryFilterIndex, levelFilterIndex);
   }

   @Override
   public final boolean draw(Canvas canvas, Paint paint, int arg2) {
      return false;
   }

   /**
    * Bag cells reuse their frame arrays, and cached frame images are returned to ObjLoader.cache
    * first. frameStates[0] is 7 for an empty cell. For an item it is the item's state when usable,
    * or state + 8 when not, so state 2 becomes 10.
    */
   private void fillSlot(MenuItem cell, Item item) {
      // frameTimers is null only before a cell is first filled; that path allocates three layers:
      // 0 for the background, 1 for the item icon and 2 for the lock overlay. Later fills reuse
      // the arrays and return cached frame images before the reset.
      if (cell.frameTimers != null) {
         for(int index = 0; index < 3; ++index) {
            if (cell.frameImages[index] != null) {
               ObjLoader.cache.recycle(cell.frameImages[index]);
               cell.frameImages[index] = null;
            }
         }

         cell.frameSprites[0] = Engine.iconNormal;
         cell.startFrameAnim(0, false);
         cell.frameSprites[2] = Engine.iconLocked;
         cell.frameStates[0] = 7;
         cell.frameStates[1] = 0;
         cell.frameStates[2] = 0;
         cell.frameSprites[1] = null;
         cell.frameIndices[0] = 0;
         cell.frameIndices[2] = 0;
         cell.frameIndices[1] = 0;
         cell.value = -1;
      } else {
         cell.frameTimers = new short[3];
         cell.frameSprites = new TileMap[3];
         cell.frameTimes = new long[3];
         cell.frameImages = new CacheEntry[3];
         cell.frameSprites[0] = Engine.iconNormal;
         cell.startFrameAnim(0, false);
         cell.frameSprites[2] = Engine.iconLocked;
         cell.frameStates = new byte[3];
         cell.frameStates[0] = 7;
         cell.frameIndices = new byte[3];
         cell.frameIndices[0] = 0;
         cell.frameIndices[2] = 0;
         cell.frameIndices[1] = 0;
         cell.sprite = this.bagList.previousAnim;
         cell.value = -1;
      }

      // The tag is what taps (event 10) and onItemUpdate read, so an empty cell keeps whatever tag
      // it had unless the caller clears it.
      if (item != null) {
         cell.tag = item;
         // Items the player cannot use are drawn with the dimmed frame set.
         if (item.kind != 0 && item.level <= GameScene.mapRenderer.player.level && (item.jobReq == -1 || item.jobReq == GameScene.mapRenderer.jobClass) && (item.genderReq == 0 || item.genderReq == GameScene.mapRenderer.gender)) {
            cell.frameStates[0] = item.quality;
         } else {
            cell.frameStates[0] = (byte)(item.quality + 8);
         }

         // The icon is taken from the bag panel by slot, the same mapping updateDetails uses, and
         // animates only when present.
         cell.frameSprites[1] = this.theme.gameMap.cells[item.slot / this.theme.gameMap.columnsPerRow][item.slot % this.theme.gameMap.columnsPerRow].frameSprites[1];
         if (cell.frameSprites[1] != null) {
            cell.startFrameAnim(1, false);
         }

         if (item.locked > 0) {
            cell.frameStates[2] = 1;
         }

         // A count is shown only for stacks; a single item keeps value -1 from the reset above.
         if (item.count > 1) {
            cell.setValue(item.count);
         }
      } else {
         cell.frameStates[2] = 0;
      }

   }

   @Override
   public final void release() {
   }

   /**
    * Reply to a purchase: listing id at byte 4, remaining quantity at 8, success flag at 10. On
    * success the matching buy row shows the new quantity, or is removed when nothing is left;
    * buyCount drops only while more pages exist, so the next page offset stays aligned. No
    * matching row means nothing changes.
    */
   public final void onSellNotice(byte[] data) {
      if (this.screen != null && this.screen.visible) {
         int listingId = GameConnection.readInt(data, 4);
         short remaining = GameConnection.readShort(data, 8);
         if (data[10] != 0) {
            short rows = this.purchaseList.rowCount;

            for(int row = 0; row < rows; ++row) {
               if (((Integer)this.purchaseList.cells[row][0].tag).intValue() == listingId) {
                  if (remaining <= 0) {
                     this.purchaseList.removeRow(row);
                     if (this.tab1Active == 1) {
                        --this.buyCount;
                     }

                     return;
                  }

                  this.purchaseList.cells[row][3].text = String.valueOf(remaining);
                  return;
               }
            }

            return;
         }

         Player.showMessage("购买失败，可能其他人已经先买了", 0);
      }
   }

   /**
    * Reply to a delist: listing id at byte 4, success flag at 8. The first matching sell row is
    * removed; sellCount drops by one even when no row matched, but never below 0.
    */
   public final void onDelistNotice(byte[] data) {
      if (this.screen != null && this.screen.visible) {
         int listingId = GameConnection.readInt(data, 4);
         if (data[8] != 0) {
            short rows = this.consignList.rowCount;
            int row = 0;

            while(row < rows) {
               if (((Integer)this.consignList.cells[row][0].tag).intValue() != listingId) {
                  ++row;
                  continue;
               }

               this.consignList.removeRow(row);
               break;
            }

            if (this.sellCount > 0) {
               --this.sellCount;
            }

            Player.showMessage("物品已经成功下架", 0);
            return;
         }

         Player.showMessage("抱歉！下架失败!", 0);
      }
   }

   /**
    * Fills a list from a page reply: start offset at byte 4, list type at 8, hasMore at 9, row
    * count at 10, with records starting 8 bytes past offset. Integer.MIN_VALUE as start marks one
    * pushed listing, any other negative start is the new count written as -start, and a
    * non-negative start is the running offset.
    */
   public final void onListPage(byte[] data, int offset) {
      if (this.screen != null && this.screen.visible) {
         int start = GameConnection.readInt(data, 4);
         byte listType = data[8];
         byte hasMore = data[9];
         short count = GameConnection.readShort(data, 10);
         int pos = offset + 4 + 1 + 1 + 2;
         GridWidget list;
         switch(listType) {
         case 0:
            list = this.consignList;
            if (start == Integer.MIN_VALUE) {
               ++this.sellCount;
               break;
            }

            if (start < 0) {
               this.sellCount = -start;
               this.tab0Active = hasMore;
               break;
            }

            this.tab0Active = hasMore;
            this.sellCount = start;
            break;
         case 1:
            // On the buy list a negative start means a fresh result set: -20 sets buyCount to 20
            // and clears the old rows; the sell list only takes the count.
            if (start < 0) {
               this.buyCount = -start;
               start = 0;
               this.purchaseList.clearCells();
            } else {
               this.buyCount = start;
            }

            this.tab1Active = hasMore;
            list = this.purchaseList;
            break;
         default:
            return;
         }

         list.hasLabel = false;
         // An empty page clears the list and keeps a label in place, so getDefense will not page
         // from it.
         if (count == 0) {
            list.clearCells();
            list.setLabel("没有符合条件的数据");
            list.hasLabel = true;
         } else {
            // Centers the small font icon vertically: a cell size of 30 with a font height of 16
            // gives an offset of 7.
            byte iconOffset = (byte)((list.cellSize - Engine.smallFont.height) / 2);
            if (start == Integer.MIN_VALUE) {
               // A single new listing comes in a fixed layout and fills the first row.
               list.appendRow();
               int listingId = GameConnection.readInt(data, 12);
               int sellerId = GameConnection.readInt(data, 16);
               int price = GameConnection.readInt(data, 20);
               int minutesLeft = GameConnection.readInt(data, 24);
               short quantity = GameConnection.readShort(data, 28);
               short level = GameConnection.readShort(data, 30);
               byte quality = data[32];
               byte classIndex = data[33];
               byte category = data[34];
               String itemName = GameConnection.readUnicodeString(data, 36);
               // The seller name follows the item name at 36 plus 2 bytes per character plus 2, so
               // a 4-character name puts it at 46.
               String sellerName = GameConnection.readUnicodeString(data, itemName.length() * 2 + 2 + 36);
               sellerName.length();
               MenuItem actionCell = list.cells[0][0];
               actionCell.text = "下   架";
               actionCell.tag = listingId;
               actionCell.inactiveColor = -16728064;
               actionCell.underlined = true;
               MenuItem nameCell = list.cells[0][1];
               nameCell.text = itemName;
               nameCell.inactiveColor = GameConstants.colorPalette[quality];
               nameCell.underlined = true;
               MenuItem priceCell = list.cells[0][2];
               priceCell.text = String.valueOf(price);
               priceCell.inactiveColor = -16384;
               priceCell.frameSprites = new TileMap[1];
               priceCell.frameStates = new byte[1];
               priceCell.frameStates[0] = 0;
               priceCell.frameIndices = new byte[1];
               priceCell.frameIndices[0] = 0;
               priceCell.frameSprites[0] = Engine.smallFont;
               priceCell.spriteOffsetY = iconOffset;
               priceCell.textAlign = (byte)(Engine.smallFont.width + 2);
               MenuItem quantityCell = list.cells[0][3];
               quantityCell.text = String.valueOf(quantity);
               quantityCell.inactiveColor = GameConstants.colorPalette[quality];
               MenuItem categoryCell = list.cells[0][4];
               categoryCell.text = categoryNames[category];
               categoryCell.inactiveColor = GameConstants.colorPalette[quality];
               MenuItem qualityCell = list.cells[0][5];
               qualityCell.text = MarketWindow.qualityNames[quality];
               qualityCell.inactiveColor = GameConstants.colorPalette[quality];
               MenuItem levelCell = list.cells[0][6];
               levelCell.text = String.valueOf(level);
               levelCell.inactiveColor = GameConstants.colorPalette[quality];
               MenuItem classCell = list.cells[0][7];
               classCell.text = classNames[classIndex + 1];
               classCell.inactiveColor = GameConstants.colorPalette[quality];
               MenuItem sellerCell = list.cells[0][8];
               sellerCell.text = sellerName;
               sellerCell.inactiveColor = GameConstants.colorPalette[quality];
               sellerCell.tag = sellerId;
               MenuItem timeCell = list.cells[0][9];
               // Minutes left shown as hours and minutes: 125 gives 2 and 5.
               timeCell.text = minutesLeft / 60 + "时" + minutesLeft % 60 + "'";
               timeCell.inactiveColor = GameConstants.colorPalette[quality];
            } else {
               // New rows are appended after the existing ones, and each record is read at pos:
               // four ints, two shorts and four single bytes, 24 bytes in all, then two strings,
               // each advancing pos by 2 bytes per character plus 2.
               int row = list.rowCount;
               list.addCellCount(count);

               for(; row < list.rowCount; ++row) {
                  int listingId = GameConnection.readInt(data, pos);
                  pos += 4;
                  int sellerId = GameConnection.readInt(data, pos);
                  pos += 4;
                  int price = GameConnection.readInt(data, pos);
                  pos += 4;
                  int minutesLeft = GameConnection.readInt(data, pos);
                  pos += 4;
                  short quantity = GameConnection.readShort(data, pos);
                  pos += 2;
                  short level = GameConnection.readShort(data, pos);
                  pos += 2;
                  byte quality = data[pos++];
                  byte classIndex = data[pos++];
                  byte category = data[pos++];
                  // One byte after the category is skipped.
                  ++pos;
                  String itemName = GameConnection.readUnicodeString(data, pos);
                  pos += itemName.length() * 2 + 2;
                  String sellerName = GameConnection.readUnicodeString(data, pos);
                  pos += sellerName.length() * 2 + 2;
                  MenuItem actionCell = list.cells[row][0];
                  // Column 0 holds the action and the listing id used by events 1, 11 and 21 and
                  // by the sell and delist notices.
                  if (listType == 0) {
                     actionCell.text = "下   架";
                  } else {
                     actionCell.text = "购   买";
                  }

                  actionCell.tag = listingId;
                  actionCell.inactiveColor = -16728064;
                  actionCell.underlined = true;
                  MenuItem nameCell = list.cells[row][1];
                  nameCell.text = itemName;
                  nameCell.inactiveColor = GameConstants.colorPalette[quality];
                  nameCell.underlined = true;
                  MenuItem priceCell = list.cells[row][2];
                  priceCell.text = String.valueOf(price);
                  priceCell.inactiveColor = -16384;
                  priceCell.frameSprites = new TileMap[1];
                  priceCell.frameStates = new byte[1];
                  priceCell.frameStates[0] = 0;
                  priceCell.frameIndices = new byte[1];
                  priceCell.frameIndices[0] = 0;
                  priceCell.frameSprites[0] = Engine.smallFont;
                  priceCell.spriteOffsetY = iconOffset;
                  priceCell.textAlign = (byte)(Engine.smallFont.width + 2);
                  MenuItem quantityCell = list.cells[row][3];
                  quantityCell.text = String.valueOf(quantity);
                  quantityCell.inactiveColor = GameConstants.colorPalette[quality];
                  MenuItem categoryCell = list.cells[row][4];
                  categoryCell.text = categoryNames[category];
                  categoryCell.inactiveColor = GameConstants.colorPalette[quality];
                  MenuItem qualityCell = list.cells[row][5];
                  qualityCell.text = MarketWindow.qualityNames[quality];
                  qualityCell.inactiveColor = GameConstants.colorPalette[quality];
                  MenuItem levelCell = list.cells[row][6];
                  levelCell.text = String.valueOf(level);
                  levelCell.inactiveColor = GameConstants.colorPalette[quality];
                  MenuItem classCell = list.cells[row][7];
                  // Same class mapping as the pushed listing: byte -1 maps to entry 0.
                  classCell.text = classNames[classIndex + 1];
                  classCell.inactiveColor = GameConstants.colorPalette[quality];
                  MenuItem sellerCell = list.cells[row][8];
                  sellerCell.text = sellerName;
                  sellerCell.inactiveColor = GameConstants.colorPalette[quality];
                  sellerCell.tag = sellerId;
                  MenuItem timeCell = list.cells[row][9];
                  timeCell.text = minutesLeft / 60 + "时" + minutesLeft % 60 + "'";
                  timeCell.inactiveColor = GameConstants.colorPalette[quality];
               }
            }
         }
      }
   }

   /**
    * Count change for a bag slot: new count at byte 6, slot at byte 8. The first bag cell holding
    * that slot's item gets the count written into its Item; 0 empties the cell, above 1 shows the
    * number, and exactly 1 hides it. If the detail area shows the same item it is refreshed, or
    * cleared when the count reaches 0.
    */
   public final void onItemUpdate(byte[] data) {
      if (this.screen != null && this.screen.visible) {
         short count = GameConnection.readShort(data, 6);
         byte slot = data[8];
         int itemCount = GameScene.mapRenderer.player.items.length;
         int index = 0;

         for(int row = 0; row < this.bagList.rowCount; ++row) {
            // The walk stops at items.length cells, matching how many cells the fill loops use.
            for(int column = 0; column < this.bagList.columnsPerRow && index < itemCount; ++index, ++column) {
               MenuItem cell = this.bagList.cells[row][column];
               if (cell.tag != null && ((Item)cell.tag).slot == slot) {
                  ((Item)cell.tag).count = count;
                  if (count == 0) {
                     this.fillSlot(cell, (Item)null);
                     cell.tag = null;
                  } else if (count > 1) {
                     cell.setValue(count);
                  } else {
                     cell.value = -1;
                  }

                  if (this.buttons[1].tag != null && ((Item)this.buttons[1].tag).slot == slot) {
                     if (count == 0) {
                        this.clearDetails();
                        return;
                     }

                     this.updateDetails();
                  }

                  return;
               }
            }
         }

      }
   }
}
