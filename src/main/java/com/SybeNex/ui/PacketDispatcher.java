package com.SybeNex.ui;

/**
 * The received-packet dispatcher: each frame that a server link's reader cuts, [short length]
 * [short command][payload], goes to the handler of its command, which reads from offset 4. The
 * received command ids are not in the rest of the code: this table defines them, and the
 * stand-in servers of stubs/ answer with them. A frame for a screen that is not open is dropped.
 */
public final class PacketDispatcher implements GameConnection.Dispatcher {
	/** the zone list after an account login: LoginScene.start(frame, 4) */
	public static final short SERVER_LIST = (short) 0x8001;
	/** the roles of the account after a zone login: CharSelectScene.open(frame), count at 6 */
	public static final short ROLE_LIST = (short) 0x8002;
	/** the reply to a role delete: [short status][UTF-16 name] */
	public static final short ROLE_DELETED = (short) 0x8003;
	/** a refused request: [UTF-16 title][UTF-16 text], shown in a message box */
	public static final short ERROR = (short) 0x8004;
	/** the chosen role enters the world: GameScene.mapRenderer.enterWorld(frame), [long role id][UTF-16 name][short level][byte job][byte gender][int map id][short x][short y] at 4 */
	public static final short ENTER_WORLD = (short) 0x8005;

	/** the role's purse: GameScene.mapRenderer.applyMoney(frame), [byte count] at 4, then [byte code][int amount] each (1 gold, 2 silver, 4 balance, 8 silverCount, 16 tokens) */
	public static final short MONEY = (short) 0x805D;

	// character sheet
	/** exp gained: PacketHandler.handleExpPacket(frame), [int gain][long total][byte kind] at 4 */
	public static final short EXP = (short) 0x8006;
	/** stats of the player or a team member: PacketHandler.updateEntityPosition(frame), [int][long role id] at 4 */
	public static final short ROLE_STATS = (short) 0x8007;

	// inventory
	/** the whole bag: PacketHandler.applyBagSlots(frame, true, false), [byte count] at 4, items from 5 */
	public static final short BAG_ITEMS = (short) 0x8008;
	/** items put in the bag: PacketHandler.applyBagSlots(frame, false, true), [byte count] at 4, items from 5 */
	public static final short BAG_GAINED = (short) 0x8009;
	/** items taken from the bag: PacketHandler.removeItems(frame), [byte count][byte slot]... at 4 */
	public static final short BAG_REMOVED = (short) 0x800A;
	/** a bag slot's new count: PacketHandler.updateItemCount(frame), [short count][byte slot] at 4 */
	public static final short BAG_COUNT = (short) 0x800B;
	/** two bag slots swapped: PacketHandler.swapItemSlots(frame), [byte slot][byte slot] at 4 */
	public static final short BAG_SWAP = (short) 0x800C;
	/** an item's detail screen: ItemInfoScreen.fromBytes(frame), [int item id][short][byte bag slot] at 4 */
	public static final short ITEM_INFO = (short) 0x800D;
	/** opens an item picker: InventoryScreen.load(frame), [short x][short y][6-byte child path] at 4 */
	public static final short ITEM_PICKER = (short) 0x800E;
	/** the items of the open picker: InventoryScreen.onItemList(frame), [short count] at 4, items from 6 */
	public static final short ITEM_PICKER_LIST = (short) 0x800F;
	/**
	 * an item's detail, the answer to cmd 33 [short item id][byte slot][byte 0]: layout 25 filled by
	 * PacketHandler.buildItemTooltip (RequestTask kind 5, as the item's kept copy of this frame
	 * shows it again), [UTF-16 name][short icon][int price][byte slot (127 none, -1 - n quick slot
	 * n)][byte job][ubyte level][byte gender][byte bound][byte quality][byte kind][byte stars]
	 * [byte soul], then what the kind shows, at 4
	 */
	public static final short ITEM_DETAIL = (short) 0x8070;

	// quest and task lists
	/** the quest list: PacketHandler.loadEntityList(frame), [short count] at 4, quests from 6 */
	public static final short QUEST_LIST = (short) 0x8010;
	/** one quest added: PacketHandler.addSingleEntity(frame), [string text] at 4, [short quest id] at 22 */
	public static final short QUEST_ADDED = (short) 0x8011;
	/** a quest's state: PacketHandler.updateEntityState(frame), [short id][short map][short npc][byte state] at 4 */
	public static final short QUEST_STATE = (short) 0x8012;
	/** the schedule: ScheduleController.loadScheduleA(frame), [byte start][byte types][byte entries] at 4 */
	public static final short SCHEDULE = (short) 0x8013;
	/** schedule item states: ScheduleController.updateItemStates(frame, 4), 8-byte records from 4 */
	public static final short SCHEDULE_ITEMS = (short) 0x8014;
	/** schedule rule states: ScheduleController.updateRuleStates(frame, 4), [byte rule][byte state] pairs from 4 */
	public static final short SCHEDULE_RULES = (short) 0x8015;

	// skills
	/** the selected skill slot: PacketHandler.changeSelectedSlot(frame), [short slot] at 4 */
	public static final short SKILL_SLOT = (short) 0x8016;
	/** the role's skills, points and skill wheel: GameScene.mapRenderer.applySkills(frame), [byte list page][short points][byte slots] at 4 */
	public static final short SKILLS = (short) 0x80F0;
	/** a role gets on or off its mount: GameScene.mapRenderer.applyMount(frame), [long role id][short mount look, 0 on foot] at 4 */
	public static final short MOUNT = (short) 0x80F1;

