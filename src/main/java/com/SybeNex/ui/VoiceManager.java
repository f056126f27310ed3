/*
 * Records, uploads, downloads and plays short voice clips through one shared instance.
 * `startRecording` runs two threads: a capture thread reads 8 kHz mono 16-bit microphone samples
 * into `pendingSamples`, and a writer thread drains them through Speex into a cache file, then
 * uploads it over TCP on port 8083. `enqueueDownload` fetches clips that are not yet cached and
 * passes each to `enqueuePlayback`, which decodes and streams them to an `AudioTrack`. Each queue
 * has at most one worker thread at a time, guarded by the `downloading` and `playing` flags.
 */
package com.SybeNex.ui;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.SybeNex.Speex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class VoiceManager {
	public static final VoiceManager instance = new VoiceManager();
	public static Speex speex;
	/**
	 * Monitor the writer thread waits on; the capture thread notifies it for each new buffer and
	 * once more when `sending` is cleared.
	 */
	public final Object lock = new Object();

	/**
	 * True from the start of a recording until the capture thread has shut down; it keeps the
	 * writer draining and blocks a new recording.
	 */
	public boolean sending;

	public boolean downloading = false;
	public boolean playing = false;

	/**
	 * Keeps the capture loop reading; cleared by `stopRecording`.
	 */
	public boolean capturing = false;

	/**
	 * Playback control: 1 while a clip plays, -1 when its data ran out, and 0 when a triggered
	 * clip is queued, which stops the clip currently playing.
	 */
	public byte state;
	/**
	 * Raw sample buffers passed from the capture thread to the writer thread, in order.
	 */
	public final List<short[]> pendingSamples = Collections.synchronizedList(new LinkedList<short[]>());

	public final List<Countdown> downloadQueue = Collections.synchronizedList(new LinkedList<Countdown>());
	public final List<Countdown> playQueue = Collections.synchronizedList(new LinkedList<Countdown>());

	public VoiceManager() {
		speex = new Speex();
		speex.a();
	}

	/**
	 * Sends a recorded file and returns its length when the server accepts it, 0 on connection or
	 * server failure, and -1 for an empty file, which is deleted.
	 */
	public static int uploadFile(String path, long time) {
		int ret = 0;
		InputStream in = null;
		Socket socket = null;
		OutputStream out = null;
		// Host choice: a stored alternate address for the first host is used if it is also in the
		// list. Otherwise the first host is resolved again and the stored record cleared, and the
		// second host is used if resolution gives null.
		String[] hosts = UpdateClient.serverHosts.split(",");
		String majorIp = hosts[0];
		byte[] minorIp = GameConnection.readRecord(majorIp);
		if (minorIp != null) {
			hosts[0] = GameConnection.readAsciiString(minorIp, 0);
			boolean isMinorIp = false;
			for (int i = 1; i < hosts.length; ++i) {
				if (hosts[i].equalsIgnoreCase(hosts[0])) {
					isMinorIp = true;
					break;
				}
			}
			if (!isMinorIp) {
				hosts[0] = GameConnection.resolveHost(majorIp);
				if (hosts[0] == null) {
					hosts[0] = hosts[1];
				}
				GameConnection.writeRecord(majorIp, null);
			}
		} else {
			hosts[0] = GameConnection.resolveHost(majorIp);
			if (hosts[0] == null) {
				hosts[0] = hosts[1];
			}
		}
		if (hosts.length > 0) {
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(hosts[0], 8083), 30000);
				socket.setTcpNoDelay(true);
				in = socket.getInputStream();
				out = socket.getOutputStream();
			} catch (Exception e) {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				return ret;
			}
		}
		if (out == null) {
		} else {
			try {
				byte[] record = new byte[2048];
				File file = new File(path);
				int fileLen = (int) file.length();
				if (fileLen != 0) {
					// 20-byte header: int total length (header plus file), char 10 at offset 4,
					// byte 17 at 6, the recording time as a long at 8 and the player's level value
					// at 16.
					GameConnection.writeInt(20 + fileLen, record, 0);
					GameConnection.writeChar((char) 10, record, 4);
					record[6] = 17;
					GameConnection.writeLong(time, record, 8);
					GameConnection.writeInt(GameScene.mapRenderer.level, record, 16);
					out.write(record, 0, 20);
					FileInputStream fis = new FileInputStream(file);
					try {
						// The file body follows the header in chunks of up to 2048 bytes.
						int len = fis.read(record);
						while (len > 0) {
							out.write(record, 0, len);
							len = fis.read(record);
						}
						out.flush();
					} finally {
						fis.close();
					}
					// Reads exactly an 8-byte reply, looping over short reads; end of stream
					// before 8 bytes counts as failure.
					int readed = in.read(record, 0, 8);
					if (readed != -1) {
						while (readed != 8) {
							int readRet = in.read(record, readed, 8 - readed);
							if (readRet == -1) {
								out.close();
								in.close();
								socket.close();
								return ret;
							}
							readed += readRet;
						}
						out.close();
						in.close();
						socket.close();
						// A zero status short at reply offset 6 means success.
						ret = (GameConnection.readShort(record, 6) == 0) ? fileLen : 0;
					} else {
						out.close();
						in.close();
						socket.close();
					}
				} else {
					if (file.exists()) {
						file.delete();
					}
					ret = -1;
				}
			} catch (Exception e) {
				ret = 0;
				e.printStackTrace(System.err);
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Voice files are named "owner-target" inside the voice cache directory; e.g. owner 42 and
	 * target 1000 give "42-1000" plus the voice suffix.
	 */
	public static boolean isCached(int ownerId, long targetId) {
		String playerId = String.valueOf(ownerId);
		String voiceName = new StringBuilder(String.valueOf(playerId)).append("-").append(targetId).toString();
		String voicePath = new StringBuilder(String.valueOf(Engine.basePath)).append(Engine.dirNames[17]).append(voiceName).append(Engine.extSuffixes[17]).toString();
		File voiceFile = new File(voicePath);
		return voiceFile.exists();
	}

	/**
	 * Returns the local path of the clip, fetching it first if it is not cached, or null on any
	 * failure.
	 */
	public static String downloadVoice(int ownerId, long targetId) {
		String ret = null;
		String playerId = String.valueOf(ownerId);
		String voiceName = new StringBuilder(String.valueOf(playerId)).append("-").append(targetId).toString();
		String voicePath = new StringBuilder(String.valueOf(Engine.basePath)).append(Engine.dirNames[17]).append(voiceName).append(Engine.extSuffixes[17]).toString();
		File voiceFile = new File(voicePath);
		if (!voiceFile.exists()) {
			String[] hosts = UpdateClient.serverHosts.split(",");
			String majorIp = hosts[0];
			byte[] minorIp = GameConnection.readRecord(majorIp);
			if (minorIp != null) {
				hosts[0] = GameConnection.readAsciiString(minorIp, 0);
				boolean isMinorIp = false;
				for (int i = 1; i < hosts.length; ++i) {
					if (hosts[i].equalsIgnoreCase(hosts[0])) {
						isMinorIp = true;
						break;
					}
				}
				if (!isMinorIp) {
					hosts[0] = GameConnection.resolveHost(majorIp);
					if (hosts[0] == null) {
						hosts[0] = hosts[1];
					}
					GameConnection.writeRecord(majorIp, null);
				}
			} else {
				hosts[0] = GameConnection.resolveHost(majorIp);
				if (hosts[0] == null) {
					hosts[0] = hosts[1];
				}
			}
			InputStream in = null;
			Socket socket = null;
			OutputStream out = null;
			if (hosts.length > 0) {
				try {
					socket = new Socket();
					socket.connect(new InetSocketAddress(hosts[0], 8083), 30000);
					socket.setTcpNoDelay(true);
					in = socket.getInputStream();
					out = socket.getOutputStream();
				} catch (Exception e) {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					return ret;
				}
			}
			if (out == null) {
			} else {
				try {
					byte[] record = new byte[2048];
					// The request is a 20-byte header only: char 10 at offset 4 becomes 11, with
					// the target id at 8 and the owner id at 16.
					GameConnection.writeInt(20, record, 0);
					GameConnection.writeChar((char) 11, record, 4);
					record[6] = 17;
					GameConnection.writeLong(targetId, record, 8);
					GameConnection.writeInt(ownerId, record, 16);
					out.write(record, 0, 20);
					out.flush();
					int readed = in.read(record, 0, 8);
					if (readed != -1) {
						while (readed != 8) {
							int readRet = in.read(record, readed, 8 - readed);
							if (readRet == -1) {
								out.close();
								in.close();
								socket.close();
								return ret;
							}
							readed += readRet;
						}
						// A nonzero status at offset 6 ends the download before any file is
						// created.
						if (GameConnection.readShort(record, 6) != 0) {
							out.close();
							in.close();
							socket.close();
							return ret;
						}
						// The reply length includes the 8-byte header, so a length of 5008 leaves
						// 5000 bytes of audio to stream into the file.
						int length = GameConnection.readInt(record, 0);
						int remaining = length - 8;
						FileOutputStream fos = new FileOutputStream(voiceFile);

						try {
							while (remaining > 0) {
								readed = in.read(record, 0, 2048);
								// If the stream ends early, the partial file is deleted so that
								// `isCached` will not treat it as a finished clip later.
								if (readed == -1) {
									fos.close();
									voiceFile.delete();
									out.close();
									in.close();
									socket.close();
									return ret;
								}
								remaining -= readed;
								fos.write(record, 0, readed);
							}
						} finally {
							fos.close();
						}
						out.close();
						in.close();
						socket.close();
						ret = voicePath;
					} else {
						out.close();
						in.close();
						socket.close();
					}
				} catch (Exception e) {
					// Any exception also removes the partial file.
					if (voiceFile.exists()) {
						voiceFile.delete();
					}
					e.printStackTrace(System.err);
					try {
						socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		} else {
			ret = voicePath;
		}
		return ret;
	}

	/**
	 * Has no effect while a recording or its upload is still running; `type` and `level` are only
	 * passed on to the state packet after a successful upload.
	 */
	public final void startRecording(byte type, int level) {
        if (capturing || sending) {
        	return;
        }
        capturing = true;
        sending = true;
      
        Thread t = new Thread() {
            @Override
			public final void run() {
            	long timestamp = System.currentTimeMillis();
        		String playerId = String.valueOf(GameScene.mapRenderer.level);
        		String voiceName = new StringBuilder(String.valueOf(playerId)).append("-").append(timestamp).toString();
        		String cacheFilePath = new StringBuilder(String.valueOf(Engine.basePath)).append(Engine.dirNames[17]).append(voiceName).append(Engine.extSuffixes[17]).toString();
        		// The cache file is named from the player's level value and the start time, and
        		// that same time is sent with the upload.
        		int cacheFile = speex.NativeFileOpen(cacheFilePath, 65);
        		short[] buf;
        		// The 3-second wait bounds each idle pass; after every wake-up all pending buffers
        		// are written, so samples queued just before `sending` drops are still flushed.
        		while (sending) {
                    synchronized (lock) {
						try {
							lock.wait(3000);
						} catch (InterruptedException e) {
							e.printStackTrace(System.err);
						}
                    }
					while (pendingSamples.size() > 0) {
                        buf = pendingSamples.remove(0);
                        speex.NativeFileWrite(cacheFile, buf, buf.length);
                    }
                }
                speex.NativeFileClose(cacheFile);
        		
                // Upload is skipped when the engine is cancelled or the clip lasted 300 ms or
                // less. An upload result of -1 (empty file) posts no chat message, unlike 0.
                if (!Engine.cancelled) {
                	int recordTime = (int) (System.currentTimeMillis() - timestamp);
                	if (recordTime > 300) {
        				int fileId = uploadFile(cacheFilePath, timestamp);
        				if (fileId > 0) {
        					GameScene.packetSender.sendPlayerState(type, level, timestamp, fileId, recordTime);
        				} else if (fileId == 0) {
        					GameScene.mapRenderer.player.sendChatMessage("语音数据发送失败！", 0);
        				}
        			}
                }
            }
        };
        t.start();
        
		Thread t2 = new Thread() {
			@Override
			public final void run() {
				// The buffer size is the platform minimum for 8 kHz mono 16-bit input, and the
				// same size is used for the recorder.
				int bufferLength = AudioRecord
						.getMinBufferSize(8000,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
				short[] buf = new short[bufferLength];
				SoundManager.pauseMusic();
				final AudioRecord record = new AudioRecord(
						MediaRecorder.AudioSource.MIC, 8000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferLength);
				ChatScene2.hideLobby();
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				try {
					record.startRecording();
					while (capturing) {
						int ret = record.read(buf, 0, bufferLength);
						switch (ret) {
						case AudioRecord.ERROR_INVALID_OPERATION:
							throw new IllegalStateException(
									"read() returned AudioRecord.ERROR_INVALID_OPERATION");
						case AudioRecord.ERROR_BAD_VALUE:
							throw new IllegalStateException(
									"read() returned AudioRecord.ERROR_BAD_VALUE");
						}
						synchronized (lock) {
							// A copy is queued because `buf` is reused by the next read.
							short[] tempBuff = new short[ret];
							System.arraycopy(buf, 0, tempBuff, 0, ret);
							pendingSamples.add(tempBuff);
							lock.notify();
						}
						if (Engine.cancelled) {
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				} finally {
					ChatScene2.showLobby();
					try {
						record.stop();
					} catch (IllegalStateException e) {
						e.printStackTrace(System.err);
					}
					record.release();
					SoundManager.resumeMusic();
					// After a 300 ms pause, `sending` is cleared under the lock and the writer is
					// woken, so it finishes its last drain and closes the file.
					Engine.sleep(300);
					synchronized (lock) {
						sending = false;
						lock.notify();
					}
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
				}
			}
		};
		t2.start();
	}

	/**
	 * Only ends the capture loop; encoding, upload and the `sending` reset follow on the other
	 * threads.
	 */
	public final void stopRecording() {
		capturing = false;
	}

	/**
	 * Checked under the list's own lock, the one `Collections.synchronizedList` uses. Items still
	 * queued keep the worker looping; otherwise the flag is cleared so the next enqueue starts a
	 * new worker.
	 */
	private boolean finishDownload() {
		synchronized (downloadQueue) {
			if (downloadQueue.size() > 0) {
				return false;
			}
			downloading = false;
			return true;
		}
	}

	private boolean finishPlayback() {
		synchronized (playQueue) {
			if (playQueue.size() > 0) {
				return false;
			}
			playing = false;
			return true;
		}
	}

	public final void enqueueDownload(Countdown voice) {
		// A clip that is already queued or playing is marked cancelled instead of queued twice,
		// which stops it at its next playback check.
		if (voice.queued) {
			voice.cancelled = true;
			return;
		}
		voice.queued = true;
		// Triggered clips jump to the front of the queue.
		if (voice.triggered == true) {
			downloadQueue.add(0, voice);
		} else {
			downloadQueue.add(voice);
		}
        if (!downloading) {
            downloading = true;
            Thread t = new Thread() {
            	@Override
				public final void run() {
            		do {
            		while (downloadQueue.size() > 0) {
            			Countdown v = downloadQueue.remove(0);
            			// Already cached clips skip the network and go straight to playback.
            			if (isCached(v.voiceType, v.targetId)) {
            				enqueuePlayback(v);
            				continue;
            			}
            			v.setStateReady();
            			String voicePath = downloadVoice(v.voiceType, v.targetId);
            			if (voicePath != null) {
            				v.setStateActive();
            				enqueuePlayback(v);
            			} else {
            				// On failure the clip is freed for a later retry and a failure chat
            				// message is posted.
            				v.setStateIdle();
            				v.queued = false;
            				GameScene.mapRenderer.player.sendChatMessage("下载语音数据失败", 0);
            			}
					}
            		} while (!finishDownload());
            	}
            };
            t.start();
        }
	}

	public final void enqueuePlayback(Countdown voice) {
		// A triggered clip goes to the front and sets `state` to 0, which ends the clip now
		// playing at its next read.
		if (voice.triggered) {
			playQueue.add(0, voice);
			state = 0;
		} else {
			playQueue.add(voice);
		}
		if (!playing) {
			playing = true;
			Thread t = new Thread() {
				@Override
				public final void run() {
					do {
					SoundManager.pauseMusic();
					int minBufferSize = AudioTrack.getMinBufferSize(8000,
							AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC,
							8000, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							minBufferSize * 2,
							AudioTrack.MODE_STREAM);
					AudioManager aManager = (AudioManager) Engine.context.getSystemService(Context.AUDIO_SERVICE);
					int volume = aManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					int maxVolume = aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// Music volume is raised to the maximum for the batch of clips, and the saved
					// level is restored after the queue empties.
					aManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.ADJUST_SAME);
					at.play();
					short[] buf = new short[minBufferSize];
					Countdown voice;
					while (playQueue.size() > 0) {
						voice = playQueue.remove(0);
						voice.setStateDone();
						String playerId = String.valueOf(voice.voiceType);
						String voiceName = new StringBuilder(
								String.valueOf(playerId)).append("-")
								.append(voice.targetId).toString();
						String voicePath = new StringBuilder(
								String.valueOf(Engine.basePath))
								.append(Engine.dirNames[17]).append(voiceName)
								.append(Engine.extSuffixes[17]).toString();
						int fileIndex = speex.NativeFileOpen(voicePath, 0);
						long time = 0;
						state = 1;
						time = System.currentTimeMillis();
						
						// Decoded samples are streamed until the decoder returns 0, `state` is
						// changed by a new triggered clip, or the clip is cancelled.
						while (state == 1 && voice.cancelled != true) {
							int readed = speex.NativeFileRead(fileIndex, buf,
									minBufferSize);
							if (readed == 0) {
								state = -1;
								break;
							}
							at.write(buf, 0, readed);
						}

						speex.NativeFileClose(fileIndex);
						// A clip that played to its end waits out the rest of its
						// `durationMillis`; e.g. 3000 ms with 1200 ms spent sleeps 1800 ms before
						// the track is stopped and restarted.
						if (state == -1) {
							time = System.currentTimeMillis() - time;
							if (voice.durationMillis > time) {
								Engine.sleep((int) (voice.durationMillis - time));
							}
							at.stop();
							at.play();
						}
						// Resets the clip so it can be queued again.
						voice.setStateRunning();
						voice.queued = false;
						voice.cancelled = false;
					}
					at.stop();
					at.release();
					aManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.ADJUST_SAME);
					SoundManager.resumeMusic();
					} while (!finishPlayback());
				}
			};
			t.start();
		}
	}
}
