// Stand-in for the game server's mail: the part of GameServer that keeps each role's mailbox, lists and reads its mails, sends a mail with items from the sender's bag and money from its purse, hands out, returns and deletes mails, and marks new mail.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import com.SybeNex.ui.PacketDispatcher;

import static com.SybeNex.ui.GameConnection.readInt;
import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.readUnicodeString;
import static com.SybeNex.ui.GameConnection.writeInt;
import static stubs.GameServer.send;

/**
 * The rules of this stand-in: a new role's mailbox holds the system's welcome mail (exp pills and
 * gold, kept for ever); a player's mail is kept DAYS days, READ_DAYS once read. Sending costs
 * POSTAGE silver; money paid to the recipient (a positive amount) costs the sender the amount and
 * a tenth more in gold, money asked for (a negative one) is paid by the recipient, to the sender,
 * when it takes the attachments. The items leave the sender's bag; taking them puts them in the
 * recipient's. A returned mail goes back to its sender with what it still holds.
 */
public class Mail
{
	// ---------------------------------------------------------------- requests the client sends
	/** GameConnection.setTimerValue: [int 0 the newest, an id the mails older than it, -id those newer]; answered by MAIL_LIST. */
	static final int LIST = 0x0215;
	/** MailScreen's 35: [int recipient id, 0 by name][int money][UTF-16 recipient][UTF-16 title][UTF-16 text][byte n][n × short item id, byte slot]; answered by MAIL_SENT. */
	static final int SEND = 49;
	/** [int mail id]: read (MAIL_DETAIL), delete (MAIL_DELETED), take the attachments (MAIL_ATTACHMENT), return (MAIL_DELETED). */
	static final int READ = 51;
	static final int DELETE = 52;
	static final int TAKE = 55;
	static final int RETURN = 56;
	/** An attachment of a mail read: [int mail id][byte its index]; answered by ITEM_DETAIL. */
	static final int ATTACHMENT = 54;

	static final int POSTAGE = 500;
	static final int MAX_MONEY = 1000000;
	static final int MAX_ITEMS = 4;
	static final int PAGE = 8;
	static final int DAYS = 30;
	static final int READ_DAYS = 7;
	/** The bytes of an attachment's name in MAIL_DETAIL: 8 chars and the end mark. */
	static final int NAME_FIELD = 18;

	public static class Letter
	{
		public final int id;
		/** The sender's role id, 0 the system. */
		public final int senderId;
		public final String sender;
		public final String title;
		final String text;
		/** Above 0 paid to the recipient, below 0 asked from it. */
		public int money;
		public final ArrayList<GameServer.Item> items = new ArrayList<GameServer.Item>();
		public boolean read;
		/** When it goes (ms), -1 never. */
		long expires;
		final String sent = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());

		Letter(int id, int senderId, String sender, String title, String text, int money, int days)
		{
			this.id = id;
			this.senderId = senderId;
			this.sender = sender;
			this.title = title;
			this.text = text;
			this.money = money;
			this.expires = days < 0 ? -1 : System.currentTimeMillis() + days * 86400000L;
		}

