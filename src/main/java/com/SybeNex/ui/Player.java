package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.SybeNex.downjoy.MainActivity;

/**
 * The local player's session in the world (GameScene.mapRenderer): the own hero on the map, its
 * position and walking, its account and role data, the HUD and screen parts that belong to it,
 * and the shared map tables, name tables and message helpers.
 */
public final class Player extends BaseSprite {
	/** Map tile size in world pixels: worldX = tileX * tileWidth. */
	static short tileWidth = 32;
	static short tileHeight = 32;
	/** Per-tile paint index of the current map, and the paints it indexes. */
	static byte[][] colorMap;
	static Paint[] paintColors;
	/** Speech-bubble tail offset, by screen size class. */
	static int[] dialogOffsets = new int[7];
	/** Last use time of each cooldown group (skills and items). */
	static long[] lastUse = new long[64];
	/** Default body and weapon looks: A male, B female. */
	static ImageBatchLoader defaultBodyA;
	static ImageBatchLoader defaultBodyB;
	static ImageBatchLoader defaultWeaponA;
	static ImageBatchLoader defaultWeaponB;
	/** Name tables indexed by server ids. */
	static String[] itemNames;
	static String[] names;
	static String[] raceNames;
	static String[] tagNames;
	static int tagOffset;
	/** 1 while the player walks a path. */
	static byte moveState;
	static byte mapMode;
	/** Map that the current walk leads to, -1 for none. */
	static int pendingMap = -1;

	/** The world (map view, sprite grid and camera). */
	Engine world;
	/** The role's data (items, level, exp, skills); its chat line also shows system messages. */
	PacketHandler player;
	String accountId;
	String playerName;
	String mapName;
	String ownerName;
	String ownerTitle;
	byte[] roleData;
	int id;
	int mapId;
	short mapWidth;
	short mapHeight;
	byte gender;
	byte jobClass;
	byte roleIndex;
	byte ownKind;
	int gold;
	int silver;
	int balance;
	int tokens;
	int boundMoney;
	int silverCount;
	long priceA;
	long priceB;
	long priceC;
	long priceD;
	long priceE;
	int potions;
	int unitLevel;
	short skillPoints;
	int selectedSkill;
	int clanId;
	int clanRank;
	int guildId;
	int guildRank;
	int guildLevel;
	int factionLevel;
	int officeRank;
	int rank;
	int teamId;
	int sceneType;
	int stateValue;
	int themeColor;

	/** Walking: the tiles still to step on, the next one, and what the walk ends on. */
	Point2S[] path;
	short pathIndex;
	Object walkTarget;
	Effect walkTimer;
	Bounds targetMap;
	byte moveMode;
	byte inputMode;
	byte actionMode;
	byte huntMode;
	byte autoMode;
	byte combatState;
	byte tradeMode;
	byte menuState;
	byte moveLocked;
	byte dragState;
	byte stage;
	byte panelState;
	byte selectedIndex;
	byte skillSlot;
	int pendingTarget = -1;
	boolean pathReady;
	boolean actionPending;
	boolean pendingAction;
	boolean menuVisible;
	boolean busy;
	short lastX;
	short lastY;
	long[] lastUseTimes = new long[4];
	byte lastUseIndex;
	Point dragPos = new Point();
	Object mainPlayer;
	Object flagId;

	/** Sprites the player aims at: the target, the locked one and the selected one. */
	BaseSprite targetSprite;
	BaseSprite clickTarget;
	BaseSprite guardTarget;
	BaseSprite lockedActor;
	BaseSprite selectedUnit;
	ActorSprite menuTarget;
	PlayerSprite currentPlace;
	Anchor pet;
	Anchor summonSlot;
	ActorState[] skillSlots;
	ActorState currentSkill;
	ActorState focusedActor;
	ActorState selectedActor;

