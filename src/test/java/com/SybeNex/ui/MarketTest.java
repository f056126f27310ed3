package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.PrintStream;

import stubs.GameServer;
import stubs.Market;
import stubs.PlayerClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The market, the consignment and the auction (src/test/resources/market.txt; at its "#" lines
 * this test waits for the hero's two buy orders and opens the auction panel, as an NPC's option
 * would). The second player (the stand-in client stubs.PlayerClient, role 路人) puts up a buy
 * order for enhance stones and lists its sword (dearer than the hero's gold) and its iron; the
 * hero puts up two buy orders and cancels one, chooses its stones in the market and closes it,
 * sells one to the other's order from the SellScreen (which shows their count on the item), reopens
 * the market and sells the last from it, lists two items and withdraws one, is refused
 * the sword and buys the iron, and searches the auction panel, then pages a search to levels
 * 1-20. No drawing error is printed ("文件出错", TileMap.drawCell: the sell screen's slot drew its
 * quality as a frame).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MarketTest {
	ClientRun run;
	PlayerClient other;
	final PrintStream console = System.out;
	final StringBuffer printed = new StringBuffer();

	@Test
	public void holdsTheOrdersListingsBagsAndPursesAfterTheSales() throws Exception {
		// the lines that the program prints go to the console and are kept
		System.setOut(new PrintStream(console, true) {
			public void println(String line) {
				printed.append(line).append('\n');
				console.println(line);
			}
		});
		run = ClientRun.started();
		other = PlayerClient.inWorld(run.game.getGamePort(), "tester02", "secret2", "路人", 1, 2);
		other.order(3, 1, 120, 5);
		other.consign(2001, 1, 1, 5000);
		other.consign(3003, 5, 4, 30);
		String[] parts = ClientRun.steps("market.txt").split("\n#[^\n]*\n");
		run.run(parts[0]);
		// the second order's row came with the stand-in's answer: the cancel taps it
		assertTrue("the hero's two orders listed", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return MarketWindow.instance.buyList.rowCount == 2;
			}
		}, 10000));
		run.run(parts[1]);
		// the stones' count (2) on the item: its last digit's own colour where it stands
		Cell digit = SellScreen.instance.slots[2].sheet.cells[0][0][0][4];
		assertEquals("the count shows on the item", 0xFFF9E79F, run.screen().getPixel(digit.clip.centerX(), digit.clip.centerY()));
		run.run(parts[2]);
		// one stone sold from the SellScreen after the market was closed with the stones chosen
		MenuItem stones = MarketWindow.instance.sellList.getCell(4);
		assertEquals("the reopened market's cell holds the stone left", BagTest.shown(1004), stones.tag);
		assertEquals("and shows no count for one, as the bag", -1, stones.value);
		run.run(parts[3]);
		run.game.market.openAuction("英雄");
		run.run(parts[4]);

		final GameServer.Role hero = run.game.role("英雄");
		GameServer.Role passer = run.game.role("路人");
		Market market = run.game.market;
		assertEquals("the hero's order of 100 for 2 stays, the one of 50 for 3 was cancelled; the other's has 3 left", 2, market.orders.size());
		assertEquals(passer, market.orders.get(0).buyer);
		assertEquals(3, market.orders.get(0).count);
		assertEquals(hero, market.orders.get(1).buyer);
		assertEquals(100, market.orders.get(1).price);
		assertEquals("the sword (too dear) and the hero's pills stay; the potions withdrawn, the iron sold", 2, market.listings.size());
		assertEquals(2001, market.listings.get(0).item.id);
		assertEquals(1002, market.listings.get(1).item.id);
		assertEquals(3, market.listings.get(1).item.count);

		assertEquals("the stones sold to the other", 0, BagTest.held(hero, 1004));
		assertEquals(4, BagTest.held(passer, 1004));
		assertEquals("the iron bought", 8, BagTest.held(hero, 3003));
		assertEquals(0, BagTest.held(passer, 3003));
		assertEquals("the potions back, the pills listed", 5, BagTest.held(hero, 1001));
		assertEquals(0, BagTest.held(hero, 1002));
		// 1000 - 210 - 157 (two orders) + 153 (one cancelled, half its fee) + 240 (two stones) - 40 (fees of 8 listed) - 126 (four iron and 5%)
		assertEquals(860, hero.gold);
		// 1000 - 630 (its order) - 25 (fees of 5 listed) + 120 (four iron)
		assertEquals(465, passer.gold);
		final Item[] items = GameScene.mapRenderer.player.items;
		assertTrue("the client's purse and bag are the stand-in's", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return GameScene.mapRenderer.gold == hero.gold && BagTest.sameBag(items, hero);
			}
		}, 5000));
		final GridWidget lots = (GridWidget) Engine.sceneLoader.find((short) 146).getChild(1);
		// the search's page comes with the stand-in's answer
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return lots.rowCount == 2 && "玄铁重剑".equals(lots.cells[1][0].text);
			}
		}, 10000);
		assertEquals("the auction searched for 剑", 2, lots.rowCount);
		assertEquals("玄铁重剑", lots.cells[1][0].text);
		run.run(parts[5]);
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return lots.rowCount == 1 && "精钢剑".equals(lots.cells[0][0].text);
			}
		}, 10000);
		final Object searched = lots.cells[0][0].tag;
		run.run(parts[6]);
		// the next page's answer fills the rows anew
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return lots.rowCount == 1 && lots.cells[0][0].tag != searched && "精钢剑".equals(lots.cells[0][0].text);
			}
		}, 10000);
		assertEquals("剑 of levels 1-20, paged: the search's one page", 1, lots.rowCount);
		assertEquals("精钢剑", lots.cells[0][0].text);
		assertEquals("20", lots.cells[0][1].text);
		assertFalse("no drawing error", printed.toString().contains("文件出错"));
	}

	@After
	public void stop() throws Exception {
		System.setOut(console);
		if (other != null) {
			other.close();
		}
		if (run != null) {
			run.close();
		}
	}
}
