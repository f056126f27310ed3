package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The character sheet (main menu tab 1, Player.sideMenu): it shows the role whose id is in
 * selectedId. The own sheet opens with the player's id, and the name links of the friend menu,
 * the office list, the rank table, the challenge window and the result popup open another
 * role's sheet the same way: set selectedId, then update().
 *
 * Its layout (LAYOUT): TextBlocks 1 name, 2 level, 3 class, 4 title, 5 hp, 6 mp; GridWidget 7
 * the equipment (slot, item); buttons 10 the suits and 11 the star suits (SuitWindow modes 1
 * and 2), 12 the titles (TitleChangePanel, in the panel 13 that only the own sheet shows), 50
 * close. Each update() asks the server for the role (GameConnection.requestRoleSheet), whose
 * answer (PacketDispatcher.ROLE_SHEET) fills it.
 */
final class RoleSheet extends Element implements BattleCallback {
	static final short LAYOUT = 205;

	/** Id of the role to show (NamedEntry.value, TextDef.startY, Player.level for the own one). */
	int selectedId;
	Panel session;

	/** Opens the sheet of role selectedId, or brings it up to date when it is open. */
	@Override
	protected final byte update() {
		if (this.session == null) {
			this.session = Engine.sceneLoader.parseSprite(Engine.loadData(LAYOUT, (byte) 9, new ActorNode()), 0, this);
			this.session.onEvent(0, 0, -5, 0, null);
		}
		// the titles are the own role's only (useClip keeps the choice through the layouts)
		Element2 titles = this.session.findChild(13);
		titles.visible = titles.useClip = this.selectedId == GameScene.mapRenderer.id;
		Engine.sceneLoader.activateSprite(this.session, true);
		GameScene.packetSender.requestRoleSheet(this.selectedId);
		return 0;
	}

	/**
	 * The role's data (PacketDispatcher.ROLE_SHEET): [long role id][UTF-16 name][short level]
	 * [byte job 1-6][UTF-16 title][int hp][int max hp][int mp][int max mp][byte n], then n times
	 * [byte equipment slot][UTF-16 item name], at 4. An answer for another role than the one
	 * shown is dropped.
	 */
	final void apply(byte[] frame) {
		Panel sheet = this.session;
		if (sheet == null || GameConnection.readLong(frame, 4) != this.selectedId) {
			return;
		}
		String name = GameConnection.readUnicodeString(frame, 12);
		int pos = 12 + name.length() * 2 + 2;
		String title = GameConnection.readUnicodeString(frame, pos + 3);
		sheet.findChild(1).caption = name;
		sheet.findChild(2).caption = GameConnection.readShort(frame, pos) + "级";
		sheet.findChild(3).caption = GameConstants.classNames[frame[pos + 2] - 1];
		sheet.findChild(4).caption = "称号：" + (title.length() == 0 ? "无" : title);
		pos += 3 + title.length() * 2 + 2;
		sheet.findChild(5).caption = "生命 " + GameConnection.readInt(frame, pos) + "/" + GameConnection.readInt(frame, pos + 4);
		sheet.findChild(6).caption = "法力 " + GameConnection.readInt(frame, pos + 8) + "/" + GameConnection.readInt(frame, pos + 12);
		pos += 16;
		GridWidget equipment = (GridWidget) sheet.findChild(7);
		equipment.clearCells();
		for (int i = frame[pos++]; i > 0; i--) {
			String item = GameConnection.readUnicodeString(frame, pos + 1);
			equipment.addRowWithTexts(new String[] {GameConstants.equipSlots[frame[pos]], item}, null);
			pos += 1 + item.length() * 2 + 2;
		}
		sheet.onEvent(0, 0, -5, 0, null);
		sheet.refresh();
	}

	/**
	 * A role's title (PacketDispatcher.ROLE_TITLE): [long role id][UTF-16 title] at 4. The own
	 * one is Player.ownerTitle, shown over the hero's name; an open sheet of that role shows it.
	 */
	final void applyTitle(byte[] frame) {
		long roleId = GameConnection.readLong(frame, 4);
		String title = GameConnection.readUnicodeString(frame, 12);
		if (roleId == GameScene.mapRenderer.id) {
			GameScene.mapRenderer.ownerTitle = title;
		}
		Panel sheet = this.session;
		if (sheet != null && roleId == this.selectedId) {
			sheet.findChild(4).setCaption("称号：" + (title.length() == 0 ? "无" : title));
		}
	}

	@Override
	public final int getStatValue(Element2 sender, short id) {
		switch (id) {
			case 10:
				SuitWindow.show(this.selectedId, (byte) 1);
				break;
			case 11:
				SuitWindow.show(this.selectedId, (byte) 2);
				break;
			case 12:
				TitleChangePanel.show();
				break;
			case 50:
				this.session.release();
				break;
		}
		return 0;
	}

	/** The sheet was closed: the next update() builds it again. */
	@Override
	public final int getSlotValue(Panel panel, short id) {
		this.session = null;
		return 0;
	}

	@Override
	protected final void onEvent(int x, int y, int event, int arg, Object data) {
	}

	@Override
	public final int getLength(int error) {
		return 0;
	}

	@Override
	protected final void reset() {
	}

	@Override
	public final byte checkHit(int x, int y, byte keyCode) {
		return 0;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int arg) {
		return false;
	}

	@Override
	public final void release() {
	}

	@Override
	public final int getTeamId(Element2 sender) {
		return 0;
	}

	@Override
	public final int getDamageRange(Element2 sender, short id, int dx, int dy) {
		return 0;
	}

	@Override
	public final int getHitChance(Element2 sender, short id) {
		return 0;
	}

	@Override
	public final int getDefense(Element2 sender, short id) {
		return 0;
	}

	@Override
	public final int getSpeed(Element2 sender, short id) {
		return 0;
	}

	@Override
	public final int getCritChance(Element2 sender, short id) {
		return 0;
	}
}
