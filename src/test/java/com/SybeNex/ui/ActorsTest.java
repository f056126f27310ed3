package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.PlayerClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Others on the map (src/test/resources/actors.txt after to-world.txt, with a second player, the
 * stand-in client stubs.PlayerClient, role 路人, already in the world): its figure comes and walks
 * four tiles, the monsters wander, the NPCs stand; a tap on the other player shows it in the
 * target frame, whose tap opens the player menu and whose menu the modes (one picked); then a tap
 * on a monster, TargetLock from the frame and its lock, and a tap on an NPC; the other player then
 * goes through a portal and leaves the view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ActorsTest {
	ClientRun run;
	PlayerClient other;

	@Test
	public void showsMovesAndTargetsTheOthers() throws Exception {
		run = new ClientRun();
		run.start();
		run.atLogin();
		other = PlayerClient.inWorld(run.game.getGamePort(), "tester03", "secret3", "路人", 2, 1);
		// once the hero comes into its view, the other player walks from (10, 10) to (6, 10)
		Thread walker = new Thread() {
			public void run() {
				try {
					other.await(PacketDispatcher.ACTOR_PLAYER, 120000);
					for (int x = 9; x >= 6; x--) {
						Thread.sleep(400);
						other.walk(x, 10);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		walker.setDaemon(true);
		walker.start();
		// a fight left the other player at 90 of its 120 hp (the frame's bar three quarters full)
		run.game.role("路人").hp = 90;
		run.run(ClientRun.steps("actors.txt"));
		final Player me = GameScene.mapRenderer;

		// the other player's walk, relayed after the monsters that came with the world entry
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				BaseSprite walked = GameScene.game.findByUid(other.roleId);
				return walked != null && walked.originX == 6 && walked.originY == 10;
			}
		}, 10000);
		// the sprites the client holds: the other player where its walk ended, the two monsters
		// (wandering within two tiles of where they started), the map's three objects
		BaseSprite walked = GameScene.game.findByUid(other.roleId);
		assertTrue(walked instanceof PlayerSprite);
		assertEquals("路人", walked.label);
		assertEquals(6, walked.originX);
		assertEquals(10, walked.originY);
		final Anchor boar = (Anchor) GameScene.game.findByUid(900001L);
		assertEquals("怪物★小野猪", boar.label);
		assertTrue(Math.abs(boar.originX - 14) <= 2 && Math.abs(boar.originY - 10) <= 2);
		assertTrue(GameScene.game.findByUid(900002L) instanceof Anchor);
		assertTrue(GameScene.game.findByUid(1001L) instanceof ActorSprite);
		// the stand-in's handling of the mode picked
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return !run.game.world.orders.isEmpty();
			}
		}, 10000);
		// the mode picked in the target frame's menu reached the stand-in (cmd 62 = 0x3e); the
		// frame shows the NPC tapped last
		assertEquals("3e, " + me.uid + ", 2", run.game.world.orders.get(0));
		assertEquals("村长", me.panels[0].statusText.lines[0]);

		// a monster at half its hp tapped where it stands now: the frame shows it with its bars in
		// proportion (half the 140 of hp, no mp), its tap opens TargetLock, whose answer gives its
		// status and the lock button
		run.game.skills.monsters.get(900001L)[2] = 60;
		assertTrue("the frame shows the monster", run.tapOn(boar, new ClientRun.Condition() {
			public boolean holds() {
				return me.panels[0].currentEvent == boar && "怪物★小野猪".equals(line(me.panels[0].statusText));
			}
		}));
		assertTrue("the frame's bars", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return me.panels[0].progressBar.fillLength == 70 && me.panels[0].secondBar.fillLength == 0;
			}
		}, 3000));
		run.shot("actors-monster-target");
		run.tap(300, 56);
		assertTrue("TargetLock answered", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return TargetLock.instance != null && "小野猪".equals(line(TargetLock.instance.nameLabel))
						&& "锁定".equals(TargetLock.instance.fightButton.caption);
			}
		}, 3000));
		assertEquals("60/120", TargetLock.instance.hpLabel.lines[0]);
		run.shot("actors-target-lock");
		run.tap(490, 340);
		assertTrue("the monster locked", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return me.lockedActor == boar && !TargetLock.instance.panel.visible;
			}
		}, 3000));
		run.shot("actors-locked");

		// the other player goes through the village's portal (object 1003): it leaves the hero's view
		byte[] portal = new byte[8];
		GameConnection.write(1003L, portal, 0);
		other.request(0x0208, portal);
		assertTrue("the other player left the map", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return GameScene.game.findByUid(other.roleId) == null;
			}
		}, 3000));
	}

	/** The first line of a label, null while it has none. */
	static String line(TextBlock label) {
		return label == null || label.lines == null ? null : label.lines[0];
	}

	@After
	public void stop() throws Exception {
		if (other != null) {
			other.close();
		}
		if (run != null) {
			run.close();
		}
	}
}
