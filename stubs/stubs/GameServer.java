// Stand-in for the login and game servers: accounts (register with a phone code, login, password and phone change), the zone list, the role list, role create and delete, entering the world, the speed test's echo, the bag (use, split, sort, drop, detail, quick slots, the item picker), and chat relayed between the sessions in the world, each answered from this server's own state.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import com.SybeNex.ui.ChallengePublisher;
import com.SybeNex.ui.GameConnection;
import com.SybeNex.ui.PacketDispatcher;

import static com.SybeNex.ui.GameConnection.readAsciiString;
import static com.SybeNex.ui.GameConnection.readInt;
import static com.SybeNex.ui.GameConnection.readLong;
import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.readUnicodeString;
import static com.SybeNex.ui.GameConnection.writeAscii;
import static com.SybeNex.ui.GameConnection.writeInt;
import static com.SybeNex.ui.GameConnection.writeLong;
import static com.SybeNex.ui.GameConnection.writeUnicode;

/**
 * Listens on 127.0.0.1 only, on two ports: the login port (ServerConnection.loginPort) and the game
 * port (GameConnection.serverPort). Frames both ways are big-endian {@code [short totalLength]
 * [short command][payload]}; a request's payload starts with {@code [short group][byte flag]}, so its
 * body is at offset 7. Every answer is computed from the request and the state below: accounts
 * (name, password, bound phone, the roles), the zones, and the live connections. Requests this
 * server does not know get no answer.
 */
public class GameServer
{
	// ---------------------------------------------------------------- requests the client sends
	/** ServerConnection.login: [UTF-16 name][UTF-16 password]. Login port. */
	static final int LOGIN = 0x0235;
	/** GameConnection.loginAccount(ItemInfo, ..): [int secondsUntilOpen][short x][short y][UTF-16 name][UTF-16 password]. */
	static final int ZONE_LOGIN = 0x0201;
	/** GameConnection.reconnectSession: [long roleId][byte mode][UTF-16 name][ASCII key, 0]. */
	static final int ENTER = 0x0202;
	/** GameConnection.createCharacter: [byte gender][byte job][UTF-16 name]. */
	static final int CREATE_ROLE = 0x0203;
	/** GameConnection.requestVerifyCode: [UTF-16 phone][UTF-16 code][UTF-16 account]. */
	static final int VERIFY_CODE = 0x0204;
	/** GameConnection.loginAccount(String, ..): [UTF-16 account][UTF-16 password][UTF-16 code]. */
	static final int REGISTER = 0x0205;
	/** ServerConnection.updateAccount: [UTF-16 name][UTF-16 password][UTF-16 phone]. */
	static final int UPDATE_ACCOUNT = 0x0206;
	/** GameConnection.sendCommand4004: [byte gender]; no handler for an answer exists, so none is sent. */
	static final int ROLE_LOOK = 0x4004;
	/** RechargeScreen's prepaid card: group 0 / command 75, [int amount][byte cardType][byte 1][card no @6][password @46]. */
	static final int CARD_RECHARGE = 75;
	/**
	 * GameConnection.sendCommand0108: [int kind][int amount]. Kind 10 (RechargeScreen's tab 1) and 1
	 * (Engine.rechargeCmd, RechargePanel) are recharges; any other first int is the consignment buy's
	 * entry id, so no consignment entry may have the id 1 or 10.
	 */
	static final int RECHARGE_OR_BUY = 0x0108;
	/** GameConnection.sendCommand026: the recharge history, no body. */
	static final int RECHARGE_LOG = 0x021D;
	/** GameConnection.requestRoleSheet: [long role id]; answered by ROLE_SHEET. */
	static final int SHEET = 0x0270;
	/** GameConnection.requestSuitInfo: [long role id][byte mode]; answered by SUITS. */
	static final int SUIT_INFO = 0x0220;
	/** GameConnection.sendByteValue: [byte title id], the role's new title; answered by ROLE_TITLE. */
	static final int SET_TITLE = 0x0221;
	/** GameConnection.sendQuery: the role's titles; answered by TITLES. */
	static final int TITLE_LIST = 0x0222;
	/** GameConnection.interact: [long uid][payload], a map object acted on; a portal takes the role to its map (MAP_ENTER), an NPC answers (Npcs). */
	static final int INTERACT = 0x0208;
	/** GameConnection.deleteRole: [UTF-16 name], answered by ROLE_DELETED. */
	static final int DELETE_ROLE = 0x0230;
	/** GameConnection.sendStatus, a speed-test sample: [byte line][long sent time], echoed as SPEED_SAMPLE. Game port, no login needed. */
	static final int SPEED_TEST = 0x022A;
	/** GameConnection.sendChatMessage: [byte channel][int target][UTF-16 text]; the target is a role id on channel 1. */
	static final int CHAT_SEND = 0x0207;
	/** GameConnection.sendPlayerState, a voice clip uploaded: [byte channel][int target][long clip time][int file length][int ms]. */
	static final int VOICE_SENT = 0x0225;
	/**
	 * The frame of an item link: a link's frame is made here and sent back by the client as it got
	 * it (ChatScene: link.id, link.target, link.type, link.data): [int owner role id][short item id];
	 * the id is one GameConnection does not use. It is answered with a system line: the item, its
	 * owner as a name link and the owner's place as a position.
	 */
	static final int ITEM_LINK = 0x0280;
	/** GameConnection.sendCommand08, a quest row tapped: [short quest id][byte kind], 1 its text (ERROR), 3 walk to its NPC (QUEST_WALK). */
	static final int QUEST_ASK = 0x08;
	/** GameConnection.remove: [short quest id], the client found that the bag now does (or no longer does) hold what the quest asks; answered by QUEST_STATE. */
	static final int QUEST_CHECK = 0x0217;
	/** GameConnection.sendTwoBytes: [byte version][byte version] of the schedule blocks the client holds; answered by SCHEDULE. */
	static final int SCHEDULE_ASK = 0x021E;
	/** GameConnection.sendCommand011e: the schedule's states; answered by SCHEDULE_ITEMS and SCHEDULE_RULES. */
	static final int SCHEDULE_STATES = 0x011E;
	/** ScheduleController, a rule's row tapped: [byte rule id], take part; the rule's quest comes as QUEST_ADDED. */
	static final int SCHEDULE_JOIN = 113;
	/** ScheduleController, an item's row tapped: [byte item id]; answered by its text (ERROR). */
	static final int SCHEDULE_ITEM = 114;

	// the bag (group 0)
	/** ItemPanel, Player.useItem, ItemInfoScreen: [short item id][byte slot][byte 1]. */
	static final int USE_ITEM = 29;
	/** ItemPanel's split window: [short item id][byte slot][short count split off]. */
	static final int SPLIT_ITEM = 30;
	/** ItemPanel's button 14, no body: the bag sorted. */
	static final int SORT_BAG = 31;
	/** An item's detail (the tooltip, the gained items, the item info and other screens): [short item id][byte slot][byte 0]. */
	static final int DETAIL = 33;
	/** ItemPanel's and ItemDropDialog's drop: [short item id][byte slot]. */
	static final int DROP_ITEM = 35;
	/** GameConnection.sendCommandR, the item wheel's slot picker (layout 15): [byte slot][short item id]. */
	static final int QUICK_SLOT = 0x020A;
	/** GameConnection.sendCommand0142: an item picker of mode 3 asks for its items; no body. */
	static final int PICKER_ITEMS = 0x0142;
	/**
	 * The enhance picker's choice: InventoryScreen sends it with the group and command that
	 * ITEM_PICKER names, [short item id][byte slot]; the id is one GameConnection does not use.
	 */
	static final int ENHANCE = 0x0143;

	// ------------------------------------- commands the client receives: the program's own table
	/** LoginScene.start(frame, 4). */
	static final short SERVER_LIST = PacketDispatcher.SERVER_LIST;
	/** CharSelectScene.open(frame), the count at offset 6. */
	static final short ROLE_LIST = PacketDispatcher.ROLE_LIST;
	/** [short status][UTF-16 name]. */
	static final short ROLE_DELETED = PacketDispatcher.ROLE_DELETED;
	/** [UTF-16 title][UTF-16 text], shown in a message box; the client's only text frame. */
	static final short ERROR = PacketDispatcher.ERROR;
	/** Player.enterWorld: [long roleId][UTF-16 name][short level][byte job][byte gender][int mapId][short x][short y]. */
	static final short ENTER_WORLD = PacketDispatcher.ENTER_WORLD;
	/** Player.applyMoney: [byte count], then [byte code][int amount] each. */
	static final short MONEY = PacketDispatcher.MONEY;
	/** PacketHandler.applyBagSlots: [byte count], then the item records. */
	static final short BAG_ITEMS = PacketDispatcher.BAG_ITEMS;
	/** PacketHandler.handleExpPacket: [int gain][long total][byte kind], kind 1 the role's own. */
	static final short EXP = PacketDispatcher.EXP;
	/** PacketHandler.applyBagSlots with the gained-items popup: [byte count], then the item records. */
	static final short BAG_GAINED = PacketDispatcher.BAG_GAINED;
	/** PacketHandler.removeItems: [byte count][byte slot]... */
	static final short BAG_REMOVED = PacketDispatcher.BAG_REMOVED;
	/** PacketHandler.updateItemCount: [short count][byte slot]. */
	static final short BAG_COUNT = PacketDispatcher.BAG_COUNT;
	/** ItemInfoScreen.fromBytes, an item offered for use: [int number][short item id][byte slot]. */
	static final short ITEM_INFO = PacketDispatcher.ITEM_INFO;
	/** InventoryScreen.load, an item picker (see picker()). */
	static final short ITEM_PICKER = PacketDispatcher.ITEM_PICKER;
	/** InventoryScreen.onItemList: [short count], then the items (see pickerItems()). */
	static final short ITEM_PICKER_LIST = PacketDispatcher.ITEM_PICKER_LIST;
	/** PacketHandler.buildItemTooltip in layout 25 (see detail()). */
	static final short ITEM_DETAIL = PacketDispatcher.ITEM_DETAIL;

	/** The bag's slots (Engine.bagCapacity) and the item wheel's (SkillWheelScene mode 1). */
	static final int BAG_SLOTS = 40;
	static final int WHEEL_SLOTS = 9;
	/** The layout of the item picker that an enhance stone opens (InventoryScreen). */
	static final short PICKER_LAYOUT = 190;
	/** What a use does (Item.effect): heal, exp, open a gift, open the enhance picker. */
	static final byte HEAL = 1;
	static final byte EXP_PILL = 2;
	static final byte GIFT = 3;
	static final byte ENHANCE_STONE = 4;
	/** [UTF-16 text]: the answer to an account update. */
	static final short ACCOUNT_UPDATED = PacketDispatcher.ACCOUNT_UPDATED;
	/** RechargeScreen.applyServerData and RechargePanel.applyPayload: [short count], then the rows. */
	static final short RECHARGE_HISTORY = PacketDispatcher.RECHARGE_HISTORY;
	static final short RECHARGE_ROWS = PacketDispatcher.RECHARGE_ROWS;
	/** RoleSheet.apply: see sheet(Role). */
	static final short ROLE_SHEET = PacketDispatcher.ROLE_SHEET;
	/** RoleSheet.applyTitle: [long role id][UTF-16 title]. */
	static final short ROLE_TITLE = PacketDispatcher.ROLE_TITLE;
	/** SuitWindow.updateSuits: [byte mode, 0 = the target is offline], then three rows, [byte 0] each when empty. */
	static final short SUITS = PacketDispatcher.SUITS;
	/** TitleChangePanel.readTitles: see titles(). */
	static final short TITLES = PacketDispatcher.TITLES;
	/** PacketHandler.loadEntityList, addSingleEntity and updateEntityState: see quests(Role), added(Quest), questState(..). */
	static final short QUEST_LIST = PacketDispatcher.QUEST_LIST;
	static final short QUEST_ADDED = PacketDispatcher.QUEST_ADDED;
	static final short QUEST_STATE = PacketDispatcher.QUEST_STATE;
	/** [int map][short x][short y]: the hero walks there. */
	static final short QUEST_WALK = PacketDispatcher.QUEST_WALK;
	/** ScheduleController.loadScheduleA, updateItemStates, updateRuleStates: see schedule(..), itemStates(), ruleStates(Role). */
	static final short SCHEDULE = PacketDispatcher.SCHEDULE;
	static final short SCHEDULE_ITEMS = PacketDispatcher.SCHEDULE_ITEMS;
	static final short SCHEDULE_RULES = PacketDispatcher.SCHEDULE_RULES;
	/** The titles every role holds, by id; 0 shows none. */
	public static final String[] TITLE_NAMES = {"", "初出茅庐", "江湖新秀"};
	/** Player.changeMap: [int mapId][short x][short y]. */
	static final short MAP_ENTER = PacketDispatcher.MAP_ENTER;
	/** The maps, as the program ships them (file type 20, Engine.loadMap): this server's world. */
	static final String MAP_DIR = "src/main/assets/res/t20/";
	/** [byte line][long sent time], as the sample came. */
	static final short SPEED_SAMPLE = PacketDispatcher.SPEED_SAMPLE;
	/** PacketHandler.dispatchPacket: [byte channel][byte 0] then [UTF-16 sender in 18 bytes][int id] (channel 0: [byte display]), then the parts. */
	static final short CHAT = PacketDispatcher.CHAT;
	/** ChatScene.appendPacket, a voice line: [byte channel][byte 0][UTF-16 sender in 18 bytes][long clip time][int file length][int ms][int owner id][int sender id][byte 0]. */
	static final short CHAT_LINE = PacketDispatcher.CHAT_LINE;

