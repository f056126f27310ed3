package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import stubs.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Auto-hunting (src/test/resources/hunt.txt): main menu 6 opens its settings, where the range
 * 25格 and the potion threshold 50% are picked and saved; the hunt starts, asks for the potion
 * table and the hero attacks a monster by itself with 烈火斩 (the casts the stand-in takes) until
 * the skill wheel's button 51 stops it; reopened, the page shows the settings kept.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HuntTest {
	ClientRun run;

	@Test
	public void savesStartsAttacksAndStops() throws Exception {
		run = ClientRun.started();
		String[] parts = ClientRun.steps("hunt.txt").split("(?<=shot hunt-running\n)|(?<=shot hunt-stopped\n)");
		run.run(parts[0]);
		final Player player = GameScene.mapRenderer;
		byte[] saved = GameConnection.readRecord(player.accountId + "_Guaji");
		assertNotNull("the record " + player.accountId + "_Guaji", saved);
		assertEquals("hunting on", 1, saved[1]);
		assertEquals("the range 25格", 2, saved[4]);
		assertEquals("the threshold 50%", 1, saved[6]);
		// the potion table (HUNT_MOBS), the status frame and the hero's first cast, as the stand-in took them
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				short[] ids = player.autoHunt.mobIds;
				return ids != null && ids.length > 0 && ids[0] == 1001 && run.game.hunt.toggles.get(run.game.role("英雄").id) != null
						&& !run.game.skills.casts.isEmpty();
			}
		}, 10000);
		assertNotNull("the potion table came (HUNT_MOBS)", player.autoHunt.mobIds);
		assertEquals(1001, player.autoHunt.mobIds[0]);
		GameServer.Role role = run.game.role("英雄");
		assertNotNull("the status frame's toggles", run.game.hunt.toggles.get(role.id));
		ArrayList<String> running = new ArrayList<String>(run.game.skills.casts);
		assertTrue("the hero attacked a monster by itself: " + running, !running.isEmpty() && running.get(0).matches("101, 90000[12], \\d+, \\d+"));

		run.run(parts[1]);
		assertEquals("hunting stopped", 0, player.huntMode);
		int stopped = run.game.skills.casts.size();
		run.run(parts[2]);
		assertEquals("no attack after the stop", stopped, run.game.skills.casts.size());
		assertEquals("the range kept on the reopened page", 2, GameConnection.readRecord(player.accountId + "_Guaji")[4]);
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
