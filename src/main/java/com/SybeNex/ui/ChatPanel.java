/*
 * Manages one chat session per target id, and keeps every session in the shared static sessions
 * list together with one shared entry icon and one popup list of sessions. openSession and
 * getOrCreateSession look a session up by targetId while holding the sessions lock. If none
 * exists, they create one whose first update builds its panel from layout bytes loaded once in the
 * static block, lazily builds the shared entry and popup panels, and appends a list row tagged
 * with the session. startVoice and stopVoice raise and lower activeCount, which drives the entry
 * icon's animIndex. getStatValue and getSpeed receive the UI events for sending text, hold-to-talk
 * voice, closing a session and picking a session from the list.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.SybeNex.downjoy.MainActivity;

import java.util.ArrayList;
import java.util.ListIterator;

public final class ChatPanel extends Element implements BattleCallback {
	/** 会话面板 */
	Panel root;

	/** 当前按住的语音按钮 */
	FrameSprite pressedItem;

	/** 会话是否处于提醒状态 */
	boolean talking;
	/** 消息记录区 */
	TextField inputField;
	/** 文字输入框 */
	TextField sendButton;
	/**
	 * Child 5 of the session panel; update gives it a text color and sets flipped when the panel
	 * is first built.
	 */
	ListCell scrollBar;
	/** 计数，达到 25 后开始清理最早的消息 */
	int idleTicks;
	/** 创建后是否立即显示会话面板 */
	boolean fromServer;

	/** 处于提醒状态的会话数量 */
	public static int activeCount;
	/** 会话入口面板 */
	public static Panel rootNode;
	/** 会话列表面板 */
	public static Panel popupNode;
	/** 会话入口图标 */
	public static AnimSprite indicatorSprite;
	/** 会话列表 */
	public static GridWidget listWidget;
	/** 会话面板、入口面板、列表面板的布局数据 */
	public static byte[] layoutData, hostData, popupData;
	/** 列表图标 */
	public static TileMap iconImage;
	/** 玩家 ID */
	int targetId;
	/** 会话标题 */
	String title;
	/** 所有会话 */
	public static ArrayList<ChatPanel> sessions;
	/** 会话面板、入口面板、列表面板的布局编号 */
	static final short SESSION_LAYOUT = 170, HOST_LAYOUT = 171, POPUP_LAYOUT = 172;

	static {
		sessions = new ArrayList<ChatPanel>();
		// Each layout is loaded once per class load; hostData and popupData are set to null after
		// the shared panels are parsed from them, so those two are parsed only once.
		layoutData = Engine.loadLayout(SESSION_LAYOUT, (byte) 9, new ActorNode());
		hostData = Engine.loadLayout(HOST_LAYOUT, (byte) 9, new ActorNode());
		popupData = Engine.loadLayout(POPUP_LAYOUT, (byte) 9, new ActorNode());
	}

	/**
	 * 若已有同 targetId 的会话则切换其面板显示并清除提醒，否则创建并显示新会话。
	 */
	public static void openSession(int targetId, String title) {
		// The same lock guards lookup and add here, in getOrCreateSession and in the close
		// handler, so two callers cannot both add a session for one targetId.
		synchronized (sessions) {
			for (ListIterator iterator = sessions.listIterator(); iterator.hasNext();) {
				ChatPanel thisp = (ChatPanel) iterator.next();
				if (thisp.targetId == targetId) {
					// An existing session already has root set, so update only toggles its panel;
					// stopVoice then clears its alert.
					thisp.update();
					thisp.stopVoice();
					return;
				}
			}

			ChatPanel mainp = new ChatPanel();
			// true makes the first update show the panel at once, while getOrCreateSession passes
			// false so the panel is built inactive and only alerts later.
			mainp.fromServer = true;
			mainp.targetId = targetId;
			mainp.title = title;
			mainp.update();
			sessions.add(mainp);
		}
	}

	/**
	 * 获取已有会话，若无则创建一个不立即显示的新会话
	 */
	public static ChatPanel getOrCreateSession(int targetId, String title) {
		synchronized (sessions) {
			for (ListIterator iterator = sessions.listIterator(); iterator.hasNext();) {
				ChatPanel thisp = (ChatPanel) iterator.next();
				if (thisp.targetId == targetId) {
					return thisp;
				}
			}

			ChatPanel mainp = new ChatPanel();
			mainp.fromServer = false;
			mainp.targetId = targetId;
			mainp.title = title;
			mainp.update();
			sessions.add(mainp);
			return mainp;
		}
	}

	/**
	 * 界面事件回调：发送文字、语音提示、关闭会话、会话列表操作。
	 */
	@Override
	public final int getStatValue(Element2 sender, short request) {
		ChatPanel peerPanel;

		// Cases that return 1 consume the event; cases that break fall through to the dispatch on
		// sender.type below and end with 0.
		switch (request) {
			case 2: { // 点击文字输入框
				// Only a sender of type -58 opens the system input box for sendButton; any other
				// sender falls through to the second switch.
				if (sender.type == -58) {
					MainActivity.instance.showInputBox(sendButton, sendButton.caption, sendButton.inputType);
					return 1;
				}
				break;
			}
			case 22: { // 发送文字
				// Whitespace-only input is dropped without sending, and the box is cleared only
				// after a message has actually been sent.
				String msg = sendButton.caption.trim();
				if (msg.length() == 0) {
					return 1;
				}
				GameScene.packetSender.sendChatMessage((byte) 1, targetId, msg);
				sendButton.setText("", true);
				return 1;
			}
			case 20: {
				// Cases 20 and 21 each open a scene bound to sendButton and flash the pressed
				// button, so the sender must be an AnimSprite.
				new NameGenerateScene(sendButton).update();
				ChatScene2.flashButton((AnimSprite) sender);
				return 1;
			}
			case 21: {
				new ItemLoadScene(sendButton).update();
				ChatScene2.flashButton((AnimSprite) sender);
				return 1;
			}
			case 23: { // 语音按钮短按提示
				Engine.cursor.setText("长按开始讲话");
				return 1;
			}
			case 50: { // 关闭会话
				synchronized (sessions) {
					// After removal, the matching list row is found by comparing each row's
					// first-cell tag with this panel, because update stored this in that tag.
					sessions.remove(this);
				}
				for (int i = 0; i < listWidget.rowCount; ++i) {
					if (listWidget.cells[i][0].tag == this) {
						listWidget.removeRow(i);
						break;
					}
				}
				root.hide();
				// When the last row is gone, the entry panel is deactivated and activeCount is
				// forced to 0 with the icon unlit, so counting starts fresh when the next session
				// is created.
				if (listWidget.rowCount == 0) {
					Element2.setActiveRecursive(rootNode, false);
					Engine.sceneLoader.moveSpriteToList(rootNode);
					activeCount = 0;
					indicatorSprite.animIndex = 0;
				}
				break;
			}
			case 51: {
				// Deactivates the panel only when it is visible; a hidden panel is left alone.
				if (root.visible) {
					Element2.setActiveRecursive(root, false);
					Engine.sceneLoader.moveSpriteToList(root);
				}
				break;
			}
			case 126: { // 点击会话入口图标
				// With exactly one session, the icon toggles that session's panel directly and
				// clears its row and alert state; with more sessions it opens or closes the popup
				// list.
				if (listWidget.rowCount == 1) { // 只有一个会话时直接切换该会话面板
					peerPanel = (ChatPanel) listWidget.cells[0][0].tag;
					peerPanel.toggleVoicePanel();
					listWidget.cells[0][0].frameStates[0] = 0;
					peerPanel.stopVoice();
				} else if (popupNode.visible) {
					Engine.sceneLoader.removeSprite(popupNode);
				} else {
					Element2.setActiveRecursive(popupNode, true);
					Engine.sceneLoader.showScene(popupNode, true);
				}
				return 1;
			}
			case 127: { // 在会话列表中选中一个会话
				// Nothing happens while activeCells[0] is null; otherwise the session tagged on
				// the active row is toggled, its alert is cleared and the popup is closed.
				if (listWidget.activeCells[0] != null) {
					peerPanel = (ChatPanel) listWidget.cells[listWidget.activeRow][0].tag;
					peerPanel.toggleVoicePanel();
					peerPanel.stopVoice();
					listWidget.cells[listWidget.activeRow][0].frameStates[0] = 0;

					Element2.setActiveRecursive(popupNode, false);
					Engine.sceneLoader.moveSpriteToList(popupNode);
				}
				return 1;
			}
			default:
				break;
		}
		// For a sender of type 2, request 1 binds the NamedEntry tag into ChatScene.pool unless
		// its value equals the current map level; any other request sends the tag as a Coord.
		switch (sender.type) {
			case 2:
				if (request == 1) {
					NamedEntry entry = (NamedEntry) sender.tag;
					if (entry.value != GameScene.mapRenderer.level) {
						ChatScene.pool.bind(entry, null);
					}
					break;
				}
				ChatScene.sendRequest((Coord) sender.tag);
				break;
			default:
				break;
		}
		return 0;
	}

	/**
	 * 会话面板未显示时进入提醒状态：点亮列表图标和入口图标
	 */
	public final void startVoice() {
		// No alert is raised while the panel is visible, and the talking check keeps a repeat call
		// from counting this session twice.
		if (root.visible || talking) {
			return;
		}
		for (int i = 0; i < listWidget.rowCount; ++i) {
			if (listWidget.cells[i][0].tag == this) {
				listWidget.cells[i][0].frameStates[0] = 1;
				break;
			}
		}
		talking = true;
		++activeCount;
		// The icon changes only on the step from 0 to 1; for example, a second alerting session
		// takes the count from 1 to 2 without touching the icon.
		if (activeCount == 1) {
			indicatorSprite.animIndex = 1;
		}
	}

	/**
	 * 清除提醒状态，没有提醒中的会话时熄灭入口图标
	 */
	private void stopVoice() {
		// Guarded by talking so that only a session which raised activeCount lowers it; the icon
		// goes out when the count returns to 0.
		if (talking) {
			talking = false;
			--activeCount;
			if (activeCount == 0) {
				indicatorSprite.animIndex = 0;
			}
		}
	}

	/**
	 * 切换会话面板显示
	 */
	private void toggleVoicePanel() {
		// A visible panel is removed from the scene; a hidden one is reactivated and moved back
		// into the sprite list.
		if (root.visible) {
			Engine.sceneLoader.removeSprite(root);
		} else {
			Element2.setActiveRecursive(root, true);
			Engine.sceneLoader.moveSpriteToList(root);
		}
	}

	/**
	 * 计数达到 25 后，每次调用移除消息记录区开头直到第一个类型 3 元素（含）为止的内容
	 */
	public final void activate() {
		// idleTicks counts calls up to 25 and then stays there, so every later call trims the
		// record area. The walk goes from itemHead through prev links, releasing each element
		// until it reaches the first type 3 element; that element's prev becomes the new head.
		// Example: head A (type 1), then B (type 3), then C: A is released and C becomes the head.
		if (idleTicks == 25) {
			TextField field = this.inputField;
			for (Element2 child = field.itemHead; child != null; child = (Element2) child.prev) {
				if (child.type == 3) {
					field.itemHead = (Element2) child.prev;
					field.itemHead.next = null;
					break;
				}
				child.release();
			}
			field.lineCount = 0;
			return;
		}
		idleTicks++;
	}

	@Override
	public int getSpeed(Element2 sender, short request) {
		// A null sender means the voice button was released: the held sprite's first frame goes
		// back to 1, focus is cleared, and recording is stopped even when no button was being
		// held.
		if (sender == null) { // 松开语音按钮，停止录音
			if (pressedItem != null) {
				pressedItem.frameSequence[0] = 1;
				pressedItem = null;
				root.focusedChild = null;
			}
			VoiceManager.instance.stopRecording();
		} else {
			switch (request) {
				case 23: // 按住语音按钮开始录音
					// The pressedItem guard keeps a second press from restarting a recording
					// already in progress; the cursor listener and ChatScene2.lobbyScene are set
					// before recording to targetId starts.
					if (pressedItem == null) {
						pressedItem = (FrameSprite) sender;
						pressedItem.frameSequence[0] = 0;
						Engine.cursor.listener = this;
						ChatScene2.lobbyScene = root;
						VoiceManager.instance.startRecording((byte) 1, targetId);
					}
					break;
				default:
					break;
			}
		}
		return 0;
	}

	/**
	 * 首次调用时创建会话面板，并按需创建入口面板和会话列表面板，在列表中添加本会话；
	 * 之后调用时切换会话面板显示。
	 */
	@Override
	protected byte update() {
		// The first call, with root still null, builds everything; every later call only toggles
		// the panel. Locking on this keeps two concurrent first calls from building the panel
		// twice.
		synchronized (this) {
			if (root == null) {
				root = Engine.sceneLoader.parseSprite(layoutData, 0, this);
				root.getChild(3).caption = title;
				// The same onEvent(0, 0, -5, 0, null) call follows every parseSprite in this file,
				// before the parsed panel is used.
				root.onEvent(0, 0, -5, 0, null);
				scrollBar = (ListCell) root.getChild(5);
				scrollBar.textColor = 0xfff6422a;
				scrollBar.flipped = true;
				inputField = (TextField) root.getChild(1);
				sendButton = (TextField) root.getChild(2);
				inputField.backgroundColor = GameConstants.alphaColors[1];
				inputField.strokeColor = 0xff8fd4f7;
				inputField.effectId = 100;
				// The effect is scheduled on ticker1 only when the field has no handle yet.
				if (inputField.effectHandle == null) {
					inputField.effectHandle = GameScene.ticker1.schedule(inputField, inputField.effectId);
				}
				sendButton.backgroundColor = GameConstants.alphaColors[1];
				sendButton.strokeColor = 0xafffff00;
				sendButton.textColor = GameConstants.tagColors[1];

				if (fromServer) {
					Engine.sceneLoader.showScene(root, true);
				} else {
					Element2.setActiveRecursive(root, false);
				}
				TileMap icon;
				// The first session builds the shared entry panel with icon model 68. If the entry
				// panel exists but is hidden, because the last session closed, it is shown again
				// and the alert count is reset to 0.
				if (rootNode == null) {
					iconImage = icon = (TileMap) ObjLoader.requestModel((short) 68).value;
					rootNode = Engine.sceneLoader.parseSprite(hostData, 0, this);
					(indicatorSprite = (AnimSprite) rootNode.getChild(126)).sheet = icon;
					indicatorSprite.pendingId = 0;
					rootNode.onEvent(0, 0, -5, 0, null);
					rootNode.tag = this;
					indicatorSprite.updateLayout(false);
					Engine.sceneLoader.showScene(rootNode, false);
					hostData = null;
				} else if (!rootNode.visible) {
					Element2.setActiveRecursive(rootNode, true);
					Engine.sceneLoader.showScene(rootNode, false);
					indicatorSprite.animIndex = (byte) (activeCount = 0);
				}
				// The popup list is built once and starts inactive, with cellSize 100.
				if (popupNode == null) {
					popupNode = Engine.sceneLoader.parseSprite(popupData, 0, this);
					popupNode.onEvent(0, 0, -5, 0, null);
					popupData = null;
					Element2.setActiveRecursive(popupNode, false);
					(listWidget = (GridWidget) popupNode.getChild(127)).cellSize = 100;
				}
				// Each new session appends one row. The first cell gets one-slot frame arrays
				// holding the shared icon with state 0 (unlit) and is tagged with this session for
				// later lookups by tag; column 1 shows the title.
				listWidget.addCellCount(1);
				int row = listWidget.rowCount - 1;
				MenuItem acell = listWidget.cells[row][0];
				acell.frameTimers = new short[1];
				acell.frameSprites = new TileMap[1];
				acell.frameTimes = new long[1];
				acell.tag = this;
				acell.frameImages = new CacheEntry[1];
				acell.frameSprites[0] = iconImage;
				acell.frameStates = new byte[1];
				acell.frameStates[0] = 0;
				acell.frameIndices = new byte[1];
				acell.frameIndices[0] = 0;
				listWidget.linkCell(acell);
				listWidget.cells[row][1].text = title;
			} else {
				ChatPanel.this.toggleVoicePanel();
			}
		}
		return 0;
	}

	@Override
	protected void onEvent(int event, int row, int col, int index, Object data) {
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
	}

	/**
	 * The remaining callback methods return fixed values or do nothing.
	 */
	@Override
	public byte checkHit(int arg0, int arg1, byte arg2) {
		return 0;
	}

	@Override
	public int getCritChance(Element2 sender, short request) {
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
	public int getHitChance(Element2 sender, short request) {
		return 0;
	}

	@Override
	public int getLength(int index) {
		return 0;
	}

	@Override
	public int getSlotValue(Panel source, short newValue) {
		return 0;
	}

	@Override
	public int getTeamId(Element2 sender) {
		return 0;
	}
}
