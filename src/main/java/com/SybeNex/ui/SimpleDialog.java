/*
 * Shows a dialog whose title, option buttons and body are filled in after its layout loads
 * asynchronously. Each factory creates a dialog whose constructor calls update, which sets ready
 * and posts a load event for msgType. onEvent then parses the layout, fills it, shows it, and
 * records the dialog in slots when its slot is not -1. getStatValue handles clicks: without a
 * callback it sends requestId and the option code to the server in a 6-byte body, otherwise it
 * forwards the click to the callback; either way it hides the dialog when the button's first tag
 * byte is 1. updateSlot reuses a dialog already recorded in a slot instead of opening a new one.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class SimpleDialog extends Element implements BattleCallback {
	/** 对话框界面 */
	Panel dialogNode;
	/** 本地回调，为空时把选择结果发给服务器 */
	BattleCallback callback;
	String title, body, options;
	int requestId;
	/** 选择结果发给服务器时使用的指令参数 */
	short cmdGroup, cmdId;
	/** 使用 {@link #options} 为每个选项分别指定的额外参数 */
	short[] optionTags;
	short msgType;
	byte cmdFlag, slot;
	boolean ready;
	/** 按槽位保存的对话框，供 updateSlot 复用 */
	public static final SimpleDialog[] slots = new SimpleDialog[5];

	/**
	 * Loading begins inside the constructor through update, so the factories can discard the new
	 * object.
	 */
	private SimpleDialog(short msgType, String title, String options, String body, short[] optionTags, int requestId,
	                     short cmdGroup, short cmdId, byte cmdFlag, byte slot) {
		super();
		this.requestId = requestId;
		this.title = title;
		this.body = body;
		this.cmdGroup = cmdGroup;
		this.cmdId = cmdId;
		this.cmdFlag = cmdFlag;
		this.options = options;
		this.msgType = msgType;
		this.slot = slot;
		this.dialogNode = null;
		callback = null;
		update();
		ready = false;
		this.optionTags = optionTags;
	}

	/**
	 * 选择结果（请求 ID + 选项）通过 cmdGroup/cmdId/cmdFlag 发给服务器的对话框
	 */
	public final static void showDialog(short msgType, String title, String options, String body, int requestId,
	                                    short cmdGroup,
	                                    short cmdId, byte cmdFlag) {
		new SimpleDialog(msgType, title, options, body, null /* optionTags */, requestId, cmdGroup, cmdId, cmdFlag,
				(byte) -1 /* slot */);
	}

	/**
	 * 无服务端命令的对话框，选中后通过 callback 通知本地回调
	 */
	public final static void showWithCallback(String title, String options, String body, BattleCallback callback) {
		// Callback dialogs use msgType 9 and carry no server command; the callback is set on the
		// returned object after construction.
		new SimpleDialog((short) 9, title, options, body, null /* optionTags */, 0 /* requestId */, (short) 0,
				(short) 0, (byte) 0, (byte) -1 /* slot */).callback = callback;
	}

	public final static void showWithOptions(String title, String options, String body, short[] optionTags,
	                                         BattleCallback callback) {
		new SimpleDialog((short) 9, title, options, body, optionTags, 0 /* requestId */, (short) 0, (short) 0,
				(byte) 0, (byte) -1 /* slot */).callback = callback;
	}

	public final static void showConfirm(String title, String options, String body, short[] optionTags, BattleCallback callback) { showWithOptions(title, options, body, optionTags, callback); }

	/**
	 * 更新指定槽的通知：槽位已有对话框时复用，否则新开
	 */
	public final static void updateSlot(String title, String body, byte slot) {
		// A slot of -1, or an empty slot, opens a new msgType 10 dialog with no options. A
		// recorded dialog instead gets the new text with its options cleared, and update hides its
		// old panel and loads the layout again.
		if ((slot != -1) && slots[slot] != null) {
			slots[slot].title = title;
			slots[slot].body = body;
			slots[slot].slot = slot;
			slots[slot].options = null;
			slots[slot].update();
			return;
		}
		new SimpleDialog((short) 10, title, null /* options */, body, null /* optionTags */,
				0 /* requestId */, (short) 0, (short) 0, (byte) 0, slot);
	}

	/**
	 * show and showMessage are plain aliases for updateSlot.
	 */
	public final static void show(String title, String body, byte slot) { updateSlot(title, body, slot); }
	public final static void showMessage(String title, String body, byte slot) { updateSlot(title, body, slot); }

	/**
	 * 界面资源加载完成：创建对话框，填入标题、选项和正文（以 ; 分段，#RRGGBB 开头指定颜色）
	 */
	@Override
	protected final void onEvent(int type, int modifiers, int keyCode, int objectState, Object data) {
		// data is the finished CacheEntry, whose value holds the layout bytes.
		ObjLoader.cache.release((CacheEntry) data);
		byte[] mid = (byte[]) ((CacheEntry) data).value;
		dialogNode = Engine.sceneLoader.parseSprite(mid, 0, this);
		ready = false;
		// The title goes in child 10, and its pixel width is measured with Engine.textPaint.
		TextBlock label = (TextBlock) dialogNode.getChild(10);
		label.caption = title;
		label.textWidth = (short) Engine.textPaint.measureText(title);
		if (options != null) {
			// Options are split on ';' and each is placed on child i + 1, so "Yes;No" fills
			// children 1 and 2. optionTags[i] becomes that button's listenerArg, so the tag array
			// needs at least one entry per option.
			String[] items = options.split(";");
			for (int i = 0; i < items.length; i++) {
				FrameSprite opt = (FrameSprite) dialogNode.getChild(i + 1);
				opt.caption = items[i];
				if (optionTags != null) {
					opt.listenerArg = optionTags[i];
				}
			}
		}
		BitmapSprite host = (BitmapSprite) dialogNode.getChild(11);
		String[] paragraphs = body.split(";");
		for (int i = 0; i < paragraphs.length; i++) {
			// A paragraph starting with '#' takes its color from the next six hex digits:
			// "#ff0000Warn" gives 0xFFFF0000 and the text "Warn". Such a paragraph must be at
			// least 7 characters long.
			int color = 0xFFf0f0f0;
			if (paragraphs[i].startsWith("#")) {
				color = 0xFF000000 | Integer.parseInt(paragraphs[i].substring(1, 7), 16);
				paragraphs[i] = paragraphs[i].substring(7);
			}
			// The first paragraph is created with 0 as its third argument and the later ones with
			// 10.
			host.addChild(i == 0
					? new TextBlock(null, null, (short) 0, (short) 0, (short) 0, (byte) 1, color, 0, 0, 0, 0, (short) 0, 0,
					paragraphs[i], host, (byte) 0, null, null)
					: new TextBlock(null, null, (short) 10, (short) 0, (short) 0, (byte) 1, color, 0, 0, 0, 0,
					(short) 0, 0, paragraphs[i], host, (byte) 0, null, null));
		}
		dialogNode.onEvent(0, 0, -5, 0, null);
		Engine.sceneLoader.showScene(dialogNode, true);
		if (slot != -1) { // Save for updates
			slots[slot] = this;
		}
	}

	@Override
	public final byte checkHit(int x, int y, byte state) {
		return 1;
	}

	@Override
	public final int getLength(int index) {
		return 1;
	}

	/**
	 * 请求加载对话框界面，加载中不重复请求
	 */
	@Override
	protected final byte update() {
		int started = 0;
		synchronized (this) {
			// ready marks a load as requested, so a repeat call posts nothing and returns 0; the
			// constructor resets it to false after its own first call.
			if (!ready) {
				// A slotted dialog hides its current panel before the reload replaces it.
				if (slot != -1 && dialogNode != null) {
					dialogNode.hide();
				}
				ready = true;
				Engine.postEvent(msgType, (byte) 2, 0, this, (short) 0, (byte) 1, (byte) 3);
				started = 1;
			}
		}
		return (byte) started;
	}

	/**
	 * 对话框点击：把选项发给服务器或本地回调，选项标记为 1 时关闭对话框
	 */
	@Override
	public final int getStatValue(Element2 sender, short param) {
		// Clicks on the dialog panel itself and param 11 are ignored and return 0.
		if ((sender == dialogNode) || (param == 11)) {
			return 0;
		}
		if (callback == null) {
			// The body is requestId as an int in bytes 0 to 3, followed by param as a short in
			// bytes 4 and 5.
			byte[] data = new byte[6];
			GameConnection.writeInt(requestId, data, 0);
			GameConnection.writeShort(param, data, 4);
			GameScene.packetSender.sendPacketWithBody(cmdGroup, cmdId, cmdFlag, data);
			if ((sender.tag != null) && (((byte[]) sender.tag)[0] == 1)) {
				dialogNode.hide();
			}
		} else {
			// param 0 is not forwarded to the callback, but the close check below still runs.
			if (param != 0) {
				callback.getStatValue(sender, param);
			}
			if ((dialogNode != null) && (sender.tag != null) && (((byte[]) sender.tag)[0] == 1)) {
				dialogNode.hide();
			}
		}
		return 1;
	}

	@Override
	public final int getSlotValue(Panel source, short newValue) {
		// A released dialog frees its slot, so the next updateSlot for that slot opens a new
		// dialog.
		if (slot != -1) {
			slots[slot] = null;
		}
		dialogNode = null;
		return 1;
	}

	@Override
	protected final void reset() {
	}

	@Override
	public final void release() {
	}

	/**
	 * The remaining callback methods return fixed values or do nothing.
	 */
	@Override
	public final int getTeamId(Element2 sender) {
		return 1;
	}

	@Override
	public final int getHitChance(Element2 sender, short request) {
		return 1;
	}

	@Override
	public final int getCritChance(Element2 sender, short request) {
		return 1;
	}

	@Override
	public final int getDamageRange(Element2 sender, short request, int score, int score2) {
		return 0;
	}

	@Override
	public final int getDefense(Element2 sender, short request) {
		return 1;
	}

	@Override
	public final int getSpeed(Element2 sender, short request) {
		return 1;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int dirty) {
		return false;
	}
}
