package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The shops (src/test/resources/shop.txt; its "#" lines are where this test acts for an NPC's
 * option). The shop NPC's option opens the NPC shop (layout 106) and asks for its first page; the
 * second page shows, then the first again; three potions and two scrolls are bought through the
 * buy form (135) and the number pad (45), the armour is refused for too little gold; iron goes to
 * the NPC from the bag through the sell form (101). The goods shop's option opens LevelPanel
 * (GOODS_SHOP, layout 107), and two lingzhi are bought through its purchase dialog (11, +1);
 * then twelve more: with 银锭购买 ticked +10 twice asks for 20, capped by the gold left, then
 * 金锭购买 ticked pays them from the silver (pay code 2) at a 20th of the price; then a thousand
 * at once (+10 a hundred times), which the bag shows in four digits, with no crash.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ShopTest {
	ClientRun run;

	@Test
	public void buysAndSells() throws Exception {
		run = ClientRun.started();
		String[] parts = ClientRun.steps("shop.txt").split("\n#[^\n]*\n");
		run.run(parts[0]);
		// the shop NPC's option runs its script in the client: opcode 3 with the shop's layout,
		// then opcode 512 asking for its first page (request 0x0350, page 1)
		GameScene.netHandler.execute(null, new byte[] {0, 3, 0, 106, 2, 0, 0, 0, 3, 0x50, 1, 0, 0, 0, 1}, 0, (short) 0);
		run.run(parts[1]);
		final GameServer.Role hero = run.game.role("英雄");
		// the sale of the iron (SELL): the stand-in pays it and takes the two from the bag
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return hero.gold == 860 && BagTest.held(hero, 3003) == 2;
			}
		}, 10000);
		GridWidget goods = (GridWidget) Engine.sceneLoader.find((short) 106).getChild(1);
		assertEquals("page 1: four goods", 4, goods.rowCount);
		assertEquals("金创药", goods.cells[0][0].text);
		assertEquals("the stock shown after three bought", 17, ((Metrics) goods.cells[0][0].tag).count);
		assertEquals(8, ((Metrics) goods.cells[1][0].tag).count);
		assertEquals("20", goods.cells[0][2].text);
		assertEquals(17, run.game.shop.stock[0]);
		assertEquals("1000 - 3 x 20 - 2 x 50 + 2 x 10 for the iron", 860, hero.gold);
		assertEquals(8, BagTest.held(hero, 1001));
		assertEquals(2, BagTest.held(hero, 1005));
		assertEquals("two iron sold, two left", 2, BagTest.held(hero, 3003));
		assertEquals("the armour was refused", 0, BagTest.held(hero, 3004));

		run.run(parts[2]);
		run.game.shop.openGoods("英雄");
		run.run(parts[3]);
		// the purse that the two lingzhi bring (LEVEL_BUY): the gold left caps the next purchase
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return GameScene.mapRenderer.gold == 740;
			}
		}, 10000);
		run.run(parts[4]);
		// the purse that the twelve paid in silver bring, after their bag change (LEVEL_BUY)
		awaitLingzhi(hero, 14, 4964);
		assertEquals("two lingzhi for 60 each", 740, hero.gold);
		assertEquals("the client's purse", 740, GameScene.mapRenderer.gold);
		assertEquals("12 more (20 capped by 740 gold at 60), paid 12 x 60 / 20 in silver", 14, BagTest.held(hero, 1006));
		assertEquals(4964, hero.silver);
		assertEquals(4964, GameScene.mapRenderer.silver);
		Item shown = BagTest.shown(1006);
		assertEquals("灵芝", shown.name);
		assertEquals(14, shown.count);

		run.run(parts[5]);
		// the purse that the thousand bring, after their bag change (LEVEL_BUY)
		awaitLingzhi(hero, 1014, 1964);
		assertEquals("a thousand more for 1000 x 60 / 20 in silver", 1014, BagTest.held(hero, 1006));
		assertEquals(1964, hero.silver);
		assertEquals(1014, BagTest.shown(1006).count);
		assertEquals("the bag's cell shows the count", "1014", BagTest.digits(GameScene.mapRenderer.bag.gameMap.getCell(BagTest.shown(1006).slot)));
		assertEquals("no crash log", 0, run.update.getLogs().length);
		Panel closed = Engine.sceneLoader.find((short) 107);
		assertTrue("the goods shop is closed", closed == null || !closed.visible);
	}

	/** Waits until the stand-in's bag and the client's bag hold count lingzhi and the client's purse the silver. */
	void awaitLingzhi(final GameServer.Role hero, final int count, final int silver) {
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				Item item = BagTest.shown(1006);
				return BagTest.held(hero, 1006) == count && GameScene.mapRenderer.silver == silver && item != null && item.count == count;
			}
		}, 10000);
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