	// auto hunt
	/** the mob table: AutoHuntController.loadMobTable(frame, 4), 24-byte rows from 4 */
	public static final short HUNT_MOBS = (short) 0x8017;

	// chat
	/** a chat line in parts: PacketHandler.dispatchPacket(frame, 4), [byte kind][byte][byte type] at 4 */
	public static final short CHAT = (short) 0x8018;
	/** a fixed-layout chat line: PacketHandler.flushPacket(frame), [byte channel] at 4, sender at 6 */
	public static final short CHAT_LINE = (short) 0x8019;

	// NPC dialogs
	/** an NPC dialog: Dialog.open(frame, 4, 0), [int effect][short npc] at 4 */
	public static final short DIALOG = (short) 0x801A;
	/** a dialog at a map target: Dialog.open(frame, 4, 1), [int effect][long target][short row][short col] at 4 */
	public static final short DIALOG_AT = (short) 0x801B;
	/** a dialog that sends no cue on close: Dialog.openCached(frame, 4, 0), [int effect][short npc] at 4 */
	public static final short DIALOG_CACHED = (short) 0x801C;
	/** the same at a map target: Dialog.openCached(frame, 4, 1), [int effect][long target][short row][short col] at 4 */
	public static final short DIALOG_CACHED_AT = (short) 0x801D;

	// server-driven dialogs, pages and popups
	/** opens a paged screen: PageScreen.open(frame), [short group][short action] at 4, layout id at 26 */
	public static final short PAGE = (short) 0x801E;
	/** more rows of a paged screen: PageScreen.applyUpdate(frame), [short group][short action][int key] at 4 */
	public static final short PAGE_UPDATE = (short) 0x801F;
	/** a timed popup: PopupPanel.show(frame), [int timeout ms][short layout] at 4 */
	public static final short POPUP = (short) 0x8020;
	/** a result screen: ResultScreen.show(frame), [int image][int level][int level] at 4, text at 18 */
	public static final short RESULT = (short) 0x8021;
	/** a countdown: CountdownPanel.register(frame), [int seconds][int request id][UTF-16 title] at 4 */
	public static final short COUNTDOWN = (short) 0x8022;
	/** a countdown ended: CountdownPanel.unregister(frame), [int request id] at 4 */
	public static final short COUNTDOWN_END = (short) 0x8023;

	// minimap and big map
	/** a walking path: BigMapDialog.loadPath(frame, 4), [short count] at 4, [short x][short y] from 6 */
	public static final short MAP_PATH = (short) 0x8024;
	/** the role is on another map (a portal took it there): GameScene.mapRenderer.changeMap(frame), [int map id][short x][short y] at 4 */
	public static final short MAP_ENTER = (short) 0x8060;

	// target frame
	/** the target's stats: PacketHandler.updatePlayerState(frame), [short x][short y][long id] at 4 */
	public static final short TARGET_STATE = (short) 0x8025;
	/** the locked target's status: TargetLock.applyStatus(frame), [short level][byte role][byte type] at 4 */
	public static final short TARGET_STATUS = (short) 0x8026;

	// other roles and units in view
	/** another role comes into view: Player.spawnPlayer(frame), [long id][short x][short y][byte gender][byte kind][byte facing][byte class][UTF-16 name] at 4 */
	public static final short ACTOR_PLAYER = (short) 0x8100;
	/** a unit comes into view: Player.spawnUnit(frame), [long id][short x][short y][short level][short model][byte stateFlag][byte colour][byte facing][UTF-16 name] at 4 */
	public static final short ACTOR_UNIT = (short) 0x8101;
	/** a role or unit moves: Player.moveOther(frame), [long id][short x][short y][short to x][short to y][byte 1 jumps there] at 4 */
	public static final short ACTOR_MOVE = (short) 0x8102;
	/** a role or unit leaves the view or dies: Player.removeOther(frame), [long id][short x][short y][byte 1 dies] at 4 */
	public static final short ACTOR_GONE = (short) 0x8103;

	// team
	/** the whole team: GameTable.restore(frame), [byte count] at 4 */
	public static final short TEAM = (short) 0x8027;
	/** a member joined: GameTable.pushCard(frame), [UTF-16 name] at 4, title at 22, id at 40 */
	public static final short TEAM_JOINED = (short) 0x8028;
	/** a member left: GameTable.removeCard(frame), [int id] at 4 */
	public static final short TEAM_LEFT = (short) 0x8029;
	/** a member's title: GameTable.updateLabel(frame), [int id][UTF-16 title] at 4, rank at 26 */
	public static final short TEAM_LABEL = (short) 0x802A;
	/** the flagged member: GameTable.markSelected(frame), [int id] at 4 */
	public static final short TEAM_MARK = (short) 0x802B;
	/** a page of teams: PlayerListScreen.loadTeamList(frame, 4), [short count] at 4, rows from 6 */
	public static final short TEAM_LIST = (short) 0x802C;

