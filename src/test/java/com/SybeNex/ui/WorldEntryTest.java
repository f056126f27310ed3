package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import stubs.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * From the login form into the world against the stand-ins, by taps (src/test/resources/to-world.txt):
 * register an account, log in, pick the zone, create a role, select it and enter; the player stands
 * on its tile with the world's HUD around it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WorldEntryTest {
	ClientRun run;

	@Test
	public void registersLogsInCreatesARoleAndEntersTheWorld() throws Exception {
		run = ClientRun.started();
		run.run(ClientRun.steps("to-world.txt"));
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return GameScene.game.mode == 1;
			}
		}, 5000);
		run.shot("world");
		Player player = GameScene.mapRenderer;
		assertEquals("英雄", player.playerName);
		assertEquals(1, GameScene.game.mode);
		assertSame(player, GameScene.game.findSpriteAt(player.originX, player.originY));
		assertNull(CharSelectScene.instance);
		assertNotNull("the skill wheel", player.hud);
		assertNotNull("the item wheel", player.skillWheel);
		// the tap on 进入游戏 that entered reached no slot of the new skill wheel under it: no skill
		// was cast, so the stand-in refused none (the chat window is built with its first line)
		assertFalse("the entering tap cast no skill", run.await(new ClientRun.Condition() {
			public boolean holds() {
				TextField lines = GameScene.mapRenderer.player.writeBuffer.barSprites[0];
				return lines != null && ChatTest.shown(lines).contains("不能对自己施放");
			}
		}, 1000));
	}

	/**
	 * A walk on the map the player is on, as a tap on the big map asks for it: the player steps
	 * tile by tile to the target, and the grid and the camera follow it.
	 */
	@Test
	public void walksToATileOfItsMap() throws Exception {
		run = ClientRun.started();
		run.run(ClientRun.steps("to-world.txt"));
		final Player player = GameScene.mapRenderer;
		final short x = (short) (player.originX + 4), y = (short) (player.originY - 2);
		GameScene.netHandler.moveToLocation(player.mapId, x, y);
		assertTrue("the player reached the tile", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return player.originX == x && player.originY == y && Player.moveState == 0;
			}
		}, 5000));
		assertSame(player, GameScene.game.findSpriteAt(x, y));
		assertEquals(x * Player.tileWidth - Engine.screenWidth / 2, GameScene.game.cameraX);
	}

	/**
	 * A drag that starts on a slot of the skill wheel turns the wheel while the finger moves, and
	 * the wheel snaps back to its slots when the finger lifts (drag start and drag end reach the
	 * wheel as such).
	 */
	@Test
	public void turnsTheSkillWheelByADragAndSnapsBack() throws Exception {
		run = ClientRun.started();
		run.run(ClientRun.steps("to-world.txt"));
		final SkillWheelScene wheel = GameScene.mapRenderer.hud;
		final short x = wheel.wheelSprites[1].originX, y = wheel.wheelSprites[1].contentY;
		run.press(685, 400, 740, 420);
		run.shot("wheel-turned");
		assertTrue("the slots follow the finger", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return wheel.wheelSprites[1].originX != x || wheel.wheelSprites[1].contentY != y;
			}
		}, 3000));
		run.lift(740, 420);
		assertTrue("the wheel snaps back", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return wheel.wheelSprites[1].originX == x && wheel.wheelSprites[1].contentY == y && wheel.stateCode == 1;
			}
		}, 3000));
	}

	/**
	 * The role's own state as the stand-in holds it: after entering, the bag's slots hold the
	 * role's items and the purse its amounts; the exp bar shows on the HUD and each exp gain
	 * moves it by the share of the level's exp.
	 */
	@Test
	public void holdsTheRolesBagAndPurseAndMovesTheExpBar() throws Exception {
		run = ClientRun.started();
		run.run(ClientRun.steps("to-world.txt"));
		final Player player = GameScene.mapRenderer;
		final GameServer.Role role = run.game.role("英雄");
		assertTrue("the purse arrives", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return player.tokens == role.tokens;
			}
		}, 5000));
		assertEquals(role.gold, player.gold);
		assertEquals(role.silver, player.silver);
		assertEquals(player.uid, player.id);
		for (GameServer.Item item : role.bag) {
			Item held = player.player.items[item.slot];
			assertEquals(item.id, held.itemId);
			assertEquals(item.count, held.count);
			assertEquals(item.name, held.name);
		}

		final EffectLayer bar = player.tradeHolder.sheet;
		assertSame("the exp bar shows", bar.session, Engine.sceneLoader.find((short) 86));
		assertTrue(bar.session.visible);
		run.game.gainExp("英雄", 4);
		assertTrue("4 of level 1's 10 exp", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return bar.progressBar.percent == 40;
			}
		}, 5000));
		run.game.gainExp("英雄", 3);
		assertTrue("then 7 of 10", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return bar.progressBar.percent == 70;
			}
		}, 5000));
		assertEquals(bar.progressBar.fullLength * 70 / 100, bar.progressBar.fillLength);
		run.shot("exp-bar");
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
