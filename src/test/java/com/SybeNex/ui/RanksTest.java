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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Rankings, challenges and the lottery (src/test/resources/ranks.txt; its "#" lines are where this
 * test acts for the others). Four more roles, on accounts and connections of their own, are in
 * the world. The minimap's button 7 opens the rankings (layout 145): the level page ranks the
 * roles that the stand-in holds, four rows and, after a drag at the bottom, the fifth; a name
 * tapped is told; the gold page and the item page's second tab load. An NPC's option (a call
 * on the stand-in here) opens the world's challenge board (layout 75): publishing below level 31
 * and refreshing too soon are refused; at level 35 the role accepts the second player's
 * challenge (window 78), is refused a stake above its gold, publishes one for 500 gold (layout
 * 76), which the second player accepts, and takes it back (window 81). Another option opens the
 * lottery (layout 230): its prizes page down, a draw puts the prize in the bag, and a second
 * draw that day is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RanksTest {
	ClientRun run;

	@Test
	public void ranksChallengesAndDraws() throws Exception {
		run = ClientRun.started();
		String[] names = {"剑客", "刀客", "游侠", "侠客"};
		int[] levels = {12, 25, 8, 33};
		PlayerClient second = null;
		for (int i = 0; i < names.length; i++) {
			second = PlayerClient.inWorld(run.game.getGamePort(), "tester1" + i, "secret2", names[i], 1, 2);
			run.game.role(names[i]).level = (short) levels[i];
		}
		String[] parts = ClientRun.steps("ranks.txt").split("\n#[^\n]*\n");
		run.run(parts[0]);
		// the item page's second tab comes with the stand-in's answer
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				GridWidget items = RankPage.instance.tables[3];
				return items.rowCount == 4 && "新手礼包".equals(items.cells[0][1].text);
			}
		}, 10000);
		GridWidget byLevel = RankPage.instance.tables[0];
		String[] ranked = {"侠客", "刀客", "剑客", "游侠", "英雄"};
		assertEquals("four rows, then the fifth", ranked.length, byLevel.rowCount);
		for (int r = 0; r < ranked.length; r++) {
			GameServer.Role role = run.game.role(ranked[r]);
			assertEquals(role.name, byLevel.cells[r][1].text);
			assertEquals(String.valueOf(role.level), byLevel.cells[r][2].text);
			assertEquals("the row id is the role's", (int) role.id, byLevel.cells[r][0].tag);
		}
		assertEquals("quality 2: each role's gift and sword, a page of four", 4, RankPage.instance.tables[3].rowCount);
		assertEquals("the gift first, by name", "新手礼包", RankPage.instance.tables[3].cells[0][1].text);

		run.run(parts[1]);
		run.game.openChallenges("英雄", (byte) 1);
		run.run(parts[2]);
		final GameServer.Role hero = run.game.role("英雄");
		assertTrue("nothing published below level 31", run.game.challenges.isEmpty());
		hero.level = 35;
		second.request(79, new byte[] {1, 0, 5});
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return !run.game.challenges.isEmpty();
			}
		}, 5000);
		run.run(parts[3]);
		run.game.openChallenges("英雄", (byte) 1);
		run.run(parts[4]);
		// the publish is on the stand-in's board, and the purse it sent on the client
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return run.game.challenges.size() == 2 && GameScene.mapRenderer.gold == 500;
			}
		}, 10000);
		final GameServer.Challenge others = run.game.challenges.get(0);
		assertSame("the role accepted 侠客's challenge", hero, others.opponent);
		GameServer.Challenge own = run.game.challenges.get(1);
		assertEquals(1, own.tier);
		assertEquals(5, own.spread);
		assertEquals("the stake is paid", 500, hero.gold);
		assertEquals("the client's purse too", 500, GameScene.mapRenderer.gold);
		assertEquals("six gold challenges left", 6, hero.challengesLeft[1]);
		byte[] accept = new byte[9];
		GameConnection.writeInt((int) hero.id, accept, 0);
		GameConnection.writeInt(own.id, accept, 4);
		accept[8] = 1;
		second.request(81, accept);
		run.run(parts[5]);
		final GridWidget board = ChallengeBoard.instance.listTable;
		// the board's list that the stand-in sends after the take-back
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return run.game.challenges.size() == 1 && board.rowCount == 1 && "1/1".equals(board.cells[0][2].text);
			}
		}, 10000);
		assertEquals("taken back: 侠客's alone is left", 1, run.game.challenges.size());
		assertEquals(1, board.rowCount);
		assertEquals("侠客", board.cells[0][0].text);
		assertEquals("accepted", "1/1", board.cells[0][2].text);
		assertNull("the window 81 is released", ChallengeBoard.instance.inviteWindow);

		int[] before = new int[GameServer.PRIZES.length];
		for (int r = 0; r < before.length; r++) {
			before[r] = BagTest.held(hero, GameServer.PRIZES[r].id);
		}
		run.game.openLottery("英雄");
		run.run(parts[6]);
		// the second draw's refusal, the stand-in's last answer
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return "你今天已经抽过奖了！".equals(Engine.cursor.text);
			}
		}, 10000);
		GridWidget prizes = Lottery.instance.table;
		assertEquals("four prizes, then four more", 8, prizes.rowCount);
		for (int r = 0; r < prizes.rowCount; r++) {
			assertEquals(GameServer.PRIZES[r].name, prizes.cells[r][1].text);
			assertEquals(String.valueOf(GameServer.PRIZES[r].count), prizes.cells[r][2].text);
		}
		GameServer.Item prize = GameServer.PRIZES[Lottery.instance.pickedSlot];
		int count = before[Lottery.instance.pickedSlot] + prize.count;
		GameServer.Item held = null;
		for (GameServer.Item item : hero.bag) {
			if (item.id == prize.id) {
				held = item;
			}
		}
		assertEquals("the prize is in the bag, once", count, held.count);
		Item shown = BagTest.shown(prize.id);
		assertEquals(prize.name, shown.name);
		assertEquals(count, shown.count);
		assertEquals("the second draw is refused", "你今天已经抽过奖了！", Engine.cursor.text);
		// a row removed above the selected one: the selection moves up with its row
		prizes.selectCell((short) 2, (short) 0);
		prizes.removeRow(0);
		assertEquals(1, prizes.activeRow);
		prizes.selectCell((short) 3, (short) 0);
		assertEquals("the old selection is cleared", 0, prizes.cells[1][0].state & 1);
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
