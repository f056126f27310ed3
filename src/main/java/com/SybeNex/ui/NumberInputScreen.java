/*
 * On-screen number keypad that edits a TextField's caption as a whole number of at most maxDigits
 * digits. show() hides any previous keypad, builds a new one anchored at the field, and update()
 * requests layout 45; onEvent then collects the 13 keys, places the panel next to the field inside
 * the screen and activates it. Key presses arrive in getStatValue, which keeps the caption and the
 * first line of the field's MultiLineText in step, sends event -3 to the field and flashes the
 * key. "0" stands for the empty value: digits replace it, zero is not appended to it and backspace
 * falls back to it.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class NumberInputScreen extends Element implements
		BattleCallback {
	public static NumberInputScreen instance;
	Panel panel;
	/**
	 * Keys with item ids 1 to 13, filled in onEvent; index i holds id i + 1.
	 */
	AnimSprite[] cells;
	/**
	 * Longest caption accepted; isFull enforces it.
	 */
	int maxDigits;
	TextField textField;
	/**
	 * True while the layout request is pending; onEvent sets it back to false.
	 */
	boolean finished;
	BattleCallback listener;

	/**
	 * px and py are the x and y anchors; they are stored in startY and startX respectively, and
	 * onEvent reads them back in that order as x and y.
	 */
	private NumberInputScreen(TextField textField, int maxLen, short px,
			short py) {
		cells = new AnimSprite[13];
		listener = null;
		maxDigits = maxLen;
		this.textField = textField;
		startY = px;
		startX = py;
		finished = false;
	}

	/**
	 * Any earlier keypad is hidden first. The x anchor is where the field is drawn (originX), and
	 * the y anchor its top (contentY) plus its height, which is just below the field.
	 */
	public static void show(TextField textField, int maxLen) {
		if (instance != null) {
			instance.release();
		}
		instance = new NumberInputScreen(textField, maxLen, textField.originX,
				(short) (textField.contentY + textField.height));
		instance.update();
	}

	@Override
	protected final void onEvent(int p1, int p2, int cmd, int p4, Object data) {
		ObjLoader.cache.remove((CacheEntry) data);
		byte[] sprData = (byte[]) ((CacheEntry) data).value;
		panel = Engine.sceneLoader.parseSprite(sprData, 0, this);
		finished = false;
		for (int i = 1; i <= 13; i++) {
			cells[i - 1] = (AnimSprite) panel.findItemById(i);
		}
		panel.onEvent(0, 0, -5, 0, null);
		// Place the keypad below the field, or beside it when there is no room.
		short x = startY;
		short y = startX;
		// If the panel would run past the bottom it moves up to end at the field's top: with
		// screen height 480, field top 400 and field height 30, y starts at 430, and a 200-high
		// panel moves to 430 - 230 = 200, spanning 200 to 400.
		if (panel.height + y > Engine.screenHeight) {
			y -= panel.height + textField.height;
		}
		// Still above the top means there is no room above or below, so the panel is pinned to the
		// screen bottom and set to the right of the field if it fits, otherwise to its left.
		if (y < 0) {
			y = (short) (Engine.screenHeight - panel.height);
			if (x + textField.width + panel.width <= Engine.screenWidth) {
				x += textField.width;
			} else {
				x -= panel.width;
			}
		} else {
			// Below or above the field, the panel is only shifted left until its right edge meets
			// the screen edge.
			if (x + panel.width > Engine.screenWidth) {
				x = (short) (Engine.screenWidth - panel.width);
			}
		}
		// This clamp runs last, so a panel wider than the space left of the field still starts at
		// 0.
		if (x < 0) {
			x = 0;
		}
		panel.moveTo(x, y);
		Engine.sceneLoader.activateSprite(panel, true);
	}

	@Override
	public final byte checkHit(int pointerId, int pressType, byte flags) {
		return 1;
	}

	@Override
	public final int getLength(int fieldId) {
		return 1;
	}

	/**
	 * Requests layout 45 only while panel is null and no request is pending; a pending request
	 * makes it return 0, and once the panel exists it does nothing and returns 1.
	 */
	@Override
	protected final byte update() {
		synchronized (this) {
			if (finished) {
				return 0;
			}
			if (panel == null) {
				finished = true;
				Engine.requestResource(45, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
				return 1;
			}
		}
		return 1;
	}

	@Override
	protected final void reset() {
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int time) {
		return false;
	}

	@Override
	public final void release() {
		// Only a loaded panel is hidden; show() calls this on the previous keypad.
		if (panel != null) {
			panel.hide();
		}
	}

	// Briefly shows the pressed frame of a key.
	private void refreshCell(AnimSprite cell) {
		// The pressed frame sits 13 frames after the key's normal one; the saved index is restored
		// after Engine.delay(200) so the key returns to its normal look.
		byte i = cell.animIndex;
		cell.animIndex += 13;
		panel.redraw();
		Engine.delay(200);
		System.err.println(cell.animIndex);
		cell.animIndex = i;
		panel.redraw();
	}

	private boolean isFull() {
		// For example, with maxDigits 3 and caption "125" any further digit is refused and the
		// message is shown at the field's startY and startX.
		if (textField.caption.length() >= maxDigits) {
			Engine.cursor.setTextAt("输入无效：超过最大位数", textField.startY, textField.startX);
			return true;
		}
		return false;
	}

	@Override
	public final int getStatValue(Element2 sender, short userData) {
		if (sender == panel) {
			return 0;
		}
		switch (userData) {
		case 1: {
			// A caption of "0" is replaced rather than appended to, so pressing 1 gives "1"; this
			// path skips isFull.
			if ("0".equals(textField.caption)) {
				((MultiLineText) textField.valueView).lines[0] = "1";
				textField.caption = "1";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
				return 1;
			} else {
				if (isFull()) {
					return 1;
				}
				MultiLineText label = (MultiLineText) textField.valueView;
				String[] lines = label.lines;
				// The displayed line and the caption both gain the digit, so "12" becomes "125",
				// and event -3 is then sent to the field.
				lines[0] = (lines[0] + "1");
				textField.caption += "1";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
			}
			break;
		}
		// Keys 2 to 9 follow the same steps as key 1, each with its own digit.
		case 2: {
			if ("0".equals(textField.caption)) {
				((MultiLineText) textField.valueView).lines[0] = "2";
				textField.caption = "2";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
				return 1;
			} else {
				if (isFull()) {
					return 1;
				}
				MultiLineText label = (MultiLineText) textField.valueView;
				String[] lines = label.lines;
				lines[0] = (lines[0] + "2");
				textField.caption += "2";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
			}
			break;
		}
		case 3: {
			if ("0".equals(textField.caption)) {
				((MultiLineText) textField.valueView).lines[0] = "3";
				textField.caption = "3";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
				return 1;
			} else {
				if (isFull()) {
					return 1;
				}
				MultiLineText label = (MultiLineText) textField.valueView;
				String[] lines = label.lines;
				lines[0] = (lines[0] + "3");
				textField.caption += "3";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
			}
			break;
		}
		case 4: {
			if ("0".equals(textField.caption)) {
				((MultiLineText) textField.valueView).lines[0] = "4";
				textField.caption = "4";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
				return 1;
			} else {
				if (isFull()) {
					return 1;
				}
				MultiLineText label = (MultiLineText) textField.valueView;
				String[] lines = label.lines;
				lines[0] = (lines[0] + "4");
				textField.caption += "4";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
			}
			break;
		}
		case 5: {
			if ("0".equals(textField.caption)) {
				((MultiLineText) textField.valueView).lines[0] = "5";
				textField.caption = "5";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
				return 1;
			} else {
				if (isFull()) {
					return 1;
				}
				MultiLineText label = (MultiLineText) textField.valueView;
				String[] lines = label.lines;
				lines[0] = (lines[0] + "5");
				textField.caption += "5";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
			}
			break;
		}
		case 6: {
			if ("0".equals(textField.caption)) {
				((MultiLineText) textField.valueView).lines[0] = "6";
				textField.caption = "6";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
				return 1;
			} else {
				if (isFull()) {
					return 1;
				}
				MultiLineText label = (MultiLineText) textField.valueView;
				String[] lines = label.lines;
				lines[0] = (lines[0] + "6");
				textField.caption += "6";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
			}
			break;
		}
		case 7: {
			if ("0".equals(textField.caption)) {
				((MultiLineText) textField.valueView).lines[0] = "7";
				textField.caption = "7";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
				return 1;
			} else {
				if (isFull()) {
					return 1;
				}
				MultiLineText label = (MultiLineText) textField.valueView;
				String[] lines = label.lines;
				lines[0] = (lines[0] + "7");
				textField.caption += "7";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
			}
			break;
		}
		case 8: {
			if ("0".equals(textField.caption)) {
				((MultiLineText) textField.valueView).lines[0] = "8";
				textField.caption = "8";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
				return 1;
			} else {
				if (isFull()) {
					return 1;
				}
				MultiLineText label = (MultiLineText) textField.valueView;
				String[] lines = label.lines;
				lines[0] = (lines[0] + "8");
				textField.caption += "8";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
			}
			break;
		}
		case 9: {
			if ("0".equals(textField.caption)) {
				((MultiLineText) textField.valueView).lines[0] = "9";
				textField.caption = "9";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
				return 1;
			} else {
				if (isFull()) {
					return 1;
				}
				MultiLineText label = (MultiLineText) textField.valueView;
				String[] lines = label.lines;
				lines[0] = (lines[0] + "9");
				textField.caption += "9";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
			}
			break;
		}
		case 10: {
			// A leading zero is not added.
			if ("0".equals(textField.caption)) {
				return 1;
			} else {
				if (isFull()) {
					return 1;
				}
				MultiLineText label = (MultiLineText) textField.valueView;
				String[] lines = label.lines;
				lines[0] = (lines[0] + "0");
				textField.caption += "0";
				textField.onEvent(0, 0, -3, 0, null);
				refreshCell((AnimSprite) sender);
			}
			break;
		}
		case 11: {
			// Backspace; the value falls back to "0" when emptied.
			if (("0".equals(textField.caption))) {
				return 1;
			}
			// A single remaining digit turns into "0" instead of an empty caption: "7" becomes
			// "0", while "125" becomes "12".
			if (textField.caption.length() == 1) {
				((MultiLineText) textField.valueView).lines[0] = "0";
				textField.caption = "0";
			} else {
				textField.caption = textField.caption.substring(0,
						textField.caption.length() - 1);
				((MultiLineText) textField.valueView).lines[0] = textField.caption;
			}
			textField.onEvent(0, 0, -3, 0, null);
			refreshCell((AnimSprite) sender);
			break;
		}
		// Key 120 closes the keypad: the key flashes, any listener gets the same code 120 through
		// getStatValue, and the panel is hidden.
		case 120: {
			refreshCell((AnimSprite) sender);
			if (listener != null) {
				listener.getStatValue(sender, (short) 120);
			}
			panel.hide();
			break;
		}
		}
		return 1;
	}

	@Override
	public final int getTeamId(Element2 sender) {
		return 1;
	}

	@Override
	public final int getHitChance(Element2 sender, short checkType) {
		return 1;
	}

	@Override
	public final int getDamageRange(Element2 sender, short checkType,
			int hitProb, int critProb) {
		return 1;
	}

	@Override
	public final int getDefense(Element2 sender, short checkType) {
		return 1;
	}

	@Override
	public final int getSpeed(Element2 sender, short checkType) {
		return 1;
	}

	/**
	 * Only the shared instance is cleared; show() builds a new keypad each time anyway.
	 */
	@Override
	public final int getSlotValue(Panel sender, short slotId) {
		instance = null;
		return 1;
	}

	@Override
	public final int getCritChance(Element2 sender, short checkType) {
		return 1;
	}
}