	// guild, clan and offices
	/** clan info, office page 0: GuildPanel.applyClanInfo(frame), [int clan id][int level] at 4 */
	public static final short CLAN_INFO = (short) 0x802D;
	/** office slots, page 1: GuildPanel.applyBadgeSlots(frame), [int clan id][byte role][byte gender][UTF-16 name] at 4 */
	public static final short CLAN_OFFICES = (short) 0x802E;
	/** the ranking, page 2: GuildPanel.applyMemberList(frame), [byte count] at 4, rows from 5 */
	public static final short CLAN_RANKING = (short) 0x802F;
	/** applicants: GuildPanel.applyApplicantList(frame), [byte count][byte list][byte append][byte more] at 4 */
	public static final short CLAN_APPLICANTS = (short) 0x8030;
	/** an applicant removed: GuildPanel.removeSlotItem(frame), [int id][byte list] at 4 */
	public static final short CLAN_APPLICANT_GONE = (short) 0x8031;
	/** the clan profile: GuildPanel.applyClanDetail(frame), [UTF-16 name] at 4, title at 22 */
	public static final short CLAN_DETAIL = (short) 0x8032;
	/** the guild profile: GuildPanel.applyGuildDetail(frame), [UTF-16 name] at 4, title at 22 */
	public static final short GUILD_DETAIL = (short) 0x8033;
	/** one office change: GuildPanel.applySlotUpdate(frame), [int id][byte slot type][byte occupied] at 4 */
	public static final short CLAN_OFFICE = (short) 0x8034;
	/** the clan's members: GuildPanel.applyClanMembers(frame), [short clan id][short online][byte count] at 4 */
	public static final short CLAN_MEMBERS = (short) 0x8035;
	/** one clan of the guild roster: GuildPanel.applyGuildMembers(frame), [UTF-16 name] at 4, id at 22 */
	public static final short GUILD_MEMBERS = (short) 0x8036;
	/** a member joined: GuildPanel.onMemberJoined(frame), [int id][int contribution] at 4 */
	public static final short CLAN_JOINED = (short) 0x8037;
	/** a member left: GuildPanel.onMemberLeft(frame), [int id][short group][UTF-16 name] at 4 */
	public static final short CLAN_LEFT = (short) 0x8038;
	/** a clan left the guild: GuildPanel.onMemberDismissed(frame), [short][short clan id][UTF-16 name] at 4 */
	public static final short GUILD_CLAN_LEFT = (short) 0x8039;
	/** a member's clan rank: GuildPanel.onMemberRankChanged(frame), [int id][short rank] at 4 */
	public static final short CLAN_RANK = (short) 0x803A;
	/** a member's guild title: GuildPanel.onMemberTitleChanged(frame), [int id][short title] at 4 */
	public static final short GUILD_TITLE = (short) 0x803B;
	/** an office's description: OfficeMenu.updateDescription(frame), [UTF-16 index char and text] at 4 */
	public static final short OFFICE_TEXT = (short) 0x803C;
	/** office candidates: OfficeMenu.showTaskList(frame, 4), [short count] at 4, rows from 6 */
	public static final short OFFICE_CANDIDATES = (short) 0x803D;
	/** the role's own clan, guild and office: GuildPanel.applyStanding(frame), [int clan][byte rank][int guild][byte rank][byte office] at 4 */
	public static final short CLAN_STANDING = (short) 0x80B0;

	// family shop
	/** opens the family shop: FamilyManager.enter(frame), [int merit] at 4 */
	public static final short FAMILY = (short) 0x803E;
	/** the family merit: FamilyManager.applyMerit(frame), [int merit][byte][byte][short item] at 4 */
	public static final short FAMILY_MERIT = (short) 0x803F;

	// mail
	/** the mail list: MailScreen.onMailList(frame), [short count] at 4 */
	public static final short MAIL_LIST = (short) 0x8040;
	/** a mail's state: MailScreen.onMailUpdate(frame), [int mail id][int remain time] at 4 */
	public static final short MAIL_UPDATE = (short) 0x8041;
	/** a mail deleted: MailScreen.onMailDelete(frame), [int mail id] at 4 */
	public static final short MAIL_DELETED = (short) 0x8042;
	/** attachment taken: MailScreen.onTakeAttachResult(frame), [int mail id][byte ok] at 4 */
	public static final short MAIL_ATTACHMENT = (short) 0x8043;
	/** the reply to a send: MailScreen.onSendResult(frame), [int result] at 4 */
	public static final short MAIL_SENT = (short) 0x8044;
	/** a mail's text: MailScreen.onMailDetail(frame, 4), [int owner id] at 4 */
	public static final short MAIL_DETAIL = (short) 0x8045;
	/** new mail (on entering the world with unread mail, and as one arrives): MapView.resetScene(), the minimap's mail mark; no body */
	public static final short MAIL_NEW = (short) 0x8130;

	// NPC shop
	/** a page of the shop: PacketHandler.loadShopPage(frame), [short pages][short page] at 4 */
	public static final short SHOP_PAGE = (short) 0x8046;
	/** a goods count: PacketHandler.updateShopItemCount(frame), [int goods id][short count] at 4 */
	public static final short SHOP_COUNT = (short) 0x8047;

