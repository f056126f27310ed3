package com.SybeNex.ui;

import com.SybeNex.Speex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.PlayerClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Chat (src/test/resources/chat.txt after to-world.txt), with a second player in the world (the
 * stand-in client stubs.PlayerClient, role 路人): a line with an emote from the picker on the nearby
 * channel and one with an item link from the item picker (whose cells show the stacks' counts) on
 * the world channel, an empty line that is not sent, the item link's notice (a name link and a
 * position), a private chat opened from the other player's name and a line each way, a voice
 * message held, delivered and played, and a private line after the other player left (the system
 * popup). The voice clip then goes round the voice stand-in: without the local copy, a tap on its
 * badge fetches it, and it decodes to the samples recorded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ChatTest {
	ClientRun run;
	PlayerClient other;

	@Test
	public void sendsLinesTalksInPrivateAndPlaysAVoiceMessage() throws Exception {
		// the microphone: a 440 Hz tone, as much as 100 ms bring
		final AtomicInteger recorded = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				int n = Math.min(size, 800);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				for (int i = 0; i < n; i++) {
					buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (recorded.get() + i) / 8000));
				}
				recorded.addAndGet(n);
				return n;
			}
		});
		run = ClientRun.started();
		other = PlayerClient.inWorld(run.game.getGamePort(), "tester02", "secret2", "路人", 1, 2);
		// the other player answers the world line and the private one, and leaves after the voice
		Thread player = new Thread() {
			public void run() {
				try {
					other.awaitChat(7, 120000);
					other.chat(7, (int) other.roleId, "我要买");
					other.chat(1, PlayerClient.senderId(other.awaitChat(1, 120000)), "好的，多少钱？");
					other.await(PacketDispatcher.CHAT_LINE, 120000);
					other.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		player.setDaemon(true);
		player.start();
		String[] parts = ClientRun.steps("chat.txt").split("\n# the item picker's cells[^\n]*\n");
		run.run(parts[0]);
		// the picker's cell of the five potions shows their count, as the bag's does
		MenuItem potions = ((GridWidget) Engine.sceneLoader.find((short) 117).getChild(1)).getCell(0);
		assertEquals("金创药", ((Item) potions.tag).name);
		assertEquals("5", BagTest.digits(potions));
		run.run(parts[1]);

		// what the stand-in delivered to the other player from 英雄 (not its own private line's
		// echo, channel 9): the empty line and the line after it left are not among them
		Player me = GameScene.mapRenderer;
		StringBuilder heard = new StringBuilder();
		byte[] voice = null;
		for (byte[] frame : other.received) {
			if (GameConnection.readShort(frame, 2) == PacketDispatcher.CHAT && frame[4] != 9 && PlayerClient.sender(frame).equals("英雄")) {
				heard.append(frame[4]).append(' ').append(PlayerClient.text(frame)).append('|');
			} else if (GameConnection.readShort(frame, 2) == PacketDispatcher.CHAT_LINE) {
				voice = frame;
			}
		}
		assertEquals("2 大家好#02|7 出售<icon>[金创药]|1 你好，卖吗？|", heard.toString());
		assertEquals("the voice on the nearby channel", 2, voice[4]);
		assertEquals("its owner", me.level, GameConnection.readInt(voice, 40));

		// what the client shows: the channels' pages, the private page, the system page
		ChatScene2 window = me.player.writeBuffer;
		assertTrue(shown(window.barSprites[2]), shown(window.barSprites[2]).startsWith("[附近]英雄：大家好#2[英雄]\n[附近]英雄：<voice>"));
		assertTrue(shown(window.barSprites[7]), shown(window.barSprites[7]).contains("出售<icon>[金创药]"));
		assertTrue(shown(window.barSprites[7]), shown(window.barSprites[7]).contains("[世]路人：我要买"));
		assertTrue(shown(window.barSprites[1]), shown(window.barSprites[1]).contains("你对路人说：你好，卖吗？"));
		assertTrue(shown(window.barSprites[1]), shown(window.barSprites[1]).contains("路人对你说：好的，多少钱？"));
		assertTrue(shown(window.barSprites[0]), shown(window.barSprites[0]).contains("[系统]金创药 ×5，物主英雄在(10,10)"));
		assertTrue(shown(ScenePool.freeHead.host), shown(ScenePool.freeHead.host).contains("路人不在线，消息没有送达"));
		assertTrue("the private chat closed", ChatPanel.sessions.isEmpty());
		assertEquals("the player menu's mail is to the other player", (int) other.roleId, MailScreen.instance.composeTarget.value);
		assertFalse(ChatPanel.rootNode.visible);

		// the clip round the voice stand-in: fetched again without the local copy, the same bytes,
		// decoded to what was recorded (whole frames of 160 samples)
		final File clip = new File(Engine.basePath + Engine.dirNames[17] + me.level + "-" + GameConnection.readLong(voice, 24) + ".spx");
		byte[] made = Files.readAllBytes(clip.toPath());
		assertTrue(clip.delete());
		run.tap(240, 95);
		assertTrue("fetched and played", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return clip.exists() && !VoiceManager.instance.downloading && !VoiceManager.instance.playing;
			}
		}, 10000));
		assertArrayEquals(made, Files.readAllBytes(clip.toPath()));
		Speex codec = new Speex();
		codec.a();
		int h = codec.NativeFileOpen(clip.getPath(), 0);
		short[] buf = new short[1600];
		int decoded = 0;
		for (int n; (n = codec.NativeFileRead(h, buf, buf.length)) > 0;) {
			decoded += n;
		}
		codec.NativeFileClose(h);
		assertTrue(recorded.get() > 2400);
		assertEquals((recorded.get() + 159) / 160 * 160, decoded);
	}

	/** A message list as it shows: texts and links, "#N" an emote, an icon, a voice badge, a line end. */
	static String shown(TextField field) {
		StringBuilder sb = new StringBuilder();
		for (Element2 run = field.itemHead; run != null; run = (Element2) run.prev) {
			if (run instanceof Countdown) {
				sb.append("<voice>");
			} else if (run instanceof ObstacleSprite) {
				ObstacleSprite icon = (ObstacleSprite) run;
				sb.append(icon.animation == Engine.emoteSheet ? "#" + icon.frameIndex : "<icon>");
			} else if (run instanceof StaticSprite) {
				sb.append('\n');
			} else if (run.caption != null) {
				sb.append(run.caption);
			}
		}
		return sb.toString();
	}

	@After
	public void stop() throws Exception {
		ShadowAudioRecord.clearSource();
		if (other != null) {
			other.close();
		}
		if (run != null) {
			run.close();
		}
	}
}
