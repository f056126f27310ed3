// Stand-in for the update server: the version check, pack index, file download and resume that UpdateClient asks for, and the crash-log upload (UpdateClient.sendLog), served from a folder of resource files.
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

import com.SybeNex.ui.GameConnection;

import static com.SybeNex.ui.GameConnection.readInt;
import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.writeInt;

/**
 * Listens on 127.0.0.1 only. Frames are big-endian {@code [int totalLength][char command][data]}.
 * The folder given to it is laid out as on the device: {@code <root>/<dirName(t)><id><extSuffix(t)>}.
 * Every regular file there (all types except 0 index, 1 APK, 14 archive, 15 UI rebuild marker,
 * 16 pack descriptor) is shipped in pack 0 with version 1; packs 1 and 2 are empty (version 0), so
 * the client finds nothing to fetch in them. Index (.res), archive and descriptor files are computed
 * from the folder on each request. A file {@code t1/0.apk} in the folder is the newer client (version 1):
 * a handshake with an older client version gets F001, and that connection's next status request the APK.
 * Nothing is ever sent unasked: the client reads a file body without a bound, so a stray frame would break it.
 */
public class UpdateServer extends Listener
{
	/** The program's file tables (Engine.dirNames / Engine.extSuffixes as the start sets them). */
	static final int TYPES = 21;

	static String dirName(int type)
	{
		return "t" + type + "/";
	}

	static String extSuffix(int type)
	{
		switch(type)
		{
			case 0:
				return ".res";
			case 1:
				return ".apk";
			case 17:
				return ".spx";
			default:
				return ".bin";
		}
	}

	static final int PACKS = 3;
	static final int FILE_VERSION = 1;
	static final int INDEX_HEADER = 22;
	static final int INDEX_RECORD = 11;
	static final int HEADER = 15;

	final File root;
	final File logFile;
	final ArrayList<String> logs = new ArrayList<String>();

	/** Binds 127.0.0.1:port (0 = any free port) and starts accepting. logFile may be null (logs kept in memory only). */
	public UpdateServer(File root, int port, File logFile) throws IOException
	{
		super(port);
		this.root = root;
		this.logFile = logFile;
		start("UpdateServer");
	}

	/** The crash logs received so far, one string per upload (its chunks joined). */
	public String[] getLogs()
	{
		synchronized(logs)
		{
			return logs.toArray(new String[logs.size()]);
		}
	}

	/** What one connection has told so far. */
	static class Session
	{
		/** The client version from this connection's handshake; none yet = current. */
		int clientVersion = Integer.MAX_VALUE;
		/** The crash-log chunks of this connection. */
		StringBuilder log = new StringBuilder();
	}

	void serve(Socket s)
	{
		Session session = new Session();
		try
		{
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while(running)
			{
				int len;
				try
				{
					len = in.readInt();
				}
				catch(EOFException e)
				{
					break;
				}
				if(len < 6 || len > 1 << 20)
				{
					break;
				}
				byte[] req = new byte[len];
				writeInt(len, req, 0);
				in.readFully(req, 4, len - 4);
				if(!handle(req, out, session))
				{
					break;
				}
			}
		}
		catch(IOException e)
		{
		}
		finally
		{
			if(session.log.length() > 0)
			{
				addLog(session.log.toString());
			}
		}
	}