	// market and consignment
	/** the reply to a sale: MarketWindow.onSellResponse(frame), [short count] at 10, [byte slot] at 12 */
	public static final short MARKET_SOLD = (short) 0x8048;
	/** the reply to a cancelled bid: MarketWindow.onCancelBuyResponse(frame), [int request][byte ok] at 4 */
	public static final short MARKET_BID_CANCELLED = (short) 0x8049;
	/** a market page: MarketWindow.onListResponse(frame, 4), [int page offset][byte list][byte sort][short count] at 4 */
	public static final short MARKET_LIST = (short) 0x804A;
	/** an auction page: PacketHandler.loadAuctionPage(frame), [short pages][short page] at 4 */
	public static final short AUCTION_PAGE = (short) 0x804B;
	/** a listing sold: ConsignmentWindow.onSellNotice(frame), [int listing][short left][byte] at 4 */
	public static final short CONSIGN_SOLD = (short) 0x804C;
	/** a listing withdrawn: ConsignmentWindow.onDelistNotice(frame), [int listing][byte] at 4 */
	public static final short CONSIGN_DELISTED = (short) 0x804D;
	/** a consignment page: ConsignmentWindow.onListPage(frame, 4), [int start][byte list][byte more][short count] at 4 */
	public static final short CONSIGN_LIST = (short) 0x804E;
	/** a bag slot after a consignment: ConsignmentWindow.onItemUpdate(frame), [short count] at 6, [byte slot] at 8 */
	public static final short CONSIGN_ITEM = (short) 0x804F;

	// warehouse
	/** the warehouse: WarehouseScreen.parseStorageData(frame, 4), [byte op][byte count] at 4 */
	public static final short STORE_DATA = (short) 0x8050;
	/** a store or withdraw: WarehouseScreen.applyStoreResult(frame), [byte bag slot][byte store slot] at 4 */
	public static final short STORE_RESULT = (short) 0x8051;
	/** a withdrawal's answer (0x0226 has none in the code): WarehouseScreen.applyWithdrawResult, [byte storage slot, -1 refused] at 4, after BAG_ITEMS with the item in the bag */
	public static final short STORE_WITHDRAWN = (short) 0x8180;

	// suits
	/** suit info: SuitWindow.updateSuits(frame, 4), [byte mode] at 4, rows from 5 */
	public static final short SUITS = (short) 0x8052;

	// titles
	/** the titles: TitleChangePanel.readTitles(frame, 4), [byte count] at 4, rows from 5 */
	public static final short TITLES = (short) 0x8053;

	// character sheet
	/** a role's sheet: Player.sideMenu.apply(frame), [long role id][UTF-16 name][short level][byte job][UTF-16 title][4 ints hp, max hp, mp, max mp][byte n] at 4, then [byte equipment slot][UTF-16 item name] each */
	public static final short ROLE_SHEET = (short) 0x80A0;
	/** a role's title: Player.sideMenu.applyTitle(frame), [long role id][UTF-16 title] at 4 */
	public static final short ROLE_TITLE = (short) 0x80A1;

	// rankings
	/** a ranking page: RankPage.applyPageData(frame), [short page] at 10, [int type] at 12 */
	public static final short RANK_PAGE = (short) 0x8054;
	/** more ranking rows: RankPage.applyPageUpdate(frame), [int type] at 8, [short first row] at 14 */
	public static final short RANK_UPDATE = (short) 0x8055;

	// challenges
	/** the challenge list: ChallengeBoard.parseList(frame, 4), [byte free][byte gold][byte free local][byte gold local][byte rows] at 4 */
	public static final short CHALLENGES = (short) 0x8056;

	/** opens a challenge board (an NPC's option): ChallengeBoard.open(level), [byte level, 1 the world board, else the local one] at 4 */
	public static final short CHALLENGE_BOARD = (short) 0x80E0;
	/** the challenges changed (one published, accepted or taken back): ChallengeBoard.close(), which asks for the first page again; no body */
	public static final short CHALLENGES_CHANGED = (short) 0x80E1;
	/** the role's own challenge was taken back: ChallengeBoard.instance.checkOwnChallenge(); no body */
	public static final short CHALLENGE_TAKEN_BACK = (short) 0x80E2;

	// lottery
	/** opens the lottery: Lottery.init(frame), [short draws][short type][short game] at 4 */
	public static final short LOTTERY = (short) 0x8057;
	/** a draw: Lottery.onDrawResult(frame), [int slot or -1/-2] at 4 */
	public static final short LOTTERY_DRAW = (short) 0x8058;
	/** the prize table: Lottery.loadPrizeTable(frame), [short draw no] at 8, [short game no] at 10 */
	public static final short LOTTERY_PRIZES = (short) 0x8059;
	/** more prize rows: Lottery.loadSavedTable(frame), [byte mode] at 13, [short rows] at 14 */
	public static final short LOTTERY_ROWS = (short) 0x805A;

	// recharge
	/** the recharge history: RechargeScreen.applyServerData(frame, 4), [short count] at 4, rows from 6 */
	public static final short RECHARGE_HISTORY = (short) 0x805B;
	/** the recharge panel's rows: RechargePanel.applyPayload(frame, 4), [short count] at 4 */
	public static final short RECHARGE_ROWS = (short) 0x805C;

	// account settings
	/** the answer to an account update: AccountScreen.showMessage(text), [UTF-16 text] at 4 */
	public static final short ACCOUNT_UPDATED = (short) 0x805E;

	/** The guild panel's frames go to it once its layout is built; before that its first open fetches all. */
	static boolean guildBuilt() {
		return GuildPanel.instance != null && GuildPanel.instance.rootPanel != null;
	}

	// speed test
	/** a speed-test sample echoed by the line tested: SpeedTestScreen.onSampleReceived(line), [byte line][long sent time] at 4 */
	public static final short SPEED_SAMPLE = (short) 0x80C0;
	// quest walk
	/** the answer to a quest row's walk mark (command 0x08, kind 3): ScriptExecutor.moveToLocation, [int map id][short x][short y] at 4, the tile of the quest's NPC */
	public static final short QUEST_WALK = (short) 0x80D0;
	// goods shop
	/**
	 * a goods shop (LevelPanel), as its constructor reads it: [int level index][short layout][byte
	 * list 0 / tabs 1][byte frame of child 2][byte currency 1/2/4][short group][short command][byte
	 * flag] of the buy request, [byte 0: dialog 11, else 14] at 4; from 32 [short count] and the goods
	 */
	public static final short GOODS_SHOP = (short) 0x8150;

