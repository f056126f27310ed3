// Stand-in for a second player's client: logs in to the game server over the program's own framing, creates and enters a role, sends requests as that player's client would and reads the frames the server sends it.
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

import com.SybeNex.ui.GameConnection;
import com.SybeNex.ui.PacketDispatcher;

import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.readUnicodeString;
import static com.SybeNex.ui.GameConnection.write;
import static com.SybeNex.ui.GameConnection.writeUnicode;

/**
 * One connection to the game port of 127.0.0.1, as GameConnection makes it: requests are
 * {@code [short length][short command][short group 0][byte flag 1][body]}, and a reader thread
 * keeps every frame the server sends ({@code [short length][short command][payload]}) in the
 * order it came. await takes the next frame of a command that no earlier await took.
 */
public class PlayerClient
{
	final Socket socket;
	final OutputStream out;
	/** Every frame received, in order. */
	public final ArrayList<byte[]> received = new ArrayList<byte[]>();
	/** The frames no await has taken yet. */
	final ArrayList<byte[]> unread = new ArrayList<byte[]>();
	/** The role in the world (ENTER_WORLD). */
	public long roleId;
	public String roleName;
	/** The last role list: the role names and their enter keys, by slot. */
	byte[] roles;

	public PlayerClient(int gamePort) throws IOException
	{
		socket = new Socket("127.0.0.1", gamePort);
		out = socket.getOutputStream();
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread("PlayerClient-reader")
		{
			@Override
			public void run()
			{
				try
				{
					while(true)
					{
						int length = in.readUnsignedShort();
						byte[] frame = new byte[length];
						write((short)length, frame, 0);
						in.readFully(frame, 2, length - 2);
						synchronized(PlayerClient.this)
						{
							received.add(frame);
							unread.add(frame);
							PlayerClient.this.notifyAll();
						}
					}
				}
				catch(IOException e)
				{
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends a request of group 0 and flag 1. */
	public synchronized void request(int command, byte[] body) throws IOException
	{
		byte[] frame = new byte[7 + body.length];
		write((short)frame.length, frame, 0);
		write((short)command, frame, 2);
		frame[6] = 1;
		System.arraycopy(body, 0, frame, 7, body.length);
		out.write(frame);
		out.flush();
	}

	/** The next frame of the command that no await took, waiting at most ms; null when none came. */
	public synchronized byte[] await(short command, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while(true)
		{
			for(int i = 0; i < unread.size(); i++)
			{
				if(readShort(unread.get(i), 2) == command)
				{
					return unread.remove(i);
				}
			}
			long left = end - System.currentTimeMillis();
			if(left <= 0)
			{
				return null;
			}
			wait(left);
		}
	}

	/** The next chat line (CHAT) of the channel that no await took; null when none came in ms. */
	public byte[] awaitChat(int channel, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while(true)
		{
			byte[] line = await(PacketDispatcher.CHAT, end - System.currentTimeMillis());
			if(line == null || line[4] == channel)
			{
				return line;
			}
		}
	}

	/** Registers an account (the server answers with a message). */
	public void register(String account, String password) throws IOException, InterruptedException
	{
		request(0x0205, texts(account, password, ""));
		await(PacketDispatcher.ERROR, 5000);
	}

	/** Logs in to zone 1 with the account: [int 0][short zone][short 0][UTF-16 name][UTF-16 password]. */
	public void login(String account, String password) throws IOException, InterruptedException
	{
		byte[] names = texts(account, password, null);
		byte[] body = new byte[8 + names.length];
		write((short)1, body, 4);
		System.arraycopy(names, 0, body, 8, names.length);
		request(0x0201, body);
		roles = await(PacketDispatcher.ROLE_LIST, 5000);
	}

	/** Creates a role in the zone: [byte gender][byte job][UTF-16 name]. */
	public void createRole(String name, int gender, int job) throws IOException, InterruptedException
	{
		byte[] body = new byte[2 + name.length() * 2 + 2];
		body[0] = (byte)gender;
		body[1] = (byte)job;
		writeUnicode(name, body, 2);
		request(0x0203, body);
		roles = await(PacketDispatcher.ROLE_LIST, 5000);
	}

	/**
	 * Enters the world with the role of that name from the last role list ([short level][short id]
	 * ... [UTF-16 name in 18 bytes][ASCII key, 0] a role): [long id][byte 0][UTF-16 name][ASCII key, 0].
	 */
	public void enter(String name) throws IOException, InterruptedException
	{
		int pos = 8;
		for(int i = 0; i < roles[6]; i++)
		{
			short id = readShort(roles, pos + 2);
			String key = GameConnection.readAsciiString(roles, pos + 14 + 18);
			if(readUnicodeString(roles, pos + 14).equals(name))
			{
				byte[] body = new byte[9 + name.length() * 2 + 2 + key.length() + 1];
				write((long)id, body, 0);
				writeUnicode(name, body, 9);
				GameConnection.writeAscii(key, body, 9 + name.length() * 2 + 2);
				request(0x0202, body);
				byte[] entered = await(PacketDispatcher.ENTER_WORLD, 5000);
				roleId = GameConnection.readLong(entered, 4);
				roleName = readUnicodeString(entered, 12);
				return;
			}
			pos += 14 + 18 + key.length() + 1;
		}
		throw new IOException("no role " + name);
	}

	/** A second player's client in the world: connects to the game port, registers the account, logs in, creates the role and enters with it. */
	public static PlayerClient inWorld(int gamePort, String account, String password, String name, int gender, int job) throws IOException, InterruptedException
	{
		PlayerClient client = new PlayerClient(gamePort);
		client.register(account, password);
		client.login(account, password);
		client.createRole(name, gender, job);
		client.enter(name);
		return client;
	}

	/** Says a line on a channel: [byte channel][int target][UTF-16 text]. */
	public void chat(int channel, int target, String text) throws IOException
	{
		byte[] body = new byte[5 + text.length() * 2 + 2];
		body[0] = (byte)channel;
		write(target, body, 1);
		writeUnicode(text, body, 5);
		request(0x0207, body);
	}

	/** The sender's name of a chat line of a channel above 0. */
	public static String sender(byte[] line)
	{
		return readUnicodeString(line, 6);
	}

	/** The sender's role id of a chat line of a channel above 0. */
	public static int senderId(byte[] line)
	{
		return GameConnection.readInt(line, 24);
	}

	/** The texts of a chat line's parts, joined: a text part as it is, a link part as its label, an icon part as "<icon>". */
	public static String text(byte[] line)
	{
		StringBuilder sb = new StringBuilder();
		int pos = line[4] == 0 ? 7 : 28;
		while(pos < line.length)
		{
			byte type = line[pos];
			pos += 2;
			if(type == 1 || type == 4)
			{
				String text = readUnicodeString(line, pos);
				sb.append(text);
				pos += text.length() * 2 + 2;
				if(type == 4)
				{
					pos += 5;
					pos += 2 + readShort(line, pos);
				}
			}
			else if(type == 5)
			{
				sb.append("<icon>");
				pos += 8;
				if(line[pos - 1] > 0)
				{
					pos += 5;
					pos += 2 + readShort(line, pos);
				}
			}
			else
			{
				break;
			}
		}
		return sb.toString();
	}

	static byte[] texts(String a, String b, String c)
	{
		int size = a.length() * 2 + 2 + b.length() * 2 + 2 + (c == null ? 0 : c.length() * 2 + 2);
		byte[] body = new byte[size];
		writeUnicode(a, body, 0);
		writeUnicode(b, body, a.length() * 2 + 2);
		if(c != null)
		{
			writeUnicode(c, body, a.length() * 2 + b.length() * 2 + 4);
		}
		return body;
	}

	/** Applies to the clan of that name (the guild panel's request, Clans.APPLY): [UTF-16 name]. */
	public void applyToClan(String clan) throws IOException
	{
		byte[] body = new byte[clan.length() * 2 + 2];
		writeUnicode(clan, body, 0);
		request(0x0278, body);
	}

	/** Answers the team invitation of the inviter (Teams.ANSWER): [int inviter][byte 1 yes, 0 no]. */
	public void answerTeam(int inviter, boolean yes) throws IOException
	{
		byte[] body = new byte[5];
		write(inviter, body, 0);
		body[4] = (byte)(yes ? 1 : 0);
		request(0x0320, body);
	}

	/** Waits for a team invitation (a notice: the inviter's name link [3][0][UTF-16 name][int id], "邀请你加入队伍") and accepts it; the inviter's name, null when none came in ms. */
	public String acceptTeam(long ms) throws IOException, InterruptedException
	{
		while(true)
		{
			byte[] notice = awaitChat(0, ms);
			if(notice == null)
			{
				return null;
			}
			if(notice[7] == 3)
			{
				String inviter = readUnicodeString(notice, 9);
				answerTeam(GameConnection.readInt(notice, 9 + inviter.length() * 2 + 2), true);
				return inviter;
			}
		}
	}

	/** Leaves the team (Teams.LEAVE, the own row's menu): [int own id]. */
	public void leaveTeam() throws IOException
	{
		byte[] body = new byte[4];
		write((int)roleId, body, 0);
		request(18, body);
	}

	public void close() throws IOException
	{
		socket.close();
	}

	/** Mails a role by its name, with no items and no money (MailScreen's send, cmd 49). */
	public void mail(String to, String title, String text) throws IOException
	{
		byte[] names = texts(to, title, text);
		byte[] body = new byte[8 + names.length + 1];
		System.arraycopy(names, 0, body, 8, names.length);
		request(49, body);
	}

	/** Accepts the trade that the role of that id asked for (0x0340, [int role id]); the trade's id, from TRADE_OPEN. */
	public int acceptTrade(int roleId) throws IOException, InterruptedException
	{
		byte[] body = new byte[4];
		write(roleId, body, 0);
		request(0x0340, body);
		return GameConnection.readInt(await(PacketDispatcher.TRADE_OPEN, 5000), 4);
	}

	/** Puts the item of a bag slot in the trade: [short item id][byte slot]. */
	public void offer(int itemId, int slot) throws IOException
	{
		byte[] body = new byte[3];
		write((short)itemId, body, 0);
		body[2] = (byte)slot;
		request(0x0223, body);
	}

	/** Puts a price in the trade: [int price]. */
	public void offerPrice(int price) throws IOException
	{
		byte[] body = new byte[4];
		write(price, body, 0);
		request(0x0224, body);
	}

	/** Confirms (1) or cancels (2) the trade: [int trade id][short 1 or 2]. */
	public void confirmTrade(int trade, int type) throws IOException
	{
		byte[] body = new byte[6];
		write(trade, body, 0);
		write((short)type, body, 4);
		request(70, body);
	}

	/** Walks one step to tile (x, y): [short x][short y] (World.WALK, which this stand-in defines). */
	public void walk(int x, int y) throws IOException
	{
		byte[] body = new byte[4];
		write((short)x, body, 0);
		write((short)y, body, 2);
		request(World.WALK, body);
	}

	/** Puts up a buy order on the market: [cat][sub][grade][quality][int price][int count] (MarketWindow's page 2). */
	public void order(int cat, int sub, int price, int count) throws IOException, InterruptedException
	{
		byte[] body = new byte[12];
		body[0] = (byte)cat;
		body[1] = (byte)sub;
		write(price, body, 4);
		write(count, body, 8);
		request(0x00FE, body);
		await(PacketDispatcher.MARKET_LIST, 5000);
	}

	/** Lists count of the bag slot's item on consignment at price: [short item id][byte slot][int count][int price][byte 2]. */
	public void consign(int itemId, int slot, int count, int price) throws IOException, InterruptedException
	{
		byte[] body = new byte[12];
		write((short)itemId, body, 0);
		body[2] = (byte)slot;
		write(count, body, 3);
		write(price, body, 7);
		body[11] = 2;
		request(0x0216, body);
		await(PacketDispatcher.CONSIGN_LIST, 5000);
	}
}
