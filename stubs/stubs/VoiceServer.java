// Stand-in for the voice server: stores the clips that VoiceManager.uploadFile sends and returns them to VoiceManager.downloadVoice.
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

/**
 * Listens on 127.0.0.1 only. All numbers are big-endian. A request is a 20-byte header
 * {@code [int totalLength][char command][byte 17][byte 0][long clipTime][int ownerId]}:
 * command 10 (upload) is followed by totalLength - 20 bytes of the clip, command 11 (download)
 * has totalLength 20. A reply is {@code [int totalLength][char command][short status]}, status
 * 0 = done, followed for a found download by totalLength - 8 bytes of the clip. A clip is kept
 * under "ownerId-clipTime", the name the client gives its own cached copy; the same two fields
 * sit at the same offsets in both requests. A download of a clip not stored gets NOT_FOUND and
 * no body. A header the client never sends closes the connection unanswered.
 */
public class VoiceServer extends Listener
{
	static final int UPLOAD = 10;
	static final int DOWNLOAD = 11;
	static final int OK = 0;
	static final int NOT_FOUND = 1;

	final HashMap<String, byte[]> clips = new HashMap<String, byte[]>();

	/** Binds 127.0.0.1:port (0 = any free port) and starts accepting. */
	public VoiceServer(int port) throws IOException
	{
		super(port);
		start("VoiceServer");
	}

	/** Answers requests until the client closes (the client sends one per connection). */
	void serve(Socket s)
	{
		try
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while(true)
			{
				int total = in.readInt();
				int command = in.readChar();
				int marker = in.readUnsignedByte();
				in.readUnsignedByte();
				long clipTime = in.readLong();
				int ownerId = in.readInt();
				String key = ownerId + "-" + clipTime;
				if(marker != 17)
				{
					break;
				}
				if(command == UPLOAD && total > 20)
				{
					byte[] clip = new byte[total - 20];
					in.readFully(clip);
					synchronized(clips)
					{
						clips.put(key, clip);
					}
					out.write(reply(8, UPLOAD, OK));
				}
				else if(command == DOWNLOAD && total == 20)
				{
					byte[] clip;
					synchronized(clips)
					{
						clip = clips.get(key);
					}
					if(clip == null)
					{
						out.write(reply(8, DOWNLOAD, NOT_FOUND));
					}
					else
					{
						out.write(reply(8 + clip.length, DOWNLOAD, OK));
						out.write(clip);
					}
				}
				else
				{
					break;
				}
				out.flush();
			}
		}
		catch(EOFException e)
		{
		}
		catch(IOException e)
		{
		}
	}

	static byte[] reply(int total, int command, int status)
	{
		return new byte[] {(byte)(total >> 24), (byte)(total >> 16), (byte)(total >> 8), (byte)total,
				(byte)(command >> 8), (byte)command, (byte)(status >> 8), (byte)status};
	}
}