	/** HUD and screens owned by the session. */
	MapView sceneLoader;
	/** Portrait frames: 0 the target, 1 the summon, 2 the pet, 3 and 4 team members. */
	MapScene[] panels = new MapScene[5];
	/** The own portrait frame: its bars show hp/max and mp/max (PacketHandler.updateEntityPosition). */
	MapScene camera;
	/**
	 * The two HUD wheels: hud is the skill wheel (mode 0, with the mount and auto-hunt buttons and
	 * the centre button whose state follows the target), skillWheel the item wheel (mode 1, with
	 * the item counts).
	 */
	SkillWheelScene hud;
	SkillWheelScene skillWheel;
	GameHud battle;
	SkillCommand skillCommand;
	Panel bottomPanel;
	AnimSprite prizeInfo;
	TradeHolder tradeHolder;
	AutoHuntController autoHunt;
	FloatingText chatA;
	FloatingText chatB;
	PlayerListScreen playerScreen;
	Element popup;
	/** The panels whose hosts show the purse (attachPanel). */
	Panel[] moneyViews = new Panel[8];
	/** The bag (the main menu's ItemPanel), opened from the item wheel's bag button. */
	ItemPanel bag;
	/** The character sheet; other roles' sheets open in it too. */
	RoleSheet sideMenu;
	/** Repainted after a task-page command while panelState is 1. */
	Panel overlayPanel;
	/** Reset when the drag pad comes up while stage is 1. */
	Panel tracker;
	MoveCursor cursor;
	Pathing pathing;
	/** 1 while a dialog holds the player: auto-hunting pauses. */
	byte dialogState;

	public Player(Engine world) {
		this.world = world;
		this.owner = world;
		this.tradeHolder = new TradeHolder(this);
		this.chatA = new FloatingText(true);
		this.chatB = new FloatingText(false);
		this.sceneLoader = new MapView(this);
	}

	/**
	 * The chosen role enters the world: [long role id][UTF-16 name][short level][byte job]
	 * [byte gender][int map id][short x][short y] at 4 (PacketDispatcher.ENTER_WORLD). Callers
	 * compare uid, id and the inherited level with role ids (chat, voice, the character
	 * sheet), so all three hold it; the level is the PacketHandler's. The hero stands on tile
	 * (x,y) and the camera is on it.
	 */
	final void enterWorld(byte[] frame) {
		long roleId = GameConnection.readLong(frame, 4);
		this.uid = roleId;
		this.id = (int) roleId;
		this.level = (int) roleId;
		this.playerName = GameConnection.readUnicodeString(frame, 12);
		this.label = this.playerName;
		int pos = 12 + this.playerName.length() * 2 + 2;
		this.player.level = GameConnection.readShort(frame, pos);
		this.jobClass = frame[pos + 2];
		this.gender = frame[pos + 3];
		this.mapId = GameConnection.readInt(frame, pos + 4);
		this.originX = GameConnection.readShort(frame, pos + 8);
		this.originY = GameConnection.readShort(frame, pos + 10);
		this.accountId = GameScene.messageRelay.loginName;
		bindBody();
		// the login stage goes; the world, now in its in-game mode, gets a tile grid around the
		// player and the player on its tile
		LoadingDialog.dismiss();
		CharacterCreateScene.dispose();
		CharSelectScene.close();
		LoginScene.stop();
		this.world.mode = 1;
		this.world.setGrid(Math.max(64, this.originX * 2 + 1), Math.max(64, this.originY * 2 + 1));
		this.world.addSprite(this);
		showCell(this);
		// the HUD of the world, each shown on top of the one before: the minimap (layout 29),
		// the skill wheel (hud, mode 0, layout 18) and the item wheel (skillWheel, mode 1, layout
		// 17); SkillWheelScene takes its layout id from its listenerArg
		this.sceneLoader.update();
		this.hud = new SkillWheelScene((byte) 0);
		this.hud.initSprites();
		this.skillWheel = new SkillWheelScene((byte) 1);
		this.skillWheel.initSprites();
		showMenuButton();
		makeRoleObjects();
		this.world.repaint();
	}