	/** Role slots on the role screen (CharSelectScene children 1-4). */
	static final int SLOTS = 4;
	/** The bytes of a role name in the role list: 8 chars and the end mark. */
	static final int NAME_FIELD = 18;
	/** Where a new role stands. */
	static final int START_MAP = 1;
	static final short START_X = 10;
	static final short START_Y = 10;
	/** A zone counts as new (kindA 1) this long after it opens. */
	static final long NEW_ZONE_MS = 7L * 24 * 3600 * 1000;

	static class Zone
	{
		/** Sent as the entry's x; the zone login names the zone by it. */
		short number;
		public String name;
		long opensAt;
	}

	public static class Role
	{
		public short id;
		short zone;
		public String name;
		public short level = 1;
		/** 1..6 as the create screen sends it. */
		byte job;
		/** 1 male, 2 female. */
		byte gender;
		short weaponLook;
		short mountLook;
		short outfitLook;
		public int mapId = START_MAP;
		public short x = START_X;
		public short y = START_Y;
		/** Issued with each role list; an enter request must bring it back. */
		String loginKey;
		Account owner;
		/** The purse, by the codes of MONEY: a new role starts with some gold, silver and tokens. */
		public int gold = 1000;
		public int silver = 5000;
		public int balance;
		public int silverCount;
		public int tokens = 20;
		public long exp;
		/** The recharges asked for, in yuan: each answered unpaid, as this server takes no payment. */
		public final ArrayList<Integer> unpaid = new ArrayList<Integer>();
		/**
		 * The bag: a new role starts with potions (they may go on the item wheel), a sword, exp
		 * pills, a gift, enhance stones, iron (a material) and a quest token.
		 */
		public final ArrayList<Item> bag = new ArrayList<Item>();
		/** The title shown (an index of TITLE_NAMES), and the stats that the sheet shows. */
		public byte title;
		public int hp = 120;
		public int maxHp = 120;
		public int mp = 60;
		public int maxMp = 60;
		/** What the role wears, each in its equipment slot (Item.slot, GameConstants.equipSlots). */
		public final ArrayList<Item> worn = new ArrayList<Item>();
		/** The role's quests: a new role has one done, one taken and one it can take. */
		public final ArrayList<Quest> quests = Quest.first();
		/** How often the role took part in each rule of the schedule (by rule id). */
		public final byte[] ruleUsed = new byte[RULES.length];
		/** The challenges it may still publish: free and gold on the world's board, free and gold on the local one. */
		public final byte[] challengesLeft = {3, 7, 3, 7};
		/** The lottery: the day of its last draw (year * 10000 + month * 100 + day, 0 none) and the slot drawn until its prize is claimed (-1 none). */
		public int drawDay;
		public int drawnSlot = -1;
		/** The item ids on the item wheel's slots (QUICK_SLOT); 0 none. */
		public final short[] wheel = new short[WHEEL_SLOTS];
		/** The slot of the enhance stone whose picker is open; -1 none. */
		int stoneSlot = -1;

		Role()
		{
			worn.add(new Item((short)3001, (short)1, (short)0, (byte)2, (byte)1, (byte)3, "布衣"));
			worn.add(new Item((short)3002, (short)1, (short)0, (byte)8, (byte)1, (byte)3, "草鞋"));
			Item potion = new Item((short)1001, (short)5, (short)30130, (byte)0, (byte)1, (byte)1, "金创药");
			potion.use(HEAL, 50, "恢复50点生命");
			potion.quick = 1;
			bag.add(potion);
			Item sword = new Item((short)2001, (short)1, (short)30131, (byte)1, (byte)2, (byte)3, "青铜剑");
			sword.equipment((byte)1, (short)10, (short)15, (short)0, 35);
			sword.soul = 1;
			bag.add(sword);
			Item pill = new Item((short)1002, (short)3, (short)30140, (byte)2, (byte)1, (byte)1, "经验丹");
			pill.use(EXP_PILL, 5, "获得5点经验");
			pill.quick = 1;
			bag.add(pill);
			bag.add(new Item((short)1003, (short)1, (short)30141, (byte)3, (byte)2, (byte)1, "新手礼包").use(GIFT, 0, "打开可获得一枚戒指"));
			bag.add(new Item((short)1004, (short)2, (short)30143, (byte)4, (byte)1, (byte)1, "强化石").use(ENHANCE_STONE, 1, "使装备的星级提升一级"));
			bag.add(new Item((short)3003, (short)4, (short)30144, (byte)5, (byte)0, (byte)2, "玄铁").use((byte)0, 0, "打造材料"));
			bag.add(new Item((short)4001, (short)1, (short)30145, (byte)6, (byte)0, (byte)0, "任务信物").use((byte)0, 0, "交给村长"));
			// the forge's and the pets': an equipment of quality 4 (it may be recast) and the recast's material (kind 2, subtype 5)
			bag.add(new Item((short)2003, (short)1, (short)31000, (byte)7, (byte)4, (byte)3, "玄铁剑").equipment((byte)1, (short)30, (short)45, (short)0, 120));
			bag.add(new Item((short)3010, (short)1, (short)31001, (byte)8, (byte)4, (byte)2, "玄炼精魄").equipment((byte)5, (short)0, (short)0, (short)0, 0).use((byte)0, 0, "重铸材料"));
			// a pet's illusion card (PetTrainPanel type 1 picks items of level 2 and quality 6): the look it gives
			Item card = new Item((short)5101, (short)1, (short)31002, (byte)9, (byte)6, (byte)1, "宠物幻像卡").use((byte)0, 31011, "宠物幻化为灵狐");
			card.level = 2;
			bag.add(card);
		}

		/** The item in the slot; null when it is empty. */
		public Item item(int slot)
		{
			for(int i = 0; i < bag.size(); i++)
			{
				if(bag.get(i).slot == slot)
				{
					return bag.get(i);
				}
			}
			return null;
		}

		/** The lowest empty slot; -1 when the bag is full. */
		int freeSlot()
		{
			for(int slot = 0; slot < BAG_SLOTS; slot++)
			{
				if(item(slot) == null)
				{
					return slot;
				}
			}
			return -1;
		}

		/** count of the item, a copy, into the lowest empty slot. */
		Item gain(Item item, int count)
		{
			Item gained = item.copy((short)count, (byte)freeSlot());
			bag.add(gained);
			return gained;
		}
	}

	/** A quest, as QUEST_LIST reads it: its NPC stands on the tile x, y of the start map. */
	public static class Quest
	{
		public final short id;
		public final String name;
		final String text;
		final short npc, x, y;
		/** 0 can be taken, 1 taken, 2 done (what it asks is in the bag). */
		public byte status;
		/** The mark's kind and the name's colour (GameConstants.colorsA). */
		final byte mark, category;
		/** The item the quest asks to bring (0 none) and how many. */
		final short item, count;
		/** The role asked for its text (kind 1) / to walk to its NPC (kind 3). */
		public boolean read, guided;

		Quest(int id, String name, String text, int npc, int x, int y, int status, int mark, int category, int item, int count)
		{
			this.id = (short)id;
			this.name = name;
			this.text = text;
			this.npc = (short)npc;
			this.x = (short)x;
			this.y = (short)y;
			this.status = (byte)status;
			this.mark = (byte)mark;
			this.category = (byte)category;
			this.item = (short)item;
			this.count = (short)count;
		}

		static ArrayList<Quest> first()
		{
			ArrayList<Quest> quests = new ArrayList<Quest>();
			quests.add(new Quest(101, "初入江湖", "与村长交谈，了解江湖规矩。（已完成，回村长处交付）", 1, 13, 8, 2, 0, 1, 0, 0));
			quests.add(new Quest(102, "拜见师父", "前往武馆拜见师父，学习第一套武功。", 2, 14, 12, 1, 1, 2, 0, 0));
			quests.add(new Quest(103, "江湖传闻", "茶馆掌柜有事相求，可前往接取。", 3, 7, 12, 0, 2, 0, 0, 0));
			return quests;
		}

		/** The quest that schedule rule 0 gives: bring one 金创药. */
		static Quest bounty()
		{
			return new Quest(104, "悬赏药材", "村长悬赏药材：上交一瓶金创药。", 1, 13, 8, 1, 2, 4, 1001, 1);
		}
	}

	/**
	 * The schedule's rules, as the rule record reads them: bytes id, start month, start day, stars,
	 * type (the page), state, mode (0 daily, 1 a weekday, 2 a day of the month), weekday; shorts
	 * start, levels from and to, times a day (0 no limit), from and to (hour << 8 | minute, 0 all
	 * day); then RULE_TEXTS. Rule 0 gives the quest Quest.bounty.
	 */
	static final int[][] RULES = {
		{0, 1, 1, 3, 0, 0, 0, 0, 0, 1, 99, 3, 0, 0},
		{1, 1, 1, 4, 0, 0, 1, 6, 0, 30, 99, 1, 0x1400, 0x1500},
		{2, 1, 1, 2, 3, 0, 2, 15, 0, 1, 99, 0, 0x0C00, 0x0D00},
	};
	static final String[][] RULE_TEXTS = {{"每日悬赏", "任务", "悬赏药材", ""}, {"帮派试炼", "副本", "帮派成员", ""}, {"天降宝箱", "活动", "全服", ""}};
	/** The schedule's items (bosses): id, colour (GameConstants.colorPalette), level, minutes until it appears (0 it is there); then ITEM_TEXTS (name, kind, drop, where). */
	static final int[][] ITEMS = {{0, 2, 10, 30}, {1, 4, 40, 0}};
	static final String[][] ITEM_TEXTS = {{"赤炎兽", "野外首领", "神兵图谱", "落日谷"}, {"千年树妖", "野外首领", "灵木精华", "幽冥林"}};
	/** The version of both schedule blocks; a client that holds it gets them empty. */
	static final byte SCHEDULE_VERSION = 1;

	/** An item in a bag slot, as PacketHandler.applyBagSlots reads it. */
	public static class Item
	{
		public final short id;
		public short count;
		public final short icon;
		public byte slot;
		public final byte quality;
		/** 0 quest, 1 usable, 2 material, 3 equipment (ItemPanel's checks). */
		public final byte kind;
		public final String name;
		/** -1: any job. */
		byte job = -1;
		public byte level = 1;
		int price = 10;
		public byte stars;
		/** The soul level; its element (GameConstants.elementTags[soul % 5]) follows the name. */
		public byte soul;
		/** An equipment's part (GameConstants.equipSlots): the record's first option byte. */
		byte subtype;
		/** 1: it may go on the item wheel (the record's flag bit 1). */
		byte quick;
		/** What a use does (HEAL ...), by how much, and the line the detail ends with. */
		byte effect;
		int amount;
		String note = "";
		/** An equipment's attack, life and score (the detail). */
		short attackMin;
		short attackMax;
		short life;
		int score;
		/** The forge's: the gems inlaid (the record's sockets byte) and the bonus options a recast sets (its option bytes 2 and 3). */
		public byte gems;
		public final byte[] options = new byte[2];

		Item(short id, short count, short icon, byte slot, byte quality, byte kind, String name)
		{
			this.id = id;
			this.count = count;
			this.icon = icon;
			this.slot = slot;
			this.quality = quality;
			this.kind = kind;
			this.name = name;
		}

		Item use(byte effect, int amount, String note)
		{
			this.effect = effect;
			this.amount = amount;
			this.note = note;
			return this;
		}

		Item equipment(byte part, short attackMin, short attackMax, short life, int score)
		{
			this.subtype = part;
			this.attackMin = attackMin;
			this.attackMax = attackMax;
			this.life = life;
			this.score = score;
			return this;
		}

		/** The same item, count of it in the slot. */
		Item copy(short count, byte slot)
		{
			Item copy = new Item(id, count, icon, slot, quality, kind, name);
			copy.job = job;
			copy.level = level;
			copy.price = price;
			copy.stars = stars;
			copy.soul = soul;
			copy.quick = quick;
			copy.use(effect, amount, note);
			copy.equipment(subtype, attackMin, attackMax, life, score);
			return copy;
		}
	}