		/** The seconds it is still kept, -1 for ever. */
		int remaining()
		{
			return expires < 0 ? -1 : (int)((expires - System.currentTimeMillis()) / 1000);
		}
	}

	final GameServer server;
	final HashMap<Short, ArrayList<Letter>> boxes = new HashMap<Short, ArrayList<Letter>>();
	int nextId = 1;

	Mail(GameServer server)
	{
		this.server = server;
	}

	/** The role's mailbox, the newest mail last. */
	public ArrayList<Letter> box(GameServer.Role role)
	{
		synchronized(server)
		{
			ArrayList<Letter> box = boxes.get(role.id);
			if(box == null)
			{
				box = new ArrayList<Letter>();
				boxes.put(role.id, box);
				Letter welcome = new Letter(nextId++, 0, "系统", "新手奖励", "欢迎来到江湖，送上经验丹两枚和200金。", 200, -1);
				welcome.items.add(new GameServer.Item((short)1002, (short)2, (short)30140, (byte)-1, (byte)1, (byte)1, "经验丹").use(GameServer.EXP_PILL, 5, "获得5点经验"));
				box.add(welcome);
			}
			return box;
		}
	}

	Letter letter(GameServer.Role role, int id)
	{
		ArrayList<Letter> box = box(role);
		for(int i = 0; i < box.size(); i++)
		{
			if(box.get(i).id == id)
			{
				return box.get(i);
			}
		}
		return null;
	}

	/** Unread mail is marked on entering the world. */
	void entered(GameServer.Session session) throws IOException
	{
		ArrayList<Letter> box = box(session.role);
		for(int i = 0; i < box.size(); i++)
		{
			if(!box.get(i).read)
			{
				send(session, PacketDispatcher.MAIL_NEW, new byte[0]);
				return;
			}
		}
	}

	/** Answers the requests of this part; the others are not its. Runs under the server's lock. */
	void handle(GameServer.Session session, int command, byte[] req) throws IOException
	{
		GameServer.Role role = session.role;
		if(role == null)
		{
			return;
		}
		int pos = 7;
		Letter letter;
		switch(command)
		{
			case LIST:
				send(session, PacketDispatcher.MAIL_LIST, list(box(role), readInt(req, pos)));
				return;
			case SEND:
				send(session, PacketDispatcher.MAIL_SENT, intBody(post(session, req, pos)));
				return;
			case READ:
				if((letter = letter(role, readInt(req, pos))) != null)
				{
					letter.read = true;
					send(session, PacketDispatcher.MAIL_DETAIL, detail(letter));
					if(letter.expires > System.currentTimeMillis() + READ_DAYS * 86400000L)
					{
						letter.expires = System.currentTimeMillis() + READ_DAYS * 86400000L;
						byte[] body = new byte[8];
						writeInt(letter.id, body, 0);
						writeInt(letter.remaining(), body, 4);
						send(session, PacketDispatcher.MAIL_UPDATE, body);
					}
				}
				return;
			case ATTACHMENT:
				letter = letter(role, readInt(req, pos));
				if(letter != null && req[pos + 4] >= 0 && req[pos + 4] < letter.items.size())
				{
					send(session, PacketDispatcher.ITEM_DETAIL, GameServer.detail(letter.items.get(req[pos + 4])));
				}
				return;
			case TAKE:
				if((letter = letter(role, readInt(req, pos))) != null)
				{
					byte[] body = new byte[5];
					writeInt(letter.id, body, 0);
					body[4] = (byte)(take(session, letter) ? 1 : 0);
					send(session, PacketDispatcher.MAIL_ATTACHMENT, body);
				}
				return;
			case DELETE:
			case RETURN:
				if((letter = letter(role, readInt(req, pos))) != null)
				{
					if(command == DELETE ? !letter.items.isEmpty() || letter.money > 0 : letter.senderId == 0 || server.role(letter.senderId) == null)
					{
						server.sendText(session, "邮件", command == DELETE ? "邮件中含有附件，请提取附件后再删除" : "这封邮件不能退回");
						return;
					}
					box(role).remove(letter);
					if(command == RETURN)
					{
						Letter back = new Letter(nextId++, role.id, role.name, "【退信】" + letter.title, letter.text, letter.money, DAYS);
						back.items.addAll(letter.items);
						deliver(server.role(letter.senderId), back);
					}
					send(session, PacketDispatcher.MAIL_DELETED, intBody(letter.id));
				}
				return;
		}
	}

	/** The mail goes into the role's box; a role in the world is told. */
	void deliver(GameServer.Role to, Letter letter) throws IOException
	{
		box(to).add(letter);
		GameServer.Session session = server.sessionOf(to);
		if(session != null)
		{
			send(session, PacketDispatcher.MAIL_NEW, new byte[0]);
		}
	}

	/** A mail sent: 1, or the refusal MailScreen.onSendResult names (-5 no such role, -2 too many items, -3 no postage, -7 too much money, -1 too little gold, -4 an item not in the bag). */
	int post(GameServer.Session session, byte[] req, int pos) throws IOException
	{
		GameServer.Role role = session.role;
		int toId = readInt(req, pos);
		int money = readInt(req, pos + 4);
		pos += 8;
		String to = readUnicodeString(req, pos);
		pos += to.length() * 2 + 2;
		String title = readUnicodeString(req, pos);
		pos += title.length() * 2 + 2;
		String text = readUnicodeString(req, pos);
		pos += text.length() * 2 + 2;
		int count = req[pos++];
		GameServer.Role recipient = toId != 0 ? server.role(toId) : server.role(to.trim());
		int cost = money > 0 ? money * 110 / 100 : 0;
		if(recipient == null || recipient == role)
		{
			return -5;
		}
		if(count > MAX_ITEMS)
		{
			return -2;
		}
		if(role.silver < POSTAGE)
		{
			return -3;
		}
		if(Math.abs(money) > MAX_MONEY)
		{
			return -7;
		}
		if(role.gold < cost)
		{
			return -1;
		}
		GameServer.Item[] items = new GameServer.Item[count];
		byte[] removed = new byte[1 + count];
		for(int i = 0; i < count; i++)
		{
			items[i] = role.item(req[pos + i * 3 + 2]);
			if(items[i] == null || items[i].id != readShort(req, pos + i * 3))
			{
				return -4;
			}
			removed[1 + i] = items[i].slot;
		}
		Letter letter = new Letter(nextId++, role.id, role.name, title, text, money, DAYS);
		for(int i = 0; i < count; i++)
		{
			role.bag.remove(items[i]);
			letter.items.add(items[i]);
		}
		role.silver -= POSTAGE;
		role.gold -= cost;
		removed[0] = (byte)count;
		if(count > 0)
		{
			send(session, GameServer.BAG_REMOVED, removed);
		}
		server.sendPurse(session);
		deliver(recipient, letter);
		return 1;
	}

	/** The attachments into the bag's empty slots and the money into (or, asked, out of) the purse; false when the bag or the gold is too small. */
	boolean take(GameServer.Session session, Letter letter) throws IOException
	{
		GameServer.Role role = session.role;
		int free = 0;
		for(int slot = 0; slot < GameServer.BAG_SLOTS; slot++)
		{
			free += role.item(slot) == null ? 1 : 0;
		}
		if(free < letter.items.size() || role.gold < -letter.money || letter.items.isEmpty() && letter.money == 0)
		{
			return false;
		}
		GameServer.Item[] items = letter.items.toArray(new GameServer.Item[0]);
		for(int i = 0; i < items.length; i++)
		{
			items[i].slot = (byte)role.freeSlot();
			role.bag.add(items[i]);
		}
		role.gold += letter.money;
		GameServer.Role sender = server.role(letter.senderId);
		if(letter.money < 0 && sender != null)
		{
			sender.gold -= letter.money;
		}
		letter.items.clear();
		letter.money = 0;
		if(items.length > 0)
		{
			send(session, GameServer.BAG_GAINED, GameServer.records(items));
		}
		server.sendPurse(session);
		return true;
	}

	/** MAIL_LIST: [short n], per mail, newest first, [int id][int remaining][int sender id][byte read][byte attachment][UTF-16 sender][UTF-16 title]. */
	static byte[] list(ArrayList<Letter> box, int from) throws IOException
	{
		ArrayList<Letter> rows = new ArrayList<Letter>();
		for(int i = box.size() - 1; i >= 0 && (from < 0 || rows.size() < PAGE); i--)
		{
			Letter letter = box.get(i);
			if(from == 0 || from > 0 && letter.id < from || from < 0 && letter.id > -from)
			{
				rows.add(letter);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(rows.size());
		for(int i = 0; i < rows.size(); i++)
		{
			Letter letter = rows.get(i);
			out.writeInt(letter.id);
			out.writeInt(letter.remaining());
			out.writeInt(letter.senderId);
			out.writeByte(letter.read ? 1 : 0);
			out.writeByte(letter.items.isEmpty() && letter.money == 0 ? 0 : 1);
			utf16(out, letter.sender);
			utf16(out, letter.title);
		}
		return bytes.toByteArray();
	}

	/**
	 * MAIL_DETAIL: [int id][int sender id][int money][byte 0][byte n], per attachment [UTF-16 name
	 * in 18 bytes][short icon][byte its index][byte quality][byte count], then [UTF-16 sender]
	 * [UTF-16 title][UTF-16 text][ASCII when it was sent, 0].
	 */
	static byte[] detail(Letter letter) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(letter.id);
		out.writeInt(letter.senderId);
		out.writeInt(letter.money);
		out.writeByte(0);
		out.writeByte(letter.items.size());
		for(int i = 0; i < letter.items.size(); i++)
		{
			GameServer.Item item = letter.items.get(i);
			byte[] name = new byte[NAME_FIELD];
			byte[] chars = item.name.getBytes("UTF-16BE");
			System.arraycopy(chars, 0, name, 0, Math.min(chars.length, NAME_FIELD - 2));
			out.write(name);
			out.writeShort(item.icon);
			out.writeByte(i);
			out.writeByte(item.quality);
			out.writeByte(item.count);
		}
		utf16(out, letter.sender);
		utf16(out, letter.title);
		utf16(out, letter.text);
		out.writeBytes(letter.sent);
		out.writeByte(0);
		return bytes.toByteArray();
	}

	static void utf16(DataOutputStream out, String s) throws IOException
	{
		out.writeChars(s);
		out.writeShort(0);
	}

	static byte[] intBody(int value)
	{
		byte[] body = new byte[4];
		writeInt(value, body, 0);
		return body;
	}
}