	/**
	 * What the role's packets and screens fill in the world, made when it enters: the bag (as
	 * many slots as Engine.bagCapacity), the portrait rows with the own one ([4], the role's id),
	 * the team table (layout 88) on them, the HUD that the quest and exp packets refresh, the bag
	 * screen of the main menu, the command page (layout 69) and the exp bar (layout 86), whose
	 * maxValue makes its progress a percent.
	 */
	private void makeRoleObjects() {
		this.player.items = new Item[Engine.bagCapacity];
		this.player.panels = new StatusRecord[5];
		this.player.panels[4] = new StatusRecord();
		this.player.panels[4].value = this.id;
		this.player.gameTable = new GameTable(this.player);
		this.battle = new GameHud(this);
		// the quick slots are the item wheel's slots: each slot sprite's tag is the item it holds
		this.battle.slots = this.skillWheel.frontSprites;
		this.bag = Engine.sceneLoader.controller.navMenu;
		this.skillCommand = new SkillCommand((short) 69);
		this.tradeHolder.sheet = new EffectLayer();
		this.tradeHolder.sheet.maxValue = 100;
		this.tradeHolder.sheet.load();
	}

	/**
	 * The role's purse (PacketDispatcher.MONEY): [byte count] at 4, then per amount [byte code]
	 * [int amount]. The codes are those that the screens are told with getDefense(null, code):
	 * 1 gold, 2 silver, 4 balance, 8 silverCount, 16 tokens; each panel that attachPanel
	 * registered hears of each amount.
	 */
	final void applyMoney(byte[] frame) {
		int pos = 5;
		for (int i = 0; i < frame[4]; i++, pos += 5) {
			byte code = frame[pos];
			int amount = GameConnection.readInt(frame, pos + 1);
			switch (code) {
			case 1:
				this.gold = amount;
				break;
			case 2:
				this.silver = amount;
				break;
			case 4:
				this.balance = amount;
				break;
			case 8:
				this.silverCount = amount;
				break;
			case 16:
				this.tokens = amount;
				break;
			}
			for (int j = 0; j < this.moneyViews.length; j++) {
				Panel view = this.moneyViews[j];
				if (view != null && view.releaseFlag != 1 && view.host != null) {
					view.host.getDefense(null, code);
				}
			}
		}
	}

	/**
	 * The main menu's collapsed form on the HUD (MainMenuPanel.overlayNode, layout 90, the menu
	 * its host): its button's tap script is opcode 524 with 0, which toggles the menu
	 * (ScriptExecutor.toggleMenu); the menu takes it off while it is open and shows it again
	 * when it closes, and releases it with its own panel.
	 */
	private void showMenuButton() {
		MainMenuPanel menu = Engine.sceneLoader.controller;
		menu.overlayNode = Engine.sceneLoader.parseSprite(Engine.loadData(90, (byte) 9, new ActorNode()), 0, menu);
		menu.overlayNode.onEvent(0, 0, -5, 0, null);
		Engine.sceneLoader.moveSpriteToList(menu.overlayNode);
	}

	/**
	 * The hero's body, as PlayerSprite puts it on other players: a copy of the map model of its
	 * kind (2 = female: loadA and the B look, else loadB and the A look) with the base look's
	 * frames applied, so that cells[action][direction][frame] holds what draw and the walk show;
	 * the anchors give the name line. The name takes the colour of a player in the normal state
	 * (PlayerSprite.colorValue of status 0), which MapScene shows for the own player too.
	 */
	private void bindBody() {
		TileMap model = this.gender == 2 ? Engine.loadA : Engine.loadB;
		this.graphicsDef = model;
		this.cells = model.copy().cells;
		this.hitBoxes = model.anchors;
		ImageBatchLoader look = this.gender == 2 ? defaultBodyB : defaultBodyA;
		if (look != null) {
			applyLook(model, look);
		}
		this.stepIndex = 0;
		this.rowIndex = 0;
		this.frameIndex = 0;
		this.themeColor = GameConstants.statusColors[0];
		place();
	}