	static class Account
	{
		public String name;
		String password;
		String phone;
		/** The zone last entered, preselected in the zone list; 0 = none. */
		short lastZone;
		ArrayList<Role> roles = new ArrayList<Role>();
	}

	/** What one connection has told so far. */
	static class Session
	{
		final Socket socket;
		final boolean gamePort;
		OutputStream out;
		/** Logged in on this connection (account login or zone login). */
		Account account;
		/** The zone logged in to; 0 = none. */
		short zone;
		/** The role in the world. */
		Role role;

		Session(Socket socket, boolean gamePort)
		{
			this.socket = socket;
			this.gamePort = gamePort;
		}
	}

	final Listener loginServer;
	final Listener gameServer;
	final ArrayList<Zone> zones = new ArrayList<Zone>();
	final HashMap<String, Account> accounts = new HashMap<String, Account>();
	/** Verify codes handed out and not used yet: phone → code. */
	final HashMap<String, String> verifyCodes = new HashMap<String, String>();
	final ArrayList<Session> sessions = new ArrayList<Session>();
	/** This server's log: the text messages it stands in for ("SMS PHONE CODE"), one a line. */
	public final ArrayList<String> log = new ArrayList<String>();
	/** The speed-test samples echoed, by the line they were sent for. */
	public final int[] samples = new int[8];
	final SecureRandom random = new SecureRandom();
	short nextRoleId = 1;
	volatile boolean running = true;
	/** The clans, the guild, the offices and the family shop. */
	public final Clans clans = new Clans(this);
	/** Each role's skills, skill points, skill wheel and mount; the casts and the monsters they hit. */
	public final Skills skills = new Skills(this);
	/** Each role's warehouse. */
	public final Warehouse warehouse = new Warehouse(this);
	/** Each role's mailbox: mails sent, read, taken, returned and deleted. */
	public final Mail mail = new Mail(this);
	/** The trades between two roles in the world. */
	public final Trade trade = new Trade(this);
	/** The NPCs of the maps: their dialogs, the elder's bounty board, the bounties taken and paid. */
	public final Npcs npcs = new Npcs(this);
	/** The other roles and the monsters in view, their moves; the target frame's and TargetLock's answers. */
	public final World world = new World(this);
	/** The teams, the invitations, the player list and the relations between players. */
	public final Teams teams = new Teams(this);
	/** The market's buy orders, the consignment's listings and the auctioneer's lots. */
	public final Market market = new Market(this);
	/** The forge's jobs on the equipment; each role's pets and their training. */
	public final Forge forge = new Forge(this);
	/** The NPC shop's stock and the goods shop. */
	public final Shop shop = new Shop(this);
	/** Auto-hunting's potion table, its potions bought and its status frames. */
	public final Hunt hunt = new Hunt(this);

	/**
	 * Binds 127.0.0.1 on both ports (0 = any free port) and starts accepting. Zone 1 is open from
	 * now; zone 2 opens in two hours.
	 */
	public GameServer(int loginPort, int gamePort) throws IOException
	{
		this.loginServer = listener(loginPort, false);
		try
		{
			this.gameServer = listener(gamePort, true);
		}
		catch(IOException e)
		{
			this.loginServer.close();
			throw e;
		}
		long now = System.currentTimeMillis();
		addZone("一区", now);
		addZone("二区", now + 2L * 3600 * 1000);
		this.loginServer.start("GameServer-login");
		this.gameServer.start("GameServer-game");
	}

	/** A listener on port whose connections are sessions of this server. */
	Listener listener(int port, final boolean gamePort) throws IOException
	{
		return new Listener(port)
		{
			void serve(Socket s)
			{
				GameServer.this.serve(new Session(s, gamePort));
			}
		};
	}

	void addZone(String name, long opensAt)
	{
		Zone zone = new Zone();
		zone.number = (short)(zones.size() + 1);
		zone.name = name;
		zone.opensAt = opensAt;
		zones.add(zone);
	}

	public int getLoginPort()
	{
		return loginServer.getPort();
	}

	public int getGamePort()
	{
		return gameServer.getPort();
	}

	/** The password and the bound phone (null: none) of the account held under name; null when there is none. */
	public synchronized String[] account(String name)
	{
		Account account = accounts.get(name);
		return account == null ? null : new String[] {account.password, account.phone};
	}

	public void close()
	{
		running = false;
		loginServer.close();
		gameServer.close();
	}

	void serve(Session session)
	{
		synchronized(sessions)
		{
			sessions.add(session);
		}
		try
		{
			session.socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(session.socket.getInputStream());
			session.out = session.socket.getOutputStream();
			while(running)
			{
				int len;
				try
				{
					len = in.readUnsignedShort();
				}
				catch(EOFException e)
				{
					break;
				}
				if(len < 4)
				{
					break;
				}
				byte[] req = new byte[len];
				writeShort(len, req, 0);
				in.readFully(req, 2, len - 2);
				synchronized(this)
				{
					handle(session, req);
				}
			}
		}
		catch(IOException e)
		{
		}
		finally
		{
			synchronized(sessions)
			{
				sessions.remove(session);
			}
			synchronized(this)
			{
				world.left(session);
			}
		}
	}

	/** Answers one request from the state; runs under the server's lock. */
	void handle(Session session, byte[] req) throws IOException
	{
		int command = readShort(req, 2) & 0xFFFF;
		int pos = 7;
		switch(command)
		{
			case LOGIN:
			{
				if(session.gamePort)
				{
					return;
				}
				String name = readUnicodeString(req, pos);
				String password = readUnicodeString(req, pos + name.length() * 2 + 2);
				Account account = checkAccount(session, name, password);
				if(account != null)
				{
					session.account = account;
					send(session, SERVER_LIST, serverList(account));
				}
				return;
			}
			case REGISTER:
			{
				String name = readUnicodeString(req, pos);
				pos += name.length() * 2 + 2;
				String password = readUnicodeString(req, pos);
				pos += password.length() * 2 + 2;
				String code = readUnicodeString(req, pos);
				register(session, name, password, code);
				return;
			}
			case VERIFY_CODE:
			{
				String phone = readUnicodeString(req, pos);
				String code = readUnicodeString(req, pos + phone.length() * 2 + 2);
				if(phone.length() == 0 || code.length() == 0)
				{
					sendText(session, "出错啦", "手机号码或校验码为空");
					return;
				}
				verifyCodes.put(phone, code);
				synchronized(log)
				{
					log.add("SMS " + phone + " " + code);
				}
				sendText(session, "校验码", "校验码已发送到" + phone);
				return;
			}
			case UPDATE_ACCOUNT:
			{
				String name = readUnicodeString(req, pos);
				pos += name.length() * 2 + 2;
				String password = readUnicodeString(req, pos);
				pos += password.length() * 2 + 2;
				String phone = readUnicodeString(req, pos);
				Account account = session.account;
				if(account == null || !account.name.equals(name))
				{
					send(session, ACCOUNT_UPDATED, text("请先登录"));
					return;
				}
				if(password.length() > 0)
				{
					account.password = password;
				}
				if(phone.length() > 0)
				{
					account.phone = phone;
				}
				send(session, ACCOUNT_UPDATED, text("账号" + name + "的设置已保存"));
				return;
			}
			case CARD_RECHARGE:
			{
				int amount = readInt(req, pos);
				sendText(session, "充值失败", "充值" + amount + "元未到账：本服务器不收款");
				return;
			}
		}
		if(!session.gamePort)
		{
			return;
		}
		if(session.role != null && readShort(req, 4) == 0 && bagRequest(session, command, req, pos))
		{
			return;
		}
		switch(command)
		{
			case ZONE_LOGIN:
			{
				short number = readShort(req, pos + 4);
				pos += 8;
				String name = readUnicodeString(req, pos);
				String password = readUnicodeString(req, pos + name.length() * 2 + 2);
				Zone zone = zone(number);
				if(zone == null)
				{
					sendText(session, "出错啦", "服务器不存在");
					return;
				}
				if(zone.opensAt > System.currentTimeMillis())
				{
					sendText(session, "出错啦", zone.name + "尚未开放");
					return;
				}
				Account account = checkAccount(session, name, password);
				if(account != null)
				{
					session.account = account;
					session.zone = zone.number;
					session.role = null;
					send(session, ROLE_LIST, roleList(account, zone.number));
				}
				return;
			}
			case CREATE_ROLE:
			{
				byte gender = req[pos];
				byte job = req[pos + 1];
				String name = readUnicodeString(req, pos + 2);
				createRole(session, gender, job, name);
				return;
			}
			case DELETE_ROLE:
			{
				String name = readUnicodeString(req, pos);
				Role role = session.account == null ? null : ownRole(session.account, session.zone, name);
				short status = 1;
				if(role != null)
				{
					session.account.roles.remove(role);
					name = role.name;
					status = 0;
				}
				byte[] body = new byte[2 + name.length() * 2 + 2];
				writeShort(status, body, 0);
				writeUnicode(name, body, 2);
				send(session, ROLE_DELETED, body);
				return;
			}
			case SPEED_TEST:
			{
				samples[req[pos] & 7]++;
				byte[] body = new byte[9];
				System.arraycopy(req, pos, body, 0, body.length);
				send(session, SPEED_SAMPLE, body);
				return;
			}
			case ENTER:
			{
				long roleId = readLong(req, pos);
				pos += 9;
				String name = readUnicodeString(req, pos);
				pos += name.length() * 2 + 2;
				String key = readAsciiString(req, pos);
				enterWorld(session, roleId, name, key);
				return;
			}
			case RECHARGE_OR_BUY:
			{
				int kind = readInt(req, pos);
				if(kind == 1 || kind == 10)
				{
					int amount = readInt(req, pos + 4);
					session.role.unpaid.add(amount);
					sendText(session, "充值失败", "充值" + amount + "元未到账：本服务器不收款");
				}
				else if(session.role != null)
				{
					market.buy(session, kind, readInt(req, pos + 4));
				}
				return;
			}
			case RECHARGE_LOG:
				rechargeHistory(session);
				return;
			case SHEET:
			{
				Role role = roleById(readLong(req, pos));
				if(role == null)
				{
					sendText(session, "出错啦", "角色不存在");
					return;
				}
				send(session, ROLE_SHEET, sheet(role));
				return;
			}
			case SUIT_INFO:
			{
				// the roles here hold no suits: three empty rows, unless the role is in no session
				byte mode = online(readLong(req, pos)) ? req[pos + 8] : 0;
				send(session, SUITS, new byte[] {mode, 0, 0, 0});
				return;
			}
			case TITLE_LIST:
			{
				if(session.role != null)
				{
					send(session, TITLES, titles());
				}
				return;
			}
			case SET_TITLE:
			{
				byte title = req[pos];
				if(session.role != null && title >= 0 && title < TITLE_NAMES.length)
				{
					session.role.title = title;
					sendTitle(session);
				}
				return;
			}
			case INTERACT:
			{
				takePortal(session, readLong(req, pos));
				npcs.interact(session, readLong(req, pos));
				return;
			}
			case CHAT_SEND:
			{
				if(session.role != null)
				{
					relay(session, req[pos], readInt(req, pos + 1), CHAT, chatParts(session.role, readUnicodeString(req, pos + 5)));
				}
				return;
			}
			case VOICE_SENT:
			{
				if(session.role != null)
				{
					byte[] clip = new byte[25];
					System.arraycopy(req, pos + 5, clip, 0, 16);
					writeInt((int)session.role.id, clip, 16);
					relay(session, req[pos], readInt(req, pos + 1), CHAT_LINE, clip);
				}
				return;
			}
			case ITEM_LINK:
			{
				Role owner = role(readInt(req, pos));
				Item item = owner == null ? null : item(owner, readShort(req, pos + 4));
				if(item != null)
				{
					java.io.ByteArrayOutputStream notice = new java.io.ByteArrayOutputStream();
					notice.write(new byte[3]);
					textPart(notice, item.name + " ×" + item.count + "，物主");
					byte[] name = new byte[2 + owner.name.length() * 2 + 2 + 4];
					name[0] = 3;
					writeUnicode(owner.name, name, 2);
					writeInt((int)owner.id, name, name.length - 4);
					notice.write(name);
					textPart(notice, "在");
					String where = "(" + owner.x + "," + owner.y + ")";
					byte[] place = new byte[16 + where.length() * 2 + 2];
					place[0] = 2;
					writeShort(owner.mapId, place, 2);
					writeInt((int)owner.x, place, 4);
					writeInt((int)owner.y, place, 8);
					place[15] = 3;
					writeUnicode(where, place, 16);
					notice.write(place);
					send(session, CHAT, notice.toByteArray());
				}
				return;
			}
			case QUEST_ASK:
			case QUEST_CHECK:
			case SCHEDULE_ASK:
			case SCHEDULE_STATES:
			case SCHEDULE_JOIN:
			case SCHEDULE_ITEM:
				if(session.role != null)
				{
					quest(session, command, req, pos);
				}
				return;
		}
		if(session.role != null)
		{
			handleRanks(session, command, req, pos);
		}
		skills.handle(session, command, req);
		clans.handle(session, command, req);
		warehouse.handle(session, command, req);
		mail.handle(session, command, req);
		trade.handle(session, command, req);
		npcs.handle(session, command, req);
		world.handle(session, command, req);
		teams.handle(session, command, req);
		market.handle(session, command, req);
		forge.handle(session, command, req);
		shop.handle(session, command, req);
		hunt.handle(session, command, req);
	}

