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
	int playerId;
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
	int unboundMoney;
	int goldCount;
	int goldPrice;
	int goldRate2;
	int silverCount;
	int silverPrice;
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
	Point2S dragPos = new Point2S();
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
	SkillWheelScene skillWheel;
	SkillWheelScene wheelA;
	SkillWheelScene wheelB;
	BattleFieldPage battle;
	SkillCommand skillCommand;
	TargetLock bottomPanel;
	AnimSprite prizeInfo;
	TradeHolder tradeHolder;
	AutoHuntController autoHunt;
	FloatingText chatA;
	FloatingText chatB;
	PlayerListScreen playerScreen;
	Element popup;
	Panel hud;
	Panel bag;
	Panel sidebar;
	Panel sideMenu;
	Panel renderer;
	Panel overlayPanel;
	Panel config;
	Panel challengeForm;
	Panel friendList;
	Panel taskPanel;
	Panel renderState;
	Panel party;
	Panel team;
	Panel cursor;
	Panel pathing;
	Panel tracker;
	Panel dialogOwner;

	public Player(Engine world) {
		this.world = world;
		this.owner = world;
		this.player = new PacketHandler(this);
		this.tradeHolder = new TradeHolder(this);
		this.chatA = new FloatingText(true);
		this.chatB = new FloatingText(false);
		this.sceneLoader = new MapView(this);
	}

	/** Shows a system message in the role's chat line. */
	static void showMessage(String text, int type) {
		GameScene.mapRenderer.player.sendChatMessage(text, type);
	}

	/** Centres the camera on a sprite's tile. */
	static void showCell(BaseSprite sprite) {
		Engine world = GameScene.mapRenderer.world;
		world.cameraX = sprite.originX * tileWidth - Engine.screenWidth / 2;
		world.cameraY = sprite.originY * tileHeight - Engine.screenHeight / 2;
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

	static boolean isFriendly(byte kind) {
		throw new UnsupportedOperationException("gap: isFriendly (faction relations)");
	}

	static void activate(Object mainPlayer) {
		throw new UnsupportedOperationException("gap: Player.activate");
	}

	static void deactivate(Object mainPlayer) {
		throw new UnsupportedOperationException("gap: Player.deactivate");
	}

	static void lockPanel(Object flagId) {
		throw new UnsupportedOperationException("gap: Player.lockPanel");
	}

	static void unlockPanel(Object flagId) {
		throw new UnsupportedOperationException("gap: Player.unlockPanel");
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
		throw new UnsupportedOperationException("gap: beginTransition (map route table)");
	}

	/** Starts walking the route that beginTransition set. */
	final void startMove() {
		walkTo((short) this.targetMap.left, (short) this.targetMap.top, (byte) 0, this, null);
	}

	final void castSkill(ActorState skill, BaseSprite target) {
		throw new UnsupportedOperationException("gap: castSkill");
	}

	final void useSkill(ActorState skill) {
		castSkill(skill, this.targetSprite);
	}

	final void useSkillOn(ActorState skill, Object target) {
		throw new UnsupportedOperationException("gap: useSkillOn");
	}

	final void useItem(Item item) {
		throw new UnsupportedOperationException("gap: useItem");
	}

	final void showTarget(ActorState skill, Object target) {
		throw new UnsupportedOperationException("gap: showTarget");
	}

	final void changeMode(byte a, byte b, boolean c) {
		throw new UnsupportedOperationException("gap: changeMode");
	}

	final void setPanelVisible(boolean visible) {
		throw new UnsupportedOperationException("gap: setPanelVisible");
	}

	final void placeBubble(Element2 sprite) {
		throw new UnsupportedOperationException("gap: placeBubble");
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

	/** Shows a panel that belongs to the session. */
	final void attachPanel(Panel panel) {
		Engine.sceneLoader.activateSprite(panel, true);
	}

	final void detachPanel(Panel panel) {
		Engine.sceneLoader.removeSprite(panel);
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

	@Override
	protected final void drawContent(Canvas canvas, Paint paint) {
		throw new UnsupportedOperationException("gap: drawing the own hero");
	}

	@Override
	protected final int getMaxWidth() {
		return 0;
	}

	@Override
	protected final int getMaxHeight() {
		return 0;
	}

	/** Each walk tick moves the player one tile along the path; the camera follows unless fixed. */
	@Override
	protected final void onEvent(int map, int globalEventId, int resultScene, int second, Object obj) {
		if (resultScene != GameScene.ticker1.taskPriority || this.path == null) {
			return;
		}
		Point2S p = this.path[this.pathIndex++];
		this.rowIndex = directionFor((byte) Integer.signum(p.x - this.originX), (byte) Integer.signum(p.y - this.originY));
		this.world.moveActor(this.uid, this.originX, this.originY, p.x, p.y);
		this.originX = p.x;
		this.originY = p.y;
		this.startY = (short)(this.originX * tileWidth);
		this.startX = (short)(this.originY * tileHeight);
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
		if (this.releaseFlag == 1) {
			return true;
		}
		this.offsetX = (short)(this.startY - this.world.cameraX);
		this.offsetY = (short)(this.startX - this.world.cameraY);
		drawContent(canvas, paint);
		return true;
	}

	@Override
	public final void release() {
		stopMoving();
		this.releaseFlag = 1;
	}
}
