package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.Forge;
import stubs.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The forge and a pet's training (the taps of src/test/resources/forge.txt after to-world.txt):
 * the 玄铁剑's tooltip opens the forge (layout 161) on its 铸魂 and 打造 tabs, whose job buttons
 * send the item's id; 镶嵌 is refused for want of a gem; the bag's 重铸 recasts it for the
 * 玄炼精魄. An NPC's option (the test's call) opens the pet's exp training (layout 163), which
 * is refused without a pill and then trained twice for silver; another its illusion (layout 133),
 * whose card is chosen in the item chooser (layout 139) and changes the pet's look.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ForgeTest {
	ClientRun run;

	@Test
	public void forgesRecastsAndTrainsAPet() throws Exception {
		run = ClientRun.started();
		String[] parts = ClientRun.steps("forge.txt").split("\n#[^\n]*\n");
		run.run(parts[0]);
		final GameServer.Role role = run.game.role("英雄");
		final GameServer.Item sword = kept(role, 2003);
		// the recast's sword, the stand-in's last answer to the forge
		assertTrue("the client's bag holds the forged sword", run.await(new ClientRun.Condition() {
			public boolean holds() {
				Item held = GameScene.mapRenderer.player.items[sword.slot];
				return held != null && held.itemId == 2003 && held.soulLevel == 1 && held.level == 2
						&& held.option2 == sword.options[0] && GameScene.mapRenderer.player.items[8] == null;
			}
		}, 5000));
		assertEquals("铸魂 once", 1, sword.soul);
		assertEquals("打造 once", 2, sword.level);
		assertEquals("镶嵌 refused: no gem", 0, sword.gems);
		assertEquals(0, sword.stars);
		assertTrue("recast: new bonus options", sword.options[0] > 0 && sword.options[1] > 0);
		assertEquals("打造 took two of the four 玄铁", 2, kept(role, 3003).count);
		assertNull("the recast took the 玄炼精魄", kept(role, 3010));

		run.game.forge.openTraining("英雄", (byte) 2, (byte) 0);
		run.run(parts[1]);
		// the pet of the second training
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return PetTrainPanel.instance.pet.kind == 3;
			}
		}, 10000);
		Forge.Pet pet = run.game.forge.pets(role).get(0);
		assertEquals("two trainings of 20 exp: level 1 (10) and level 2 (30) passed", 3, pet.level);
		assertEquals(0, pet.exp);
		assertEquals("500 + 300 forging, 100 + 200 training", 3900, role.silver);
		assertEquals(1000, role.gold);
		assertEquals("the panel's pet is the stand-in's", 3, PetTrainPanel.instance.pet.kind);
		assertEquals(pet.id, PetTrainPanel.instance.pet.count);
		assertFalse("closed", PetTrainPanel.instance.window.visible);

		run.game.forge.openTraining("英雄", (byte) 1, (byte) 0);
		run.run(parts[2]);
		// the pet of the illusion
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return PetTrainPanel.instance.pet.speed == 31011;
			}
		}, 10000);
		assertEquals("the illusion card's look", 31011, pet.look);
		assertNull("the card used", kept(role, 5101));
		assertEquals("a level-3 pet's price in gold: 300 / 20", 985, role.gold);
		assertEquals("the panel's pet has the new look", 31011, PetTrainPanel.instance.pet.speed);
	}

	static GameServer.Item kept(GameServer.Role role, int id) {
		for (GameServer.Item item : role.bag) {
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
