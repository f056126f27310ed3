// Stand-in for the login and game servers: accounts (register with a phone code, login, password and phone change), the zone list, the role list, role create and delete, entering the world, the speed test's echo, and chat relayed between the sessions in the world, each answered from this server's own state.
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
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
	/** GameConnection.interact: [long uid][payload], a map object acted on; a portal takes the role to its map (MAP_ENTER), other objects get no answer here. */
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
		/** The bag: a new role starts with a stack of potions and a sword. */
		public final ArrayList<Item> bag = new ArrayList<Item>();
		/** The title shown (an index of TITLE_NAMES), and the stats that the sheet shows. */
		public byte title;
		public int hp = 120;
		public int maxHp = 120;
		public int mp = 60;
		public int maxMp = 60;
		/** What the role wears, each in its equipment slot (Item.slot, GameConstants.equipSlots). */
		public final ArrayList<Item> worn = new ArrayList<Item>();

		Role()
		{
			worn.add(new Item((short)3001, (short)1, (short)0, (byte)2, (byte)1, (byte)3, "布衣"));
			worn.add(new Item((short)3002, (short)1, (short)0, (byte)8, (byte)1, (byte)3, "草鞋"));
			bag.add(new Item((short)1001, (short)5, (short)30130, (byte)0, (byte)1, (byte)1, "金创药"));
			bag.add(new Item((short)2001, (short)1, (short)30131, (byte)1, (byte)2, (byte)3, "青铜剑"));
		}
	}

	/** An item in a bag slot, as PacketHandler.applyBagSlots reads it. */
	public static class Item
	{
		public final short id;
		public short count;
		public final short icon;
		public final byte slot;
		public final byte quality;
		public final byte kind;
		public final String name;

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
	/** The teams, the invitations, the player list and the relations between players. */
	public final Teams teams = new Teams(this);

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
		}
		skills.handle(session, command, req);
		clans.handle(session, command, req);
		teams.handle(session, command, req);
	}

	// ---------------------------------------------------------------- chat

	/**
	 * Delivers a line (CHAT or CHAT_LINE: after the sender's part, the rest) to each session that
	 * hears the channel, the sender's own included. A private line (channel 1) goes to the role of
	 * that id as channel 1 with the sender's name, and back to the sender as channel 9 with the
	 * receiver's name; to a role that is not in the world it goes nowhere, and the sender gets a
	 * notice instead.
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
	 * zone; the team, family and guild channels (3-5) only the sender, who is in none here.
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
		clans.entered(session);
		skills.entered(session);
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
				role.mapId = readInt(map, pos + 2);
				role.x = readShort(map, pos + 6);
				role.y = readShort(map, pos + 8);
				byte[] body = new byte[8];
				writeInt(role.mapId, body, 0);
				writeShort(role.x, body, 4);
				writeShort(role.y, body, 6);
				send(session, MAP_ENTER, body);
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

	/**
	 * The whole bag: per item [short id][short count][short icon][short durability][int price]
	 * [short maxDurability][byte slot][byte job][byte level][byte gender][byte bound][byte quality]
	 * [byte kind][byte stars][byte soul][3 option bytes][byte sockets][byte flags][UTF-16 name].
	 */
	static byte[] bag(Role role)
	{
		int size = 1;
		for(int i = 0; i < role.bag.size(); i++)
		{
			size += 30 + role.bag.get(i).name.length() * 2;
		}
		byte[] body = new byte[size];
		body[0] = (byte)role.bag.size();
		int pos = 1;
		for(int i = 0; i < role.bag.size(); i++)
		{
			Item item = role.bag.get(i);
			writeShort(item.id, body, pos);
			writeShort(item.count, body, pos + 2);
			writeShort(item.icon, body, pos + 4);
			writeShort(100, body, pos + 6);
			writeInt(10, body, pos + 8);
			writeShort(100, body, pos + 12);
			body[pos + 14] = item.slot;
			body[pos + 16] = 1;
			body[pos + 19] = item.quality;
			body[pos + 20] = item.kind;
			writeUnicode(item.name, body, pos + 28);
			pos += 30 + item.name.length() * 2;
		}
		return body;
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
