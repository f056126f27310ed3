package com.SybeNex.ui;

import com.SybeNex.downjoy.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class UpdateClient extends Thread
{
	public static byte[] sessionKey;
	public static String serverHosts;
	public static int serverPort;
	static int clientVersion;
	static int resourceVersion;
	static int resourceState;
	static int resourceId;
	static int resourceLength;
	static int serverClientVersion;
	static int nextVersion;

	boolean vbit;

	int recordVersion;
	int cacheVersion0;
	int cacheVersion1;
	int cacheVersion2;
	int serverVersion0;
	int serverVersion1;
	int serverVersion2;

	byte resourceIndex;
	boolean aborted = false;

	long recordOffset;
	long bytesDownloaded;
	long fileCount;
	long recordCount;

	boolean resuming = false;
	boolean busy = false;
	boolean connected = false;
	protected Socket socket = null;
	protected InputStream input = null;
	protected OutputStream output = null;
	boolean socketConnected = false;
	private byte[] buffer = new byte[65535];

	long totalSize = 0L;
	FileSink currentPacket;
	RandomAccessFile resourceFile;

	boolean running = true;

	protected final void disconnect(boolean flag)
	{
		try
		{
			this.bytesRead = 0;
			this.expectedLength = 4;
			if(flag)
			{
				this.connected = false;
				this.running = false;
			}
			this.socketConnected = false;

			if(this.output != null)
			{
				this.output.close();
			}
			this.output = null;
			if(this.input != null)
			{
				this.input.close();
			}
			this.input = null;
			if(this.socket != null)
			{
				this.socket.close();
			}
			this.socket = null;
		}
		catch(IOException s)
		{
			s.printStackTrace();
		}
		catch(Exception s)
		{
			;
		}
	}

	public final void sendHeartbeat()
	{
		if(!this.connected)
		{
			return;
		}
		try
		{
			byte[] data = new byte[10];
			GameConnection.writeInt(10, data, 0);
			GameConnection.writeChar('\u0002', data, 4);
			data[6] = 0;
			data[7] = Engine.channelId;
			GameConnection.writeShort(Engine.appId, data, 8);
			this.output.write(data);
			this.output.flush();
		}
		catch(Exception e)
		{
			this.disconnect(false);
		}
	}

	public static void sendLog(String s)
	{
		s = "DEVW=" + Engine.deviceWidth + ",DEVH=" + Engine.deviceHeight + ",Dev=" + ServerConnection.buildDeviceInfo() + "ChanelID=" + Engine.channelId + ":" + s;
		final String sent = s;
		(new Thread()
		{
			@Override
			public final void run()
			{
				String[] hosts = UpdateClient.serverHosts.split(",");
				String file = hosts[0];
				byte[] list = GameConnection.readRecord(file);
				boolean si = false;
				if(list != null)
				{
					si = true;
					hosts[0] = GameConnection.readAsciiString(list, 0);
					for(int i = 1; i < hosts.length; ++i)
					{
						if(hosts[i].equalsIgnoreCase(hosts[0]))
						{
							si = false;
							break;
						}
					}
				}
				else
				{
					hosts[0] = GameConnection.resolveHost(file);
					if(hosts[0] == null)
					{
						hosts[0] = hosts[1];
					}
				}
				if(si)
				{
					hosts[0] = GameConnection.resolveHost(file);
					if(hosts[0] == null)
					{
						hosts[0] = hosts[1];
					}
					GameConnection.writeRecord(file, null);
				}
				for(int i = 0; i < hosts.length; ++i)
				{
					Socket s = null;
					try
					{
						if(i > 0 && hosts[i].equalsIgnoreCase(hosts[0]))
						{
							continue;
						}

						s = new Socket();
						s.connect(new InetSocketAddress(hosts[i], UpdateClient.serverPort), 30000);
						s.setTcpNoDelay(true);

						OutputStream os = s.getOutputStream();
						// the log text is sent in chunks of at most 2040 characters
						String rest = sent;
						while(rest.length() > 2040)
						{
							int len = 2046;
							byte[] buf = new byte[len];
							GameConnection.writeInt(buf.length, buf, 0);
							GameConnection.writeChar('\u7006', buf, 4);
							GameConnection.writeAscii(rest.substring(0, 2040), buf, 6);
							os.write(buf);
							rest = rest.substring(2040);
						}

						if(rest.length() > 0)
						{
							int len = 6 + rest.length();
							byte[] buf = new byte[len];
							GameConnection.writeInt(buf.length, buf, 0);
							GameConnection.writeChar('\u7006', buf, 4);
							GameConnection.writeAscii(rest, buf, 6);
							os.write(buf);
						}

						os.close();

						s.close();
						break;
					}
					catch(Exception e)
					{
						if(s != null)
						{
							try
							{
								s.close();
							}
							catch(IOException ioe) { }
						}
						if(i != hosts.length - 1 || hosts[i].equalsIgnoreCase(file))
						{
							continue;
						}
						hosts[i] = file;
						--i;
					}
				}
			}
		}).start();
	}

	public final void sendStatus()
	{
		if(!this.connected)
		{
			return;
		}
		try
		{
			byte[] data = new byte[10];
			GameConnection.writeInt(10, data, 0);
			GameConnection.writeChar('\u0003', data, 4);
			int pos;
			switch(resourceIndex)
			{
				case 0:
				{
					data[6] = 0;
					pos = 7;
					break;
				}
				case 1:
				{
					data[6] = Engine.keys[Engine.langIndex];
					pos = 7;
					break;
				}
				case 2:
				{
					data[6] = Engine.langIndex;
					pos = 7;
					break;
				}
				default:
					pos = 6;
			}

			data[pos] = resourceIndex;
			GameConnection.writeShort(Engine.appId, data, pos + 1);
			this.output.write(data);
			this.output.flush();
		}
		catch(Exception e)
		{
			this.disconnect(false);
		}
	}


	public final void sendFileOffset(int offset)
	{
		if(!this.connected)
		{
			return;
		}
		try
		{
			byte[] data = new byte[16];
			GameConnection.writeInt(16, data, 0);
			GameConnection.writeChar('\u0005', data, 4);
			int pos;
			switch(resourceIndex)
			{
				case 0:
				{
					data[6] = 0;
					pos = 7;
					break;
				}
				case 1:
				{
					data[6] = Engine.keys[Engine.langIndex];
					pos = 7;
					break;
				}
				case 2:
				{
					data[6] = Engine.langIndex;
					pos = 7;
					break;
				}
				default:
					pos = 6;
			}

			data[pos] = (byte)(16 - 2);
			pos++;
			GameConnection.writeShort((short)0, data, pos);
			pos += 2;
			data[pos] = resourceIndex;
			pos++;
			pos++;
			GameConnection.writeInt(offset, data, pos);
			this.output.write(data);
			this.output.flush();
		}
		catch(Exception e)
		{
			this.disconnect(false);
		}
	}

	public final void sendFileHeader(short id, byte state)
	{
		if(!this.connected)
		{
			return;
		}
		try
		{
			byte[] data = new byte[11];
			GameConnection.writeInt(11, data, 0);
			GameConnection.writeChar('\u0004', data, 4);
			int pos;
			switch(this.resourceIndex)
			{
				case 0:
				{
					data[6] = 0;
					pos = 7;
					break;
				}
				case 1:
				{
					data[6] = Engine.keys[Engine.langIndex];
					pos = 7;
					break;
				}
				case 2:
				{
					data[6] = Engine.langIndex;
					pos = 7;
					break;
				}
				default:
					pos = 6;
			}

			data[pos] = state;
			pos++;
			GameConnection.writeShort(id, data, pos);
			pos++;
			pos++;
			data[pos] = this.resourceIndex;
			this.output.write(data);
			this.output.flush();
		}
		catch(Exception e)
		{
			this.disconnect(false);
		}
	}

	private int expectedLength = 4;
	private int bytesRead = 0;

	private boolean connectToServer(String hosts, int port)
	{
		String[] serverHosts = hosts.split(",");
		String file = serverHosts[0];
		byte[] list = GameConnection.readRecord(file);
		boolean si = false;
		if(list != null)
		{
			si = true;
			serverHosts[0] = GameConnection.readAsciiString(list, 0);
			for(int i = 1; i < serverHosts.length; ++i)
			{
				if(serverHosts[i].equalsIgnoreCase(serverHosts[0]))
				{
					si = false;
					break;
				}
			}
		}
		else
		{
			serverHosts[0] = GameConnection.resolveHost(file);
			if(serverHosts[0] == null)
			{
				serverHosts[0] = serverHosts[1];
			}
		}
		if(si)
		{
			serverHosts[0] = GameConnection.resolveHost(file);
			if(serverHosts[0] == null)
			{
				serverHosts[0] = serverHosts[1];
			}
			GameConnection.writeRecord(file, null);
		}
		for(int i = 0; i < serverHosts.length; ++i)
		{
			try
			{
				if(i > 0 && serverHosts[i].equalsIgnoreCase(serverHosts[0]))
				{
					continue;
				}
				this.socket = new Socket();
				this.socket.connect(new InetSocketAddress(serverHosts[i], port), 30000);
				this.socket.setTcpNoDelay(true);
				this.input = this.socket.getInputStream();
				this.output = this.socket.getOutputStream();
				this.socketConnected = true;
				if(i > 0)
				{
					GameConnection.writeRecord(file, null);
				}
				return true;
			}
			catch(Exception e)
			{
				this.disconnect(false);
				if(i != serverHosts.length - 1 || serverHosts[i].equalsIgnoreCase(file))
				{
					continue;
				}
				serverHosts[i] = file;
				--i;
			}
		}
		return false;
	}

	// reads the version stored at offset 3 of the local resource index file
	private static int readVersion(byte id)
	{
		RandomAccessFile file = null;
		try
		{
			if(new File(Engine.basePath + Engine.dirNames[0] + id + ".res").exists())
			{
				file = new RandomAccessFile(new File(Engine.basePath + Engine.dirNames[0] + id + ".res"), "rws");
				file.seek(3L);
				int version = file.readInt();
				file.close();
				return version;
			}
		}
		catch(Exception e)
		{
			if(file != null)
			{
				try
				{
					file.close();
				}
				catch (IOException ioe) { }
			}
		}
		return 0;
	}

	protected final boolean checkVersion()
	{
		boolean result = false;
		try
		{
			LoadingDialog.show("正在检查版本信息...", null);
			cacheVersion0 = readVersion((byte)0);
			cacheVersion1 = readVersion((byte)1);
			cacheVersion2 = readVersion((byte)2);
			vbit = true;
			if(!connectToServer(serverHosts, UpdateClient.serverPort))
			{
				disconnect(false);
				LoadingDialog.dismiss();
				vbit = false;
			}
			else
			{
				byte[] data = new byte[28];
				GameConnection.writeInt(28, data, 0);
				GameConnection.writeChar('\u0007', data, 4);
				GameConnection.writeShort(Engine.appId, data, 6);
				data[8] = Engine.channelId;
				data[9] = 0;
				data[10] = Engine.langIndex;
				data[11] = Engine.keys[Engine.langIndex];
				System.arraycopy(sessionKey, 0, data, 12, 16);
				output.write(data);
				output.flush();
				bytesRead = 0;
				expectedLength = 4;
				result = true;
			}
		}
		catch(Exception e)
		{
			disconnect(false);
			vbit = false;
			ResourceUpdateScreen.instance.launchGame();
		}
		return result;
	}

	protected final boolean handshake(Element src)
	{
		if(this.aborted)
		{
			return false;
		}
		try
		{
			if(this.socketConnected || connectToServer(serverHosts, UpdateClient.serverPort))
			{
				ResourceUpdateScreen.instance.redraw();
				byte[] data = new byte[34];
				GameConnection.writeInt(34, data, 0);
				GameConnection.writeChar('\u0001', data, 4);
				data[6] = 0;
				data[7] = Engine.channelId;
				GameConnection.writeInt(clientVersion, data, 8);
				GameConnection.writeInt(resourceVersion, data, 12);
				GameConnection.writeShort(Engine.appId, data, 16);
				System.arraycopy(sessionKey, 0, data, 18, 16);
				output.write(data);
				output.flush();
				bytesRead = 0;
				expectedLength = 4;
				return true;
			}
			else
			{
				disconnect(false);
				if(src != null)
				{
					src.getLength(2);
				}
				return false;
			}
		}
		catch(Exception e)
		{
			disconnect(false);
			if(src != null)
			{
				src.getLength(2);
			}
		}

		return false;
	}

	private FileSink beginFile(byte[] data)
	{
		FileSink f = new FileSink();
		f.length = GameConnection.readInt(data, 0) - 14;
		f.id = GameConnection.readShort(data, 6);
		f.version = GameConnection.readInt(data, 8);
		f.flag = data[0xc];
		f.type = data[0xd];
		f.resourceIndex = data[0xe];
		f.stream = null;

		if(!MainActivity.instance.checkDownloadSpace(f.length))
		{
			aborted = true;
			return null;
		}

		ResourceUpdateScreen.instance.beginFileProgress(f.id, f.type, f.version, f.length);
		File existingFile = new File(Engine.basePath + Engine.dirNames[f.type] + f.id + Engine.extSuffixes[f.type]);
		File tempFile = null;
		InputStream inStream = null;
		try
		{
			// keep the partly downloaded data and append the rest to it
			if(existingFile.exists())
			{
				tempFile = new File(Engine.basePath + Engine.dirNames[f.type] + "tem" + Engine.extSuffixes[f.type]);
				if(!existingFile.renameTo(tempFile))
				{
					tempFile = null;
				}
			}
			existingFile.createNewFile();
			f.stream = new FileOutputStream(existingFile, tempFile == null);
			if(tempFile != null)
			{
				inStream = new FileInputStream(tempFile);
				byte[] buf = new byte[10240];
				int len = 0;
				do
				{
					len = inStream.read(buf);
					if(len != -1)
					{
						f.stream.write(buf, 0, len);
					}
					else
					{
						inStream.close();
						tempFile.delete();
						break;
					}
				} while(true);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
			if(inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch(IOException ioe) { }
			}
			if(tempFile != null && tempFile.exists())
			{
				if(f.stream != null)
				{
					try
					{
						f.stream.close();
					}
					catch(IOException ioe) { }
					f.stream = null;
				}
				existingFile.delete();
				tempFile.renameTo(existingFile);
			}
		}

		return f;
	}

	private static FileSink createFile(byte[] data)
	{
		FileSink f = new FileSink();
		f.length = (GameConnection.readInt(data, 0) - 15);
		f.id = GameConnection.readShort(data, 6);
		f.version = GameConnection.readInt(data, 8);
		f.flag = data[0xc];
		f.type = data[0xd];
		f.resourceIndex = data[0xe];
		f.stream = null;

		ResourceUpdateScreen.instance.beginFileProgress(f.id, f.type, f.version, f.length);
		File newFile = new File(Engine.basePath + Engine.dirNames[f.type] + f.id + Engine.extSuffixes[f.type]);
		if(newFile.exists())
		{
			newFile.delete();
		}
		try
		{
			if(newFile.createNewFile())
			{
				f.stream = new FileOutputStream(newFile);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
		}

		return f;
	}

	private FileSink handleVersionCheck(byte[] data)
	{
		connected = true;
		resourceIndex = 0;
		serverClientVersion = GameConnection.readInt(data, 8);
		serverVersion0 = GameConnection.readInt(data, 0xc);
		serverVersion1 = GameConnection.readInt(data, 0x10);
		serverVersion2 = GameConnection.readInt(data, 0x14);

		if(clientVersion >= serverClientVersion)
		{
			if(cacheVersion0 >= serverVersion0 && cacheVersion1 >= serverVersion1 && cacheVersion2 >= serverVersion2)
			{
				ResourceUpdateScreen.instance.launchGame();
			}
			else
			{
				ResourceUpdateScreen.instance.startLoad();
			}
		}
		else
		{
			ResourceUpdateScreen.instance.startLoad();
		}

		return null;
	}

	private FileSink handleResumeRequest(byte[] data)
	{
		if(totalSize > 0L)
		{
			if(!resuming)
			{
				int offset;
				try
				{
					resourceFile.seek(recordOffset);
					short id = resourceFile.readShort();
					byte state = resourceFile.readByte();
					offset = resourceFile.readInt();
					int length = resourceFile.readInt();
					ResourceUpdateScreen.instance.cancelButton.visible = true;
					ResourceUpdateScreen.instance.cancelButton.state = 5;
					sendFileHeader(id, state);
					ResourceUpdateScreen.instance.beginFileProgress(id, state, offset, length);
				}
				catch(Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
			else
			{
				ResourceUpdateScreen.instance.redraw();
				ResourceUpdateScreen.instance.cancelButton.visible = true;
				ResourceUpdateScreen.instance.cancelButton.state = 5;
				sendFileOffset((int)bytesDownloaded);
			}
		}
		else if(resourceIndex == 0 || data[7] != 0)
		{
			resourceIndex = data[7];
			nextVersion = GameConnection.readInt(data, 8);
			ResourceUpdateScreen.instance.checkResources();
		}
		else
		{
			ResourceUpdateScreen.instance.checkResources();
		}

		return null;
	}

	@SuppressWarnings("resource")
	private void scanResourceFile(File res)
	{
		recordOffset = 0L;
		totalSize = 0L;
		recordCount = 0L;
		bytesDownloaded = 0L;
		fileCount = 0L;
		RandomAccessFile file = null;
		try
		{
			file = new RandomAccessFile(res, "rws");
			file.seek(3L);
			file.writeInt(resourceVersion);
			file.seek(0x8 + 3);
			file.writeShort(resourceId);
			file.writeByte(resourceState);
			file.seek(14L);
			file.writeInt(clientVersion);
			file.writeInt(resourceLength);
			int length = (int)file.length();
			// 11-byte records (id, type, version, size) follow the 22-byte header
			int offset = 22;
			while(offset < length)
			{
				file.seek(offset);
				short id = file.readShort();
				byte state = file.readByte();
				int version = file.readInt();
				int size = file.readInt();
				if(recordOffset == 0L)
				{
					if(resourceLength != 0)
					{
						if(version == resourceLength)
						{
							if(id == resourceId)
							{
								if(state != resourceState)
								{
									if(state <= resourceState)
									{
										offset += 11;
										continue;
									}
									recordOffset = offset;
								}
								else
								{
									recordOffset = offset + 11;
									offset += 11;
									continue;
								}
							}
							else
							{
								if(id <= resourceId)
								{
									offset += 11;
									continue;
								}
								recordOffset = offset;
							}
						}
						else
						{
							if(version <= resourceLength)
							{
								offset += 11;
								continue;
							}
							recordOffset = offset;
						}
					}
					else
					{
						if(version <= resourceVersion)
						{
							offset += 11;
							continue;
						}
						recordOffset = offset;
					}
				}

				totalSize += size;
				recordCount += 1L;
				offset += 11;
			}
			if(recordOffset == 0L)
			{
				file.seek(3L);
				file.writeInt(nextVersion);
				file.seek(0x8 + 3);
				file.writeInt(0);
				file.seek(14L);
				file.writeInt(0);
				file.writeInt(0);
				file.close();
				file = null;
				File newFile = new File(Engine.basePath + Engine.dirNames[0] + resourceIndex + ".res");
				if(newFile.exists())
				{
					newFile.delete();
				}
				res.renameTo(newFile);
			}
			else
			{
				file.close();
				file = null;
				File newFile = new File(Engine.basePath + Engine.dirNames[0] + resourceIndex + ".res");
				if(newFile.exists())
				{
					newFile.delete();
				}
				res.renameTo(newFile);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
			if(file != null)
			{
				try
				{
					file.close();
				} catch (Exception e1) { }
			}
		}
	}

	public final void unpackResources()
	{
		ResourceUpdateScreen.instance.redraw();
		ResourceUpdateScreen.instance.cancelButton.visible = true;
		ResourceUpdateScreen.instance.cancelButton.state = 4;
		File src = null;
		FileInputStream fin = null;
		FileOutputStream fout = null;
		byte[] buf;
		byte[] info;

		try
		{
			String srcFile = Engine.basePath + Engine.dirNames[14] + resourceIndex + Engine.extSuffixes[14];
			src = new File(srcFile);
			if(src.exists())
			{
				bytesDownloaded = 0L;
				fin = new FileInputStream(src);
				buf = new byte[262144];
				// each entry header: id (2 bytes), type (1 byte), size (4 bytes)
				info = new byte[7];

				ResourceUpdateScreen.instance.progressText.visible = true;
				fileCount = 0L;

				fin.read(info, 0, 4);
				int count = GameConnection.readInt(info, 0);
				this.recordCount = count;

				while(fin.read(info) != -1)
				{
					short id = GameConnection.readShort(info, 0);
					byte state = info[2];
					int size = GameConnection.readInt(info, 3);

					String dstName = Engine.basePath + Engine.dirNames[state] + id + Engine.extSuffixes[state];
					File dstFile = new File(dstName);
					if(dstFile.exists())
					{
						dstFile.delete();
					}

					dstFile.createNewFile();
					fout = new FileOutputStream(dstFile);
					ResourceUpdateScreen.instance.currentFileName = dstFile.getName();
					ResourceUpdateScreen.instance.doneBytes = 0L;
					ResourceUpdateScreen.instance.totalBytes = size;
					ResourceUpdateScreen.instance.addProgressBytes(0);
					int copysize = size > buf.length ? buf.length : size;
					while(size != 0)
					{
						int len = fin.read(buf, 0, copysize);
						fout.write(buf, 0, len);
						ResourceUpdateScreen.instance.addProgressBytes(len);
						size -= len;
						copysize = size > buf.length ? buf.length : size;
					}

					fout.close();

					this.fileCount += 1L;
					ResourceUpdateScreen.instance.updateTotalProgress();
				}

				fin.close();
				src.delete();
				(new File(Engine.basePath + Engine.dirNames[16] + resourceIndex + Engine.extSuffixes[16])).delete();
				ResourceUpdateScreen.instance.redraw();
				loadResourceVersion(resourceIndex);
				ResourceUpdateScreen.instance.cancelButton.visible = false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
			if(fout != null)
			{
				try
				{
					fout.close();
				}
				catch(IOException ioe) { }
			}
			if(fin != null)
			{
				try
				{
					fin.close();
				}
				catch(IOException ioe) { }
			}
		}
	}

	public final void loadResourceVersion(byte resourceIndex)
	{
		this.busy = false;
		RandomAccessFile file = null;

		try
		{
			if(new File(Engine.basePath + Engine.dirNames[0] + resourceIndex + ".res").exists())
			{
				file = new RandomAccessFile(new File(Engine.basePath + Engine.dirNames[0] + resourceIndex + ".res"), "rws");
				file.seek(3L);
				UpdateClient.resourceVersion = file.readInt();
				file.seek(0x8 + 3);
				UpdateClient.resourceId = file.readShort();
				UpdateClient.resourceState = file.readByte();
				file.seek(13L + 5);
				UpdateClient.resourceLength = file.readInt();
				file.close();
			}
			else
			{
				UpdateClient.resourceVersion = 0;
				UpdateClient.resourceId = 0;
				UpdateClient.resourceState = 0;
				UpdateClient.resourceLength = 0;
			}
		}
		catch(Exception e)
		{
			UpdateClient.resourceVersion = 0;
			UpdateClient.resourceId = 0;
			UpdateClient.resourceState = 0;
			UpdateClient.resourceLength = 0;
			if(file != null)
			{
				try
				{
					file.close();
				}
				catch (IOException ioe) { }
			}
		}

		ResourceUpdateScreen.setDigitsRight(UpdateClient.resourceVersion, ResourceUpdateScreen.instance.digitSprites[resourceIndex]);

		if(connected)
		{
			try
			{
				byte[] tosend = new byte[8];
				totalSize = 0L;
				GameConnection.writeInt(8, tosend, 0);
				GameConnection.writeChar('\u0006', tosend, 4);
				int pos;
				switch(resourceIndex)
				{
					case 0:
					{
						tosend[6] = 0;
						pos = 7;
						break;
					}
					case 1:
					{
						tosend[6] = Engine.keys[Engine.langIndex];
						pos = 7;
						break;
					}
					case 2:
					{
						tosend[6] = Engine.langIndex;
						pos = 7;
						break;
					}
					default:
						pos = 6;
				}

				tosend[pos] = resourceIndex;
				output.write(tosend);
				output.flush();
			}
			catch(Exception e)
			{
				disconnect(false);
			}
		}
	}

	public final void openDownloadFile()
	{
		try
		{
			resourceFile = new RandomAccessFile(new File(Engine.basePath + Engine.dirNames[0] + resourceIndex + ".res"), "rws");
			ResourceUpdateScreen.instance.statusText.caption = "正在下载最新资源..";
			ResourceUpdateScreen.instance.showTotalProgress();
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
			if(resourceFile != null)
			{
				try
				{
					resourceFile.close();
				} catch (Exception e1) { }
			}
			return;
		}

		try
		{
			resourceFile.seek(recordOffset);
			short id = resourceFile.readShort();
			byte state = resourceFile.readByte();
			int version = resourceFile.readInt();
			int size = resourceFile.readInt();
			sendFileHeader(id, state);
			ResourceUpdateScreen.instance.beginFileProgress(id, state, version, size);
			recordVersion = version;
		} catch (Exception e1) { }
	}

	private byte[] header = new byte[15];

	@Override
	public final void run()
	{
		mainLoop:
		while(this.running)
		{
			if(this.socketConnected)
			{
				if(this.vbit)
				{
					try
					{
						// first the 4-byte length, then the rest of the version reply
						while(this.bytesRead < 4)
						{
							int read = this.input.read(this.buffer, bytesRead, expectedLength - bytesRead);
							if(read == -1)
							{
								disconnect(false);
								continue mainLoop;
							}
							bytesRead += read;
							if(bytesRead == 4)
							{
								expectedLength = GameConnection.readInt(this.buffer, 0);
								this.header = new byte[expectedLength];
								System.arraycopy(this.buffer, 0, this.header, 0, 4);
								break;
							}
						}

						int read = this.input.read(this.header, bytesRead, expectedLength - bytesRead);
						if(read == -1)
						{
							disconnect(false);
							continue;
						}
						bytesRead += read;
						if(bytesRead == expectedLength)
						{
							handleVersionCheck(this.header);
							this.bytesRead = 0;
							this.expectedLength = 30 - 26;
							this.vbit = false;
						}
					}
					catch(IOException ioe)
					{
						disconnect(false);
					}
					catch(Exception e)
					{
						disconnect(false);
					}
					continue;
				}

				try
				{
					// read the 15-byte packet header
					while(bytesRead < 15)
					{
						int read = this.input.read(this.buffer, bytesRead, 15 - bytesRead);
						if(read == -1)
						{
							disconnect(false);
							continue mainLoop;
						}
						bytesRead += read;
						if(bytesRead != 15)
						{
							continue;
						}

						expectedLength = GameConnection.readInt(this.buffer, 0);
						System.arraycopy(this.buffer, 0, this.header, 0, 3 * 3 ^ 6);

						FileSink result;

						byte[] tosend = this.header;

						switch(GameConnection.readChar(tosend[4], tosend[5]))
						{
							case '\uf004':
							{
								result = createFile(tosend);
								break;
							}
							case '\uf005':
							{
								result = beginFile(tosend);
								break;
							}
							case '\uf002':
							{
								if(busy)
								{
									ResourceUpdateScreen.instance.redraw();
									result = null;
								}
								else
								{
									result = handleResumeRequest(tosend);
								}
								break;
							}
							case '\uf001':
							{
								this.connected = true;
								if(this.totalSize <= 0L && resourceIndex == 0)
								{
									resourceIndex = 0;
									serverClientVersion = GameConnection.readInt(tosend, 8);
									ResourceUpdateScreen.instance.onUpdateNeeded();
								}
								result = null;
								break;
							}
							case '\uf007':
							{
								result = handleVersionCheck(tosend);
								break;
							}
							default:
								result = null;
						}

						currentPacket = result;
						if(aborted)
						{
							disconnect(true);
							continue mainLoop;
						}

						if(currentPacket != null)
						{
							break;
						}

						bytesRead = 0;
						expectedLength = 30 - 15;
					}

					int read = input.read(this.buffer, 0, Math.min(65535, expectedLength - bytesRead));
					if(read == -1)
					{
						disconnect(false);
						continue;
					}

					currentPacket.stream.write(this.buffer, 0, read);
					bytesDownloaded += read;
					ResourceUpdateScreen.instance.addProgressBytes(read);
					bytesRead += read;
					if(bytesRead != expectedLength)
					{
						continue;
					}

					bytesRead = 0;
					expectedLength = 30 - 15;

					FileSink f = currentPacket;

					try
					{
						if(f.stream != null)
						{
							f.stream.close();
							f.stream = null;
						}
						else
						{
							continue;
						}
					}
					catch(Exception e1) { }

					resourceIndex = f.resourceIndex;

					switch(f.type)
					{
						case 0:
						{
							File resFile;
							resFile = new File(Engine.basePath + Engine.dirNames[0] + (resourceIndex + 10) + Engine.extSuffixes[0]);
							ResourceUpdateScreen.instance.redraw();
							scanResourceFile(resFile);

							if(recordOffset == 0L)
							{
								if(resourceIndex == 2)
								{
									ResourceUpdateScreen.instance.onFinish();
									break;
								}
								loadResourceVersion((byte)(resourceIndex + 1));
								break;
							}

							resuming = false;
							if(MainActivity.instance.checkStorageSpace((int)totalSize))
							{
								resourceIndex = f.resourceIndex;
								if(totalSize >= 524288L)
								{
									ResourceUpdateScreen.instance.showDownloadPrompt(resourceIndex);
								}
								else
								{
									byte index = resourceIndex;
									openDownloadFile();
								}
								break;
							}
							break;
						}
						case 1:
						{
							File newApkFile = new File(Engine.basePath + Engine.dirNames[0] + 0 + Engine.extSuffixes[0]);
							try
							{
								RandomAccessFile file = new RandomAccessFile(newApkFile, "rw");
								file.seek(14L);
								file.writeInt(f.version);
								file.close();

								ResourceUpdateScreen.instance.redraw();

								clientVersion = f.version;

								File apkFile = new File(Engine.basePath + Engine.dirNames[1] + "0.apk");
								if(apkFile.exists())
								{
									ResourceUpdateScreen.instance.statusSprite.visible = true;
									ResourceUpdateScreen.instance.okButton.visible = false;

									if(ResourceUpdateScreen.instance.resVersion != 0)
									{
										ResourceUpdateScreen.instance.redraw();
										ResourceUpdateScreen.instance.extractResources();
									}

									MainActivity.instance.installApk(apkFile);
									java.lang.System.exit(0);
								}
								break;
							}
							catch(Exception e)
							{
								e.printStackTrace(System.err);
								break;
							}
						}
						case 14:
						{
							unpackResources();
							break;
						}
						case 15:
						{
							resourceIndex = 0;
							ResourceUpdateScreen.instance.buildScene();
							break;
						}
						case 16:
						{
							byte[] newFileArray = Engine.requestData(resourceIndex, (byte)16, new ActorNode());
							if(newFileArray != null)
							{
								File newFile = new File(Engine.basePath + Engine.dirNames[14] + resourceIndex + Engine.extSuffixes[14]);
								if(newFile.exists())
								{
									newFile.delete();
								}

								totalSize = GameConnection.readInt(newFileArray, 4);
								if(MainActivity.instance.checkDownloadSpace(totalSize))
								{
									bytesDownloaded = 0L;
									resuming = true;
									resourceIndex = f.resourceIndex;
									if(resourceIndex == 0)
									{
										ResourceUpdateScreen.instance.showDownloadPrompt(resourceIndex);
										break;
									}
									ResourceUpdateScreen.instance.getStatValue(null, (short)61);
								}
							}
							else
							{
								disconnect(false);
							}
							break;
						}
						default:
						{
							recordOffset += 11;
							fileCount += 1L;
							try
							{
								if(recordOffset < resourceFile.length())
								{
									// remember the finished file, then request the next record
									resourceFile.seek(0x8 + 3);
									resourceFile.writeShort(f.id);
									resourceFile.writeByte(f.type);
									resourceFile.skipBytes(4);
									resourceFile.writeInt(f.version);
									resourceLength = f.version;
									resourceId = f.id;
									resourceState = f.type;
									if(recordVersion != resourceLength)
									{
										resourceFile.seek(3L);
										resourceFile.writeInt(recordVersion);
										recordVersion = resourceLength;
									}
									resourceFile.seek(recordOffset);
									short nextFileId = resourceFile.readShort();
									byte nextFileState = resourceFile.readByte();
									int nextFileVersion = resourceFile.readInt();
									int nextSize = resourceFile.readInt();
									sendFileHeader(nextFileId, nextFileState);
									ResourceUpdateScreen.instance.beginFileProgress(nextFileId, nextFileState, nextFileVersion, nextSize);
									break;
								}

								resourceFile.seek(3L);
								resourceFile.writeInt(nextVersion);
								resourceVersion = nextVersion;
								resourceFile.seek(15L - 4L);
								resourceFile.writeShort(0);
								resourceFile.writeByte(0);
								resourceFile.skipBytes(4);
								resourceFile.writeInt(0);
								resourceFile.close();
								ResourceUpdateScreen.setDigitsRight(resourceVersion, ResourceUpdateScreen.instance.digitSprites[resourceIndex]);
								recordOffset = 0L;
								ResourceUpdateScreen.instance.buttons[resourceIndex].visible = false;
								ResourceUpdateScreen.instance.checkmarks[resourceIndex].visible = true;
								if(resourceIndex == 2)
								{
									ResourceUpdateScreen.instance.onFinish();
									break;
								}
								loadResourceVersion((byte)(resourceIndex + 1));
								break;
							}
							catch(Exception e)
							{
								e.printStackTrace(System.err);
							}
							break;
						}
					}
				}
				catch(IOException ioe)
				{
					if(currentPacket != null && currentPacket.stream != null)
					{
						try
						{
							currentPacket.stream.close();
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}
					disconnect(false);
				}
				catch(Exception e)
				{
					if(currentPacket != null && currentPacket.stream != null)
					{
						try
						{
							currentPacket.stream.close();
						}
						catch(IOException ioe)
						{
							ioe.printStackTrace();
						}
					}
					disconnect(false);
				}
			}
			else
			{
				if(connected)
				{
					handshake((Element)null);
				}
				Engine.sleep(1000);
			}
		}

		this.buffer = null;
	}
}
