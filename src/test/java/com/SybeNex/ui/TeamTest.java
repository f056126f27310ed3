package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.PlayerClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/**
 * The team (src/test/resources/team.txt after to-world.txt), with a second player in the world
 * (the stand-in client stubs.PlayerClient, role 路人) and ten more (游客0-9) that fill the player
 * list's pages: 路人 invited from its name in chat accepts, and the team stands on both clients
 * and 路人 hears the team's line;
 * 新人, who enters the world after the map's page was filled, gets its row there;
 * ten roles leave while the page is scrolled to its bottom, and it opens again with the three left;
 * 游客9, invited from the player list's second page, joins, leaves (英雄's table keeps one row and
 * counts it no more) and is invited again; 路人 is made leader and 英雄 leaves,
 * and the other two keep their team.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TeamTest {
	ClientRun run;
	PlayerClient other, newcomer;
	PlayerClient[] extras = new PlayerClient[10];

	@Test
	public void formsATeamOnBothClientsAndKeepsTheOthersWhenOneLeaves() throws Exception {
		run = new ClientRun();
		run.start();
		run.atLogin();
		other = player("tester02", "路人", 2);
		for (int i = 0; i < extras.length; i++) {
			extras[i] = player("guest" + i, "游客" + i, 2);
		}
		String[] parts = ClientRun.steps("team.txt").split("\n# the second player says[^\n]*\n");
		// 英雄 is made a 职业4 role (巫医), so that its class in the player list tells
		run.run(parts[0].replace("steps to-world.txt", ClientRun.steps("to-world.txt").replace("tap 105 145", "tap 105 215")));
		other.chat(7, (int) other.roleId, "有人组队吗？");
		// the invitees answer as their players would
		Thread answers = new Thread() {
			public void run() {
				try {
					other.acceptTeam(60000);
					extras[9].acceptTeam(60000);
					extras[9].acceptTeam(60000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		answers.setDaemon(true);
		answers.start();
		parts = parts[1].split("\n# the team formed[^\n]*\n");
		run.run(parts[0]);

		// the team both clients hold: 英雄 leads, 路人 is its member
		final Player me = GameScene.mapRenderer;
		// the team (TEAM) that 路人's answer formed
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return "[英雄, 路人]".equals(run.game.teams.members("英雄").toString()) && me.player.gameTable.depth == 1 && me.player.gameTable.scene.height2 == 40;
			}
		}, 10000);
		assertEquals("[英雄, 路人]", run.game.teams.members("英雄").toString());
		final GameTable table = me.player.gameTable;
		assertEquals(1, table.depth);
		assertEquals("路人", table.stacks[0].label);
		assertEquals(other.roleId, table.stacks[0].value);
		assertEquals("the leader's mark", 1, table.stacks[4].flags);
		assertEquals("a row as tall as layout 88's child 4", 40, table.scene.height2);
		byte[] team = other.await(PacketDispatcher.TEAM, 5000);
		assertEquals(2, team[4]);
		assertEquals(me.level, GameConnection.readInt(team, 5));
		assertEquals(other.roleId, GameConnection.readInt(team, 5 + 64));

		parts = parts[1].split("\n# a role comes onto the map[^\n]*\n");
		run.run(parts[0]);
		newcomer = player("guest10", "新人", 3);
		parts = parts[1].split("\n# ten roles leave[^\n]*\n");
		run.run(parts[0]);
		// 新人 (a 职业3 role) came after the page was filled: one row, with its class
		final GridWidget map = me.playerScreen.playerList;
		// 新人's arrival (ACTOR_PLAYER) on the page; the rows are read from the grid's cells, which are set last
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				MenuItem[][] cells = map.cells;
				for (int r = 0; r < cells.length; r++) {
					if ("新人".equals(cells[r][1].text)) {
						return true;
					}
				}
				return false;
			}
		}, 10000);
		int row = row(map, 1, "新人");
		assertEquals("弓手", map.cells[row][0].text);
		assertEquals("no second row", map.rowCount, row + 1);
		for (int i = 0; i < 9; i++) {
			extras[i].close();
		}
		newcomer.close();
		// 游客9 leaves the team of three (TEAM_LEFT): 路人's row is the only one and the tail, 游客9 no teammate
		extras[9].leaveTeam();
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return table.depth == 1;
			}
		}, 10000);
		assertEquals("路人", table.stacks[0].label);
		assertSame("the one row is the tail", table.stacks[0].items[3], table.scene.topTail);
		assertFalse("游客9 is no teammate", table.hasStackWithId((int) extras[9].roleId));
		assertEquals(extras[9].roleId, GameConnection.readInt(other.await(PacketDispatcher.TEAM_LEFT, 5000), 4));
		// the ten departures (ACTOR_GONE) reach the page before it opens again
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return map.rowCount == 3 && map.cells.length == 3;
			}
		}, 10000);
		run.run(parts[1]);
		// the team line 英雄 said reached its member
		byte[] line = other.awaitChat(3, 5000);
		assertEquals("英雄", PlayerClient.sender(line));
		assertEquals("集合", PlayerClient.text(line));
		// 英雄's leaving (TEAM_LEFT)
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return "[路人, 游客9]".equals(run.game.teams.members("路人").toString()) && run.game.teams.members("英雄").isEmpty() && table.depth == 0;
			}
		}, 10000);
		// 游客9 joined, 路人 leads, 英雄 left: the member list of the two others on the stand-in
		// and on 路人's client, and none on 英雄's
		assertEquals("[路人, 游客9]", run.game.teams.members("路人").toString());
		assertEquals("[]", run.game.teams.members("英雄").toString());
		assertEquals(0, table.depth);
		// the map's page shows 英雄's own class and 路人's (a 职业2 role), as the world's pages do
		assertEquals("巫医", map.cells[row(map, 2, "自己")][0].text);
		assertEquals("祭司", map.cells[row(map, 1, "路人")][0].text);
		// the page, scrolled to the bottom of thirteen rows, shows from its first row the three left
		assertEquals(3, map.rowCount);
		row(map, 1, "游客9");
		assertEquals(0, map.firstVisibleRow);
		assertEquals(2, map.lastVisibleRow);
		assertEquals("游客9", GameConnection.readUnicodeString(other.await(PacketDispatcher.TEAM_JOINED, 5000), 4));
		assertEquals(other.roleId, GameConnection.readInt(other.await(PacketDispatcher.TEAM_MARK, 5000), 4));
		assertEquals(me.level, GameConnection.readInt(other.await(PacketDispatcher.TEAM_LEFT, 5000), 4));
	}

	/** The first row of the grid whose cell in the column shows the text. */
	static int row(GridWidget grid, int column, String text) {
		int row = 0;
		while (!text.equals(grid.cells[row][column].text)) {
			row++;
		}
		return row;
	}

	PlayerClient player(String account, String name, int job) throws Exception {
		return PlayerClient.inWorld(run.game.getGamePort(), account, "secret", name, 1, job);
	}

	@After
	public void stop() throws Exception {
		for (PlayerClient client : extras) {
			if (client != null) {
				client.close();
			}
		}
		if (other != null) {
			other.close();
		}
		if (newcomer != null) {
			newcomer.close();
		}
		if (run != null) {
			run.close();
		}
	}
}
