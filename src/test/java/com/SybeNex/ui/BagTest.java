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
import static org.junit.Assert.assertTrue;

/**
 * The bag (the taps of src/test/resources/bag.txt after to-world.txt): opened from the main menu,
 * two items' tooltips and details, an exp pill used, a potion stack split, iron refused and
 * dropped, the quest token's drop cancelled on its confirm, a gift opened (the gained items and
 * the ring offered and worn), the sword enhanced through the item picker, a potion put on the item
 * wheel and used from there, the bag reopened from the wheel and sorted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BagTest {
	ClientRun run;

	@Test
	public void holdsTheStandInsBagAfterUsesASplitADropAndTheWheel() throws Exception {
		run = ClientRun.started();
		run.run(ClientRun.steps("bag.txt"));
		final Item[] items = GameScene.mapRenderer.player.items;
		final GameServer.Role role = run.game.role("英雄");
		// the sort's bag, the last reply (after the wheel's use): the potions' two stacks first
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return items[1] != null && items[1].itemId == 1001;
			}
		}, 10000);
		assertTrue("the client's bag is the stand-in's, slot by slot", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return sameBag(items, role);
			}
		}, 5000));

		assertEquals("5 potions, one used from the wheel, in the two stacks of the split", 4, held(role, 1001));
		assertEquals(2, stacks(role, 1001));
		assertEquals("one of 3 exp pills used", 2, held(role, 1002));
		assertEquals(5, role.exp);
		assertEquals("the iron dropped", 0, held(role, 3003));
		assertEquals("the token's drop cancelled", 1, held(role, 4001));
		assertEquals("the gift opened, its ring worn", 0, held(role, 1003));
		assertEquals(2002, role.worn.get(role.worn.size() - 1).id);
		assertEquals("one of 2 stones used on the sword", 1, held(role, 1004));
		for (GameServer.Item item : role.bag) {
			assertEquals(item.id == 2001 ? 1 : 0, item.stars);
		}

		Player player = GameScene.mapRenderer;
		assertEquals("the potion on the item wheel's first slot", 1001, role.wheel[0]);
		assertEquals(1001, player.skillWheel.skills[0].itemId);
		assertTrue("the bag reopened from the wheel, which it hides", player.bag.mainWindow.visible);
		assertFalse(player.skillWheel.stage.visible);
	}

	static boolean sameBag(Item[] items, GameServer.Role role) {
		for (int slot = 0; slot < items.length; slot++) {
			GameServer.Item kept = null;
			for (GameServer.Item item : role.bag) {
				if (item.slot == slot) {
					kept = item;
				}
			}
			Item held = items[slot];
			if (kept == null ? held != null : held == null || held.itemId != kept.id || held.count != kept.count
					|| held.stars != kept.stars) {
				return false;
			}
		}
		return true;
	}

	static int held(GameServer.Role role, int id) {
		int count = 0;
		for (GameServer.Item item : role.bag) {
			count += item.id == id ? item.count : 0;
		}
		return count;
	}

	/** The last of the client's bag slots that holds the item, null when none does. */
	static Item shown(int id) {
		Item shown = null;
		for (Item item : GameScene.mapRenderer.player.items) {
			if (item != null && item.itemId == id) {
				shown = item;
			}
		}
		return shown;
	}

	/** The digits of the count that a cell shows (MenuItem.setValue: a glyph a digit). */
	static String digits(MenuItem cell) {
		String digits = "";
		for (Cell glyph : cell.glyphs) {
			digits += glyph.srcX / glyph.width;
		}
		return digits;
	}

	static int stacks(GameServer.Role role, int id) {
		int stacks = 0;
		for (GameServer.Item item : role.bag) {
			stacks += item.id == id ? 1 : 0;
		}
		return stacks;
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