	// trade between two players: TradeScreen.apply(frame), the session's GameScene.mapRenderer.trade
	/** the other player accepted the trade asked for (PlayerActionMenu's cmd 68): the window opens, [int trade id][UTF-16 partner name] at 4 */
	public static final short TRADE_OPEN = (short) 0x8140;
	/** an item put in by either side: TradeScreen.parseItem(frame), [int owner role id] at 4, the BAG_ITEMS record at 8-35, its name at 36 */
	public static final short TRADE_ITEM = (short) 0x8141;
	/** a price put in by either side: [int owner role id][int price] at 4 */
	public static final short TRADE_PRICE = (short) 0x8142;
	/** a side confirmed: [int owner role id] at 4 */
	public static final short TRADE_CONFIRMED = (short) 0x8143;
	/** the trade ended: [byte 1 done, the items and money moved; 2 cancelled] at 4 */
	public static final short TRADE_END = (short) 0x8144;

	// server-driven screens that nothing else opens
	/**
	 * a question whose answer goes back: SimpleDialog.showDialog, [short layout (9 with options, 10
	 * a message)][int request id][short group][short command][byte flag][UTF-16 title][UTF-16
	 * options, ";" between][UTF-16 text] at 4; the answer is group/command/flag with [int request
	 * id][short the option's id]
	 */
	public static final short QUESTION = (short) 0x8110;
	/** a stage's five-minute timer: TimerScreen.show(stage, limit), [int stage][int limit, < 0 layout 158] at 4 */
	public static final short STAGE_TIMER = (short) 0x8111;
	/**
	 * a timed screen: CountdownScreen.start, [short layout][int shown number][int ms][short group]
	 * [short command][byte flag][int arg][byte 1 closable from outside] at 4; at its end it sends
	 * group/command/flag with [int arg]
	 */
	public static final short TIMED_SCREEN = (short) 0x8112;

	// pets
	/** opens a pet's training (an NPC's option): PetTrainPanel.open(type, slot, pet), [byte type 1-4][byte pet slot] at 4, the pet (pet()) from 6 */
	public static final short PET_TRAINING = (short) 0x8170;
	/** a pet after a training: PetTrainPanel.setPet and finishTraining (its look), [byte pet slot] at 4, the pet from 5 */
	public static final short PET = (short) 0x8171;

	/**
	 * A pet as PetTrainPanel reads it: [int id][byte grade][short level][short look][int spirit]
	 * [long exp][4 shorts: the tamed skills' icons][int life][int defence][int resistance]
	 * [int attack][int magic][short rate in tenths of a percent].
	 */
	static SpriteDef pet(byte[] frame, int pos) {
		SpriteDef pet = new SpriteDef();
		pet.count = GameConnection.readInt(frame, pos);
		pet.align = frame[pos + 4];
		pet.kind = GameConnection.readShort(frame, pos + 5);
		pet.speed = GameConnection.readShort(frame, pos + 7);
		pet.frameWidth = GameConnection.readInt(frame, pos + 9);
		pet.duration = GameConnection.readLong(frame, pos + 13);
		pet.frameTable = new short[4];
		for (int i = 0; i < 4; i++) {
			pet.frameTable[i] = GameConnection.readShort(frame, pos + 21 + i * 2);
		}
		pet.frameHeight = GameConnection.readInt(frame, pos + 29);
		pet.paddingX = GameConnection.readInt(frame, pos + 33);
		pet.paddingY = GameConnection.readInt(frame, pos + 37);
		pet.spacing = GameConnection.readInt(frame, pos + 41);
		pet.stride = GameConnection.readInt(frame, pos + 45);
		pet.zOrder = GameConnection.readShort(frame, pos + 49);
		return pet;
	}