	/** Answers one request; false closes the connection. */
	boolean handle(byte[] req, OutputStream out, Session session) throws IOException
	{
		int cmd = readShort(req, 4) & 0xFFFF;
		switch(cmd)
		{
			case 0x0007:
			{
				// version query: server client version and the three pack versions
				byte[] r = new byte[24];
				writeInt(r.length, r, 0);
				writeShort(0xF007, r, 4);
				writeInt(apkVersion(), r, 8);
				for(int p = 0; p < PACKS; p++)
				{
					writeInt(packVersion(p), r, 12 + 4 * p);
				}
				out.write(r);
				out.flush();
				return true;
			}
			case 0x0001:
			{
				// handshake: client version @8; a newer APK gives F001, else F002 for pack 0 and its version
				session.clientVersion = req.length >= 12 ? readInt(req, 8) : 0;
				int apk = apkVersion();
				if(session.clientVersion < apk)
				{
					out.write(header(0xF001, 0, apk, 0, 0, 0));
				}
				else
				{
					out.write(nextPack(0, packVersion(0)));
				}
				out.flush();
				return true;
			}
			case 0x0002:
				// heartbeat: nothing to answer (a reply could land in the middle of a file transfer)
				return true;
			case 0x0003:
			{
				// status (the client's go-ahead): the newer client if this connection's handshake got F001,
				// else F002 with the pack @7 and its version
				int pack = req.length > 7 ? req[7] : 0;
				if(session.clientVersion < apkVersion())
				{
					byte[] apk = readFile(file(1, 0));
					if(apk == null)
					{
						return false;
					}
					sendFile(out, 0xF004, 0, apkVersion(), 1, pack, apk, 0);
					return true;
				}
				out.write(nextPack(pack, packVersion(pack)));
				out.flush();
				return true;
			}
			case 0x0004:
			{
				// file request: @7 type, @8 short id, @10 pack
				if(req.length < 11)
				{
					return false;
				}
				int type = req[7];
				int id = readShort(req, 8);
				int pack = req[10];
				byte[] data = fileBytes(type, id, pack);
				if(data == null)
				{
					return false;
				}
				sendFile(out, 0xF004, replyId(type, id, pack), fileVersion(type, pack), type, pack, data, 0);
				return true;
			}
			case 0x0005:
			{
				// resume: @7 type (14, the pack archive), @8 short id, @10 pack, @12 int offset already received
				if(req.length < 16)
				{
					return false;
				}
				int type = req[7];
				int id = readShort(req, 8);
				int pack = req[10];
				int offset = readInt(req, 12);
				byte[] data = fileBytes(type, id, pack);
				if(data == null)
				{
					return false;
				}
				if(offset > 0 && offset < data.length)
				{
					sendFile(out, 0xF005, replyId(type, id, pack), fileVersion(type, pack), type, pack, data, offset);
				}
				else
				{
					// nothing sensible to append to: send the whole file, which replaces the client's copy
					sendFile(out, 0xF004, replyId(type, id, pack), fileVersion(type, pack), type, pack, data, 0);
				}
				return true;
			}
			case 0x0006:
			{
				// pack index request: @7 pack; the index goes out as file type 0, id pack+10
				int pack = req.length > 7 ? req[7] : 0;
				if(pack < 0 || pack >= PACKS)
				{
					return false;
				}
				sendFile(out, 0xF004, pack + 10, packVersion(pack), 0, pack, index(pack), 0);
				return true;
			}
			case 0x7006:
			{
				// crash-log chunk: ASCII text after the 6-byte header, no reply
				for(int i = 6; i < req.length; i++)
				{
					session.log.append((char)(req[i] & 0xFF));
				}
				return true;
			}
			default:
				return true;
		}
	}

	void addLog(String text)
	{
		synchronized(logs)
		{
			logs.add(text);
			if(logFile != null)
			{
				FileOutputStream f = null;
				try
				{
					f = new FileOutputStream(logFile, true);
					f.write((text + "\n").getBytes("ISO-8859-1"));
				}
				catch(IOException e)
				{
				}
				finally
				{
					if(f != null)
					{
						try
						{
							f.close();
						}
						catch(IOException e)
						{
						}
					}
				}
			}
		}
	}

	// ---- the folder's content ----

	/** Types that are ordinary resources (the others are computed, or mean something else to the client). */
	static boolean shipped(int type)
	{
		return type != 0 && type != 1 && type != 14 && type != 15 && type != 16;
	}

	/** Which pack a file belongs to: all of them in pack 0. */
	static int packOf(int type, int id)
	{
		return 0;
	}

