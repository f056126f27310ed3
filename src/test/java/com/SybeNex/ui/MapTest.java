package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The map (src/test/resources/map.txt after to-world.txt): taps on the ground, the drag pad, a
 * tap on the big map, a walk to an NPC from the NPC list, through the portal to the second map
 * (whose empty list of walk targets a tap on leaves open) and back, a tap, and one on the ground
 * in the skill wheel's corner, on none of its buttons, which walks there too; then a walk
 * to a tile of the second map, which leads through the portal and closes the target frame on the
 * straw man tapped before; no crash log reached the update stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MapTest {
	ClientRun run;

	@Test
	public void walksTalksAndTakesThePortalThereAndBack() throws Exception {
		run = ClientRun.started();
		String[] parts = ClientRun.steps("map.txt").split("\n#[^\n]*\n");
		run.run(parts[0]);
		final Player player = GameScene.mapRenderer;
		final GameServer.Role role = run.game.role("英雄");
		// the portal back (MAP_ENTER): the next tap is on map 1, its camera on (35, 12)
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return role.mapId == 1 && player.mapId == 1 && GameScene.game.recordCount == 3 && "新手村".equals(player.mapName);
			}
		}, 10000);
		run.run(parts[1]);
		// the portal of map 2 leads to tile (35, 12) of map 1, as the stand-in holds it
		assertEquals(1, role.mapId);
		assertEquals(35, role.x);
		assertEquals(12, role.y);
		assertEquals(1, player.mapId);
		assertEquals("新手村", player.mapName);
		assertEquals(3, GameScene.game.recordCount);
		// from there the camera is on (35, 12): the last tap, at (560, 200), is tile (40, 10)
		assertTrue("the hero walked to the tapped tile", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return player.originX == 40 && player.originY == 10 && Player.moveState == 0;
			}
		}, 5000));
		assertSame(player, GameScene.game.findSpriteAt((short) 40, (short) 10));
		assertEquals(40 * Player.tileWidth - Engine.screenWidth / 2, GameScene.game.cameraX);

		// a tap on the ground in the skill wheel's corner, away from its buttons, goes on to the
		// map: the hero walks to that tile
		final int cornerX = (700 + GameScene.game.cameraX) / Player.tileWidth;
		final int cornerY = (260 + GameScene.game.cameraY) / Player.tileHeight;
		run.run(parts[2]);
		assertTrue("the hero walked into the wheel's corner", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return player.originX == cornerX && player.originY == cornerY && Player.moveState == 0;
			}
		}, 5000));

		// the straw man tapped (Anchor.update, as a tap on it runs): the target frame shows it
		Anchor straw = (Anchor) GameScene.game.findByUid(900002L);
		straw.update();
		assertSame(straw, player.panels[0].currentEvent);

		// a walk to a tile of map 2, as a script or the big map asks for it, leads through the
		// portal and goes on there
		GameScene.netHandler.moveToLocation(2, (short) 8, (short) 20);
		assertTrue("the hero walked on map 2", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return player.mapId == 2 && player.originX == 8 && player.originY == 20 && Player.moveState == 0;
			}
		}, 10000));
		assertEquals(2, role.mapId);
		// the straw man left the map with the hero: the frame closed on it and draws nothing of
		// the model that it borrowed, which the cache frees
		assertNull(player.panels[0].currentEvent);
		assertNull(player.panels[0].animSprite.sheet);
		run.shot("map-through-portal");
		// the cache thread's sweeps ran all along (the big map closed long before): none died
		assertEquals(0, run.update.getLogs().length);
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
