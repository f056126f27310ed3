// Stand-in for the login and game servers: accounts (register, login), the zone list, the role list, role create and delete, entering the world, and the bag (use, split, sort, drop, detail, quick slots, the item picker), each answered from this server's own state.
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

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
	 * A role delete. The client has no such request (CharSelectScene asks "删除;取消" and its
	 * callback has no branch that sends one): taken here as [UTF-16 name], answered by ROLE_DELETED;
	 * the id is one GameConnection does not use.
	 */
	static final int DELETE_ROLE = 0x0230;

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
		String name;
		long opensAt;
	}

	public static class Role
	{
		short id;
		short zone;
		String name;
		short level = 1;
		/** 1..6 as the create screen sends it. */
		byte job;
		/** 1 male, 2 female. */
		byte gender;
		short weaponLook;
		short mountLook;
		short outfitLook;
		int mapId = START_MAP;
		short x = START_X;
		short y = START_Y;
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
		/**
		 * The bag: a new role starts with potions (they may go on the item wheel), a sword, exp
		 * pills, a gift, enhance stones, iron (a material) and a quest token.
		 */
		public final ArrayList<Item> bag = new ArrayList<Item>();
		/** What the role wears: the equipment it used. */
		public final ArrayList<Item> worn = new ArrayList<Item>();
		/** The item ids on the item wheel's slots (QUICK_SLOT); 0 none. */
		public final short[] wheel = new short[WHEEL_SLOTS];
		public int hp = 60;
		public int maxHp = 100;
		/** The slot of the enhance stone whose picker is open; -1 none. */
		int stoneSlot = -1;

		Role()
		{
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
			bag.add(new Item((short)3001, (short)4, (short)30144, (byte)5, (byte)0, (byte)2, "玄铁").use((byte)0, 0, "打造材料"));
			bag.add(new Item((short)4001, (short)1, (short)30145, (byte)6, (byte)0, (byte)0, "任务信物").use((byte)0, 0, "交给村长"));
		}

		/** The item in the slot; null when it is empty. */
		Item item(int slot)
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
	}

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
		byte level = 1;
		int price = 10;
		public byte stars;
		/** The soul level; its element (GameConstants.elementTags[soul % 5]) follows the name. */
		byte soul;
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
		String name;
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
	final SecureRandom random = new SecureRandom();
	short nextRoleId = 1;
	volatile boolean running = true;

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
					sendText(session, "出错啦", "请先登录");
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
				sendText(session, "修改成功", "账号" + name + "的设置已保存");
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
		}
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
	 * [byte kind][byte stars][byte soul][3 option bytes: the subtype, 0, 0][byte sockets]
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
				for(int i = 0; i < role.bag.size(); i++)
				{
					if(role.bag.get(i).id == id && role.bag.get(i).quick == 1 && slot >= 0 && slot < WHEEL_SLOTS)
					{
						role.wheel[slot] = id;
					}
				}
				return true;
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
		item.count--;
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
		session.role.bag.add(item.copy(amount, (byte)slot));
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

	/** java stubs.GameServer LOGINPORT GAMEPORT: serves until the process ends. */
	public static void main(String[] args) throws IOException
	{
		GameServer s = new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("GameServer login 127.0.0.1:" + s.getLoginPort() + " game 127.0.0.1:" + s.getGamePort());
		synchronized(s)
		{
			while(true)
			{
				try
				{
					s.wait();
				}
				catch(InterruptedException e)
				{
					break;
				}
			}
		}
	}
}
