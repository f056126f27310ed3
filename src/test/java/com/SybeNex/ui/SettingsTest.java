package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The settings page's other entries by taps (src/test/resources/settings.txt): the speed test
 * (settings 21, layout 47) sends ten samples on each of the two lines, which the stand-in echoes,
 * and stores the line chosen after it (choosing the line in use first is refused); log out (12, then
 * the message box's 32) and a new login reach the world again, where the menu opens at the first
 * tap; back to the login form (11); on the role list a second role is created and deleted (one
 * delete cancelled first); in the world the back key asks to quit, once cancelled, then quits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsTest {
	ClientRun run;

	@Test
	public void testsTheLinesLogsOutDeletesARoleAndQuits() throws Exception {
		run = ClientRun.started();
		String[] parts = ClientRun.steps("settings.txt").split("\n#[^\n]*\n");
		run.run(parts[0]);
		// SPEED_SAMPLE, the echo of line 2's tenth sample, which ends the test (its buttons take taps again)
		final SpeedTestScreen test = SpeedTestScreen.instance;
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return run.game.samples[1] == 10 && run.game.samples[2] == 10 && !test.progressInfo.visible;
			}
		}, 10000);
		run.run(parts[1]);
		assertEquals("line 1's samples came back", 10, run.game.samples[1]);
		assertEquals("line 2's samples came back", 10, run.game.samples[2]);
		String[] lines = GameConnection.serverHost.split(",");
		assertEquals("the chosen line is stored under the first entry", lines[2], GameConnection.readAsciiString(GameConnection.readRecord(lines[0]), 0));
		assertEquals("the new login went over it", lines[2], GameScene.packetSender.host);
		assertEquals("英雄", GameScene.mapRenderer.playerName);
		assertNull("the deleted role is gone", run.game.role("侠客"));
		assertNotNull("the other stays", run.game.role("英雄"));
		assertTrue("quit", run.activity.isFinishing());
		assertFalse(Engine.running);
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