	/**
	 * Applies a fused batch to the body's cells as PlayerSprite.applyBatchSequential does: each
	 * frame record moves the cell it names (found by its cell id when the layer does not hold it)
	 * from the model's position and gives it the member's picture; in modes 1 and 2 the last
	 * record takes the whole picture's size.
	 */
	private void applyLook(TileMap model, ImageBatchLoader loader) {
		FrameHeader[] headers = loader.frameHeaders;
		BitmapSlot[] slots = loader.slots;
		int last = loader.mode == 1 || loader.mode == 2 ? headers.length - 1 : -1;
		for (int i = 0; i < headers.length; i++) {
			FrameHeader header = headers[i];
			int row = header.flagB / model.tileIds[header.type];
			int col = header.flagB % model.tileIds[header.type];
			Cell[] layers = this.cells[header.type][row][col];
			int k = header.flagC;
			if (k >= layers.length || layers[k].id != header.flagE) {
				for (int j = layers.length - 1; j >= 0; j--) {
					if (layers[j].id == header.flagE) {
						k = j;
						break;
					}
				}
			}
			Cell cell = layers[k];
			Cell base = model.cells[header.type][row][col][k];
			cell.x = (short) (base.x + header.shiftX);
			cell.y = (short) (base.y + header.shiftY);
			cell.srcX = header.srcX;
			cell.srcY = header.srcY;
			if (i == last) {
				cell.width = (short) slots[slots.length - 1].bitmap.getWidth();
				cell.height = (short) slots[slots.length - 1].bitmap.getHeight();
			} else {
				cell.width = header.width;
				cell.height = header.height;
			}
			cell.group = slots[header.slotIndex].offsetX;
			cell.setBitmap(slots[header.slotIndex].bitmap);
		}
	}

	/** The body's world position, as PlayerSprite places its players: the model's centre on the tile (originX, originY). */
	private void place() {
		this.startY = (short) (this.originX * tileWidth - this.graphicsDef.centerX);
		this.startX = (short) (this.originY * tileHeight - this.graphicsDef.centerY);
	}

	/** Shows a system message in the role's chat line. */
	static void showMessage(String text, int type) {
		GameScene.mapRenderer.player.sendChatMessage(text, type);
	}

	/** Centres the camera on a sprite's tile. */
	static void showCell(BaseSprite sprite) {
		Engine world = GameScene.mapRenderer.world;
		world.moveCamera(sprite.originX * tileWidth - Engine.screenWidth / 2, sprite.originY * tileHeight - Engine.screenHeight / 2);
	}

	/** Facing row for a step: 0 down, 1 left, 2 up, 3 right (sideways wins on diagonals). */
	static byte directionFor(byte dx, byte dy) {
		if (dx < 0) {
			return 1;
		}
		if (dx > 0) {
			return 3;
		}
		return (byte)(dy < 0 ? 2 : 0);
	}

	static void setPendingMap(int mapIndex) {
		pendingMap = mapIndex;
	}

	/** Whether another player's kind (tagNames index) is friendly to the own kind, ownKind. */
	static boolean isFriendly(byte kind) {
		throw new UnsupportedOperationException("gap: isFriendly: no table of which kinds (PlayerSprite.kindCode) are friendly to ownKind exists in the code");
	}

	/** Runs when auto-hunting starts (AutoHuntController.startAutoHunt). */
	static void activate(Object mainPlayer) {
		throw new UnsupportedOperationException("gap: Player.activate (what mainPlayer is and what starting it does)");
	}

	/** Runs when auto-hunting stops (AutoHuntController.stopAutoHunt). */
	static void deactivate(Object mainPlayer) {
		throw new UnsupportedOperationException("gap: Player.deactivate (what mainPlayer is and what stopping it does)");
	}

	/** Runs while mode is 1 and a push popup opens (PopupPanel). */
	static void lockPanel(Object flagId) {
		throw new UnsupportedOperationException("gap: Player.lockPanel (what flagId is and what it locks)");
	}