	// ---------------------------------------------------------------- chat

	/**
	 * Delivers a line (CHAT or CHAT_LINE: after the sender's part, the rest) to each session that
	 * hears the channel, the sender's own included. A private line (channel 1) goes to the role of
	 * that id as channel 1 with the sender's name, and back to the sender as channel 9 with the
	 * receiver's name; to a role that is not in the world it goes nowhere, and the sender gets a
	 * notice instead. A team line (channel 3) goes to each member of the sender's team.
	 */
	void relay(Session from, byte channel, int target, short command, byte[] rest) throws IOException
	{
		if(channel == 1)
		{
			Session to = inWorld(target);
			if(to == null)
			{
				Role role = role(target);
				sendNotice(from, (role == null ? "对方" : role.name) + "不在线，消息没有送达");
				return;
			}
			send(to, command, line(command, (byte)1, from.role, rest));
			send(from, command, line(command, (byte)9, to.role, rest));
			return;
		}
		ArrayList<Role> team = channel == 3 ? teams.team(from.role) : null;
		if(team != null)
		{
			// the team channel: each member of the sender's team in the world
			teams.tell(team, command, line(command, channel, from.role, rest));
			return;
		}
		synchronized(sessions)
		{
			for(int i = 0; i < sessions.size(); i++)
			{
				Session to = sessions.get(i);
				if(hears(from, to, channel))
				{
					send(to, command, line(command, channel, from.role, rest));
				}
			}
		}
	}

	/**
	 * Whether to hears from on a channel of the chat window: 2 nearby, the same map; 6 and 7, the
	 * zone; the family and guild channels (4-5), and the team channel (3) of a role in no team
	 * (relay sends a team's line to its members), only the sender.
	 */
	static boolean hears(Session from, Session to, byte channel)
	{
		if(to.role == null || to.zone != from.zone)
		{
			return false;
		}
		switch(channel)
		{
			case 2:
				return to.role.mapId == from.role.mapId;
			case 6:
			case 7:
				return true;
			default:
				return to == from && channel > 1 && channel < 8;
		}
	}

	/**
	 * [byte channel][byte 0][UTF-16 name in 18 bytes], then for CHAT [int role id] and rest, for
	 * CHAT_LINE rest with the role id at its offset 20.
	 */
	static byte[] line(short command, byte channel, Role role, byte[] rest)
	{
		int head = command == CHAT ? 2 + NAME_FIELD + 4 : 2 + NAME_FIELD;
		byte[] body = new byte[head + rest.length];
		body[0] = channel;
		writeUnicode(role.name, body, 2);
		System.arraycopy(rest, 0, body, head, rest.length);
		writeInt((int)role.id, body, command == CHAT ? 2 + NAME_FIELD : head + 20);
		return body;
	}

	/**
	 * The parts of a typed line: its text (the client draws "#NN" as an emote), and for each
	 * "[N]" that the item picker appended (N the item's count) the sender's item of that count: its
	 * icon and its name as a link whose frame asks for the item (ITEM_LINK); a part [type][0].
	 */
	static byte[] chatParts(Role sender, String text) throws IOException
	{
		java.io.ByteArrayOutputStream parts = new java.io.ByteArrayOutputStream();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[(\\d{1,4})\\]").matcher(text);
		int start = 0;
		while(m.find())
		{
			Item item = null;
			for(int i = 0; i < sender.bag.size() && item == null; i++)
			{
				if(sender.bag.get(i).count == Integer.parseInt(m.group(1)))
				{
					item = sender.bag.get(i);
				}
			}
			if(item == null)
			{
				continue;
			}
			textPart(parts, text.substring(start, m.start()));
			byte[] ask = new byte[6];
			writeInt((int)sender.id, ask, 0);
			writeShort(item.id, ask, 4);
			byte[] link = new byte[7 + ask.length];
			writeShort(0, link, 0);
			writeShort(ITEM_LINK, link, 2);
			link[4] = 1;
			writeShort(ask.length, link, 5);
			System.arraycopy(ask, 0, link, 7, ask.length);
			byte[] icon = new byte[10];
			icon[0] = 5;
			writeShort(item.icon, icon, 2);
			writeShort(32, icon, 5);
			writeShort(32, icon, 7);
			icon[9] = 1;
			parts.write(icon);
			parts.write(link);
			String name = "[" + item.name + "]";
			byte[] label = new byte[2 + name.length() * 2 + 2];
			label[0] = 4;
			writeUnicode(name, label, 2);
			parts.write(label);
			parts.write(link);
			start = m.end();
		}
		textPart(parts, text.substring(start));
		return parts.toByteArray();
	}

	static void textPart(java.io.ByteArrayOutputStream parts, String text) throws IOException
	{
		if(text.length() > 0)
		{
			byte[] part = new byte[2 + text.length() * 2 + 2];
			part[0] = 1;
			writeUnicode(text, part, 2);
			parts.write(part);
		}
	}

	/** A system line shown as the popup: CHAT [byte 0][byte 0][byte display 1] and its text. */
	static void sendNotice(Session session, String text) throws IOException
	{
		byte[] body = new byte[3];
		body[2] = 1;
		java.io.ByteArrayOutputStream notice = new java.io.ByteArrayOutputStream();
		notice.write(body);
		textPart(notice, text);
		send(session, CHAT, notice.toByteArray());
	}

	/** The session whose role of that id is in the world; null when there is none. */
	Session inWorld(int roleId)
	{
		synchronized(sessions)
		{
			for(int i = 0; i < sessions.size(); i++)
			{
				if(sessions.get(i).role != null && sessions.get(i).role.id == roleId)
				{
					return sessions.get(i);
				}
			}
		}
		return null;
	}

	/** The role of that id; null when there is none. */
	Role role(int id)
	{
		for(Account account : accounts.values())
		{
			for(int i = 0; i < account.roles.size(); i++)
			{
				if(account.roles.get(i).id == id)
				{
					return account.roles.get(i);
				}
			}
		}
		return null;
	}

	static Item item(Role role, short id)
	{
		for(int i = 0; i < role.bag.size(); i++)
		{
			if(role.bag.get(i).id == id)
			{
				return role.bag.get(i);
			}
		}
		return null;
	}

	/** The account when the name and password fit; else an ERROR is sent and null returned. */
	Account checkAccount(Session session, String name, String password) throws IOException
	{
		Account account = accounts.get(name);
		if(account == null)
		{
			sendText(session, "出错啦", "账号" + name + "不存在，请先注册");
			return null;
		}
		if(!account.password.equals(password))
		{
			sendText(session, "出错啦", "密码错误");
			return null;
		}
		return account;
	}

	/** A code, when given, must be one handed out by VERIFY_CODE; its phone is bound to the account. */
	void register(Session session, String name, String password, String code) throws IOException
	{
		if(name.length() == 0 || password.length() == 0)
		{
			sendText(session, "注册失败", "账号和密码不能为空");
			return;
		}
		if(accounts.containsKey(name))
		{
			sendText(session, "注册失败", "账号" + name + "已被注册");
			return;
		}
		String phone = null;
		if(code.length() > 0)
		{
			for(String p : verifyCodes.keySet())
			{
				if(verifyCodes.get(p).equals(code))
				{
					phone = p;
					break;
				}
			}
			if(phone == null)
			{
				sendText(session, "注册失败", "校验码错误");
				return;
			}
			verifyCodes.remove(phone);
		}
		Account account = new Account();
		account.name = name;
		account.password = password;
		account.phone = phone;
		accounts.put(name, account);
		sendText(session, "注册成功", "账号" + name + "注册成功，请返回登录");
	}

	void createRole(Session session, byte gender, byte job, String name) throws IOException
	{
		Account account = session.account;
		if(account == null || session.zone == 0)
		{
			sendText(session, "出错啦", "请先登录服务器");
			return;
		}
		if(name.length() < 2 || name.length() > 8 || gender < 1 || gender > 2 || job < 1 || job > 6)
		{
			sendText(session, "出错啦", "角色信息不正确");
			return;
		}
		int count = 0;
		for(int i = 0; i < account.roles.size(); i++)
		{
			if(account.roles.get(i).zone == session.zone)
			{
				count++;
			}
		}
		if(count >= SLOTS)
		{
			sendText(session, "出错啦", "角色已满");
			return;
		}
		for(Account other : accounts.values())
		{
			if(ownRole(other, session.zone, name) != null)
			{
				sendText(session, "出错啦", "名字" + name + "已被使用");
				return;
			}
		}
		if(nextRoleId <= 0)
		{
			sendText(session, "出错啦", "服务器角色已满");
			return;
		}
		Role role = new Role();
		role.id = nextRoleId++;
		role.zone = session.zone;
		role.name = name;
		role.gender = gender;
		role.job = job;
		role.owner = account;
		account.roles.add(role);
		send(session, ROLE_LIST, roleList(account, session.zone));
	}

	/** The role is found by its id and must bring its name and the key of the last role list. */
	void enterWorld(Session session, long roleId, String name, String key) throws IOException
	{
		Role role = null;
		for(Account account : accounts.values())
		{
			for(int i = 0; i < account.roles.size(); i++)
			{
				if(account.roles.get(i).id == roleId)
				{
					role = account.roles.get(i);
				}
			}
		}
		if(role == null || !role.name.equals(name) || role.loginKey == null || !role.loginKey.equals(key)
			|| (session.account != null && session.account != role.owner))
		{
			sendText(session, "出错啦", "角色验证失败，请重新登录");
			return;
		}
		session.account = role.owner;
		session.zone = role.zone;
		session.role = role;
		role.owner.lastZone = role.zone;
		byte[] body = new byte[8 + name.length() * 2 + 2 + 2 + 1 + 1 + 4 + 2 + 2];
		writeLong(role.id, body, 0);
		int pos = 8;
		writeUnicode(role.name, body, pos);
		pos += role.name.length() * 2 + 2;
		writeShort(role.level, body, pos);
		pos += 2;
		body[pos++] = role.job;
		body[pos++] = role.gender;
		writeInt(role.mapId, body, pos);
		pos += 4;
		writeShort(role.x, body, pos);
		writeShort(role.y, body, pos + 2);
		send(session, ENTER_WORLD, body);
		send(session, BAG_ITEMS, bag(role));
		sendPurse(session);
		sendTitle(session);
		send(session, QUEST_LIST, quests(role));
		clans.entered(session);
		skills.entered(session);
		mail.entered(session);
		world.entered(session);
		teams.entered(session);
	}

	/**
	 * The recharge history: [short count], then per paid recharge [int][int][UTF-16 in 24 bytes]
	 * [UTF-16]. This server takes no payment, so it holds none: no rows. The request does not say
	 * which screen asks; both answers go, and each screen takes its own only while it shows.
	 */
	void rechargeHistory(Session session) throws IOException
	{
		byte[] body = new byte[2];
		send(session, RECHARGE_HISTORY, body);
		send(session, RECHARGE_ROWS, body);
	}

