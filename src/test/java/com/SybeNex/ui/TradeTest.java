package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.GameServer;
import stubs.PlayerClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A trade with another player (src/test/resources/trade.txt after to-world.txt), the second player
 * being the stand-in client stubs.PlayerClient (role 路人), which answers a line nearby, accepts
 * each trade asked from the player menu of its name (button 4), puts in its potions and a price
 * of 100 and confirms once the hero confirmed. The hero puts in its sword and its iron and a price
 * of 500 (a fourth digit is refused by the number pad), reads the potions' detail and confirms:
 * the items change bags, and each price goes to the other side, its payer paying a tenth on top.
 * In a second trade each side puts in an item and the hero cancels: nothing moves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TradeTest {
	ClientRun run;
	PlayerClient other;

	@Test
	public void movesItemsAndMoneyWhenBothConfirmAndNothingWhenCancelled() throws Exception {
		run = ClientRun.started();
		other = PlayerClient.inWorld(run.game.getGamePort(), "tester02", "secret2", "路人", 1, 2);
		Thread player = new Thread() {
			public void run() {
				try {
					other.awaitChat(2, 120000);
					other.chat(2, 0, "好啊");
					other.awaitChat(0, 120000);
					int trade = other.acceptTrade(run.game.role("英雄").id);
					other.offer(1001, 0);
					other.offerPrice(100);
					other.await(PacketDispatcher.TRADE_CONFIRMED, 120000);
					Thread.sleep(2000);
					other.confirmTrade(trade, 1);
					other.awaitChat(0, 120000);
					other.acceptTrade(run.game.role("英雄").id);
					other.offer(2001, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		player.setDaemon(true);
		player.start();
		run.run(ClientRun.steps("trade.txt"));

		final GameServer.Role hero = run.game.role("英雄");
		GameServer.Role partner = run.game.role("路人");
		assertEquals("the sword and the iron went", 0, BagTest.held(hero, 2001) + BagTest.held(hero, 3003));
		assertEquals("the partner's 5 potions came", 10, BagTest.held(hero, 1001));
		assertEquals("the pill stayed in the cancelled trade", 3, BagTest.held(hero, 1002));
		assertEquals("its own and the hero's", 2, BagTest.held(partner, 2001));
		assertEquals(8, BagTest.held(partner, 3003));
		assertEquals(0, BagTest.held(partner, 1001));
		assertEquals("500 and a tenth paid, 100 got", 550, hero.gold);
		assertEquals(1390, partner.gold);

		final Player me = GameScene.mapRenderer;
		assertTrue("the client's bag and purse are the stand-in's", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return BagTest.sameBag(me.player.items, hero) && me.gold == 550;
			}
		}, 5000));
		// TRADE_END, the answer to the second trade's cancel
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return me.tradeMode == 0 && me.trade.layout == null;
			}
		}, 10000);
		assertNull("the window closed", me.trade.layout);
		assertEquals(0, me.tradeMode);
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
