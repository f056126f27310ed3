/*
 * Tests the game-server link, its byte codec and the record store without an Android runtime.
 * setUp binds a loopback server socket on a free port, points the static host, port and record
 * directory at it, and swaps the static dispatcher for one that queues each frame the link's
 * reader delivers. Each link test logs in, accepts the peer socket, then writes or reads raw bytes
 * on it. tearDown closes the socket and clears the dispatcher.
 */
package com.SybeNex.ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The game-server link, its codec and the local record store, through the requests screens send. */
public class GameConnectionTest {
	/**
	 * Gives each test an empty record directory, so records from one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ServerSocket server;
	/**
	 * Holds the frames the reader hands on; the tests expect at most three, well under the
	 * capacity of 8.
	 */
	final ArrayBlockingQueue<byte[]> received = new ArrayBlockingQueue<byte[]>(8);

	@Before
	public void setUp() throws Exception {
		GameConnection.recordDir = folder.getRoot().getPath();
		// Port 0 lets the system choose a free port; the backlog of 1 is enough for the single
		// link each test opens.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		GameConnection.serverHost = "127.0.0.1";
		ServerConnection.loginPort = server.getLocalPort();
		// Frames now go to the queue instead of to the screens, so the tests can poll for them
		// with a timeout.
		GameConnection.dispatcher = new GameConnection.Dispatcher() {
			public void dispatch(GameConnection link, byte[] frame) {
				received.add(frame);
			}
		};
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		GameConnection.dispatcher = null;
	}

	/** A login goes out as one big-endian frame, [length][command][group][flag] then UTF-16 texts ended by two zero bytes. */
	@Test
	public void loginFrameOnTheWire() throws Exception {
		ServerConnection link = new ServerConnection();
		assertTrue(link.login("ab", "xyz", null));
		Socket peer = server.accept();
		DataInputStream in = new DataInputStream(peer.getInputStream());
		// The unsigned short just read is the frame's whole length, its own two bytes included, so
		// the array is sized to it and filled from offset 2.
		byte[] frame = new byte[in.readUnsignedShort()];
		in.readFully(frame, 2, frame.length - 2);
		// The 7-byte header, then "ab" as 2 UTF-16 chars plus a 2-byte end (6), then "xyz" (6 + 2
		// = 8).
		assertEquals(7 + 6 + 8, frame.length);
		assertEquals(0x0235, GameConnection.readShort(frame, 2));
		assertArrayEquals(new byte[] { 0, 'a', 0, 'b', 0, 0, 0, 'x', 0, 'y', 0, 'z', 0, 0 }, java.util.Arrays.copyOfRange(frame, 7, 21));
		assertEquals("ab", link.loginName);
		link.disconnect(true);
		peer.close();
	}

	/** The reader cuts frames that arrive together or in pieces, and hands each whole frame on. */
	@Test
	public void readerCutsFrames() throws Exception {
		ServerConnection link = new ServerConnection();
		assertTrue(link.login("ab", "xyz", null));
		Socket peer = server.accept();
		OutputStream out = peer.getOutputStream();
		// The first write carries a 6-byte frame, a 5-byte frame and the high length byte of a
		// third; the sleep makes the rest arrive as a second piece.
		out.write(new byte[] { 0, 6, (byte) 0x80, 1, 7, 8, 0, 5, (byte) 0x80, 4, 9, 0 });
		out.flush();
		Thread.sleep(100);
		out.write(new byte[] { 6, (byte) 0x80, 2, 1, 2 });
		out.flush();
		assertArrayEquals(new byte[] { 0, 6, (byte) 0x80, 1, 7, 8 }, received.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(new byte[] { 0, 5, (byte) 0x80, 4, 9 }, received.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(new byte[] { 0, 6, (byte) 0x80, 2, 1, 2 }, received.poll(5, TimeUnit.SECONDS));
		link.disconnect(true);
		peer.close();
	}

	/** A screen waiting on a login hears 2 when the server can't be reached. */
	@Test
	public void refusedConnectionTellsTheWaitingScreen() throws Exception {
		// With the listener closed, the connect is refused.
		server.close();
		final int[] heard = { 0 };
		Element waiting = new Element() {
			protected void onEvent(int a, int b, int c, int d, Object o) {
			}

			// The login's result code arrives here, so heard[0] records it.
			public int getLength(int code) {
				heard[0] = code;
				return 1;
			}

			protected byte update() {
				return 0;
			}

			protected void reset() {
			}

			public byte checkHit(int x, int y, byte key) {
				return 0;
			}

			public boolean draw(android.graphics.Canvas c, android.graphics.Paint p, int s) {
				return false;
			}

			public void release() {
			}
		};
		assertFalse(new ServerConnection().login("ab", "xyz", waiting));
		assertEquals(2, heard[0]);
	}

	/** Widths follow the value's type; 3-byte colours read opaque; strings end as callers step over them. */
	@Test
	public void codecWidthsAndStringEnds() {
		byte[] b = new byte[16];
		// The width follows the argument's type, not the method name: the int 0x1234 fills four
		// bytes, which readInt reads back.
		GameConnection.writeShort(0x1234, b, 0);
		assertEquals(0x1234, GameConnection.readInt(b, 0));
		// A short argument writes two bytes, so b[6] stays zero.
		GameConnection.writeInt((short) -2, b, 4);
		assertEquals(-2, GameConnection.readShort(b, 4));
		assertEquals(0, b[6]);
		GameConnection.write(0x0102030405060708L, b, 8);
		assertEquals(0x0102030405060708L, GameConnection.readLong(b, 8));
		// Bytes 10 to 12 are 03 04 05; readInt24 puts FF above them as the alpha.
		assertEquals(0xFF030405, GameConnection.readInt24(b, 10));
		byte[] s = new byte[12];
		// "中a" takes 4 bytes plus a 2-byte end, ending at offset 6 where "hi" begins; its one-byte
		// end lands at s[8].
		GameConnection.writeUnicode("中a", s, 0);
		GameConnection.writeAscii("hi", s, 6);
		assertEquals("中a", GameConnection.readUnicodeString(s, 0));
		assertEquals("hi", GameConnection.readAsciiString(s, 6));
		assertEquals(0, s[8]);
	}

	/** Records stay under their key across runs of the store; writing null deletes one. */
	@Test
	public void recordsKeepAndDelete() {
		GameConnection.writeRecord("SystemSet", new byte[] { 1, 0, 1, 2, 0, 25 });
		GameConnection.writeRecord("user", new byte[] { 'a' });
		// With a trailing slash on the same directory, records written earlier still read back.
		GameConnection.recordDir = folder.getRoot().getPath() + "/";
		assertArrayEquals(new byte[] { 1, 0, 1, 2, 0, 25 }, GameConnection.readRecord("SystemSet"));
		GameConnection.writeRecord("user", null);
		assertNull(GameConnection.readRecord("user"));
		assertArrayEquals(new byte[] { 1, 0, 1, 2, 0, 25 }, GameConnection.readRecord("SystemSet"));
	}
}