	/** Runs while mode is 1 and the push popup closes (PopupPanel). */
	static void unlockPanel(Object flagId) {
		throw new UnsupportedOperationException("gap: Player.unlockPanel (what flagId is and what it unlocks)");
	}

	/**
	 * Walks to tile (x,y) one 8-way step at a time along the straight line; the walk ends on
	 * target. Mode 0 is a plain walk, 2 a walk to an object.
	 */
	final void walkTo(short x, short y, byte mode, BaseSprite via, Object target) {
		int dx = x - this.originX;
		int dy = y - this.originY;
		int steps = Math.max(Math.abs(dx), Math.abs(dy));
		Point2S[] route = new Point2S[steps];
		for (int i = 1; i <= steps; i++) {
			Point2S p = new Point2S();
			p.x = (short)(this.originX + dx * i / steps);
			p.y = (short)(this.originY + dy * i / steps);
			route[i - 1] = p;
		}
		this.walkTarget = target;
		this.path = route;
		this.pathIndex = 0;
		if (steps > 0) {
			moveState = 1;
			if (this.walkTimer == null) {
				this.walkTimer = GameScene.ticker1.schedule(this, 200);
			}
		}
	}

	/** Stops walking: the rest of the path is dropped and the player stays on its tile. */
	final void stopMoving() {
		if (this.walkTimer != null) {
			TaskScheduler.cancel(this.walkTimer);
			this.walkTimer = null;
		}
		this.path = null;
		this.pathIndex = 0;
		moveState = 0;
		if (this.stepIndex == 1) {
			this.stepIndex = 0;
			this.frameIndex = 0;
		}
	}

	/** Drops the action that the walk would end on. */
	final void stopAction() {
		this.walkTarget = null;
		this.actionPending = false;
	}

	final void stopMovement() {
		stopMoving();
		stopAction();
	}

	/** Stops the player while a dialog is open. */
	final void halt() {
		stopMovement();
		this.pathReady = false;
	}

	final void setPathing(boolean on) {
		this.pathReady = on;
	}

	final void setBusy(boolean busy) {
		this.busy = busy;
	}

	final void clearSelection() {
		this.selectedUnit = null;
		this.targetSprite = null;
		this.pendingAction = false;
	}

	final void cancelTarget() {
		this.targetSprite = null;
		this.clickTarget = null;
	}

	final void selectUnit(BaseSprite sprite) {
		this.selectedUnit = sprite;
		this.targetSprite = sprite;
	}

	final void setTarget(BaseSprite sprite, boolean show, byte kind) {
		this.targetSprite = sprite;
		this.clickTarget = sprite;
	}

	/** Path to another map: targetMap is the route's end, null when toMap cannot be reached. */
	final void beginTransition(Bounds route, int fromMap, int toMap) {
		throw new UnsupportedOperationException("gap: beginTransition (no table of links between maps is read anywhere in the code)");
	}

	/** Starts walking the route that beginTransition set. */
	final void startMove() {
		walkTo((short) this.targetMap.left, (short) this.targetMap.top, (byte) 0, this, null);
	}

	/**
	 * Casts a skill on a target (a sprite, the own player, or a MapEffect of type 10 for a tile);
	 * null means the current target.
	 */
	final void castSkill(ActorState skill, BaseSprite target) {
		throw new UnsupportedOperationException("gap: castSkill: no code sends a skill cast (its command and body appear nowhere; sendCommandR only puts a skill in a bar slot)");
	}

	final void useSkill(ActorState skill) {
		castSkill(skill, this.targetSprite);
	}

	/** A buff on the own player (null) or on a team member, as auto-hunting casts it. */
	final void useSkillOn(ActorState skill, Object target) {
		throw new UnsupportedOperationException("gap: useSkillOn: no code sends a skill cast on a team member or the own player (its command and body appear nowhere)");
	}