	/**
	 * When uid is a portal (type 6) of the role's map, the role goes where the portal's payload
	 * leads ([int map][short x][short y]) and is told with MAP_ENTER. The map file is read as
	 * Engine.loadMap reads it (the MAP FORMAT comment there).
	 */
	void takePortal(Session session, long uid) throws IOException
	{
		Role role = session.role;
		if(role == null)
		{
			return;
		}
		byte[] map = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(MAP_DIR + role.mapId + ".bin"));
		int pos = readUnicodeString(map, 0).length() * 2 + 2;
		pos += 4 + 1 + map[pos + 4] * 4 + readShort(map, pos) * readShort(map, pos + 2);
		int count = map[pos++] & 0xFF;
		for(int i = 0; i < count; i++)
		{
			long id = readLong(map, pos);
			byte type = map[pos + 10];
			pos += 28;
			pos += readUnicodeString(map, pos).length() * 2 + 2;
			if(id == uid && type == 6)
			{
				int from = role.mapId;
				role.mapId = readInt(map, pos + 2);
				role.x = readShort(map, pos + 6);
				role.y = readShort(map, pos + 8);
				byte[] body = new byte[8];
				writeInt(role.mapId, body, 0);
				writeShort(role.x, body, 4);
				writeShort(role.y, body, 6);
				send(session, MAP_ENTER, body);
				world.changedMap(session, from);
				return;
			}
			pos += 2 + readShort(map, pos);
		}
	}

	/** The role's purse as MONEY: each code with its amount. */
	void sendPurse(Session session) throws IOException
	{
		Role role = session.role;
		int[] codes = {1, 2, 4, 8, 16};
		int[] amounts = {role.gold, role.silver, role.balance, role.silverCount, role.tokens};
		byte[] body = new byte[1 + codes.length * 5];
		body[0] = (byte)codes.length;
		for(int i = 0; i < codes.length; i++)
		{
			body[1 + i * 5] = (byte)codes[i];
			writeInt(amounts[i], body, 2 + i * 5);
		}
		send(session, MONEY, body);
	}

	/** The whole bag: [byte count], then the records. */
	static byte[] bag(Role role)
	{
		return records(role.bag.toArray(new Item[0]));
	}

	/**
	 * [byte count], then per item [short id][short count][short icon][short durability][int price]
	 * [short maxDurability][byte slot][byte job][byte level][byte gender][byte bound][byte quality]
	 * [byte kind][byte stars][byte soul][3 option bytes: the subtype, the bonus options][byte gems]
	 * [byte flags: 1 it may go on the item wheel][UTF-16 name].
	 */
	static byte[] records(Item[] items)
	{
		int size = 1;
		for(int i = 0; i < items.length; i++)
		{
			size += 30 + items[i].name.length() * 2;
		}
		byte[] body = new byte[size];
		body[0] = (byte)items.length;
		int pos = 1;
		for(int i = 0; i < items.length; i++)
		{
			Item item = items[i];
			writeShort(item.id, body, pos);
			writeShort(item.count, body, pos + 2);
			writeShort(item.icon, body, pos + 4);
			writeShort(100, body, pos + 6);
			writeInt(item.price, body, pos + 8);
			writeShort(100, body, pos + 12);
			body[pos + 14] = item.slot;
			body[pos + 15] = item.job;
			body[pos + 16] = item.level;
			body[pos + 19] = item.quality;
			body[pos + 20] = item.kind;
			body[pos + 21] = item.stars;
			body[pos + 22] = item.soul;
			body[pos + 23] = item.subtype;
			body[pos + 24] = item.options[0];
			body[pos + 25] = item.options[1];
			body[pos + 26] = item.gems;
			body[pos + 27] = item.quick;
			writeUnicode(item.name, body, pos + 28);
			pos += 30 + item.name.length() * 2;
		}
		return body;
	}

	/** Answers a bag request of the role in the world; false when the command is none of them. */
	boolean bagRequest(Session session, int command, byte[] req, int pos) throws IOException
	{
		Role role = session.role;
		Item item;
		switch(command)
		{
			case USE_ITEM:
				if((item = named(session, req, pos)) != null)
				{
					useItem(session, item);
				}
				return true;
			case SPLIT_ITEM:
				if((item = named(session, req, pos)) != null)
				{
					split(session, item, readShort(req, pos + 3));
				}
				return true;
			case SORT_BAG:
				sort(role);
				send(session, BAG_ITEMS, bag(role));
				return true;
			case DETAIL:
				if((item = named(session, req, pos)) != null)
				{
					send(session, ITEM_DETAIL, detail(item));
				}
				return true;
			case DROP_ITEM:
				if((item = named(session, req, pos)) != null)
				{
					role.bag.remove(item);
					send(session, BAG_REMOVED, new byte[] {1, item.slot});
				}
				return true;
			case QUICK_SLOT:
			{
				byte slot = req[pos];
				short id = readShort(req, pos + 1);
				boolean found = false;
				for(int i = 0; i < role.bag.size(); i++)
				{
					if(role.bag.get(i).id == id && role.bag.get(i).quick == 1 && slot >= 0 && slot < WHEEL_SLOTS)
					{
						role.wheel[slot] = id;
						found = true;
					}
				}
				// no item of that id: the skill wheel's picker sends the same request (Skills)
				return found;
			}
			case PICKER_ITEMS:
				send(session, ITEM_PICKER_LIST, pickerItems(role));
				return true;
			case ENHANCE:
				if((item = named(session, req, pos)) != null)
				{
					enhance(session, item);
				}
				return true;
		}
		return false;
	}

	/** The role's item that a request names by [short id][byte slot]; else an ERROR and null. */
	Item named(Session session, byte[] req, int pos) throws IOException
	{
		Item item = session.role.item(req[pos + 2]);
		if(item == null || item.id != readShort(req, pos))
		{
			sendText(session, "出错啦", "物品不存在");
			return null;
		}
		return item;
	}

	/**
	 * A use: equipment is worn (it leaves the bag); a usable item does its effect and one of it is
	 * used up (an enhance stone only when its picker's choice comes); the others can't be used.
	 */
	void useItem(Session session, Item item) throws IOException
	{
		Role role = session.role;
		if(item.kind == 3)
		{
			role.bag.remove(item);
			role.worn.add(item);
			send(session, BAG_REMOVED, new byte[] {1, item.slot});
			// worn, its slot is its equipment slot (the character sheet's)
			item.slot = item.subtype;
			return;
		}
		if(item.kind != 1)
		{
			sendText(session, "出错啦", item.name + "不能使用");
			return;
		}
		switch(item.effect)
		{
			case HEAL:
				role.hp = Math.min(role.maxHp, role.hp + item.amount);
				break;
			case EXP_PILL:
				gainExp(role.name, item.amount);
				break;
			case GIFT:
			{
				if(item.count > 1 && role.freeSlot() < 0)
				{
					sendText(session, "出错啦", "背包已满");
					return;
				}
				consume(session, item);
				Item ring = new Item((short)2002, (short)1, (short)30142, (byte)role.freeSlot(), (byte)3, (byte)3, "铜戒指");
				ring.equipment((byte)5, (short)0, (short)0, (short)20, 12).note = "新手礼包所得";
				role.bag.add(ring);
				send(session, BAG_GAINED, records(new Item[] {ring}));
				send(session, ITEM_INFO, offer(ring));
				return;
			}
			case ENHANCE_STONE:
				role.stoneSlot = item.slot;
				send(session, ITEM_PICKER, picker());
				return;
		}
		consume(session, item);
	}

	/** One of the item is used up: BAG_COUNT, or BAG_REMOVED for the last one. */
	void consume(Session session, Item item) throws IOException
	{
		consume(session, item, 1);
	}

	/** count of the item is used up (or goes): BAG_COUNT, or BAG_REMOVED for the last. */
	void consume(Session session, Item item, int count) throws IOException
	{
		item.count -= count;
		if(item.count <= 0)
		{
			session.role.bag.remove(item);
			send(session, BAG_REMOVED, new byte[] {1, item.slot});
		}
		else
		{
			send(session, BAG_COUNT, count(item));
		}
	}

	/** [short count][byte slot]. */
	static byte[] count(Item item)
	{
		byte[] body = new byte[3];
		writeShort(item.count, body, 0);
		body[2] = item.slot;
		return body;
	}

	/** amount of the stack go to the lowest empty slot: BAG_COUNT for the stack, then the whole bag. */
	void split(Session session, Item item, short amount) throws IOException
	{
		int slot = session.role.freeSlot();
		if(amount <= 0 || amount >= item.count)
		{
			sendText(session, "出错啦", "拆分数量不正确");
			return;
		}
		if(slot < 0)
		{
			sendText(session, "出错啦", "背包已满");
			return;
		}
		item.count -= amount;
		session.role.gain(item, amount);
		send(session, BAG_COUNT, count(item));
		send(session, BAG_ITEMS, bag(session.role));
	}

	/** The bag sorted by item id into the first slots. */
	static void sort(Role role)
	{
		Collections.sort(role.bag, new Comparator<Item>()
		{
			public int compare(Item a, Item b)
			{
				return a.id != b.id ? a.id - b.id : a.slot - b.slot;
			}
		});
		for(int i = 0; i < role.bag.size(); i++)
		{
			role.bag.get(i).slot = (byte)i;
		}
		role.stoneSlot = -1;
	}

	/** The enhance picker's choice: the equipment gets the stone's stars, and the stone is used up. */
	void enhance(Session session, Item item) throws IOException
	{
		Role role = session.role;
		Item stone = role.stoneSlot < 0 ? null : role.item(role.stoneSlot);
		if(stone == null || stone.effect != ENHANCE_STONE)
		{
			sendText(session, "出错啦", "没有强化石");
			return;
		}
		if(item.kind != 3 || item.stars >= 15)
		{
			sendText(session, "出错啦", item.name + "不能强化");
			return;
		}
		item.stars += stone.amount;
		role.stoneSlot = -1;
		consume(session, stone);
		send(session, BAG_GAINED, records(new Item[] {item}));
	}

	/**
	 * ITEM_PICKER of the enhance stone: [short group 0][short command ENHANCE][6-byte path to the
	 * grid: 1][byte category 2: any][byte mode 3: its items come from PICKER_ITEMS][short 0
	 * filters][UTF-16 title][short layout][byte 0 control blocks].
	 */
	static byte[] picker()
	{
		String title = "强化";
		byte[] body = new byte[14 + title.length() * 2 + 2 + 3];
		writeShort(ENHANCE, body, 2);
		body[4] = 1;
		body[10] = 2;
		body[11] = 3;
		writeUnicode(title, body, 14);
		writeShort(PICKER_LAYOUT, body, 14 + title.length() * 2 + 2);
		return body;
	}

	/**
	 * ITEM_PICKER_LIST, the bag's equipment: [short count], then per item [byte -slot][byte quality]
	 * [byte bound][byte job][byte gender][byte 0][short icon][short id][UTF-16 name].
	 */
	static byte[] pickerItems(Role role)
	{
		ArrayList<Item> items = new ArrayList<Item>();
		int size = 2;
		for(int i = 0; i < role.bag.size(); i++)
		{
			if(role.bag.get(i).kind == 3)
			{
				items.add(role.bag.get(i));
				size += 12 + role.bag.get(i).name.length() * 2;
			}
		}
		byte[] body = new byte[size];
		writeShort(items.size(), body, 0);
		int pos = 2;
		for(int i = 0; i < items.size(); i++)
		{
			Item item = items.get(i);
			body[pos] = (byte)-item.slot;
			body[pos + 1] = item.quality;
			body[pos + 3] = item.job;
			writeShort(item.icon, body, pos + 6);
			writeShort(item.id, body, pos + 8);
			writeUnicode(item.name, body, pos + 10);
			pos += 12 + item.name.length() * 2;
		}
		return body;
	}

	/** ITEM_INFO, an item offered for use: [int number (an equipment's score)][short item id][byte slot]. */
	static byte[] offer(Item item)
	{
		byte[] body = new byte[7];
		writeInt(item.score, body, 0);
		writeShort(item.id, body, 4);
		body[6] = item.slot;
		return body;
	}

	/**
	 * ITEM_DETAIL, as PacketHandler.buildItemTooltip reads it: [UTF-16 name][short icon][int price]
	 * [byte slot][byte job][byte level][byte gender][byte bound][byte quality][byte kind]
	 * [byte stars][byte soul]; equipment then [UTF-16 maker][int serial][int star serial][int score]
	 * [byte type: 1 装备][byte part][byte durability][byte max durability][short attack: above 0
	 * followed by [short max][short bonus][short change]][short magic attack][short defence]
	 * [short magic defence][short life: above 0 followed by [short bonus][short change]]
	 * [short mana][byte -1: no attributes][byte 0 sockets][byte 0 soul active][with a soul level:
	 * UTF-16 soul attribute, empty], others [byte -1: no attributes]; then [UTF-16 note].
	 */
	static byte[] detail(Item item)
	{
		byte[] body = new byte[96 + item.name.length() * 2 + item.note.length() * 2];
		writeUnicode(item.name, body, 0);
		int pos = item.name.length() * 2 + 2;
		writeShort(item.icon, body, pos);
		writeInt(item.price, body, pos + 2);
		body[pos + 6] = item.slot;
		body[pos + 7] = item.job;
		body[pos + 8] = item.level;
		body[pos + 11] = item.quality;
		body[pos + 12] = item.kind;
		body[pos + 13] = item.stars;
		body[pos + 14] = item.soul;
		pos += 15;
		if(item.kind == 3)
		{
			writeInt(item.score, body, pos + 10);
			pos += 14;
			body[pos] = 1;
			body[pos + 1] = item.subtype;
			body[pos + 2] = 100;
			body[pos + 3] = 100;
			writeShort(item.attackMin, body, pos + 4);
			pos += 6;
			if(item.attackMin > 0)
			{
				writeShort(item.attackMax, body, pos);
				pos += 6;
			}
			writeShort(item.life, body, pos + 6);
			pos += item.life > 0 ? 12 : 8;
			pos += 2;
			body[pos] = -1;
			// a soul level names its soul's attribute: none here (an empty name)
			pos += item.soul > 0 ? 5 : 3;
		}
		else
		{
			body[pos++] = -1;
		}
		writeUnicode(item.note, body, pos);
		return Arrays.copyOf(body, pos + item.note.length() * 2 + 2);
	}

	/** The role of that id; null when there is none. */
	Role roleById(long id)
	{
		for(Account account : accounts.values())
		{
			for(int i = 0; i < account.roles.size(); i++)
			{
				if(account.roles.get(i).id == id)
				{
					return account.roles.get(i);
				}
			}
		}
		return null;
	}

	/** Whether the role of that id is in the world on some connection. */
	boolean online(long id)
	{
		synchronized(sessions)
		{
			for(int i = 0; i < sessions.size(); i++)
			{
				if(sessions.get(i).role != null && sessions.get(i).role.id == id)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The role's sheet: [long id][UTF-16 name][short level][byte job][UTF-16 title][int hp][int max
	 * hp][int mp][int max mp][byte n], then per worn item [byte equipment slot][UTF-16 name].
	 */
	static byte[] sheet(Role role)
	{
		String title = TITLE_NAMES[role.title];
		int size = 8 + role.name.length() * 2 + 2 + 3 + title.length() * 2 + 2 + 16 + 1;
		for(int i = 0; i < role.worn.size(); i++)
		{
			size += 1 + role.worn.get(i).name.length() * 2 + 2;
		}
		byte[] body = new byte[size];
		writeLong(role.id, body, 0);
		writeUnicode(role.name, body, 8);
		int pos = 8 + role.name.length() * 2 + 2;
		writeShort(role.level, body, pos);
		body[pos + 2] = role.job;
		writeUnicode(title, body, pos + 3);
		pos += 3 + title.length() * 2 + 2;
		int[] stats = {role.hp, role.maxHp, role.mp, role.maxMp};
		for(int i = 0; i < stats.length; i++, pos += 4)
		{
			writeInt(stats[i], body, pos);
		}
		body[pos++] = (byte)role.worn.size();
		for(int i = 0; i < role.worn.size(); i++)
		{
			Item item = role.worn.get(i);
			body[pos] = item.slot;
			writeUnicode(item.name, body, pos + 1);
			pos += 1 + item.name.length() * 2 + 2;
		}
		return body;
	}

	/** The titles: [byte n], then per title [short delay 0][byte id][byte align 0][UTF-16 title]. */
	static byte[] titles()
	{
		int size = 1;
		for(int i = 0; i < TITLE_NAMES.length; i++)
		{
			size += 4 + TITLE_NAMES[i].length() * 2 + 2;
		}
		byte[] body = new byte[size];
		body[0] = (byte)TITLE_NAMES.length;
		int pos = 1;
		for(int i = 0; i < TITLE_NAMES.length; i++)
		{
			body[pos + 2] = (byte)i;
			writeUnicode(TITLE_NAMES[i], body, pos + 4);
			pos += 4 + TITLE_NAMES[i].length() * 2 + 2;
		}
		return body;
	}

	/** The role's title as ROLE_TITLE, for the name over its figure. */
	void sendTitle(Session session) throws IOException
	{
		String title = TITLE_NAMES[session.role.title];
		byte[] body = new byte[8 + title.length() * 2 + 2];
		writeLong(session.role.id, body, 0);
		writeUnicode(title, body, 8);
		send(session, ROLE_TITLE, body);
	}

	/** Answers the quest and schedule requests of a role in the world. */
	void quest(Session session, int command, byte[] req, int pos) throws IOException
	{
		Role role = session.role;
		switch(command)
		{
			case QUEST_ASK:
			{
				Quest quest = quest(role, readShort(req, pos));
				if(quest == null)
				{
					sendText(session, "出错啦", "没有这个任务");
				}
				else if(req[pos + 2] == 3)
				{
					quest.guided = true;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bytes);
					out.writeInt(START_MAP);
					out.writeShort(quest.x);
					out.writeShort(quest.y);
					send(session, QUEST_WALK, bytes.toByteArray());
				}
				else
				{
					quest.read = true;
					sendText(session, quest.name, quest.text);
				}
				return;
			}
			case QUEST_CHECK:
			{
				Quest quest = quest(role, readShort(req, pos));
				if(quest != null && quest.item != 0 && quest.status > 0)
				{
					int held = 0;
					for(int i = 0; i < role.bag.size(); i++)
					{
						if(role.bag.get(i).id == quest.item)
						{
							held += role.bag.get(i).count;
						}
					}
					byte status = (byte)(held >= quest.count ? 2 : 1);
					if(status != quest.status)
					{
						quest.status = status;
						send(session, QUEST_STATE, questState(quest, 1, 0));
					}
				}
				return;
			}
			case SCHEDULE_ASK:
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				schedule(out, req[pos] != SCHEDULE_VERSION, RULES, RULE_TEXTS, true);
				schedule(out, req[pos + 1] != SCHEDULE_VERSION, ITEMS, ITEM_TEXTS, false);
				send(session, SCHEDULE, bytes.toByteArray());
				return;
			}
			case SCHEDULE_STATES:
				send(session, SCHEDULE_ITEMS, itemStates());
				send(session, SCHEDULE_RULES, ruleStates(role));
				return;
			case SCHEDULE_JOIN:
			{
				int id = req[pos];
				if(id < 0 || id >= RULES.length)
				{
					return;
				}
				int[] rule = RULES[id];
				if(role.level < rule[9] || role.level > rule[10])
				{
					sendText(session, RULE_TEXTS[id][0], "等级不足" + rule[9] + "级，无法参加");
				}
				else if(rule[11] != 0 && role.ruleUsed[id] >= rule[11])
				{
					sendText(session, RULE_TEXTS[id][0], "今日次数已用完");
				}
				else
				{
					role.ruleUsed[id]++;
					Quest bounty = Quest.bounty();
					if(id == 0 && quest(role, bounty.id) == null)
					{
						role.quests.add(bounty);
						send(session, QUEST_ADDED, added(bounty));
					}
					else if(id != 0)
					{
						sendText(session, RULE_TEXTS[id][0], "报名成功，活动开始时请前往" + RULE_TEXTS[id][2]);
					}
					send(session, SCHEDULE_RULES, ruleStates(role));
				}
				return;
			}
			case SCHEDULE_ITEM:
			{
				int id = req[pos];
				if(id >= 0 && id < ITEMS.length)
				{
					sendText(session, ITEM_TEXTS[id][0], ITEM_TEXTS[id][0] + "（" + ITEMS[id][2] + "级）出没于" + ITEM_TEXTS[id][3] + "，掉落" + ITEM_TEXTS[id][2]);
				}
				return;
			}
		}
	}

	static Quest quest(Role role, int id)
	{
		for(int i = 0; i < role.quests.size(); i++)
		{
			if(role.quests.get(i).id == id)
			{
				return role.quests.get(i);
			}
		}
		return null;
	}

	/**
	 * The quest list: [short n], per quest [UTF-16 name][short id][short map][short npc][byte
	 * status][byte mark][byte category][byte sort][byte n][(short item, short count) x n].
	 */
	static byte[] quests(Role role) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(role.quests.size());
		for(int i = 0; i < role.quests.size(); i++)
		{
			Quest quest = role.quests.get(i);
			out.writeChars(quest.name);
			out.writeShort(0);
			out.writeShort(quest.id);
			out.writeShort(START_MAP);
			out.writeShort(quest.npc);
			out.write(new byte[] {quest.status, quest.mark, quest.category, (byte)i});
			out.writeByte(quest.item == 0 ? 0 : 1);
			if(quest.item != 0)
			{
				out.writeShort(quest.item);
				out.writeShort(quest.count);
			}
		}
		return bytes.toByteArray();
	}

	/** One quest: its name in 18 bytes, [short id][short map][short npc][byte status][byte mark][byte category][byte sort][byte extra][byte n], the (item, count) pairs. */
	static byte[] added(Quest quest)
	{
		byte[] body = new byte[30 + (quest.item == 0 ? 0 : 4)];
		writeUnicode(quest.name, body, 0);
		writeShort(quest.id, body, 18);
		writeShort(START_MAP, body, 20);
		writeShort(quest.npc, body, 22);
		body[24] = quest.status;
		body[25] = quest.mark;
		body[26] = quest.category;
		body[27] = (byte)quest.id;
		if(quest.item != 0)
		{
			body[29] = 1;
			writeShort(quest.item, body, 30);
			writeShort(quest.count, body, 32);
		}
		return body;
	}

	/** [short id][short map][short npc][byte state][byte list: 1 the quests taken, 0 the others][byte notify: 1 an effect on the role]. */
	static byte[] questState(Quest quest, int list, int notify)
	{
		byte[] body = new byte[9];
		writeShort(quest.id, body, 0);
		writeShort(START_MAP, body, 2);
		writeShort(quest.npc, body, 4);
		body[6] = quest.status;
		body[7] = (byte)list;
		body[8] = (byte)notify;
		return body;
	}

	/**
	 * One schedule block: [byte version][byte count][byte ids][short length][records], empty (count
	 * 0) when the client holds this version. A rule record is its 8 bytes and 6 shorts; an item
	 * record [sec][min][hour][day][month - 1][status] (when it appears), 2 bytes, [short id][short
	 * 0][short 0][byte colour][byte level]; each then its 4 texts.
	 */
	static void schedule(DataOutputStream out, boolean send, int[][] records, String[][] texts, boolean rules) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for(int i = 0; send && i < records.length; i++)
		{
			int[] r = records[i];
			if(rules)
			{
				for(int j = 0; j < r.length; j++)
				{
					if(j < 8)
					{
						data.writeByte(r[j]);
					}
					else
					{
						data.writeShort(r[j]);
					}
				}
			}
			else
			{
				data.write(appears(r[3]));
				data.writeShort(0);
				data.writeShort(r[0]);
				data.writeInt(0);
				data.writeByte(r[1]);
				data.writeByte(r[2]);
			}
			for(int j = 0; j < 4; j++)
			{
				data.writeChars(texts[i][j]);
				data.writeShort(0);
			}
		}
		out.writeByte(SCHEDULE_VERSION);
		out.writeByte(send ? records.length : 0);
		out.writeByte(send ? records.length : 0);
		out.writeShort(bytes.size());
		bytes.writeTo(out);
	}

	/** [sec][min][hour][day][month - 1][status]: minutes from now, status 1; 0 minutes: status 0 (it is there). */
	static byte[] appears(int minutes)
	{
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutes);
		return new byte[] {(byte)at.get(Calendar.SECOND), (byte)at.get(Calendar.MINUTE), (byte)at.get(Calendar.HOUR_OF_DAY),
			(byte)at.get(Calendar.DAY_OF_MONTH), (byte)at.get(Calendar.MONTH), (byte)(minutes == 0 ? 0 : 1)};
	}

	/** The items' states: per item [short id] and its appears(..). */
	static byte[] itemStates()
	{
		byte[] body = new byte[ITEMS.length * 8];
		for(int i = 0; i < ITEMS.length; i++)
		{
			writeShort(ITEMS[i][0], body, i * 8);
			System.arraycopy(appears(ITEMS[i][3]), 0, body, i * 8 + 2, 6);
		}
		return body;
	}

	/** The rules' states: per rule [byte id][byte times the role took part]. */
	static byte[] ruleStates(Role role)
	{
		byte[] body = new byte[RULES.length * 2];
		for(int i = 0; i < RULES.length; i++)
		{
			body[i * 2] = (byte)RULES[i][0];
			body[i * 2 + 1] = role.ruleUsed[i];
		}
		return body;
	}

	/** The role of that name; null when there is none. */
	public synchronized Role role(String name)
	{
		for(Account account : accounts.values())
		{
			for(int i = 0; i < account.roles.size(); i++)
			{
				if(account.roles.get(i).name.equals(name))
				{
					return account.roles.get(i);
				}
			}
		}
		return null;
	}

	/** The role of that name, in the world, gains exp (as a fight would give it): EXP to its client. */
	public synchronized void gainExp(String name, int amount) throws IOException
	{
		synchronized(sessions)
		{
			for(int i = 0; i < sessions.size(); i++)
			{
				Session session = sessions.get(i);
				if(session.role != null && session.role.name.equals(name))
				{
					session.role.exp += amount;
					byte[] body = new byte[13];
					writeInt(amount, body, 0);
					writeLong(session.role.exp, body, 4);
					body[12] = 1;
					send(session, EXP, body);
				}
			}
		}
	}

	Zone zone(short number)
	{
		for(int i = 0; i < zones.size(); i++)
		{
			if(zones.get(i).number == number)
			{
				return zones.get(i);
			}
		}
		return null;
	}

	/** The account's role of that name in the zone, the case ignored as the role screen does. */
	static Role ownRole(Account account, short zone, String name)
	{
		for(int i = 0; i < account.roles.size(); i++)
		{
			Role role = account.roles.get(i);
			if(role.zone == zone && role.name.equalsIgnoreCase(name))
			{
				return role;
			}
		}
		return null;
	}

	/**
	 * [short count][short selectedIndex] then per zone [int secondsUntilOpen][short x = zone number]
	 * [short y = game port][byte kindA: 1 new zone][byte kindB: button frame 0][byte level: load
	 * 0 idle, 1 busy, 2 full][byte count: the account's roles there][byte flags: 1 open, 0 not yet]
	 * [byte 0][UTF-16 name][ASCII host, 0]. The client connects through its own settings
	 * (GameConnection.serverHost/serverPort), not through x, y or the host.
	 */
	byte[] serverList(Account account)
	{
		long now = System.currentTimeMillis();
		String host = gameServer.server.getInetAddress().getHostAddress();
		int size = 4;
		for(int i = 0; i < zones.size(); i++)
		{
			size += 14 + zones.get(i).name.length() * 2 + 2 + host.length() + 1;
		}
		byte[] body = new byte[size];
		short selected = -1;
		writeShort(zones.size(), body, 0);
		int pos = 4;
		for(int i = 0; i < zones.size(); i++)
		{
			Zone zone = zones.get(i);
			boolean open = zone.opensAt <= now;
			if(open && (selected == -1 || zone.number == account.lastZone))
			{
				selected = (short)i;
			}
			int online = 0;
			int roles = 0;
			synchronized(sessions)
			{
				for(int j = 0; j < sessions.size(); j++)
				{
					if(sessions.get(j).role != null && sessions.get(j).zone == zone.number)
					{
						online++;
					}
				}
			}
			for(int j = 0; j < account.roles.size(); j++)
			{
				if(account.roles.get(j).zone == zone.number)
				{
					roles++;
				}
			}
			writeInt(open ? 0 : (int)((zone.opensAt - now + 999) / 1000), body, pos);
			writeShort(zone.number, body, pos + 4);
			writeShort(getGamePort(), body, pos + 6);
			body[pos + 8] = (byte)(now - zone.opensAt < NEW_ZONE_MS ? 1 : 0);
			body[pos + 9] = 0;
			body[pos + 10] = (byte)(online < 100 ? 0 : online < 1000 ? 1 : 2);
			body[pos + 11] = (byte)roles;
			body[pos + 12] = (byte)(open ? 1 : 0);
			body[pos + 13] = 0;
			pos += 14;
			writeUnicode(zone.name, body, pos);
			pos += zone.name.length() * 2 + 2;
			writeAscii(host, body, pos);
			pos += host.length() + 1;
		}
		writeShort(selected, body, 2);
		return body;
	}

	/**
	 * [short zone][byte count][byte slots] then per role [short level][short roleId][short weaponLook]
	 * [short mountLook][short outfitLook][short job - 1][byte iconFrame = job - 1][byte gender]
	 * [UTF-16 name in 18 bytes][ASCII key, 0]. Each role gets a new key.
	 */
	byte[] roleList(Account account, short zone)
	{
		ArrayList<Role> list = new ArrayList<Role>();
		for(int i = 0; i < account.roles.size() && list.size() < SLOTS; i++)
		{
			if(account.roles.get(i).zone == zone)
			{
				list.add(account.roles.get(i));
			}
		}
		int size = 4;
		for(int i = 0; i < list.size(); i++)
		{
			Role role = list.get(i);
			role.loginKey = newKey();
			size += 14 + NAME_FIELD + role.loginKey.length() + 1;
		}
		byte[] body = new byte[size];
		writeShort(zone, body, 0);
		body[2] = (byte)list.size();
		body[3] = (byte)SLOTS;
		int pos = 4;
		for(int i = 0; i < list.size(); i++)
		{
			Role role = list.get(i);
			writeShort(role.level, body, pos);
			writeShort(role.id, body, pos + 2);
			writeShort(role.weaponLook, body, pos + 4);
			writeShort(role.mountLook, body, pos + 6);
			writeShort(role.outfitLook, body, pos + 8);
			writeShort(role.job - 1, body, pos + 10);
			body[pos + 12] = (byte)(role.job - 1);
			body[pos + 13] = role.gender;
			pos += 14;
			writeUnicode(role.name, body, pos);
			pos += NAME_FIELD;
			writeAscii(role.loginKey, body, pos);
			pos += role.loginKey.length() + 1;
		}
		return body;
	}

	String newKey()
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 16; i++)
		{
			sb.append(Character.forDigit(random.nextInt(16), 16));
		}
		return sb.toString();
	}

	static byte[] text(String s)
	{
		byte[] body = new byte[s.length() * 2 + 2];
		writeUnicode(s, body, 0);
		return body;
	}

	void sendText(Session session, String title, String text) throws IOException
	{
		byte[] body = new byte[title.length() * 2 + 2 + text.length() * 2 + 2];
		writeUnicode(title, body, 0);
		writeUnicode(text, body, title.length() * 2 + 2);
		send(session, ERROR, body);
	}

	static void send(Session session, short command, byte[] body) throws IOException
	{
		byte[] frame = new byte[4 + body.length];
		writeShort(frame.length, frame, 0);
		writeShort(command, frame, 2);
		System.arraycopy(body, 0, frame, 4, body.length);
		session.out.write(frame);
		session.out.flush();
	}

	/** Two bytes, whatever the value's type (GameConnection's writes take their width from it). */
	static void writeShort(int v, byte[] b, int pos)
	{
		GameConnection.write((short)v, b, pos);
	}

	// ---------------------------------------------------------------- rankings, challenges and the lottery

	/** RankPage: [byte page 0-7][int offset: the trailing bytes of the rows before; none or 0 the first rows]; answered by RANK_PAGE (the first rows) or RANK_UPDATE. */
	static final int RANKING = 0x6F;
	/** RankPage, a name tapped in the tables of pages 0, 2 and 3-7: [byte page][int row id]; answered with a text frame about the row. */
	static final int RANK_ROW = 117;
	/** ChallengeBoard: [int after id, 0 the first page][byte board, 1 the world's]; answered by CHALLENGES. */
	static final int CHALLENGE_LIST = 0x00F2;
	/** ChallengePublisher: [byte board][byte tier 0-8, its stake ChallengePublisher.levelCosts][byte level spread 0-30]. */
	static final int PUBLISH = 79;
	/**
	 * ChallengeBoard's window 81 (the code's inviteWindow), button 17: [byte board]. The body names
	 * no one, and the answer that the code has for it is checkOwnChallenge ("你已经成功收回了你的挑战令"):
	 * the role's own challenge on that board is taken back.
	 */
	static final int TAKE_BACK = 80;
	/** ChallengeBoard's window 78, button 22: [int the poster's role id][int challenge id][byte board]. */
	static final int ACCEPT = 81;
	/** The lottery's requests, by the ids that LOTTERY hands it: the prize table, a draw, the claim of the prize drawn, and the prize table's next rows ([int offset]). */
	static final int PRIZE_TABLE = 0x0285;
	static final int DRAW = 0x0286;
	static final int CLAIM = 0x0287;
	static final int PRIZE_ROWS = 0x0288;

	static final short RANK_PAGE = PacketDispatcher.RANK_PAGE;
	static final short RANK_UPDATE = PacketDispatcher.RANK_UPDATE;
	static final short CHALLENGE_BOARD = PacketDispatcher.CHALLENGE_BOARD;
	static final short CHALLENGES = PacketDispatcher.CHALLENGES;
	static final short CHALLENGES_CHANGED = PacketDispatcher.CHALLENGES_CHANGED;
	static final short CHALLENGE_TAKEN_BACK = PacketDispatcher.CHALLENGE_TAKEN_BACK;
	static final short LOTTERY = PacketDispatcher.LOTTERY;
	static final short LOTTERY_DRAW = PacketDispatcher.LOTTERY_DRAW;
	static final short LOTTERY_PRIZES = PacketDispatcher.LOTTERY_PRIZES;
	static final short LOTTERY_ROWS = PacketDispatcher.LOTTERY_ROWS;

	/** Rows that a ranking or prize answer carries; a drag at the bottom asks for the next ones. */
	static final int PAGE_ROWS = 4;
	/** Challenges that a CHALLENGES answer carries. */
	static final int CHALLENGE_PAGE = 5;
	/** The ranking pages: 0 the roles by level, 1 by gold, 2 by exp; 3-7 the items (bags and worn) of quality 1-5 by count. */
	static final String[] RANK_NAMES = {"等级榜", "财富榜", "经验榜", "物品榜"};
	/** Their fields as RankPage reads them (0 text, 2 short, 4 int, 8 long; N and 6 none) and shows them (N the rank, 6 "第N件", 0 the text, 4 the row id). */
	static final String[] RANK_TYPES = {"N024", "N044", "N084", "60024"};
	static final String[] RANK_SHOWN = {"N004", "N004", "N004", "60004"};
	/** The lottery's layout (t9/230) and its prizes by slot, as that layout names them. */
	static final short LOTTERY_LAYOUT = 230;
	public static final Item[] PRIZES = {
		new Item((short)1001, (short)5, (short)30130, (byte)0, (byte)1, (byte)1, "金创药"),
		new Item((short)1005, (short)5, (short)30130, (byte)0, (byte)1, (byte)1, "回神丹"),
		new Item((short)1006, (short)2, (short)30130, (byte)0, (byte)2, (byte)1, "大还丹"),
		new Item((short)2001, (short)1, (short)30131, (byte)0, (byte)2, (byte)3, "青铜剑"),
		new Item((short)2009, (short)1, (short)30131, (byte)0, (byte)2, (byte)3, "铁剑"),
		new Item((short)3001, (short)1, (short)30131, (byte)0, (byte)1, (byte)3, "布衣"),
		new Item((short)3002, (short)1, (short)30131, (byte)0, (byte)1, (byte)3, "草鞋"),
		new Item((short)1007, (short)10, (short)30130, (byte)0, (byte)1, (byte)1, "银针"),
		new Item((short)4002, (short)1, (short)30131, (byte)0, (byte)3, (byte)3, "玉佩"),
		new Item((short)5001, (short)1, (short)30130, (byte)0, (byte)3, (byte)1, "宝箱"),
	};

	/** A challenge on a board (1 the world's, else its poster's zone's): the poster, the tier, the level spread, and the role that accepted it (null: none yet). */
	public static class Challenge
	{
		public int id;
		public Role poster;
		public byte board;
		public byte tier;
		public byte spread;
		public Role opponent;
	}

	/** The challenges published and not taken back, oldest first. */
	public final ArrayList<Challenge> challenges = new ArrayList<Challenge>();
	int nextChallengeId = 1;

	void handleRanks(Session session, int command, byte[] req, int pos) throws IOException
	{
		switch(command)
		{
			case RANKING:
				ranking(session, req[pos], req.length >= pos + 5 ? readInt(req, pos + 1) : 0);
				return;
			case RANK_ROW:
				rankRow(session, req[pos], readInt(req, pos + 1));
				return;
			case CHALLENGE_LIST:
				challengeList(session, readInt(req, pos), req[pos + 4]);
				return;
			case PUBLISH:
				publish(session, req[pos], req[pos + 1], req[pos + 2]);
				return;
			case ACCEPT:
				accept(session, readInt(req, pos), readInt(req, pos + 4));
				return;
			case TAKE_BACK:
				takeBack(session, req[pos]);
				return;
			case PRIZE_TABLE:
				send(session, LOTTERY_PRIZES, prizes(0));
				return;
			case PRIZE_ROWS:
				send(session, LOTTERY_ROWS, prizes(readInt(req, pos)));
				return;
			case DRAW:
				draw(session);
				return;
			case CLAIM:
				claim(session);
				return;
		}
	}

	/** Ranking page p's rows, best first (ties by name), each its fields in RANK_TYPES' order; the last field is the row id: the role's id, or the item row's place. */
	ArrayList<Object[]> rankRows(final int page)
	{
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for(Account account : accounts.values())
		{
			for(Role role : account.roles)
			{
				if(page < 3)
				{
					rows.add(new Object[] {null, role.name, page == 0 ? (Number)role.level : page == 1 ? (Number)role.gold : (Number)role.exp, (int)role.id});
					continue;
				}
				ArrayList<Item> items = new ArrayList<Item>(role.bag);
				items.addAll(role.worn);
				for(Item item : items)
				{
					if(item.quality == page - 2)
					{
						rows.add(new Object[] {null, item.name, role.name, item.count, 0});
					}
				}
			}
		}
		Collections.sort(rows, new Comparator<Object[]>()
		{
			public int compare(Object[] a, Object[] b)
			{
				int key = page < 3 ? 2 : 3;
				long d = ((Number)b[key]).longValue() - ((Number)a[key]).longValue();
				return d != 0 ? (d > 0 ? 1 : -1) : (a[1] + "" + a[2]).compareTo(b[1] + "" + b[2]);
			}
		});
		for(int i = 0; page >= 3 && i < rows.size(); i++)
		{
			rows.get(i)[4] = i;
		}
		return rows;
	}

	/**
	 * From offset on, PAGE_ROWS rows of the page. The first ones as RANK_PAGE: [6 bytes][short page]
	 * [int type = page + 1][10 bytes][byte n][byte 1 more follow][n type bytes][n display bytes]
	 * [short rows], the rows; later ones as RANK_UPDATE: [4 bytes][int type][byte][byte more]
	 * [short rows], the rows. Then, when more follow, [int offset] for the next request.
	 */
	void ranking(Session session, int page, int offset) throws IOException
	{
		if(page < 0 || page > 7)
		{
			return;
		}
		ArrayList<Object[]> rows = rankRows(page);
		String types = RANK_TYPES[Math.min(page, 3)];
		int end = Math.min(rows.size(), offset + PAGE_ROWS);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if(offset == 0)
		{
			out.write(new byte[6]);
			out.writeShort(page);
			out.writeInt(page + 1);
			out.write(new byte[10]);
			out.writeByte(types.length());
			out.writeByte(end < rows.size() ? 1 : 0);
			out.writeBytes(types);
			out.writeBytes(RANK_SHOWN[Math.min(page, 3)]);
		}
		else
		{
			out.write(new byte[4]);
			out.writeInt(page + 1);
			out.writeByte(0);
			out.writeByte(end < rows.size() ? 1 : 0);
		}
		table(out, types, rows, offset, end);
		send(session, offset == 0 ? RANK_PAGE : RANK_UPDATE, bytes.toByteArray());
	}

	/** [short rows], the fields of rows from..end-1 as types reads them, then [int end] when more follow. */
	static void table(DataOutputStream out, String types, ArrayList<Object[]> rows, int from, int end) throws IOException
	{
		out.writeShort(Math.max(0, end - from));
		for(int r = from; r < end; r++)
		{
			for(int i = 0; i < types.length(); i++)
			{
				Object field = rows.get(r)[i];
				switch(types.charAt(i))
				{
					case '0':
						out.writeChars((String)field);
						out.writeShort(0);
						break;
					case '2':
						out.writeShort(((Number)field).intValue());
						break;
					case '4':
						out.writeInt(((Number)field).intValue());
						break;
					case '8':
						out.writeLong(((Number)field).longValue());
						break;
				}
			}
		}
		if(end < rows.size())
		{
			out.writeInt(end);
		}
	}

	/** A tapped row of a ranking, as the page ranks it now, told in a text frame. */
	void rankRow(Session session, int page, int id) throws IOException
	{
		if(page < 0 || page > 7)
		{
			return;
		}
		ArrayList<Object[]> rows = rankRows(page);
		for(int i = 0; i < rows.size(); i++)
		{
			Object[] row = rows.get(i);
			if(((Number)row[row.length - 1]).intValue() != id)
			{
				continue;
			}
			Role role = page < 3 ? roleById(id) : null;
			sendText(session, RANK_NAMES[Math.min(page, 3)], role != null
				? "第" + (i + 1) + "名 " + role.name + " " + role.level + "级 金锭" + role.gold + " 经验" + role.exp
				: "第" + (i + 1) + "件 " + row[1] + "×" + row[3] + "（" + row[2] + "）");
			return;
		}
		sendText(session, RANK_NAMES[Math.min(page, 3)], "排行已更新，请重新查看");
	}

	/** The session of a role in the world; null when it is in none. */
	Session sessionOf(Role role)
	{
		synchronized(sessions)
		{
			for(int i = 0; i < sessions.size(); i++)
			{
				if(sessions.get(i).role == role)
				{
					return sessions.get(i);
				}
			}
		}
		return null;
	}

	/** The NPC's option that opens a challenge board (1 the world's, else the local one), for the role of that name in the world. */
	public synchronized void openChallenges(String name, byte board) throws IOException
	{
		Session session = sessionOf(role(name));
		if(session != null)
		{
			send(session, CHALLENGE_BOARD, new byte[] {board});
		}
	}

	/**
	 * CHALLENGES: [4 bytes: the viewer's free and gold counts left on the world's and the local
	 * board; the first -1 on a later page][byte n], per challenge [int id][int poster's role id]
	 * [int stake][short poster's level][byte tier][byte accepted 0/1][byte places 1][byte level
	 * spread][UTF-16 poster's name]; those of the board after afterId, the local board's of the
	 * viewer's zone only.
	 */
	void challengeList(Session session, int afterId, byte board) throws IOException
	{
		Role role = session.role;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(afterId == 0 ? role.challengesLeft[0] : -1);
		out.write(role.challengesLeft, 1, 3);
		ArrayList<Challenge> shown = new ArrayList<Challenge>();
		for(Challenge c : challenges)
		{
			if(c.board == board && (board == 1 || c.poster.zone == role.zone) && c.id > afterId && shown.size() < CHALLENGE_PAGE)
			{
				shown.add(c);
			}
		}
		out.writeByte(shown.size());
		for(Challenge c : shown)
		{
			out.writeInt(c.id);
			out.writeInt(c.poster.id);
			out.writeInt(ChallengePublisher.levelCosts[c.tier]);
			out.writeShort(c.poster.level);
			out.write(new byte[] {c.tier, (byte)(c.opponent == null ? 0 : 1), 1, c.spread});
			out.writeChars(c.poster.name);
			out.writeShort(0);
		}
		send(session, CHALLENGES, bytes.toByteArray());
	}

	/** The role's challenge on the board; null when it has none there. */
	Challenge ownChallenge(Role role, byte board)
	{
		for(Challenge c : challenges)
		{
			if(c.poster == role && c.board == board)
			{
				return c;
			}
		}
		return null;
	}

	/** Each role in the world but the one of except is told that the challenges changed. */
	void challengesChanged(Session except) throws IOException
	{
		synchronized(sessions)
		{
			for(int i = 0; i < sessions.size(); i++)
			{
				if(sessions.get(i).role != null && sessions.get(i) != except)
				{
					send(sessions.get(i), CHALLENGES_CHANGED, new byte[0]);
				}
			}
		}
	}

	/** A role above level 30 publishes one challenge a board; its tier's stake comes from its gold and the count of that kind left on the board goes down. */
	void publish(Session session, byte board, byte tier, byte spread) throws IOException
	{
		Role role = session.role;
		if(role.level <= 30)
		{
			sendText(session, "提示", "30级以上才能参加本活动");
			return;
		}
		if(tier < 0 || tier >= ChallengePublisher.levelCosts.length || spread < 0 || spread > 30)
		{
			sendText(session, "出错啦", "挑战令不正确");
			return;
		}
		int kind = (board == 1 ? 0 : 2) + (tier == 0 ? 0 : 1);
		int stake = ChallengePublisher.levelCosts[tier];
		if(role.challengesLeft[kind] <= 0 || role.gold < stake || ownChallenge(role, board) != null)
		{
			sendText(session, "提示", role.gold < stake ? "金锭不足" : "你不能再在这里发布挑战令了");
			return;
		}
		role.gold -= stake;
		role.challengesLeft[kind]--;
		Challenge c = new Challenge();
		c.id = nextChallengeId++;
		c.poster = role;
		c.board = board;
		c.tier = tier;
		c.spread = spread;
		challenges.add(c);
		sendPurse(session);
		sendText(session, "挑战令", "挑战令已发布，擂金" + stake);
		challengesChanged(null);
	}

	/** Another role whose level is within the spread accepts a challenge that no one accepted yet; its poster is told. */
	void accept(Session session, int posterId, int id) throws IOException
	{
		Role role = session.role;
		Challenge c = null;
		for(Challenge each : challenges)
		{
			if(each.id == id && each.poster.id == posterId)
			{
				c = each;
			}
		}
		if(c == null || c.poster == role || c.opponent != null || Math.abs(role.level - c.poster.level) > c.spread)
		{
			sendText(session, "提示", c == null ? "这个挑战令已经收回了" : c.poster == role ? "这个是你本人的挑战令"
				: c.opponent != null ? "这个挑战令已有人应战" : "你的等级不在挑战范围内");
			return;
		}
		c.opponent = role;
		sendText(session, "挑战令", "你应战了" + c.poster.name + "的挑战令");
		Session poster = sessionOf(c.poster);
		if(poster != null)
		{
			sendText(poster, "挑战令", role.name + "应战了你的挑战令");
		}
		challengesChanged(null);
	}

	/** The role's own challenge on the board is taken back (CHALLENGE_TAKEN_BACK); the others' boards are told. */
	void takeBack(Session session, byte board) throws IOException
	{
		Challenge c = ownChallenge(session.role, board);
		if(c == null)
		{
			sendText(session, "提示", "你在这里没有挑战令");
			return;
		}
		challenges.remove(c);
		send(session, CHALLENGE_TAKEN_BACK, new byte[0]);
		challengesChanged(session);
	}

	/**
	 * The NPC's option that opens the lottery, for the role of that name in the world: LOTTERY
	 * [short layout][short prize table][short draw][short claim][short group 0][byte flag 1], the
	 * request ids that the lottery then sends.
	 */
	public synchronized void openLottery(String name) throws IOException
	{
		Session session = sessionOf(role(name));
		if(session != null)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for(int id : new int[] {LOTTERY_LAYOUT, PRIZE_TABLE, DRAW, CLAIM, 0})
			{
				out.writeShort(id);
			}
			out.writeByte(1);
			send(session, LOTTERY, bytes.toByteArray());
		}
	}

	/**
	 * The prizes from offset on, in the rankings' column scheme (no., name, count). The first ones as
	 * LOTTERY_PRIZES: [4 bytes][short the next rows' request][16 bytes][byte n][byte 1 more follow]
	 * [types][display bytes], the table; later ones as LOTTERY_ROWS: [9 bytes][byte more], the table.
	 */
	static byte[] prizes(int offset) throws IOException
	{
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for(Item prize : PRIZES)
		{
			rows.add(new Object[] {null, prize.name, prize.count});
		}
		int end = Math.min(rows.size(), offset + PAGE_ROWS);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if(offset == 0)
		{
			out.write(new byte[4]);
			out.writeShort(PRIZE_ROWS);
			out.write(new byte[16]);
			out.writeByte(3);
			out.writeByte(end < rows.size() ? 1 : 0);
			out.writeBytes("N02N00");
		}
		else
		{
			out.write(new byte[9]);
			out.writeByte(end < rows.size() ? 1 : 0);
		}
		table(out, "N02", rows, offset, end);
		return bytes.toByteArray();
	}

	/** One draw a day: LOTTERY_DRAW [int slot], or -2 when the role drew today; the slot is kept until its prize is claimed. */
	void draw(Session session) throws IOException
	{
		Role role = session.role;
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
		int slot = -2;
		if(role.drawDay != today)
		{
			slot = random.nextInt(PRIZES.length);
			role.drawDay = today;
			role.drawnSlot = slot;
		}
		byte[] body = new byte[4];
		writeInt(slot, body, 0);
		send(session, LOTTERY_DRAW, body);
	}

	/** The prize drawn goes into the bag (onto a stack of its kind, else into the slot after the last); the whole bag is sent. */
	void claim(Session session) throws IOException
	{
		Role role = session.role;
		if(role.drawnSlot < 0)
		{
			return;
		}
		Item prize = PRIZES[role.drawnSlot];
		role.drawnSlot = -1;
		byte slot = 0;
		for(int i = 0; i < role.bag.size(); i++)
		{
			Item item = role.bag.get(i);
			if(item.id == prize.id)
			{
				item.count += prize.count;
				send(session, BAG_ITEMS, bag(role));
				return;
			}
			slot = (byte)Math.max(slot, item.slot + 1);
		}
		role.bag.add(new Item(prize.id, prize.count, prize.icon, slot, prize.quality, prize.kind, prize.name));
		send(session, BAG_ITEMS, bag(role));
	}

	/** java stubs.GameServer LOGINPORT GAMEPORT: serves until the process ends. */
	public static void main(String[] args) throws IOException
	{
		GameServer s = new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("GameServer login 127.0.0.1:" + s.getLoginPort() + " game 127.0.0.1:" + s.getGamePort());
		Listener.waitForever(s);
	}
}
