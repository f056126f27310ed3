package com.SybeNex.ui;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The game-server link, and the static byte codec, local record store and host lookup that the
 * whole client uses.
 *
 * Frames, both ways, are [short totalLength][short command][payload], big-endian, where the
 * length counts the 4 header bytes. Requests built from (group, command, flag, body) carry
 * [short group][byte flag] at the head of the payload, then the body. The reader thread cuts
 * the incoming stream into whole frames and hands each one, header included, to
 * {@link #dispatcher}, so the handlers read their data from offset 4.
 */
public class GameConnection implements Runnable
{
	/** Settings the start fills in: the line hosts ("key,host1,host2,.."), the game port. */
	public static String serverHost;
	public static int serverPort;
	/** Folder of the record store; a record is the file named after its key. */
	public static String recordDir;
	/** Gets every received frame; set by the start. */
	public static Dispatcher dispatcher;
	/** A screen waiting for a reply gets getLength(1) after this many ms without one. */
	public static int replyTimeout = 30000;

	public interface Dispatcher
	{
		void dispatch(GameConnection link, byte[] frame);
	}

	String host;
	int port;
	boolean socketOpen;
	boolean loggedIn;
	/** When set, a link that drops by itself is opened again and the last login is resent. */
	boolean reconnect;
	Socket socket;
	InputStream input;
	OutputStream output;
	Thread reader;
	/** The screen waiting for a reply, and when its request left. */
	Element listener;
	long waitStart;
	/** The last login frame, resent after a reconnect. */
	byte[] loginFrame;

	public GameConnection()
	{
		this.port = serverPort;
	}

	// ------------------------------------------------------------------ byte codec

	public static short readShort(byte[] b, int off)
	{
		return (short)((b[off] << 8) | (b[off + 1] & 0xFF));
	}

	public static int readInt(byte[] b, int off)
	{
		return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	/** A 3-byte RGB colour, returned opaque. */
	public static int readInt24(byte[] b, int off)
	{
		return 0xFF000000 | ((b[off] & 0xFF) << 16) | ((b[off + 1] & 0xFF) << 8) | (b[off + 2] & 0xFF);
	}

	public static long readLong(byte[] b, int off)
	{
		return ((long)readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
	}

	/** One unsigned byte. */
	public static short readUByte(byte[] b, int off)
	{
		return (short)(b[off] & 0xFF);
	}

	public static char readChar(byte hi, byte lo)
	{
		return (char)(((hi & 0xFF) << 8) | (lo & 0xFF));
	}

	public static boolean hasFlag(int flags, int mask)
	{
		return (flags & mask) != 0;
	}

	/** UTF-16 text up to a two-byte zero or the end of the array; callers step len*2+2. */
	public static String readUnicodeString(byte[] b, int off)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = off; i + 1 < b.length; i += 2) {
			char c = readChar(b[i], b[i + 1]);
			if(c == 0) {
				break;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String readString(byte[] b, int off)
	{
		return readUnicodeString(b, off);
	}

	/** ASCII text up to a zero byte or the end of the array; callers step len+1. */
	public static String readAsciiString(byte[] b, int off)
	{
		int end = off;
		while(end < b.length && b[end] != 0) {
			end++;
		}
		char[] chars = new char[end - off];
		for(int i = off; i < end; i++) {
			chars[i - off] = (char)(b[i] & 0xFF);
		}
		return new String(chars);
	}

	/** UTF-16 text over exactly byteLen bytes. */
	public static String decodeUnicode(byte[] b, int off, int byteLen)
	{
		char[] chars = new char[byteLen / 2];
		for(int i = 0; i < chars.length; i++) {
			chars[i] = readChar(b[off + i * 2], b[off + i * 2 + 1]);
		}
		return new String(chars);
	}

	// The width of a write follows the type of the value: short 2, int 4, long 8.
	public static void write(short v, byte[] b, int off)
	{
		b[off] = (byte)(v >> 8);
		b[off + 1] = (byte)v;
	}

	public static void write(int v, byte[] b, int off)
	{
		b[off] = (byte)(v >> 24);
		b[off + 1] = (byte)(v >> 16);
		b[off + 2] = (byte)(v >> 8);
		b[off + 3] = (byte)v;
	}

	public static void write(long v, byte[] b, int off)
	{
		write((int)(v >> 32), b, off);
		write((int)v, b, off + 4);
	}

	public static void writeShort(short v, byte[] b, int off)
	{
		write(v, b, off);
	}

	public static void writeShort(int v, byte[] b, int off)
	{
		write(v, b, off);
	}

	public static void writeInt(short v, byte[] b, int off)
	{
		write(v, b, off);
	}

	public static void writeInt(int v, byte[] b, int off)
	{
		write(v, b, off);
	}

	public static void writeLong(long v, byte[] b, int off)
	{
		write(v, b, off);
	}

	public static void writeChar(char v, byte[] b, int off)
	{
		write((short)v, b, off);
	}

	/** UTF-16 text and a two-byte zero: len*2+2 bytes. */
	public static void writeUnicode(String s, byte[] b, int off)
	{
		for(int i = 0; i < s.length(); i++) {
			writeChar(s.charAt(i), b, off + i * 2);
		}
		b[off + s.length() * 2] = 0;
		b[off + s.length() * 2 + 1] = 0;
	}

	/** One byte a char, no end byte. */
	public static void writeAscii(String s, byte[] b, int off)
	{
		for(int i = 0; i < s.length(); i++) {
			b[off + i] = (byte)s.charAt(i);
		}
	}

	public static byte[] toBytesAscii(String s)
	{
		byte[] b = new byte[s.length()];
		writeAscii(s, b, 0);
		return b;
	}

	public static byte[] toBytesUnicode(String s)
	{
		byte[] b = new byte[s.length() * 2];
		for(int i = 0; i < s.length(); i++) {
			writeChar(s.charAt(i), b, i * 2);
		}
		return b;
	}

	// ------------------------------------------------------------------ record store, log, hosts

	/** The bytes kept under key, or null when there are none. */
	public static byte[] readRecord(String key)
	{
		File file = new File(recordDir, key);
		if(!file.isFile()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int)file.length()];
			int read = 0;
			while(read < data.length) {
				int n = in.read(data, read, data.length - read);
				if(n < 0) {
					return null;
				}
				read += n;
			}
			return data;
		}
		catch(IOException e) {
			return null;
		}
		finally {
			closeQuietly(in, null);
		}
	}

	/** Keeps data under key across runs; null deletes the record. */
	public static void writeRecord(String key, byte[] data)
	{
		File file = new File(recordDir, key);
		if(data == null) {
			file.delete();
			return;
		}
		new File(recordDir).mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		finally {
			closeQuietly(null, out);
		}
	}

	/** Appends a line to the local log file "log.txt" in the record folder. */
	public static void writeLogFile(String text)
	{
		FileOutputStream out = null;
		try {
			new File(recordDir).mkdirs();
			out = new FileOutputStream(new File(recordDir, "log.txt"), true);
			out.write((text + "\n").getBytes("UTF-8"));
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		finally {
			closeQuietly(null, out);
		}
	}

	/** The address text of a host name, or null when it can't be looked up. */
	public static String resolveHost(String name)
	{
		try {
			return InetAddress.getByName(name).getHostAddress();
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * The host to use: the line stored under the first serverHost entry, else that entry looked
	 * up by name, else the first line.
	 */
	static String preferredHost()
	{
		String[] hosts = serverHost.split(",");
		byte[] stored = readRecord(hosts[0]);
		if(stored != null) {
			return readAsciiString(stored, 0);
		}
		String resolved = resolveHost(hosts[0]);
		if(resolved != null || hosts.length < 2) {
			return resolved;
		}
		return hosts[1];
	}

	private static void closeQuietly(InputStream in, OutputStream out)
	{
		try {
			if(in != null) {
				in.close();
			}
			if(out != null) {
				out.close();
			}
		}
		catch(IOException e) {
		}
	}

	// ------------------------------------------------------------------ the link

	/** Opens the link to host on this link's port and starts its reader; false when it fails. */
	public synchronized boolean connectTo(String host)
	{
		this.closeSocket(false);
		this.host = host;
		try {
			Socket s = new Socket();
			this.socket = s;
			s.connect(new InetSocketAddress(host, this.port), 10000);
			s.setSoTimeout(1000);
			this.input = s.getInputStream();
			this.output = new BufferedOutputStream(s.getOutputStream());
			this.socketOpen = true;
		}
		catch(IOException e) {
			this.closeSocket(false);
			return false;
		}
		this.reader = new Thread(this);
		this.reader.start();
		return true;
	}

	/** Opens the preferred line unless the link is open already. */
	final boolean ensureOpen()
	{
		if(this.socketOpen) {
			return true;
		}
		String target = preferredHost();
		return target != null && this.connectTo(target);
	}

	/**
	 * Closes the socket. With leave set the session ends as well: not logged in, and no
	 * reconnect or pending reply.
	 */
	public synchronized void closeSocket(boolean leave)
	{
		this.socketOpen = false;
		if(leave) {
			this.loggedIn = false;
			this.listener = null;
			this.loginFrame = null;
		}
		try {
			if(this.socket != null) {
				this.socket.close();
			}
		}
		catch(IOException e) {
		}
		this.socket = null;
		this.input = null;
		this.output = null;
		this.reader = null;
	}

	public void disconnect(boolean leave)
	{
		this.closeSocket(leave);
	}

	/** Pushes the written frames out; a failed write drops the link. */
	public synchronized void flush()
	{
		if(this.output == null) {
			return;
		}
		try {
			this.output.flush();
		}
		catch(IOException e) {
			this.lost();
		}
	}

	/** Sends a whole frame as it is; false when the link is closed or the write fails. */
	public synchronized boolean sendBytes(byte[] frame)
	{
		if(!this.socketOpen || this.output == null) {
			return false;
		}
		try {
			this.output.write(frame);
		}
		catch(IOException e) {
			this.lost();
			return false;
		}
		this.flush();
		return this.socketOpen;
	}

	/** Builds [length][command][group][flag][body] and sends it. */
	static byte[] frame(short group, short command, byte flag, byte[] body)
	{
		int size = body == null ? 0 : body.length;
		byte[] frame = new byte[7 + size];
		write((short)frame.length, frame, 0);
		write(command, frame, 2);
		write(group, frame, 4);
		frame[6] = flag;
		if(size > 0) {
			System.arraycopy(body, 0, frame, 7, size);
		}
		return frame;
	}

	public boolean sendPacketWithBody(short group, short command, byte flag, byte[] body)
	{
		return this.sendBytes(frame(group, command, flag, body));
	}

	public boolean send(short group, short command, byte flag, byte[] body)
	{
		return this.sendPacketWithBody(group, command, flag, body);
	}

	public boolean sendPacket(short group, short command, byte flag, byte[] body)
	{
		return this.sendPacketWithBody(group, command, flag, body);
	}

	/** The body is one byte; -1 is no choice and sends no body. */
	public boolean sendPacket(short group, short command, byte flag, byte choice)
	{
		return this.sendPacketWithBody(group, command, flag, choice == -1 ? null : new byte[] {choice});
	}

	public boolean sendPacketWithInt(short group, short command, byte flag, int value)
	{
		byte[] body = new byte[4];
		write(value, body, 0);
		return this.sendPacketWithBody(group, command, flag, body);
	}

	/** A request of group 0 and flag 1. */
	final boolean request(int command, byte[] body)
	{
		return this.sendPacketWithBody((short)0, (short)command, (byte)1, body);
	}

	/** Sends a request that a screen waits on: it hears getLength(2) at once when the link
	 * can't be opened, or getLength(1) when no reply comes in time. */
	final boolean requestAwaited(int command, byte[] body, Element waiting)
	{
		if(!this.ensureOpen()) {
			if(waiting != null) {
				waiting.getLength(2);
			}
			return false;
		}
		this.listener = waiting;
		this.waitStart = System.currentTimeMillis();
		if(!this.request(command, body)) {
			this.listener = null;
			if(waiting != null) {
				waiting.getLength(2);
			}
			return false;
		}
		return true;
	}

	/** A login request: kept for a reconnect, and the session counts as logged in. */
	final boolean login(int command, byte[] body, Element waiting)
	{
		if(!this.requestAwaited(command, body, waiting)) {
			return false;
		}
		this.loginFrame = frame((short)0, (short)command, (byte)1, body);
		this.loggedIn = true;
		return true;
	}

	/** The link dropped by itself. */
	final void lost()
	{
		Element waiting = this.listener;
		this.listener = null;
		this.closeSocket(false);
		if(this.reconnect && this.loggedIn && this.loginFrame != null && this.host != null && this.connectTo(this.host)) {
			this.sendBytes(this.loginFrame);
			return;
		}
		if(waiting != null) {
			waiting.getLength(2);
		}
	}

	/** The reader: cuts the stream into frames and hands each to the dispatcher. */
	public void run()
	{
		Thread self = Thread.currentThread();
		InputStream in = this.input;
		byte[] head = new byte[2];
		try {
			while(this.reader == self) {
				if(!this.readFully(in, head, 0, 2, self)) {
					break;
				}
				int length = readShort(head, 0) & 0xFFFF;
				if(length < 4) {
					break;
				}
				byte[] frame = new byte[length];
				frame[0] = head[0];
				frame[1] = head[1];
				if(!this.readFully(in, frame, 2, length - 2, self)) {
					break;
				}
				this.listener = null;
				if(dispatcher != null) {
					dispatcher.dispatch(this, frame);
				}
			}
		}
		catch(IOException e) {
		}
		if(this.reader == self) {
			this.lost();
		}
	}

	/** Reads n bytes; while waiting it times out a pending reply. False at the stream's end or
	 * when this reader was replaced. */
	private boolean readFully(InputStream in, byte[] b, int off, int n, Thread self) throws IOException
	{
		while(n > 0) {
			int got;
			try {
				got = in.read(b, off, n);
			}
			catch(SocketTimeoutException e) {
				if(this.reader != self) {
					return false;
				}
				Element waiting = this.listener;
				if(waiting != null && System.currentTimeMillis() - this.waitStart > replyTimeout) {
					this.listener = null;
					waiting.getLength(1);
				}
				continue;
			}
			if(got < 0) {
				return false;
			}
			off += got;
			n -= got;
		}
		return true;
	}

	// ------------------------------------------------------------------ requests the screens send

	/** Logs in to a game zone of the server list with the account's name and password. */
	public boolean loginAccount(ItemInfo zone, String name, String password, Element waiting)
	{
		byte[] body = new byte[8 + name.length() * 2 + 2 + password.length() * 2 + 2];
		write(zone.id, body, 0);
		write(zone.x, body, 4);
		write(zone.y, body, 6);
		writeUnicode(name, body, 8);
		writeUnicode(password, body, 8 + name.length() * 2 + 2);
		return this.login(0x0201, body, waiting);
	}

	/** Registers an account: name, password and the SMS code, as UTF-16 texts. */
	public boolean loginAccount(String account, String password, String verifyCode, Element waiting)
	{
		return this.requestAwaited(0x0205, texts(account, password, verifyCode), waiting);
	}

	/** Asks for an SMS code for a phone number, with the code the client made up. */
	public boolean requestVerifyCode(String phone, String code, String account, Element waiting)
	{
		return this.requestAwaited(0x0204, texts(phone, code, account), waiting);
	}

	/** UTF-16 texts, each ended by a two-byte zero. */
	static byte[] texts(String a, String b, String c)
	{
		byte[] body = new byte[a.length() * 2 + b.length() * 2 + c.length() * 2 + 6];
		writeUnicode(a, body, 0);
		writeUnicode(b, body, a.length() * 2 + 2);
		writeUnicode(c, body, a.length() * 2 + b.length() * 2 + 4);
		return body;
	}

	/** Enters the world with a role: [long roleId][byte mode][UTF-16 name][ASCII key, 0]. */
	public boolean reconnectSession(String name, String loginKey, long roleId, int mode, Element waiting)
	{
		byte[] body = new byte[9 + name.length() * 2 + 2 + loginKey.length() + 1];
		write(roleId, body, 0);
		body[8] = (byte)mode;
		writeUnicode(name, body, 9);
		writeAscii(loginKey, body, 9 + name.length() * 2 + 2);
		return this.login(0x0202, body, waiting);
	}

	/** [byte gender][byte job][UTF-16 name]. */
	public boolean createCharacter(String name, byte gender, byte job, Element waiting)
	{
		byte[] body = new byte[2 + name.length() * 2 + 2];
		body[0] = gender;
		body[1] = job;
		writeUnicode(name, body, 2);
		return this.requestAwaited(0x0203, body, waiting);
	}

	/** Deletes the account's role of that name on the role screen: [UTF-16 name]; ROLE_DELETED answers. */
	public boolean deleteRole(String name, Element waiting)
	{
		byte[] body = new byte[name.length() * 2 + 2];
		writeUnicode(name, body, 0);
		return this.requestAwaited(0x0230, body, waiting);
	}

	/** The look of a gender for the new character screen. */
	public boolean sendCommand4004(byte gender)
	{
		return this.request(0x4004, new byte[] {gender});
	}

	/** [byte channel][int target][UTF-16 text]; the target is a player id or the sender's level. */
	public boolean sendChatMessage(int channel, int target, String text)
	{
		byte[] body = new byte[5 + text.length() * 2 + 2];
		body[0] = (byte)channel;
		write(target, body, 1);
		writeUnicode(text, body, 5);
		return this.request(0x0207, body);
	}

	/** A dialog cue without a transition: [short cue][byte argument]. */
	public boolean sendCue(short cueId, byte arg)
	{
		byte[] body = new byte[3];
		write(cueId, body, 0);
		body[2] = arg;
		return this.request(0x0209, body);
	}

	/** Acts on a map object by its record: [long uid] and the payload bytes when there are any. */
	public boolean interact(SaveRecord target, Object payload)
	{
		byte[] extra = payload instanceof byte[] ? (byte[])payload : new byte[0];
		byte[] body = new byte[8 + extra.length];
		write(target.uid, body, 0);
		System.arraycopy(extra, 0, body, 8, extra.length);
		return this.request(0x0208, body);
	}

	/** Puts a skill into a slot of the skill bar: [byte slot][short skill id]. */
	public boolean sendCommandR(byte slot, ResourceInfo skill)
	{
		byte[] body = new byte[3];
		body[0] = slot;
		write(skill.itemId, body, 1);
		return this.request(0x020A, body);
	}

	/** Casts a skill (Player.castSkill): [short skill id][long target uid, 0 for a tile][short tile x][short tile y]. */
	public boolean castSkill(ResourceInfo skill, long target, short x, short y)
	{
		byte[] body = new byte[14];
		write(skill.itemId, body, 0);
		write(target, body, 2);
		write(x, body, 10);
		write(y, body, 12);
		return this.request(0x0290, body);
	}

	/** Acts on a map tile (gathering): [short x][short y][long uid]. */
	public boolean sendTileAction(int x, int y, long uid)
	{
		byte[] body = new byte[12];
		write((short)x, body, 0);
		write((short)y, body, 2);
		write(uid, body, 4);
		return this.request(0xD6, body);
	}

	/** A skill or action on the current target: [short action][byte kind]. */
	public boolean sendCommand08(short action, byte kind)
	{
		byte[] body = new byte[3];
		write(action, body, 0);
		body[2] = kind;
		return this.request(0x08, body);
	}

	/** A script action: [short action][byte type]. */
	public boolean sendAction(short actionId, byte type)
	{
		byte[] body = new byte[3];
		write(actionId, body, 0);
		body[2] = type;
		return this.request(0x022B, body);
	}

	/** A script request names its command; the body may be null. */
	public boolean sendRequest(short requestId, byte[] body)
	{
		return this.request(requestId, body);
	}

	/** The page of the team list: [short page]. */
	public boolean sendRequest(short page)
	{
		byte[] body = new byte[2];
		write(page, body, 0);
		return this.request(0x021B, body);
	}

	public boolean sendOpenWindow(short windowId)
	{
		return this.request(0x022D, shortBody(windowId));
	}

	public boolean sendCloseWindow(short windowId)
	{
		return this.request(0x022E, shortBody(windowId));
	}

	static byte[] shortBody(int value)
	{
		byte[] body = new byte[2];
		write((short)value, body, 0);
		return body;
	}

	static byte[] intBody(int value)
	{
		byte[] body = new byte[4];
		write(value, body, 0);
		return body;
	}

	static byte[] longBody(long value)
	{
		byte[] body = new byte[8];
		write(value, body, 0);
		return body;
	}

	/** The challenge list after an id, for a level (world or local). */
	public boolean sendCommand00f2(int afterId, byte level)
	{
		byte[] body = new byte[5];
		write(afterId, body, 0);
		body[4] = level;
		return this.request(0x00F2, body);
	}

	/** A forge step: [int tier][byte variant]. */
	public boolean sendIntByte(int tier, byte variant)
	{
		byte[] body = new byte[5];
		write(tier, body, 0);
		body[4] = variant;
		return this.request(0x0234, body);
	}

	public boolean sendCommand8060()
	{
		return this.request(0x8060, null);
	}

	/** A page of guild applicants: [byte tab][short page]. */
	public boolean requestApplicants(byte tab, short page)
	{
		byte[] body = new byte[3];
		body[0] = tab;
		write(page, body, 1);
		return this.request(0x020B, body);
	}

	public boolean requestClanInfo()
	{
		return this.request(0x020C, null);
	}

	public boolean requestClanMembers()
	{
		return this.request(0x020D, null);
	}

	public boolean requestGuildInfo()
	{
		return this.request(0x020E, null);
	}

	public boolean requestGuildMembers()
	{
		return this.request(0x020F, null);
	}

	public boolean requestOfficeInfo()
	{
		return this.request(0x0210, null);
	}

	public boolean requestOfficeSlots()
	{
		return this.request(0x0211, null);
	}

	public boolean requestOfficeRanking()
	{
		return this.request(0x0212, null);
	}

	public boolean requestGroupMembers(int groupId)
	{
		return this.request(0x0213, intBody(groupId));
	}

	/** The office notice as UTF-16 text. */
	public boolean publishOfficeNotice(String text)
	{
		byte[] body = new byte[text.length() * 2 + 2];
		writeUnicode(text, body, 0);
		return this.request(0x0214, body);
	}

	public boolean sendCommand0142()
	{
		return this.request(0x0142, null);
	}

	/** The mail list from an id; a negative id asks for the mails newer than its magnitude. */
	public boolean setTimerValue(int mailId)
	{
		return this.request(0x0215, intBody(mailId));
	}

	/** Sells or consigns an item: [short id][byte slot][int a][int b][byte mode]. */
	public boolean sendSellItem(Item item, int a, int b, byte mode)
	{
		byte[] body = new byte[12];
		write(item.itemId, body, 0);
		body[2] = item.slot;
		write(a, body, 3);
		write(b, body, 7);
		body[11] = mode;
		return this.request(0x0216, body);
	}

	public boolean sendConsign(Item item, int count, int price)
	{
		return this.sendSellItem(item, count, price, (byte)2);
	}

	public boolean sendCancelSell(int id)
	{
		return this.request(0x0231, intBody(id));
	}

	public boolean sendCancelBuy(int id)
	{
		return this.request(0x0232, intBody(id));
	}

	/** Buys or lists a market entry by id. */
	public boolean sendCommand0109(int id)
	{
		return this.request(0x0109, intBody(id));
	}

	/** Two ints: an entry or recharge kind, and a quantity or amount. */
	public boolean sendCommand0108(int id, int value)
	{
		byte[] body = new byte[8];
		write(id, body, 0);
		write(value, body, 4);
		return this.request(0x0108, body);
	}

	public boolean sendCommand0106()
	{
		return this.request(0x0106, null);
	}

	public boolean sendCommand0100()
	{
		return this.request(0x0100, null);
	}

	/** A page of the consignment list: [int offset] and six filter bytes. */
	public boolean sendPageRequest(int offset, int listType, int category, int subCategory, int subFilter, int categoryFilter, int levelFilter)
	{
		byte[] body = new byte[10];
		write(offset, body, 0);
		body[4] = (byte)listType;
		body[5] = (byte)category;
		body[6] = (byte)subCategory;
		body[7] = (byte)subFilter;
		body[8] = (byte)categoryFilter;
		body[9] = (byte)levelFilter;
		return this.request(0x0233, body);
	}

	/** A buy order: four filter bytes, [int price][int count]. */
	public boolean sendCommand00fe(byte type, byte sub, byte grade, byte quality, int price, int count)
	{
		byte[] body = new byte[12];
		body[0] = type;
		body[1] = sub;
		body[2] = grade;
		body[3] = quality;
		write(price, body, 4);
		write(count, body, 8);
		return this.request(0x00FE, body);
	}

	/** A market search: [int page] and five filter bytes. */
	public boolean sendCommand80ff(int page, byte category, byte sub, byte quality, byte priceRange, byte level)
	{
		byte[] body = new byte[9];
		write(page, body, 0);
		body[4] = category;
		body[5] = sub;
		body[6] = quality;
		body[7] = priceRange;
		body[8] = level;
		return this.request(0x80FF, body);
	}

	/** A quest leaves or joins the visible list. */
	public boolean remove(int questId)
	{
		return this.request(0x0217, shortBody(questId));
	}

	public boolean requestEntity(long roleId)
	{
		return this.request(0x0218, longBody(roleId));
	}

	public boolean requestSelfState()
	{
		return this.request(0x0219, null);
	}

	/** Ends a paged request: [int page key][byte type]. */
	public boolean cancelRequest(int pageKey, byte typeCode)
	{
		byte[] body = new byte[5];
		write(pageKey, body, 0);
		body[4] = typeCode;
		return this.request(0x021A, body);
	}

	/** The selected target is gone. */
	public boolean clearTarget()
	{
		return this.request(0x021C, null);
	}

	/** The recharge history. */
	public boolean sendCommand026()
	{
		return this.request(0x021D, null);
	}

	/** The activity schedule blocks: two bytes. */
	public boolean sendTwoBytes(byte a, byte b)
	{
		return this.request(0x021E, new byte[] {a, b});
	}

	public boolean sendCommand011e()
	{
		return this.request(0x011E, null);
	}

	/** The skill wheel layout (mode). */
	public boolean setMode(byte mode)
	{
		return this.request(0x021F, new byte[] {mode});
	}

	public boolean requestSuitInfo(long targetId, byte mode)
	{
		byte[] body = new byte[9];
		write(targetId, body, 0);
		body[8] = mode;
		return this.request(0x0220, body);
	}

	/** The character sheet of a role: [long role id]; answered by PacketDispatcher.ROLE_SHEET. */
	public boolean requestRoleSheet(long roleId)
	{
		return this.request(0x0270, longBody(roleId));
	}

	/** The state of a locked target. */
	public boolean sendCommand126(long targetId)
	{
		return this.request(0x0126, longBody(targetId));
	}

	public boolean sendCommand0127(long targetId, byte on)
	{
		byte[] body = new byte[9];
		write(targetId, body, 0);
		body[8] = on;
		return this.request(0x0127, body);
	}

	public boolean sendCommand0112()
	{
		return this.request(0x0112, null);
	}

	public boolean sendCommand0117()
	{
		return this.request(0x0117, null);
	}

	public boolean sendCommand0118(byte partner, byte order)
	{
		return this.request(0x0118, new byte[] {partner, order});
	}

	public boolean sendByteValue(byte titleId)
	{
		return this.request(0x0221, new byte[] {titleId});
	}

	public boolean sendQuery()
	{
		return this.request(0x0222, null);
	}

	/** Trade: offers a bag item, [short id][byte slot]. */
	public boolean offerItem(Item item)
	{
		byte[] body = new byte[3];
		write(item.itemId, body, 0);
		body[2] = item.slot;
		return this.request(0x0223, body);
	}

	public boolean offerPrice(int price)
	{
		return this.request(0x0224, intBody(price));
	}

	/** A voice message is uploaded: [byte channel][int level][long time][int file][int ms]. */
	public boolean sendPlayerState(byte channel, int level, long timestamp, int fileId, int durationMs)
	{
		byte[] body = new byte[21];
		body[0] = channel;
		write(level, body, 1);
		write(timestamp, body, 5);
		write(fileId, body, 13);
		write(durationMs, body, 17);
		return this.request(0x0225, body);
	}

	/** Warehouse: [short id][byte slot]. */
	public boolean sendShortByte(short id, byte slot)
	{
		byte[] body = new byte[3];
		write(id, body, 0);
		body[2] = slot;
		return this.request(0x0226, body);
	}

	public boolean requestWithdraw(Item item)
	{
		return this.sendShortByte(item.itemId, item.slot);
	}

	/** Warehouse: stores an item into a tab, [short id][byte slot][byte tab]. */
	public boolean sendItemByte(Item item, byte tab)
	{
		byte[] body = new byte[4];
		write(item.itemId, body, 0);
		body[2] = item.slot;
		body[3] = tab;
		return this.request(0x0228, body);
	}

	public boolean requestStorageInfo(int unlocked)
	{
		return this.request(0x0229, new byte[] {(byte)unlocked});
	}

	/** The speed-test sample: [byte line][long sent time]. */
	public boolean sendStatus(byte line)
	{
		byte[] body = new byte[9];
		body[0] = line;
		write(System.currentTimeMillis(), body, 1);
		return this.request(0x022A, body);
	}

	/** Keeps the account's name and password in the records "user" and "pass". */
	public void saveLocalData()
	{
		ServerConnection account = GameScene.messageRelay;
		writeRecord("user", account.loginName == null ? null : toBytesUnicode(account.loginName));
		writeRecord("pass", account.loginPassword == null ? null : toBytesUnicode(account.loginPassword));
	}

	public void prepare()
	{
		throw new UnsupportedOperationException("GameConnection.prepare: ScriptExecutor.openSlotDialog calls it when ContainerScreen.current.state.mode is 0 (itself a gap); no code shows what it sends or sets");
	}
}
