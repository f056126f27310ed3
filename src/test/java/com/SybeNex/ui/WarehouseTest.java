package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.GameServer;
import stubs.Warehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The warehouse (src/test/resources/warehouse.txt), opened as a warehouse NPC's option opens it
 * (GameScene.trigger 138): the potion and the sword stored (the sword by a second tap on its
 * cell), the quest token refused, the potion withdrawn, the second tab unlocked for gold, and the
 * warehouse reopened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WarehouseTest {
	ClientRun run;

	@Test
	public void storesWithdrawsRefusesUnlocksAndReopens() throws Exception {
		run = ClientRun.started();
		String[] parts = ClientRun.steps("warehouse.txt").split("\n# the warehouse NPC's option opens the warehouse\n");
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				Engine.sceneLoader.trigger(138);
			}
			run.run(parts[i]);
		}
		GameServer.Role role = run.game.role("英雄");
		Warehouse.Store store = run.game.warehouse.store(role);
		assertNull("the potion withdrawn", store.items[0]);
		assertEquals("the sword stored", 2001, store.items[1].id);
		for (int i = 2; i < store.items.length; i++) {
			assertNull("nothing else: the quest token refused", store.items[i]);
		}
		assertEquals("the second tab unlocked", 2, store.unlocked);
		assertEquals("for 100 gold", 900, role.gold);
		assertEquals("the potion back in the bag", 1001, role.item(0).id);
		assertEquals("the token still in it", 4001, role.item(6).id);
		assertNull(role.item(1));

		WarehouseScreen screen = WarehouseScreen.instance;
		assertEquals("reopened, what it holds", 2001, screen.storedItems[1].itemId);
		for (int i = 0; i < 3; i++) {
			assertEquals("42 cells a tab, not more", 42, screen.storageGrids[i].cellCount);
		}
		assertEquals(Engine.bagCapacity, screen.bagGrid.cellCount);
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
