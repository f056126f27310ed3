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
 * (GameScene.trigger 138), with twelve 灵芝 bought in the goods shop before: the potion, the sword
 * and the twelve stored (the sword and the twelve by a second tap on their cells), the quest token
 * refused, the potion withdrawn, the second tab unlocked for gold, and the warehouse reopened; the
 * cells show the stacks' counts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WarehouseTest {
	ClientRun run;

	@Test
	public void storesWithdrawsRefusesUnlocksAndReopens() throws Exception {
		run = ClientRun.started();
		String[] parts = ClientRun.steps("warehouse.txt").split("\n# the [^\n]*NPC's option[^\n]*\n");
		for (int i = 0; i < parts.length; i++) {
			if (i == 1) {
				run.game.shop.openGoods("英雄");
			} else if (i > 1) {
				Engine.sceneLoader.trigger(138);
			}
			run.run(parts[i]);
		}
		final GameServer.Role role = run.game.role("英雄");
		final Warehouse.Store store = run.game.warehouse.store(role);
		// the reopened warehouse's data (STORE_DATA), sent after the earlier requests were handled; the count's last digit is written last
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				MenuItem cell = WarehouseScreen.instance.storageGrids[0].getCell(2);
				return store.unlocked == 2 && role.gold == 180 && cell.glyphs != null && cell.glyphs.length == 2 && cell.glyphs[1] != null && "12".equals(BagTest.digits(cell));
			}
		}, 10000);
		assertNull("the potion withdrawn", store.items[0]);
		assertEquals("the sword stored", 2001, store.items[1].id);
		assertEquals("the twelve stored", 1006, store.items[2].id);
		assertEquals(12, store.items[2].count);
		for (int i = 3; i < store.items.length; i++) {
			assertNull("nothing else: the quest token refused", store.items[i]);
		}
		assertEquals("the second tab unlocked", 2, store.unlocked);
		assertEquals("for 100 gold, after 12 x 60 for the 灵芝", 180, role.gold);
		assertEquals("the potion back in the bag", 1001, role.item(0).id);
		assertEquals("the token still in it", 4001, role.item(6).id);
		assertNull(role.item(1));

		WarehouseScreen screen = WarehouseScreen.instance;
		assertEquals("reopened, what it holds", 2001, screen.storedItems[1].itemId);
		for (int i = 0; i < 3; i++) {
			assertEquals("42 cells a tab, not more", 42, screen.storageGrids[i].cellCount);
		}
		assertEquals(Engine.bagCapacity, screen.bagGrid.cellCount);
		assertEquals("the storage cell counts the twelve", "12", BagTest.digits(screen.storageGrids[0].getCell(2)));
		assertEquals("the bag cell counts the potions withdrawn", "5", BagTest.digits(screen.bagGrid.getCell(0)));
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
