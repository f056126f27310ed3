package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import stubs.GameServer;
import stubs.Skills;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The skills (src/test/resources/skills.txt): main menu 7 opens the skill list, where 金钟罩 is
 * learned, 烈火斩 upgraded and 回春术 refused for want of points; 金钟罩's detail puts it on the
 * skill wheel's second slot and on the cursor, and that slot casts it on the hero, again only once
 * its cooldown is over; the stand-in refuses 烈火斩 (no monster to hit) and 地裂术 without a tile,
 * and takes 地裂术 on a tapped tile; the hero gets on its mount and off again; a tapped boar is
 * killed by 烈火斩 from the wheel, after which 金钟罩 from the wheel goes on the hero again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SkillsTest {
	ClientRun run;

	@Test
	public void learnsUpgradesPutsOnTheWheelCastsAndMounts() throws Exception {
		run = ClientRun.started();
		String[] parts = ClientRun.steps("skills.txt").split("(?<=shot mounted\n)|\n# the test taps[^\n]*\n|(?<=shot skill-kill\n)");
		run.run(parts[0]);
		final Player player = GameScene.mapRenderer;
		GameServer.Role role = run.game.role("英雄");
		final Skills.Learned held = run.game.skills.learned(role);
		// the mount (MOUNT): the stand-in puts the hero on it, and the client the mount's look
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				Cell body = player.cells[0][0][0][0];
				return held.mounted && body.bitmap != null && body.bitmap.getPixel(0, 0) == 0xFF8B5A2B;
			}
		}, 10000);
		assertTrue("mounted", held.mounted);
		assertEquals("the figure wears the mount's look", 0xFF8B5A2B, player.cells[0][0][0][0].bitmap.getPixel(0, 0));
		run.run(parts[1]);
		// the dismount (MOUNT)
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return !held.mounted;
			}
		}, 10000);
		assertFalse("on foot again", held.mounted);

		assertArrayEquals("烈火斩 2, 金钟罩 and 地裂术 1", new byte[] {2, 1, 1, 0, 0, 0}, held.levels);
		assertEquals(0, held.points);
		assertEquals(held.points, player.skillPoints);
		for (int i = 0; i < held.levels.length; i++) {
			if (held.levels[i] == 0) {
				assertNull(player.skillSlots[i]);
			} else {
				assertEquals(held.levels[i], player.skillSlots[i].level);
			}
		}
		assertEquals("50 gold to learn, 100 to upgrade", 850, role.gold);
		assertEquals(role.gold, player.gold);
		assertSame("金钟罩 on the wheel's second slot", player.skillSlots[1], player.hud.skills[1]);
		int x = (80 + player.world.cameraX) / Player.tileWidth;
		int y = (200 + player.world.cameraY) / Player.tileHeight;
		String self = "102, " + role.id + ", " + player.originX + ", " + player.originY;
		assertEquals("金钟罩 on the hero twice, 地裂术 on the tile", Arrays.asList(self, self, "103, 0, " + x + ", " + y), run.game.skills.casts);

		// the boar, which a fight left at 20 of its 120 hp, tapped where it stands now: the hero
		// aims at it
		run.game.skills.monsters.get(900001L)[2] = 20;
		final Anchor boar = (Anchor) GameScene.game.findByUid(900001L);
		assertTrue("the boar targeted", run.tapOn(boar, new ClientRun.Condition() {
			public boolean holds() {
				return player.targetSprite == boar && player.panels[0].currentEvent == boar;
			}
		}));
		// 烈火斩 from the wheel kills it: it dies and leaves the map, and the frame closes on it
		run.run(parts[2]);
		assertTrue("the boar left the map", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return GameScene.game.findByUid(900001L) == null && player.panels[0].currentEvent == null && player.hud.centerSprite.baseFrame == 0;
			}
		}, 10000));
		assertNull(player.panels[0].currentEvent);
		assertEquals("the wheel's centre back to its no-target state", 0, player.hud.centerSprite.baseFrame);
		// the hero no longer aims at it: 金钟罩 from the wheel goes on the hero, not refused
		run.run(parts[3]);
		// the cast of 金钟罩 (CAST)
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return run.game.skills.casts.size() == 5;
			}
		}, 10000);
		assertEquals(5, run.game.skills.casts.size());
		assertTrue("烈火斩 on the boar", run.game.skills.casts.get(3).startsWith("101, 900001, "));
		assertEquals("金钟罩 on the hero after the kill", self, run.game.skills.casts.get(4));
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
