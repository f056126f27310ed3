package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The crash log, each path from a fault inside a thread of the running program: the session
 * thread stopped at the login form and again in the world (RestartHandler: the session runs again
 * in its mode and the log reaches the update stand-in), a release of a rank that the cache tables
 * don't have (CrashHandler: a new cache thread keeps the tables and works, and the log is
 * uploaded), and the login link's reader stopped (CrashLogger: one line in log.txt).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CrashLogTest {
	ClientRun run;

	@Test
	@SuppressWarnings("deprecation")
	public void restartsAfterFaultsAndLogsThem() throws Exception {
		run = ClientRun.started();
		final String prefix = "DEVW=" + Engine.deviceWidth + ",DEVH=" + Engine.deviceHeight + ",Dev="
				+ ServerConnection.buildDeviceInfo() + "ChanelID=" + Engine.channelId + ":";
		for (final int mode : new int[] { 0, 1 }) {
			final Thread session = GameScene.game.restartThread;
			session.stop();
			assertTrue("the session runs again and its log is uploaded", run.await(new ClientRun.Condition() {
				public boolean holds() {
					return GameScene.game.restartThread != session && GameScene.game.restartThread.isAlive()
							&& run.update.getLogs().length == mode + 1;
				}
			}, 10000));
			assertTrue(run.update.getLogs()[mode].startsWith(prefix + "BackGround uncaughtException:==>"));
			assertEquals(mode, GameScene.game.mode);
			assertTrue("the login form or the world shows", Engine.sceneLoader.find((short) (mode == 0 ? AppState.LOGIN_LAYOUT : 29)).visible);
			if (mode == 0) {
				run.run(ClientRun.steps("to-world.txt"));
			}
		}
		run.shot("world-after-restart");

		final BitmapCacheThread cache = ObjLoader.cache;
		cache.releasePriority = 9;
		assertTrue("a new cache thread, and the log is uploaded", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return ObjLoader.cache != cache && run.update.getLogs().length == 3;
			}
		}, 10000));
		assertTrue(run.update.getLogs()[2].startsWith(prefix + "uncaughtException,ProcSaveObj:==>com.SybeNex.ui.BitmapCacheThread.run()"));
		assertSame(cache.bitmapBuckets, ObjLoader.cache.bitmapBuckets);
		assertSame(cache.pendingBuckets, ObjLoader.cache.pendingBuckets);
		ObjLoader.cache.clearRequested = true;
		assertTrue("the new cache thread purges", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return !ObjLoader.cache.clearRequested;
			}
		}, 5000));

		final Thread reader = GameScene.messageRelay.reader;
		reader.stop();
		final File log = new File(GameConnection.recordDir, "log.txt");
		assertTrue("the local log is written", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return !reader.isAlive() && log.length() > 0;
			}
		}, 5000));
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).startsWith("Thread Name:" + reader.getName() + "Message :null toStr:java.lang.ThreadDeath:==>"));
		assertTrue("the world still shows", Engine.sceneLoader.find((short) 29).visible);
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
