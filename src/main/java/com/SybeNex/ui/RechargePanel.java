/*
 * Recharge window, kept as one shared instance. The first open has update request the layout
 * through Engine.requestScreen. onEvent with action -31 then builds and wires the window from the
 * returned cache entry, and later opens reuse it. The callbacks route the window's input:
 * getStatValue handles the submit, close and preset buttons, and getCritChance handles the typed
 * amount and the page switch that requests the history. The -102 handlers drive drag scrolling.
 * applyPayload fills the history table from the reply.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class RechargePanel extends Element implements BattleCallback {
	/**
	 * Presets chosen by a button's aparam counting from 1, so aparam 3 gives 20.
	 */
	public static final int[] amounts;//金币=(数量*10)
	
	public static RechargePanel instance;
	
	/**
	 * Static, so it outlives any one window. Each submit clears it, and while it is false a new
	 * submit must wait 10 seconds after the last.
	 */
	public static boolean canSubmit;
	
	GameScene manager;
	Panel window; 
	AnimSprite hintLabel;
	ScrollMenu page;
	TextBlock balanceLabel;
	TextBlock[] amountLabels;
	long lastSubmitTime;
	TextField amountInput;
	/**
	 * Set once applyPayload fills the table. While it is set, switching to the history page sends
	 * no new request.
	 */
	boolean busy;
	GridWidget table;
	/**
	 * True while the layout request is pending, so further opens do nothing until onEvent builds
	 * the window.
	 */
	boolean requested;

	static {
		RechargePanel.canSubmit = true;
		
		amounts = new int[] {5, 10, 20, 30, 50, 100, 300, 500, 1000, 2000, 3000, 5000};
	}
	
	public RechargePanel() {
		super();
	}
	
	@Override
	public final byte checkHit(final int x, final int y, final byte aaction) {
		return 1;
	}
	
	public static void open() {
		if(RechargePanel.instance == null) {
			RechargePanel.instance = new RechargePanel();
			RechargePanel.instance.manager = Engine.sceneLoader;
		}
		RechargePanel.instance.update();
		// Zeroing lastSubmitTime lets the first submit after opening pass the 10-second check.
		RechargePanel.instance.lastSubmitTime = 0L;
		RechargePanel.instance.requested = false;
	}
	
	@Override
	public final int getLength(final int aitem) {
		return 0;
	}
	
	@Override
	protected final byte update() {
		byte ret = 0;
		this.busy = false;
		synchronized(this) {
			if(this.requested) {
				return ret;
			}
			if(this.window != null) {
				// An already visible window is only handed to moveSpriteToList. A hidden one is
				// reactivated with a fresh balance and with the history hint hidden.
				if(this.window.visible) {
					this.manager.moveSpriteToList(this.window);
				}
				else {
					Element2.setActiveRecursive(this.window, true);
					GameScene.mapRenderer.attachPanel(this.window);
					Element2.setActiveRecursive(this.hintLabel, false);
					this.balanceLabel.lines[0] = String.valueOf(GameScene.mapRenderer.balance);
					this.manager.activateSprite(this.window, true);
				}
				ret = 1;
			}
			else {
				this.requested = true;
				// The layout comes back later through onEvent with action -31, matching the -31
				// passed here.
				Engine.requestScreen(93, (byte)2, (short)(-31), this, (short)0, (byte)1, (byte)3);
				ret = 1;
			}
		}
		return ret;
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
		switch(aaction) {
		case -31:
			ObjLoader.cache.evict((CacheEntry)avalue);
			// A second open before the first layout arrived asked for it again: built once.
			if(this.window != null) {
				break;
			}
			this.window = Engine.sceneLoader.parseSprite((byte[])((CacheEntry)avalue).value, 0, this);
			this.requested = false;
			// The window and both page sprites get the same colour value and square corners.
			this.window.focusBorderColor = -397488;
			this.window.borderColor = -397488;
			this.window.cornerRadius = 0;
			this.balanceLabel = (TextBlock)this.window.getChild(1);
			this.balanceLabel.caption = String.valueOf(GameScene.mapRenderer.balance);
			this.page = (ScrollMenu)this.window.getChild(3);
			// The first page holds the three amount labels (children 13 to 15) and the input
			// (child 16). The page linked through prev holds the history table and its hint.
			final Panel panel = (Panel)this.page.topItems;
			final BitmapSprite sprite = (BitmapSprite)panel.getChild(1);
			sprite.innerBorderColor = -397488;
			sprite.borderColor = -397488;
			sprite.cornerRadius = 0;
			this.amountLabels = new TextBlock[3];
			for(int i = 0; i < 3; ++i) {
				this.amountLabels[i] = (TextBlock)sprite.getChild(i + 13);
			}
			this.amountInput = (TextField)sprite.getChild(16);
			final BitmapSprite sprite2 = (BitmapSprite)((Panel)panel.prev).getChild(1);
			sprite2.innerBorderColor = -397488;
			sprite2.borderColor = -397488;
			sprite2.cornerRadius = 0;
			this.table = (GridWidget)sprite2.getChild(1);
			this.hintLabel = (AnimSprite)sprite2.getChild(2);
			this.window.onEvent(0, 0, -5, 0, null);
			this.manager.activateSprite(this.window, true);
			GameScene.mapRenderer.attachPanel(this.window);
			break;
		default:
			break;
		}
	}
	
	@Override
	public final int getStatValue(final Element2 asender, final short aparam) {
		if(asender != this.window) {
			switch(aparam) {
			case 26:
				// A submit is refused only when the last one was under 10 seconds ago and
				// canSubmit is still false. A retry 4 s later is refused; one 11 s later is sent.
				if(System.currentTimeMillis() - this.lastSubmitTime <= 10000L && !RechargePanel.canSubmit) {
					Engine.cursor.setText("数据已经在处理中,请耐心等待..");
					break;
				}
				// The label shows the amount times ten, so dividing recovers it: 200 sends 20.
				final int value = Integer.parseInt(this.amountLabels[1].lines[0]) / 10;
				this.lastSubmitTime = System.currentTimeMillis();
				RechargePanel.canSubmit = false;
				GameScene.packetSender.sendCommand0108(Engine.rechargeCmd, value);
				Engine.cursor.setText("正在提交数据..");
				break;
			case 50:
				this.release();
				break;
			default:
				// Preset buttons pass a 1-based index, so index 3 picks 20 and shows 20 and 200.
				// Each label after the first is placed 5 pixels past the measured end of the one
				// before it.
				if(asender.type == -61) {
					final int[] samounts = RechargePanel.amounts;
					final short param = aparam;
					final int value2 = samounts[param - 1];
					this.amountLabels[0].lines[0] = String.valueOf(value2) + "元人民币可兑换";
					this.amountLabels[1].xOffsets[0] = (short)(this.amountLabels[0].xOffsets[0] + Engine.textPaint.measureText(this.amountLabels[0].lines[0]) + 5.0f);
					this.amountLabels[1].lines[0] = String.valueOf(value2 * 10);
					this.amountLabels[2].xOffsets[0] = (short)(this.amountLabels[1].xOffsets[0] + Engine.textPaint.measureText(this.amountLabels[1].lines[0]) + 5.0f);
					asender.parent.refresh();
				}
				break;
			}
		}
		return 1;
	}
	
	@Override
	public final int getTeamId(final Element2 asender) {
		return 1;
	}
	
	@Override
	public final int getHitChance(final Element2 asender, final short aparam) {
		// Untagged -102 sprites start dragging here, scroll by ahp in getDamageRange and reset in
		// getDefense.
		if(asender.tag == null && asender.type == -102) {
			((BitmapSprite)asender).dragging = true;
			return 1;
		}
		return 0;
	}
	
	@Override
	public final int getDamageRange(final Element2 asender, final short aparam, final int adamage, final int ahp) {
		if(asender.tag == null && asender.type == -102) {
			((BitmapSprite)asender).scrollBy(ahp);
			return 1;
		}
		return 0;
	}
	
	@Override
	public final int getDefense(final Element2 asender, final short aparam) {
		if(asender != null) {
			if(asender.tag == null && asender.type == -102) {
				((BitmapSprite)asender).resetDrag();
				return 1;
			}
			return 0;
		}
		else {
			// A null sender carries a notice rather than input. Code 4 refreshes the balance and
			// clears busy, so the history page asks for fresh rows again.
			switch(aparam) {
			case 4:
				this.balanceLabel.lines[0] = String.valueOf(GameScene.mapRenderer.balance);
				this.busy = false;
				if(this.window.visible) {
					final Panel window = this.window;
					final short originX = this.balanceLabel.originX;
					final short originY = this.balanceLabel.originY;
					window.layout();
				}
				break;
			}
			return 0;
		}
	}
	
	@Override
	public final int getSpeed(final Element2 asender, final short aparam) {
		return 1;
	}
	
	@Override
	public final int getSlotValue(final Panel aparamPanel, final short asrc) {
		return 1;
	}
	
	@Override
	public final int getCritChance(final Element2 asender, final short aparam) {
		if(asender.type == -58) {
			int value = 0;
			try {
				// Text that is not a number leaves value at 0 and is handled like a zero or
				// negative amount, resetting the input to 1. An input of 15 shows 15 and 150.
				value = Integer.parseInt(this.amountInput.caption);
			}
			catch(Exception ex) {}
			if(value <= 0) {
				Engine.cursor.setText("请输入要充值的金额(>1)");
				this.amountInput.setText("1", false);
			}
			else {
				this.amountLabels[0].lines[0] = String.valueOf(value) + "元人民币可兑换";
				this.amountLabels[1].xOffsets[0] = (short)(this.amountLabels[0].xOffsets[0] + Engine.textPaint.measureText(this.amountLabels[0].lines[0]) + 5.0f);
				this.amountLabels[1].lines[0] = String.valueOf(value * 10);
				this.amountLabels[2].xOffsets[0] = (short)(this.amountLabels[1].xOffsets[0] + Engine.textPaint.measureText(this.amountLabels[1].lines[0]) + 5.0f);
				asender.parent.refresh();
			}
		}
		else {
			// Page 1 requests the history only while busy is false, and the hint shows until
			// applyPayload hides it.
			if(((ScrollMenu)asender).selectedIndex == 1 && !this.busy) {
				Element2.setActiveRecursive(this.hintLabel, true);
				GameScene.packetSender.sendCommand026();
			}
			return 1;
		}
		return 0;
	}
	
	@Override
	public final void release() {
		// Hides and detaches the window but keeps it for the next open, and clears busy.
		GameScene.mapRenderer.detachPanel(this.window);
		Element2.setActiveRecursive(this.window, false);
		this.manager.removeSprite(this.window);
		this.busy = false;
	}
	
	// Fills the table with the rows of a packet while the window is shown
	final void applyPayload(final byte[] data, int offset) {
		if(!this.window.visible) {
			return;
		}
		Element2.setActiveRecursive(this.hintLabel, false);
		this.busy = true;
		// The table is cleared before the size check, so a rejected packet leaves it empty.
		this.table.clearCells();
		// The count is always read at index 4, while the rows start 2 bytes past offset.
		final short rows = GameConnection.readShort(data, 4);
		// each row takes at least 4 + 4 + 24 + 2 bytes of the packet
		if(rows < 0 || rows * 34 > data.length - offset - 2) {
			return;
		}
		this.table.addCellCount(rows);
		offset += 2;
		for(int i = 0; i < this.table.rowCount; ++i) {
			// Row layout: an int for column 1, an int for column 2, a string in a fixed 24-byte
			// field for column 0, then a column 3 string taking its length times 2 plus 2 bytes. A
			// row whose last string is "abc" uses 40 bytes.
			this.table.cells[i][1].text = String.valueOf(GameConnection.readInt(data, offset));
			this.table.cells[i][2].text = String.valueOf(GameConnection.readInt(data, offset += 4));
			this.table.cells[i][0].text = GameConnection.readUnicodeString(data, offset += 4);
			this.table.cells[i][3].text = GameConnection.readUnicodeString(data, offset += 24);
			offset += this.table.cells[i][3].text.length() * 2 + 2;
		}
		this.table.onEvent(0, 0, -3, 0, null);
	}
	
}