	/**
	 * Uses an item from the bag: command 29 with [short item id][byte slot][byte 1], the body
	 * ItemPanel sends for the items it checks first. Callers test the cooldown; a sent use
	 * stamps it, and the item wheel restarts the rings of that cooldown group.
	 */
	final void useItem(Item item) {
		byte[] body = new byte[4];
		GameConnection.writeShort(item.itemId, body, 0);
		body[2] = item.slot;
		body[3] = 1;
		if (GameScene.packetSender.sendPacketWithBody((short) 0, (short) 29, (byte) 1, body)) {
			lastUse[item.columns] = System.currentTimeMillis();
			if (this.skillWheel != null && this.skillWheel.stage != null) {
				this.skillWheel.markCooldown(item.columns);
			}
		}
	}

	/** The item wheel's centre button in state 2 (the target's mode is not 0) acts on the target. */
	final void useItem(BaseSprite target) {
		throw new UnsupportedOperationException("gap: useItem(BaseSprite): the item wheel's centre button in state 2 (target mode not 0, PacketHandler.updatePlayerState); nothing shows what it does to such a target");
	}

	/** Puts a skill on the cursor, centred on the screen, to pick its target; text shows beside it. */
	final void showTarget(ActorState skill, String text) {
		this.hud.showDialog(skill, text, true);
	}

	/** Runs when the selected unit dies while auto-hunting is off (Anchor.onDeath). */
	final void changeMode(byte a, byte b, boolean c) {
		throw new UnsupportedOperationException("gap: changeMode (no caller shows what the three values select)");
	}

	/** Shows or hides the skill wheel's mount button. */
	final void setPanelVisible(boolean visible) {
		this.hud.setPanelVisible((byte) (visible ? 1 : 0));
	}

	/**
	 * Places a dialog bubble over the own hero, as Dialog places it over another player: once
	 * the hero is drawn, the bubble's anchor sits on its name line, and its tail is on the left.
	 */
	final void placeBubble(FrameSprite sprite) {
		while (this.graphicsDef == null || this.offsetX >= Engine.offscreenX) {
			Engine.sleep(50);
		}
		sprite.baseY = (short) (int) ((this.offsetY + 1 + this.hitBoxes[0][0].textOffset - Engine.fontAscent) * Engine.scale - sprite.anchorY);
		sprite.baseX = (short) (int) ((this.offsetX + this.graphicsDef.width / 2) * Engine.scale);
		sprite.frameSequence[0] = 0;
		sprite.baseX -= dialogOffsets[Engine.sizeIndex];
		Dialog.lastTailSide = 0;
	}

	/** A kind 2 bubble over the own hero: centred on it and raised by labelOffset, without a tail. */
	final void placeBubble(AnimSprite sprite) {
		while (this.graphicsDef == null || this.offsetX >= Engine.offscreenX) {
			Engine.sleep(50);
		}
		sprite.baseY = (short) (int) ((this.offsetY + 1 + this.hitBoxes[0][0].textOffset - Engine.fontAscent - Engine.labelOffset) * Engine.scale - sprite.anchorY);
		sprite.baseX = (short) (int) ((this.graphicsDef.width / 2 + this.offsetX) * Engine.scale - sprite.width / 2);
	}

	final void hideMenu(boolean now) {
		this.menuVisible = false;
		this.menuTarget = null;
	}

	/** A tap or a new panel drops the open sprite menu and the pending map action. */
	final void refresh() {
		hideMenu(true);
		this.pendingAction = false;
	}

	final void redraw() {
		this.world.repaint();
	}

	final void resetFocus(boolean all) {
		this.selectedUnit = null;
	}

	/**
	 * Shows a panel that belongs to the session; its host hears of the purse's changes
	 * (applyMoney) until the panel is detached or released.
	 */
	final void attachPanel(Panel panel) {
		Engine.sceneLoader.activateSprite(panel, true);
		int free = -1;
		for (int i = 0; i < this.moneyViews.length; i++) {
			if (this.moneyViews[i] == panel) {
				return;
			}
			if (free < 0 && (this.moneyViews[i] == null || this.moneyViews[i].releaseFlag == 1)) {
				free = i;
			}
		}
		if (free >= 0) {
			this.moneyViews[free] = panel;
		}
	}