	@Override
	public void dispatch(GameConnection link, byte[] frame) {
		PacketHandler handler = GameScene.mapRenderer == null ? null : GameScene.mapRenderer.player;
		switch (GameConnection.readShort(frame, 2)) {
		case SERVER_LIST:
			LoginScene.start(frame, 4);
			break;
		case ROLE_LIST:
			CharacterCreateScene.dispose();
			CharSelectScene.open(frame);
			break;
		case ROLE_DELETED:
			if (CharSelectScene.instance != null) {
				CharSelectScene.instance.onDeleted(frame);
			}
			break;
		case ERROR:
			String title = GameConnection.readUnicodeString(frame, 4);
			SimpleDialog.updateSlot(title, GameConnection.readUnicodeString(frame, 4 + title.length() * 2 + 2), (byte) 1);
			// the answer to the register form's request: its buttons take taps again
			if (RegisterScreen.instance != null) {
				RegisterScreen.instance.setInputsEnabled(true);
			}
			break;
		case ENTER_WORLD:
			GameScene.mapRenderer.enterWorld(frame);
			break;
		case MONEY:
			GameScene.mapRenderer.applyMoney(frame);
			break;
		case EXP:
			if (handler != null) {
				handler.handleExpPacket(frame);
			}
			break;
		case ROLE_STATS:
			if (handler != null) {
				handler.updateEntityPosition(frame);
			}
			break;
		case BAG_ITEMS:
			if (handler != null) {
				handler.applyBagSlots(frame, true, false);
			}
			break;
		case BAG_GAINED:
			if (handler != null) {
				handler.applyBagSlots(frame, false, true);
			}
			break;
		case BAG_REMOVED:
			if (handler != null) {
				handler.removeItems(frame);
			}
			break;
		case BAG_COUNT:
			if (handler != null) {
				handler.updateItemCount(frame);
			}
			break;
		case BAG_SWAP:
			if (handler != null) {
				handler.swapItemSlots(frame);
			}
			break;
		case ITEM_INFO:
			ItemInfoScreen.fromBytes(frame);
			break;
		case ITEM_PICKER:
			InventoryScreen.load(frame);
			break;
		case ITEM_PICKER_LIST:
			if (InventoryScreen.instance != null) {
				InventoryScreen.instance.onItemList(frame);
			}
			break;
		case ITEM_DETAIL:
			new RequestTask(Engine.sceneLoader, (byte) 5, frame, 4, 25, null);
			break;
		case QUEST_LIST:
			if (handler != null) {
				handler.loadEntityList(frame);
			}
			break;
		case QUEST_ADDED:
			if (handler != null) {
				handler.addSingleEntity(frame);
			}
			break;
		case QUEST_STATE:
			if (handler != null) {
				handler.updateEntityState(frame);
			}
			break;
		case SCHEDULE:
			if (ScheduleController.instance != null) {
				ScheduleController.instance.loadScheduleA(frame);
			}
			break;
		case SCHEDULE_ITEMS:
			if (ScheduleController.instance != null && ScheduleController.instance.session != null) {
				ScheduleController.instance.updateItemStates(frame, 4);
			}
			break;
		case SCHEDULE_RULES:
			if (ScheduleController.instance != null && ScheduleController.instance.session != null) {
				ScheduleController.instance.updateRuleStates(frame, 4);
			}
			break;
		case SKILL_SLOT:
			if (handler != null) {
				handler.changeSelectedSlot(frame);
			}
			break;
		case SKILLS:
			GameScene.mapRenderer.applySkills(frame);
			break;
		case MOUNT:
			GameScene.mapRenderer.applyMount(frame);
			break;
		case HUNT_MOBS:
			if (GameScene.mapRenderer != null && GameScene.mapRenderer.autoHunt != null) {
				GameScene.mapRenderer.autoHunt.loadMobTable(frame, 4);
			}
			break;
		case CHAT:
			if (handler != null) {
				handler.dispatchPacket(frame, (short) 4);
			}
			break;
		case CHAT_LINE:
			if (handler != null) {
				handler.flushPacket(frame);
			}
			break;
		case DIALOG:
			Dialog.open(frame, 4, 0);
			break;
		case DIALOG_AT:
			Dialog.open(frame, 4, 1);
			break;
		case DIALOG_CACHED:
			Dialog.openCached(frame, 4, 0);
			break;
		case DIALOG_CACHED_AT:
			Dialog.openCached(frame, 4, 1);
			break;
		case PAGE:
			PageScreen.open(frame);
			break;
		case PAGE_UPDATE:
			PageScreen.applyUpdate(frame);
			break;
		case POPUP:
			PopupPanel.show(frame);
			break;
		case RESULT:
			ResultScreen.show(frame);
			break;
		case COUNTDOWN:
			CountdownPanel.register(frame);
			break;
		case COUNTDOWN_END:
			CountdownPanel.unregister(frame);
			break;
		case QUESTION:
			String question = GameConnection.readUnicodeString(frame, 15);
			String options = GameConnection.readUnicodeString(frame, 17 + question.length() * 2);
			SimpleDialog.showDialog(GameConnection.readShort(frame, 4), question, options,
					GameConnection.readUnicodeString(frame, 19 + question.length() * 2 + options.length() * 2),
					GameConnection.readInt(frame, 6), GameConnection.readShort(frame, 10), GameConnection.readShort(frame, 12), frame[14]);
			break;
		case STAGE_TIMER:
			TimerScreen.show(GameConnection.readInt(frame, 4), GameConnection.readInt(frame, 8));
			break;
		case TIMED_SCREEN:
			CountdownScreen.start(GameConnection.readShort(frame, 4), GameConnection.readInt(frame, 6), GameConnection.readInt(frame, 10),
					GameConnection.readShort(frame, 14), frame[18], GameConnection.readShort(frame, 16), GameConnection.readInt(frame, 19), frame[23]);
			break;
		case MAP_ENTER:
			GameScene.mapRenderer.changeMap(frame);
			break;
		case MAP_PATH:
			if (GameScene.mapRenderer != null && GameScene.mapRenderer.sceneLoader != null
					&& GameScene.mapRenderer.sceneLoader.popup != null) {
				GameScene.mapRenderer.sceneLoader.popup.loadPath(frame, 4);
			}
			break;
		case TARGET_STATE:
			if (handler != null) {
				handler.updatePlayerState(frame);
			}
			break;
		case TARGET_STATUS:
			if (TargetLock.instance != null) {
				TargetLock.instance.applyStatus(frame);
			}
			break;
		case ACTOR_PLAYER:
			GameScene.mapRenderer.spawnPlayer(frame);
			break;
		case ACTOR_UNIT:
			GameScene.mapRenderer.spawnUnit(frame);
			break;
		case ACTOR_MOVE:
			GameScene.mapRenderer.moveOther(frame);
			break;
		case ACTOR_GONE:
			GameScene.mapRenderer.removeOther(frame);
			break;
		case TEAM:
			if (handler != null && handler.gameTable != null) {
				handler.gameTable.restore(frame);
			}
			break;
		case TEAM_JOINED:
			if (handler != null && handler.gameTable != null) {
				handler.gameTable.pushCard(frame);
			}
			break;
		case TEAM_LEFT:
			if (handler != null && handler.gameTable != null) {
				handler.gameTable.removeCard(frame);
			}
			break;
		case TEAM_LABEL:
			if (handler != null && handler.gameTable != null) {
				handler.gameTable.updateLabel(frame);
			}
			break;
		case TEAM_MARK:
			if (handler != null && handler.gameTable != null) {
				handler.gameTable.markSelected(frame);
			}
			break;
		case TEAM_LIST:
			if (GameScene.mapRenderer != null && GameScene.mapRenderer.playerScreen != null) {
				GameScene.mapRenderer.playerScreen.loadTeamList(frame, 4);
			}
			break;
		case CLAN_INFO:
			if (guildBuilt()) {
				GuildPanel.instance.applyClanInfo(frame);
			}
			break;
		case CLAN_OFFICES:
			if (guildBuilt()) {
				GuildPanel.instance.applyBadgeSlots(frame);
			}
			break;
		case CLAN_RANKING:
			if (guildBuilt()) {
				GuildPanel.instance.applyMemberList(frame);
			}
			break;
		case CLAN_APPLICANTS:
			if (guildBuilt()) {
				GuildPanel.instance.applyApplicantList(frame);
			}
			break;
		case CLAN_APPLICANT_GONE:
			if (guildBuilt()) {
				GuildPanel.instance.removeSlotItem(frame);
			}
			break;
		case CLAN_DETAIL:
			if (guildBuilt()) {
				GuildPanel.instance.applyClanDetail(frame);
			}
			break;
		case GUILD_DETAIL:
			if (guildBuilt()) {
				GuildPanel.instance.applyGuildDetail(frame);
			}
			break;
		case CLAN_OFFICE:
			if (guildBuilt()) {
				GuildPanel.instance.applySlotUpdate(frame);
			}
			break;
		case CLAN_MEMBERS:
			if (guildBuilt()) {
				GuildPanel.instance.applyClanMembers(frame);
			}
			break;
		case GUILD_MEMBERS:
			if (guildBuilt()) {
				GuildPanel.instance.applyGuildMembers(frame);
			}
			break;
		case CLAN_JOINED:
			if (guildBuilt()) {
				GuildPanel.instance.onMemberJoined(frame);
			}
			break;
		case CLAN_LEFT:
			if (guildBuilt()) {
				GuildPanel.instance.onMemberLeft(frame);
			}
			break;
		case GUILD_CLAN_LEFT:
			if (guildBuilt()) {
				GuildPanel.instance.onMemberDismissed(frame);
			}
			break;
		case CLAN_RANK:
			if (guildBuilt()) {
				GuildPanel.instance.onMemberRankChanged(frame);
			}
			break;
		case GUILD_TITLE:
			if (guildBuilt()) {
				GuildPanel.instance.onMemberTitleChanged(frame);
			}
			break;
		case CLAN_STANDING:
			if (GuildPanel.instance != null) {
				GuildPanel.instance.applyStanding(frame);
			}
			break;
		case OFFICE_TEXT:
			if (OfficeMenu.instance != null) {
				OfficeMenu.instance.updateDescription(frame);
			}
			break;
		case OFFICE_CANDIDATES:
			if (OfficeMenu.instance != null) {
				OfficeMenu.instance.showTaskList(frame, 4);
			}
			break;
		case FAMILY:
			FamilyManager.enter(frame);
			break;
		case FAMILY_MERIT:
			if (FamilyManager.instance != null) {
				FamilyManager.instance.applyMerit(frame);
			}
			break;
		case MAIL_LIST:
			if (MailScreen.instance != null) {
				MailScreen.instance.onMailList(frame);
			}
			break;
		case MAIL_UPDATE:
			if (MailScreen.instance != null) {
				MailScreen.instance.onMailUpdate(frame);
			}
			break;
		case MAIL_DELETED:
			if (MailScreen.instance != null) {
				MailScreen.instance.onMailDelete(frame);
			}
			break;
		case MAIL_ATTACHMENT:
			if (MailScreen.instance != null) {
				MailScreen.instance.onTakeAttachResult(frame);
			}
			break;
		case MAIL_SENT:
			if (MailScreen.instance != null) {
				MailScreen.instance.onSendResult(frame);
			}
			break;
		case MAIL_DETAIL:
			if (MailScreen.instance != null) {
				MailScreen.instance.onMailDetail(frame, 4);
			}
			break;
		case MAIL_NEW:
			GameScene.mapRenderer.sceneLoader.resetScene();
			break;
		case SHOP_PAGE:
			PacketHandler.loadShopPage(frame);
			break;
		case SHOP_COUNT:
			PacketHandler.updateShopItemCount(frame);
			break;
		case MARKET_SOLD:
			if (MarketWindow.instance != null) {
				MarketWindow.instance.onSellResponse(frame);
			}
			break;
		case MARKET_BID_CANCELLED:
			if (MarketWindow.instance != null) {
				MarketWindow.instance.onCancelBuyResponse(frame);
			}
			break;
		case MARKET_LIST:
			if (frame[8] == 3 && SellScreen.instance != null) {
				SellScreen.instance.onQuote(frame);
			}
			if (MarketWindow.instance != null) {
				MarketWindow.instance.onListResponse(frame, 4);
			}
			break;
		case AUCTION_PAGE:
			PacketHandler.loadAuctionPage(frame);
			break;
		case CONSIGN_SOLD:
			if (ConsignmentWindow.instance != null) {
				ConsignmentWindow.instance.onSellNotice(frame);
			}
			break;
		case CONSIGN_DELISTED:
			if (ConsignmentWindow.instance != null) {
				ConsignmentWindow.instance.onDelistNotice(frame);
			}
			break;
		case CONSIGN_LIST:
			if (ConsignmentWindow.instance != null) {
				ConsignmentWindow.instance.onListPage(frame, 4);
			}
			break;
		case CONSIGN_ITEM:
			if (ConsignmentWindow.instance != null) {
				ConsignmentWindow.instance.onItemUpdate(frame);
			}
			break;
		case STORE_DATA:
			if (WarehouseScreen.instance != null) {
				WarehouseScreen.instance.parseStorageData(frame, 4);
			}
			break;
		case STORE_RESULT:
			if (WarehouseScreen.instance != null) {
				WarehouseScreen.instance.applyStoreResult(frame);
			}
			break;
		case STORE_WITHDRAWN:
			if (WarehouseScreen.instance != null) {
				WarehouseScreen.instance.applyWithdrawResult(frame);
			}
			break;
		case SUITS:
			if (SuitWindow.instance != null) {
				SuitWindow.instance.updateSuits(frame, 4);
			}
			break;
		case TITLES:
			if (TitleChangePanel.instance != null) {
				TitleChangePanel.instance.readTitles(frame, 4);
			}
			break;
		case ROLE_SHEET:
			if (GameScene.mapRenderer != null && GameScene.mapRenderer.sideMenu != null) {
				GameScene.mapRenderer.sideMenu.apply(frame);
			}
			break;
		case ROLE_TITLE:
			if (GameScene.mapRenderer != null && GameScene.mapRenderer.sideMenu != null) {
				GameScene.mapRenderer.sideMenu.applyTitle(frame);
			}
			break;
		case RANK_PAGE:
			if (RankPage.instance != null) {
				RankPage.instance.applyPageData(frame);
			}
			break;
		case RANK_UPDATE:
			if (RankPage.instance != null) {
				RankPage.instance.applyPageUpdate(frame);
			}
			break;
		case CHALLENGES:
			if (ChallengeBoard.instance != null) {
				ChallengeBoard.instance.parseList(frame, 4);
			}
			break;
		case CHALLENGE_BOARD:
			ChallengeBoard.open(frame[4]);
			break;
		case CHALLENGES_CHANGED:
			ChallengeBoard.close();
			break;
		case CHALLENGE_TAKEN_BACK:
			if (ChallengeBoard.instance != null) {
				ChallengeBoard.instance.checkOwnChallenge();
			}
			break;
		case LOTTERY:
			Lottery.init(frame);
			break;
		case LOTTERY_DRAW:
			if (Lottery.instance != null) {
				Lottery.instance.onDrawResult(frame);
			}
			break;
		case LOTTERY_PRIZES:
			if (Lottery.instance != null) {
				Lottery.instance.loadPrizeTable(frame);
			}
			break;
		case LOTTERY_ROWS:
			if (Lottery.instance != null) {
				Lottery.instance.loadSavedTable(frame);
			}
			break;
		case RECHARGE_HISTORY:
			if (RechargeScreen.instance != null) {
				RechargeScreen.instance.applyServerData(frame, 4);
			}
			break;
		case RECHARGE_ROWS:
			if (RechargePanel.instance != null) {
				RechargePanel.instance.applyPayload(frame, 4);
			}
			break;
		case ACCOUNT_UPDATED:
			if (AccountScreen.instance != null) {
				AccountScreen.instance.showMessage(GameConnection.readUnicodeString(frame, 4));
			}
			break;
		case SPEED_SAMPLE:
			if (SpeedTestScreen.instance != null) {
				SpeedTestScreen.instance.onSampleReceived(frame[4]);
			}
			break;
		case PET_TRAINING:
			PetTrainPanel.open(frame[4], frame[5], pet(frame, 6));
			break;
		case PET:
			if (PetTrainPanel.instance != null && PetTrainPanel.instance.window != null && PetTrainPanel.instance.petSlot == frame[4]) {
				SpriteDef pet = pet(frame, 5);
				PetTrainPanel.instance.setPet(pet);
				PetTrainPanel.instance.finishTraining(pet.speed);
			}
			break;
		case QUEST_WALK:
			GameScene.netHandler.moveToLocation(GameConnection.readInt(frame, 4), GameConnection.readShort(frame, 8), GameConnection.readShort(frame, 10));
			break;
		case TRADE_OPEN:
		case TRADE_ITEM:
		case TRADE_PRICE:
		case TRADE_CONFIRMED:
		case TRADE_END:
			GameScene.mapRenderer.trade.apply(frame);
			break;
		case GOODS_SHOP:
			new LevelPanel(Engine.sceneLoader, GameConnection.readInt(frame, 4), GameConnection.readShort(frame, 8), frame[10], String.valueOf(frame[11]), frame[12],
					GameConnection.readShort(frame, 13), GameConnection.readShort(frame, 15), frame[17], frame[18], frame).update();
			break;
		}
	}
}