	File file(int type, int id)
	{
		return new File(root, dirName(type) + id + extSuffix(type));
	}

	/** The files of a pack as {type, id, size} records, sorted by id then type (the order the client's resume scan assumes). */
	ArrayList<int[]> packFiles(int pack)
	{
		ArrayList<int[]> list = new ArrayList<int[]>();
		for(int type = 0; type < TYPES; type++)
		{
			if(!shipped(type))
			{
				continue;
			}
			File[] files = new File(root, dirName(type)).listFiles();
			if(files == null)
			{
				continue;
			}
			String ext = extSuffix(type);
			for(int i = 0; i < files.length; i++)
			{
				String name = files[i].getName();
				if(!files[i].isFile() || !name.endsWith(ext) || files[i].length() == 0)
				{
					continue;
				}
				String num = name.substring(0, name.length() - ext.length());
				int id;
				try
				{
					id = Integer.parseInt(num);
				}
				catch(NumberFormatException e)
				{
					continue;
				}
				// ids travel as signed shorts; the name must be the one the client will build
				if(id < 0 || id > Short.MAX_VALUE || !String.valueOf(id).equals(num) || packOf(type, id) != pack)
				{
					continue;
				}
				int[] rec = new int[] {type, id, (int)files[i].length()};
				int at = list.size();
				while(at > 0 && (list.get(at - 1)[1] > id || (list.get(at - 1)[1] == id && list.get(at - 1)[0] > type)))
				{
					at--;
				}
				list.add(at, rec);
			}
		}
		return list;
	}

	int packVersion(int pack)
	{
		if(pack < 0 || pack >= PACKS)
		{
			return 0;
		}
		return packFiles(pack).isEmpty() ? 0 : FILE_VERSION;
	}

	/** The newer client's version: 1 when the folder holds t1/0.apk, else 0 (no client update). */
	int apkVersion()
	{
		File apk = file(1, 0);
		return apk.isFile() && apk.length() > 0 ? FILE_VERSION : 0;
	}

	/** Pack index: 22-byte header (@3 int pack version, the rest 0), then per file {short id, byte type, int version, int size}. */
	byte[] index(int pack)
	{
		ArrayList<int[]> list = packFiles(pack);
		byte[] b = new byte[INDEX_HEADER + INDEX_RECORD * list.size()];
		writeInt(list.isEmpty() ? 0 : FILE_VERSION, b, 3);
		int pos = INDEX_HEADER;
		for(int i = 0; i < list.size(); i++)
		{
			int[] rec = list.get(i);
			writeShort(rec[1], b, pos);
			b[pos + 2] = (byte)rec[0];
			writeInt(FILE_VERSION, b, pos + 3);
			writeInt(rec[2], b, pos + 7);
			pos += INDEX_RECORD;
		}
		return b;
	}

	/** Pack archive (type 14): int count, then per entry {short id, byte type, int size, bytes}; the pack's index comes last as entry (pack, 0). */
	byte[] archive(int pack) throws IOException
	{
		ArrayList<int[]> list = packFiles(pack);
		byte[] idx = index(pack);
		int total = 4 + 7 + idx.length;
		for(int i = 0; i < list.size(); i++)
		{
			total += 7 + list.get(i)[2];
		}
		byte[] b = new byte[total];
		writeInt(list.size() + 1, b, 0);
		int pos = 4;
		for(int i = 0; i < list.size(); i++)
		{
			int[] rec = list.get(i);
			byte[] data = readFile(file(rec[0], rec[1]));
			if(data == null || data.length != rec[2])
			{
				return null;
			}
			pos = putEntry(b, pos, rec[1], rec[0], data);
		}
		putEntry(b, pos, pack, 0, idx);
		return b;
	}

	static int putEntry(byte[] b, int pos, int id, int type, byte[] data)
	{
		writeShort(id, b, pos);
		b[pos + 2] = (byte)type;
		writeInt(data.length, b, pos + 3);
		System.arraycopy(data, 0, b, pos + 7, data.length);
		return pos + 7 + data.length;
	}

