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

	public void close() throws IOException
	{
		socket.close();
	}

	/** Walks one step to tile (x, y): [short x][short y] (World.WALK, which this stand-in defines). */
	public void walk(int x, int y) throws IOException
	{
		byte[] body = new byte[4];
		write((short)x, body, 0);
		write((short)y, body, 2);
		request(World.WALK, body);
	}
}
