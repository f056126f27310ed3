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
	static String[] raceNames = GameConstants.classNames;
	/** the kinds' tags before a role's name (PlayerSprite.kindCode): 0 no kind, 1 and 2 the two sides */
	static String[] tagNames = {"", "[东]", "[西]"};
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
	byte ownKind;
	int gold;
	int silver;
	int balance;
	int tokens;
	int boundMoney;
	int silverCount;
	int potions;
	int unitLevel;
	short skillPoints;
	int selectedSkill;
	/** The clan, guild and office standing (PacketDispatcher.CLAN_STANDING): clanRank 2 the clan's
	 * leader, guildRank 3 the guild's master, rank the office held (OfficeMenu.titles), 0 none. */
	int clanId;
	int clanRank;
	int guildId;
	int guildRank;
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
	/** The portal that targetMap stands on, and what the walk does on the map it leads to (beginTransition). */
	SaveRecord portal;
	Bounds route;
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
	/** The HUD's top panel (the minimap's) whose bottom edge the skill cursor is centred below (showTarget). */
	Panel bottomPanel;
	AnimSprite prizeInfo;
	TradeHolder tradeHolder;
	/** The trade with another player (layout 42), opened by PacketDispatcher.TRADE_OPEN. */
	TradeScreen trade;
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
	/** The drag pad: while a finger drags on the map (dragState 1) the hero walks in its direction. */
	DragPad pad;
	/** 1 while a dialog holds the player: auto-hunting pauses. */
	byte dialogState;

	public Player(Engine world) {
		this.world = world;
		this.owner = world;
		this.tradeHolder = new TradeHolder(this);
		this.chatA = new FloatingText(true);
		this.chatB = new FloatingText(false);
		this.sceneLoader = new MapView(this);
		this.cursor = new MoveCursor(this);
		this.pathing = new Pathing(this);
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
		this.mainPlayer = this;
		bindBody();
		// the login stage goes; the world, now in its in-game mode, gets a tile grid around the
		// player and the player on its tile
		LoadingDialog.dismiss();
		CharacterCreateScene.dispose();
		CharSelectScene.close();
		LoginScene.stop();
		this.world.mode = 1;
		// the HUD of the world, each shown on top of the one before: the minimap (layout 29,
		// redrawn on its tick), the skill wheel (hud, mode 0, layout 18) and the item wheel
		// (skillWheel, mode 1, layout 17); SkillWheelScene takes its layout id from its
		// listenerArg. The map comes after the minimap, which shows its picture.
		this.sceneLoader.update();
		GameScene.ticker1.schedule(this.sceneLoader, 500);
		enterMap();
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
	 * the team table (layout 88) on them, the player list (layout 71), the HUD that the quest and exp packets refresh, the bag
	 * screen of the main menu, the command page (layout 69) and the exp bar (layout 86), whose
	 * maxValue makes its progress a percent.
	 */
	private void makeRoleObjects() {
		this.player.items = new Item[Engine.bagCapacity];
		this.player.panels = new StatusRecord[5];
		this.player.panels[4] = new StatusRecord();
		this.player.panels[4].value = this.id;
		this.player.gameTable = new GameTable(this.player);
		this.panels[0] = new MapScene(TARGET_FRAME, (byte) 0, (short) 190, (short) 4, true);
		this.playerScreen = new PlayerListScreen(this);
		this.battle = new GameHud(this);
		// the quick slots are the item wheel's slots: each slot sprite's tag is the item it holds
		this.battle.slots = this.skillWheel.frontSprites;
		this.bag = Engine.sceneLoader.controller.navMenu;
		this.sideMenu = new RoleSheet();
		this.skillCommand = new SkillCommand((short) 69);
		// the quest book (the main menu's, layout 97) is told of every quest packet, from the
		// first on, and opens the same command page as the minimap; the quest effects stand on
		// the role's sprite; the command page's button 125 starts the item wheel centre's timer
		this.player.uiRefresher = Engine.sceneLoader.controller.toolbar;
		this.player.uiRefresher.dialog = this.skillCommand;
		this.world.roleId = this.uid;
		this.prizeInfo = this.skillWheel.centerSprite;
		this.tradeHolder.sheet = new EffectLayer();
		this.tradeHolder.sheet.maxValue = 100;
		this.tradeHolder.sheet.load();
		this.bottomPanel = this.sceneLoader.scene;
		makeDragPad();
		this.trade = new TradeScreen();
	}

	/**
	 * The drag pad (layout 180): child 1 the ring (DragPad.thumb), 2 the knob; the ring sits a
	 * knob's size in from the corner, so the pad's centre is a knob and half a ring in and the
	 * knob goes as far as the ring's edge. Hidden until a drag on the map starts (GameScene).
	 */
	private void makeDragPad() {
		this.pad = new DragPad();
		this.pad.game = this;
		this.pad.target = Engine.sceneLoader.load(Engine.loadData(180, (byte) 9, new ActorNode()), 0, this.pad);
		this.pad.thumb = (AnimSprite) this.pad.target.findChild(1);
		this.pad.knob = (AnimSprite) this.pad.target.findChild(2);
		this.pad.target.onEvent(0, 0, -5, 0, null);
		this.pad.startX2 = this.pad.knob.width2 + this.pad.thumb.width2 / 2;
		this.pad.startY2 = this.pad.knob.height2 + this.pad.thumb.height2 / 2;
		this.pad.radiusSq = this.pad.thumb.width2 * this.pad.thumb.width2 / 4;
		Panel.setActive(this.pad.target, false);
	}

	/**
	 * The hero is on map mapId at tile (originX, originY): the map is read (Engine.loadMap, which
	 * also empties the grid and gives the minimap its picture), and the hero stands on its tile
	 * with the camera on it.
	 */
	private void enterMap() {
		this.world.loadMap(this.mapId);
		place();
		this.world.addSprite(this);
		showCell(this);
	}

	/**
	 * The role changes maps (PacketDispatcher.MAP_ENTER, [int map id][short x][short y] at 4):
	 * the walk stops and the hero enters the map at that tile; the HUD stays. A walk that
	 * beginTransition led through a portal goes on there as its route (Bounds) says: width -1
	 * the tile left/top, -2 the walk target left, -3 the object height at the tile left/top,
	 * else the object width.
	 */
	final void changeMap(byte[] frame) {
		stopMoving();
		this.mapId = GameConnection.readInt(frame, 4);
		this.originX = GameConnection.readShort(frame, 8);
		this.originY = GameConnection.readShort(frame, 10);
		enterMap();
		Bounds next = this.route;
		this.route = null;
		if (next == null || pendingMap != this.mapId) {
			return;
		}
		switch (next.width) {
		case -1:
			GameScene.netHandler.moveToLocation(this.mapId, (short) next.left, (short) next.top);
			break;
		case -2:
			GameScene.netHandler.enterSceneWithId(this.mapId, (short) next.left);
			break;
		case -3:
			GameScene.netHandler.moveToPoint(this.mapId, next.height, (short) next.left, (short) next.top);
			break;
		default:
			GameScene.netHandler.moveByTransition(this.mapId, next.width);
		}
	}

	/** the target frame's layout (panels[0], MapScene) */
	static final short TARGET_FRAME = 153;

	/**
	 * Another role comes into view (PacketDispatcher.ACTOR_PLAYER): [long id][short x][short y]
	 * [byte gender][byte kind][byte facing][byte class, raceIndex][UTF-16 name] at 4. Its figure is
	 * the base look of its gender (1 male, 2 female) with no title or level picture; like the hero,
	 * its level field holds its id.
	 */
	final void spawnPlayer(byte[] frame) {
		long id = GameConnection.readLong(frame, 4);
		PlayerSprite other = new PlayerSprite(this.world, GameConnection.readUnicodeString(frame, 20), id, (int) id, (short) 0, (short) 0, "", (byte) 0, (short) 0, (short) 0, (short) 0, (short) 5053, (short) 0,
				GameConnection.readShort(frame, 12), GameConnection.readShort(frame, 14), frame[16], (byte) 0, frame[18], frame[17], (short) 0, (short) 0, (short) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, false, null);
		other.raceIndex = frame[19];
		this.world.addSprite(other);
		this.playerScreen.addPlayer(other);
	}

	/**
	 * A unit comes into view (PacketDispatcher.ACTOR_UNIT): [long id][short x][short y][short
	 * level][short model][byte stateFlag (3 pet, 4 summon, 5 escort, 7 monster)][byte colour]
	 * [byte facing][UTF-16 name] at 4. A monster is one to hunt (layerIndex 1).
	 */
	final void spawnUnit(byte[] frame) {
		Anchor unit = new Anchor(this.world, GameConnection.readUnicodeString(frame, 23), GameConnection.readLong(frame, 4), GameConnection.readShort(frame, 16), GameConnection.readShort(frame, 18), (short) 0,
				GameConnection.readShort(frame, 12), GameConnection.readShort(frame, 14), frame[22], (byte) 0, frame[20], false, frame[21], (byte) 0, (byte) 0, null);
		unit.layerIndex = (byte) (frame[20] == 7 ? 1 : 0);
		this.world.addSprite(unit);
	}

	/**
	 * A role or unit in view moves (PacketDispatcher.ACTOR_MOVE): [long id][short x][short y][byte
	 * 1 jumps there, 0 walks one step] at 4; the steps queue on the sprite.
	 */
	final void moveOther(byte[] frame) {
		BaseSprite other = this.world.findByUid(GameConnection.readLong(frame, 4));
		short x = GameConnection.readShort(frame, 12);
		short y = GameConnection.readShort(frame, 14);
		if (other instanceof Anchor) {
			if (frame[16] == 1) {
				this.world.moveUnit(other.uid, other.originX, other.originY, x, y);
				other.onEvent(x, y, -39, 0, null);
			} else {
				((Anchor) other).enqueueStep(x, y, (short) 0);
			}
		} else if (other instanceof PlayerSprite) {
			((PlayerSprite) other).enqueueStep(x, y, (short) 0);
		}
	}

	/**
	 * A role or unit leaves the view (PacketDispatcher.ACTOR_GONE): [long id][byte 1 dies] at 4.
	 * A dying unit plays its death and then leaves the map (Anchor.onDeath); the target frame
	 * closes on one that leaves.
	 */
	final void removeOther(byte[] frame) {
		BaseSprite other = this.world.findByUid(GameConnection.readLong(frame, 4));
		if (other == null) {
			return;
		}
		if (frame[12] == 1 && other instanceof Anchor) {
			((Anchor) other).onDeath();
			return;
		}
		this.world.removeObject(other.uid, other.originX, other.originY);
		this.world.leave(other);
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
		// kind 0 takes no side (its tag is empty), so it is friendly to every kind
		return kind == 0;
	}

	/**
	 * Runs when auto-hunting starts (AutoHuntController.startAutoHunt); mainPlayer is the hero.
	 * Its own walk stops and no target waits, so the hunt's tick picks and walks (walkTo mode 6).
	 */
	static void activate(Object mainPlayer) {
		Player hero = (Player) mainPlayer;
		hero.stopMovement();
		hero.pendingTarget = -1;
		hero.pathReady = true;
	}

	/** Runs when auto-hunting stops (AutoHuntController.stopAutoHunt): the walk to the hunted monster and its target go. */
	static void deactivate(Object mainPlayer) {
		Player hero = (Player) mainPlayer;
		hero.stopMovement();
		hero.cancelTarget();
	}

	/**
	 * Runs while mode is 1 and a push popup opens (PopupPanel): the input is locked while it shows
	 * (Engine.inputLocked, which holds back the chat's voice auto-play and which logging out, script
	 * opcode 2, clears). flagId (nothing sets it) is not read.
	 */
	static void lockPanel(Object flagId) {
		Engine.inputLocked = true;
	}

	/** Runs while mode is 1 and the push popup closes (PopupPanel): the lock is lifted. */
	static void unlockPanel(Object flagId) {
		Engine.inputLocked = false;
	}

	/**
	 * Walks to tile (x,y) one 8-way step at a time along the straight line; the walk ends on
	 * target. Mode 0 is a plain walk, 2 a walk to an object, 6 an attack on via (auto-hunting):
	 * within currentSkill's range the hero stops and casts it once its cooldown is over.
	 */
	final void walkTo(short x, short y, byte mode, BaseSprite via, Object target) {
		if (mode == 6 && via != null && this.currentSkill != null && Math.abs(x - this.originX) <= this.currentSkill.easing && Math.abs(y - this.originY) <= this.currentSkill.easing) {
			stopMoving();
			if (System.currentTimeMillis() - lastUse[this.currentSkill.columns] >= this.currentSkill.value) {
				castSkill(this.currentSkill, via);
			}
			return;
		}
		// another walk than to the portal drops the route through it; the walk stays on the map
		if (target != this.portal) {
			this.route = null;
		}
		x = (short) Math.max(0, Math.min(this.mapWidth - 1, x));
		y = (short) Math.max(0, Math.min(this.mapHeight - 1, y));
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
		} else {
			stopMoving();
		}
	}

	/**
	 * One tile in the drag pad's direction (DragPad.direction: 0 down, 2 right, 4 up, 6 left, the
	 * odd ones the diagonals between; -1 none); the walk tick takes the next while the finger
	 * is down.
	 */
	final void stepToward(byte direction) {
		if (direction < 0) {
			stopMoving();
			return;
		}
		int dx = direction >= 1 && direction <= 3 ? 1 : direction >= 5 ? -1 : 0;
		int dy = direction <= 1 || direction == 7 ? 1 : direction >= 3 && direction <= 5 ? -1 : 0;
		walkTo((short) (this.originX + dx), (short) (this.originY + dy), (byte) 0, this, null);
	}

	/**
	 * The walk reached what it led to: a map object (a SaveRecord, or a TextEntry whose x is
	 * -id of one) is acted on as a tap in its reach acts on it (ActorSprite.getMaxWidth): type 4
	 * by its tile, the others (NPCs, portals) by interact with its payload. A tile ends the walk.
	 */
	private void arrive(Object target) {
		SaveRecord record = null;
		if (target instanceof SaveRecord) {
			record = (SaveRecord) target;
		} else if (target instanceof TextEntry && ((TextEntry) target).x < 0) {
			record = this.world.findTarget(-((TextEntry) target).x);
		}
		if (record == null) {
			return;
		}
		if (record.type == 4) {
			GameScene.packetSender.sendTileAction(record.gridX, record.gridY, record.uid);
		} else {
			GameScene.packetSender.interact(record, record.payload);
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
		// the target frame shows it (MapScene.onEvent 1 by its type); a role's or unit's state
		// comes as TARGET_STATE
		this.panels[0].onEvent(0, sprite.type, 1, 0, sprite);
		this.panels[0].update();
		if (sprite.type <= 1 && sprite != this) {
			GameScene.packetSender.requestEntity(sprite.uid);
		}
	}

	/**
	 * Path to another map: targetMap is the tile of a portal of this map that leads to toMap
	 * (its payload: [int map id][short x][short y]), null when none does; the route is what the
	 * walk does once there (changeMap).
	 */
	final void beginTransition(Bounds route, int fromMap, int toMap) {
		this.targetMap = null;
		for (int i = 0; i < this.world.recordCount; i++) {
			SaveRecord r = this.world.records[i];
			if (r.type == 6 && GameConnection.readInt((byte[]) r.payload, 0) == toMap) {
				this.targetMap = new Bounds();
				this.targetMap.left = r.gridX;
				this.targetMap.top = r.gridY;
				this.portal = r;
				this.route = route;
				pendingMap = toMap;
				return;
			}
		}
	}

	/** Starts walking the route that beginTransition set: to the portal, which is taken on arrival. */
	final void startMove() {
		walkTo((short) this.targetMap.left, (short) this.targetMap.top, (byte) 2, this, this.portal);
	}

	/**
	 * Casts a skill on a target (a sprite, the own player, or a MapEffect of type 10 for a tile);
	 * null means the current target, and the own player when there is none. The request names the
	 * skill, the target's uid (0 for a tile) and its tile (GameConnection.castSkill).
	 */
	final void castSkill(ActorState skill, BaseSprite target) {
		if (target == null) {
			target = this.targetSprite != null ? this.targetSprite : this;
		}
		cast(skill, target instanceof MapEffect ? 0 : target.uid, target.originX, target.originY);
	}

	final void useSkill(ActorState skill) {
		castSkill(skill, this.targetSprite);
	}

	/** A buff on the own player (null) or on a team member (its StatusRecord: value the member's id), as auto-hunting casts it. */
	final void useSkillOn(ActorState skill, Object target) {
		cast(skill, target == null ? this.uid : ((StatusRecord) target).value, this.originX, this.originY);
	}

	/** A sent cast stamps the skill's cooldown group, and the skill wheel restarts its rings, as useItem does. */
	private void cast(ActorState skill, long target, short x, short y) {
		if (GameScene.packetSender.castSkill(skill, target, x, y)) {
			lastUse[skill.columns] = System.currentTimeMillis();
			if (this.hud != null && this.hud.stage != null) {
				this.hud.markCooldown(skill.columns);
			}
		}
	}

	/**
	 * The role's skills (PacketDispatcher.SKILLS): [byte list page][short points][byte slots] at
	 * 4, then per slot of the skill list [byte 1 learned, 0 not] and for a learned one [short id]
	 * [short icon][byte level][int upgrade cost][int cooldown ms][short cooldown group][byte kind]
	 * [byte priority][byte delay][byte range][byte page][short child][UTF-16 name]; then the skill
	 * wheel's 12 slots, [byte list slot + 1, 0 empty] each. A skill keeps its object, which the
	 * wheel, the cursor and the detail hold; the wheel shows its slots again, and a change of the
	 * points (a skill learned or upgraded) builds the shown skill list again.
	 */
	final void applySkills(byte[] frame) {
		ActorState[] old = this.skillSlots;
		boolean learned = old != null && this.skillPoints != GameConnection.readShort(frame, 5);
		this.selectedSkill = frame[4];
		this.skillPoints = GameConnection.readShort(frame, 5);
		this.skillSlots = new ActorState[frame[7]];
		int pos = 8;
		for (int i = 0; i < this.skillSlots.length; i++) {
			if (frame[pos++] == 0) {
				continue;
			}
			ActorState skill = old != null && i < old.length && old[i] != null ? old[i] : new ActorState();
			skill.itemId = GameConnection.readShort(frame, pos);
			skill.iconId = GameConnection.readShort(frame, pos + 2);
			skill.level = frame[pos + 4];
			skill.cost = GameConnection.readInt(frame, pos + 5);
			skill.value = GameConnection.readInt(frame, pos + 9);
			skill.columns = GameConnection.readShort(frame, pos + 13);
			skill.kind = frame[pos + 15];
			skill.priority = frame[pos + 16];
			skill.delay = frame[pos + 17];
			skill.easing = frame[pos + 18];
			skill.page = frame[pos + 19];
			skill.index = GameConnection.readShort(frame, pos + 20);
			skill.name = GameConnection.readUnicodeString(frame, pos + 22);
			pos += 22 + skill.name.length() * 2 + 2;
			this.skillSlots[i] = skill;
		}
		for (int i = 0; i < this.hud.skills.length; i++) {
			this.hud.skills[i] = frame[pos + i] == 0 ? null : this.skillSlots[frame[pos + i] - 1];
		}
		this.hud.update();
		SkillPanel list = Engine.sceneLoader.controller.friendPanel;
		if (learned && list != null && list.view != null && list.view.visible) {
			Engine.sceneLoader.removeSprite(list.view);
			list.view = null;
			list.update();
		}
	}

	/**
	 * A role gets on or off its mount (PacketDispatcher.MOUNT): [long role id][short mount look, 0
	 * on foot] at 4. For the own hero the wheel's mount button shows the state, and the figure
	 * takes its base look again and, mounted, the mount's look over it (a fused batch, as the base
	 * looks are, that onEvent -22 gets in slot 3).
	 */
	final void applyMount(byte[] frame) {
		if (GameConnection.readLong(frame, 4) != this.uid) {
			return;
		}
		short look = GameConnection.readShort(frame, 12);
		this.hud.setToggleState((byte) (look > 0 ? 1 : 0));
		bindBody();
		if (look > 0) {
			Engine.requestResource(look, (byte) 3, -22, this, (short) 3, (byte) 8, (byte) 3);
		}
		this.world.repaint();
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

	/**
	 * The skill wheel's centre button in state 2 (the target's mode is not 0: one to fight, which
	 * a player is chased to, PacketHandler.updatePlayerState) casts the selected skill on it.
	 */
	final void useItem(BaseSprite target) {
		if (this.selectedActor != null) {
			castSkill(this.selectedActor, target);
		}
	}

	/**
	 * Puts a skill on the cursor, in the middle of the map below the minimap (bottomPanel), to pick
	 * its target; text shows beside it. The pointer (CursorThread.sprite, model 30550: action 4 a
	 * skill on the cursor, the others show nothing) is loaded the first time.
	 */
	final void showTarget(ActorState skill, String text) {
		if (Engine.cursor.sprite == null) {
			Engine.cursor.sprite = (TileMap) ObjLoader.requestModel((short) 30550).value;
		}
		this.hud.showDialog(skill, text, true);
	}

	/** Runs when the selected unit dies while auto-hunting is off (Anchor.onDeath). */
	final void changeMode(byte a, byte b, boolean c) {
		// the dead unit is no longer aimed at: the skill wheel's centre goes back to state a (0,
		// no target) and the target frame closes
		clearSelection();
		this.hud.setStateCode(a);
		this.panels[0].release();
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
		sprite.baseY = (short) (int) ((this.offsetY + 1 + this.hitBoxes[0][0].textOffset - Engine.fontAscent) * Engine.scale - sprite.height);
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
		// the title (ownerTitle) one line above the name, centred over the figure
		if (this.ownerTitle != null && this.ownerTitle.length() > 0) {
			paint.setColor(0xFFECDB18);
			x = this.offsetX + (this.graphicsDef == null ? 0 : (int) ((this.graphicsDef.width - Engine.textPaint.measureText(this.ownerTitle)) / 2.0F));
			canvas.drawText(this.ownerTitle, x, y - 1 - Engine.lineHeight, paint);
		}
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
		// The base looks that Engine.loadSheets requested: slot 1 male, slot 2 female; slot 3 the mount's (applyMount).
		if (resultScene == -22) {
			if (globalEventId == 3) {
				applyLook(this.graphicsDef, (ImageBatchLoader) ((CacheEntry) obj).value);
				this.world.repaint();
				return;
			}
			if (globalEventId == 1) {
				defaultBodyA = (ImageBatchLoader) ((CacheEntry) obj).value;
			} else {
				defaultBodyB = (ImageBatchLoader) ((CacheEntry) obj).value;
			}
			return;
		}
		Point2S[] steps = this.path;
		int at = this.pathIndex;
		if (resultScene != GameScene.ticker1.taskPriority || steps == null || at >= steps.length) {
			return;
		}
		Point2S p = steps[at];
		this.pathIndex = (short) (at + 1);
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
		// at the end the drag pad's walk goes on while the finger is down; another walk acts on
		// what it led to
		if (at + 1 == steps.length && steps == this.path) {
			if (this.dragState == 1) {
				stepToward(this.pad.direction);
			} else {
				Object target = this.walkTarget;
				stopMoving();
				arrive(target);
			}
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
