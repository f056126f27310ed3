/*
 * Drives the main menu: it toggles a menu panel that is loaded asynchronously and routes menu
 * button presses to other panels. The first update sets busy and posts a load request; onEvent
 * then parses the loaded bytes into rootNode, centers it horizontally, clears its visible flag and
 * calls update again. From then on, each update flips the menu's active state and switches between
 * the menu and overlayNode. getSlotValue drops both panels when the menu panel is released, so the
 * next update loads it again.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class MainMenuPanel extends Element implements BattleCallback {
	/** 菜单面板与收起时显示的面板 */
	Panel rootNode, overlayNode;

	/** 选中态按钮图像 */
	AnimSprite selectedButton;

	/** 菜单界面资源加载中 */
	boolean busy;
	GameScene game;
	SkillPanel friendPanel;
	AutoHuntController rankPanel;
	Player toast;
	ItemPanel navMenu;
	BattleFieldPage toolbar;

	/**
	 * toast and navMenu both use the shared GameScene.mapRenderer; the toolbar page is created
	 * with id 97.
	 */
	public MainMenuPanel(GameScene game) {
		super();
		toolbar = new BattleFieldPage((short) 97, game);
		this.game = game;
		this.toast = GameScene.mapRenderer;
		navMenu = new ItemPanel(game, GameScene.mapRenderer);

		busy = false;
	}

	@Override
	public final int getStatValue(Element2 sender, short param) {
		// 交换选中状态按钮
		if (selectedButton != null) {
			selectedButton.frameNum = 0;
			selectedButton.animIndex = 1;
		}
		// Every press first resets the previous selection to animIndex 1; only a type -62 sender
		// becomes the new selection with animIndex 0, so other senders leave the old button
		// deselected but still referenced.
		if (sender.type == -62) {
			selectedButton = (AnimSprite) sender;
			selectedButton.frameNum = 0;
			selectedButton.animIndex = 0;
		}
		// param picks the panel to open; 111 toggles this menu itself, and values without a case
		// do nothing beyond the selection change.
		switch (param) {
			case 9:
				GameScene.packetSender.sendPacketWithBody((short) 247, (short) 1, (byte) 1, null);
				break;
			case 1:
				toast.sideMenu.selectedId = toast.level;
				toast.sideMenu.update();
				break;
			case 2:
				navMenu.update();
				break;
			case 3:
				toolbar.update();
				break;
			case 4:
				toast.player.gameTable.controller.update();
				break;
			case 5:
				GuildPanel.instance.update();
				break;
			case 6:
				// The rank and friend panels are created on first use and reused; the rank panel
				// has firstLoad set again on every open.
				if (rankPanel == null) {
					rankPanel = new AutoHuntController();
				}
				rankPanel.firstLoad = true;
				rankPanel.update();
				break;
			case 7:
				if (friendPanel == null) {
					friendPanel = new SkillPanel(GameScene.mapRenderer);
				}
				friendPanel.update();
				break;
			case 8:
				// A new settings page is constructed on each press, and no update call is made
				// here.
				new SystemSettingsPage();
				break;
			case 200:
				RechargeScreen.open();
				break;
			case 201:
				RechargePanel.open();
				break;
			case 111:
				update();
				break;
		}
		return 0;
	}

	@Override
	public int getSlotValue(Panel source, short newValue) {
		// Only the release of the menu panel clears state; it also releases the overlay, so both
		// are rebuilt on the next load.
		if (source == rootNode) {
			rootNode = null;
			if (overlayNode != null) {
				overlayNode.release();
			}
			overlayNode = null;
		}
		return 0;
	}

	@Override
	protected void onEvent(int event, int param1, int param2, int param3, Object param4) {
		// A param2 of -7 toggles the menu only while it is visible; any other value treats param4
		// as the finished load, a CacheEntry holding the layout bytes.
		if (param2 == -7) {
			if (rootNode.visible) {
				update();
			}
		} else {
			ObjLoader.cache.release((CacheEntry) param4);
			byte[] mid = (byte[]) ((CacheEntry) param4).value;
			rootNode = Engine.sceneLoader.parseSprite(mid, 0, this);
			busy = false;
			// The first two bytes of the parsed panel's tag are read as a width, which the
			// centering below subtracts.
			short len = GameConnection.readShort((byte[]) rootNode.tag, 0);
			rootNode.onEvent(0, 0, -5, 0, null);
			// 水平居中
			// This centres the panel horizontally. With screenWidth 800, baseX 0, len 100 and
			// width2 300, the offset is (800 - 0 - 100 - 300) / 2 = 200.
			rootNode.moveTo((short) (rootNode.startY + (Engine.screenWidth - rootNode.baseX - len - rootNode.width2) / 2),
					rootNode.startX);
			// visible is cleared before update, so update's toggle starts from the hidden state.
			rootNode.visible = false;
			update();
		}
	}

	@Override
	public byte update() {
		synchronized (this) {
			// busy blocks a second load request while one is pending; onEvent clears it once the
			// layout arrives.
			if (!busy) {
				if (rootNode == null) {
					busy = true;
					Engine.postEvent(91, (byte) 2, 0, this, (short) 0, (byte) 1, (byte) 3);
				} else {
					Element2.setActiveRecursive(rootNode, rootNode.visible ? false : true);
					if (rootNode.visible) {
						game.activateSprite(rootNode, true);
						overlayNode.visible = false;
						game.removeSprite(overlayNode);
					} else {
						if (selectedButton != null) {
							selectedButton.frameNum = 0;
							selectedButton.animIndex = 1;
							selectedButton = null;
						}
						game.removeSprite(rootNode);
						overlayNode.visible = true;
						game.activateSprite(overlayNode, true);
					}
				}
				// Runs after every call that is not blocked by busy, whether it loaded or toggled.
				toast.player.sender.hide();
			}
		}
		return 0;
	}

	@Override
	protected void reset() {
	}

	@Override
	public void release() {
	}

	@Override
	public byte checkHit(int arg0, int arg1, byte arg2) {
		return 0;
	}

	@Override
	public int getTeamId(Element2 sender) {
		return 0;
	}

	@Override
	public int getHitChance(Element2 sender, short request) {
		return 1;
	}

	@Override
	public int getCritChance(Element2 sender, short request) {
		return 0;
	}

	@Override
	public int getDamageRange(Element2 sender, short request, int score, int score2) {
		return 1;
	}

	@Override
	public int getDefense(Element2 sender, short request) {
		return 1;
	}

	@Override
	public int getSpeed(Element2 sender, short request) {
		return 0;
	}

	@Override
	public int getLength(int index) {
		return 0;
	}

	@Override
	public boolean draw(Canvas canvas, Paint paint, int dirty) {
		return false;
	}
}
