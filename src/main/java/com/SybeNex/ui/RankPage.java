/*
 * Shows a four-slot ranking screen: a singleton loads its layout scene once, finds four grid
 * tables and five sub-tabs in it, and fills the tables from server packets. Requests go out
 * through requestPage with a slot or sub-tab index. Replies come back through applyPageData, which
 * stores a slot's column layout and replaces its rows, or through applyPageUpdate, which reuses
 * that layout to append rows. Reply types 1 to 3 fill slots 0 to 2, and every larger type fills
 * slot 3, whose content depends on the selected sub-tab. The BattleCallback hooks serve as UI
 * events: slot switches, sub-tab clicks, row clicks, and a drag to the bottom of a table, which
 * requests the next page with the trailing bytes kept from the last reply.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class RankPage extends Element implements BattleCallback{
	/**
	 * Created by the first open and reused by every later open; getSlotValue clears its scene
	 * references but keeps the instance.
	 */
	public static RankPage instance;
	/**
	 * Root panel parsed from the loaded scene. It is null until the -31 event arrives and null
	 * again after getSlotValue, so the next update requests the scene anew.
	 */
	Panel host;
	/**
	 * Child 1 of host; its selectedIndex chooses which of the four slots every hook works on.
	 */
	ScrollMenu scene;
	/**
	 * Per slot, the bytes left after the last parsed row of a reply. They are sent back as request
	 * parameters when the next page is needed, and are null when a reply had none.
	 */
	byte[][] extras;
	/**
	 * Per slot, how each entry's raw value is read from a reply (string, byte, short, int, long or
	 * six-byte time); only applyPageData fills this.
	 */
	byte[][] columnTypes;
	/**
	 * Per slot, how each read value is shown. An entry with flag 0x34 stores a row id instead of
	 * filling a column, so fewer columns can be shown than there are entries.
	 */
	byte[][] columnFlags;
	byte[] columnCounts;
	/**
	 * The five sub-tabs of slot 3; frameSequence[0] is 1 on the selected tab and 0 on the others.
	 */
	FrameSprite[] tabs;
	/**
	 * One table per slot, in the order of item ids 10, 20, 30 and 40.
	 */
	GridWidget[] tables;
	/**
	 * Per slot, a header byte from the last reply; only the value 1 lets a drag to the bottom load
	 * another page.
	 */
	byte[] flags;
	/**
	 * Display column of the last cell shown with flag 0x45 or 0x37.
	 */
	byte selectedColumn;
	/**
	 * Short read from offset 10 of the last applyPageData packet.
	 */
	short pageId;
	/**
	 * Drag position that getDamageRange recorded for the current table, or 0; getDefense pages
	 * only when it is negative.
	 */
	int dragOffset;
	/**
	 * True from the scene request until its -31 event, so update calls made in between send no
	 * second request.
	 */
	boolean loading;
	
	//排行页面更新
	public static void open(){
		// Only the first call creates the instance. Every call then runs update, which either
		// loads the scene or shows the one already parsed.
		if(instance == null){
			instance = new RankPage();
			instance.loading = false;
			instance.selectedColumn = 0;
		}
		instance.update();
	}

	@Override
	protected final byte update() {
		// The cached column layouts and extras of all four slots are created only when none are held.
		if (flags == null) {
			flags = new byte[4];
			extras = new byte[4][];
			columnTypes = new byte[4][];
			columnFlags = new byte[4][];
			columnCounts = new byte[4];
		}
		// The loading check and set happen under the instance lock, so two update calls cannot
		// both request the scene.
		synchronized (this) {
			// 加载页面
			if (!loading){
				if (host == null) {
					loading = true;
					// The -31 passed here matches the event case that onEvent handles, where the
					// scene bytes arrive as a CacheEntry.
					Engine.requestScene(145
							, (byte)2
							, -31
							, this
							, (short)0
							, (byte)1
							, (byte)3);
				} else
					Engine.sceneLoader.moveSpriteToList(host);
			}
		}
		return 0;
	}

	@Override
	protected final void reset() {
	}

	@Override
	protected final void onEvent(int x, int y, int event, int type, Object data) {
		switch (event) {
			// Parses the loaded scene, keeps its tables and sub-tabs, activates the panel and asks
			// for slot 0 with four zero parameter bytes.
			case -31:
				ObjLoader.cache.releasePending((CacheEntry) data);
				
				host = Engine.sceneLoader
						.parseSprite((byte[]) ((CacheEntry) data).value
								, 0
								, this);
				scene = (ScrollMenu) host.getChild(1);
				loading = false;
				
				tables = new GridWidget[4];
				tabs = new FrameSprite[5];
				//id为10 20 30 40 110~114
				ScrollContainer menu = (ScrollContainer) scene.topItems;
				tables[0] = (GridWidget) menu.findItemById(10);
				menu = (ScrollContainer) menu.prev;
				tables[1] = (GridWidget) menu.findItemById(20);
				menu = (ScrollContainer) menu.prev;
				tables[2] = (GridWidget) menu.findItemById(30);
				menu = (ScrollContainer) menu.prev;
				tables[3] = (GridWidget) menu.findItemById(40);
				// The sub-tabs are looked up in the container that holds table 40, with ids 110 to
				// 114 in order.
				for(int i = 0; i < tabs.length; i ++)
					tabs[i] = (FrameSprite) menu.findItemById(i + 110);
				
				host.onEvent(0, 0, -5, 0, null);
				
				Engine.sceneLoader
					.activateSprite(host
							, true);
				
				//加载第一个排行
				requestPage(0, new byte[4]);
				break;
		}
	}

	@Override
	public final byte checkHit(int x, int y, byte flag) {
		return 0;
	}

	@Override
	public final int getLength(int index) {
		return 0;
	}

	@Override
	public final int getTeamId(Element2 animator) {
		return 0;
	}

	@Override
	public final int getHitChance(Element2 target, short action) {
		return 0;
	}

	@Override
	public final int getDamageRange(Element2 target, short action, int delta, int pos) {
		// This is cleared on every call, so a call for another target, or for a slot whose flag is
		// not 1, also cancels a drag recorded earlier.
		dragOffset = 0;
		// The next-page drag is only tracked while this slot's header flag is 1; otherwise
		// dragOffset stays 0 and getDefense never pages.
		if(flags[scene.selectedIndex] == 1){
			if(target == tables[scene.selectedIndex]){
				dragOffset = pos;
			}
		}
		return 0;
	}

	@Override
	public final int getDefense(Element2 target, short stat) {
		// Reads the dragOffset left by the latest getDamageRange call, so that call must come
		// first for paging to happen.
		if(tables[scene.selectedIndex] == target){
			GridWidget list = tables[scene.selectedIndex];
			if(dragOffset < 0){
				// True only when the table is scrolled exactly to its end; for example, rows 600
				// high in a view 200 high need scrollY 400.
				if(list.scrollY == list.totalRowsHeight - list.viewHeight){
					// The apply methods clear hasLabel, so a request is skipped while a label is
					// still shown. For slot 3 this check is the only guard, because requestPage
					// does not check the tag there.
					int pageFlag = currentPageIndex();
					//滚到底部时加载下一页
					if(!list.hasLabel)
						requestPage(pageFlag, extras[scene.selectedIndex]);
				}
			}
		}
		return 0;
	}

	@Override
	public final int getStatValue(Element2 target, short action) {
		// Action ids are item ids: 110 to 114 are the sub-tabs, 100 closes the panel, and 10 to 40
		// are clicks in the matching table.
		switch(action){
			// A sub-tab acts only when it is not already selected. It unmarks all five tabs, marks
			// itself and asks for index 3 plus its position (110 gives 3, 114 gives 7) with no
			// parameters.
			case 110:
				if(tabs[0].frameSequence[0] == 0){
					for(int i = 0; i < tabs.length; i ++)
						tabs[i].frameSequence[0] = 0;
					tabs[0].frameSequence[0] = 1;
					requestPage(3, new byte[0]);
				}
				break;
				
			case 111:
				if(tabs[1].frameSequence[0] == 0){
					for(int i = 0; i < tabs.length; i ++)
						tabs[i].frameSequence[0] = 0;
					tabs[1].frameSequence[0] = 1;
					requestPage(4, new byte[0]);
				}
				break;
				
			case 112:
				if(tabs[2].frameSequence[0] == 0){
					for(int i = 0; i < tabs.length; i ++)
						tabs[i].frameSequence[0] = 0;
					tabs[2].frameSequence[0] = 1;
					requestPage(5, new byte[0]);
				}
				break;
				
			case 113:
				if(tabs[3].frameSequence[0] == 0){
					for(int i = 0; i < tabs.length; i ++)
						tabs[i].frameSequence[0] = 0;
					tabs[3].frameSequence[0] = 1;
					requestPage(6, new byte[0]);
				}
				break;
				
			case 114:
				if(tabs[4].frameSequence[0] == 0){
					for(int i = 0; i < tabs.length; i ++)
						tabs[i].frameSequence[0] = 0;
					tabs[4].frameSequence[0] = 1;
					requestPage(7, new byte[0]);
				}
				break;
			case 100:
				host.release();
				break;
			// In tables 10, 30 and 40, a click in the second column sends packet 117 with the
			// current page index and the row id stored by a 0x34 flag.
			case 10:
			case 30:
			case 40:
				if(target.type == -59){
					GridWidget list = (GridWidget) target;
					if(list.activeColumn == 1){
						// Byte 0 holds the page index and bytes 1 to 4 the row id; for example,
						// page 2 and id 1000 give five bytes starting with 2.
						byte[] buf = new byte[5];
						//页码
						buf[0] = (byte) currentPageIndex();
						//id
						GameConnection.writeInt((Integer) list.cells[list.activeRow][0].tag, buf, 1);
						GameScene.packetSender
							.sendPacketWithBody((short) 0
								, (short) 117//117
								, (byte) 1
								, buf);
					}
				}
				break;
			case 20:
				if(target.type == -59){
					GridWidget list = (GridWidget) target;
					if(list.activeColumn == 1){
						// Table 20 sends no packet; its row id opens that role's character sheet.
						GameScene.mapRenderer.sideMenu.selectedId = (Integer) list.cells[list.activeRow][0].tag;
						GameScene.mapRenderer.sideMenu.update();
					}
				}
				break;
		}
		return 0;
	}

	// 若已加载过排行  直接显示 否则请求数据
	@Override
	public final int getCritChance(Element2 s, short action) {
		//显示排行榜
		switch(scene.selectedIndex){
			// Runs when the slot changes. A slot is requested only if it has no request pending
			// (tag null) and no rows, so switching back shows the earlier results.
			case 0:
			case 1:
			case 2:
				if(tables[scene.selectedIndex].tag == null && tables[scene.selectedIndex].rowCount == 0)
					requestPage(scene.selectedIndex, new byte[4]);
				break;
			case 3:
				if(tables[scene.selectedIndex].tag == null && tables[scene.selectedIndex].rowCount == 0)
					requestPage(currentPageIndex(), new byte[4]);
		}
		return 0;
	}

	/**
	 * Gives the request index for the current slot: 0 to 2 for the first three slots, and 3 to 7
	 * for slot 3 by the marked sub-tab, so the third tab gives 5. With no tab marked, or an index
	 * outside 0 to 3, it returns 0.
	 */
	private int currentPageIndex(){
		int pageFlag = 0;
		switch(scene.selectedIndex){
			case 0:
			case 1:
			case 2:
				pageFlag = scene.selectedIndex;
				break;
				
			case 3:
				//第4页按选中的分页签取3~7
				for(int i = 0; i < tabs.length; i++){
					if(tabs[i].frameSequence[0] == 1){
						pageFlag = i + 3;
						break;
					}
				}
				break;
		}
		return pageFlag;
	}
	
	@Override
	public final int getSlotValue(Panel loader, short action) {
		// Clears the scene, the tables and every per-slot cache, so the next update reallocates
		// the caches and requests the scene again.
		host = null;
		tables = null;
		tabs = null;
		scene = null;
		flags = null;
		extras = null;
		
		columnTypes = null;
		columnFlags = null;
		columnCounts = null;
		return 0;
	}

	@Override
	public final int getSpeed(Element2 target, short action) {
		return 0;
	}

	//更新排行榜
	public final void applyPageUpdate(byte[] buf){
		// Appends rows using the layout stored by applyPageData. The header holds the type int at
		// 8, the slot flag at 13 and the row count short at 14, and the rows start at 16.
		int type = GameConnection.readInt(buf, 8);
		if (type < 1)
			return;
		// Types 1 to 3 go to slots 0 to 2 and any larger type to slot 3, so type 6 gives slot 3;
		// each per-slot array below repeats this clamp.
		int pageIndex = type - 1 > 3? 3: type - 1;
		GridWidget table = tables[pageIndex];
		flags[type - 1 > 3? 3: type - 1] = buf[13];
		short beginRow = GameConnection.readShort(buf, 14);
		// Without a stored layout the rows cannot be decoded, so the reply is dropped, although
		// the slot flag above has already been kept.
		if (beginRow < 0 || columnTypes[pageIndex] == null || columnFlags[pageIndex] == null)
			return;
		
		// Old rows stay and new ones are written from index oRows, so ranks and colour bands
		// continue; with 20 old rows, the first new row is rank 21.
		short oRows = table.rowCount;
		table.addCellCount(beginRow);
		
		// 列数
		byte numColumns = columnCounts[type - 1 > 3? 3: type - 1];
		
		// 数据定义
		MenuItem[][] cells = table.cells;
		
		// 字段类型和格式
		byte[] cellTypes =  columnTypes[type - 1 > 3? 3: type - 1];
		byte[] cellFlags = columnFlags[type - 1 > 3? 3: type - 1];
		
		// 类型标识
		String typeFlag = type < 4? "名": "件";
		int offset = 16;
		for (int r = 0; r < beginRow; r++) {
			int c = 0;
			for (int i = 0; i < numColumns; i++) {
				long v = 0;
				String text = "";
				// The type decides how many bytes the value takes; an unknown type reads nothing
				// and leaves text empty and v at 0.
				switch (cellTypes[i]) {
					// 读取字符串
				case 0x30:
					text = GameConnection.readUnicodeString(buf
							, offset);
					// A string takes two bytes per character plus two more, so a 3-character name
					// moves offset by 8.
					offset += text.length() * 2 + 2;
					break;
					// 读取byte,short,int,long
				case 0x31:
					v = buf[offset++];
					text = String.valueOf(v);
					break;
				case 0x32:
					v = GameConnection.readShort(buf
							, offset);
					offset += 2;
					text = String.valueOf(v);
					break;
				case 0x34:
					v = GameConnection.readInt(buf
							, offset);
					offset += 4;
					text = String.valueOf(v);
					break;
				case 0x38:
					v = GameConnection.readLong(buf
							, offset);
					text = String.valueOf(v);
					offset += 8;
					break;
					// 读取时间
				case 'T':
					text = buf[offset++] + "-";
					if (buf[offset] < 10)
						text += "0"
								+ buf[offset++];
					else
						text += buf[offset++];
					text += "-";
					if (buf[offset] < 10)
						text += "0"
								+ buf[offset++];
					else
						text += buf[offset++];
					text += " ";
					if (buf[offset] < 10)
						text += "0"
								+ buf[offset++];
					else
						text += buf[offset++];
					text += ":";
					if (buf[offset] < 10)
						text += "0"
								+ buf[offset++];
					else
						text += buf[offset++];
					text += ":";
					if (buf[offset] < 10)
						text += "0"
								+ buf[offset++];
					else
						text += buf[offset++];
					break;
				}
				// 第二列加下划线并按名次着色
				if (c == 1) {
					cells[r + oRows][c].underlined = true;
					text = text.trim();
					//每10名一种颜色
					switch ((r + oRows) / 10) {
					case 0:
						cells[r + oRows][1].inactiveColor = cells[r
								+ oRows][1].activeColor = GameConstants.colorPalette[5];
						break;
					case 1:
						cells[r + oRows][1].inactiveColor = cells[r
								+ oRows][1].activeColor = GameConstants.colorPalette[4];
						break;
					case 2:
						cells[r + oRows][1].inactiveColor = cells[r
								+ oRows][1].activeColor = GameConstants.colorPalette[3];
						break;
					case 3:
						cells[r + oRows][1].inactiveColor = cells[r
								+ oRows][1].activeColor = GameConstants.colorPalette[2];
						break;
					default:
						cells[r + oRows][1].inactiveColor = cells[r
								+ oRows][1].activeColor = GameConstants.colorPalette[1];
					}
				}
				// An unknown flag writes nothing and does not advance c.
				switch (cellFlags[i]) {
					// 直接显示
				case 0x30:
					cells[r + oRows][c++].text = text;
					break;
				//文本带颜色 前景色
				case 0x43:
					// A leading digit from 0 to 6 picks a palette colour and is cut off, so "2Lee"
					// shows Lee in palette 2; any other first character keeps the current colour.
					byte cl = (byte) (text.charAt(0) - 0x30);
					
					cells[r + oRows][c].text = text.substring(1);
					if(cl >= 0 && cl < 7){
						cells[r + oRows][c].activeColor 
							= cells[r + oRows][c].inactiveColor
								= GameConstants.colorPalette[cl];
					}
					c++;
					break;
				case 0x44:
					// The first six characters form an RGB hex code made opaque, so "00FF00Ann"
					// shows Ann in 0xFF00FF00.
					cells[r + oRows][c].text = text.substring(6);
					//显示颜色
					v = 0xff000000 | Integer.parseInt(text.substring(0, 6), 16);
					cells[r + oRows][c].inactiveColor 
						= cells[r + oRows][c].activeColor
							= (int)v;
					c ++;
					break;
				case 0x45:
					selectedColumn = (byte) c;
					//显示颜色
					cells[r + oRows][c].underlined = true;
					cells[r + oRows][c].text = text.substring(6);
					v = 0xff000000 | Integer.parseInt(text.substring(0, 6), 16);
					cells[r + oRows][c].inactiveColor 
						= cells[r + oRows][c].activeColor
							= (int)v;
					c ++;
					break;
				case 0x37:
					selectedColumn = (byte) c;
					cells[r + oRows][c].underlined = true;
					cells[r + oRows][c++].text = text;
					break;
				// 行id，不占列
				case 0x34:
					// The text must be numeric. The id is kept on column 0 for the row-click
					// handlers in getStatValue.
					cells[r + oRows][0].tag = Integer.parseInt(text);
					break;
				case 'T':
					cells[r + oRows][c++].text = text;
					break;
				// 名次
				case 'N':
					cells[r + oRows][c++].text = (r + oRows + 1) + "";
					break;
				case 0x36:
					cells[r + oRows][c++].text = "第" + (r + oRows + 1)
							+ typeFlag;
					break;
				case 0x35:
					// Looks up an item name by the numeric value; a value out of range gives empty
					// text.
					cells[r + oRows][c++].text = (v >= 0 && v < Player.itemNames.length)
							? Player.itemNames[(int) v] : "";
					break;
				case 0x31:
					// The value is kept as a one-element frameDelays array rather than as text.
					cells[r + oRows][c].frameDelays = new short[1];
					cells[r + oRows][c++].frameDelays[0] = (short) v;
					break;
				}
			}
		}
		// If no bytes follow the last row, the slot's saved parameters are cleared, which leaves
		// nothing for a next-page request.
		int remaining = buf.length - offset;
		// 保存附加信息，翻页时必要的参数
		if (remaining > 0) {
			extras[type - 1 > 3? 3: type - 1] = new byte[remaining];
			System.arraycopy(buf
					, offset
					, extras[type - 1 > 3? 3: type - 1], 0, remaining);
		} else
			extras[type - 1 > 3? 3: type - 1] = null;
		
		//显示
		table.tag = null;
		table.layoutCells();
		table.hasLabel = false;
		table.onEvent(0
				, -table.cellSize
				, -11
				, 0
				, null);
	}
	
	// 新页面数据
	public final void applyPageData(byte[] buf) {
		// Replaces a slot's rows and stores its layout. The header holds a short at 10, the type
		// int at 12, the column count at 26 and the slot flag at 27, followed by the column types
		// and flags, a row count and the rows.
		pageId = GameConnection.readShort(buf
				, 10);
		
		int type = GameConnection.readInt(buf
				, 12);
		if (type < 1)
			return;
		// 列数
		byte numColumns = buf[26];
		// Covers the header, both column arrays and the row count; 5 columns need 40 bytes, with
		// types at 28-32, flags at 33-37 and the count at 38-39.
		if (numColumns < 0 || buf.length < 30 + numColumns * 2)
			return;
		
		flags[type - 1 > 3? 3: type - 1] = buf[27];
		// 分配存储空间
		byte[] cellTypes = new byte[numColumns];
		byte[] cellFlags = new byte[numColumns];
		
		// The layout is stored before the row count is checked, so later appends for this slot
		// still decode even if this reply has a negative count.
		columnTypes[type - 1 > 3? 3: type - 1] = cellTypes;
		columnFlags[type - 1 > 3? 3: type - 1] = cellFlags;
		columnCounts[type - 1 > 3? 3: type - 1] = numColumns;
		// 读取字段类型
		System.arraycopy(buf
				, 28, cellTypes, 0, numColumns);
		// 字段显示类型
		System.arraycopy(buf
				, 28 + numColumns, cellFlags
				, 0, numColumns);
		// 读取行数
		int offset = 28 + numColumns * 2;
		int beginRow = GameConnection.readShort(buf
				, offset);
		if (beginRow < 0)
			return;
		offset += 2;
		// 读取单元格数组
		GridWidget table = tables[type - 1 > 3? 3: type - 1];
		
		// Old rows are cleared first, so ranks and colour bands here start from row 0.
		if (table.rowCount > 0)
			table.clearCells();
		
		table.addCellCount(beginRow);
		// 添加数据
		MenuItem[][] cells = table.cells;
		long v;
		// 类型标识
		String typeFlag = type < 4? "名": "件";
		for (int r = 0; r < beginRow; r++) {
			int c = 0;
			for (int i = 0; i < numColumns; i++) {
				v = 0L;
				String text = "";
				switch (cellTypes[i]) {
				// 读取字符串
				case 0x30:
					text = GameConnection.readUnicodeString(buf
							, offset);
					offset += text.length() * 2 + 2;
					break;
				// 读取byte,short,int,long
				case 0x31:
					v = buf[offset++];
					text = String.valueOf(v);
					break;
				case 0x32:
					v = GameConnection.readShort(buf
							, offset);
					offset += 2;
					text = String.valueOf(v);
					break;
				case 0x34:
					v = GameConnection.readInt(buf
							, offset);
					offset += 4;
					text = String.valueOf(v);
					break;
				case 0x38:
					v = GameConnection.readLong(buf
							, offset);
					text = String.valueOf(v);
					offset += 8;
					break;
				// 读取时间
				case 'T':
					text = buf[offset++] + "-";
					if (buf[offset] < 10)
						text += "0"
								+ buf[offset++];
					else
						text += buf[offset++];
					text += "-";
					if (buf[offset] < 10)
						text += "0"
								+ buf[offset++];
					else
						text += buf[offset++];
					text += " ";
					if (buf[offset] < 10)
						text += "0"
								+ buf[offset++];
					else
						text += buf[offset++];
					text += ":";
					if (buf[offset] < 10)
						text += "0"
								+ buf[offset++];
					else
						text += buf[offset++];
					text += ":";
					if (buf[offset] < 10)
						text += "0"
								+ buf[offset++];
					else
						text += buf[offset++];
					break;
				}
				// 第二列加下划线并按名次着色
				if (c == 1) {
					cells[r][c].underlined = true;
					text = text.trim();
					//每10名一种颜色
					switch (r / 10) {
					case 0:
						cells[r][1].inactiveColor = cells[r][1].activeColor =
								GameConstants.colorPalette[5];
						break;
					case 1:
						cells[r][1].inactiveColor = cells[r][1].activeColor =
								GameConstants.colorPalette[4];
						break;
					case 2:
						cells[r][1].inactiveColor = cells[r][1].activeColor =
								GameConstants.colorPalette[3];
						break;
					case 3:
						cells[r][1].inactiveColor = cells[r][1].activeColor =
								GameConstants.colorPalette[2];
						break;
					default:
						cells[r][1].inactiveColor = cells[r][1].activeColor =
								GameConstants.colorPalette[1];
					}
				}
				switch (cellFlags[i]) {
				// 直接显示
				case 0x30:
					cells[r][c++].text = text;
					break;	
				//文本带颜色 前景色
				case 0x43:
					byte cl = (byte) (text.charAt(0) - 0x30);
					
					cells[r][c].text = text.substring(1);
					if(cl >= 0 && cl < 7){
						cells[r][c].activeColor 
							= cells[r][c].inactiveColor
								= GameConstants.colorPalette[cl];
					}
					c++;
					break;
				case 0x44:
					cells[r][c].text = text.substring(6);
					
					//显示颜色
					v = 0xff000000 | Integer.parseInt(text.substring(0, 6), 16);
					cells[r][c].inactiveColor 
						= cells[r][c].activeColor
							= (int)v;
					c ++;
					break;
				case 0x45:
					selectedColumn = (byte) c;
					//显示颜色
					cells[r][c].underlined = true;
					cells[r][c].text = text.substring(6);
					v = 0xff000000 | Integer.parseInt(text.substring(0, 6), 16);
					cells[r][c].inactiveColor 
						= cells[r][c].activeColor
							= (int)v;
					c ++;
					break;
				case 0x37:
					selectedColumn = (byte) c;
					cells[r][c].underlined = true;
					cells[r][c++].text = text;
					break;
				// 行id，不占列
				case 0x34:
					cells[r][0].tag = Integer.parseInt(text);
					break;
				case 'T':
					cells[r][c++].text = text;
					break;
				// 名次
				case 'N':
					cells[r][c++].text = (r + 1) + "";
					break;
				case 0x36:
					cells[r][c++].text = "第" + (r + 1)
							+ typeFlag;
					break;
				case 0x35:
					cells[r][c++].text = (v >= 0 && v < Player.itemNames.length)
							? Player.itemNames[(int) v] : "";
					break;
				case 0x31:
					cells[r][c].frameDelays = new short[1];
					cells[r][c++].frameDelays[0] = (short) v;
					break;
				}
			}
		}
		int remaining = buf.length - offset;
		// 保存附加信息，翻页时必要的参数
		if (remaining > 0) {
			extras[type - 1 > 3? 3: type - 1] = new byte[remaining];
			System.arraycopy(buf
					, offset
					, extras[type - 1 > 3? 3: type - 1], 0, remaining);
		} else
			extras[type - 1 > 3? 3: type - 1] = null;
		//显示
		table.layoutCells();
		table.hasLabel = false;
		table.tag = null;
	}
	
	//请求更新
	private void requestPage(int index, byte[] params) {
		// Slots 0 to 2 send only when no request is pending. Any other index goes to slot 3 and
		// sends every time, so each quick sub-tab change sends its own request.
		if (index < 3) {
			if (tables[index].tag == null) {
				// marked before the request goes, as its answer may come before the next line
				tables[index].tag = 1;
				tables[index].setLabel("正在加载排名数据...");
				// The body is the index byte followed by params; index 5 with no params is the
				// single byte 5, and both branches send packet 0x6f.
				byte[] buf = new byte[params.length + 1];
				buf[0] = (byte) index;
				
				System.arraycopy(params
						, 0
						, buf
						, 1
						, params.length);
				// 发送请求
				GameScene.packetSender
						.sendPacketWithBody((short) 0
								, (short) 0x6f
								, (byte) 1
								, buf);
			}
		}
		else{
			tables[3].tag = 1;
			tables[3].setLabel("正在加载排名数据...");
			byte[] buf = new byte[params.length + 1];
			buf[0] = (byte) index;
			
			System.arraycopy(params
					, 0
					, buf
					, 1
					, params.length);
			// 发送请求
			GameScene.packetSender
					.sendPacketWithBody((short) 0
							, (short) 0x6f
							, (byte) 1
							, buf);
		}
	}
	
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int dirtyFlags) {
		return false;
	}

	@Override
	public final void release() {

	}

}
