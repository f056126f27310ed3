package com.SybeNex;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/**
 * Voice clip codec: 8 kHz mono 16-bit samples to and from an Ogg Speex file (narrowband). Files
 * are handles as with open(2): NativeFileOpen takes the open flags (0 read, 65 = O_WRONLY|O_CREAT
 * write) and returns a handle, or -1 when the file can't be opened; calls on -1 do nothing.
 */
public final class Speex {
	static final int RATE = 8000;
	static final int QUALITY = 8;

	private Clip[] clips;

	/** One open file: an encoder and writer, or a reader and decoder. */
	private static final class Clip {
		OggSpeexWriter writer;
		SpeexEncoder encoder;
		short[] frame;
		int filled;
		byte[] bits;

		DataInputStream in;
		SpeexDecoder decoder;
		int framesPerPacket;
		int packetCount;
		byte[] lacing = new byte[255];
		int segments;
		int segment;
		byte[] page = new byte[255 * 255];
		int pagePos;
		byte[] packet = new byte[255 * 255];
		short[] out;
		int outPos;
		int outLen;
	}

	public final void a() {
		this.clips = new Clip[16];
	}

	public final synchronized int NativeFileOpen(String path, int flags) {
		Clip c = new Clip();
		try {
			if ((flags & 3) != 0) {
				c.encoder = new SpeexEncoder();
				c.encoder.init(0, QUALITY, RATE, 1);
				c.frame = new short[c.encoder.getFrameSize()];
				c.bits = new byte[1024];
				c.writer = new OggSpeexWriter(0, RATE, 1, 1, false);
				c.writer.open(path);
				c.writer.writeHeader("voice");
			} else {
				c.in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
				c.decoder = new SpeexDecoder();
				c.decoder.init(0, RATE, 1, true);
				c.out = new short[RATE];
			}
		} catch (IOException e) {
			return -1;
		}
		for (int h = 0; h < this.clips.length; h++) {
			if (this.clips[h] == null) {
				this.clips[h] = c;
				return h;
			}
		}
		Clip[] more = new Clip[this.clips.length * 2];
		System.arraycopy(this.clips, 0, more, 0, this.clips.length);
		more[this.clips.length] = c;
		this.clips = more;
		return this.clips.length / 2;
	}

	private synchronized Clip clip(int h) {
		return h < 0 ? null : this.clips[h];
	}

	/** Encodes len samples; a partial frame waits for the next call or for close. */
	public final int NativeFileWrite(int h, short[] pcm, int len) {
		Clip c = clip(h);
		if (c == null) {
			return -1;
		}
		try {
			for (int i = 0; i < len; i++) {
				c.frame[c.filled++] = pcm[i];
				if (c.filled == c.frame.length) {
					writeFrame(c);
				}
			}
		} catch (IOException e) {
			return -1;
		}
		return len;
	}

	private static void writeFrame(Clip c) throws IOException {
		c.encoder.processData(c.frame, 0, c.frame.length);
		int n = c.encoder.getProcessedData(c.bits, 0);
		c.writer.writePacket(c.bits, 0, n);
		c.filled = 0;
	}

	/** Decodes up to len samples into buf; returns how many, 0 at the end of the clip. */
	public final int NativeFileRead(int h, short[] buf, int len) {
		Clip c = clip(h);
		if (c == null) {
			return 0;
		}
		int n = 0;
		try {
			while (n < len) {
				if (c.outPos == c.outLen && !decodePacket(c)) {
					break;
				}
				int k = Math.min(len - n, c.outLen - c.outPos);
				System.arraycopy(c.out, c.outPos, buf, n, k);
				c.outPos += k;
				n += k;
			}
		} catch (IOException e) {
			// a damaged or cut file ends the clip here
		}
		return n;
	}

	/**
	 * Decodes the next audio packet into out. The first two packets of the stream are the Speex
	 * header (frames per packet at byte 64) and the comment.
	 */
	private static boolean decodePacket(Clip c) throws IOException {
		int len;
		while ((len = nextPacket(c)) >= 0 && c.packetCount++ < 2) {
			if (c.packetCount == 1) {
				c.framesPerPacket = Math.max(1, (c.packet[64] & 0xFF) | (c.packet[65] & 0xFF) << 8);
			}
		}
		if (len < 0) {
			return false;
		}
		c.decoder.processData(c.packet, 0, len);
		c.outLen = c.decoder.getProcessedData(c.out, 0);
		for (int f = 1; f < c.framesPerPacket; f++) {
			c.decoder.processData(false);
			c.outLen += c.decoder.getProcessedData(c.out, c.outLen);
		}
		c.outPos = 0;
		return true;
	}

	/** Returns the length of the next Ogg packet, read into packet, or -1 at the end of the file. */
	private static int nextPacket(Clip c) throws IOException {
		int len = 0;
		while (true) {
			if (c.segment == c.segments) {
				byte[] head = new byte[27];
				try {
					c.in.readFully(head);
				} catch (java.io.EOFException e) {
					return -1;
				}
				c.segments = head[26] & 0xFF;
				c.in.readFully(c.lacing, 0, c.segments);
				int body = 0;
				for (int i = 0; i < c.segments; i++) {
					body += c.lacing[i] & 0xFF;
				}
				c.in.readFully(c.page, 0, body);
				c.segment = 0;
				c.pagePos = 0;
			}
			int n = c.lacing[c.segment++] & 0xFF;
			System.arraycopy(c.page, c.pagePos, c.packet, len, n);
			c.pagePos += n;
			len += n;
			if (n < 255) {
				return len;
			}
		}
	}

	/** Closes the file; a writer first pads and writes its last partial frame. */
	public final synchronized int NativeFileClose(int h) {
		Clip c = clip(h);
		if (c == null) {
			return -1;
		}
		this.clips[h] = null;
		try {
			if (c.writer != null) {
				try {
					if (c.filled > 0) {
						java.util.Arrays.fill(c.frame, c.filled, c.frame.length, (short) 0);
						writeFrame(c);
					}
				} finally {
					c.writer.close();
				}
			} else {
				c.in.close();
			}
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}
}