	final void detachPanel(Panel panel) {
		Engine.sceneLoader.removeSprite(panel);
		for (int i = 0; i < this.moneyViews.length; i++) {
			if (this.moneyViews[i] == panel) {
				this.moneyViews[i] = null;
			}
		}
	}

	/** Puts the camera back on the player after a dialog scrolled it. */
	final void restoreView() {
		showCell(this);
	}

	/** Leaves the game: both connections close and the start screen comes back. */
	final void logout() {
		halt();
		if (GameScene.packetSender != null) {
			GameScene.packetSender.disconnect(true);
		}
		if (GameScene.messageRelay != null) {
			GameScene.messageRelay.disconnect(true);
		}
		MainActivity.instance.selectItem((short) 0);
	}

	/** The name over the hero: a black shadow one pixel left, then the theme colour one pixel up. */
	@Override
	protected final void drawContent(Canvas canvas, Paint paint) {
		if (this.isLocked || this.label == null) {
			return;
		}
		int x = this.offsetX;
		if (this.graphicsDef != null) {
			x += (int) ((this.graphicsDef.width - Engine.textPaint.measureText(this.label)) / 2.0F);
		}
		int y = this.offsetY + 1 - Engine.fontAscent;
		if (this.hitBoxes != null) {
			y += this.hitBoxes[this.stepIndex][this.rowIndex].textOffset;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF000000);
		canvas.drawText(this.label, x - 1, y, paint);
		paint.setColor(this.themeColor);
		canvas.drawText(this.label, x, y - 1, paint);
	}

	@Override
	protected final int getMaxWidth() {
		return 0;
	}

	@Override
	protected final int getMaxHeight() {
		return 0;
	}

	/** Each walk tick moves the player one tile along the path; the camera follows unless fixed. A -22 event delivers a base look. */
	@Override
	protected final void onEvent(int map, int globalEventId, int resultScene, int second, Object obj) {
		// The base looks that Engine.loadSheets requested: slot 1 male, slot 2 female.
		if (resultScene == -22) {
			if (globalEventId == 1) {
				defaultBodyA = (ImageBatchLoader) ((CacheEntry) obj).value;
			} else {
				defaultBodyB = (ImageBatchLoader) ((CacheEntry) obj).value;
			}
			return;
		}
		if (resultScene != GameScene.ticker1.taskPriority || this.path == null) {
			return;
		}
		Point2S p = this.path[this.pathIndex++];
		this.rowIndex = directionFor((byte) Integer.signum(p.x - this.originX), (byte) Integer.signum(p.y - this.originY));
		this.world.moveActor(this.uid, this.originX, this.originY, p.x, p.y);
		this.originX = p.x;
		this.originY = p.y;
		// Walking is action 1; each step shows its next frame.
		if (this.cells != null) {
			this.stepIndex = 1;
			this.frameIndex = (byte) ((this.frameIndex + 1) % this.cells[1][this.rowIndex].length);
		}
		place();
		if (!Config.fixedCamera) {
			showCell(this);
		}
		if (this.pathIndex == this.path.length) {
			stopMoving();
		}
		this.world.repaint();
	}

	@Override
	protected final byte update() {
		return 0;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int layer) {
		if (this.isLocked || this.releaseFlag == 1) {
			return true;
		}
		// phase 1 places the hero from the camera; other phases reuse the place
		if (layer == 1) {
			this.offsetX = (short)(this.startY - this.world.cameraX);
			this.offsetY = (short)(this.startX - this.world.cameraY);
		}
		// The body frame for the action and facing, in the paint of the tile the hero stands on.
		if (this.cells != null) {
			Paint tilePaint = colorMap == null ? paint : paintColors[colorMap[this.originX][this.originY]];
			TileMap.drawCells(this.offsetX, this.offsetY, this.cells[this.stepIndex][this.rowIndex][this.frameIndex], canvas, tilePaint);
		}
		drawContent(canvas, paint);
		return true;
	}

	@Override
	public final void release() {
		stopMoving();
		this.releaseFlag = 1;
	}
}