	/** The bytes a file request names; null when there is no such file. */
	byte[] fileBytes(int type, int id, int pack) throws IOException
	{
		if(type < 0 || type >= TYPES)
		{
			return null;
		}
		if(type == 0 || type == 14 || type == 16)
		{
			// computed per pack: index, archive, descriptor (@4 int archive size, which is all the client reads; @0 int entry count)
			if(pack < 0 || pack >= PACKS)
			{
				return null;
			}
			if(type == 0)
			{
				return index(pack);
			}
			byte[] arc = archive(pack);
			if(type == 14 || arc == null)
			{
				return arc;
			}
			byte[] d = new byte[8];
			writeInt(readInt(arc, 0), d, 0);
			writeInt(arc.length, d, 4);
			return d;
		}
		if(type == 15 || (type != 1 && packOf(type, id) != pack))
		{
			return null;
		}
		return readFile(file(type, id));
	}

	/** The id the reply carries: the client stores it as dirNames[type]+id, and looks for an index at id pack+10, an archive/descriptor at id pack. */
	static int replyId(int type, int id, int pack)
	{
		if(type == 0)
		{
			return pack + 10;
		}
		if(type == 14 || type == 16)
		{
			return pack;
		}
		return id;
	}

	int fileVersion(int type, int pack)
	{
		if(type == 0 || type == 14 || type == 16)
		{
			return packVersion(pack);
		}
		return FILE_VERSION;
	}

	static byte[] readFile(File f) throws IOException
	{
		if(!f.isFile() || f.length() == 0)
		{
			return null;
		}
		byte[] data = new byte[(int)f.length()];
		InputStream in = new FileInputStream(f);
		try
		{
			int pos = 0;
			while(pos < data.length)
			{
				int n = in.read(data, pos, data.length - pos);
				if(n < 0)
				{
					return null;
				}
				pos += n;
			}
		}
		finally
		{
			in.close();
		}
		return data;
	}

	// ---- frames ----

	/** 15-byte header: int length, char cmd, short id @6, int version @8, byte flag @12, byte type @13, byte pack @14. */
	static byte[] header(int cmd, int id, int version, int flag, int type, int pack)
	{
		byte[] h = new byte[HEADER];
		writeInt(HEADER, h, 0);
		writeShort(cmd, h, 4);
		writeShort(id, h, 6);
		writeInt(version, h, 8);
		h[12] = (byte)flag;
		h[13] = (byte)type;
		h[14] = (byte)pack;
		return h;
	}

	/** F002: byte @7 = pack, int @8 = that pack's version (the client's nextVersion). */
	static byte[] nextPack(int pack, int version)
	{
		byte[] h = header(0xF002, 0, version, 0, 0, 0);
		h[7] = (byte)pack;
		return h;
	}

	/** A header then data[offset..]; the length counts the header. Nothing may follow until the client asks again (it reads the body unbounded). */
	static void sendFile(OutputStream out, int cmd, int id, int version, int type, int pack, byte[] data, int offset) throws IOException
	{
		byte[] h = header(cmd, id, version, 0, type, pack);
		writeInt(HEADER + data.length - offset, h, 0);
		out.write(h);
		out.write(data, offset, data.length - offset);
		out.flush();
	}

	/** Two bytes, whatever the value's type (GameConnection's writes take their width from it). */
	static void writeShort(int v, byte[] b, int pos)
	{
		GameConnection.write((short)v, b, pos);
	}

	/** java stubs.UpdateServer ROOT PORT [LOGFILE]: serves until the process ends. */
	public static void main(String[] args) throws IOException
	{
		UpdateServer s = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? new File(args[2]) : null);
		System.out.println("UpdateServer on 127.0.0.1:" + s.getPort());
		Listener.waitForever(s);
	}
}
